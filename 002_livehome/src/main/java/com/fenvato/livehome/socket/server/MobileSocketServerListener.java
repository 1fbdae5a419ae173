/*
 * Handles events from the gateway's phone-facing socket server. Connect and connect-error events
 * set the per-device online flag held by SocketManager, and open or close the matching channel.
 * Received frames are rendered as hex. AT online queries are answered back to the phone, and other
 * payloads are forwarded to the device named by the frame's destination id. The remaining
 * callbacks do nothing beyond logging invalid arguments.
 */
package com.fenvato.livehome.socket.server;

import com.fenvato.livehome.socket.ISocketServerListener;
import com.fenvato.livehome.socket.SocketManager;
import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.Util;

import java.util.Locale;

public class MobileSocketServerListener implements ISocketServerListener {

	private static final String TAG = "[MobileSocketServerListener] ";
	
	/**
	 * Holds the hex rendering of the last frame passed to the three-argument onDecodeMessage, and
	 * is overwritten on every call.
	 */
	private String buf = null;
	 
	public MobileSocketServerListener(){
		 buf = new String();
	}
	
	/**
	 * MoblieSocketServer calls this when a phone id is already in its connection pool, so the old
	 * id is marked offline and its channel closed before a new channel replaces it. Null or empty
	 * ids are only logged.
	 */
	@Override
	public void onClientConnectWithError(String id) {
		if ((null == id) || (0 == id.length())) {
			LogUtils.d(TAG, "<onClientConnectWithError> id error !");
			return;
		}

		SocketManager.getInstance().setDevicesOnlineStatus(id, false);
		SocketManager.getInstance().closeMobileSocketServerChannel(id);
		LogUtils.d(TAG, "<onClientConnectWithError> id = " + id + ", reportDeviceOffline");
	}

	@Override
	public void onClientConnected(String id) {
		
	}

	/**
	 * data is the new channel object. The online flag is set before the channel is handed to
	 * SocketManager, so later sends to this id can reach it.
	 */
	@Override
	public void onClientConnected(String id, Object data) {
		if ((null == id) || (0 == id.length())) {
			LogUtils.d(TAG, "<onClientConnected> id error !");
			return;
		}
		LogUtils.d(TAG, "<onClientConnected> device " + id + " connect gateway succeed !");
		
		if(null != SocketManager.getInstance()){
			SocketManager.getInstance().setDevicesOnlineStatus(id, true);
		}
		
		if(null != SocketManager.getInstance()){
			SocketManager.getInstance().initMobileSocketServerChannel(id, data);
		}
		
		LogUtils.d(TAG, "<onClientConnected> id = " + id + ", reportDeviceOnline");
	}

	@Override
	public void onDecodeMessage(String id, byte[] data) {
		
	}

	@Override
	public void onDecodeMessage(String id, String message) {
		
	}

	@Override
	public void onEncodeMessage(String id, byte[] data) {
		
	}

	@Override
	public void onEncodeMessage(String id, String action) {
		if ((null == id) || (0 == id.length())) {
			LogUtils.d(TAG, "<onEncodeMessage> id error !");
			return;
		}

		if ((null == action) || (0 == action.length())) {
			LogUtils.d(TAG, "<onEncodeMessage> action error !");
			return;
		}
	
	}
	/**
	 * Handles a frame from phone id addressed to from. For example, bytes 0D 0A 41 54 become
	 * "0D0A4154", lose the leading "0D0A", start with "41" and are decoded as the text "AT".
	 */
	@Override
	public void onDecodeMessage(String id, String from, byte[] buf) {
		if ((null == id) || (0 == id.length())) {
			LogUtils.d(TAG, "<onDecodeMessage> id error !");
			return;
		}
		
		String result = Util.bytesToHexString(buf);

		this.buf = result;
		if ((null != this.buf)) {
			// Upper-casing lets the prefix checks match whatever hex case Util.bytesToHexString
			// returns. A single leading CRLF is stripped so the command prefix sits at the start.
			result = this.buf.toUpperCase();
			if (result.startsWith("0D0A")) {
				result = result.substring("0D0A".length());
			}

			// "2B" ('+') or "41" ('A') marks an ASCII AT command, anything else is raw device data
			if (result.startsWith("2B") || result.startsWith("41")) {
				result = Util.asciiToString(result);
				LogUtils.d(TAG, "<onDecodeMessage> recv : id = " + id + ", destId = " + from + ", result = (ASCII) " + result);

				// Any other ASCII command is only logged.
				if (result.startsWith("AT+ONLINE=")) {
					// For "AT+ONLINE=ab12,x", devId becomes "AB12". Upper-casing with a fixed
					// locale keeps the lookup key independent of the default locale.
					String devId = result.replace("AT+ONLINE=", "").split(",")[0].toUpperCase(Locale.ENGLISH);

					boolean isOnline = SocketManager.getInstance().getDevicesOnlineStatus(devId);
					
					// The reply is "+ONLINE:1\r\n" for an online device and "+ONLINE:0\r\n"
					// otherwise, sent back over the asking phone's own id.
					int code = isOnline ? 1 : 0;

					String str = "+ONLINE:" + code + "\r\n";

					SocketManager.getInstance().sendMessageToMobile(id, str.getBytes());

					LogUtils.d(TAG, "<onDecodeMessage> send : id = " + id  + ", message = "	+ str);
				}
			} else {
				// Converting the cleaned hex back to bytes means the device receives the original
				// payload minus any leading CRLF.
				LogUtils.d(TAG, "<onDecodeMessage> recv : id = " + id + ", destId = " + from + ", result = (Hex) " + result);
				// Forward the raw payload to the target device
				SocketManager.getInstance().sendMessageToDevice(from, Util.hexStringToBytes(result));
			}
		}

	}

}
