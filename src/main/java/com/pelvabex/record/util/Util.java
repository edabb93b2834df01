/*
 * Static hex helper that delegates to ByteUtil.getHexString.
 */
package com.pelvabex.record.util;

import com.pelvabex.util.ByteUtil;

public class Util {
	/**
	 * Lower-case hex digits, two per byte.
	 */
	public static String toHexString(byte[] bytes) {
		return ByteUtil.getHexString(bytes);
	}
}
