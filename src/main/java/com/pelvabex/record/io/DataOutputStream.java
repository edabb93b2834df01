/*
 * Extends the standard data output stream over a ByteArrayOutputStream and adds seeking, position
 * lookup, range-checked unsigned writes, UTF-8 output without a length prefix and a tagged
 * variable-length integer. The static size helpers give the byte counts these writers produce, so
 * a caller can write lengths ahead of the data. They pair with readVarInt and readUTFBytes in the
 * matching input stream.
 */
package com.pelvabex.record.io;

import java.io.IOException;

public class DataOutputStream extends java.io.DataOutputStream {
	public DataOutputStream(ByteArrayOutputStream out) {
		super(out);
	}

	/**
	 * Delegates to the wrapped byte stream and returns whatever value that stream's seek gives
	 * back.
	 */
	public int seek(int pos) throws IOException {
		return ((ByteArrayOutputStream)out).seek(pos);
	}

	public int getPosition() {
		return ((ByteArrayOutputStream)out).size();
	}

	/**
	 * Writes an unsigned int to this stream.
	 */
	public void writeUnsignedInt(long value) throws IOException {
		if (value > 0xFFFFFFFFL)
			throw new IOException("Unsigned int value out of range: " + value);
		// Values above 0x7FFFFFFF are shifted into negative ints with the same 32 bits, so
		// 0xFFFFFFFF is written as -1, that is FF FF FF FF.
		writeInt((int)(value > 0x7FFFFFFFL ? (value - 0x100000000L) : value));
	}

	/**
	 * Writes an unsigned short to this stream.
	 */
	public void writeUnsignedShort(int value) throws IOException {
		if (value > 0xFFFF)
			throw new IOException("Unsigned short value out of range: " + value);
		// The same shift applies at 16 bits, so 0xFFFF is written as -1, that is FF FF.
		writeShort((short)(value > 0x7FFF ? (value - 0x10000) : value));
	}

	/**
	 * Writes an unsigned long to this stream.
	 */
	public void writeUnsignedLong(long value) throws IOException {
		if (value < 0)
			throw new IOException("Unsigned long value out of range: " + value);
		writeLong(value);
	}

	/**
	 * Writes a string encoded as UTF-8 to this stream.
	 */
	public void writeUTFBytes(String str) throws IOException {
		// Each char is encoded on its own in 1 to 3 bytes. No length is written, so the reader
		// must get the byte count from elsewhere, such as sizeOfUTF.
		int strLen = str.length();

		for (int i = 0; i < strLen; ++i) {
			char ch = str.charAt(i);
			if (ch <= 0x7F) {
				writeByte(ch);
			} else if (ch <= 0x7FF) {
				writeByte(0xC0 | (ch >>> 6));
				writeByte(0x80 | (ch & 0x3F));
			} else {
				writeByte(0xE0 | (ch >>> 12));
				writeByte(0x80 | ((ch >>> 6) & 0x3F));
				writeByte(0x80 | (ch & 0x3F));
			}
		}
	}

	/**
	 * 300 is written as FF 01 2C, and 70000 as the tag 254 followed by 4 bytes.
	 */
	public void writeVarInt(long val) throws IOException {
		if (val < 253)
			writeByte((int)val);
		else if (val <= 0xFFFFL) {
			writeByte(0xFF);
			writeShort((short)val);
		} else if (val <= 0xFFFFFFFFL) {
			writeByte(254);
			writeUnsignedInt(val);
		} else {
			writeByte(253);
			writeUnsignedLong(val);
		}
	}

	/**
	 * Returns 1 for the tag plus 0, 2, 4 or 8 payload bytes, matching the ranges writeVarInt uses.
	 */
	public static int sizeOfVarInt(long val) {
		if (val < 253)
			return 1;
		else if (val <= 0xFFFFL)
			return 3;
		else if (val <= 0xFFFFFFFFL)
			return 5;
		else
			return 9;
	}

	public static int sizeOfUTF(String str) {
		int len = 0;
		int strLen = str.length();
		for (int i = 0; i < strLen; ++i) {
			char ch = str.charAt(i);
			if (ch <= 0x7F)
				len++;
			else if (ch <= 0x7FF)
				len += 2;
			else
				len += 3;
		}

		return len;
	}
}
