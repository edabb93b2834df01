package app.net.session;

import app.tables.RecordException;

import java.io.IOException;

/**
 * Implementations decide the wire format; getVersion gives how many bytes the next decode needs.
 */
public interface Serializer
{
	/**
	 * Encodes the Object into a format that can be sent over the wire
	 */
	public Object encode(Object obj) throws RecordException;
	
	/**
	 * Returns the decoded object based on the data read from the wire
	 */
	public Object decode(Object obj) throws IOException, RecordException;
	/**
	 * Gets the number of bytes the next decode needs.
	 * @return the number of bytes
	 */
	public int getVersion();
}
