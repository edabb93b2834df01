/*
 * Runs sharing actions on selected records, using one of four SendControl strategies chosen by the
 * type code given to the constructor. The link-sharing strategies gather public web links on a
 * worker thread. Where a record has no active link, they turn one on and save the object first.
 * Back on the UI thread, they either copy the joined links to the clipboard with a toast, or put a
 * subject and body into the send intent and start it. The initiate strategy can first refetch
 * every record, then opens the share screen or a verify-email prompt. A cancel on the progress
 * dialog sets a shared canceled flag that skips the follow-up.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBWebLinkExtension;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.ShareTabs;
import com.pelvabex.sugarsync.view.ExternalAppSelector;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.ProgressDialogFragment;
import com.pelvabex.sugarsync.view.VerifyEmailFragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

public class SendToExternalHandler extends RecordHandler implements ExternalAppSelector.Callback{
	/**
	 * Strategy created by the constructor from the type code; no strategy is created for codes
	 * other than 30, 10, 20 and 120.
	 */
	private SendControl sControl;
	private String toastMessage;
	/**
	 * Decides how results are delivered: null means the links go to the clipboard, otherwise
	 * subject and body are added and this intent is started.
	 */
	private Intent intent;
	/**
	 * Target code from the type extra or onExternalAppSelected; 101 makes a multi-record body list
	 * each record with its own link.
	 */
	private int selection;
	private Runnable successCall;
	/**
	 * Set by the update_content extra; makes ShareInitiateControl refetch each record before
	 * opening the share screen.
	 */
	private boolean updateSet = false;
	
	/**
	 * Set by the progress dialog's cancel action and read by the worker thread and the refetch
	 * completion to skip follow-up work.
	 */
	private boolean canceled;
	/**
	 * Kept so dismissProgressDialog unregisters the same listener that createProgressDialog
	 * registered.
	 */
	private FragmentCallbackController.FragmentCallback callback;
	
	/**
	 * Strategy contract: execute starts the action, makeJob runs on a worker thread and returns an
	 * error code, and the text getters are called afterwards on the UI thread.
	 */
	private interface SendControl {
		public void execute();
		public boolean needShowProgress();
		public String getSelectorTitle();
		public String getProgressMessage(); 
		public String getSubject();
		public String getBody();
		public String getLinksArray();
		public int makeJob();
		public void postExecute(Intent intent);
	}
	
	/**
	 * Default link-sharing strategy; execute goes straight to onExternalAppSelected with the
	 * preset selection and intent, so those extras must be set beforehand.
	 */
	private class ShareControl implements SendControl {
		private boolean errorState;			
		
		protected String linksArray;
		protected ArrayList<String> links;
		protected boolean file = false;
		protected boolean folder = false;
		
		@Override
		public void execute() {
			// The file and folder flags must be set before any text is built, since the element
			// name and the analytics events depend on them.
			makeSeparation();
			onExternalAppSelected(selection, intent);
		}
		
		private void makeSeparation() {
			for (BBRecord rec : array) {
				if (rec.isFolder())
					folder = true;
				else
					file = true;
			}			
		}	

		@Override
		public String getSelectorTitle() {
			return null;
		}

		@Override
		public String getProgressMessage() {
			Resources res = activity.getResources();
			return res.getQuantityString(R.plurals.SendHandler_GeneratingLinks, 
										 array.size());
		}

		@Override
		public int makeJob() {
			// Reset on every run so links from an earlier run are not carried over.
			linksArray = null;
			links = new ArrayList<String>();
			return gatherLinks();
		}	
		
		/**
		 * Handshake flag between the save listener and the worker thread; cleared after each wait
		 * so the next record's save is waited for again.
		 */
		private boolean saveDone;

		private synchronized void continueSelf() {
			saveDone = true;
			notify();
		}
		
		/**
		 * Blocks the worker until continueSelf runs; the loop also covers a callback that arrives
		 * before the wait starts. On interruption it logs and goes on as if the save had finished.
		 */
		private synchronized void pauseSelf() {
			try {
				while (!saveDone)
					wait();
			} catch (InterruptedException e) {
				Logger.getInstance().error("SendToExternalHandler:exception ",e);
			}
			saveDone = false;
		}	

		/**
		 * Returns ERROR_GETLINKS_FAIL as soon as a record's link can't be enabled or its save
		 * fails; only when every record succeeds are the links joined with newlines and 0
		 * returned, e.g. two links give them on two lines.
		 */
		protected int gatherLinks() {
			errorState = false;
			int result = ERROR_GETLINKS_FAIL;
			Session s = SessionManager.getInstance().getSession();
			for (BBRecord rec : array) {
				DatastoreObjectRecord dR = rec.getDatastoreObject();
				boolean hasWebLink = false;
				try {
					// A RecordException leaves hasWebLink false, so the record falls through to
					// enabling its link.
					hasWebLink = BBWebLinkExtension.webLinkActive(dR);
				} catch (RecordException e) {
					//ignore
				}
				if (hasWebLink) {
					links.add(rec.getPublicPath());
				}
				else if (dR.enableWebLink(s.getUserId())) {					
					s.saveObject(dR, new BasicVolumeListener() {						
						@Override
						public void sendError(long error) {
							Logger.getInstance().error("Fail to enable save " +
									"object with enabled web link, " +
									"error = " + error);
							errorState = true;
							continueSelf();
						}
						
						@Override
						public void sendSaveObjectResponse(Record rec) {
							BBRecord wrapper = BBRecord.getWrapperForRecord(rec);
							SyncUtil.linkSyncedFolder(SyncHandler.toEvent(wrapper));
							continueSelf();
						}								
					});					
					// Must follow saveObject: the listener releases this wait, and the public path
					// is read only after a successful save.
					pauseSelf();
					if (errorState) return result;
					else links.add(rec.getPublicPath()); 
				} else {
					return result;
				}
			}
			for (String link : links) {
				if (null == linksArray) {
					linksArray = link;
				}
				else {									
					linksArray = linksArray + '\n' + link;
				}
			}
			result = 0;
			return result;
		}
		
		@Override
		public String getSubject() {
			String username = SessionManager.getUsername();
			String template;
			// A single record picks the singular template, formatted with the username and element
			// name as its first and second arguments.
			template = activity.getString((1 == array.size()) ? 
										   R.string.SendHandler_ShareSubjectSingle : 
										   R.string.SendHandler_ShareSubject);
			String element = getElementName();
			return MessageFormat.format(template, username,	element);
		}

		/**
		 * Uses the flags from makeSeparation: no files gives the folder plural, no folders the
		 * file plural, and a mix the generic items string, e.g. two folders and one file give the
		 * items string.
		 */
		private String getElementName() {
			String element;
			Resources res = activity.getResources();
			if (!file) {
				element = res.getQuantityString(R.plurals.folders,
											    array.size());				
			}
			else if (!folder){
				element = res.getQuantityString(R.plurals.files,
											array.size());				
			}
			else {
				element = activity.getString(R.string.SendHandler_Items);				
			}
			return element;
		}

		@Override
		public String getBody() {
			if (folder) TestBridge.onFlurryEvent("ShareFolder");
			if (file) TestBridge.onFlurryEvent("SendFile");
			String template;
			String body;
			String element;
			String filenames;
			BBRecord rec;
			// Target 101 builds a per-record body; any other target describes only the first
			// record, followed by the joined links.
			if (selection == 101) {
				String username = SessionManager.getUsername();	
				if (1 == array.size()) {
					element = getElementName();
					template = activity.getString(R.string.SendHandler_ShareBody1);
					body = MessageFormat.format(template,
							   					array.get(0).toString(),
							   					element,
							   					linksArray);					
				}
				else {
					template = activity.getString(R.string.SendHandler_ShareBodyMany);
					filenames = "";
					int linkIndex = 0;
					// Pairs records with links by position, which relies on gatherLinks adding
					// exactly one link per record in array order.
					for (BBRecord entry : array) {
						filenames += entry.toString() + ":\n" + 
									 links.get(linkIndex++) + "\n\n";
					}
					body = MessageFormat.format(template, username, filenames);
				}
			}
			else {
				rec = array.get(0);
				template = rec.isFolder() ? 
						   activity.getString(R.string.SendHandler_ShareBodyFolder) : 
						   activity.getString(R.string.SendHandler_ShareBodyFile);
				body = MessageFormat.format(template,
						   					rec.toString(),
						   					linksArray);
			}
			return body;
		}
		
		@Override
		public String getLinksArray() {
			if (folder) TestBridge.onFlurryEvent("SharFolderCopyLink");
			if (file) TestBridge.onFlurryEvent("SendFileCopyLink");
			return linksArray;
		}

		@Override
		public void postExecute(Intent intent) {
		}
		
		@Override
		public boolean needShowProgress() {
			return true;
		}

	}
	
	/**
	 * execute only shows a toast, so no links are gathered and no request is made.
	 */
	private class ShareAlbumControl extends ShareControl {
		
		@Override
		public void execute() {
			Toast.makeText(activity, "Not implemented currently", 
						   Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Uses each record's existing public path without enabling links or saving, so no progress
	 * dialog is shown.
	 */
	private class ClipboardWebLinkControl extends ShareControl {
		@Override
		public void execute() {
			getSelectorTitle();
			// Bypasses onExternalAppSelected, so the intent field decides the outcome; with no
			// intent extra the links go to the clipboard.
			doRequest();
		}
		
		@Override
		protected int gatherLinks() {			
			for (BBRecord rec : array) {
				String webLink = rec.getPublicPath();
				if (links.size() == 0) {
					linksArray = webLink;
				}
				else {									
					linksArray = linksArray + '\n' + webLink;
				}
				links.add(webLink);
			}
			return 0;
		}

		@Override
		public boolean needShowProgress() {
			return false;
		}
	}
	
	/**
	 * Opens the share screen for the records; as a Runnable it is posted to the UI thread once
	 * every refetch has answered.
	 */
	private class ShareInitiateControl extends ShareControl implements Runnable {
		/**
		 * Records in the original order; refetch callbacks fill slot i, so replies may arrive in
		 * any order.
		 */
		private Vector<BBRecord> vec;
		private int handledRecords;
		
		public ShareInitiateControl() {
			vec = new Vector<BBRecord>();
		}

		@Override
		public void execute() {
			if (updateSet) 
				requestSet();
			else {
				vec.addAll(array);
				initiateShare();
			}				
		}

		/**
		 * Pads vec with one null per record so each callback can set its own index, then sends one
		 * request per record.
		 */
		private void requestSet() {
			handledRecords = -1;
			createProgressDialog(AndroidApp.getString(R.string.Handlers_Execute));
			for (int i = 0; i < array.size(); i++) {
				vec.add(null);
				SessionManager.getInstance().getSession()
						.requestObject(array.get(i).getPath(), createVolumeListener(i));				
			}
			// This extra call completes the count: with two records, the two callbacks and this
			// call raise the counter from -1 to 2, so run is posted exactly once, even when there
			// are no records.
			handleOneRecord();
		}
		
		// Starts at -1 so that the final call from requestSet completes the count.
		private synchronized void handleOneRecord() {			
			if (++handledRecords >= array.size())			
				AndroidApp.runOnUi(this);			
		}
		
		private VolumeListener createVolumeListener(final int index) {
			return new BasicVolumeListener() {
				
				@Override
				public void sendError(long errorCode) {
					Logger.getInstance().error("ShareInitiateControl fail to" +
							" update record, error = " + errorCode);
					// On failure the local record is kept so the share still includes it.
					vec.set(index, array.get(index));
					handleOneRecord();					
				}
				
				@Override
				public void sendGetObjectResponse(Record record) {					
					BBRecord updated = BBRecord.getWrapperForRecord(record);					
					vec.set(index, updated);
					handleOneRecord();
				}			
			};				
		}

		@Override
		public void run() {
			dismissProgressDialog();
			// The dialog is dismissed either way, but a cancel drops the share.
			if (!canceled)
				initiateShare();			
		}

		private void initiateShare() {
			// An unverified email shows the verification prompt instead; otherwise the records are
			// handed over through the data exchange before ShareTabs starts.
			if (VerifyEmailFragment.isEmailUnverified(com.pelvabex.sugarsync.cache.ServiceRegistry.getInstance())) {
				if (activity instanceof FragmentActivity) {
			    	VerifyEmailFragment.show((activity).getSupportFragmentManager());
				}				
			}
			else {
				Intent sendIntent = new Intent(activity, ShareTabs.class);
				SugarSyncDataExchange.getInstance().setRecordList(vec);
				activity.startActivity(sendIntent);
			}
		}
	}	
	
	/**
	 * Codes 30, 10, 20 and 120 select ShareControl, ShareInitiateControl, ShareAlbumControl and
	 * ClipboardWebLinkControl; setup then resets per-run state.
	 */
	public SendToExternalHandler(final int typeID,
								 FragmentActivity parent) {		
		super(parent);
		switch (typeID) {
			case 30:				
				sControl = new ShareControl();
				break;
			case 10:
				sControl = new ShareInitiateControl();				
				break;
			case 20:
				sControl = new ShareAlbumControl();
				break;
			case 120:
				sControl = new ClipboardWebLinkControl();
				break;
			default:
		}
		setup();
	}
	
	/**
	 * Starts each handler with an empty record list and no toast, intent or success callback.
	 */
	private void setup(){		
		successCall = null;
		toastMessage = null;
		canceled = false;
		intent = null;
		array = new ArrayList<BBRecord>();
	}
	
	/**
	 * Unknown keys are ignored; for intent, type, success_callback and update_content, a value of
	 * another type leaves the field unchanged.
	 */
	@Override
	public void addExtra(String key, Object value) {
		if (key.equals("toast_message")) {
			toastMessage = (String) value;
		} else if (key.equals("intent")) {
			if (value instanceof Intent)
				intent = (Intent) value;
		} else if (key.equals("type")) {
			if (value instanceof Integer) {
				selection = (Integer) value;
			}				
		} else if (key.equals("success_callback"))	{
			if (value instanceof Runnable) {
				successCall = (Runnable) value;
			}
		} else if ("update_content".equals(key)) {
			if (value instanceof Boolean) {
				updateSet = (Boolean)value;
			}
		}
	}

	@Override
	public void execute() {		
		sControl.execute();
	}

	/**
	 * Codes 100 and 101 take the supplied intent, code 1 keeps the current intent, and any other
	 * code returns without starting a request.
	 */
	@Override
	public void onExternalAppSelected(int which, Intent ext) {
		selection = which;
		switch (which) {
			case 1:
				break;
			case 100:
			case 101:
				intent = ext;
				break;
			default:
				return;
		}		
		doRequest();
	}
	
	/**
	 * Codes that a makeJob result is matched against in doRequest's UI callback.
	 */
	private static final int ERROR_NO = 0;
	private static final int ERROR_AUTOLOGIN_FAIL = 1;
	private static final int ERROR_GETLINKS_FAIL = 2;
	
	/**
	 * Shows the progress dialog if the strategy wants one, runs makeJob on a new thread, and
	 * unless canceled posts the result handling to the UI thread.
	 */
	private void doRequest(){		
		if (sControl.needShowProgress())
			createProgressDialog(sControl.getProgressMessage());
			
		Thread th = new Thread(new Runnable() {			
			@Override
			public void run() {
				final int err = sControl.makeJob();
				// Checked after the blocking work, so a cancel during link gathering lets saves
				// finish but skips all UI follow-up, including success handling.
				if (canceled) {					
					Logger.getInstance().warn("SendHandler.doRequest - execution has been canceled");	
				}
				else {						
					activity.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							if (sControl.needShowProgress())
								dismissProgressDialog();
							//handle errors if it needs
							switch (err) {
								case ERROR_NO: {
									// Copy mode: the toast uses toast_message if set, otherwise
									// the singular or plural default chosen by record count.
									if (null == intent) {	
										ClipboardManager clipboard = (ClipboardManager) 
												activity.getSystemService(
														Context.CLIPBOARD_SERVICE);
										clipboard.setText(sControl.getLinksArray());
										String message = toastMessage;
										if (null == message) {
											message =  activity.getString(
													array.size() == 1 ? 
															R.string.SendHandler_CopyLinkSuccess : 
															R.string.SendHandler_CopyLinksSuccess);										
										}
										Toast.makeText(activity, message, 
												Toast.LENGTH_LONG).show();
										sControl.postExecute(null);
									}
									else {
										intent.putExtra(Intent.EXTRA_SUBJECT, 
														sControl.getSubject());
										intent.putExtra(Intent.EXTRA_TEXT,
														sControl.getBody());	
										try {
											root.getResumeWatcher().startTaskObserver();
											activity.startActivity(intent);
											sControl.postExecute(intent);
										} catch (ActivityNotFoundException  e) {
											String message = activity.getString(
												R.string.SendHandler_ActivityNotFoundError);
											Toast.makeText(activity, message, 
														   Toast.LENGTH_LONG).show();
										}										
									}
									if (null != successCall)
										successCall.run();
									break;
								}
								case ERROR_AUTOLOGIN_FAIL:
									Logger.getInstance().error(
										"SendHandler.doRequest, fail to get auto-login part.");
									MiscUtil.showSimpleOKAlertDialog(
											activity,
											activity.getString(R.string.SendHandler_AutoLoginFail));
									break;
								case ERROR_GETLINKS_FAIL:
									MiscUtil.showSimpleOKAlertDialog(
											activity,
											activity.getString(R.string.SendHandler_GetShareLinksFail));
								break;
								default:
									break;
							}
						}
					});
				}					
			}
		});
		th.start();
	}
	
	/**
	 * Registers a callback whose cancel action removes itself and sets canceled, then shows the
	 * dialog; each call replaces the stored callback.
	 */
	private void createProgressDialog(String mess) {
		if (activity instanceof FragmentActivity) {
	    	FragmentManager manager = activity.getSupportFragmentManager();
	    	callback = new FragmentCallbackController.FragmentCallback() {				
				@Override
				public boolean onDialogResult(String action,
										FragmentCallbackController owner) {
					if (action == "ProgressDialogFragment.Cancel") {
						owner.removeCallback(callback);
						canceled = true;
					}					
					return false;
				}
				
				@Override
				public boolean isActive() {
					return true;
				}
			};
			FragmentCallbackController.register(callback, manager);	    	
			ProgressDialogFragment.showProgress(manager, mess);		
		}
	}
	
	/**
	 * Unregisters the callback stored by the latest createProgressDialog after dismissing the
	 * dialog.
	 */
	private void dismissProgressDialog() {
		if (activity instanceof FragmentActivity) {
	    	FragmentManager manager = activity.getSupportFragmentManager();
	    	ProgressDialogFragment.dismissProgress(manager);
	    	FragmentCallbackController.unregister(callback, manager);
		}
	}
}
