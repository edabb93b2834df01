/*
 * Extends the standard data input stream over a ByteArrayInputStream and adds seeking, unsigned
 * reads, a length-bounded UTF-8 decoder and a tagged variable-length integer that mirrors
 * writeVarInt in the matching DataOutputStream.
 */
package com.pelvabex.record.io;

import java.io.IOException;

public class DataInputStream extends java.io.DataInputStream {
	public DataInputStream(ByteArrayInputStream in) {
		super(in);
	}

	public DataInputStream(byte[] buf) {
		this(new ByteArrayInputStream(buf));
	}

	/**
	 * The cast holds only because both constructors accept nothing but a ByteArrayInputStream.
	 */
	public void seek(int pos) throws IOException {
		((ByteArrayInputStream)in).seek(pos);
	}

	/**
	 * Reads an unsigned int from this stream.
	 */
	public long readUnsignedInt() throws IOException {
		// A negative int gets 2^32 added, so the bytes FF FF FF FF read as 4294967295.
		long value = readInt();
		if (value < 0)
			value += 0x100000000L;

		return value;
	}

	/**
	 * Reads an unsigned long from this stream.
	 */
	public long readUnsignedLong() throws IOException {
		long value = readLong();
		if (value < 0)
			throw new IOException("Unsigned long value out of range: " + value);

		return value;
	}

	/**
	 * Reads a string encoded as UTF-8 from this stream.
	 */
	public String readUTFBytes(int numBytes) throws IOException {
		StringBuffer buf = new StringBuffer(numBytes);
		while (numBytes > 0) {
			int b1 = readUnsignedByte();
			numBytes--;
			// The lead byte's high bits choose between 1-, 2- and 3-byte sequences, and each
			// continuation byte gives its low 6 bits.
			if ((b1 & 0x80) == 0) {
				buf.append((char)b1);
			} else if (numBytes == 0) {
				break;
			} else {
				int b2 = readUnsignedByte();
				numBytes--;
				if ((b1 & 0x20) == 0) {
					buf.append((char)(((b1 & 0x1F) << 6) | (b2 & 0x3F)));
				} else if (numBytes == 0) {
					break;
				} else {
					int b3 = readUnsignedByte();
					numBytes--;
					// A lead byte with this bit set starts a 4-byte sequence, and decoding stops
					// here.
					if ((b1 & 0x10) != 0)
						break;
					else
						buf.append((char)(((b1 & 0x1F) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F)));
				}
			}
		}

		// Stopping with bytes still unread, for example after a truncated or 4-byte sequence, is
		// reported as invalid input.
		if (numBytes > 0)
			throw new IOException("Invalid UTF-8 character");
		return buf.toString();
	}

	/**
	 * Tags below 253 are the value itself, 0xFF is followed by 2 bytes, 254 by 4 and 253 by 8, so
	 * the bytes FF 01 2C read as 300.
	 */
	public long readVarInt() throws IOException {
		int tag = readUnsignedByte();
		if (tag < 253)
			return tag;
		else if (tag == 0xFF)
			return readUnsignedShort();
		else if (tag == 254)
			return readUnsignedInt();
		else
			return readUnsignedLong();
	}
}
