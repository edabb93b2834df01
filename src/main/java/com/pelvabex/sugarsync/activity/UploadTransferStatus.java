/*
 * Lists pending uploads on the transfer status screen, reusing FileTransferStatus for the list and
 * its ordering. Existing uploads are loaded from the queue manager at start. Later transfers are
 * admitted only if they are upload statuses, and the status line shows the remaining count using a
 * plural-aware template.
 */
package com.pelvabex.sugarsync.activity;

import android.view.ContextMenu;

import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.sugarsync.R;

import java.util.Vector;

public class UploadTransferStatus extends FileTransferStatus {

	/**
	 * Parsed from the string resource on first use, then reused.
	 */
	private MiscUtil.PluralForm pluralForm = null;

	@Override
	protected void addTransfers() {
		Vector<TransferStatus> uploads = DownloadQueueManager.getInstance().getAllPendingUploads();
		for (TransferStatus ts : uploads) {
			insertSorted(ts);
		}
	}

	@Override
	protected void addContextMenuItems(ContextMenu menu,
			TransferStatus selected, int position) {
		// No context menu items for uploads -- intentionally empty
	}

	@Override
	protected boolean acceptTransfer(TransferStatus ts) {
		// The full name is required because this activity has the same simple name.
		return (ts instanceof com.pelvabex.app.sync.UploadTransferStatus);
	}

	@Override
	protected void onChangeRemainingCount() {
		if (pluralForm == null) {
			pluralForm = MiscUtil.getPluralForm(getString(R.string.FileTransferStatus_upload_template));
		}
		setStatusText(pluralForm.getCorrectString(getRemainingCount()));
	}
}
