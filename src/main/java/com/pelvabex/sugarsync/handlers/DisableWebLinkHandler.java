package com.pelvabex.sugarsync.handlers;

import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.sync.SyncEvents;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.net.objects.WebLink;
import app.tables.Record;
import app.tables.RecordException;

import java.text.MessageFormat;

/**
 * Handles disabling of public links.
 */
class DisableWebLinkHandler extends DeleteRecordHandler {

	/**
	 * Runs only after a single link was disabled successfully, and not for batches.
	 */
	private Runnable successCallback;
	
	DisableWebLinkHandler(androidx.fragment.app.FragmentActivity activity) {
		super(activity);
	}

	@Override
	public void start4() {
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
		dialog.setPositiveButton(buttonId);
		dialog.setNegativeButton(R.string.cancel);
		dialog.setRequestCode(2353);
		dialog.show( activity.getSupportFragmentManager(), "confirm_dialog" );
		FragmentCallbackController.register(this, activity.getSupportFragmentManager());
	}

	@Override
	public void onError(long error) {
		ChangeEvent item = records.get(queue.getCurrentProgress());
		Logger.getInstance().info("DisableWebLinkHanlder.error = " + error + " while disabling " + 
			item.getDsid() + "(" + item + ")" );
		failedRecords.add(item);
		notifyResult(null);
	}

	@Override
	public void setParameter(String key, Object value) {
		if (key.equals("success_callback")) {
			if (value instanceof Runnable) {
				successCallback = (Runnable)value;
			}
		}
	}

	@Override
	public void onResult(Record record) {
		Analytics.logEvent("DisablePublicLink");
		notifyResult(record);
	}

	@Override
	protected void showResult() {
		String result = null;
		Runnable callback = null;
		// The link is disabled locally and then submitted; only the submit reply re-enters through
		// onResult or onError.
		if (! queue.isCancelled() && queue.advance()) {
			ChangeEvent item = records.get(queue.getCurrentProgress());
			WebLink link = item.getWebLink();
			boolean success = false;
			try {
				success = link.disable(AppSession.getCurrent());
			} catch (RecordException e) {
				Logger.getInstance().error("DisableWebLinkHandler, exception ", e);
			}
			// On local failure, recurses straight to the next item without a server round trip; a
			// long run of failures deepens the stack by one frame each.
			if (!success) {
				failedRecords.add(item);
				showResult();
			} else {
				AppSession.getSession().getAccount().submit(link, this);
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
		
		// Shown directly, since notifyResult already posts this method to the UI thread.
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
				// Null means an error reply, where there is no changed record to broadcast.
				if (record != null) {
					// Notify listeners about the changed record
					SyncEvents.notifyChanged(ChangeEvent.fromRecord(record));
				}
				showResult();
            }
        });
	}
}
