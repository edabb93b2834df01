/*
 * Exposes the next length bytes of a transport's input stream as an InputStream, blocking the
 * transport while bytes remain and unblocking it once the last is read; an early end of stream
 * throws IOException.
 */
package app.net.session;

import java.io.IOException;
import java.io.InputStream;

public class RecordInputStream extends InputStream
{
	long position = 0;
	Transport transport;
	InputStream stream;
	long length;

	public RecordInputStream(Transport connection, long length)
	{
		this.transport = connection;
		// With length 0 the transport stays non-blocking and read returns -1 at once.
		transport.setBlocking(length > 0);
		stream = transport.getInputStream();
		this.length = length;
	}

	@Override
	public int available() throws java.io.IOException
	{
		int av = stream.available();

		if (av > (length-position))
			av = (int)(length-position);

		return av;
	}

	@Override
	public int read() throws java.io.IOException
	{
		if (position >= length)
			return -1;

		int val = stream.read();

		if (val == -1)
			throw new IOException("Unexpected EOF");

		position++;

		if (position == length)
			transport.setBlocking(false);

		return val;
	}
}
