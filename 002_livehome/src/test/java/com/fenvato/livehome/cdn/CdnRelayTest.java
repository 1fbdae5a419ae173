/*
 * End-to-end tests of the relay servers that SystemInit starts on loopback ports. The first test
 * logs in a module and a phone through TestPeer. It then checks that the servers answer online
 * queries, id requests and heartbeats, carry lines both ways, and keep a module online across a
 * second login. The second test checks that a bind on a taken port fails without leaving netty
 * event-loop threads. SystemInit is driven through static calls, so both tests stop the servers in
 * finally.
 */
package com.fenvato.livehome.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenvato.livehome.TestPeer;
import com.fenvato.livehome.cdn.control.SystemInit;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class CdnRelayTest {

    @Test
    public void moduleAndPhoneLogInAndTheRelayCarriesTheirLines() throws Exception {
        int[] ports = TestPeer.startCdn();
        int mobilePort = ports[0];
        int modulePort = ports[1];
        try (TestPeer module = new TestPeer(modulePort); TestPeer phone = new TestPeer(mobilePort)) {
            assertEquals("+WHO:SUCCEED", module.login("+WHO:relay01,module"));
            assertEquals("+WHO:SUCCEED", phone.login("+WHO:relay01,mobile"));

            // An unknown id gets +ONLINE:0, and the phone can still query relay01 afterwards.
            phone.send("AT+ONLINE=nobody,?\r\n");
            assertEquals("+ONLINE:0", phone.readLine());
            phone.send("AT+ONLINE=relay01,?\r\n");
            assertEquals("the phone stays connected after asking for a missing module", "+ONLINE:1", phone.readLine());
            phone.send("AT+CDNGETID=?\r\n");
            assertEquals("+CDNGETID:1", phone.readLine());

            // A plain line from the phone reaches the module unchanged.
            phone.send("set power on\r\n");
            assertEquals("set power on", module.readLine());

            // The module's six-byte frame with the F4F5 head reaches the phone as twelve hex
            // digits.
            module.send(new byte[] {(byte) 0xF4, (byte) 0xF5, 0x01, 0x40, (byte) 0xF4, (byte) 0xFB, '\r', '\n'});
            assertEquals("F4F50140F4FB", phone.readLine());
            module.send("status ok\r\n");
            assertEquals("status ok", phone.readLine());

            phone.send("AT+XMHB=1\r\n");
            assertEquals("+XMHB:1", phone.readLine());
            module.send("AT+XMHB=1\r\n");
            assertEquals("+XMHB:1", module.readLine());

            // the module logs in again before its old connection is gone
            try (TestPeer again = new TestPeer(modulePort)) {
                assertEquals("+WHO:SUCCEED", again.login("+WHO:relay01,module"));
                // The old connection closes after the new login under the same id. The sleep gives
                // the server time to see the close, and relay01 still answers online.
                module.close();
                Thread.sleep(500);
                phone.send("AT+ONLINE=relay01,?\r\n");
                assertEquals("+ONLINE:1", phone.readLine());
            }
        } finally {
            SystemInit.stopSocketServer();
        }
        // Closing is asynchronous, so portFreed polls each port for up to 5 s.
        assertTrue(TestPeer.portFreed(mobilePort));
        assertTrue(TestPeer.portFreed(modulePort));
    }

    @Test
    public void aBindOnABusyPortFailsAndLeavesNoThreads() throws Exception {
        // A snapshot taken before the bind, so only threads started afterwards count.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        try (ServerSocket busy = new ServerSocket(0)) {
            // Only the mobile server is configured, on a port that busy already holds.
            SystemInit.initConfig(new JSONObject().put("MOBILE_WORKER_GROUP", "1").put("MOBILE_BIND_PORT", String.valueOf(busy.getLocalPort())));
            try {
                SystemInit.initSocketServer();
                fail("the port is taken");
            } catch (Exception expected) {
            }
        } finally {
            SystemInit.stopSocketServer();
        }
        Set<Thread> left = new HashSet<Thread>();
        // Threads can end after the stop, so the check polls up to 100 times, 100 ms apart, 10 s
        // in all.
        for (int i = 0; i < 100; i++) {
            left = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            left.removeAll(before);
            // Keeps only threads whose names start with nioEventLoopGroup.
            left.removeIf(t -> !t.getName().startsWith("nioEventLoopGroup"));
            if (left.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
        assertTrue(left.toString(), left.isEmpty());
    }
}
