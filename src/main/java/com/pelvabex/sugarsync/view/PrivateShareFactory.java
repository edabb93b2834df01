/*
 * Builds the logic behind three email screens: sending a file, sharing a folder and sharing an
 * album, chosen by an int in createImpl. The three classes form a chain, folder extending file and
 * album extending folder, and each replaces the validation, the request and the message strings.
 * initLayout wires the views; the send button validates the To field, shows a progress dialog that
 * cannot be cancelled, and starts a thread whose SendWorker binds the service and sends the
 * request. The worker stores its outcome and reports it through SendWorkerListener, which shows
 * the result on the UI thread and closes the activity after a delay.
 */
package com.pelvabex.sugarsync.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.util.ShareUtil;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.ContactsEngineFactory;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PrivateShareFactory {
	public static final int SEND_FILE = 0;
	public static final int SHARE_FOLDER = 1;
	public static final int SHARE_ALBUM = 2;
	
	/**
	 * Returns null for any type other than the three constants.
	 */
	public static PrivateShare createImpl (int type, BBRecord recForShare) {
		PrivateShare sfp = null;
		switch (type) {
		case SEND_FILE:
			sfp = new SendFilePrivate(recForShare);
			break;
		case SHARE_FOLDER:
			sfp = new ShareFolderPrivate(recForShare);
			break;
		case SHARE_ALBUM:
			sfp = new ShareAlbumPrivate(recForShare);
			break;
		}
		return sfp;
	}
	
	/**
	 * initLayout must run before anything else, because it sets the activity and the views that
	 * validation and sending read.
	 */
	public interface PrivateShare {
		void initLayout (View layout, Activity parent);
		boolean canGoBack ();
		void finish();
	}
	
	/**
	 * Holds the views and status strings set by initLayout, plus analytics event names that
	 * subclass constructors replace; each event name is set to null once it fires, so it fires at
	 * most once per instance.
	 */
	private static class SendFilePrivate implements PrivateShare, SendWorkerListener {
		protected View mainView;
		protected Button goButton;
		protected Activity parent;
		protected BBRecord rec;
		protected ContactsEngineFactory.ContactsEngine engine;
		protected String sendingStatus;
		protected String sendSuccess;
		protected String sendFail;
		protected SendWorker sendWorker;
		protected Vector<String> emailsList;
		private FaddedWindow faddedWindow;
		private String flurryPageViewEvent;
		private String flurrySendSuccessEvent;
		private String flurrySendFailEvent;
		
		/**
		 * Subclass constructors call the event setters after this one, so their names replace
		 * these defaults.
		 */
		public SendFilePrivate(BBRecord rec) {
			this.rec = rec;
			engine = ContactsEngineFactory.getContactsEngine();
			sendWorker = null;
			emailsList = null;
			setFlurrySendSuccessEvent("SendFile");
			setFlurrySendFailEvent("SendFileError");
			setFlurryPageViewEvent("SendFilePageView");
		}
		
		@Override
		public void initLayout(View layout, Activity parent) {
			mainView = layout;
			this.parent = parent;
			this.engine.setParent (parent);
			// These strings need the activity, so they are set here; subclasses overwrite them
			// after calling super.initLayout.
			sendingStatus = parent.getString(R.string.SendFile_sending);
			sendSuccess = MessageFormat.format(parent.getString(R.string.SendFile_sent), rec.toString());
			sendFail = parent.getString(R.string.SendFile_fail);
			goButton = (Button)layout.findViewById(R.id.SendButton);
			goButton.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					sendAction();
				}
			});
			setupToField();
			// A worker survives a new layout when this object is kept across activity recreation:
			// the dialog is shown again while the send runs, and registering replays an outcome
			// that is already known.
			if (sendWorker != null) {
				if (!sendWorker.sendDone()) {
					showProgressDialog ();
				}
				sendWorker.registerListener(this);
			}
			// Fires only on the first initLayout, since the name is cleared.
			if (flurryPageViewEvent != null) {
				TestBridge.onFlurryEvent(flurryPageViewEvent);
				flurryPageViewEvent = null;
			}
		}

		/**
		 * The contacts engine supplies the autocomplete adapter; picking a suggestion hides the
		 * keyboard and closes the drop-down.
		 */
		private void setupToField() {
			final AutoCompleteTextView toField = (AutoCompleteTextView) mainView.findViewById(R.id.ToField);
			engine.setupAdapter(toField, new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					hideSoftKeyboard();
					toField.dismissDropDown();
				}
			});
		}

		private void hideSoftKeyboard() {
			// The token is null while the button is not attached to a window, and then nothing is
			// hidden.
			if (goButton.getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) parent.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(goButton.getWindowToken(), 0);
			}
		}
		
		/**
		 * Each call makes a new dialog and replaces the previous reference.
		 */
		private void showProgressDialog () {
			faddedWindow = new FaddedWindow();
			faddedWindow.show();
		}

		/**
		 * The progress dialog, which later turns into the result message before delegateFinish
		 * closes it.
		 */
		private class FaddedWindow {
			private View layout;
			private android.app.AlertDialog dlg;
			
			public FaddedWindow () {
				layout = parent.getLayoutInflater().inflate(R.layout.sendfile_dialog, null);
				TextView tvMain = (TextView)layout.findViewById(R.id.text_main);			
				String template = parent.getString(R.string.SendFile_sending_progress);
				// The template gets the sending status as {0} and the record name as {1}.
				tvMain.setText(MessageFormat.format(template, sendingStatus, rec.toString()));			
			}
			
			/**
			 * Needs show to have run first, since dlg is only set there.
			 */
			public void dissmiss () {
				dlg.dismiss();
			}
			
			public void show () {
				hideSoftKeyboard();					
				AlertDialog.Builder bld = new AlertDialog.Builder(parent);
				bld.setCancelable(false);
				bld.setIcon(null);
				bld.setTitle(null);
				bld.setView(layout);				
				dlg = bld.create();
				dlg.show();
			}
			
			public boolean isShowing() {
				return (dlg != null) && dlg.isShowing();
			}
			
			/**
			 * Swaps in the result text and hides the spinner but leaves the dialog open.
			 */
			public void setFinish (boolean success) {
				TextView tvMain = (TextView)layout.findViewById(R.id.text_main);			
				tvMain.setText(success ? sendSuccess: sendFail);
				layout.findViewById(R.id.progress_main).setVisibility(View.INVISIBLE);
			}
		}
		
		/**
		 * sendStatus is null while the send is pending and TRUE or FALSE once it ends; sendDone
		 * reads it.
		 */
		private class SendWorker {
			private SendWorkerListener listener = null;
			private Boolean sendStatus = null;
			
			public SendWorker() {
			}
			
			public boolean sendDone () {
				return sendStatus != null;
			}
			
			/**
			 * Tells the listener if one is registered; the analytics event goes out even when none
			 * is.
			 */
			private void fireSendSuccess () {
				if (listener != null) {
					listener.sendSuccess();
				}
				if (flurrySendSuccessEvent != null) {
					TestBridge.onFlurryEvent(flurrySendSuccessEvent);
					flurrySendSuccessEvent = null;
				}
			}
			
			private void fireSendFailure () {
				if (listener != null) {
					listener.sendFailure();
				}
				if (flurrySendFailEvent != null) {
					TestBridge.onFlurryEvent(flurrySendFailEvent);
					flurrySendFailEvent = null;
				}
			}
			
			/**
			 * Registering after the send has ended delivers the stored outcome straight away, so a
			 * listener that arrives late still gets it.
			 */
			public void registerListener (SendWorkerListener swl) {
				listener = swl;
				if (sendStatus != null) {
					if (sendStatus.booleanValue()) {
						fireSendSuccess ();
					} else {
						fireSendFailure ();
					}
				}
			}
			
			public void unregisterListener() {
				listener = null;
			}
			
			/**
			 * Reads the message from the view, and an empty message is replaced by the default
			 * text with the username.
			 */
			public void doSend() {
				ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
					@Override
					public void run(ISugarSyncService service) {
						Session session = service.getSessionManager().getSession();
						String fileID = rec.getPath();
						String username = session.getUsername();
						String subject = MessageFormat.format(parent.getString(R.string.SendFile_subject), username);
						String msg = ((TextView)mainView.findViewById(R.id.MsgField)).getText().toString();
						if (msg.length() == 0) {
							msg = MessageFormat.format(parent.getString(R.string.SendFile_msg), username);
						}
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// Without the auto-login parameters no request is made, and the send
						// counts as failed.
						if (!HTTPUtil.fillAutoLoginParameter(params)) {
							sendStatus = Boolean.FALSE;
							fireSendFailure ();
						} else {
							// sendStatus is set before firing, so sendDone is already true when
							// the listener runs.
							sendStatus = sendRequest(msg, subject, fileID, params);	
							if (sendStatus) {
								fireSendSuccess();	
							} else {
								fireSendFailure();	
							}						
						}
					}
				});					
			}
		}
		
		protected final void setFlurryPageViewEvent (String event) {
			flurryPageViewEvent = event;
		}
		
		protected final void setFlurrySendSuccessEvent (String event) {
			flurrySendSuccessEvent = event;
		}
		
		protected final void setFlurrySendFailEvent (String event) {
			flurrySendFailEvent = event;
		}
		
		/**
		 * Validation also fills emailsList, which sendRequest uses later; on failure an alert
		 * shows the reason, otherwise the worker is created and runs on a new thread.
		 */
		protected void sendAction() {
			ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
				@Override
				public void run(ISugarSyncService service) {
					Session session = service.getSessionManager().getSession();
					String userEmail = session.getUsername();
					String res = validateInput(userEmail);
					if (res != null) {
						MiscUtil.showSimpleOKAlertDialog(parent, res);
					} else {
						showProgressDialog();
						Thread t = new Thread() {
							@Override
							public void run() {
								sendWorker = new SendWorker();
								sendWorker.registerListener(SendFilePrivate.this);
								sendWorker.doSend();							
							}
						};
						t.start();
					}
				}
			});			
		}
		
		protected Vector<String> getEmailsList () {
			emailsList = new Vector<String> ();
			TextView emailTV = (TextView) mainView.findViewById(R.id.ToField);
			String emails = emailTV.getText().toString();
			StringTokenizer st = new StringTokenizer (emails, ",");
			while (st.hasMoreTokens()) {
				String token = st.nextToken().trim();
				String oneEmail = token;
				
				int leftIdx = token.indexOf('<');
				int rightIdx = token.indexOf('>');
				
				if(leftIdx != -1 && rightIdx != -1) {
					oneEmail = token.substring(leftIdx + 1, rightIdx);
				}
				
				if(!TextUtils.isEmpty(oneEmail)) {
					emailsList.add (oneEmail);
				}
			}
			return emailsList;
		}
		
		/**
		 * Returns null when the input is valid, else a message naming the first address that fails
		 * the check.
		 */
		protected String validateInput(String userName) {
			Vector<String> emails = getEmailsList();
			if (emails.size() == 0) {
				return parent.getString(R.string.SendFile_no_email);
			}
			for (String email : emails) {
				if (!ShareUtil.emailMostlyValid(email)) {
					String template = parent.getString(R.string.SendFile_invalid_email);
					return MessageFormat.format(template, email);
				}
			}		
			return null;
		}

		/**
		 * Joins the addresses into the sendTo parameter and posts command 4; the result is success
		 * only when the response contains "SUCCESS" in any case.
		 */
		protected boolean sendRequest(String msg, String subject, String fileID,
				                      List <NameValuePair> params) {
			boolean ret = true;
			StringBuffer emails = new StringBuffer();
			for (String email : emailsList) {
				if (email.length() != 0){
					emails.append(email).append(',');
				}
			}
			// Removes the trailing comma; this needs at least one address, which validateInput
			// requires.
			emails.deleteCharAt(emails.length() - 1);
			params.add(new BasicNameValuePair("iphone", "1"));
			params.add(new BasicNameValuePair("sendTo" , emails.toString()));
			params.add(new BasicNameValuePair("message", msg));
			params.add(new BasicNameValuePair("subject", subject));
			params.add(new BasicNameValuePair("fileId" , ""+ fileID));	
			String result = HTTPUtil.getStringFromPOST(4, params);
			if ((result == null) || (result.toUpperCase().indexOf("SUCCESS") == -1)) {
				// Failed
				Logger.getInstance().error("SendFile: failed with message " + result);
				ret = false;
			}		
			return ret;
		}
		
		/**
		 * Milliseconds the result message stays visible before the activity closes.
		 */
		private static final int MESSAGE_DELAY = 1500;

		@Override
		public void sendSuccess() {
			delegateFinish (true);
		}

		@Override
		public void sendFailure() {
			delegateFinish (false);
		}

		/**
		 * Called from the worker thread, so the work is moved to the UI thread; the worker is
		 * dropped so a later initLayout does not replay the outcome, then after MESSAGE_DELAY the
		 * dialog closes and the activity finishes.
		 */
		private void delegateFinish(final boolean status) {
			parent.runOnUiThread (new Runnable() {
				
				@Override
				public void run() {
					if ((faddedWindow != null) && faddedWindow.isShowing()) {
						faddedWindow.setFinish(status);
					}
					if (sendWorker != null) {
						sendWorker.unregisterListener();
						sendWorker = null;
					}
					Handler h = new Handler (parent.getMainLooper());
					h.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if ((faddedWindow != null) && faddedWindow.isShowing()) {
								faddedWindow.dissmiss();
							}
							parent.finish();
						}
					}, MESSAGE_DELAY);
				}
			});
		}

		@Override
		public void finish() {
			engine.finish();
		}

		@Override
		public boolean canGoBack() {
			// Back is allowed only while no progress dialog is showing.
			return (faddedWindow == null) || !faddedWindow.isShowing();
		}
	}
	
	private interface SendWorkerListener {
		public void sendSuccess();
		public void sendFailure();
	}
	
	/**
	 * Reads the shared state at construction, so rec must be a BBFolderRecord.
	 */
	private static class ShareFolderPrivate extends SendFilePrivate {
		private boolean sharedAlready;
		protected Spinner spinner;
		
		public ShareFolderPrivate(BBRecord rec) {
			super(rec);
			sharedAlready = ((BBFolderRecord)rec).isShared();
			setFlurryPageViewEvent("ShareFolderPageView");
			setFlurrySendSuccessEvent("ShareFolder");
			setFlurrySendFailEvent("ShareFolderError");
		}
		
		@Override
		public void initLayout(View layout, Activity parent) {
			super.initLayout(layout, parent);
			// Replaces the parent's strings after super has set them; the success text gets a
			// leading newline.
			sendingStatus = parent.getString(R.string.ShareAlbum_sending);			
			sendSuccess = "\n" + MessageFormat.format(parent.getString(R.string.ShareAlbum_sent), rec.toString());
			sendFail = parent.getString(R.string.ShareFolder_fail);
			spinner = (Spinner) mainView.findViewById(R.id.spinner_share_methods);
			// For a folder that is already shared the spinner is locked on its current mode:
			// position 1 for read-only, 0 otherwise.
			if (sharedAlready) {		
				spinner.setEnabled(false);
				if (((BBFolderRecord)rec).isShareReadOnly()) {
					spinner.setSelection(1);
				} else {
					spinner.setSelection(0);
				}				
			}
		}
		
		/**
		 * Refuses a share with the owner by comparing each address, ignoring case, against the
		 * trimmed username.
		 */
		private String validateShare (String userName) {
			String upUserName = ((userName != null) ? userName.trim().toUpperCase(): userName);
			for (String email : emailsList) {
				if ((email != null) && email.toUpperCase().equals(upUserName)) {
					return parent.getString(R.string.ShareFolder_owner_error);
				}				
			}
			return null;
		}
		
		@Override
		protected String validateInput(String userName) {
			String ret = super.validateInput(userName);
			if (ret == null) {
				ret = validateShare(userName);
			}
			return ret;
		}
		
		@Override
		protected boolean sendRequest(String msg, String subject, String fileID,
				List<NameValuePair> params) {
			// path handling
			int idIndex = rec.getPath().lastIndexOf('/');
			// The id is the last path segment, e.g. "/a/b/123" gives "123"; a path without '/' is
			// used whole.
			String id = rec.getPath().substring(idIndex + 1);
			
			boolean ret = true;
			// Command 5 for a folder that is already shared, 6 otherwise
			int command = sharedAlready ? 
					5 : 6;
			// Joins with commas between addresses only, so no trailing comma is left.
			StringBuffer sendTo = new StringBuffer ();
			for (int i = 0; i < emailsList.size(); i++) {
				sendTo.append(emailsList.elementAt(i));
				if (i < emailsList.size() - 1) {
					sendTo.append(",");
				}				
			}
			params.add(new BasicNameValuePair("iphone", "1"));
			params.add(new BasicNameValuePair("sendTo",  sendTo.toString()));
			params.add(new BasicNameValuePair("message", msg));
			// An already shared folder always sends editable=false; a new share takes it from the
			// spinner, where position 1 means false.
			if (sharedAlready) {
				params.add (new BasicNameValuePair ("editable", "false"));
			} else {
				int pos = spinner.getSelectedItemPosition();
				params.add (new BasicNameValuePair ("editable", (pos == 1) ? "false": "true"));
			}
			params.add(new BasicNameValuePair("fid" , ""+ id));
			String result = HTTPUtil.getStringFromPOST(command, params);
			if ((result == null) || (result.toUpperCase().indexOf("SUCCESS") == -1)) {
				// Failed
				Logger.getInstance().error("ShareFolder: failed with message " + result);
				ret = false;
			} else {	
				// After a new share the folder record is fetched and linked as a synced folder.
				if (!sharedAlready) {
					updateSyncInfo(rec.getPath());
				}
			}
			
			return ret;
		}
		
		@Override
		public void sendSuccess () {
			// Logs which mode was chosen by spinner position before the normal success handling.
			TestBridge.onFlurryEvent (spinner.getSelectedItemPosition() == 0 ? "ShareFolderAddEdit": "ShareFolderViewOnly");
			super.sendSuccess();
		}
		
		private void updateSyncInfo(String path) {
			// The request is asynchronous; the link is made only when the object response arrives.
			SessionManager.getInstance().getSession().requestObject(path, new BasicVolumeListener() {
				@Override
				public void sendGetObjectResponse(Record rec) {
					BBRecord wrapper = BBRecord.getWrapperForRecord(rec);
					SyncUtil.linkSyncedFolder(LoadFragment.toEvent(wrapper));
				}
			});
		}
	}
	
	/**
	 * Replaces the HTTP post with saved requests: one share-list request per address, then one
	 * anonymous permission update, with the worker thread blocked on rec until each save's
	 * listener answers.
	 */
	private static class ShareAlbumPrivate extends ShareFolderPrivate {
		
		/**
		 * The combined result: any error callback sets it false, and sendRequest returns it after
		 * all saves.
		 */
		private boolean ret;

		/**
		 * Set when a save listener has answered, so an answer that comes before pauseSending
		 * waits is not lost.
		 */
		private boolean saveAnswered;

		public ShareAlbumPrivate(BBRecord rec) {
			super(rec);
			setFlurryPageViewEvent("ShareAlbumPageView");
			setFlurrySendSuccessEvent("ShareAlbum");
			setFlurrySendFailEvent("ShareAlbumError");
		}
		
		@Override
		public void initLayout(View layout, Activity parent) {
			super.initLayout(layout, parent);
			sendingStatus = parent.getString(R.string.ShareAlbum_sending);			
			sendSuccess = MessageFormat.format(parent.getString(R.string.ShareAlbum_sent), rec.toString());
			sendFail = parent.getString(R.string.ShareAlbum_fail);
			// The album screen offers no share mode, so the spinner is hidden.
			spinner.setVisibility(View.GONE);
		}
		
		/**
		 * Same owner check as the folder version, but with the album error message.
		 */
		private String validateShare (String userName) {
			String upUserName = ((userName != null) ? userName.trim().toUpperCase(): userName);
			for (String email : emailsList) {
				if ((email != null) && email.toUpperCase().equals(upUserName)) {
					return parent.getString(R.string.ShareAlbum_owner_error);
				}				
			}
			return null;
		}
		
		@Override
		protected String validateInput(String userName) {
			String ret = super.validateInput(userName);
			if (ret == null) {
				ret = validateShare(userName);
			}
			return ret;
		}
		
		@Override
		protected boolean sendRequest (String msg, String subject, String fileID, 
				                       List <NameValuePair> params) {
			// The flow is like this:
			// 1. Save ShareListRequest object for each address in the mailing list
			// 2. Then save the AnonPermissionUpdate request
			// Each save blocks until its listener reports back.
			ret = true;
			// Each save is followed by a wait for its answer; a RecordException returns false at
			// once without waiting.
			for (String email : emailsList) {
				//1
				try {
					ShareUtil.saveShareListRequestObject(rec.getPath(), email, msg, new BasicVolumeListener() {
						
						@Override
						public void sendSaveObjectResponse(Record rec) {
							continueSending();
						}
						
						@Override
						public void sendError(long errcode) {
							Logger.getInstance().error("ShareAlbum.sendRequest, fail to saveShareListRequest, error = " + errcode);
							ret = false;	// Have to remember error status here
							continueSending();
						}
					});
					pauseSending();
				} catch (RecordException ex) {
					Logger.getInstance().error("sendRequest exception", ex);
					return false;
				}
			}
			
			//2
			try {
				// Step 2 runs even when step 1 had errors; those errors are already kept in ret.
				ShareUtil.saveAnonPermUpdateRequestObject(rec.getPath(), new BasicVolumeListener() {
					
					@Override
					public void sendSaveObjectResponse(Record rec) {
						continueSending();
					}
					
					@Override
					public void sendError(long errcode) {
						Logger.getInstance().error("ShareAlbum.sendRequest, fail to saveAnonPermUpdateRequest, error = " + errcode);
						ret = false;	// Have to remember error status here
						continueSending();
					}
				});
				pauseSending();
			} catch (RecordException ex) {
				Logger.getInstance().error("sendRequest exception", ex);
				return false;
			}
			return ret;
		}
		
		/**
		 * Sets the flag under the lock before waking the waiter, so an answer that arrives before
		 * pauseSending starts waiting is still seen.
		 */
		private void continueSending () {
			synchronized (rec) {
				saveAnswered = true;
				rec.notify();				
			}
		}
		
		/**
		 * Waits until an answer is flagged, then clears the flag for the next save; on interrupt
		 * the wait ends and the flag is cleared anyway, so sending goes on.
		 */
		private void pauseSending () {
			synchronized (rec) {
				try {
					while (!saveAnswered) {
						rec.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				saveAnswered = false;
			}
		}
	}
}
