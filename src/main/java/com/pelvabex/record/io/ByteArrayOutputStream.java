/*
 * Adds seek over the inherited count field. For example, after writing 10 bytes, seek(4) returns
 * 10. Writing 2 bytes then overwrites positions 4–5, and seek(10) brings back the full 10 bytes.
 */
package com.pelvabex.record.io;

/**
 * Byte array output whose write position can be moved. size() and toByteArray() end at the
 * write position, so moving back to 0 starts over, and moving back to the old end after a patch
 * keeps everything.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
	/**
	 * Moves the write position to pos, within what the buffer holds, and returns the position it
	 * left.
	 */
	public synchronized int seek(int pos) {
		int old = count;
		count = pos;
		return old;
	}
}
