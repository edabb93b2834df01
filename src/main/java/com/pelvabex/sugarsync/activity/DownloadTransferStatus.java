/*
 * Specialises the transfer list for downloads: it fills the list from the download queue's pending
 * items, accepts only download statuses from listener events, words the remaining count with a
 * plural template, and further limits when a download can be cancelled.
 */
package com.pelvabex.sugarsync.activity;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.sugarsync.R;

import java.util.Vector;

public class DownloadTransferStatus extends FileTransferStatus {
	
	/**
	 * Built from the template string the first time the count changes, then reused.
	 */
	MiscUtil.PluralForm pluralForm = null;
	
	@Override 
	protected void addTransfers () {
		Vector<TransferStatus> downloads = 
			DownloadQueueManager.getInstance().getAllPendingDownloads ();
		for (TransferStatus ts : downloads) {
			insertSorted (ts);
		}
	}
	
	protected boolean acceptTransfer (TransferStatus ts) {
		return ts instanceof com.pelvabex.app.sync.DownloadTransferStatus;
	}

	protected void onChangeRemainingCount () {
		if (pluralForm == null) {
			pluralForm = MiscUtil.getPluralForm (getString (R.string.FileTransferStatus_download_template));
		}
		setStatusText (pluralForm.getCorrectString (getRemainingCount ()));
	}
	
	protected boolean isAllowCancel (TransferStatus transferStatus) {
		boolean isAllow = super.isAllowCancel (transferStatus);
		if (isAllow) {
			if (transferStatus instanceof com.pelvabex.app.sync.DownloadTransferStatus) {
				/*
				 * Cancelling is not offered once the sync request of the
				 * download has been processed.
				 */
				
				com.pelvabex.app.sync.DownloadTransferStatus downloadStatus = 
					(com.pelvabex.app.sync.DownloadTransferStatus) transferStatus;
				// For example, a download still in progress whose sync request has already been
				// processed is offered no cancel.
				return !downloadStatus.isSyncRequestProccessed ();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
