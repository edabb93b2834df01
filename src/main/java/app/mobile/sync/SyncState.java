/*
 * Contract for a unit of work queued in SyncRegistry: it is bound to a TransferListener and
 * reports whether it is running, paused or complete, along with its item lists and progress.
 */
package app.mobile.sync;

import app.config.records.ChangeEvent;

import java.util.Vector;

public interface SyncState {

	public void bindQueue(TransferListener l);
	public boolean isComplete();
	public boolean isRunning();
	public boolean isPaused();
	public void setPaused(boolean isPaused);
	/**
	 * SyncRegistry.findTransferByKey matches this key; findTransferByItem matches getRemoteItem's
	 * path instead.
	 */
	public String getKey();
	public void prepare();
	public Vector getUploadedItems();
	public Vector getFailedItems();
	public Vector getDownloadedItems();
	public Vector getQueuedItems();
	public Vector getActiveItems();
	public int getProgress();
	public ChangeEvent getRemoteItem();

}
