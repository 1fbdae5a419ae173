/*
 * Accepts phone connections for the gateway and admits each only after a handshake. For every
 * socket it sets a read timeout, sends "AT+WHO=?", then polls for about ten seconds for a line
 * starting with "+WHO:". A reply with exactly two comma-separated fields yields the phone id,
 * which keys the inherited clientList. A reused id first fires the listener's error callback to
 * drop the old connection. The phone then receives "+WHO:SUCCEED", and a MobileSocketServerChannel
 * is registered and reported to the listener. Sockets failing the handshake or throwing
 * IOException are closed.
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

public class MoblieSocketServer extends AbstractSocketServer {
    private static final String TAG = "MoblieSocketServer";
    /**
     * Receives the connection events and is also passed to each channel created here.
     */
    private ISocketServerListener listener = null;

    /**
     * 与手机socket连接时发送的第一条消息.用于校验手机是否为合法的socket连接
     */
    private final String WHOAREYOU = "AT+WHO=?";
    /**
     * Marks the phone's answer line; readMessage returns the first trimmed line starting with it.
     */
    private final String IAM = "+WHO:";
    private final String SOCKET_SUCCEED = "+WHO:SUCCEED";

    public MoblieSocketServer(int port, ISocketServerListener listener) {
        super(port);
        this.listener = listener;
    }

    @Override
    protected void creatSocketChannel(Socket socket) {
        try {
            socket.setSoTimeout(socketReadTimeout);
            sendMessage(socket, (WHOAREYOU + "\r\n").getBytes());// 发送一条询问消息：你是谁！！

            // At this point id holds the whole answer line, for example "+WHO:x,PHONE1", not yet
            // the bare id.
            String id = readMessage(socket, 10); // 最多等待约10秒的应答
            if (null != id) {
                String[] items = id.split("\\,");
                // For "+WHO:x,PHONE1", items is {"+WHO:x", "PHONE1"} and the id is "PHONE1". A
                // reply with no comma or with more than one comma is rejected.
                if (items.length == 2) {
                    id = items[1]; //从应答消息中取得手机id
                    if (clientList.containsKey(id)) {
                        listener.onClientConnectWithError(id); //此手机id已存在于连接池时，先清除旧连接，再重新建立连接
                        LogUtils.v(TAG, "remove old phone socket : " + id);
                    }
                    sendMessage(socket, (SOCKET_SUCCEED + "\r\n").getBytes());//向手机端发送连接成功消息
                    MobileSocketServerChannel client = new MobileSocketServerChannel(socket, id, listener); //管理与该手机通信的socket通道
                    clientList.put(id, client);// 以手机id为key值，手机连接网关的socket通道为value
                    // The channel is already in clientList when the listener registers it with
                    // SocketManager.
                    listener.onClientConnected(id, client);
                } else {
                    socket.close();
                }
            } else {// 未收到手机的合法应答
                LogUtils.v(TAG, "illegal phone socket connecting >>> : " + id);
                if (null != socket) {
                    socket.close();
                    socket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (null != socket) {
                try {
                    socket.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                socket = null;
            }
        }
    }

    @Override
    public String readMessage(Socket socket, int second) throws IOException {
        String result = null;
        int i = 0;
        while (i++ < (second * 10)) {
            InputStream inputStream = socket.getInputStream();
            int length = inputStream.available();
            if (length > 0) {
                byte[] bytes = new byte[length];
                inputStream.read(bytes);
                result = new String(bytes);
                String[] msgs = result.split("\n");
                for (int j = 0; j < msgs.length; j++) {
                    String msg = msgs[j].trim();
                    if (msg.startsWith(IAM)) {
                        return msg;
                    }
                }
            }
            Util.sleep(100L);
        }
        return null;
    }

    @Override
    public void sendMessage(Socket socket, byte[] buf) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(buf);
        out.flush();
    }

}
