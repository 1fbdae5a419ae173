/*
 * Wraps one accepted client socket. With startRead set, the constructor starts a reader thread
 * that passes every chunk read to didReadData. When the peer closes or a read fails, it calls
 * connectWithError once, while destroy stops it quietly. writeMessage lets any thread write, and
 * the server's status sweep uses isClosed, sendHeartBeat and queryDeviceStatus.
 */
package com.fenvato.livehome.socket;

import com.fenvato.livehome.util.LogUtils;
import com.fenvato.livehome.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * One accepted client socket of a local server: a thread reads the socket and hands each chunk to
 * didReadData; a closed peer or a failed read calls connectWithError once.
 */
public abstract class AbstractSocketServerChannel {
    private static final String TAG = "[AbstractSocketServerChannel] ";
    protected Socket mSocket = null;
    private volatile boolean isReading = false;
    private Thread socketReadThread = null;

    /**
     * @param socket    已完成握手的socket
     * @param startRead 是否立即启动读线程
     */
    public AbstractSocketServerChannel(Socket socket, boolean startRead) {
        this.mSocket = socket;
        if (startRead) {
            startSocketReadThread();
        }
    }

    protected abstract void sendHeartBeat();

    protected abstract void queryDeviceStatus();

    protected abstract void didReadData(byte[] data);

    protected abstract void connectWithError();

    private void startSocketReadThread() {
        isReading = true;
        socketReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 线程在构造方法中启动：稍候再分发数据，让子类构造完成（监听器已赋值）
                Util.sleep(100);
                // Each chunk is copied to its exact length, so a 10-byte read hands didReadData a
                // 10-byte array that stays valid after the buffer is reused.
                byte[] buffer = new byte[4096];
                while (isReading) {
                    try {
                        InputStream is = mSocket.getInputStream();
                        int length = is.read(buffer);
                        // -1 means the peer closed its side of the connection.
                        if (length < 0) {
                            break;
                        }
                        if (length > 0) {
                            didReadData(Arrays.copyOf(buffer, length));
                        }
                    } catch (SocketTimeoutException e) {
                        // 读超时不算断开
                    } catch (IOException e) {
                        // After destroy, the close shows up here as an IOException; isReading is
                        // already false, so it is neither logged nor reported.
                        if (isReading) {
                            LogUtils.e(TAG, "socket read error: " + e.getMessage());
                        }
                        break;
                    }
                }
                // 对端关闭或读异常，通知一次；主动destroy时不通知
                if (isReading) {
                    isReading = false;
                    connectWithError();
                }
            }
        });
        socketReadThread.start();
    }

    /**
     * 写消息
     *
     * @return true：写入成功
     */
    public synchronized boolean writeMessage(byte[] msg) {
        // Synchronized so the bytes of two messages written from different threads through this
        // method do not interleave; a closed or missing socket gives false without writing.
        if (isClosed()) {
            return false;
        }
        try {
            OutputStream os = mSocket.getOutputStream();
            os.write(msg);
            os.flush();
            return true;
        } catch (IOException e) {
            LogUtils.e(TAG, "write exception: " + e.getMessage());
        }
        return false;
    }

    public boolean isClosed() {
        // Socket.isClosed turns true only after a local close, not when the peer disconnects, so a
        // channel whose peer left reads as open here until something closes it.
        return null == mSocket || mSocket.isClosed();
    }

    /**
     * 停止读线程，关闭socket
     */
    public void destroy() {
        // Cleared first so the read thread's exit stays silent.
        isReading = false;
        if (null != socketReadThread) {
            // Interrupt alone does not unblock a socket read; closing the socket below is what
            // ends it.
            socketReadThread.interrupt();
            socketReadThread = null;
        }
        if (null != mSocket) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
