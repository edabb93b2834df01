/*
 * Base list screen that shows file transfers and keeps them current from download queue events.
 * Subclasses supply the starting items (addTransfers), decide which events belong to them
 * (acceptTransfer), and render the remaining count (onChangeRemainingCount). onCreate registers a
 * listener with DownloadQueueManager, fills the list, then restores saved progress; onDestroy
 * removes the listener. Listener callbacks move to the UI thread, insert unknown transfers in
 * toString order, and update progress, error code and the remaining count on the list's own
 * entries, found by ID.
 */
package com.pelvabex.sugarsync.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.app.sync.BasicDownloadQueueManagerListener;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.DownloadQueueManagerListener;
import com.pelvabex.app.sync.FileTransfer;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.sugarsync.ConnectingOverlay;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FileTransferView;

import java.text.MessageFormat;
import java.util.Vector;

public abstract class FileTransferStatus extends ListActivity {

	protected abstract void addTransfers ();
	protected abstract boolean acceptTransfer (TransferStatus ts);
	protected abstract void onChangeRemainingCount ();
	
	private static final int PROGRESS_COMPLETED = 100;
	/**
	 * Bundle keys for two parallel arrays, transfer IDs and their progress, written in
	 * onSaveInstanceState and read back in restoreSavedTransfersWithProgress.
	 */
	private static final String SAVED_TRANSFERS_ID = "transfers.id";
	private static final String SAVED_TRANSFERS_PROGRESS = "transfers.progress";
	
	private ArrayAdapter<TransferStatus> adapter;
	private ConnectingOverlay overlay;
	private TextView statusText;
	/**
	 * Raised when an in-progress item is inserted and lowered on completion or error;
	 * setRemainingCount refuses negative values.
	 */
	private int remainingCount = 0;
	private DownloadQueueManagerListener transferListener;
	
	/**
	 * The status is marked canceled first, so isInProgress counts it as finished even when no
	 * FileTransfer is attached.
	 */
	protected void cancelTransfer (TransferStatus ts) {
		ts.setCanceled (true);
		FileTransfer ft = ts.getTransfer ();
		if (ft != null) {
			ft.cancelTransfer ();
		}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		setContentView (R.layout.filetransfer);
		statusText = (TextView) findViewById (R.id.TransfersStatus);
		
		// The listener has to exist before it is registered with the queue manager further down.
		setupTransferListener ();
		adapter = new ArrayAdapter<TransferStatus> (this, android.R.layout.simple_list_item_1) {
			public View getView (int position, View convertView, ViewGroup parent) {
				return getViewForOneRow (position, convertView);
			}
		};
		setListAdapter (adapter);
		getListView ().setBackgroundColor (Color.WHITE);
		// A zero cache color hint keeps the list from drawing a dark cache color over the white
		// background while scrolling.
		getListView ().setCacheColorHint (0);
		
		overlay = new ConnectingOverlay (this);
		setTitle (R.string.FileTransferStatus_title);
		// Callbacks are posted to the UI thread, so they run after onCreate has filled the list
		// and then find existing entries by ID instead of adding duplicates.
		DownloadQueueManager.getInstance ().addListener (transferListener);
		
		addTransfers ();
		// Restoring follows addTransfers because it looks entries up by ID; saved IDs no longer in
		// the list are skipped.
		if (savedInstanceState != null) {
			restoreSavedTransfersWithProgress(savedInstanceState);
		}
		
		// Called even with a count of zero so the subclass sets the status text once.
		setRemainingCount (remainingCount);
		registerForContextMenu (getListView ());
	}

	private void restoreSavedTransfersWithProgress (Bundle b) {
		String[] idArray = b.getStringArray(SAVED_TRANSFERS_ID);
		int[] progressArray = b.getIntArray(SAVED_TRANSFERS_PROGRESS);
		// Missing or mismatched arrays mean nothing is restored.
		if ((idArray == null) || (progressArray == null) || idArray.length != progressArray.length) {
			return;
		}
		for (int i = 0; i < idArray.length; i++) {
			TransferStatus listStatus = getTransferInList (idArray[i]);
			if (listStatus != null) {
				listStatus.setProgress (progressArray[i]);
			}
		}
	}
	
	protected void onSaveInstanceState (Bundle b) {
		super.onSaveInstanceState (b);
		
		Vector<TransferStatus> transfersWithProgress = new Vector<TransferStatus> ();
		int i;
		for (i=0; i < adapter.getCount (); i++) {
			TransferStatus ts = adapter.getItem (i);
			
			final long ITEM_ERROR_COMPETED = 0;
			final int ITEM_PROGRESS_UPLOADED = 0;
			final int ITEM_PROGRESS_COMPLETED = 100;
			
			// Only rows partway through and without error are saved; for example progress 40 with
			// error 0 is kept, while progress 0 or 100 is not.
			boolean progressWithoutError =
				(ts.getErrorCode () == ITEM_ERROR_COMPETED) &&
					(ts.getProgress () != ITEM_PROGRESS_UPLOADED) &&
						(ts.getProgress () != ITEM_PROGRESS_COMPLETED);
			
			if (progressWithoutError) {
				transfersWithProgress.add (ts);
			}
		}
		
		// The keys are written only when at least one row qualifies; otherwise restore finds null
		// arrays and returns.
		if (transfersWithProgress.size () > 0) {
			String[] idArray = new String[transfersWithProgress.size ()];
			int[] progressArray = new int[transfersWithProgress.size ()];
			for (i=0; i < transfersWithProgress.size (); i++) {
				idArray[i] = transfersWithProgress.elementAt (i).getID ();
				progressArray[i] = transfersWithProgress.elementAt (i).getProgress ();
			}
			b.putStringArray (SAVED_TRANSFERS_ID, idArray);
			b.putIntArray (SAVED_TRANSFERS_PROGRESS, progressArray);
		}
	}
	
	@Override
	protected void onResume () {
		super.onResume ();
		// The overlay runs only while the screen is in the foreground and is stopped again in
		// onPause.
		overlay.start ();
	}
	
	/**
	 * Hook for subclasses; the base adds no context menu items.
	 */
	protected void addContextMenuItems (ContextMenu menu, TransferStatus selected, int position) {
	}
	
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	private View getViewForOneRow (int position, View convertView) {
		FileTransferView transferView;
		
		// Recycled rows are reused; any convertView is a FileTransferView because this method
		// creates every row.
		if ( convertView == null ) {
			transferView = new FileTransferView (this);
			AbsListView.LayoutParams params = 
				new AbsListView.LayoutParams (
						AbsListView.LayoutParams.FILL_PARENT,
						AbsListView.LayoutParams.FILL_PARENT);
			transferView.setLayoutParams (params);
		} else {
			transferView = (FileTransferView) convertView;
		}

		transferView.setStatus (adapter.getItem (position));
		return transferView;
	}
	
	private void clearCompletedItems () {
		Vector<TransferStatus> toBeRemoved = new Vector<TransferStatus> ();
		for (int i=0; i < adapter.getCount (); i++) {
			TransferStatus ts = adapter.getItem (i);
			// && binds tighter than ||, so this removes successful completions (error 0, progress
			// 100) and every canceled row whatever its error; rows that failed without being
			// canceled stay.
			if ((ts.getErrorCode () == 0)
					&& (ts.getProgress () == PROGRESS_COMPLETED)
					|| ts.getCanceled ()) {
				toBeRemoved.add (ts);
			}
		}
		// Rows are collected first and removed afterwards so that removing them does not shift
		// indexes during the scan.
		for (TransferStatus ts : toBeRemoved) {
			adapter.remove(ts);
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)  {
		// Both options use item id 0; each has its own click listener, so the id is never used to
		// tell them apart.
		menu.add (0, 0, 0, R.string.menu_clear_completed_items )
			.setIcon (android.R.drawable.ic_menu_delete)
			.setOnMenuItemClickListener (new MenuItem.OnMenuItemClickListener () {
			public boolean onMenuItemClick (MenuItem item) {
				clearCompletedItems ();
				return true;
			}
		});
		
		if (getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false)) {
			// invoked for auto sync, so add a Stop Sync option
			menu.add (0, 0, 0, R.string.menu_stop_sync)
				.setIcon (android.R.drawable.ic_menu_close_clear_cancel)
				.setOnMenuItemClickListener (new MenuItem.OnMenuItemClickListener () {
				public boolean onMenuItemClick (MenuItem item) {
					// Asks the service to stop auto sync, then closes this screen.
					startService (new Intent ("com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC"));
					finish ();
					return true;
				}
			});
		}
		return true;
	}
	
	@Override
	protected void onPause () {
		super.onPause ();
		overlay.stop ();
	}

	@Override
	protected void onDestroy () {
		// The listener is dropped at destroy, so it stays attached across pause and resume
		// and is never left registered once this activity is gone.
		DownloadQueueManager.getInstance ().removeListener (transferListener);
		super.onDestroy ();
	}

	/*
	 * Items are ordered by their TransferStatus toString value.
	 */
	public void insertSorted(TransferStatus newTS) {
		// Counted before inserting; every caller inserts only a transfer not already in the list.
		if (isInProgress (newTS)) {
			setRemainingCount (remainingCount + 1);
		}
		for (int i=0; i < adapter.getCount (); i++) {
			TransferStatus ts = adapter.getItem (i);
			// The new item goes before the first row whose text is equal or greater; for example,
			// with rows "a" and "c", inserting "b" lands at index 1, and "d" falls through to the
			// end.
			if (ts.toString ().compareTo (newTS.toString ()) >= 0) {
				adapter.insert(newTS, i);
				return;
			}
		}
		adapter.insert(newTS, adapter.getCount ());
	}

	private boolean isInProgress (TransferStatus transferStatus) {
		boolean canceled = transferStatus.getCanceled ();
		boolean hasError = (transferStatus.getErrorCode () != 0);
		// For example, progress 50, not canceled, error 0 is in progress; progress 100 or any
		// nonzero error is not.
		return (transferStatus.getProgress() < PROGRESS_COMPLETED) && !canceled && !hasError;
	}

	protected boolean isAllowCancel (TransferStatus transferStatus) {
		return isInProgress (transferStatus);
	}

	private void setStatusProgress (TransferStatus target, int progress) {
		// The list's own object is updated by ID, since an event may carry a different
		// TransferStatus instance for the same transfer.
		TransferStatus listStatus = getTransferInList (target);
		if (listStatus != null) {
			listStatus.setProgress (progress);
		}
	}
	
	private void setStatusError (TransferStatus target, long errorCode) {
		TransferStatus listStatus = getTransferInList (target);
		if (listStatus != null) {
			listStatus.setErrorCode (errorCode);
		}
	}

	private TransferStatus getTransferInList (TransferStatus newTS) {
		return getTransferInList (newTS.getID ());
	}
	
	/**
	 * Linear search that returns the first row with a matching ID, or null when there is none.
	 */
	private TransferStatus getTransferInList (String id) {
		for (int i=0; i < adapter.getCount (); i++) {
			TransferStatus ts = adapter.getItem (i);
			if (ts.getID ().equals (id)) {
				return ts;
			}
		}
		return null;
	}
	
	protected int getRemainingCount () {
		return remainingCount;
	}
	
	private void setRemainingCount (int count) {
		// Negative values are ignored, so a completion for a row that was never counted cannot
		// push the count below zero.
		if (count >= 0) {
			remainingCount = count;
			onChangeRemainingCount ();
		}
	}
	
	protected void setStatusText (String text) {
		statusText.setText (text);	
	}
	
	private void showToast (String message, int duration) {
		Toast tst = Toast.makeText (this, message, duration);
		tst.show ();
	}
	
	private void setupTransferListener () {
		transferListener = new BasicDownloadQueueManagerListener () {
			// Each callback posts its work to the UI thread, because the adapter and views must
			// only be changed there.
			public void currentTransferStatus (final TransferStatus status) {
				runOnUiThread (new Runnable () {
					public void run () {
						if (acceptTransfer (status)) {
							if (getTransferInList (status) == null) {
								insertSorted (status);
							}
							setStatusProgress (status, status.getProgress());
							adapter.notifyDataSetChanged ();
						}
					}
				});
			}
			
			public void transferCompleted (final TransferStatus status) {
				runOnUiThread (new Runnable () {
					public void run () {
						if (acceptTransfer (status)) {
							if (getTransferInList (status) == null) {
								insertSorted (status);
							}
							// Completion forces progress to 100 and error to 0 on the list entry
							// whatever the event carried.
							setStatusProgress (status, PROGRESS_COMPLETED);
							setStatusError (status, 0);
							setRemainingCount (remainingCount - 1);
							adapter.notifyDataSetChanged ();
						}
					}
				});
			}
			
			public void transferError (final TransferStatus status) {
				runOnUiThread (new Runnable () {
					public void run () {
						if (acceptTransfer (status)) {
							TransferStatus listStatus = getTransferInList (status);
							if (listStatus == null) {
								insertSorted (status);
								listStatus = status;
							}
							
							// Checked on the list entry before its error is set, so a row already
							// done, canceled or failed is not subtracted a second time.
							if (isInProgress (listStatus)) {
								setRemainingCount (remainingCount - 1);
							}
							setStatusProgress (status, 0);
							// A zero code is replaced with 1 so that isInProgress and
							// clearCompletedItems treat the row as failed; for example an error
							// event carrying code 0 stores 1.
							long errorCode =
								(status.getErrorCode () != 0) ? status.getErrorCode() : 1;
							setStatusError (status, errorCode);
							adapter.notifyDataSetChanged ();
							// error code reported for a canceled transfer
							if (errorCode == -11692L) {
								String msg = getString (R.string.FileTransferStatus_toast_canceled);
								msg = MessageFormat.format (msg, status.toString ());
								showToast (msg, Toast.LENGTH_SHORT);
							}
						}
					}
				});
			}
			
			public void transferStarted (final TransferStatus status) {
				runOnUiThread (new Runnable () {
					public void run () {
						// A started event only adds the row; progress arrives later through
						// currentTransferStatus.
						if (acceptTransfer (status)) {
							if (getTransferInList (status) == null) {
								insertSorted (status);
							}
						}
					}
				});
			}
		};
	}
}
