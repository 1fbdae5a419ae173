/*
 * Callbacks from a local socket server and its channels, each keyed by the client id: connects,
 * connection errors, decoded incoming messages as bytes or text, and encoded outgoing ones.
 */
package com.fenvato.livehome.socket;

/**
 * Callbacks of a local socket server and its channels.
 */
public interface ISocketServerListener {
    void onClientConnected(String id);

    void onClientConnected(String id, Object channel);

    void onClientConnectWithError(String id);

    void onDecodeMessage(String id, byte[] message);

    void onDecodeMessage(String id, String message);

    void onDecodeMessage(String id, String to, byte[] data);

    void onEncodeMessage(String id, String action);

    void onEncodeMessage(String id, byte[] buffer);
}
