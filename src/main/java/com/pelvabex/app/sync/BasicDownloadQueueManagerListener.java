/*
 * Empty implementation of every DownloadQueueManagerListener callback. A subclass can override
 * only the events it needs and silently ignore the rest.
 */
package com.pelvabex.app.sync;

import java.util.Vector;

public class BasicDownloadQueueManagerListener implements
		DownloadQueueManagerListener {

	@Override
	public void downloadComplete(ManagedDownloader ofm) {

	}

	@Override
	public void downloadsAdded(ManagedDownloader ofm) {
		
	}

	@Override
	public void downloadsComplete(Vector successfulDownloads, Vector successfulUploads, Vector failedDownloads) {

	}

	@Override
	public void syncError(String msg) {

	}

	@Override
	public void currentTransferStatus(TransferStatus status) {

	}

	@Override
	public void transferCompleted(TransferStatus status) {

	}

	@Override
	public void transferError(TransferStatus status) {

	}

	@Override
	public void transferStarted(TransferStatus status) {

	}

	@Override
	public void onSyncEvent(int event, String data) {
		
	}

	@Override
	public void transferManagerWorkStateChanged(
			ManagedDownloader transferManager) {
		
	}

}
