/*
 * Confirms deletion of a single contact. If the user accepts, it asks the session to remove the
 * contact's path, with this object as listener. Either response callback records a state and posts
 * this object to the UI thread. There, run shows an error alert, or a success toast followed by
 * the optional callback passed as the "success_callback" extra. addElement must come before
 * execute.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.sugarsync.R;

import java.text.MessageFormat;

class RemoveContactHandler extends BasicVolumeListener implements ElementHandlerFactory.ElementHandler, Runnable {

	private static final int NOTIFY_ERROR_STATE = 0;
	private static final int NOTIFY_SUCCESS_STATE = 1;
	private BBContactRecord contact;
	private Activity activity;
	/**
	 * Starts at -1, which matches neither case, so run does nothing before a response.
	 */
	private int state;
	private Runnable successCall;

	public RemoveContactHandler(Activity activity) {
		this.activity = activity;
		contact = null;
		state = -1;
		successCall = null;
	}
	
	@Override
	public void execute() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		String templated = activity.getString(R.string.ContactInfo_DeleteContactTitle);
		// Uses the first name unless it is blank after trimming, in which case contact.toString()
		// is used.
		dialog.setTitle(MessageFormat.format(templated, TextUtils.isEmpty(contact.getFirstName().trim())?contact.toString():contact.getFirstName()));
		dialog.setMessage(R.string.ContactInfo_DeleteContactMessage);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Both buttons share this listener; only the positive one sends the request.
				if(which == DialogInterface.BUTTON_POSITIVE) {
					executeRequest();
				}
			}
		};
		dialog.setPositiveButton(R.string.menu_delete, listener);
		dialog.setNegativeButton(R.string.cancel, listener);
		dialog.create().show();
	}
	
	private void executeRequest() {
		SessionManager.getInstance().getSession().removeObject(contact.getPath(), this);
	}

	@Override
	public void addElement(Object elem) {
		// Holds one contact; a second call throws.
		if(contact != null) {
			throw new RuntimeException("RemoveContactHandler - folder alredy has been set");
		}
		contact = (BBContactRecord)elem;
	}
	
	@Override
	public void addExtra(String key, Object value) {
		// Other keys and non-Runnable values are ignored.
		if("success_callback".equals(key) && value instanceof Runnable) {
			successCall = (Runnable)value;
		}
	}
	
	@Override
	public void sendError(long errorCode) {
		Logger.getInstance().error("RemoveContactHandler receive error during the request:" + errorCode);
		// The state is set before posting, because run reads it later on the UI thread.
		state = NOTIFY_ERROR_STATE;
		activity.runOnUiThread(this);
	}
	
	@Override
	public void sendRemoveObjectResponse() {
		state = NOTIFY_SUCCESS_STATE;
		activity.runOnUiThread(this);
	}
	
	@Override
	public void run() {
		switch(state) {
			case NOTIFY_ERROR_STATE: {
				MiscUtil.showSimpleOKAlertDialog(activity, activity.getString(R.string.fatal_query_error));
				break;
			}
			case NOTIFY_SUCCESS_STATE: {
				TestBridge.onFlurryEvent("DeleteContact");
				Toast.makeText(activity, R.string.ContactInfo_RemoveSuccess, Toast.LENGTH_LONG).show();
				if(successCall != null) {
					successCall.run();
				}
				break;
			}
		}
	}
}
