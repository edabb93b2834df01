/*
 * Disables public web links on records, reusing the one-at-a-time chain from DeleteRecordHandler
 * but saving the object instead of soft-deleting it. nextStep turns the link off in the datastore
 * object and saves it. A record whose disable returns false or throws is marked failed, and the
 * next record is tried at once without any request. After each successful save, the record's
 * synced folder is linked again on the UI thread before the next step. The optional success
 * callback runs only when a single record was handled without failure.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;

class DisableWebLinkHandler extends DeleteRecordHandler {

    /**
     * Set through addExtra("success_callback", Runnable) and null otherwise, which skips the
     * callback.
     */
    private Runnable successCallback;

	public DisableWebLinkHandler(FragmentActivity act) {
		super(act);
	}

	@Override
	public void execute() {
		int titleId;
		int messageId;
		int buttonId;
		// Only the texts differ by count; both buttons go to the inherited onClick, so only
		// confirming starts nextStep.
		if(array.size() == 1)
		{
			titleId = R.string.DisableWLHandler_TitleOne;
			messageId = R.string.DisableWLHandler_MessageOne;
			buttonId = R.string.DisableWLHandler_ButtonOne;
		}
		else
		{
			titleId = R.string.DisableWLHandler_TitleMany;
			messageId = R.string.DisableWLHandler_MessageMany;
			buttonId = R.string.DisableWLHandler_ButtonMany;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(titleId);
		builder.setMessage(messageId);
		builder.setPositiveButton(buttonId, this);
		builder.setNegativeButton(R.string.cancel, this);
		builder.create().show();
	}

    @Override
    public void addExtra(String name, Object extra) {
        if (name.equals("success_callback") && extra instanceof Runnable) {
            this.successCallback = (Runnable)extra;
        }
    }


    @Override
	public void sendSaveObjectResponse(Record record) {
		TestBridge.onFlurryEvent("DisablePublicLink");
		// Unlike the delete handler, no local files or offline data are touched here.
		nextStepUi(record);
	}
	
	@Override
	public void sendError(long errorCode) {
		BBRecord rec = array.get(helper.getIndex());
		Logger.getInstance().error("DisableWebLinkHanlder.error = " + errorCode +
				" while disabling " + rec.getPath() + "(" + rec + ")");
		failed.add(rec);
		// Passing null skips the relink in nextStepUi.
		nextStepUi(null);
	}
	
	@Override
	protected void nextStepUi(Record record) {
		// Execute nextStep method on UI thread
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only successful saves pass a record, so failed records are not relinked.
				if(record != null) {
					BBRecord wrapper = BBRecord.getWrapperForRecord(record);
					SyncUtil.linkSyncedFolder(SyncHandler.toEvent(wrapper));
				}
				nextStep();
			}
		});
	}

	/*
		 * Continue disabling after finishing step 
		 */
	@Override
	protected void nextStep() {
		if (!helper.isCanceled() && helper.nextStep()) {
			BBRecord rec = array.get(helper.getIndex());
			DatastoreObjectRecord dR = rec.getDatastoreObject();
			boolean disableMetadata = false;
			try {
				disableMetadata = dR.disableWebLink(SessionManager.getUserId());
			} catch (RecordException e) {
				Logger.getInstance().error("DisableWebLinkHandler, exception ", e);
			}
			// A false result, whether returned or left in place by an exception, marks the record
			// failed, and the recursive call goes straight on to the next record on the same
			// thread.
			if(!disableMetadata) {
				failed.add(rec);
				nextStep();
				return;
			}
			SessionManager.getInstance().getSession().saveObject(dR, this);
		} else {
			String message = "";
            Runnable call = null;
			if(array.size() == 1) {
				if(this.failed.size() > 0) {
					message = MessageFormat.format(act.getString(R.string.DisableWLHandler_FailDisable1), array.get(0));
				}else{
					message = MessageFormat.format(act.getString(R.string.DisableWLHandler_SuccessDisable1), array.get(0));
                    call = successCallback;
				}
			} else {
				if(array.size()-failed.size() > 0) {
					message =  MessageFormat.format(act.getString(R.string.DisableWLHandler_SuccessDisableMany), 
	                        helper.getIndex()-failed.size()); 
				}
				if (failed.size() > 0) {
					message += MessageFormat.format(act.getString(R.string.DisableWLHandler_FailDisableMany), failed.size());
				}
			}
			// The toast is shown directly, since this nextStep is reached from onClick, from the
			// UI-thread post in nextStepUi, or recursively from itself.
			Toast.makeText(act, message, Toast.LENGTH_LONG).show();
            // With more than one record the callback never runs, even when every record succeeds.
            if(call != null) {
                call.run();
            }
		}
	}
}
