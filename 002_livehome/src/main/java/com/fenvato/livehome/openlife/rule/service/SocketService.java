/*
 * Starts device and mobile socket servers and client connections through SocketManager. Started
 * servers are kept by id in one static map shared by all instances and by both start methods, so
 * an id already used by either kind makes the other start call return without action. stop()
 * closes all SocketManager channels and then stops every recorded server.
 */
package com.fenvato.livehome.openlife.rule.service;

import com.fenvato.livehome.socket.AbstractSocketServer;
import com.fenvato.livehome.socket.ISocketServerListener;
import com.fenvato.livehome.socket.ISocketService;
import com.fenvato.livehome.socket.SocketManager;
import com.fenvato.livehome.socket.client.DevicesSocketClientListener;
import com.fenvato.livehome.socket.client.MobileSocketClientListener;
import com.fenvato.livehome.socket.server.DevicesSocketServer;
import com.fenvato.livehome.socket.server.MoblieSocketServer;

import java.util.HashMap;
import java.util.Map;

public class SocketService extends ISocketService {
    private static HashMap<String, AbstractSocketServer> nodes = null;

    public SocketService() {

    }

    @Override
    public void startDeviceServer(String id, int port, ISocketServerListener l) {
        // The map is created on first use; a known id returns before the listener is set or any
        // server is built.
        if (nodes == null) {
            nodes = new HashMap<String, AbstractSocketServer>();
        } else {
            if (nodes.get(id) != null) {
                return;
            }
        }

        SocketManager.getInstance().setDevicesSocketServerListener(l);

        DevicesSocketServer server = new DevicesSocketServer(port, l);
        // The server is recorded only after both start calls return, so if either throws, the id
        // stays free and a later call builds a new server.
        server.startSocketServer();
        server.startStatusListenThread();
        nodes.put(id, server);

    }

    @Override
    public void startMoblieServer(String id, int port, ISocketServerListener l) {
        if (nodes == null) {
            nodes = new HashMap<String, AbstractSocketServer>();
        } else {
            if (nodes.get(id) != null) {
                return;
            }
        }

        SocketManager.getInstance().setMobileSocketServerListener(l);

        MoblieSocketServer server = new MoblieSocketServer(port, l);
        server.startSocketServer();
        server.startStatusListenThread();
        nodes.put(id, server);

    }

    @Override
    public void addDeviceConnect(String id, String host, int port, DevicesSocketClientListener l) {
        SocketManager.getInstance().setDeviceClientListener(l);
        SocketManager.getInstance().initDeviceClientConnect(id, host, port);

    }

    @Override
    public void addMoblieConnect(String id, String host, int port, String cmd, MobileSocketClientListener l) {
        SocketManager.getInstance().setMobileClientListener(l);
        SocketManager.getInstance().initMobileClientConnect(id, host, port, cmd);
    }

    @Override
    public void stop() {
        SocketManager.getInstance().closeAllSocketChannel();
        // no server has been started yet
        if (nodes == null) {
            return;
        }
        // Entries are not removed after stopping, so a later start with the same id returns early.
        for (Map.Entry<String, AbstractSocketServer> entry : nodes.entrySet()) {
            entry.getValue().stop();
        }

    }


}
