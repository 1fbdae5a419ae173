/*
 * Checks the hex helpers, the mapping of a JSON array element onto ServerAddress, and exact-case
 * route MAC lookup.
 */
package com.fenvato.livehome.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvato.livehome.bean.ServerAddress;

import org.junit.Test;

public class HelpersTest {
	@Test
	public void hexConversions() {
		assertEquals("0AFF2B", Util.bytesToHexString(new byte[] {0x0A, (byte) 0xFF, 0x2B}));
		// Lower-case digits are accepted on input, although output is upper case.
		assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, Util.hexStringToBytes("0aFF"));
		assertEquals("AT+ONLINE=", Util.asciiToString("41542B4F4E4C494E453D"));
		// An odd-length hex string must throw IllegalArgumentException whose message names the
		// input.
		try {
			BinaryUtil.hexString2Bytes("ABC");
			throw new AssertionError("an odd length must be refused");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("ABC"));
		}
	}

	@Test
	public void jsonArrayElementBecomesAServerAddress() throws Exception {
		// The keys cdn, mobile_port, module_port and device map to the CDN server, the two port
		// getters and the device URL.
		ZJsonArray array = new ZJsonArray("[{\"cdn\":\"127.0.0.1\",\"mobile_port\":7820,\"module_port\":5820,\"device\":\"http://127.0.0.1/dev\"}]");
		ServerAddress address = (ServerAddress) array.getObject(0, ServerAddress.class);
		assertEquals("127.0.0.1", address.getCdn_server());
		assertEquals(7820, address.getCdn_mobile_port());
		assertEquals(5820, address.getCdn_module_port());
		// The element has no MQTT port key, so that getter gives 0.
		assertEquals(0, address.getMqtt_port());
		assertEquals("http://127.0.0.1/dev", address.getDevice_url());
		assertEquals("127.0.0.1", array.getJsonObject(0).getString("cdn"));
	}

	@Test
	public void routeMacsMatchExactly() {
		assertTrue(LocalMacConfig.isContainMac("BC3F8FCB52BE"));
		// The same MAC in lower case must not match.
		assertFalse(LocalMacConfig.isContainMac("bc3f8fcb52be"));
	}
}
