package com.fenvato.livehome.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.TestPeer;
import com.fenvato.livehome.cdn.control.SystemInit;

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

            phone.send("AT+ONLINE=nobody,?\r\n");
            assertEquals("+ONLINE:0", phone.readLine());
            phone.send("AT+ONLINE=relay01,?\r\n");
            assertEquals("the phone stays connected after asking for a missing module", "+ONLINE:1", phone.readLine());
            phone.send("AT+CDNGETID=?\r\n");
            assertEquals("+CDNGETID:1", phone.readLine());

            phone.send("set power on\r\n");
            assertEquals("set power on", module.readLine());

            module.send(new byte[] {(byte) 0xF4, (byte) 0xF5, 0x01, 0x40, (byte) 0xF4, (byte) 0xFB, '\r', '\n'});
            assertEquals("F4F50140F4FB", phone.readLine());
            module.send("status ok\r\n");
            assertEquals("status ok", phone.readLine());

            phone.send("AT+XMHB=1\r\n");
            assertEquals("+XMHB:1", phone.readLine());
            module.send("AT+XMHB=1\r\n");
            assertEquals("+XMHB:1", module.readLine());
        } finally {
            SystemInit.stopSocketServer();
        }
        assertTrue(TestPeer.portFreed(mobilePort));
        assertTrue(TestPeer.portFreed(modulePort));
    }
}
