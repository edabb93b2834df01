/*
 * seek sets the inherited pos directly and leaves mark alone, so reset() still returns to the
 * mark.
 */
package com.pelvabex.record.io;

/**
 * Byte array input that can be positioned anywhere in the array, for offset-based reads.
 */
public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
	public ByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	/**
	 * Moves the read position to pos; reads past the end then see end of stream.
	 */
	public void seek(int pos) {
		this.pos = pos;
	}
}
