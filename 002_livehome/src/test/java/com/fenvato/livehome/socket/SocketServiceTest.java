package com.fenvato.livehome.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.TestPeer;
import com.fenvato.livehome.cdn.control.SystemInit;
import com.fenvato.livehome.openlife.rule.service.SocketService;
import com.fenvato.livehome.socket.client.DevicesSocketClientListener;
import com.fenvato.livehome.socket.client.MobileSocketClientListener;
import com.fenvato.livehome.socket.server.DevicesSocketServerListener;
import com.fenvato.livehome.socket.server.MobileSocketServerListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class SocketServiceTest {

    /** A parser that puts each result it gets, as "id:result", into the queue. */
    private static ISocketParser parserInto(final BlockingQueue<String> results) {
        return new ISocketParser() {
            public JSONObject parseCommand(String deviceId, String cmd, JSONObject resp) { return resp; }
            public String parseResult(String deviceId, String result) { results.add(deviceId + ":" + result); return ""; }
            public JSONObject queryDeviceStatus(String deviceId) { return null; }
        };
    }

    @Test
    public void localServersHandshakeAnswerOnlineAndCarryFrames() throws Exception {
        final BlockingQueue<String> fromDevice = new LinkedBlockingQueue<String>();
        int devicePort = TestPeer.freePort();
        int mobilePort = TestPeer.freePort();
        SocketService service = new SocketService();
        service.startDeviceServer("local-devices", devicePort, new DevicesSocketServerListener() {
            @Override
            public void onDecodeMessage(String id, byte[] message) {
                fromDevice.add(id + ":" + new String(message, StandardCharsets.ISO_8859_1));
                super.onDecodeMessage(id, message);
            }
        });
        service.startMoblieServer("local-mobiles", mobilePort, new MobileSocketServerListener());
        try (TestPeer phone = new TestPeer(mobilePort)) {
            TestPeer device = new TestPeer(devicePort);
            assertEquals("+WHO:SUCCEED", device.login("+WHO:dev9,module"));
            assertEquals("+WHO:SUCCEED", phone.login("+WHO:app,PHONE1"));

            phone.send("AT+ONLINE=ghost,?\r\n");
            assertEquals("+ONLINE:0", phone.readLine());
            phone.send("AT+ONLINE=dev9,?\r\n");
            assertEquals("+ONLINE:1", phone.readLine());

            String frame = "\u00F4\u00F5\u0001\u00FE\u00F4\u00FB";
            phone.send(frame + "\r\n");
            assertEquals("the phone's frame reaches the device byte for byte", frame, device.readLine());
            phone.send("\r\n\u0010\u00D0\u00A1\r\n");
            assertEquals("only the leading CRLF is cut", "\u0010\u00D0\u00A1", device.readLine());
            device.send("+STATUS:1\r\n");
            assertEquals("DEV9:+STATUS:1\r\n", fromDevice.poll(5, TimeUnit.SECONDS));

            // a device that drops frees its id and may come back under it
            device.close();
            for (int i = 0; i < 50 && SocketManager.getInstance().getDevicesSocketServerChannel("DEV9") != null; i++) {
                Thread.sleep(100);
            }
            assertNull(SocketManager.getInstance().getDevicesSocketServerChannel("DEV9"));
            phone.send("AT+ONLINE=dev9,?\r\n");
            assertEquals("+ONLINE:0", phone.readLine());
            try (TestPeer again = new TestPeer(devicePort)) {
                assertEquals("+WHO:SUCCEED", again.login("+WHO:dev9,module"));
                phone.send("AT+ONLINE=dev9,?\r\n");
                assertEquals("+ONLINE:1", phone.readLine());
            }
        } finally {
            service.stop();
        }
        assertTrue(TestPeer.portFreed(devicePort));
        assertTrue(TestPeer.portFreed(mobilePort));
    }

    @Test
    public void clientChannelsJoinTheCdnAndExchangeFrames() throws Exception {
        final BlockingQueue<String> toPhoneParser = new LinkedBlockingQueue<String>();
        final BlockingQueue<String> toDevice = new LinkedBlockingQueue<String>();
        ISocketParser parser = parserInto(toPhoneParser);
        int[] ports = TestPeer.startCdn();
        int mobilePort = ports[0];
        int modulePort = ports[1];
        SocketService service = new SocketService();
        try {
            service.addDeviceConnect("CLIENT01", "127.0.0.1", modulePort, new DevicesSocketClientListener(parser) {
                @Override
                public void onDecodeMessage(String id, String message) {
                    toDevice.add(id + ":" + message);
                }
            });
            service.addMoblieConnect("CLIENT01", "127.0.0.1", mobilePort, "test", new MobileSocketClientListener(parser));
            SocketManager manager = SocketManager.getInstance();
            assertTrue(manager.isDeviceSocketConnectOnline("CLIENT01"));
            assertTrue(manager.cdnMobileIsOnline("CLIENT01"));
            assertTrue(manager.getMobileDeviceOnlineStatus("CLIENT01"));

            byte[] frame = {(byte) 0xF4, (byte) 0xF5, 0x01, 0x40, (byte) 0xF4, (byte) 0xFB, '\r', '\n'};
            assertTrue(manager.sendDeviceMessage("CLIENT01", frame));
            assertEquals("CLIENT01:F4F50140F4FB", toPhoneParser.poll(5, TimeUnit.SECONDS));

            manager.sendMessageToCdn("CLIENT01", "F4F500400C00F4FB\r\n".getBytes());
            assertEquals("CLIENT01:F4F500400C00F4FB", toDevice.poll(5, TimeUnit.SECONDS));
            assertNotNull(manager.getDeviceSocketClientChannel("CLIENT01"));
            manager.closeMobileClient("CLIENT01");
            assertFalse("a closed client leaves the pool", manager.cdnMobileIsOnline("CLIENT01"));
        } finally {
            SocketManager.getInstance().closeAllMobileClient();
            service.stop();
            SystemInit.stopSocketServer();
        }
    }

    @Test
    public void aDeviceClientHandsOnABinaryFrameAsHex() throws Exception {
        final BlockingQueue<String> parsed = new LinkedBlockingQueue<String>();
        ISocketParser parser = parserInto(parsed);
        SocketService service = new SocketService();
        try (ServerSocket server = new ServerSocket(0)) {
            Thread connecting = new Thread(() -> service.addDeviceConnect("PLAIN01", "127.0.0.1", server.getLocalPort(), new DevicesSocketClientListener(parser)));
            connecting.start();
            try (Socket module = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(module.getInputStream(), StandardCharsets.ISO_8859_1));
                module.getOutputStream().write("AT+WHO=?\r\n".getBytes());
                assertEquals("+WHO:PLAIN01,module", in.readLine());
                module.getOutputStream().write("+WHO:SUCCEED\r\n".getBytes());
                connecting.join();
                module.getOutputStream().write(new byte[] {(byte) 0xF4, (byte) 0xF5, 0x01, 0x40, (byte) 0xF4, (byte) 0xFB, '\r', '\n'});
                assertEquals("PLAIN01:F4F50140F4FB", parsed.poll(5, TimeUnit.SECONDS));
            }
        } finally {
            service.stop();
        }
    }

    @Test
    public void aDeviceClientReconnectsWhenTheCdnComesBack() throws Exception {
        int[] ports = TestPeer.startCdn();
        int modulePort = ports[1];
        SocketService service = new SocketService();
        try {
            service.addDeviceConnect("RECONNECT01", "127.0.0.1", modulePort, new DevicesSocketClientListener(null));
            assertTrue(SystemInit.channelTypes.containsKey("RECONNECT01"));
            SocketManager.getInstance().setDeviceReadOutTime("RECONNECT01", 1000);

            SystemInit.stopSocketServer();
            // both servers close asynchronously; the restart binds both ports
            assertTrue(TestPeer.portFreed(ports[0]));
            assertTrue(TestPeer.portFreed(modulePort));
            SystemInit.initSocketServer();
            for (int i = 0; i < 100 && !SystemInit.channelTypes.containsKey("RECONNECT01"); i++) {
                Thread.sleep(100);
            }
            assertTrue("the module logged in again", SystemInit.channelTypes.containsKey("RECONNECT01"));
        } finally {
            service.stop();
            SystemInit.stopSocketServer();
        }
    }
}
