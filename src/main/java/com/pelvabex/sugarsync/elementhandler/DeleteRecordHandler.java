/*
 * Soft-deletes remote records one at a time after a confirmation dialog, then removes their local
 * copies and offline data. Confirming calls nextStep, which sends one softDelete request with this
 * object as its listener. The success or error callback then posts nextStep to the UI thread, so
 * requests are chained and never overlap. array holds the records in order, helper tracks the
 * current index and cancellation, and failed collects records whose request returned an error.
 * When no step is left, a toast sums up successes and failures.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

class DeleteRecordHandler extends BasicVolumeListener implements ElementHandlerFactory.ElementHandler,
                                                       DialogInterface.OnClickListener{
	
	
	protected FragmentActivity act;
	protected ArrayList<BBRecord> array;
	/**
	 * Records whose request returned an error; the end-of-run summary counts them and uses them to
	 * pick the failure text.
	 */
	protected ArrayList<BBRecord> failed;
	/**
	 * Both callbacks read getIndex() to learn which record of array the response belongs to.
	 */
	protected ProgressInterfaceHelper helper;

	public DeleteRecordHandler(FragmentActivity act) {
		this.act = act;
		this.array = new ArrayList<BBRecord>();
		this.failed = new ArrayList<BBRecord>();
		helper = new ProgressInterfaceHelper(this.array,act);
	}

	/**
	 * Adds the element to the internal array.
	 * 
	 * @param element
	 * @throws RuntimeException
	 *             if type of element isn't BBRecord.
	 */
	@Override
	public void addElement(Object element) {
		if(element instanceof BBRecord) { 
			array.add((BBRecord)element);
		} else {
			// An element that is not a BBRecord is rejected with an unchecked exception rather
			// than skipped.
			throw new RuntimeException("Element type isn't supported.");
		}
	}


	@Override
	public void execute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		int headerId = R.string.DeleteHandler_Title;
		int bodyId =  R.string.DeleteHandler_MessageRecords;
		// Only a single record gets a file- or folder-specific title and message; every other
		// count uses the generic records text.
		if(array.size() == 1) {
			BBRecord rec = array.get(0);
			if(rec.isFolder()) {
				headerId =  R.string.DeleteHandler_Title_folder;
				bodyId =  R.string.DeleteHandler_Message_folder;
			} else {
				headerId =  R.string.DeleteHandler_Title_file;
				bodyId = R.string.DeleteHandler_Message_file;
			}
		}

		builder.setTitle(headerId);
		builder.setMessage(bodyId);
		
        // This object listens to both buttons, and onClick tells them apart by which.
        builder.setPositiveButton(R.string.menu_delete, this);
        builder.setNegativeButton(R.string.cancel, this);
		builder.create().show();
	}

	@Override
	public void addExtra(String name, Object extra) {
		// none
	}
	
	// DialogInterface.OnClickListener overriding
	public void onClick(android.content.DialogInterface dialog, int which) {
		// Only the positive button starts the chain; either button dismisses the dialog.
		if(which == DialogInterface.BUTTON_POSITIVE){
			nextStep();
		} 
		dialog.dismiss();
	}
	
	@Override
	public void sendSaveObjectResponse(Record record) {
		BBRecord rec = array.get(helper.getIndex());
		DBManager manager = DBManager.getInstance();
		try {
			
			// The local path is looked up from the record's remote path; null means there is no
			// local copy, so only the remote delete applies.
			String filePath = DBManager.getInstance().queryForPath(rec.getPath());
			if (filePath != null) {				
				File syncFile = new File(filePath);
				if(rec.isFolder()) {
					// A root element keeps its folder on disk, but its offline data is still
					// cleared.
					if(!manager.isRootElement(filePath)) {
						MiscUtil.deleteFolder(syncFile, true);
					}
                    manager.deleteAllOfflineDataForFolder(filePath);
				} else {
					MiscUtil.deleteFile(syncFile, true);
                    manager.deleteOfflineDataForPath(filePath);
				}
				//send signal for update UI
				DownloadQueueManager.getInstance().sendEventToListeners(1, rec.getPath());
			}
		} catch (DBException e) {
			Logger.getInstance().error("DeleteRecordHandler exception", e);
		}
		
		BBRecord updatedRecord = BBRecord.getWrapperForRecord(record);
		// A deleted folder that is owned and shared is also unshared, silently, by the unshare
		// handler.
		if(updatedRecord != null && updatedRecord instanceof BBFolderRecord
			&& updatedRecord.isOwned() && ((BBFolderRecord)updatedRecord).isShared()) {
			
			ElementHandlerFactory.ElementHandler handler = ElementHandlerFactory.createImpl(act,ElementHandlerFactory.UNSHARE_CONTROL);
			handler.addElement(updatedRecord);
			handler.addExtra("silent", null);
			handler.execute();
		}
		TestBridge.onFlurryEvent("DeleteFileFolder");	
		// The chain moves on even when local cleanup hit a DBException, since the remote delete
		// has already succeeded.
		nextStepUi(record);
	}
	
	@Override
	public void sendError(long errorCode) {
		BBRecord rec = array.get(helper.getIndex());
		Logger.getInstance().error("DeleteRecordHanlder.error = " + errorCode + 
						" while delete " + rec.getPath() + "(" + rec + ")");
		// The failed record is kept for the summary, and the chain continues with the next record.
		failed.add(rec);
		nextStepUi(null);
	}
	
	/**
	 * The record argument is unused here; DisableWebLinkHandler overrides this method to act on
	 * it.
	 */
	protected void nextStepUi(Record record) {
		// Execute nextStep method on UI thread
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nextStep();
			}
		});
	}
	
	/*
	 * Continue delete after finishing step 
	 */
	protected void nextStep() {
		if (!helper.isCanceled() && helper.nextStep()) {
			BBRecord rec = array.get(helper.getIndex());

			// Disable public link if it is enabled
			DatastoreObjectRecord dR = rec.getDatastoreObject();
			// An enabled public link is disabled before deleting; a RecordException is only logged
			// and the delete still goes ahead.
			if(rec.isWebLink()){
				try {
					dR.disableWebLink(SessionManager.getUserId());
				} catch (RecordException e) {
					Logger.getInstance().error("Fail to disable web link for record, exception:", e);
				}
			}
			// The response arrives through sendSaveObjectResponse or sendError, and both continue
			// the chain.
			dR.softDelete(SessionManager.getInstance().getSession(), this);
		} else {
			
			String message = "";
			if(array.size() == 1) {
				if(this.failed.size() > 0) {
					message = MessageFormat.format(act.getString(R.string.DeleteHandler_FailDelete1), array.get(0));
				}else{
					message = MessageFormat.format(act.getString(R.string.DeleteHandler_SuccessDelete1), array.get(0));
				}
			} else {
				// The success count is helper.getIndex() minus the failures: if getIndex() is 5
				// and two records failed, the text shows 3. The failure text is then appended, so
				// both parts form one message.
				if(array.size()-failed.size() > 0) {
					message =  MessageFormat.format(act.getString(R.string.DeleteHandler_SuccessDeleteMany), 
							                        helper.getIndex()-failed.size()); 
				}
				if (failed.size() > 0) {
					message += MessageFormat.format(act.getString(R.string.DeleteHandler_FailDeleteMany), failed.size());
				}
			}
			
			final String fMessage = message;
			
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(act, fMessage, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
	
	

}
