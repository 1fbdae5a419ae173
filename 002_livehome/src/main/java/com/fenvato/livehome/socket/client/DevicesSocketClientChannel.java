/*
 * Runs the line-based handshake for a device client channel over its socket. It waits for an
 * AT+WHO=? prompt, answers with +WHO:id,type, and succeeds only if the reply starts with
 * +WHO:SUCCEED or +WHO:SUCCESS.
 */
package com.fenvato.livehome.socket.client;

import com.fenvato.livehome.socket.AbstractISocketClientListener;
import com.fenvato.livehome.socket.AbstractSocketClientChannel;
import com.fenvato.livehome.util.LogUtils;

import java.io.IOException;

public class DevicesSocketClientChannel extends AbstractSocketClientChannel {
	
	private static final String TAG = "[DevicesSocketClientChannel] ";
	
	/**
	 * Sets type and listener on the inherited fields before setHeartbeat, so the handshake can put
	 * type into its +WHO line.
	 */
	public DevicesSocketClientChannel(String id, String ip, int port, String type, boolean isHeartbeat, String heartbeatString, AbstractISocketClientListener listener) {
		super(id, ip, port, isHeartbeat);
		this.type = type;
		this.listener = listener;
		setHeartbeat(heartbeatString);
	}

	@Override
	protected boolean connectShakeHand() {
		try {
			// A null or mismatched first read fails the handshake before anything is sent. An
			// IOException from any read or write is caught and also returns false.
			String result1 = readMessage(mSocket, 10);
			
			if(null != result1 && result1.startsWith("AT+WHO=?")) {
				LogUtils.v(TAG, "id:"+applianceId+" ip:"+serverIp+" port:"+serverPort+" result1 = "+result1);
			}
			else {
				LogUtils.v(TAG, "id:"+applianceId+" ip:"+serverIp+" port:"+serverPort+" request1 fail!!! ");
				return false;
			}
			
			final String request1 = "+WHO:" + applianceId + "," + type + "\r\n";
			LogUtils.v(TAG, "id:"+applianceId+" ip:"+serverIp+" port:"+serverPort+" request1 = +WHO:" + applianceId + "," + type + ",0\r\n");
			sendMessage(mSocket, request1.getBytes());
			
			final String result2 = readMessage(mSocket, 10);
			if(null != result2 && (result2.startsWith("+WHO:SUCCEED") || result2.startsWith("+WHO:SUCCESS"))) {
				LogUtils.v(TAG, "id:"+applianceId+" ip:"+serverIp+" port:"+serverPort+" connect cdn succeed !");
			}
			else {
				LogUtils.v(TAG, "id:"+applianceId+" ip:"+serverIp+" port:"+serverPort+" request2 fail!!! ");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
