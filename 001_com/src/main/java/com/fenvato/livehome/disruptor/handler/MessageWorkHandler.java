/*
 * Consumes ring-buffer events carrying a DeviceMessage, logging each one and then handing the
 * message to the callback stored inside it.
 */
package com.fenvato.livehome.disruptor.handler;

import com.lmax.disruptor.EventHandler;
import com.fenvato.livehome.bean.DeviceMessage;
import com.fenvato.livehome.disruptor.generic.GenericEvent;
import com.fenvato.livehome.util.LogUtils;

public class MessageWorkHandler implements EventHandler<GenericEvent<DeviceMessage>> {

    private final static String TAG =  "[MessageWorkHandler] ";

    private String name;
    public MessageWorkHandler(String name) {
        this.name = name;
    }

    @Override
    public void onEvent(GenericEvent<DeviceMessage> event, long sequence, boolean endOfBatch) throws Exception {
        // A null event, null payload or null callback is skipped silently, so such an event is
        // consumed with no effect.
        if (event != null) {
            if (event.get() != null) {
                if(event.get().getCb() != null){
                    // The log names the handler, the message sn, the thread and this instance's
                    // hash, showing which consumer took it.
                    LogUtils.d(TAG, "消费者workHandler(" + this.name +")" + ":"+ event.get().getSn() + ":" + Thread.currentThread().getName()+":"+this.hashCode());
                    event.get().getCb().cb(event.get());
                }
            }
        }
    }
}
