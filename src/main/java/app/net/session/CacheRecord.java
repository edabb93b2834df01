/*
 * Holds one cached record with its key, size, timestamp, dirty flag, header encoder and listener,
 * and turns it into a byte array made of the encoder's header followed by the record's bytes.
 */
package app.net.session;

import app.session.cache.FileTransferListener;
import app.tables.Record;

public class CacheRecord
{
	PacketHeader encoder;
	Record record;
	String key;
	long size;
	long timestamp;
	FileTransferListener cache;	
	boolean dirty;

	public final long getTimestamp()
	{
		return timestamp;
	}

	public final long getSize()
	{
		return size;
	}

	public final String getKey()
	{
		return key;
	}

	public final PacketHeader getEncoder()
	{
		return encoder;
	}

	public final FileTransferListener getCache()
	{
		return cache;
	}
	
	public final Record getRecord()
	{
		return record;
	}

	public final boolean isDirty()
	{
		return dirty;
	}

	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final void setSize(long size)
	{
		this.size = size;
	}

	public final void setKey(String key)
	{
		this.key = key;
	}

	public final void setEncoder(PacketHeader encoder)
	{
		this.encoder = encoder;
	}

	public final void setCache(FileTransferListener cache)
	{
		this.cache = cache;
	}
	
	public final void setRecord(Record record)
	{
		this.record = record;
	}

	public final void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public byte[] serialize()
	{
		byte[] recordBytes;

		// Locking the record keeps other code that synchronizes on it from changing it while it is
		// converted.
		synchronized (record)
		{
			recordBytes = record.toBytes();
		}

		// The payload length goes into the header before the header's length is computed and the
		// header is written.
		encoder.setRequestId(recordBytes.length);

		int headerSize = encoder.computeLength();

		byte[] bytesBuffer = new byte[headerSize + recordBytes.length];

		encoder.writeTo(bytesBuffer, 0);

		// headerSize doubles as the write position: with a 6-byte header and 10 payload bytes, the
		// payload fills indexes 6 to 15.
		for (int i = 0; i < recordBytes.length; ++i, ++headerSize)
			bytesBuffer[headerSize] = recordBytes[i];

		return bytesBuffer;
	}
}
