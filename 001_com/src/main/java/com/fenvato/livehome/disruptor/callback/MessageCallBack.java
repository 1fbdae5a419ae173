/*
 * Three hooks, each given a DeviceMessage, which a message holds in its cb field.
 */
package com.fenvato.livehome.disruptor.callback;

import com.fenvato.livehome.bean.DeviceMessage;

public interface MessageCallBack {
	public void send(DeviceMessage message);
	public void recv(DeviceMessage message);
	public void  cb(DeviceMessage message);
}
