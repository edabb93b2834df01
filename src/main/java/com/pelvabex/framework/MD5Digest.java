/*
 * Incremental MD5 hash: update feeds bytes, getDigest returns the result, and reset starts over.
 */
package com.pelvabex.framework;

public interface MD5Digest {
	public byte[] getDigest();
	public void reset();
	public void update(byte[] input);
}
