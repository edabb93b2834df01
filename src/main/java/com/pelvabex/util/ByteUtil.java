/*
 * Renders bytes as lower-case hex through a lookup table, either whole or cut to a leading count.
 */
package com.pelvabex.util;

public class ByteUtil {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lower-case hex digits, two per byte, e.g. {0x0f, (byte)0xa0} gives "0fa0".
	 */
	public static String getHexString(byte[] bytes) {
		return getHexString(bytes, bytes.length);
	}

	/**
	 * Hex of at most the first maxBytes bytes.
	 */
	public static String getHexString(byte[] bytes, int maxBytes) {
		// A maxBytes above the array length is clamped to it; a maxBytes of zero gives an empty
		// string.
		int len = Math.min(bytes.length, maxBytes);
		StringBuffer buf = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++) {
			// Masking after the shift undoes sign extension, so (byte)0xa0 gives index 10 ('a')
			// rather than a negative index.
			buf.append(HEX[(bytes[i] >> 4) & 0x0f]);
			buf.append(HEX[bytes[i] & 0x0f]);
		}
		return buf.toString();
	}
}
