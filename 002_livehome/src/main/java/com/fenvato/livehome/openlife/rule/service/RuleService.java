/*
 * Connects device events and the socket layer. The constructor registers a RuleDeviceListener with
 * the platform's device event service when one is available and creates the SocketService; start()
 * loads a fixed JSON configuration and runs SystemInit's config, socket server, socket client and
 * task setup; stop() removes the listener, sets the exit flag, waits on the worker thread fields
 * and shuts the socket layers down. The worker loops share the isExit flag with start() and
 * stop(). main() is a standalone test that builds the same configuration and keeps sending fixed
 * frames through SocketManager every 3 seconds.
 */
package com.fenvato.livehome.openlife.rule.service;

import com.huawei.smarthome.api.device.IDeviceManageService;
import com.huawei.smarthome.api.event.IDeviceEventService;
import com.huawei.smarthome.api.message.IDataService;
import com.huawei.smarthome.api.user.IUserService;
import com.huawei.smarthome.localapi.ServiceApi;
import com.huawei.smarthome.log.LogService;
import com.huawei.smarthome.log.LogServiceFactory;
import com.fenvato.livehome.cdn.control.SystemInit;
import com.fenvato.livehome.util.DeviceStorage;
import com.fenvato.livehome.socket.ISocketParser;
import com.fenvato.livehome.socket.SocketManager;
import com.fenvato.livehome.socket.client.DevicesSocketClientListener;
import com.fenvato.livehome.socket.client.MobileSocketClientListener;
import com.fenvato.livehome.util.Util;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class RuleService {

    private static final String TAG = "[RuleService] ";
    private static final LogService logger = LogServiceFactory.getLogService(RuleService.class);

    /**
     * Static, so each new RuleService replaces the instance that stop() on any instance will shut
     * down.
     */
    private static SocketService socketService = null;
    private Thread ruleThread = null;               //规则执行线程
    private Thread deviceModelThread = null;        //设备模板处理
    private Thread deviceStatusThread = null;       //设备状态上报管理
    private RuleDeviceListener devicesListener = null; //监听功能
    private IDeviceEventService deviceEventService = null;
    private IUserService userService = null;
    private DeviceStorage deviceStorage = null;

    /**
     * Starts true and is cleared by start(); each worker loop runs only while it is false.
     */
    boolean isExit = true;
    static ConcurrentHashMap<String, JSONObject> devicesConfigMap; //设备配置表: deviceid+config形式
    /**
     * Looked up once when the class loads and shared by all instances, unlike dmService, which is
     * looked up per instance.
     */
    static IDataService dataService = (IDataService) ServiceApi.getService(IDataService.class, null);
    private IDeviceManageService dmService = (IDeviceManageService) ServiceApi.getService(IDeviceManageService.class, null);

    public RuleService() {
        logger.i("init RuleService", new Object[0]);
        devicesListener = new RuleDeviceListener();
        logger.i("init deviceEventService", new Object[0]);

        this.deviceEventService = (IDeviceEventService) ServiceApi.getService(IDeviceEventService.class, null);
        // Without the event service no listener is registered, and stop() then skips removing it.
        if (null != deviceEventService) {
            deviceEventService.addDeviceListener(devicesListener);
        }

        socketService = new SocketService();
    }

    /**
     * An interrupt is printed and swallowed, so the caller resumes early and the interrupt flag
     * stays cleared.
     */
    protected static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop server</br>
     */
    public void stop() {
        // Removing the listener first stops new device events before the shutdown steps that
        // follow.
        if (null != deviceEventService && null != devicesListener) {
            logger.i("destroy remove securityListener", new Object[0]);
            this.deviceEventService.removeDeviceListener(devicesListener);
        }

        isExit = true;
        // Each wait polls its field once a second until it is null, and the three waits run in
        // turn before the socket servers are stopped.
        while (deviceStatusThread != null) {
            sleep(1000);
        }

        while (deviceModelThread != null) {
            sleep(1000);
        }

        while (ruleThread != null) {
            sleep(1000);
        }

        // A failure here is printed and swallowed so socketService.stop() still runs.
        try {
            SystemInit.stopSocketServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        socketService.stop();

    }

    /**
     * start server. </br>
     */
    public void start() {
        isExit = false;
        //init config
        String cfg = new StringBuilder().append("{\"SYSTEM_ID\":\"OPENLIFE_LOACL\",")
                .append("\"MOBILE_BOSS_GROUP\":\"0\",")
                .append("\"MOBILE_WORKER_GROUP\":\"2\",")
                .append("\"MOBILE_BIND_PORT\":\"7820\",")
                .append("\"MOBILE_TIMEOUT_IDLE\":\"30\",")
                .append("\"MOBILE_LOGIN_WAIT\":\"30\",")
                .append("\"MODULE_BOSS_GROUP\":\"0\",")
                .append("\"MODULE_WORKER_GROUP\":\"2\",")
                .append("\"MODULE_BIND_PORT\":\"5820\",")
                .append("\"MODULE_TIMEOUT_IDLE\":\"30\",")
                .append("\"MODULE_LOGIN_WAIT\":\"30\",")
                .append("\"MODULE_SEND_TIMEOUT\":\"1\",}").toString();
        // All steps share one try block: initConfig runs first, and if any step throws, the later
        // steps are skipped, the exception is printed and start() still goes on to runRule. Every
        // value is a JSON string, e.g. MOBILE_BIND_PORT is "7820", the port main() connects its
        // mobile client to.
        try {
            SystemInit.initConfig(new JSONObject(cfg));
            SystemInit.initSocketServer();
            SystemInit.initSocketClient();
            SystemInit.initTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //run rule task
        this.runRule();
        // Three calls in a row; each one acts on the ruleThread field as left by the call before
        // it.
        this.runRule();
        this.runRule();
    }

    /***
     * 是否需要更新Rule数据
     */
    void upadteRuleServer() {
        //用户实现
    }

    /***
     * 是否需要更新设备信息
     */
    void upadteDeviceServer() {

    }

    void upadteStatusServer() {

    }

    public void runRule() {
        // A new thread is built and started only when ruleThread is already non-null; with the
        // field null the call just logs a warning.
        if (this.ruleThread != null) {
            ruleThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Loops in 30 000 ms sleeps until isExit turns true; an interrupt is printed
                    // and the loop carries on, so only the flag ends it, up to 30 s after stop()
                    // sets it.
                    while (!isExit) {
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ruleThread.start();

        } else {
            logger.w(TAG + "server msg is null", new Object[0]);
        }
    }

    public void runUpdateDeviceModel() {
        if (this.deviceModelThread != null) {
            deviceModelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isExit) {
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ruleThread.start();

        } else {
            logger.w(TAG + "server msg is null", new Object[0]);
        }
    }

    public void deviceStatusThread() {
        if (this.deviceModelThread != null) {
            deviceModelThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same 30-second polling loop as in runRule, ended only by isExit.
                    while (!isExit) {
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            ruleThread.start();

        } else {
            logger.w(TAG + "server msg is null", new Object[0]);
        }
    }


    /**
     * 设备模型和自定义配置解析
     */
    public static ConcurrentHashMap<String, String> parserToMap(JSONObject jsonObject) {
        // Copies each top-level key with its value's toString(): {"a":1,"b":{"c":2}} gives a ->
        // "1" and b -> "{"c":2}", and a JSON null becomes the text "null", so no Java null reaches
        // the ConcurrentHashMap, which rejects nulls.
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = jsonObject.get(key).toString();
            map.put(key, value);
        }

        return map;
    }


    /**
     * 测试小程序用
     */
    public static void main(String[] args) throws IOException {
        //init config
        String cfg = new StringBuilder().append("{\"SYSTEM_ID\":\"OPENLIFE_LOACL\",")
                .append("\"MOBILE_BOSS_GROUP\":\"0\",")
                .append("\"MOBILE_WORKER_GROUP\":\"2\",")
                .append("\"MOBILE_BIND_PORT\":\"7820\",")
                .append("\"MOBILE_TIMEOUT_IDLE\":\"30\",")
                .append("\"MOBILE_LOGIN_WAIT\":\"30\",")
                .append("\"MODULE_BOSS_GROUP\":\"0\",")
                .append("\"MODULE_WORKER_GROUP\":\"2\",")
                .append("\"MODULE_BIND_PORT\":\"5820\",")
                .append("\"MODULE_TIMEOUT_IDLE\":\"30\",")
                .append("\"MODULE_LOGIN_WAIT\":\"30\",")
                .append("\"MODULE_SEND_TIMEOUT\":\"1\",}").toString();

        // One parser instance is shared by the device and mobile client listeners below.
        DevicesParser parser = new DevicesParser();

        SocketService service = new SocketService();
        try {
            SystemInit.initConfig(new JSONObject(cfg));
            SystemInit.initSocketServer();
            SystemInit.initSocketClient();
            SystemInit.initTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String moduleid = "TEST_MODULE";
        // Both connections use the same id on loopback, with ports 5820 and 7820 matching
        // MODULE_BIND_PORT and MOBILE_BIND_PORT in the configuration above.
        service.addDeviceConnect(moduleid, "127.0.0.1", 5820, new MyDevicesSocketClientListener(parser));
        service.addMoblieConnect(moduleid, "127.0.0.1", 7820, "test", new MobileSocketClientListener(parser));
        Thread t = null;
        if (t == null) {
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs until the process ends; each pass sends one mobile command and one
                    // device frame under moduleid, then sleeps 3 s.
                    while (true) {
                        String command = "F4F500400C00000101FE0100006600000001B3F4FB\r\n";
                        // getBytes() uses the platform default charset; the command is ASCII and
                        // carries its own trailing \r\n.
                        SocketManager.getInstance().sendMessageToCdn(moduleid, command.getBytes());      //发送Mobile数据


                        String devices = "F4F50140490100FE01010101006600010400281EECEC8080800000000000010101010400008000C000000000ECFE00000000008000800000000000000000000000000000000000000000000280080A08F4FB";

                        byte[] end = {0x0D, 0x0A};
                        byte[] putIn = Util.hexStringToBytes(devices);

                        // The frame is the decoded hex bytes followed by the two bytes in end,
                        // copied in that order into one array sized putIn.length + 2.
                        byte[] frame = new byte[putIn.length + end.length];
                        System.arraycopy(putIn, 0, frame, 0, putIn.length);
                        System.arraycopy(end, 0, frame, putIn.length, end.length);

                        //putIn +End
                        SocketManager.getInstance().sendDeviceMessage(moduleid, frame);  //发送Device数据

                        sleep(3000);
                    }
                }
            });
            t.start();
        }
    }


    /**
     * 测试监听
     */
    public static class MyMobileSocketClientListener extends MobileSocketClientListener {
        private static final String TAG = "[MyMobileSocketClientListener] ";

        public MyMobileSocketClientListener(ISocketParser parser) {
            super(parser);
        }

        /**
         * Overrides without calling super, so decoded data handed to this listener has no effect.
         */
        @Override
        public void onDecodeMessage(String id, byte[] buffer) {//获取到设备反馈数据触发
        }

    }


    /**
     * 测试监听
     */
    public static class MyDevicesSocketClientListener extends DevicesSocketClientListener {
        private static final String TAG = "[MyDevicesSocketClientListener] ";

        public MyDevicesSocketClientListener(ISocketParser parser) {
            super(parser);
        }

        @Override
        public void onDecodeMessage(String id, byte[] buffer) {//获取到设备反馈数据触发
            // Passes the raw buffer straight back through sendMessageToCdn under the same id,
            // without calling super.
            SocketManager.getInstance().sendMessageToCdn(id, buffer);

        }

    }

}
