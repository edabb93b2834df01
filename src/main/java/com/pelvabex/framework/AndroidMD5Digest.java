/*
 * Adapts the platform MD5 MessageDigest to MD5Digest. If MD5 is unavailable the failure is logged,
 * update and reset do nothing, and getDigest returns null.
 */
package com.pelvabex.framework;

import com.pelvabex.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidMD5Digest implements com.pelvabex.framework.MD5Digest {
	private static Logger _logger = Logger.getInstance();

	MessageDigest md = null;
	public AndroidMD5Digest() {		
		try {
			md = MessageDigest.getInstance("MD5");
		} catch(NoSuchAlgorithmException e) {
			_logger.fatal("MD5 hash algorithm not found", e);
		}
	}

	@Override
	public byte[] getDigest() {
		// digest() also resets the hash, so the next update starts a new message.
		return md != null ? md.digest() : null;
	}

	@Override
	public void reset() {
		if(md != null)
			md.reset();
	}

	@Override
	public void update(byte[] input) {
		if(md != null)
			md.update(input);
	}

}
