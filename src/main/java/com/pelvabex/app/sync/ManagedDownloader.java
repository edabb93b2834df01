/*
 * Lets callers watch and control a transfer manager: they can read its sync state code and its
 * lists of pending, successful and failed transfers, see the record and path syncing now, attach a
 * listener, and stop or resume it.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.Vector;

public interface ManagedDownloader {
	/**
	 * The values that getSyncState returns.
	 */
	int SYNCING_STATE = 0;
	int DOWNLOADING_STATE = 1;
	int UPLOADING_STATE = 2;
	int WAIT_STATE = 3;
	
	public boolean hasPendingTransfers();
	public boolean isStopped();
	public boolean resume();
	public boolean isAutoSync();
	public boolean getBackgroundSync();
	public void setListener(ManagedDownloaderListener listener);
	public void clearListener();
	public int getSyncState();
	public Vector getAllPendingDownloads();
	public Vector getAllPendingUploads();
    public Vector getSuccessfulDownloadList();
    public Vector getSuccessfulUploadList();
    public Vector getFailedList();
    public BBRecord getSyncingRecord();
    public String getSyncingPath();
    public void stopSync(boolean hasError);
}
