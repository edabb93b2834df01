package app.net.session;

import java.io.IOException;

/**
 * Implementations decide the wire format; getVersion identifies which format is used.
 */
public interface Serializer
{
	/**
	 * Encodes the Object into a format that can be sent over the wire
	 */
	public Object encode(Object obj);
	
	/**
	 * Returns the decoded object based on the data read from the wire
	 */
	public Object decode(Object obj) throws IOException;
	/**
	 * Gets the version number.
	 * @return the version number
	 */
	public int getVersion();
}
