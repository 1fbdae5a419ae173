/*
 * Interprets text replies on mobile client channels after trimming them. Exact AT+SUCCESS and
 * AT+FAILED replies build a control result, and +DISCONNECT: lines are logged as undelivered.
 * Other AT+ lines are checked to carry a JSON object, and anything else goes to the parser if one
 * is set. Byte messages and connection errors are only logged.
 */
package com.fenvato.livehome.socket.client;

import com.fenvato.livehome.socket.AbstractISocketClientListener;
import com.fenvato.livehome.socket.ISocketParser;
import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSocketClientListener extends AbstractISocketClientListener {

	private static final String TAG = "[MobileSocketClientListener] ";

	/**
	 * Prefix that marks AT-style replies; its length, 3, is what the substrings below strip.
	 */
	private static final String AT_HEAD ="AT+";

	public MobileSocketClientListener(ISocketParser parser) {
		super(parser);
	}

	@Override
	public void onConnectWithError(String id, boolean isNeedReconnect) {
    LogUtils.e(TAG + "conncet " + id + " socket is error ! reconncet");

	}

	@Override
 public void onDecodeMessage(String id, byte[] message) {
    LogUtils.d(TAG + "recv byte: id :" + id + " , result : " + new String(message));
	}

	@Override
	public void onDecodeMessage(String id, String message) {
		LogUtils.d(TAG + "recv String: id :" + id + " , result : " + new String(message));
		String copy = new String(message);
		if (!StringUtils.isEmpty(copy)) {
			copy = copy.trim();
			LogUtils.d(TAG,copy);

			// Filled only in the two control branches. For example, AT+SUCCESS gives key "control"
			// and result "SUCCESS" once the three prefix characters are dropped.
			JSONObject json = new JSONObject();

			if("AT+SUCCESS".equals(copy)) {//set property ok
        try {
          json.put("key", "control");
          json.put("result", copy.substring(3));
        } catch (JSONException e) {
          e.printStackTrace();
        }
			} else if ("AT+FAILED".equals(copy)) {
        try {
          json.put("key", "control");
          json.put("result", copy.substring(3));
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else if (copy != null && copy.startsWith("+DISCONNECT:")) {
				LogUtils.e(TAG, "data not send to device");
			} else if (copy != null && copy.startsWith(AT_HEAD)) {//receive property ok
        // For a reply like AT+{...}, the rest must begin with '{' and parse as a JSON object. A
        // different first character or a parse error is only logged.
        String property = copy.substring(AT_HEAD.length());

        try {
          if (property != null && !property.isEmpty() && property.charAt(0) == '{') {
            new JSONObject(property);
          } else {
            LogUtils.e(TAG, property);
            LogUtils.e(TAG, "result format error!!!");
          }
        } catch (JSONException e) {
          LogUtils.e(TAG, property);
          LogUtils.e(TAG, "result is not a json string!!!");
          e.printStackTrace();
        }
			} else {
        // This branch is the only one that reaches the parser, for lines with neither the AT+ nor
        // the +DISCONNECT: prefix, such as +ONLINE: replies.
        if (socketParser != null) {
          socketParser.parseResult(id,copy);
        }
        LogUtils.d(TAG, "onDecodeMessage property : ");
			}
		}
	}
}
