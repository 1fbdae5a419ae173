/*
 * Runs one query callback as a Runnable, tagging its log line and any error with the given thread
 * number. Exceptions do not escape run; their messages are appended to an error list that several
 * tasks can share.
 */
package com.fenvato.livehome.disruptor.task;

import com.fenvato.livehome.disruptor.callback.QueryCallBack;
import com.fenvato.livehome.util.LogUtils;

import java.util.Vector;

public class DeviceTask implements Runnable{
    private final static String TAG =  "[DeviceTask] ";

    private int threadNum;
    private Vector<String> errRet;//存储错误信息

    QueryCallBack cb = null;

    public DeviceTask(int threadNum, Vector<String> errRet,QueryCallBack cb) {
    	this.threadNum = threadNum;
        this.errRet = errRet;
        this.cb = cb;
    }

    @Override
    public void run() {
        try {
            // Locking on this only blocks other run calls on the same instance; separate tasks
            // still query in parallel.
            synchronized (this) {
            	LogUtils.d(TAG, "线程:" + threadNum + ":运行 ！");
                if(cb != null){
                	cb.query();
                }
            }
        } catch (Exception e) {
            synchronized (errRet) {
                errRet.add("线程:" + threadNum + ":运行异常！ msg:" + e.getMessage());
            }
        }
    }
}
