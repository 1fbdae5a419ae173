/*
 * Keeps a shared manager in step with device server sockets. A connection with a non-empty id
 * marks the device online and registers its socket with the manager, and a connection error marks
 * it offline and closes its server channel. Incoming bytes are turned into hex and a leading CR LF
 * pair is removed. Only data starting with '+' or 'A' is decoded back to text for the log, and
 * other payloads are logged as hex. Encode callbacks only check their arguments.
 */
package com.fenvato.livehome.socket.server;

import com.fenvato.livehome.socket.ISocketServerListener;
import com.fenvato.livehome.socket.SocketManager;
import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.Util;

public class DevicesSocketServerListener implements ISocketServerListener {

    private static final String TAG = "[DevicesSocketServerListener] ";
    
    /**
     * Holds the hex form of the most recent byte message and is overwritten on each call.
     */
    private String buf = null;
    
    public DevicesSocketServerListener() {
        buf = new String();
    }

	@Override
	public void onClientConnected(String id) {
            
        }
	@Override
	public void onClientConnectWithError(String id) {
        // Null or empty ids are ignored, so the manager is never asked to change an unnamed
        // device.
        if (null == id || 0 == id.length()) {
            LogUtils.d(TAG + "<onClientConnectWithError> id error !");
            return;
        }
        SocketManager.getInstance().setDevicesOnlineStatus(id, false);
        SocketManager.getInstance().closeDevicesSocketServerChannel(id);
        LogUtils.d(TAG + "<onClientConnectWithError> id = " + id + ", reportDeviceOffline");
    }
    
    @Override
    public void onDecodeMessage(String id, byte[] message) {
        if (null == id || 0 == id.length()) {
            LogUtils.d(TAG + "<onDecodeMessage> id error !");
            return;
        }
        buf = Util.bytesToHexString(message);
        if (null != buf) {
            String upper = buf.toUpperCase();
            final String head = "0D0A";
            // Example: the bytes CR, LF, '+', 'O' give hex 0D0A2B4F. The head is removed, which
            // leaves 2B4F, and that passes the check below.
            if(upper.startsWith(head)) {
            	upper = upper.substring(head.length());
            }
            // Hex 2B and 41 are the ASCII codes for '+' and 'A', the first characters of +... and
            // AT+ replies. Anything else is logged as hex only.
            if(!upper.startsWith("2B") && !upper.startsWith("41")) {
                LogUtils.d(TAG + "<onDecodeMessage> recv : id = " + id + " , result = (Hex) " + upper);
                return;
            }
            String ascii = Util.asciiToString(upper);
            LogUtils.d(TAG + "<onDecodeMessage> recv : id = " + id + " , result = (ASCII) " + ascii);
            return;
        }
        return;
    }

    @Override
    public void onDecodeMessage(String id, String message) {
    }

    @Override
	public void onClientConnected(String id, Object socket) {
        if (null == id || 0 == id.length()) {
            LogUtils.d(TAG + "<onClientConnected> id error !");
            return;
        }
        LogUtils.d(TAG + "<onClientConnected> device " + id + " connect gateway succeed !");
        // The device is marked online before its server channel is created from the accepted
        // socket.
        if (null != SocketManager.getInstance()) {
        	SocketManager.getInstance().setDevicesOnlineStatus(id, true);
        }
        if (null != SocketManager.getInstance()) {
            SocketManager.getInstance().initDevicesSocketServerChannel(id, socket);
        }
    }
    
    @Override
    public void onEncodeMessage(String id, String action) {
        if (null == id || 0 == id.length()) {
            LogUtils.d(TAG + "<onEncodeMessage> id error !");
            return;
        }
        if (null == action || 0 == action.length()) {
            LogUtils.d(TAG + "<onEncodeMessage> action error !");
            return;
        }
        if (action.equals("queryStatus")) {
        }
    }
    
    @Override
    public void onEncodeMessage(String id, byte[] buffer) {
    }

    @Override
    public void onDecodeMessage(String from, String to, byte[] data) {
    }
}
