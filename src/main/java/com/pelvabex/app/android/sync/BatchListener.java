package com.pelvabex.app.android.sync;

import app.mobile.sync.ObservableItem;

/**
 * BatchListener represents a listener that is notified of events that 
 * occur during batch upload/downloads.
 */
public interface BatchListener 
{
	/**
	 * Called when the records of a transfer are done.
	 * @param item the associated item for the transfer.
	 */
	public void recordDone(ObservableItem item);
	
	/**
	 * Called when the number of records to be transferred is known.
	 * @param item the associated item for the transfer.
	 * @param count the number of outstanding records.
	 */
	public void recordCount(ObservableItem item, int count);

	/**
	 * Called during down/upload requests to determine when the
	 * session should be temporarily suspended.
	 * 
	 * @return true when session should go into suspend mode.
	 */
	public boolean shouldSuspend();
	
}
