/*
 * Base SyncState that reports nothing: each item list is a new empty Vector, progress is 0, it is
 * never paused or complete, and it has no key or remote item. Subclasses supply binding, running
 * state, pausing and active items.
 */
package app.mobile.sync;

import app.config.records.ChangeEvent;

import java.util.Vector;

public abstract class NullTransfer implements SyncState {

	public Vector getUploadedItems() {
		return new Vector();
	}

	public Vector getQueuedItems() {
		return new Vector();
	}

	public Vector getDownloadedItems() {
		return new Vector();
	}

	public void prepare() { }

	public ChangeEvent getRemoteItem() {
		return null;
	}

	public Vector getFailedItems() {
		return new Vector();
	}

	public boolean isPaused() {
		return false;
	}

	public int getProgress() {
		return 0;
	}

	public boolean isComplete() {
		return false;
	}

	public String getKey() {
		return null;
	}

}
