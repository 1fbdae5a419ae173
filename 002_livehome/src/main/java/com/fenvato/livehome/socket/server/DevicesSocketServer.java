/*
 * Device-side socket server whose handshake identifies each connecting device. It sends AT+WHO=?,
 * waits up to about 10 seconds for a line beginning +WHO:, and takes the upper-cased text before
 * the first comma as the device id. A socket with no answer or an empty id is closed. Otherwise
 * any older channel for the id is reported through onClientConnectWithError, the new channel is
 * registered and announced, and only then is +WHO:SUCCEED sent.
 */
package com.fenvato.livehome.socket.server;

import com.fenvato.livehome.socket.AbstractSocketServer;
import com.fenvato.livehome.socket.ISocketServerListener;
import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

public class DevicesSocketServer extends AbstractSocketServer {
    private static final String TAG = "DevicesSocketServer";
    private ISocketServerListener listener = null;

    /**
     * 与设备socket连接时发送的第一条消息，设备应答"+WHO:<id>,<type>"
     */
    private final String WHOAREYOU = "AT+WHO=?";
    private final String IAM = "+WHO:";
    private final String SOCKET_SUCCEED = "+WHO:SUCCEED";

    public DevicesSocketServer(int port, ISocketServerListener listener) {
        super(port);
        this.listener = listener;
    }

    @Override
    protected void creatSocketChannel(Socket socket) {
        try {
            // The read timeout set here stays on the socket, so it also governs the channel's
            // later reads.
            socket.setSoTimeout(socketReadTimeout);
            sendMessage(socket, (WHOAREYOU + "\r\n").getBytes());

            String answer = readMessage(socket, 10); // 最多等待约10秒的应答
            // The answer "+WHO:ab12 , lamp" gives id AB12, while a bare "+WHO:" gives an empty id.
            String id = null == answer ? "" : answer.substring(IAM.length()).split(",")[0].trim().toUpperCase(Locale.ENGLISH);
            if (0 == id.length()) {
                LogUtils.v(TAG, "illegal device socket connecting >>> : " + answer);
                socket.close();
                return;
            }
            if (clientList.containsKey(id)) {
                listener.onClientConnectWithError(id); //此设备id已存在于连接池时，先清除旧连接
                LogUtils.v(TAG, "remove old device socket : " + id);
            }
            // 先登记通道，设备收到成功消息时已可被查询在线
            DevicesSocketServerChannel client = new DevicesSocketServerChannel(socket, id, listener);
            clientList.put(id, client);
            listener.onClientConnected(id, client);
            sendMessage(socket, (SOCKET_SUCCEED + "\r\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            try {
                socket.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    protected String readMessage(Socket socket, int second) throws IOException {
        InputStream inputStream = socket.getInputStream();
        // second * 10 polls, 100 ms apart: 10 gives 100 polls, about 10 seconds.
        for (int i = 0; i < second * 10; i++) {
            int length = inputStream.available();
            if (length > 0) {
                byte[] bytes = new byte[length];
                inputStream.read(bytes);
                // Only a line starting with +WHO: is taken; other lines in the same chunk, and
                // chunks without it, are discarded.
                for (String line : new String(bytes).split("\n")) {
                    if (line.trim().startsWith(IAM)) {
                        return line.trim();
                    }
                }
            }
            Util.sleep(100L);
        }
        return null;
    }

    @Override
    protected void sendMessage(Socket socket, byte[] buf) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(buf);
        out.flush();
    }
}
