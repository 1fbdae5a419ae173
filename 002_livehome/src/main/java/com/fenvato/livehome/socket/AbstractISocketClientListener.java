/*
 * Base for the callbacks a socket channel drives: each decoded line arrives through one of the two
 * onDecodeMessage overloads, as text or as bytes, with the channel id, while onConnectWithError
 * only logs.
 */
package com.fenvato.livehome.socket;

import com.fenvato.livehome.util.LogUtils;

public abstract class AbstractISocketClientListener {
    private static final String TAG = "[AbstractISocketClientListener] ";
    protected ISocketParser socketParser = null;
    protected static final String AT_HEAD = "AT+";

    public AbstractISocketClientListener(ISocketParser socketParser) {
        this.socketParser = socketParser;
    }

    protected void onConnectWithError(String id, boolean needReconnect) {
        LogUtils.e(TAG + "conncet " + id + " socket is error ! reconncet");
    }

    protected abstract void onDecodeMessage(String id, String message);

    protected abstract void onDecodeMessage(String id, byte[] message);
}
