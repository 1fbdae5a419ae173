/*
 * Converts between bytes, unsigned int values and hex text, two hex characters per byte, with
 * output always in uppercase.
 */
package com.fenvato.livehome.util;

public class BinaryUtil {

	private static final int HEX_FIELD_LENGTH = 2;
	private static final int HEX_FORMAT = 16;

	private BinaryUtil() {
	}

	/**
	 * 将一个字节类型的数转化为int型。它将字节类型值转化为0-255之间的一个int型的值。
	 *
	 * @param data 需要转化的值
	 * @return 返回已经转化的int型数
	 */
	public static int byte2UnsignedInt(byte data) {
		// Masking drops sign extension, so byte -1 (0xFF) becomes 255.
		return data & 0xFF;
	}

	/**
	 * 将int型无符号整数转化为字节，只保留低8位
	 */
	public static byte unsignedInt2Byte(int data) {
		// Only the low 8 bits survive, so 256 becomes 0 and 255 becomes byte -1.
		return (byte) (data & 0xFF);
	}

	/**
	 * 将数据转化为字节数组
	 *
	 * @param hexString 需要转化的16进制字符串 字符串
	 * @return 一个字节数组，跟Hex字符串一模一块
	 * @throws IllegalArgumentException 如果数据为单数
	 */
	public static byte[] hexString2Bytes(String hexString) throws IllegalArgumentException {
		int len = hexString.length();
		// Odd length is rejected first; otherwise the final two-character substring would run past
		// the end.
		if (len % 2 != 0) {
			throw new IllegalArgumentException("String length should be even number, but it is:" + hexString);
		}

		byte[] dataBuffer = new byte[hexString.length() / 2];
		byte data;
		int j = 0;
		for (int i = 0, c = dataBuffer.length; i < c; i++) {
			String strData = hexString.substring(j, j + HEX_FIELD_LENGTH);
			// Each pair is parsed in base 16, so "7f" and "7F" both give 127; a non-hex pair makes
			// parseInt throw NumberFormatException.
			int intData = Integer.parseInt(strData, HEX_FORMAT);
			data = unsignedInt2Byte(intData);
			dataBuffer[i] = data;
			j += HEX_FIELD_LENGTH;
		}
		return dataBuffer;
	}

	/**
	 * 将从byte数组中提取出来的字节转化为16进制字符串
	 *
	 * @param data 需要被转化的字节
	 * @return 转化完成的16进制字符串，每个字节固定两位，不足补0
	 */
	public static String bytes2HexString(byte[] data) {
		return bytes2HexString(data, 0, data.length);
	}

	/**
	 * 将从byte数组中提取出来的字节转化为16进制字符串
	 *
	 * @param data 需要被转化的字节
	 * @return 转化完成的16进制字符串，每个字节固定两位，不足补0
	 */
	public static String bytes2HexString(byte[] data, final int offset, final int len) {
		// Sized at two characters per byte; offset plus len must stay within data or indexing
		// throws.
		StringBuilder buffer = new StringBuilder(len * 2);
		for (int i = offset, c = offset + len; i < c; i++) {
			int intValue = byte2UnsignedInt(data[i]);
			// %02X pads to two uppercase digits, so 10 becomes "0A".
			buffer.append(String.format("%02X", intValue));
		}
		return buffer.toString();
	}
}
