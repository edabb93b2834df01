/*
 * Logs each message as binary on receipt and on write, passing it through unchanged.
 */
package com.pelvabex.net;

import com.pelvabex.record.RecordException;
import com.pelvabex.util.RecordUtil;

import java.io.IOException;

public class LoggingFilter implements Filter {

	public int getBytesNeeded() {
		return 1;
	}

	/**
	 * Casts to Message, so any other object type throws ClassCastException.
	 */
	public Object messageReceived(Object object) throws IOException,
			RecordException {
		RecordUtil.printMessageBinary((Message) object);
		return object;
	}

	public Object write(Object object) throws RecordException {
		RecordUtil.printMessageBinary((Message) object);
		return object;
	}
}
