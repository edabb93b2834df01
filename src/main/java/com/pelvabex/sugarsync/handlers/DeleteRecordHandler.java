/*
 * Deletes a batch of ChangeEvent records one at a time after the user confirms. addItem fills
 * records, then start shows a confirmation dialog and registers this object for its result. The
 * positive button makes onDialogResult call showResult, which sends the first deletion. Each
 * server reply lands in onObjectSaved or onFailure, which clean up or record the failure and then
 * repost showResult on the UI thread through notifyResult, so the next item is sent. The queue's
 * current progress is the index that ties each reply back to its item in records.
 */
package com.pelvabex.sugarsync.handlers;

import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.mobile.sync.SyncRegistry;
import app.storage.uri.UriFile;
import app.log.Logger;
import app.datastore.model.DatastoreObject;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import app.tables.RecordException;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Handles deletion of files and folders.
 */
class DeleteRecordHandler extends NoOpResultListener implements HandlerFactory.ActionHandler, FragmentCallbackController.FragmentCallback {
	protected androidx.fragment.app.FragmentActivity activity;
	protected ArrayList<ChangeEvent> records;
	protected ArrayList<ChangeEvent> failedRecords;
	
	ArrayProgressSource queue;
	
	DeleteRecordHandler(androidx.fragment.app.FragmentActivity activity) {
		this.activity = activity;
		records = new ArrayList<ChangeEvent>();
		failedRecords = new ArrayList<ChangeEvent>();
		// The queue walks the same list that addItem fills, so items must all be added before
		// start() runs.
		queue = new ArrayProgressSource(records, activity);
	}

	@Override
	public boolean isActive() {
		return true;
	}
	
	@Override
	public void setParameter(String key, Object value) {
		// Do nothing
	}

	@Override
	public void setActivity(androidx.fragment.app.FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void addItem(Object item) {
		if(!(item instanceof ChangeEvent)) {
			throw new RuntimeException("Element type isn't supported.");
		}
		records.add((ChangeEvent)item);
	}

	/**
	 * Each call deletes the next queued record and returns; the server reply comes back through
	 * onObjectSaved or onFailure, which call this again via notifyResult. Only when the queue is
	 * cancelled or exhausted does it build the summary toast.
	 */
	protected void showResult() {
		String result = null;
		
		if (! queue.isCancelled() && queue.advance()) {
			
			// The current progress indexes records, so onObjectSaved and onFailure read the same item
			// this call sent off.
			ChangeEvent item = records.get(queue.getCurrentProgress());
			DatastoreObject link = item.getItem();

			// A web-linked item has its link disabled before deletion; if that throws, the error
			// is logged and the deletion still goes ahead.
			if (item.isWebLinked()) {
				try {
					link.disableWebLink(AppSession.getUserId());
				} catch (RecordException e) {
					Logger.getInstance().error("Fail to disable web link for record, exception:", e);
				}
			}
			ResponseCodes.moveToDeleted(item, this, true);
			// Returning here skips the toast; nothing is shown until a later call finds no more
			// items.
			return;

		} else {
			if (records.size() == 1) {
				if (failedRecords.size() > 0) {
					result = MessageFormat.format(
							activity.getString(R.string.DeleteHandler_FailDelete1), 
							records.get(0));
				} else {
					result = MessageFormat.format(
							activity.getString(R.string.DeleteHandler_SuccessDelete1), 
							records.get(0));
				}
			} else {
				// For a batch, success and failure messages are concatenated: with 3 records and 1
				// failure, successCount is 2, so both parts are appended; with none failed only
				// the success part is.
				int successCount = records.size() - failedRecords.size();
				result = "";
				if (successCount > 0) {
					result += MessageFormat.format(
							activity.getString(R.string.DeleteHandler_SuccessDeleteMany), 
							queue.getCurrentProgress() - failedRecords.size());
				}
				if (failedRecords.size() > 0) {
					result += MessageFormat.format(
							activity.getString(R.string.DeleteHandler_FailDeleteMany), 
							failedRecords.size());
				}
			}
		}
		
		final String message = result;
		
		activity.runOnUiThread( new Runnable() {
			public void run() {
				Toast.makeText( activity, message, Toast.LENGTH_LONG ).show();
			}
		} );
	}
	
	/**
	 * Reposts showResult on the UI thread so the next item is sent from there;
	 * DisableWebLinkHandler overrides this to also act on the record.
	 */
	protected void notifyResult(final Record record) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				showResult();
			}
		});
	}
	
	@Override
	public void start() {
		int titleId;
		int messageId;
		
		GeneralDialogFragment dialog = new GeneralDialogFragment();
		
		if (records.size() == 1) {
			if (records.get(0).isFolder()) {
				titleId = R.string.DeleteHandler_Title_folder;
				messageId = R.string.DeleteHandler_Message_folder;
			} else {
				titleId = R.string.DeleteHandler_Title_file;
				messageId = R.string.DeleteHandler_Message_file;
			}
		} else {
			titleId = R.string.DeleteHandler_Title;
			messageId = R.string.DeleteHandler_MessageRecords;
		}
		dialog.setTitle(AndroidApp.getString(titleId));
		dialog.setMessage(AndroidApp.getString(messageId));
		dialog.setPosButton(R.string.menu_delete);
		dialog.setNegButton(R.string.cancel);
		// This id must match the one onDialogResult checks, or the button press is not handled by
		// this handler.
		dialog.setDialogId(2353);
		dialog.show( activity.getSupportFragmentManager(), "confirm_dialog" );
		FragmentCallbackController.register(this, activity.getSupportFragmentManager());
	}
	
	@Override
	public boolean onDialogResult( String action, FragmentCallbackController controller ) {
		// Only this dialog's positive and negative actions are handled; anything else returns
		// false and is left alone.
		if (!action.equals("GeneralDialogFragment.Positive_action") && 
			!action.equals("GeneralDialogFragment.Negative_action")) {
			return false;
		}
		
		int code = controller.getResults().getInt("id");
		if (code == 2353) {
			// The callback is removed on either button, so this handler stops receiving dialog
			// results after the first answer.
			controller.removeCallback(this);
			if (action.equals("GeneralDialogFragment.Positive_action")) {
				activity = controller.getActivity();
				showResult();
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public void onFailure(long error) {
		// The current progress still points at the item whose request failed, because showResult
		// has not advanced yet.
		ChangeEvent item = records.get(queue.getCurrentProgress());
		Logger.getInstance().info("DeleteRecordHanlder.error = " + error + " while delete " + 
								  item.getDsid() + "(" + item + ")" );
		failedRecords.add(item);
		notifyResult(null);
	}
	
	@Override
	public void onObjectSaved(final Record record) {
		ChangeEvent item = records.get(queue.getCurrentProgress());
		OfflineDatabase ofl = OfflineDatabase.getInstance();
		
		try {
			String path = OfflineDatabase.getInstance().getFilePathByDsid(item.getDsid());
			if(path != null) {
				/*
				 * record has been removed from server.
				 * Its local copy and database entry should be deleted.
				 */
				UriFile uri = new UriFile(path, false);
				
				// The local file is deleted unless the item is a folder the database reports as
				// detached; the database entry is deleted in both cases.
				if(!item.isFolder() || !ofl.isDetached(uri))
					uri.delete(true);
				ofl.editByFilePath(path).delete();
				SyncRegistry.getInstance().notifyError(1, item.getDsid());
			}
		} catch (DatabaseException e) {
			// A database error is logged and the run continues, so the queue still advances to the
			// next item.
			Logger.getInstance().error("DeleteRecordHandler exception", e);
		}
		
		ChangeEvent event = ChangeEvent.fromRecord(record);
		if (event instanceof FolderItem) {
			FolderItem folder = (FolderItem)event;
			// When the deleted record is a root folder in the sync root, a ShareRequestHandler is
			// started silently for it through HandlerFactory control 220.
			if (folder.isRootFolder() && folder.isInSyncRoot()) {
				HandlerFactory.ActionHandler handler = HandlerFactory.createHandler(activity, 220);
				handler.addItem(event);
				handler.setParameter("silent", null);
				handler.start();
			}
		}
		Analytics.logEvent("DeleteFileFolder");
		notifyResult(record);
	}
}
