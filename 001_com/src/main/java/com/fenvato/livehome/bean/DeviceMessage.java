/*
 * Carries one device message through the Disruptor: an sn string, the raw bytes, the connection
 * kind, the direction and a callback. The constructor sets all five, and setters can change any of
 * them later. The byte array is stored and returned by reference, so a caller that changes it
 * after publishing changes what handlers read.
 */
package com.fenvato.livehome.bean;

import com.fenvato.livehome.disruptor.callback.MessageCallBack;

public class DeviceMessage {
	public enum ConnectType{TCP_CLOUD_CONNECT,TCP_LOCAL_CONNECT,TCP_ACCEPT,HTTP_POST,HTTP_GET,HTTP_PUT};
	public enum SendDir{DIR_SEND,DIR_RECV};

	String 		 sn;
	byte[] 		 message;
	
	ConnectType  type;
	SendDir      dir;
	MessageCallBack cb;
	
	public DeviceMessage(String sn,byte[] message,ConnectType t,SendDir d,MessageCallBack cb){
		this.sn=sn;
		this.message=message;
		this.type=t;
		this.dir=d;
		this.cb=cb;
	}
	
	public String getSn() {
		return sn;
	}
	
	public void setSn(String sn) {
		this.sn = sn;
	}
	
	public byte[] getMessage() {
		return message;
	}
	
	public void setMessage(byte[] message) {
		this.message = message;
	}
	
	public ConnectType getType() {
		return type;
	}
	
	public void setType(ConnectType type) {
		this.type = type;
	}

	public SendDir getDir() {
		return dir;
	}
	
	public void setDir(SendDir dir) {
		this.dir = dir;
	}
	
	public MessageCallBack getCb() {
		return cb;
	}
	
	public void setCb(MessageCallBack cb) {
		this.cb = cb;
	}
}
