package com.fenvato.livehome.util;

import java.nio.charset.StandardCharsets;

public class Util {

	private Util() {
	}

	/**
	 * Sleeps; an interrupt ends the sleep early and is swallowed.
	 */
	public static void sleep(long ms) {
		// Thread.sleep clears the interrupt flag when it throws, so the caller cannot see the
		// interrupt.
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// swallowed
		}
	}

	/**
	 * Upper-case hex, two digits a byte: {0x2B, 0x0A} gives "2B0A".
	 */
	public static String bytesToHexString(byte[] data) {
		return BinaryUtil.bytes2HexString(data);
	}

	/**
	 * Accepts either letter case: "0aFF" gives {0x0A, 0xFF}. An odd length throws
	 * IllegalArgumentException.
	 */
	public static byte[] hexStringToBytes(String hex) {
		return BinaryUtil.hexString2Bytes(hex);
	}

	/**
	 * The characters a hex string encodes: "41542B" gives "AT+".
	 */
	public static String asciiToString(String hex) {
		// A byte above 0x7F decodes as the replacement character.
		return new String(BinaryUtil.hexString2Bytes(hex), StandardCharsets.US_ASCII);
	}
}
