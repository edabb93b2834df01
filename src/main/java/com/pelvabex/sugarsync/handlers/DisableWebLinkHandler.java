/*
 * Disables public links on a batch of items by reusing DeleteRecordHandler's queue, confirmation
 * flow and dialog-result handling, overriding only the wording and the per-item work. showResult
 * disables each link locally, submits it, and waits for onObjectSaved or onFailure. Both of those
 * go through notifyResult, which posts the next showResult on the UI thread. An optional
 * success_callback runnable runs only when a single record succeeds.
 */
package com.pelvabex.sugarsync.handlers;

import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.datastore.model.DatastoreObject;
import app.mobile.sync.SyncRegistry;
import app.tables.Record;
import app.tables.RecordException;

import java.text.MessageFormat;

/**
 * Handles disabling of public links.
 */
class DisableWebLinkHandler extends DeleteRecordHandler {

	private Runnable successCallback;
	
	DisableWebLinkHandler(androidx.fragment.app.FragmentActivity activity) {
		super(activity);
	}

	@Override
	public void start() {
		int titleId;
		int messageId;
		int buttonId;
		
		if (records.size() == 1) {
			titleId = R.string.DisableWLHandler_TitleOne;
			messageId = R.string.DisableWLHandler_MessageOne;
			buttonId = R.string.DisableWLHandler_ButtonOne;
		} else {
			titleId = R.string.DisableWLHandler_TitleMany;
			messageId = R.string.DisableWLHandler_MessageMany;
			buttonId = R.string.DisableWLHandler_ButtonMany;
		}
		
		GeneralDialogFragment dialog = new GeneralDialogFragment();
		dialog.setTitle(AndroidApp.getString(titleId));
		dialog.setMessage(AndroidApp.getString(messageId));
		dialog.setPosButton(buttonId);
		dialog.setNegButton(R.string.cancel);
		// Same id as the parent's dialog, so the inherited onDialogResult starts the run on the
		// positive button.
		dialog.setDialogId(2353);
		dialog.show( activity.getSupportFragmentManager(), "confirm_dialog" );
		FragmentCallbackController.register(this, activity.getSupportFragmentManager());
	}

	@Override
	public void onFailure(long error) {
		ChangeEvent item = records.get(queue.getCurrentProgress());
		Logger.getInstance().info("DisableWebLinkHanlder.error = " + error + " while disabling " + 
			item.getDsid() + "(" + item + ")" );
		failedRecords.add(item);
		notifyResult(null);
	}

	@Override
	public void setParameter(String key, Object value) {
		// Only a Runnable under "success_callback" is kept; other keys and value types are
		// ignored, and a null key throws NullPointerException.
		if (key.equals("success_callback")) {
			if (value instanceof Runnable) {
				successCallback = (Runnable)value;
			}
		}
	}

	@Override
	public void onObjectSaved(Record record) {
		// Unlike a deletion, success needs no local file or database cleanup before moving on.
		Analytics.logEvent("DisablePublicLink");
		notifyResult(record);
	}

	@Override
	protected void showResult() {
		String result = null;
		Runnable callback = null;
		// The link is disabled locally and then submitted; only the submit reply re-enters through
		// onObjectSaved or onFailure.
		if (! queue.isCancelled() && queue.advance()) {
			ChangeEvent item = records.get(queue.getCurrentProgress());
			DatastoreObject link = item.getItem();
			boolean success = false;
			try {
				success = link.disableWebLink(AppSession.getUserId());
			} catch (RecordException e) {
				Logger.getInstance().error("DisableWebLinkHandler, exception ", e);
			}
			// A local failure is counted and showResult is called directly to try the next item
			// without a server round trip, so consecutive failures recurse within one call.
			if (!success) {
				failedRecords.add(item);
				showResult();
			} else {
				AppSession.getInstance().getService().handleMessage(link, this);
			}
			return;

		} else {
			if (records.size() == 1) {
				if (failedRecords.size() > 0) {
					result = MessageFormat.format(
							activity.getString(R.string.DisableWLHandler_FailDisable1), 
							records.get(0));
				} else {
					result = MessageFormat.format(
							activity.getString(R.string.DisableWLHandler_SuccessDisable1), 
							records.get(0));
					
					// The callback is picked only in this single-success branch; batch runs never
					// run it.
					callback = successCallback;
				}
			} else {
				int successCount = records.size() - failedRecords.size();
				result = "";
				if (successCount > 0) {
					result += MessageFormat.format(
							activity.getString(R.string.DisableWLHandler_SuccessDisableMany), 
							queue.getCurrentProgress() - failedRecords.size());
				}
				if (failedRecords.size() > 0) {
					result += MessageFormat.format(
							activity.getString(R.string.DisableWLHandler_FailDisableMany), 
							failedRecords.size());
				}
			}
		}
		
		// The toast is shown directly here, and the callback, if any, runs after it.
		Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
		if(callback != null)
			callback.run();
	}

	@Override
	protected void notifyResult(final Record record) {
		activity.runOnUiThread(new Runnable()
        {
			@Override
            public void run()
            {
				// onFailure passes null, so only a saved record triggers notifyError with code 2
				// for its dsid.
				if (record != null) {
					// Notify listeners about the changed record
					SyncRegistry.getInstance().notifyError(2, ChangeEvent.fromRecord(record).getDsid());
				}
				showResult();
            }
        });
	}
}
