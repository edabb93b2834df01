/*
 * Minimal client socket contract: connect to a scheme-prefixed url, then use its streams and close
 * it.
 */
package com.pelvabex.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketWrapper {
	public void connect(String url) throws IOException;
	
	public void close() throws IOException;
	
	public InputStream openInputStream() throws IOException;
	
	public OutputStream openOutputStream() throws IOException;
}
