/*
 * Stateful framing codec for one connection. encode serializes an outgoing CacheRecord. decode
 * must receive the byte chunks in order, each exactly as long as getVersion currently reports. The
 * preamble chunk sets the header size, the header sets the body size, and the body completes the
 * record, after which the codec resets for the next message.
 */
package app.net.session;

import app.protocol.stream.ProtocolDataInput;
import app.tables.Record;

import java.io.IOException;

/**
 * Wire codec of a connection. Outgoing CacheRecords are serialized whole; incoming messages are
 * decoded in three steps: a 6-byte preamble, a header whose size the preamble gives, and a
 * record body whose size the header gives.
 */
public class CacheInitializer implements Serializer
{
	private static final int PREAMBLE_SIZE = 6;

	/**
	 * The size the next decode call must receive; getVersion reports it.
	 */
	private int bytesNeeded = PREAMBLE_SIZE;
	/**
	 * 1 means preamble, 2 means header, and any other value means body.
	 */
	private int state = 1;
	private CacheRecord current = null;

	@Override
	public Object encode(Object obj)
	{
		return ((CacheRecord)obj).serialize();
	}

	/**
	 * Returns a CacheRecord after the body step, and null after the other two.
	 */
	@Override
	public Object decode(Object obj) throws IOException
	{
		byte[] buf = (byte[])obj;

		// A chunk of the wrong size throws without changing state, so the codec still waits for
		// the same step.
		if (buf.length != bytesNeeded)
			throw new IOException("Invalid message. Expected " + bytesNeeded + " bytes, got " + buf.length + " bytes.");

		ProtocolDataInput in = new ProtocolDataInput(buf);
		CacheRecord ret = null;

		switch (state)
		{
		case 1:
			current = new CacheRecord();
			current.setEncoder(new PacketHeader());
			// The first two bytes are skipped.
			in.readUnsignedShort();
			current.getEncoder().setVersion(in.readByte());
			current.getEncoder().setFlags(in.readByte());
			// The header length on the wire includes the preamble.
			bytesNeeded = in.readUnsignedShort() - PREAMBLE_SIZE;
			// For example, a header length of 40 asks for 34 header bytes next; a length below 6
			// is rejected.
			if (bytesNeeded < 0)
				throw new IOException("Invalid message. Header length out of range.");
			state = 2;
			break;
		case 2:
			PacketHeader header = current.getEncoder();
			header.setRequestId(in.readUnsignedInt());
			header.setTimeout(in.readLong());
			header.setCreatedAt(in.readUnsignedInt());
			header.setExpiry(in.readUnsignedInt());
			header.setPriority(in.readUnsignedShort());
			header.setSequenceNo(in.readUnsignedInt());
			header.setDestination(in.readUtf8((int)in.readPackedLong()));
			header.setAckNumber(in.readUnsignedInt());
			header.setSource(in.readUtf8((int)in.readPackedLong()));
			header.setPayloadType(in.readUnsignedShort());
			// The header's first unsigned int, stored with setRequestId, is the body length;
			// values above Integer.MAX_VALUE cannot size a byte array and are rejected.
			if (header.getRequestId() > Integer.MAX_VALUE)
				throw new IOException("Invalid message. Record length out of range.");
			bytesNeeded = (int)header.getRequestId();
			state = 3;
			break;
		default:
			Record record = new Record();
			record.load(buf);
			current.setRecord(record);
			ret = current;
			current = null;
			// Reset so that the next call starts a new message.
			bytesNeeded = PREAMBLE_SIZE;
			state = 1;
			break;
		}

		return ret;
	}

	@Override
	public int getVersion()
	{
		return bytesNeeded;
	}
}
