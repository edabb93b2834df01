/*
 * Gets a query's message id when new results are buffered for it.
 */
package com.pelvabex.net;

public interface VolumeResultListener {
	public void newQueryResults(long messageId);
}
