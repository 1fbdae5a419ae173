/*
 * Keeps one TCP client connection to a host and port, with the handshake left to subclasses, a
 * polling read thread and a listener thread that sends heartbeats and reconnects. connectToHost
 * opens the socket, runs connectShakeHand and, in async mode, starts the read thread; each chunk
 * it reads goes to didReadData, which splits it into lines, tracks device status from +XMHB: and
 * +ONLINE: lines and passes the rest to the listener as text or hex bytes. The listener thread
 * must be started separately with startSocketListenerThread. It watches lastSendTime and
 * lastReceiveTime, which the read, write and heartbeat paths keep updating. connectToHost,
 * connectWithError, write, writeMessageThenRead and destroy share the instance lock, so none of
 * them runs at the same time as another.
 */
package com.fenvato.livehome.socket;

import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public abstract class AbstractSocketClientChannel {
    private static final String TAG = "[AbstractSocketClientChannel] ";
    protected String serverIp = null;
    protected int serverPort;
    /**
     * Read only by connectWithError; set by the constructor and cleared by destroy.
     */
    protected boolean needReconnect = true; // 断开是否需要重连
    protected Socket mSocket = null;
    protected String applianceId = null;
    protected String type = "mobile";
    protected AbstractISocketClientListener listener = null;
    /**
     * The flags end the loops; stopping also nulls the thread fields, so the next start builds a
     * fresh thread.
     */
    private volatile boolean isReadThreadStart = false;
    private volatile boolean isListenerThreadStart = false;
    private Thread socketReadThread = null;
    private Thread socketListenerThread = null;
    // 连接握手指令：本地平台向MCU发送“AT+WHO=?”，
    protected final String WHOAREYOU = "AT+WHO=?";
    // MCU 返回"+WHO:”
    protected final String IAM = "+WHO:";
    // 或者本地平台向CDN发送“AT+WHO=?”，CDN回复“+WHO:SUCCEED”
    protected final String SOCKET_SUCCEED = "+WHO:SUCCEED";
    // 心跳包：发送”AT+XMHB=1”
    protected final String HEARTBEAT = "AT+XMHB=1";
    /**
     * Prefixes checked by readMessage with startsWith and by didReadData with contains.
     */
    protected final String SOCKET_SUCCESS = "+WHO:SUCCESS";
    protected final String AT_ONLINE = "AT+ONLINE=";
    protected final String ONLINE = "+ONLINE:";
    protected final String AT_XMHB = "AT+XMHB=1";
    protected final String XMHB_SUCCESS = "+XMHB:";
    protected final String GETID_SUCCESS = "+CDNGETID:";
    /**
     * Null by default, and while null sendHeartbeat sends nothing.
     */
    protected String heartbeatPackage = null;
    /**
     * Read only in connectToHost, to decide whether to start the read thread.
     */
    private boolean isASync = true; // 同步异步模式
    /**
     * True for the whole of connectToHost; connectWithError does nothing while it is set.
     */
    protected volatile boolean isConnecting = false;

    /**
     * Millisecond timestamps; lastSendTime starts at 0, so the listener's first pass always finds
     * the write idle time exceeded.
     */
    private long lastReceiveTime;
    private long lastSendTime;
    /**
     * More than 40000 ms without data makes the listener reconnect, and 0 turns that check off;
     * more than 10000 ms without a write makes it send a heartbeat.
     */
    private long readIdleTime = 40 * 1000;
    private long writeIdleTime = 10 * 1000;

    /**
     * 同步读等待最长时间
     */
    private int syncReadTimeout = 3;
    /**
     * socket 读超时
     */
    private int socketReadTimeout = 60 * 1000;

    /**
     * isOnline turns true after a successful handshake and false when the listener finds the
     * socket closed or read-idle; isDeviceOnline changes only in didReadData.
     */
    protected volatile boolean isOnline = false; // socket是否在线
    protected volatile boolean isDeviceOnline = true; // 是否在线

    /**
     * socket 连接握手
     * @return
     */
    protected abstract boolean connectShakeHand();

    /**
     * 读取握手/控制指令应答
     *
     * @param socket
     * @param timeout
     * @throws IOException
     */
    protected String readMessage(Socket socket, int timeout) throws IOException {
        // The loop makes timeout*10 polls, each followed by Util.sleep(100); timeout 3 gives 30
        // polls.
        int count = timeout * 10;
        int num = 0;
        while (num++ < count) {
            InputStream is = socket.getInputStream();
            // Reads only the bytes available() reports, and decodes them with the platform
            // charset.
            int available = is.available();
            if (available > 0) {
                lastReceiveTime = System.currentTimeMillis();
                byte[] buffer = new byte[available];
                is.read(buffer);
                String message = new String(buffer);
                // Each piece is trimmed, so a trailing \r is dropped. The first line with a known
                // prefix is returned, and every other line in the same chunk is discarded.
                String[] split = message.split("\n");
                for (int i = 0; i < split.length; i++) {
                    String msg = split[i].trim();
                    if (msg.startsWith(WHOAREYOU) || msg.startsWith(SOCKET_SUCCEED)
                            || msg.startsWith(SOCKET_SUCCESS) || msg.startsWith(ONLINE)
                            || msg.startsWith(XMHB_SUCCESS) || msg.startsWith(GETID_SUCCESS)) {
                        return msg;
                    }
                }
            }
            Util.sleep(100);
        }
        // Null when no matching line arrived within the polls.
        return null;
    }

    /**
     * 发送消息
     *
     * @param socket
     * @param buffer
     * @throws IOException
     */
    protected void sendMessage(Socket socket, byte[] buffer) throws IOException {
        // A null socket makes this a silent no-op, and an IOException goes to the caller, so
        // unlike write it never starts a reconnect.
        if (socket != null) {
            OutputStream os = socket.getOutputStream();
            if (os != null) {
                os.write(buffer);
                os.flush();
            }
        }
    }

    /**
     * 读到数据
     *
     * @param data
     */
    protected void didReadData(byte[] data) {
        // One char per byte, so a binary frame keeps its bytes; text lines are decoded below.
        String str = new String(data, StandardCharsets.ISO_8859_1);
        LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + "data:" +  new String(data));
        if (null != str) {
            // split drops trailing empty pieces, so a chunk ending in \r\n yields no empty line. A
            // line cut across two reads arrives as two separate pieces.
            String[] spData = str.split("\r\n");
            LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " array:" +  spData.length);
            for (int index = 0; index < spData.length; index++) {
                String line = spData[index];
                LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " index:" +  index + " value:" +  line);
                // ISO-8859-1 maps each char back to a single byte, so lineBytes are exactly the
                // received bytes.
                byte[] lineBytes = line.getBytes(StandardCharsets.ISO_8859_1);
                String hex = Util.bytesToHexString(lineBytes);
                LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " len:" +  line.length() + " hex:" +  line);
                // Binary frames are recognised by their hex text starting with F4F5. Other lines
                // are decoded again with the platform charset.
                boolean isHex = hex.startsWith("F4F5");
                String message = line;
                if (!isHex) {
                    message = new String(lineBytes);
                    LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " ASCII: [" +  message + "]");
                } else {
                    message = hex;
                    LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " HEX: [" +  message + "]");
                }
                // Empty lines are skipped.
                if (message.length() > 0) {
                    // 心跳
                    if (message.contains(XMHB_SUCCESS)) {
                        isDeviceOnline = true;
                        LogUtils.v(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " receive message heartbeatPackage success!");
                    } else if (message.contains(ONLINE)) {
                        // Takes everything after the eight characters of +ONLINE:. So +ONLINE:0
                        // clears isDeviceOnline, +ONLINE:1 sets it, and any other value leaves it
                        // unchanged.
                        String dev_status = message.substring(ONLINE.length());
                        LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + ONLINE+ dev_status);
                        if ("0".equals(dev_status)) {
                            isDeviceOnline = false;
                        } else if ("1".equals(dev_status)) {
                            isDeviceOnline = true;
                        }
                        LogUtils.v(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + "receive message at+online success!");
                    } else if (isHex) {
                        // Passes the bytes of the hex string, not the raw line bytes.
                        listener.onDecodeMessage(applianceId, message.getBytes());
                    } else {
                        listener.onDecodeMessage(applianceId, message);
                    }
                }
            }
        }
    }

    /**
     * 心跳
     *
     * @return
     */
    public String getHeartbeat() {
        return heartbeatPackage;
    }

    /**
     * 心跳
     *
     * @param heartbeat
     */
    public void setHeartbeat(String heartbeat) {
        this.heartbeatPackage = heartbeat;
    }

    /**
     * 发送心跳
     */
    protected void sendHeartbeat() {
        if (heartbeatPackage != null) {
            // Stamped before the send, so even a failed heartbeat resets the write idle timer. A
            // failure goes through sendMessage and is only logged; it does not call
            // connectWithError.
            lastSendTime = System.currentTimeMillis();
            try {
                sendMessage(mSocket, heartbeatPackage.getBytes());
            } catch (IOException e) {
                LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " send hb error" + "\r\n!" + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * socket 异常重新连接
     */
    protected synchronized void connectWithError() {
        // Skips while connectToHost is running so the listener and write paths do not start
        // overlapping reconnects, and once destroy has run.
        if (!isConnecting && needReconnect) {
            // The old reader is stopped first so it cannot poll the replacement socket;
            // connectToHost starts a new one only if the handshake succeeds. A failed attempt is
            // tried again on a later listener pass, because the socket is then not running.
            LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " connect error, close socket!");
            // 停止线程，关闭socket，重连
            stopSocketReadThread();
            connectToHost();
        } else {
            LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " socket is stoped!");
        }
    }

    /**
     * 是否在线
     *
     * @return
     */
    protected boolean getDeviceOnlineStatus() {
        return isDeviceOnline;
    }

    /**
     * 构造
     *
     * @param appId
     * @param serverIp
     * @param serverPort
     * @param needReconnect
     */
    public AbstractSocketClientChannel(String appId, String serverIp, int serverPort, boolean needReconnect) {
        // Only stores settings; nothing connects until connectToHost.
        this.applianceId = appId;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.needReconnect = needReconnect;
    }

    /**
     * 连接
     *
     * @return
     */
    public synchronized boolean connectToHost() {
        isConnecting = true;
        // socket close
        if (null != mSocket) {
            try {
                // Any previous socket is closed before a new one is made, so at most one socket is
                // held.
                mSocket.close();
            } catch (IOException e) {
                LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + "methed connectToHost : mSocket close exception !");
                e.printStackTrace();
            }
        }
        // socket new
        mSocket = null;
        try {
            // Connects at construction. An unknown host or a refused connection leaves mSocket
            // null, and the method returns false.
            mSocket = new Socket(serverIp, serverPort);
            // socketReadTimeout is applied only here, so setSocketReadTimeout affects only the
            // next connect.
            mSocket.setSoTimeout(socketReadTimeout);
            mSocket.setKeepAlive(true);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // socket connect
        if (null != mSocket) {
            // 连接是否成功
            boolean connected = connectShakeHand();
            if (connected) {
                isOnline = true;
                // Without async mode no reader runs, and incoming data is read only by
                // writeMessageThenRead.
                if (isASync) {
                    // socket prepared
                    startSocketReadThread();
                }
                isConnecting = false;
                return true;
            } else {
                // A failed handshake closes and drops the socket, so isRuning turns false and the
                // listener's next pass retries; isOnline is not changed here.
                if (null != mSocket) {
                    try {
                        mSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mSocket = null;
            }

        }
        isConnecting = false;
        return false;
    }

    /**
     * 读线程
     */
    private void startSocketReadThread() {
        // Does nothing while a reader exists; stopSocketReadThread clears the field so a later
        // connect can start one.
        if (null == socketReadThread) {
            socketReadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reset so the read idle check counts from the new connection rather than from
                    // the last data on the old one.
                    lastReceiveTime = System.currentTimeMillis();
                    while (isReadThreadStart) {
                        // 获取socket输入流
                        if (isRuning()) {
                            try {
                                InputStream is = mSocket.getInputStream();
                                int available = is.available();
                                if (available > 0) {
                                    LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + "socket read " + available);
                                    byte[] buffer = new byte[available];
                                    // One read of up to the available bytes per poll. The chunk is
                                    // handed to didReadData on this thread, so listener callbacks
                                    // run on the read thread.
                                    is.read(buffer);
                                    lastReceiveTime = System.currentTimeMillis();
                                    didReadData(buffer);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Util.sleep(100);
                    }
                }
            });
            // Set before the thread runs, so a stopSocketReadThread right after this is not undone.
            isReadThreadStart = true;
            socketReadThread.start();
        }
    }

    /**
     * 停止读线程
     */
    public void stopSocketReadThread() {
        // The loop ends at its next check of the flag; interrupt is sent as well.
        isReadThreadStart = false;
        if (null != socketReadThread) {
            socketReadThread.interrupt();
            socketReadThread = null;
        }
    }

    /**
     * 监听线程
     */
    public void startSocketListenerThread() {
        if (null == socketListenerThread) {
            socketListenerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    isListenerThreadStart = true;
                    while (isListenerThreadStart) {
                        // isRuning reflects only a close made on this side, so a peer that goes
                        // silent is caught by the read idle check below. While the socket stays
                        // down, this branch calls connectWithError once per pass.
                        if (!isRuning()) {
                            // TODO:断网通知
                            LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + "socket \u5df2\u65ad\u5f00");
                            isOnline = false;
                            // 连接异常处理
                            connectWithError();
                        } else {
                            long time = System.currentTimeMillis();
                            LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " write  " + (time - lastSendTime) + "/" + writeIdleTime);
                            // With the default 10000, a pass finding 12000 ms since the last write
                            // or heartbeat sends a heartbeat.
                            if (time - lastSendTime > writeIdleTime) {
                                // 发心跳
                                sendHeartbeat();
                            }
                            if (readIdleTime != 0) {
                                // 读超时
                                if (time - lastReceiveTime > readIdleTime) {
                                    isOnline = false;
                                    LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " \u8bfb\u8d85\u65f6\u5df2\u65ad\u5f00  " + (time - lastReceiveTime) + "/" + readIdleTime);
                                    // 连接异常处理
                                    connectWithError();
                                }
                            }
                        }
                        // One pass per Util.sleep(2000), so heartbeat and idle timing are only as
                        // fine as that interval.
                        Util.sleep(2000);
                    }
                }
            });
            socketListenerThread.start();
        }
    }

    /**
     * 停止监听线程
     */
    public void stopSocketListenerThread() {
        isListenerThreadStart = false;
        if (null != socketListenerThread) {
            socketListenerThread.interrupt();
            socketListenerThread = null;
        }
    }

    /**
     * 外部接口 写消息
     *
     * @param msg
     * @return
     */
    public boolean writeMessage(byte[] msg) {
        // Same result as write: true only when the bytes were written and flushed.
        return write(msg);
    }

    /**
     * Writes the same way as writeMessage but always returns null, dropping write's result.
     */
    public byte[] writeMessageWithRet(byte[] msg) {
        write(msg);
        return null;
    }

    /**
     * 同步 写后读
     *
     * @param msg
     * @return
     */
    public synchronized byte[] writeMessageThenRead(byte[] msg) {
        // 发送消息
        if (write(msg)) {
            // syncReadTimeout*10 polls with Util.sleep(100) between them; the default 3 gives 30.
            // Returns the first non-empty chunk, however short, or null if the write failed or
            // nothing arrived.
            int count = syncReadTimeout * 10;
            int num = 0;
            while (num++ < count) {
                if (isRuning()) {
                    try {
                        InputStream is = mSocket.getInputStream();
                        int available = is.available();
                        if (available > 0) {
                            byte[] buffer = new byte[available];
                            is.read(buffer);
                            lastReceiveTime = System.currentTimeMillis();
                            // 返回收到数据
                            return buffer;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Util.sleep(100);
            }
        }
        return null;
    }

    /**
     * 内部接口 写消息
     *
     * @param msg
     * @return
     */
    protected synchronized boolean write(byte[] msg) {
        // write
        if (isRuning()) {
            try {
                // 获取网络连接socket对象输出流
                OutputStream outputStream = mSocket.getOutputStream();
                if (null != outputStream) {
                    outputStream.write(msg);
                    outputStream.flush();
                    lastSendTime = System.currentTimeMillis();
                    LogUtils.d(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " write finish " + lastSendTime);
                    return true;
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "write exception:\r\n" + e.getMessage());
                e.printStackTrace();
            }
            LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " write exception");
            connectWithError();
        } else {
            LogUtils.e(TAG, "id:"+applianceId + " ip:" + serverIp + " port:" + serverPort + " socket closed");
        }
        return false;
    }

    /**
     * socket 资源释放
     */
    public synchronized void destroy() {
        // Waits for a reconnect in progress, and no reconnect follows.
        needReconnect = false;
        // 停止读线程
        stopSocketReadThread();
        // 停止监听线程
        stopSocketListenerThread();
        // Closes only an open socket, but mSocket is nulled either way, so isRuning is false
        // afterwards.
        if (isRuning()) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mSocket = null;
    }

    /**
     * socket 运行状态
     *
     * @return
     */
    public boolean isRuning() {
        // True as long as a socket object exists and this side has not closed it.
        if (null != mSocket && !mSocket.isClosed()) {
            return true;
        }
        return false;
    }

    /**
     * socket 是否连接
     *
     * @return
     */
    public boolean isOnline() {
        return isOnline;
    }

    /**
     * 设备是否在线
     *
     * @return
     */
    public boolean isDevOnline() {
        return isDeviceOnline;
    }

    /**
     * 是否异步
     *
     * @param isASync
     */
    public void setASyncRead(boolean isASync) {
        // Read only by connectToHost, so a change applies from the next connect.
        this.isASync = isASync;
    }

    /**
     * 长时间没读到数据，就重连
     *
     * @param readIdleTime
     */
    public void setReadIdleTime(long readIdleTime) {
        // Read by the listener on each pass; 0 disables the read idle reconnect.
        this.readIdleTime = readIdleTime;
    }

    /**
     * 长时间不写，就发送心跳
     *
     * @param writeIdleTime
     */
    public void setWriteIdleTime(long writeIdleTime) {
        // Read by the listener on each pass to decide when to send a heartbeat.
        this.writeIdleTime = writeIdleTime;
    }

    /**
     * 同步读超时
     *
     * @param syncReadTimeout
     */
    public void setSyncReadTimeout(int syncReadTimeout) {
        // writeMessageThenRead multiplies this by 10 to get its poll count.
        this.syncReadTimeout = syncReadTimeout;
    }

    /**
     * socket 读超时
     *
     * @param socketReadTimeout
     */
    public void setSocketReadTimeout(int socketReadTimeout) {
        this.socketReadTimeout = socketReadTimeout;
    }

}
