/*
 * Null-object ManagedDownloader that reports no work: every list getter returns a fresh empty
 * Vector, each flag is false, the syncing record and path are null, sync state is 0 and the
 * control methods do nothing. Because hasPendingTransfers is false, registering it with
 * DownloadQueueManager never turns the transfer state on. Because both paths are null, findSync
 * never matches it.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.Vector;

public class BasicManagedDownloader implements ManagedDownloader {

	@Override
	public Vector getAllPendingDownloads() {
		return new Vector();
	}

	@Override
	public Vector getAllPendingUploads() {
		return new Vector();
	}

	@Override
	public boolean hasPendingTransfers() {
		return false;
	}

	@Override
	public boolean getBackgroundSync() {
		return false;
	}

	@Override
	public Vector getFailedList() {
		return new Vector();
	}

	@Override
	public Vector getSuccessfulDownloadList() {
		return new Vector();
	}

	@Override
	public Vector getSuccessfulUploadList() {
		return new Vector();
	}

	@Override
	public BBRecord getSyncingRecord() {
		return null;
	}

	@Override
	public String getSyncingPath() {
		return null;
	}

	@Override
	public void setListener(ManagedDownloaderListener listener) {
		
	}

	@Override
	public void stopSync(boolean unsync) {
		
	}

	@Override
	public void clearListener() {
		
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	@Override
	public boolean isAutoSync() {
		return false;
	}

	@Override
	public boolean resume() {
		return false;
	}

	@Override
	public int getSyncState() {
		return 0;
	}

}
