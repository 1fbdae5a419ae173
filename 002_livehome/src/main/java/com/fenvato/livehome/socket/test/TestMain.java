/*
 * Runs an MQTT round-trip check: one publisher thread sends a JSON message with an increasing
 * "number" to topic mqtt_java_test every three seconds, and ten subscriber threads each hold a
 * client on that topic. The TestMqttParse instance is handed to the DeviceMqttChannelListener that
 * main sets on MqttManager before any client is created. For each subscriber, it stores the last
 * number seen in idMap and logs whether each new number follows the previous one. Each client id
 * is put into idMap with -1 before its thread starts, and the main thread then logs every
 * subscriber's current value every three seconds, forever.
 */
package com.fenvato.livehome.socket.test;

import com.huawei.smarthome.driver.IDeviceDriver;
import com.fenvato.livehome.mqtt.DeviceMqttChannelListener;
import com.fenvato.livehome.mqtt.MqttManager;
import com.fenvato.livehome.socket.ISocketParser;
import com.fenvato.livehome.util.LogUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class TestMain {
    /**
     * The broker, from the system property mqtt.server (for example tcp://127.0.0.1:1883).
     */
    private static final String MQTT_SERVER = System.getProperty("mqtt.server", "tcp://10.204.104.27:1883");

    public static void main(String[] args) {
        LogUtils.setDebugLevel(LogUtils.DEBUG);
        // A null driver selects the sequence-check branch of parseCommand instead of forwarding
        // commands to a device driver.
        TestMqttParse parse = new TestMqttParse(null,"TestMain");
        MqttManager.getInstance().setMqttConnectListener(new DeviceMqttChannelListener(parse));
        Runnable pub = new PubRunnable();
        // These ids match the "Pub_"+id and "Sub_"+id names the runnables build, because both
        // counters start at 0 and there are ten subscriber threads, Sub_0 to Sub_9.
        parse.addClient("Pub_" + 0);
        new Thread(pub).start();

        Runnable sub = new SubRunnable();
        // All ten threads share one SubRunnable, so its atomic counter is what gives each thread a
        // distinct id.
        for (int i = 0; i < 10; i++) {
            parse.addClient("Sub_" + i);
            new Thread(sub).start();
        }
        // The loop has no exit, and an interrupt only prints a message before polling continues.
        while (true) {
            try {
                parse.printClient();
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                System.err.println("Interrupted");
            }
        }
    }

    public static class TestMqttParse implements ISocketParser {
        IDeviceDriver driver = null;
        String TAG;
        /**
         * Read by printClient on the main thread while MQTT callbacks write to it.
         */
        ConcurrentHashMap<String, Integer> idMap = new ConcurrentHashMap<>();

        public TestMqttParse(IDeviceDriver driver,String tag) {
            this.driver = driver;
            TAG = tag;
        }

        /**
         * -1 means no number has been received yet; calling this again for an existing id resets
         * it to that state.
         */
        public void addClient(String id) {
            idMap.put(id, -1);
        }

        public void printClient() {
            if (null != idMap) {
                for (String clientid : idMap.keySet()) {
                    // Pub_0 is also in the map but is skipped, because only subscribers are
                    // checked for sequence.
                    if (null != clientid && clientid.startsWith("Sub_")) {
                        Integer curr = idMap.get(clientid);
                        LogUtils.i(clientid + " curr value is " + curr + " !!!");
                    }
                }
            }
        }

        @Override
        public JSONObject parseCommand(String clientId, String topic, JSONObject commandObject) {
            if (null != driver) {
                try {
                    driver.doAction(commandObject.optString("sn", ""), commandObject.optString("action", ""),
                            commandObject.optJSONObject("parameter"), commandObject.optString("deviceClass", ""));
                } catch (Exception e) {
                    LogUtils.printTrace("<parseCommand> Trace", e);
                }

            }else{
                // The publisher client also subscribes to the topic, but this prefix check makes
                // its deliveries leave idMap untouched.
                if (clientId.startsWith("Sub_")){
                    Integer curr = idMap.get(clientId);
                    // A message without "number" yields -1.
                    Integer next = commandObject.optInt("number", -1);
                    // Each received number must follow the previous one, unless nothing was received yet
                    if (curr==-1 || next == curr+1){
                        LogUtils.d(TAG + " ["+next+"] MQTT SUB SUCCESS!!!");
                    }else{
                        LogUtils.e(TAG + " ["+next+"] MQTT SUB FAIL!!!");
                    }
                    // The received value is stored even on failure, so the check restarts from it:
                    // with curr 4, next 7 logs FAIL and the following 8 logs SUCCESS.
                    idMap.put(clientId,next);
                }
            }

            return null;
        }

        @Override
        public String parseResult(String clientKey, String message) {
            return null;
        }

        @Override
        public JSONObject queryDeviceStatus(String command) {
            return null;
        }
    }

    public static class SubRunnable implements Runnable {
        private AtomicInteger count = new AtomicInteger();

        public SubRunnable() {

        }

        @Override
        public void run() {
            // One SubRunnable instance is shared by all ten threads, so each takes its id atomically.
            int id = count.getAndIncrement();
            // Subscribes at QoS 2, while the publisher sends at QoS 0, so MQTT delivers at the
            // lower level.
            MqttManager.getInstance().creatMqttClient(MQTT_SERVER, "Sub_" + id, "java_sub", "PASSWORD_PLACEHOLDER");
            MqttManager.getInstance().mqttClientSubscribe("Sub_" + id, "mqtt_java_test", 2);
            while (true) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogUtils.e("Interrupted");
                }
            }
        }
    }

    public static class PubRunnable implements Runnable {
        private int count = 0;

        public PubRunnable() {

        }

        @Override
        public void run() {
            // Only one PubRunnable thread is started, so id is 0 here.
            int id = count++;
            MqttManager.getInstance().creatMqttClient(MQTT_SERVER, "Pub_" + id, "java_pub", "PASSWORD_PLACEHOLDER");
            MqttManager.getInstance().mqttClientSubscribe("Pub_" + id, "mqtt_java_test", 2);
            int index = 0;
            while (true) {
                JSONObject msg = new JSONObject();
                msg.put("number", index++);
                // A false return is treated as a failed send; the loop keeps going and the next
                // number is still sent.
                if (!MqttManager.getInstance().mqttClientPublish("Pub_" + id, "mqtt_java_test", 0, msg.toString().getBytes())) {
                    // index has already been incremented here, so the number sent is index - 1.
                    LogUtils.e("PubRunnable send " + (index - 1) + " fail");
                } else {
                    LogUtils.d("PubRunnable send " + (index - 1) + " success");
                }
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    LogUtils.e("Interrupted");
                }
            }
        }
    }

}
