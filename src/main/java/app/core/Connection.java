/*
 * Abstracts a byte-stream connection: connect to a url, open its input and output streams, then
 * close it.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {

	OutputStream openOutputStream() throws IOException;
	InputStream openInputStream() throws IOException;
	void connect(String url) throws IOException;
	void close() throws IOException;
}
