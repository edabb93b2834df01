/*
 * Binds a TransferStatus to one transfer list row: the label is the status string, the icon comes
 * from a lookup keyed by that string, and the progress bar and status text follow the state from
 * getTransferState. createView or setView must be called first so the wrapper has a row view;
 * setStatus looks up the child views on every call.
 */
package com.pelvabex.sugarsync.view;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.util.IconUtil;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.sugarsync.R;

public class FileTransferViewWrapper {
	private View fileTransferView;
	
	public View createView(LayoutInflater inflater,ViewGroup viewContainer) {
		fileTransferView = inflater.inflate(R.layout.filetransfer_list_element, viewContainer, false);
		return fileTransferView;
	}
	
	public void setView(View view) {
		fileTransferView = view;
	}
	
	public void setStatus(TransferStatus status) {
		TextView fileNameView = (TextView)fileTransferView.findViewById(R.id.text_main);
		ProgressBar pb = (ProgressBar)fileTransferView.findViewById(R.id.progressBar);
		
		TextView statusView = (TextView)fileTransferView.findViewById(R.id.text_lastmod);
		ImageView iconView = (ImageView)fileTransferView.findViewById(R.id.icon_main);

		fileNameView.setText(status.toString());
		iconView.setImageResource(getIconResID(status));
		setProgressBarState(status, pb, statusView);
	}

	/**
	 * Falls back to the generic file icon when no icon record matches the status text.
	 */
	private int getIconResID(TransferStatus status) {
		Integer res = IconUtil.getIconRecord(status.toString());
		return (res != null) ? res.intValue() : R.drawable.ic_filetype_generic;
	}
	
	public static final int TRANSFER_IN_PROGRESS = 0;
	public static final int TRANSFER_ERROR = 1;
	public static final int TRANSFER_PENDING = 2;
	public static final int TRANSFER_COMPLETE = 3;

	/**
	 * Checks run in order: zero progress with no error is pending, progress -1 is complete, a
	 * nonzero error code is an error, and anything else is in progress. For example, progress 0
	 * with error 5 is an error, while progress -1 with an error code still counts as complete.
	 */
	public static int getTransferState(TransferStatus status) {
		return (status.getProgress() == 0 && status.getErrorCode() == 0) ? TRANSFER_PENDING
				: (status.getProgress() == -1) ? TRANSFER_COMPLETE
						: (status.getErrorCode() != 0) ? TRANSFER_ERROR
								: TRANSFER_IN_PROGRESS;
	}
	
	private void setProgressBarState(TransferStatus status, ProgressBar pb,
			TextView statusView) {
		switch (getTransferState(status)) {
		case TRANSFER_ERROR:
			pb.setVisibility(View.INVISIBLE);
			// Canceled transfers show as canceled rather than failed, and both use the failure
			// color.
			statusView.setText(status.getCanceled() ? R.string.FileTransferStatus_transfer_canceled
					: R.string.FileTransferStatus_transfer_failed);
			statusView.setTextColor(AndroidApp.getColor(R.color.transfer_failed));
			statusView.setVisibility(View.VISIBLE);
			break;
		case TRANSFER_IN_PROGRESS:
			// Only in-progress rows show the bar; the status text is made invisible but still
			// holds its space.
			pb.setVisibility(View.VISIBLE);
			pb.setProgress(status.getProgress());
			statusView.setVisibility(View.INVISIBLE);
			break;
		case TRANSFER_PENDING:
			pb.setVisibility(View.INVISIBLE);
			statusView.setText(R.string.FileTransferStatus_transfer_pending);
			statusView.setTextColor(Color.GRAY);
			statusView.setVisibility(View.VISIBLE);
			break;
		case TRANSFER_COMPLETE:
			pb.setVisibility(View.INVISIBLE);
			statusView.setText(R.string.FileTransferStatus_transfer_complete);
			statusView.setTextColor(AndroidApp.getColor(R.color.transfer_completed));
			statusView.setVisibility(View.VISIBLE);
			break;
		}
	}

}
