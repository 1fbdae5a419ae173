/*
 * Serves one device's socket connection and passes what happens on it to a listener, tagged with
 * the device id. Read data goes to onDecodeMessage and a connection error to
 * onClientConnectWithError, and the error also marks the device offline. Status queries are
 * throttled. queryDeviceStatus asks the listener to encode "queryStatus" only once the 30 s
 * QUERY_PERIOD has passed since construction, the last query or the last reset.
 */
package com.fenvato.livehome.socket.server;

import com.fenvato.livehome.socket.AbstractSocketServerChannel;
import com.fenvato.livehome.socket.ISocketServerListener;

import java.net.Socket;

public class DevicesSocketServerChannel extends AbstractSocketServerChannel {

  private static final String TAG = "[DevicesSocketServerChannel] ";

  /**
   * 两次状态查询之间的最短间隔
   */
  private static final long QUERY_PERIOD = 30 * 1000;

  private String deviceId = null;

  private ISocketServerListener listener = null;

  private volatile boolean isDeviceOnline = true;

  private volatile long lastQueryTime = System.currentTimeMillis();

  public DevicesSocketServerChannel(Socket socket, String deviceId,
      ISocketServerListener listener) {
    super(socket, true);
    this.deviceId = deviceId;
    this.listener = listener;
  }

  public void setDevicesOnlineStatus(boolean status) {
    isDeviceOnline = status;
  }

  public boolean getDevicesOnlineStatus() {
    return isDeviceOnline;
  }

  /**
   * Restarts the 30 s wait, so queryDeviceStatus sends nothing until a full period has passed from
   * this moment.
   */
  public void resetDevicesLastQueryTime() {
    lastQueryTime = System.currentTimeMillis();
  }

  @Override
  protected void sendHeartBeat() {

  }

  @Override
  protected void queryDeviceStatus() {
    long now = System.currentTimeMillis();
    // For example, 29 999 ms after the last query nothing is sent. At 30 000 ms the query goes out
    // and the clock restarts, so queries stay at least 30 s apart.
    if (now - lastQueryTime >= QUERY_PERIOD) {
      lastQueryTime = now;
      listener.onEncodeMessage(deviceId, "queryStatus");
    }
  }

  @Override
  protected void didReadData(byte[] data) {
    if (null != listener) {
      listener.onDecodeMessage(deviceId, data);
    }
  }

  @Override
  protected void connectWithError() {
    // The flag stays false, as getDevicesOnlineStatus reports, until setDevicesOnlineStatus sets
    // it back.
    isDeviceOnline = false;
    listener.onClientConnectWithError(deviceId);
  }
}
