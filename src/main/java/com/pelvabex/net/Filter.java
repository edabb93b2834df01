/*
 * Stage that transforms objects on receipt and on write, stating how many bytes it needs.
 */
package com.pelvabex.net;

import com.pelvabex.record.RecordException;

import java.io.IOException;

public interface Filter {
	public Object messageReceived(Object object)throws IOException, RecordException;
	public Object write(Object object)throws RecordException;
	public int getBytesNeeded();
}
