/*
 * Runs a TCP server for local clients. startSocketServer binds the port, sets the running flag and
 * starts an accept loop that hands each socket to the subclass's creatSocketChannel on a fresh
 * thread; the subclass handshakes and registers the channel in clientList. startStatusListenThread
 * then sweeps clientList every 3 seconds. stop clears the flag, closes the listener and destroys
 * every channel.
 */
package com.fenvato.livehome.socket;

import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.Util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local socket server: accepts clients, hands each socket to creatSocketChannel on its own thread,
 * and watches the channels it keeps in clientList.
 */
public abstract class AbstractSocketServer {
    private static final String TAG = "[AbstractSocketServer] ";
    /**
     * 状态监听周期
     */
    private static final long STATUS_PERIOD = 3 * 1000;

    protected int port;
    /**
     * 已连接的客户端：id → channel
     */
    protected ConcurrentHashMap<String, AbstractSocketServerChannel> clientList = new ConcurrentHashMap<String, AbstractSocketServerChannel>();
    /**
     * socket 读超时（毫秒）
     */
    protected int socketReadTimeout = 60 * 1000;

    private ServerSocket serverSocket = null;
    private volatile boolean isRunning = false;
    private Thread statusThread = null;

    public AbstractSocketServer(int port) {
        this.port = port;
    }

    /**
     * 握手并建立通道；握手失败时关闭socket
     */
    protected abstract void creatSocketChannel(Socket socket);

    /**
     * 读取握手应答，最多等待second秒，没有时返回null
     */
    protected abstract String readMessage(Socket socket, int second) throws IOException;

    protected abstract void sendMessage(Socket socket, byte[] buf) throws IOException;

    public void startSocketServer() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            LogUtils.e(TAG, "port " + port + " listen failed: " + e.getMessage());
            return;
        }
        isRunning = true;
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    try {
                        // accept blocks; stop closes serverSocket to break it, and the IOException
                        // that follows is not logged because isRunning is already false.
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Each handshake runs on its own thread so a slow client cannot
                                // hold up accepting others.
                                creatSocketChannel(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        if (isRunning) {
                            LogUtils.e(TAG, "port " + port + " accept failed: " + e.getMessage());
                        }
                    }
                }
            }
        });
        acceptThread.start();
        LogUtils.i(TAG, "port " + port + " listening");
    }

    public void startStatusListenThread() {
        statusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    // The concurrent map's iterator tolerates handshake threads adding channels
                    // during the sweep.
                    for (Map.Entry<String, AbstractSocketServerChannel> entry : clientList.entrySet()) {
                        AbstractSocketServerChannel channel = entry.getValue();
                        // A channel counts as closed only once its socket has been closed locally.
                        // remove(key, value) drops the entry only if the id still maps to this
                        // channel, so a newer channel under the same id survives.
                        if (channel.isClosed()) {
                            // 已断开的通道移出列表
                            clientList.remove(entry.getKey(), channel);
                        } else {
                            channel.sendHeartBeat();
                            channel.queryDeviceStatus();
                        }
                    }
                    // Util.sleep swallows the interrupt sent by stop, which only cuts the wait
                    // short; the loop then sees isRunning false and exits.
                    Util.sleep(STATUS_PERIOD);
                }
            }
        });
        statusThread.start();
    }

    public void stop() {
        isRunning = false;
        if (null != statusThread) {
            statusThread.interrupt();
            statusThread = null;
        }
        if (null != serverSocket) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each channel's destroy stops its read thread and closes its socket before the table is
        // emptied.
        for (AbstractSocketServerChannel channel : clientList.values()) {
            channel.destroy();
        }
        clientList.clear();
        LogUtils.i(TAG, "port " + port + " stopped");
    }
}
