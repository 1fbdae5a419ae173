package com.fenvato.livehome.socket;

import org.json.JSONObject;

/**
 * Turns what a device or broker sends into the platform's JSON, and back.
 */
public interface ISocketParser {
    /**
     * DeviceMqttChannelListener passes the MQTT topic as cmd.
     */
    JSONObject parseCommand(String deviceId, String cmd, JSONObject resp);

    String parseResult(String deviceId, String result);

    JSONObject queryDeviceStatus(String deviceId);
}
