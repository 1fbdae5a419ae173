/*
 * Server channel for one mobile client socket. It learns which device the client addresses from
 * AT+ONLINE= requests and passes each received chunk to the listener, tagged with the mobile id
 * and that device id.
 */
package com.fenvato.livehome.socket.server;

import com.fenvato.livehome.socket.AbstractSocketServerChannel;
import com.fenvato.livehome.socket.ISocketServerListener;

import java.net.Socket;
import java.util.Locale;

public class MobileSocketServerChannel extends AbstractSocketServerChannel {

  private static final String TAG = "[MobileSocketServerChannel] ";

  private String mobileId = null;

  private String deviceId = null;

  private ISocketServerListener listener = null;

  private volatile boolean isDeviceOnline = false;

  public MobileSocketServerChannel(Socket socket, String clientId,
      ISocketServerListener listener) {
    super(socket, true);
    this.mobileId = clientId;
    this.listener = listener;
  }

  @Override
  protected void sendHeartBeat() {

  }

  @Override
  protected void queryDeviceStatus() {

  }

  @Override
  protected void didReadData(byte[] data) {
    String string = new String(data);
    // Chunks under five characters are dropped. Otherwise the first AT+ONLINE= line sets the
    // device id, so "AT+ONLINE=ab12,?" gives AB12. That id stays for later chunks that name none.
    if (null != string && string.length() < 5) {
      return;
    }
    isDeviceOnline = true;
    if (string.contains("AT+ONLINE=")) {
      String[] strs = string.split("\n");
      for (int i = 0; i < strs.length; i++) {
        String str = strs[i].trim();
        if (str.startsWith("AT+ONLINE=")) {
          str = str.replace("AT+ONLINE=", "").split(",")[0];
          deviceId = str.toUpperCase(Locale.ENGLISH);
          break;
        }
      }
    }
    if (null != listener) {
      listener.onDecodeMessage(mobileId, deviceId, data);
    }
  }

  @Override
  protected void connectWithError() {
    listener.onClientConnectWithError(mobileId);
    isDeviceOnline = false;
  }
}
