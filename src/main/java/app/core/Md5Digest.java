/*
 * Implements Digest with the platform MD5 MessageDigest. If the algorithm is missing, the
 * constructor logs a fatal error and leaves the field null, after which update and reset do
 * nothing and digest returns null.
 */
package app.core;

import app.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Digest implements Digest {

	private static Logger logger = Logger.getInstance();

	MessageDigest digest = null;
	
	public Md5Digest() {
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			logger.fatal("MD5 hash algorithm not found", e);
		}
	}

	public void update(byte[] b) {
		if (digest != null)
			digest.update(b);
	}

	public byte[] digest() {
		if (digest != null)
			return digest.digest();
		return null;
	}

	public void reset() {
		if (digest != null)
			digest.reset();
	}

}
