/*
 * Posts, updates and cancels Android status-bar notifications for sync progress and results, photo
 * and video backup, file uploads, new photos, audio playback, shared folders, large sync batches,
 * incoming sync requests and export-cache uploads. Almost every notify method first checks the
 * connected flag set by setUserAuthenticated. When it is false, most of them cancel their
 * notification instead of posting. Posting goes through the INotificationManager seam. A table of
 * per-id timestamps keeps a notification's time fixed across repeated updates until it is cleared.
 * Shared-folder notifications get rotating ids that are saved as database settings, and they are
 * withdrawn when the shared-folder cache no longer holds their folder.
 */
package com.pelvabex.sugarsync.single;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.receiver.PowerConnectedChangeReceiver;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.recordwrapper.BBShareRequest;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SugarSyncMediaPlayer;
import com.pelvabex.sugarsync.activity.SyncResumeActivity;
import com.pelvabex.sugarsync.contentsync.UploadMedia;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public class NotificationController implements INotificationController, QueryResultListener {
	
	/**
	 * The single shared instance is built when the class loads. Its constructor reads user shared
	 * preferences, so AndroidApp must already be able to supply them when the class is first
	 * touched.
	 */
	final static NotificationController single = new NotificationController();
	/**
	 * getRoot is a protected hook, so a subclass can supply another Single; like all field
	 * initializers, this runs before the constructor body.
	 */
	private Single root = getRoot();

	/**
	 * Every post, cancel and builder creation in this class goes through this interface via
	 * notifyManagerSeam, so overriding getNotificationManager replaces all contact with the system
	 * service.
	 */
	public interface INotificationManager {
		void notify(int id, Notification notification);
		void cancel(int id);
		void cancelAll();
		NotificationCompat.Builder createBuilder();
	}

	// notification id constants
	private static final int ID_STOP_ONGOING = 100; // sync ongoing notification
	private static final int ID_BACKUP_ONGOING = 101; //  backup ongoing notification
	private static final int ID_BACKUP_RESULT = 103; // backup result notification
	private static final int ID_FILE_UPLOAD = 104; // file upload notification
	private static final int ID_SYNC_RESULT = 102; // show sync result 
	/**
	 * Base of the shared-folder id range; increaseCurrentSharedFolderNotificationID wraps ids
	 * within 1000..2000, clear of the fixed ids above.
	 */
	private static final int ID_SHARED_FOLDER = 1000; // initial id for shared folder
	private static final int ID_NEW_PHOTOS = 107;
	private static final int ID_AUDIO = 105;
	private static final int ID_SYNC_LARGE_BUTCH = 108;
	private static final int ID_INCOMING_SYNC_REQUEST = 109;
	private static final int ID_EXPORT_CACHE_UPLOAD = 110;

	/**
	 * Persisted under "notification_sync_state"; notifySyncResult only posts while the state still
	 * equals this value.
	 */
	private static final int SYNC_STATE_INITIAL = 0;
	// backup media types, also indexes into the event arrays
	private static final int BACKUP_PHOTOS = 0;
	private static final int BACKUP_VIDEO = 1;
	private static final int BACKUP_COUNT = 2;
	private static final int UPLOAD_PROMPTED = 1;
	/**
	 * Bit flags OR-ed together by getIncomingSyncRequestFlags, so 3 means both the WiFi and the
	 * power condition are unmet.
	 */
	private static final int INCOMING_SYNC_REQUEST_FLAG_WIFI = 1;
	private static final int INCOMING_SYNC_REQUEST_FLAG_POWER = 2;
	/**
	 * Values of the show_navigation extra for MainActivity; the synced and upload values also
	 * serve as PendingIntent request codes, keeping those intents apart from the many built with
	 * code 0.
	 */
	private static final int NAVIGATOR_ID_SHARED = 4;
	private static final int NAVIGATOR_ID_SYNCED = 5;
	private static final int NAVIGATOR_ID_UPLOAD = 6;
	// cursor entry type that may change the set of shared folders
	private static final int SHARED_FOLDER_ENTRY_TYPE = 9;
	/**
	 * Prefix of the database setting names; the full name is this prefix plus a notification id,
	 * and the value is the folder path.
	 */
	private static final String SHARE_NOTIFY_KEY = "ShareNotifyInfo:";
	
	/**
	 * Id for the next shared-folder notification. It is loaded from preferences in the constructor
	 * and advanced and saved after each post, so numbering continues across restarts.
	 */
	private int currentSharedFolderNotificationID;

	/**
	 * Maps a notification id to the time it was first posted. The entry also works as an "already
	 * shown" marker for notifySyncOngoing and notifySyncResult.
	 */
	private Hashtable<Integer, Long> timeStamps = new Hashtable<Integer, Long>();

	protected NotificationController()  {
		// create event holders for every backup media type
		for (int i=0; i < backupEvents.length; i++) {
			backupEvents[i] = new EventInfo();
			backupResultEvents[i] = new EventInfoResult();
		}
		updateCurrentSharedFolderNotificationID();
	}

	/**
	 * Called once, by the initializer of notifyManagerSeam. The returned object looks up the
	 * system NotificationManager a single time, and each builder it creates uses the application
	 * context.
	 */
	protected INotificationManager getNotificationManager() {
		return new INotificationManager() {
			NotificationManager manager = (NotificationManager)AndroidApp.getApplicationContext()
								.getSystemService(Context.NOTIFICATION_SERVICE);
			public void cancel(int id) { manager.cancel(id); }
			public void cancelAll() { manager.cancelAll(); }
			public void notify(int id, Notification notification) { manager.notify(id, notification); }
			public NotificationCompat.Builder createBuilder() { return new NotificationCompat.Builder(AndroidApp.getApplicationContext()); }
		};
	}

	protected Single getRoot() {
		return Single.single;
	}

	private INotificationManager notifyManagerSeam = getNotificationManager();

	/**
	 * False until setUserAuthenticated(true) is called; most notify methods post only while it is
	 * true.
	 */
	private boolean connected = false;

	@Override
	public synchronized void setUserAuthenticated(boolean authenticated) {
		if (connected != authenticated) {
			connected = authenticated;
			if (connected) {
				root.sharedFolderCache.addQueryListener(this);
			}
			else {
				setSyncState(SYNC_STATE_INITIAL);
				notifyManagerSeam.cancelAll();
				root.sharedFolderCache.removeQueryListener(this);
			}
		}
		// Runs on every call while connected, even without a change, so a sync state persisted by
		// setSyncState in an earlier session is restored.
		if (connected) 
			syncState = getSharedPrefences().getInt("notification_sync_state", SYNC_STATE_INITIAL);
	}

	protected SharedPreferences getSharedPrefences() {
		return AndroidApp.getInstance().getUserSharedPreferences();
	}

	protected boolean isPowerSourceConnected() {
		return PowerConnectedChangeReceiver.pluggedIn;
	}

	@Override
	public void notifyStopOngoing() {
		// Tears down every ongoing notification. Passing false resets that backup type's counters
		// to zero, so with both types at zero the backup notification is cancelled. A null name
		// cancels audio. The export call removes only an ongoing export notification.
		notifyManagerSeam.cancel(ID_STOP_ONGOING);
		clearStoredTimeStamp(ID_STOP_ONGOING);
		notifyBackupOngoing(false, BACKUP_PHOTOS, 0, 0);
		notifyBackupOngoing(false, BACKUP_VIDEO, 0, 0);
		notifyPlayAudio(null);
		notifyExportCacheUploading(false, true);
	}

	@Override
	public synchronized void notifyFileOngoing(int index, int overallFiles) {
		if (connected) {
			notifyManagerSeam.cancel(ID_SYNC_RESULT); // cancel previous sync result while sync is running
			clearStoredTimeStamp(ID_SYNC_RESULT);
			int id = index;
			if (id >= overallFiles) id = overallFiles;
			else ++id; // make from index 1-based index

			Context c = AndroidApp.getApplicationContext();
			Intent intent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", true);
			// FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so the intent
			// attached here carries the current extras.
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			String strTemplate = c.getString(R.string.Service_autosync_synchronizing);
			// The template receives the current position, the total and a plural string chosen by
			// overallFiles.
			String message = MessageFormat.format(strTemplate, id, overallFiles, c.getResources().getQuantityString(R.plurals.files, overallFiles));

			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setSmallIcon(R.drawable.icon);
			// Reusing the ID_STOP_ONGOING timestamp keeps the notification time at the moment the
			// sync first appeared, across all per-file updates.
			notificationBuilder.setWhen(getStoredTimeStamp(ID_STOP_ONGOING));
			notificationBuilder.setOngoing(true);
			notificationBuilder.setContentTitle(c.getString(R.string.sugarsync));
			notificationBuilder.setContentText(message);
			notificationBuilder.setContentIntent(contentIntent);
			notifyManagerSeam.notify(ID_STOP_ONGOING, notificationBuilder.build());
		}
	}

	/**
	 * In-memory copy of the persisted sync state; it is reloaded whenever setUserAuthenticated
	 * runs while connected.
	 */
	private int syncState;

	@Override
	public synchronized void setSyncState(int state) {
		if (syncState != state) {
			syncState = state;
			SharedPreferences.Editor ed = getSharedPrefences().edit();
			ed.putInt("notification_sync_state", syncState);
			ed.commit();
		}
	}

	
	@Override
	public synchronized void notifyFileResult(boolean complete, ArrayList<String> successFiles, ArrayList<String> failedFiles) {
		if (complete && connected) {
			notifyManagerSeam.cancel(ID_STOP_ONGOING);
			clearStoredTimeStamp(ID_STOP_ONGOING);
			setSyncState(SYNC_STATE_INITIAL);
			
			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setOngoing(false);
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setWhen(getStoredTimeStamp(ID_SYNC_RESULT));
						
			Context c = AndroidApp.getApplicationContext();
			int totalFiles = successFiles.size() + failedFiles.size();
			String strTemplate = c.getString(R.string.Service_autosync_synchronized);
			String message = MessageFormat.format(strTemplate, successFiles.size(), totalFiles,
					c.getResources().getQuantityString(R.plurals.files, totalFiles));
						
			Intent intent = new Intent("com.sugarsync.sugarsync.SHOW_SYNC_RESULTS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list", successFiles);
			intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list", failedFiles);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Intent actionResultsService = new Intent("com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN");
			PendingIntent deleteIntent = PendingIntent.getService(c, 0, actionResultsService, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setDeleteIntent(deleteIntent);
			
			notificationBuilder.setContentTitle(c.getString(R.string.sugarsync));
			notificationBuilder.setContentText(message);
			notificationBuilder.setContentIntent(contentIntent);
			
			notifyManagerSeam.notify(ID_SYNC_RESULT, notificationBuilder.build());
		} else {
			notifyManagerSeam.cancel(ID_SYNC_RESULT);
			clearStoredTimeStamp(ID_SYNC_RESULT);
		}
	}

	@Override
	public synchronized void notifySyncOngoing() {
		if (connected) {
			if (!isTimeStampStored(ID_STOP_ONGOING)) {
				notifyManagerSeam.cancel(ID_SYNC_RESULT);
				clearStoredTimeStamp(ID_SYNC_RESULT);

				NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
				notificationBuilder.setSmallIcon(R.drawable.icon);
				notificationBuilder.setWhen(getStoredTimeStamp(ID_STOP_ONGOING));
				notificationBuilder.setOngoing(true);
				notificationBuilder.setContentTitle(AndroidApp.getString(R.string.sugarsync));
				notificationBuilder.setContentText(AndroidApp.getString(R.string.Notification_SyncInProgress));
				notificationBuilder.setContentIntent(createOpenSyncedIntent());
				notifyManagerSeam.notify(ID_STOP_ONGOING, notificationBuilder.build());
			}
		} else {
			notifyManagerSeam.cancel(ID_STOP_ONGOING);
			clearStoredTimeStamp(ID_STOP_ONGOING);
		}
	}

	@Override
	public synchronized void notifySyncResult(boolean complete) {
		if (complete && connected) {
			if (!isTimeStampStored(ID_SYNC_RESULT)) {
				notifyManagerSeam.cancel(ID_STOP_ONGOING);
				clearStoredTimeStamp(ID_STOP_ONGOING);

				// only when the sync state is still initial
				if (syncState == SYNC_STATE_INITIAL) {
					NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
					notificationBuilder.setSmallIcon(R.drawable.icon);
					notificationBuilder.setWhen(getStoredTimeStamp(ID_SYNC_RESULT));
					notificationBuilder.setOngoing(false);
					notificationBuilder.setContentTitle(AndroidApp.getString(R.string.sugarsync));
					notificationBuilder.setContentText(AndroidApp.getString(R.string.Notification_SyncComplete));
					notificationBuilder.setContentIntent(createOpenSyncedIntent());
					notificationBuilder.setAutoCancel(false);
					
					Intent intent = new Intent("com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN");
					PendingIntent deleteIntent = PendingIntent.getService(AndroidApp.getApplicationContext(), 0,
							intent, PendingIntent.FLAG_CANCEL_CURRENT);
					notificationBuilder.setDeleteIntent(deleteIntent);					
					
					notifyManagerSeam.notify(ID_SYNC_RESULT, notificationBuilder.build());
				}
			}
		} else {
			notifyManagerSeam.cancel(ID_SYNC_RESULT);
			clearStoredTimeStamp(ID_SYNC_RESULT);
		}
	}

	@Override
	public synchronized void notifyBackupOngoing(boolean complete, int type, int index, int overallFiles) {
		if (type != BACKUP_PHOTOS &&
			type != BACKUP_VIDEO ) throw new RuntimeException("Not supported type");
		if (complete && connected) {
			backupEvents[type].complete = index;
			backupEvents[type].count = overallFiles;
		} else {	
			backupEvents[type].complete = 0;
			backupEvents[type].count = 0;
		}
		if (getTotal(backupEvents) > 0) {
			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setWhen(getStoredTimeStamp(ID_BACKUP_ONGOING));
			notificationBuilder.setOngoing(true);

			Context c = AndroidApp.getApplicationContext();
			Intent intent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_CONTENT");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", true);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			String strTemplate = c.getString(R.string.Service_autosync_synchronizing);
			// Example: photos at 2 of 5 and video at 0 of 3 give the values 3 and 8, with the
			// files plural because two types are active.
			String message = MessageFormat.format(strTemplate, getComplete(backupEvents) + 1, getTotal(backupEvents), getComplexName(backupEvents));

			notificationBuilder.setContentTitle(c.getString(R.string.sugarsync));
			notificationBuilder.setContentText(message);
			notificationBuilder.setContentIntent(contentIntent);

			notifyManagerSeam.notify(ID_BACKUP_ONGOING, notificationBuilder.build());
		} else {
			notifyManagerSeam.cancel(ID_BACKUP_ONGOING);
			clearStoredTimeStamp(ID_BACKUP_ONGOING);
		}
	}

	/**
	 * One progress holder per backup type, indexed by BACKUP_PHOTOS and BACKUP_VIDEO.
	 */
	private EventInfo[] backupEvents = new EventInfo[BACKUP_COUNT];

	private int getComplete(EventInfo events[]) {
		int res = 0;
		for (EventInfo i : events) res += i.complete;
		return res;
	}

	private int getTotal(EventInfo events[]) {
		int res = 0;
		for (EventInfo i : events) res += i.count;
		return res;
	}
	
	/**
	 * index ends as -1 when no type has a count, as the type's index when exactly one does, and as
	 * -2 when several do. Example: photos count 4 and video count 0 give the photos plural for 4.
	 * With no counts the result is null; callers only reach here after checking that the total is
	 * above zero.
	 */
	private String getComplexName(EventInfo events[]) {
		int index = -1;
		for (int i = 0; i < events.length; i++)
			if (events[i].count != 0) {
				if (index == -1) index = i; else index = -2; 
		}
		String res = null;
		int total  = getTotal(events);
		Context c = AndroidApp.getApplicationContext();
		switch (index) {
		case BACKUP_PHOTOS:
			res = c.getResources().getQuantityString(R.plurals.photos, total);
			break;
		case BACKUP_VIDEO:
			res = c.getResources().getQuantityString(R.plurals.videos, total);		
			break;
		case -2:
			res = c.getResources().getQuantityString(R.plurals.files, total);
		}
		return res;
	}
	
	/**
	 * Holds the result lists for one backup type. complete becomes the success count and count
	 * becomes the successes plus failures.
	 */
	private static class EventInfoResult extends EventInfo {
		public EventInfoResult() {
		}
		public void setInfo(ArrayList<String> sFiles,
						    ArrayList<String> fFiles) {
			successFiles = sFiles;
			failedFiles = fFiles;
			if (successFiles != null && failedFiles != null) {
				complete = successFiles.size();
				count = successFiles.size() + failedFiles.size(); 
			} else {
				// Either list being null zeroes both counts. The lists are still stored as passed,
				// so a non-null one still feeds getSuccessList and getFailedList.
				complete = count = 0;
			}
		}
		public ArrayList<String> successFiles = null;
		public ArrayList<String> failedFiles = null;
	}

	/**
	 * Sized from backupEvents, which is initialized earlier in textual order, so both arrays have
	 * BACKUP_COUNT slots.
	 */
	private EventInfoResult[] backupResultEvents = new EventInfoResult[backupEvents.length];
	
	@Override
	public synchronized void notifyBackupResult(boolean complete, int type, ArrayList<String> mediaSuccessFiles, ArrayList<String> mediaFailedFiles) {
		if (type != BACKUP_PHOTOS &&
			type != BACKUP_VIDEO) throw new RuntimeException("Not supported type");
		if (complete && connected) {
			backupResultEvents[type].setInfo(mediaSuccessFiles, mediaFailedFiles);
		} else {
			backupResultEvents[type].setInfo(null, null);
		}
		if (getTotal(backupResultEvents) > 0) {
			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setWhen(getStoredTimeStamp(ID_BACKUP_RESULT));
			notificationBuilder.setOngoing(false);
			Context c = AndroidApp.getApplicationContext();
			String strTmplate = c.getString(R.string.Service_autosync_synchronized);
			int total = getTotal(backupResultEvents);
			String message = MessageFormat.format(strTmplate, getComplete(backupResultEvents), total,
					getComplexName(backupResultEvents));

			Intent intent = new Intent("com.sugarsync.sugarsync.SHOW_PHOTO_UPLOAD_RESULTS");
			intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list", getSuccessList());
			intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list", getFailedList());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			// Slot 0 is BACKUP_PHOTOS, so the flag is set whenever any photo result is present.
			if (backupResultEvents[0].count != 0) 
				intent.putExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", true);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentTitle(c.getString(R.string.sugarsync));
			notificationBuilder.setContentText(message);
			notificationBuilder.setContentIntent(contentIntent);

			notifyManagerSeam.notify(ID_BACKUP_RESULT, notificationBuilder.build());

		} else {
			notifyManagerSeam.cancel(ID_BACKUP_RESULT);
			clearStoredTimeStamp(ID_BACKUP_RESULT);
		}
	}

	/**
	 * Builds a new list each call, with photo entries first and then video entries.
	 */
	private ArrayList<String> getSuccessList() {
		ArrayList<String> res = new ArrayList<String>();
		for (EventInfoResult i : backupResultEvents)
			if (i.successFiles != null) 
				res.addAll(i.successFiles);
		return res;
	}
	
	private ArrayList<String> getFailedList() {
		ArrayList<String> res = new ArrayList<String>();
		for (EventInfoResult i : backupResultEvents)
			if (i.failedFiles != null) 
				res.addAll(i.failedFiles);
		return res;
	}
	
	@Override
	public synchronized void notifyNewPhotos(boolean needUpload, int newPhotos, int totalPending) {
		if (needUpload && connected) {
			if (newPhotos != 0) {				
				Context c = AndroidApp.getApplicationContext();
				Intent notificationIntent = new Intent(c, UploadMedia.class);
				notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.native_photos_count", newPhotos);
				notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.pending_photos_count", totalPending);
				notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", UPLOAD_PROMPTED);
				PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				String strTemplate = c.getResources().getQuantityString(R.plurals.LocalCameraUploadManager_new_photos_found, newPhotos);
				String message = MessageFormat.format(strTemplate, newPhotos);
				Notification notification = new Notification(R.drawable.icon, message, System.currentTimeMillis());
				notification.setLatestEventInfo(c,
						message,
						c.getString(R.string.LocalCameraUploadManager_tap_here),
						contentIntent);
				notifyManagerSeam.notify(ID_NEW_PHOTOS, notification);
			}
		} else {
			notifyManagerSeam.cancel(ID_NEW_PHOTOS);
		}
	}

	@Override
	public synchronized void notifyFileUpload(boolean complete, int index, int overallFiles) {
		if (complete && connected) {						
			Context c = AndroidApp.getApplicationContext();
			Notification notification = new Notification(R.drawable.icon, null, getStoredTimeStamp(ID_FILE_UPLOAD));
			Intent intent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			String strTemplate = c.getString(R.string.Notification_uploading);
			// index +1 to show current number
			String message = MessageFormat.format(strTemplate, index+1, overallFiles,
					c.getResources().getQuantityString(R.plurals.files, overallFiles));
			notification.setLatestEventInfo(c, c.getString(R.string.sugarsync), message, contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notifyManagerSeam.notify(ID_FILE_UPLOAD, notification);
		} else {
			notifyManagerSeam.cancel(ID_FILE_UPLOAD);
			clearStoredTimeStamp(ID_FILE_UPLOAD);
		}
	}

	@Override
	public void updatesComplete() {
		checkSharedFolderNotifications();
	}

	private void updateCurrentSharedFolderNotificationID() {
		// With nothing stored yet, numbering starts at ID_SHARED_FOLDER.
		currentSharedFolderNotificationID = getSharedPrefences().getInt("notification_shared_folder_id", ID_SHARED_FOLDER);
	}

	/**
	 * Wraps after the top of the range: 2000 becomes 2001, which exceeds 2000, so it resets to
	 * 1000. Ids therefore span 1000..2000 inclusive.
	 */
	private void increaseCurrentSharedFolderNotificationID() {
		++currentSharedFolderNotificationID;
		if (currentSharedFolderNotificationID > ID_SHARED_FOLDER + 1000)
			currentSharedFolderNotificationID = ID_SHARED_FOLDER;
		SharedPreferences.Editor ed = getSharedPrefences().edit();
		ed.putInt("notification_shared_folder_id", currentSharedFolderNotificationID);
		ed.commit();
	}

	@Override
	public void notifyNewSharedFolder(BBShareRequest folder) {
		if (connected) {
			Context c = AndroidApp.getApplicationContext();
			Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
			Intent i = new Intent(c, MainActivity.class);
			i.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", NAVIGATOR_ID_SHARED);
			Bundle b = new Bundle();
			try {
				b.putByteArray("rec0", folder.getFolderRecord().toByteArray());
			} catch (RecordException e) {
				Logger.getInstance().error("Fail to put record data in new share notification", e);
				return;
			}
			i.putExtra("com.sugarsync.sugarsync.intentparams.stored_paths", b);
			PendingIntent contentIntent = PendingIntent.getActivity(c, currentSharedFolderNotificationID, i,
					PendingIntent.FLAG_CANCEL_CURRENT);
			String message = MessageFormat.format(AndroidApp.getString(R.string.Notification_tap_to_see_folder), folder.getFolderName());
			notification.setLatestEventInfo(c, AndroidApp.getString(R.string.Notification_new_shared_folder), message, contentIntent);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notifyManagerSeam.notify(currentSharedFolderNotificationID, notification);
			saveShareNotifyInfoInDB(currentSharedFolderNotificationID, folder.getFolderPath());
			increaseCurrentSharedFolderNotificationID();
		}
	}

	/**
	 * Progress for one backup type: items finished and items expected.
	 */
	private static class EventInfo {
		public EventInfo() {}
		public int complete = 0;
		public int count = 0;
	}

	/**
	 * Creates the entry on first read, so the first post of an id fixes its time. After
	 * clearStoredTimeStamp, the next post gets the current time.
	 */
	private long getStoredTimeStamp(int key) {
		Long timeStamp = timeStamps.get(key);
		if (timeStamp == null) {
			timeStamp = System.currentTimeMillis();
			timeStamps.put(key, timeStamp);
		}
		return timeStamp;
	}

	private void clearStoredTimeStamp(int key) {
		timeStamps.remove(key);
	}

	private boolean isTimeStampStored(int key) {
		return timeStamps.get(key) != null;
	}

	@Override
	public synchronized void notifyPlayAudio(String audioFileName) {
		if (audioFileName != null && connected) {
			Context c = AndroidApp.getApplicationContext();
			Notification notification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
			Intent i = new Intent(c, SugarSyncMediaPlayer.class);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			notification.setLatestEventInfo(c, c.getString(R.string.Notification_playing), audioFileName, contentIntent);
			notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
			notifyManagerSeam.notify(ID_AUDIO, notification);
		} else {
			notifyManagerSeam.cancel(ID_AUDIO);
		}
	}

	@Override
	public void queryError() {
	}

	@Override
	public void updateAvailable(Vector e) {
		boolean checkSharedFolder = false;
		for (Object o : e) {
			Cursor.CursorEntry entry = (Cursor.CursorEntry)o;
			if (entry.type == SHARED_FOLDER_ENTRY_TYPE)
					checkSharedFolder = true;
		}
		if (checkSharedFolder) checkSharedFolderNotifications(); 
	}

	/**
	 * Used by both the sync-ongoing and the sync-result notifications. Because both share request
	 * code NAVIGATOR_ID_SYNCED, FLAG_CANCEL_CURRENT lets the most recent call replace the shared
	 * PendingIntent.
	 */
	private PendingIntent createOpenSyncedIntent() {
		Context c = AndroidApp.getApplicationContext();
		Intent i = new Intent(c, MainActivity.class);
		i.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", NAVIGATOR_ID_SYNCED);
		return PendingIntent.getActivity(c, NAVIGATOR_ID_SYNCED, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private void saveShareNotifyInfoInDB(int shareInfoId, String folderPath) {
		 // Example: id 1005 and path p are stored as setting "ShareNotifyInfo:1005" with value p.
		 DBManager.getInstance().setSetting(SHARE_NOTIFY_KEY + shareInfoId, folderPath);
	}

	/**
	 * The prefix query returns every saved shared-folder notification. For each folder the cache
	 * no longer reports, the text after the prefix is parsed as the notification id:
	 * "ShareNotifyInfo:1005" gives 1005. That notification is cancelled and its setting deleted. A
	 * non-numeric suffix would make parseInt throw NumberFormatException.
	 */
	private void checkSharedFolderNotifications() {
		Hashtable<String, String> shareNotifyInfo = DBManager.getInstance().querySetting(SHARE_NOTIFY_KEY); 
		if (shareNotifyInfo != null) {
			for (String f : shareNotifyInfo.keySet()) {
				// f - record path, value - setting name
				if (!root.sharedFolderCache.isFolderAvailable(f)) {
					String settingName = shareNotifyInfo.get(f);
					String idString = settingName.substring(SHARE_NOTIFY_KEY.length()); 
					notifyManagerSeam.cancel(Integer.parseInt(idString));
					DBManager.getInstance().deleteSetting(settingName);
				}
			}
		}
	}

	@Override
	public synchronized void notifySyncLargeButch(boolean attention) {
		if (attention && connected) {
			Context c = AndroidApp.getApplicationContext();
			Intent notificationIntent = new Intent(c, SyncResumeActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			String title = c.getString(R.string.SyncUtil_file_sync_notification_title);
			String body = c.getString(R.string.SyncUtil_file_sync_notification_body);

			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setTicker(body);
			notificationBuilder.setOngoing(false);
			notificationBuilder.setAutoCancel(true);

			Intent intent = new Intent(c, SyncResumeActivity.SyncResumeCancelBroadcastReceiver.class);
			notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(c, 1, intent, PendingIntent.FLAG_ONE_SHOT));

			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(body);
			notificationBuilder.setContentIntent(contentIntent);

			notifyManagerSeam.notify(ID_SYNC_LARGE_BUTCH, notificationBuilder.build());

		} else {
			notifyManagerSeam.cancel(ID_SYNC_LARGE_BUTCH);
		}
	}

	/**
	 * Each flag marks a user-set autosync requirement that is currently unmet. Example: WiFi-only
	 * is on while on mobile data, and plugged-in-only is on while on battery, which gives 1 | 2 =
	 * 3.
	 */
	private int getIncomingSyncRequestFlags() {
		int resIncomingSyncRequestFlags = 0;
		SharedPreferences sp = getSharedPrefences();
		// check network type. should be wifi
		if (sp.getBoolean("autosync_wifi", false) && !isOnWiFi())
			resIncomingSyncRequestFlags |= INCOMING_SYNC_REQUEST_FLAG_WIFI;
		
		// check if on power
		if (sp.getBoolean("autosync_plugged_in", false) && !isPowerSourceConnected())
			resIncomingSyncRequestFlags |= INCOMING_SYNC_REQUEST_FLAG_POWER;
		return resIncomingSyncRequestFlags;
	}

	/**
	 * Checks the same two conditions as getIncomingSyncRequestFlags and picks one of four strings:
	 * neither unmet, only the network one, only the power one, or both.
	 */
	private String getIncomingSyncRequestSubtitle() {
		int id = R.string.Service_incoming_sync_request_tap_here;
		
		boolean requires3G = false;
		boolean requiresBattery = false;
		
		SharedPreferences sp = getSharedPrefences();
		// check network type. should be wifi
		if (sp.getBoolean("autosync_wifi", false) && !isOnWiFi())
			requires3G = true;
		
		// check if on power
		if (sp.getBoolean("autosync_plugged_in", false) && !isPowerSourceConnected())
			requiresBattery = true;
		
		if (requires3G) {
			if (requiresBattery)
				id = R.string.Service_incoming_sync_request_tap_here_3g_battery;
			else 
				id = R.string.Service_incoming_sync_request_tap_here_3g;
		} else {
			if (requiresBattery)
				id = R.string.Service_incoming_sync_request_tap_here_battery;
		}
		return AndroidApp.getString(id);
	}

	private boolean isOnWiFi() {
		return root.getFileTransferUtil().onWIFI();
	}

	@Override
	public synchronized void notifyIncomingSyncRequest(boolean attention, Set<String> syncRequestIds) {
		if (attention && connected) {
			String[] reqIDs = syncRequestIds.toArray(new String[]{});
			Context c = AndroidApp.getApplicationContext();
			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setOngoing(false);

			String title = MessageFormat.format(c.getResources().getQuantityString(R.plurals.Service_new_sync_requests, reqIDs.length), reqIDs.length);

			Intent actionIntentService = new Intent("com.sugarsync.sugarsync.service.HANDLE_SYNC_REQUESTS");
			actionIntentService.putExtra("com.sugarsync.sugarsync.intentparams.sync_request_ids", reqIDs);
			actionIntentService.putExtra("com.sugarsync.sugarsync.intentparams.sync_request_flag", getIncomingSyncRequestFlags());

			PendingIntent contentIntent = PendingIntent.getService(c, 0, actionIntentService, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(getIncomingSyncRequestSubtitle());
			notificationBuilder.setContentIntent(contentIntent);
			notifyManagerSeam.notify(ID_INCOMING_SYNC_REQUEST, notificationBuilder.build());
			TestBridge.onFlurryEvent("NotifyISR");
		} else {
			notifyManagerSeam.cancel(ID_INCOMING_SYNC_REQUEST);
		}
	}
	
	/**
	 * Records whether the export notification last posted was the ongoing variant.
	 */
	private boolean exportCacheOngoing;
	@Override
	public synchronized void notifyExportCacheUploading(boolean show, boolean ongoing) {
		// first cancel any already shown notification
		if (show || !ongoing || exportCacheOngoing)
			notifyManagerSeam.cancel(ID_EXPORT_CACHE_UPLOAD);

		if (connected && show) {
			Context c = AndroidApp.getApplicationContext();
			NotificationCompat.Builder notificationBuilder = notifyManagerSeam.createBuilder();
			notificationBuilder.setSmallIcon(R.drawable.icon);
			notificationBuilder.setOngoing(ongoing);
			
			if (ongoing) {
				exportCacheOngoing = true;
				Intent intent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				notificationBuilder.setContentIntent(contentIntent);
				notificationBuilder.setContentText(AndroidApp.getString(R.string.NotifyController_ExportUploadOngoing));
			} else {
				exportCacheOngoing = false;
				Intent i = new Intent(c, MainActivity.class);
				i.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", NAVIGATOR_ID_UPLOAD);
				PendingIntent contentIntent = PendingIntent.getActivity(c, NAVIGATOR_ID_UPLOAD, i, PendingIntent.FLAG_CANCEL_CURRENT);
				notificationBuilder.setContentIntent(contentIntent);
				notificationBuilder.setAutoCancel(true);
				notificationBuilder.setContentText(AndroidApp.getString(R.string.NotifyController_ExportUploadComplete));
			}
			
			notificationBuilder.setOngoing(exportCacheOngoing);
			
			notificationBuilder.setContentTitle(c.getString(R.string.sugarsync));
			notifyManagerSeam.notify(ID_EXPORT_CACHE_UPLOAD, notificationBuilder.build());
		}
	}
}
