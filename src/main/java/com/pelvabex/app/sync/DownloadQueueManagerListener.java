/*
 * Adds downloader registration and removal, final totals, sync errors and custom events to the
 * inherited per-transfer callbacks.
 */
package com.pelvabex.app.sync;

import java.util.Vector;

public interface DownloadQueueManagerListener extends ManagedDownloaderListener {
	void downloadsAdded(ManagedDownloader ofm);
	void syncError(String msg);
	void downloadComplete(ManagedDownloader ofm);
	void downloadsComplete(Vector successfulDownloads, Vector successfulUploads, Vector failedDownloads);
	
	void onSyncEvent(int event, String data);
}
