/*
 * Receives the events MqttManager forwards: a payload is decoded as UTF-8, logged, and passed as a
 * JSONObject with the client id and topic to the parser's parseCommand; connectionLost only logs.
 */
package com.fenvato.livehome.mqtt;

import com.fenvato.livehome.socket.ISocketParser;
import com.fenvato.livehome.util.LogUtils;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each message an MQTT client receives to the parser, as a JSONObject.
 */
public class DeviceMqttChannelListener {
    private static final String TAG = "[DeviceMqttChannelListener] ";

    private ISocketParser parser = null;

    public DeviceMqttChannelListener(ISocketParser parser) {
        this.parser = parser;
    }

    public void messageArrived(String clientId, String topic, MqttMessage message) {
        String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
        LogUtils.d(TAG, "client " + clientId + " topic " + topic + " message " + payload);
        try {
            // The topic fills the parser's cmd argument, and parseCommand's returned object is
            // ignored.
            parser.parseCommand(clientId, topic, new JSONObject(payload));
        } catch (JSONException e) {
            // A payload that is not a JSON object is logged and dropped instead of reaching the
            // parser.
            LogUtils.e(TAG, "client " + clientId + " topic " + topic + " message is not json: " + payload);
        }
    }

    public void connectionLost(String clientId, Throwable cause) {
        LogUtils.e(TAG, "client " + clientId + " connection lost: " + cause);
    }
}
