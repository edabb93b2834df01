/*
 * Wraps one MessageDigest behind a singleton. Every hashing method is synchronized and resets
 * first, because the digest keeps state between update and digest. toHex writes two upper-case
 * digits per byte, so bytes 0x0A and 0xFF give "0AFF".
 */
package com.pelvabex.app.android.util;

import com.pelvabex.app.MD5Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 hashes as upper-case hex strings, over java.security.
 */
public class AndroidMD5Util implements MD5Util {
	private static AndroidMD5Util instance = null;
	private final MessageDigest digest;

	public static synchronized AndroidMD5Util getInstance() {
		if (instance == null) {
			instance = new AndroidMD5Util();
		}
		return instance;
	}

	private AndroidMD5Util() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5. Only the message of the original exception is
			// kept.
			throw new RuntimeException(e.getMessage());
		}
	}

	@Override
	public String getHash(String value) {
		// getBytes uses the platform default charset.
		return getHash(value.getBytes());
	}

	@Override
	public synchronized String getHash(byte[] value) {
		digest.reset();
		return toHex(digest.digest(value));
	}

	/**
	 * Hash of the seed followed by the password, as the login form expects it.
	 */
	public synchronized String getHash(byte[] seed, byte[] password) {
		digest.reset();
		digest.update(seed);
		return toHex(digest.digest(password));
	}

	private static String toHex(byte[] data) {
		StringBuilder buf = new StringBuilder();
		for (byte b : data) {
			// The mask turns the signed byte into 0–255 before formatting, so (byte) -1 becomes
			// 255 and prints "FF".
			buf.append(String.format("%02X", b & 0xff));
		}
		return buf.toString();
	}
}
