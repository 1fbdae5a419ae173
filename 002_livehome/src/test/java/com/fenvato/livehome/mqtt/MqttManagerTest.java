/*
 * Integration test of MqttManager against a broker on loopback. A subscribing client and a
 * publishing client are created. A JSON payload published on the topic then goes through
 * DeviceMqttChannelListener to the test's ISocketParser, which records the client id, the topic
 * and the "number" field. The test also checks that ids never created cannot publish or subscribe.
 */
package com.fenvato.livehome.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.socket.ISocketParser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Needs an MQTT broker on 127.0.0.1:1883 (.ci/run starts mosquitto).
 */
public class MqttManagerTest {
    private static final String BROKER = "tcp://127.0.0.1:1883";

    @Test
    public void aPublishedJsonMessageReachesTheParserOfEachSubscriber() throws Exception {
        // The parser may be called on another thread, so it records into a blocking queue that the
        // test polls.
        final BlockingQueue<String> parsed = new LinkedBlockingQueue<String>();
        MqttManager.getInstance().setMqttConnectListener(new DeviceMqttChannelListener(new ISocketParser() {
            public JSONObject parseCommand(String clientId, String topic, JSONObject command) {
                parsed.add(clientId + "|" + topic + "|" + command.getInt("number"));
                return null;
            }
            public String parseResult(String deviceId, String result) { return null; }
            public JSONObject queryDeviceStatus(String deviceId) { return null; }
        }));
        // The subscriber is created and subscribed, with QoS 2, before anything is published.
        assertTrue(MqttManager.getInstance().creatMqttClient(BROKER, "it_sub", "java_sub", "secret"));
        assertTrue(MqttManager.getInstance().mqttClientSubscribe("it_sub", "it_topic", 2));
        assertTrue(MqttManager.getInstance().creatMqttClient(BROKER, "it_pub", "java_pub", "secret"));

        assertTrue(MqttManager.getInstance().mqttClientPublish("it_pub", "it_topic", 1, "{\"number\":41}".getBytes()));
        // The expected entry has the subscriber's id, not the publisher's, and the number 41 from
        // the payload.
        assertEquals("it_sub|it_topic|41", parsed.poll(10, TimeUnit.SECONDS));
        assertFalse("a client id that was never created cannot publish",
                MqttManager.getInstance().mqttClientPublish("never_created", "it_topic", 0, "{}".getBytes()));
        assertFalse(MqttManager.getInstance().mqttClientSubscribe("never_created", "it_topic", 0));
    }
}
