/*
 * Wraps a connection's input stream so that at most limit bytes can be read, choking the
 * connection while the limit is positive and unchoking it once the last byte is read.
 */
package com.pelvabex.net;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {
	long limit;
	InputStream is;
	long totalBytesRead = 0;
	Connection connection;
	
	public LimitedInputStream(Connection connection, long limit){
		this.connection = connection;
		this.connection.choke(limit > 0);
		is = connection.getInputStream();
		this.limit = limit;
	}
	

	@Override
	public int read() throws IOException {
		// Past the limit, reads report end of stream; an end of stream before the limit throws
		// IOException. E.g. with limit 3, the fourth read returns -1.
		if (totalBytesRead >= limit)
		{
			return -1;
		}
		else
		{
			int ret = is.read();
			if (ret == -1) {
				throw new IOException("Unexpected EOF");
			}
			totalBytesRead++;
			if (totalBytesRead == limit) {
				connection.choke(false);
			}
			return ret;
		}
	}
	
	public int available() throws IOException {
        int count = is.available();
        // Clamps to the bytes left, e.g. 100 buffered with limit 10 and 4 read gives 6.
        if (count > (limit - totalBytesRead))
        	count = (int)(limit - totalBytesRead);
        return count;
    }
	
}
