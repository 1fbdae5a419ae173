/*
 * Handles events from device client channels. Connection errors are only logged. Byte messages are
 * turned into text with the platform default charset and passed to the parser when one is set,
 * while string messages are only logged.
 */
package com.fenvato.livehome.socket.client;

import com.fenvato.livehome.socket.AbstractISocketClientListener;
import com.fenvato.livehome.socket.ISocketParser;
import com.fenvato.livehome.util.LogUtils;

public class DevicesSocketClientListener extends AbstractISocketClientListener {

	private static final String TAG = "[DevicesSocketClientListener] ";
	
	public DevicesSocketClientListener(ISocketParser parser) {
		super(parser);
	}

  @Override
  public void onConnectWithError(String id, boolean isNeedReconnect) {
    LogUtils.e(TAG + "conncet " + id + " socket is error ! reconncet");
  }

	@Override
    public void onDecodeMessage(String id, byte[] message) {
    LogUtils.d(TAG + "recv byte: id :" + id + " , result : " + new String (message));
      // With no parser, the message is dropped after it is logged.
      if (socketParser != null) {
        socketParser.parseResult(id, new String(message));
      }
	}

  @Override
  public void onDecodeMessage(String id, String message) {
    LogUtils.d(TAG + "recv string: id :" + id + " , result : " + message);
  }
}
