/*
 * Contract for starting local device and phone servers on a port and opening outgoing device and
 * phone connections to a host, each under an id with its own listener, plus one stop for the
 * service.
 */
package com.fenvato.livehome.socket;

import com.fenvato.livehome.socket.client.DevicesSocketClientListener;
import com.fenvato.livehome.socket.client.MobileSocketClientListener;

/**
 * Local socket servers and client connections, started and stopped together.
 */
public abstract class ISocketService {
    public abstract void startDeviceServer(String id, int port, ISocketServerListener l);

    public abstract void startMoblieServer(String id, int port, ISocketServerListener l);

    public abstract void addDeviceConnect(String id, String host, int port, DevicesSocketClientListener l);

    public abstract void addMoblieConnect(String id, String host, int port, String cmd, MobileSocketClientListener l);

    public abstract void stop();
}
