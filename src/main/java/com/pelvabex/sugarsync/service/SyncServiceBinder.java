/*
 * Binder interface through which bound clients drive the sync service. They can ask for syncs and
 * refreshes, query the connection status, reach its controllers and session, and create file
 * uploaders and downloaders that report to a caller-supplied transfer listener.
 */
package com.pelvabex.sugarsync.service;

import android.os.IBinder;

import app.config.AppSession;
import app.config.records.FileItem;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;

public interface SyncServiceBinder
extends IBinder {

	void requestSync(String reason);
	
	void clearCaches();
	
	/**
	 * The listener type is MobileInWebManager.MobileInWebListener.
	 */
	void registerListener(MobileInWebManager.MobileInWebListener l);
	
	boolean isConnected();
	
	WipeRequestController getController();
	
	HttpFileUploader createUploader(
		String filePath, String parentFolder, String existingFileId,
		FileTransfer.TransferListener listener
	);
	
	LocalContentManager getContentSync();
	
	/**
	 * Returns a downloader for the file that reports through the given transfer listener.
	 */
	HttpFileDownloader createDownloader(
		FileItem item, String transform, boolean useCache,
		FileTransfer.TransferListener listener
	);
	
	void refresh();
	
	AppSession getSyncClient();
}
