/*
 * Download status identified by the file record's path and named by its string form, plus a
 * one-way flag marking its sync request as processed.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.recordwrapper.BBFileRecord;

public class DownloadTransferStatus extends TransferStatus {
	private boolean syncRequestProccessed;
	public DownloadTransferStatus(FileTransfer source, BBFileRecord rec) {
		super(source, Type.DOWNLOAD);
		id = rec.getPath();
		name = rec.toString();
		syncRequestProccessed = false;
	}

	public boolean isSyncRequestProccessed() {
		return syncRequestProccessed;
	}

	public void setSyncRequestProccessed() {
		syncRequestProccessed = true;
	}

	
}
