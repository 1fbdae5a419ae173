/*
 * Keeps one process-wide table of connected Paho clients keyed by clientId. creatMqttClient
 * connects a client and stores it only on success. mqttClientSubscribe and mqttClientPublish then
 * look it up by the same id and return false when it is absent or the call fails. Incoming
 * messages and lost connections go to whatever DeviceMqttChannelListener is set when the event
 * happens.
 */
package com.fenvato.livehome.mqtt;

import com.fenvato.livehome.util.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT客户端管理：按clientId保存已连接的客户端，收到的消息交给DeviceMqttChannelListener
 */
public class MqttManager {
    private static final String TAG = "[MqttManager] ";

    private static final MqttManager instance = new MqttManager();

    private final ConcurrentHashMap<String, MqttClient> clients = new ConcurrentHashMap<String, MqttClient>();

    /**
     * Volatile and read at each event, so a listener set after connecting still gets later
     * messages; while it is null, events are dropped.
     */
    private volatile DeviceMqttChannelListener listener = null;

    private MqttManager() {
    }

    public static MqttManager getInstance() {
        return instance;
    }

    public void setMqttConnectListener(DeviceMqttChannelListener listener) {
        this.listener = listener;
    }

    /**
     * 连接服务器，成功后以clientId保存
     */
    public boolean creatMqttClient(String serverUri, final String clientId, String userName, String password) {
        try {
            // Memory persistence keeps in-flight message state only inside this process.
            MqttClient client = new MqttClient(serverUri, clientId, new MemoryPersistence());
            // The callback is set before connect so a message arriving right after connecting is
            // not missed.
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    if (null != listener) {
                        listener.connectionLost(clientId, cause);
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    if (null != listener) {
                        listener.messageArrived(clientId, topic, message);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            MqttConnectOptions options = new MqttConnectOptions();
            // With a clean session the broker keeps no subscriptions between connections, so
            // topics must be subscribed after each connect.
            options.setCleanSession(true);
            options.setUserName(userName);
            // A null password throws NullPointerException here, which the MqttException handler
            // does not catch.
            options.setPassword(password.toCharArray());
            client.connect(options);
            // Stored only after connect succeeds; a later success with the same clientId replaces
            // the stored entry.
            clients.put(clientId, client);
            LogUtils.i(TAG, "client " + clientId + " connected to " + serverUri);
            return true;
        } catch (MqttException e) {
            LogUtils.e(TAG, "client " + clientId + " connect " + serverUri + " failed: " + e);
            return false;
        }
    }

    public boolean mqttClientSubscribe(String clientId, String topic, int qos) {
        MqttClient client = clients.get(clientId);
        if (null == client) {
            LogUtils.e(TAG, "client " + clientId + " not found");
            return false;
        }
        try {
            client.subscribe(topic, qos);
            return true;
        } catch (MqttException e) {
            LogUtils.e(TAG, "client " + clientId + " subscribe " + topic + " failed: " + e);
            return false;
        }
    }

    /**
     * @return true：已发布，false：客户端不存在或发布失败
     */
    public boolean mqttClientPublish(String clientId, String topic, int qos, byte[] payload) {
        MqttClient client = clients.get(clientId);
        if (null == client) {
            LogUtils.e(TAG, "client " + clientId + " not found");
            return false;
        }
        try {
            // Published with retained set to false, so the broker does not keep the payload for
            // later subscribers.
            client.publish(topic, payload, qos, false);
            return true;
        } catch (MqttException e) {
            LogUtils.e(TAG, "client " + clientId + " publish " + topic + " failed: " + e);
            return false;
        }
    }
}
