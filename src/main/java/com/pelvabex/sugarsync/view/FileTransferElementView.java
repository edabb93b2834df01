/*
 * Renders one file transfer as a list row: the name, a file-type icon, and either a progress bar
 * or a coloured status label. inflate or setItemView must set itemView before bind, which looks up
 * the row's child views on it and has getTransferState choose one of four display states.
 */
package com.pelvabex.sugarsync.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.FileIcons;
import com.pelvabex.sugarsync.R;

import app.mobile.sync.FileTransfer;

public class FileTransferElementView {
    private static final int TRANSFER_STATE_IN_PROGRESS = 0;
    private static final int TRANSFER_STATE_FAILED = 1;
    private static final int TRANSFER_STATE_PENDING = 2;
    private static final int TRANSFER_STATE_COMPLETED = 3;

    /**
     * Row root, set by inflate or setItemView; bind dereferences it without a null check.
     */
    private View itemView;

    /**
     * The icon is looked up from the transfer's display name (its toString()), and the generic
     * file-type drawable is used when FileIcons returns null for that name.
     */
    private int getFileIcon(FileTransfer rec) {
		Integer iconId = FileIcons.iconForFileName(rec.toString());
		
		if (iconId == null)
			return R.drawable.ic_filetype_generic;
		return iconId.intValue();
	}

	/**
	 * The order of the tests matters: status 0 with error 0 is pending, status -1 is completed
	 * even if an error code is set, any other nonzero error is failed, and the rest is in
	 * progress. For example, status 0 with error 5 is failed, and status 42 with error 0 is in
	 * progress.
	 */
	public static int getTransferState(FileTransfer tr) {
		int trState;
		if (tr.getStatus() == 0 && tr.getErrorCode() == 0)
        	trState = TRANSFER_STATE_PENDING;
        else if (tr.getStatus() == -1)
        	trState = TRANSFER_STATE_COMPLETED;
        else if (tr.getErrorCode() != 0)
        	trState = TRANSFER_STATE_FAILED;
        else
        	trState = TRANSFER_STATE_IN_PROGRESS;
		return trState;
	}

    /**
     * Only one of the bar and the label is visible. Only the in-progress state shows the bar, and
     * it passes the raw status value in as progress, so status 42 shows the bar at 42.
     */
    private void updateTransferStatus(FileTransfer tr, ProgressBar progress, TextView status) {
    	int trStatus = getTransferState(tr);
        switch (trStatus) {
        case TRANSFER_STATE_PENDING:
        	progress.setVisibility(View.INVISIBLE);
        	status.setText(R.string.FileTransferStatus_transfer_pending);
        	status.setTextColor(AndroidApp.getColor(R.color.transfer_pending));
        	status.setVisibility(View.VISIBLE);
        	break;
        case TRANSFER_STATE_COMPLETED:
        	progress.setVisibility(View.INVISIBLE);
        	status.setText(R.string.FileTransferStatus_transfer_complete);
        	status.setTextColor(AndroidApp.getColor(R.color.transfer_completed));
        	status.setVisibility(View.VISIBLE);
        	break;
        case TRANSFER_STATE_FAILED:
        	progress.setVisibility(View.INVISIBLE);
        	// Failed transfers share one colour, but isFailed() picks the text: true shows the
        	// canceled string, false the failed string.
        	int statusId = tr.isFailed()? R.string.FileTransferStatus_transfer_canceled: R.string.FileTransferStatus_transfer_failed;
        	status.setText(statusId);
        	status.setTextColor(AndroidApp.getColor(R.color.transfer_failed));
        	status.setVisibility(View.VISIBLE);
        	break;
        case TRANSFER_STATE_IN_PROGRESS:
        	progress.setVisibility(View.VISIBLE);
        	progress.setProgress(tr.getStatus());
        	status.setVisibility(View.INVISIBLE);
        	break;
        }
    }
    
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
    	itemView = inflater.inflate(R.layout.filetransfer_list_element, parent, false);
		return itemView;
	}
    
	public void bind(FileTransfer rec) {
		TextView name = (TextView)itemView.findViewById(R.id.text_main);
		ProgressBar progress = (ProgressBar)itemView.findViewById(R.id.progressBar);
	    TextView status = (TextView)itemView.findViewById(R.id.text_lastmod);
	    ImageView icon = (ImageView)itemView.findViewById(R.id.icon_main);
	
	    // Set values in the view
	    name.setText(rec.toString());
	    icon.setImageResource(getFileIcon(rec));		        
	    updateTransferStatus(rec, progress, status);
	}
	
	public void setItemView(View element) {
		itemView = element;
	}

}
