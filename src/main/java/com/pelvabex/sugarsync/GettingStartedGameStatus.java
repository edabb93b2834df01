/*
 * Keeps the completion flags of three tasks, indexed by the _ID constants, plus a bonus-quota flag
 * and a first-login flag, and syncs them with a per-user local settings table and a datastore
 * record at /sc/userId/mobiletaskstatus. loadFromDSObject fetches that record or builds a new one
 * in memory, and loadStatusFromRecord merges its true flags into memory. saveToDSObject writes the
 * flags back, or first posts the quota increase on a background thread once all tasks are
 * complete. The dsOpInProgress flag makes loads and saveToDSObject return early while a datastore
 * call is pending.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.content.Context;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.util.AndroidMD5Util;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.datastore.recordwrapper.MobileTaskStatusRecord;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.util.AppData;
import com.pelvabex.util.RecordUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GettingStartedGameStatus {
	/**
	 * Eagerly created singleton; the private constructor leaves getInstance as the way in.
	 */
	private static GettingStartedGameStatus instance = new GettingStartedGameStatus();

	public static final int SEND_DOC_ID = 0;
	public static final int SEND_PIC_ID = 1;
	public static final int UPLOAD_PHOTO_ID = 2;
	
	public boolean firstLogin = true;
	
	/**
	 * Indexed by the _ID constants; setTaskActive leaves at most one activeStatus entry true.
	 */
	public boolean[] activeStatus = new boolean[3];
	public boolean[] completeStatus = new boolean[3];
	private boolean quotaIncreased = false;
	/**
	 * Set when a datastore get or save starts and cleared in its callbacks.
	 */
	private boolean dsOpInProgress = false;
	
	private static final String TASK_STATUS_DS_OBJECT_NAME = "mobiletaskstatus";
	private static final String TASKEMAILDOC_KEY = "android_taskEmailDocComplete";
	private static final String TASKEMAILPIC_KEY = "android_taskEmailPicComplete";
	private static final String TASKTAKEPIC_KEY = "android_taskTakePictureComplete";
	private static final String QUOTA_INCREASED_KEY = "android_quotaIncreased";
	private static final String FIRSTLOGIN_KEY = "android_firstLogin";
	/**
	 * The loaded or newly created datastore record; null makes saveToDSObject do nothing and
	 * loadFromDSObject fetch.
	 */
	private Record statusRecord = null;
	
	interface StatusObjectLoadedListener {
		void recordLoaded(Record rec);
		void recordError(long errCode);
	}
	
	/**
	 * Also drops statusRecord so the next loadFromDSObject fetches again; dsOpInProgress is left
	 * as it is.
	 */
	public void resetAllStatus() {
		statusRecord = null;
		firstLogin = true;
		quotaIncreased = false;
		for (int i=0; i<activeStatus.length; i++) {
			activeStatus[i] = false;
		}
		for (int i=0; i<completeStatus.length; i++) {
			completeStatus[i] = false;
		}
	}
	
	private GettingStartedGameStatus() {
		resetAllStatus();
	}

	public static GettingStartedGameStatus getInstance() {
		return instance;
	}

	/**
	 * Counts down from the array length: with tasks 0 and 2 complete it returns 3 - 2 = 1.
	 */
	public int getRemainingCompletionCount() {
		int ret = completeStatus.length;
		for (int i = 0; i< completeStatus.length; i++) {
			if (completeStatus[i]) {
				--ret;
			}
		}
		return ret;
	}
	
	/**
	 * Clears every entry first; passing -1 just clears them, and any other out-of-range id throws
	 * ArrayIndexOutOfBoundsException after the clear.
	 */
	public void setTaskActive(int id) {
		for (int i=0; i<activeStatus.length; i++)
			activeStatus[i] = false;
		if (id != -1) {
			activeStatus[id] = true;
		}
	}
	
	public void saveToDSObject(Activity act) {
		// don't save anything if status hasn't loaded yet
		if (statusRecord == null) 
			return;
		
		if (dsOpInProgress)
			return;
		
		// first check for mission complete (all 3 items complete and quota increase not 
		// yet done)
		if (getRemainingCompletionCount() == 0 && !quotaIncreased) {
			// The quota post saves the record itself once it finishes, so this branch does not
			// save here.
			postQuotaIncrease(act);
		}
		else
			saveStatusToRecord(statusRecord, act);
	}
	
	public void loadFromDSObject(final Activity act) {
		// use the status record if already loaded
		if (statusRecord == null)
			// do a datastore load
			loadDSObject(act, new StatusObjectLoadedListener() {			
				@Override
				public void recordError(long errCode) {
					// if object doesn't exist, create a new one
					if (errCode == -11498L) {
						// The new record exists only in memory until the next saveToDSObject
						// writes it.
						createNewStatusObject(act);
					}
				}
				
				@Override
				public void recordLoaded(Record rec) {
					loadStatusFromRecord(rec);
				}
			});
		else {
			loadStatusFromRecord(statusRecord);
		}
	}

	private void loadDSObject(final Activity act, final StatusObjectLoadedListener listener) {
		if (dsOpInProgress)
			return;
		
		Session session = SessionManager.getInstance().getSession();
		// Same path createNewStatusObject stamps on a new record, so a created record is saved
		// where this load looks.
		String path = "/sc/" + session.getUserId() + '/' + TASK_STATUS_DS_OBJECT_NAME;
		dsOpInProgress = true;
		session.getObjectRequest(path, new VolumeListener() {

			@Override
			public void sendBucketChidResponse(long bucketChid) {
				// do nothing
			}

			@Override
			public void sendError(final long errorCode) {
				// Both callbacks hop to the UI thread, so dsOpInProgress and statusRecord change
				// there and the listener runs there.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dsOpInProgress = false;
						listener.recordError(errorCode);
					}
				});
			}

			@Override
			public void sendGetObjectResponse(final Record record) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dsOpInProgress = false;
						// statusRecord is set before the listener runs, so later saves see the
						// loaded record.
						statusRecord = record;
						listener.recordLoaded(record);
					}
				});
			}

			@Override
			public void sendRemoveObjectResponse() {
				// do nothing
			}

			@Override
			public void sendSaveObjectResponse(Record record) {
				// do nothing
			}
			
		});
	}

	private void createNewStatusObject(Activity act) {
		try {
			Session session = SessionManager.getInstance().getSession();

			Record rec = new Record();
			RecordUtil.buildDatastoreObject(rec, "", session.getUserId(), session
					.getLocalVolumeId(), session.getFileCounter());
			rec.setType("ScMobileTaskStatus.ScDatastoreObject");

			String path = "/sc/" + session.getUserId() + '/' + TASK_STATUS_DS_OBJECT_NAME;
			rec.setValue("p", new Path(path));
			statusRecord = rec;
		} catch (RecordException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the quota flag and the three completion flags onto the record and saves it as a
	 * MobileTaskStatusRecord; firstLogin is kept only in the local database.
	 */
	private void saveStatusToRecord(Record rec, final Activity activity) {
		try {
			rec.setValue(QUOTA_INCREASED_KEY, Boolean.valueOf(quotaIncreased));
			rec.setValue(TASKEMAILDOC_KEY, Boolean.valueOf(completeStatus[SEND_DOC_ID]));
			rec.setValue(TASKEMAILPIC_KEY, Boolean.valueOf(completeStatus[SEND_PIC_ID]));
			rec.setValue(TASKTAKEPIC_KEY, Boolean.valueOf(completeStatus[UPLOAD_PHOTO_ID]));
			// Both the error and success callbacks clear the flag, so a failed save does not block
			// later ones; a RecordException while setting values leaves it untouched.
			dsOpInProgress = true;
			SessionManager.getInstance().getSession().saveObject(new MobileTaskStatusRecord(rec), new VolumeListener() {
				@Override
				public void sendBucketChidResponse(long bucketChid) {
					// do nothing
				}
	
				@Override
				public void sendError(final long errorCode) {
					dsOpInProgress = false;
				}
	
				@Override
				public void sendGetObjectResponse(Record record) {
					// do nothing
				}
	
				@Override
				public void sendRemoveObjectResponse() {
					// do nothing
				}
	
				@Override
				public void sendSaveObjectResponse(Record record) {
					dsOpInProgress = false;
				}
				
			});
		} catch (RecordException e) {
		}
	}

	private void postQuotaIncrease(final Activity activity) {
		// The HTTP calls run off the UI thread. The failure alert and the final saves are sent back to it.
		Thread t = new Thread() {

			@Override
			public void run() {
				saveQuotaIncrease();
			} 
				
			private void saveQuotaIncrease() {
				if (quotaIncreased)
					return; // nothing to do
				// Set before the post so the early return above stops a second run while this one
				// is in flight; cleared again if the post fails.
				quotaIncreased = true;
			
				boolean success = sendQuotaIncreasePost();
				
				// On failure the cleared flag goes to the local database and an alert is shown on
				// the UI thread.
				if (!success) {
					quotaIncreased = false;
					saveValuesToLocalDB();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MiscUtil.showSimpleOKAlertDialog(
									activity,
									activity
											.getString(R.string.GettingStartedGameStatus_failed_to_save));
						}
					});
				}
				
				// Runs after either outcome, writing the flags locally and, if a record is loaded,
				// to the datastore.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						saveValuesToLocalDB();
						// have to save quota increase to DS after post increase is done
						if (statusRecord != null)
							saveStatusToRecord(statusRecord, activity);
					}
				});
			}			
		};
		t.start();
	}

	private void loadStatusFromRecord(Record record) {		
		try {
			Boolean b = record.getBoolValue(QUOTA_INCREASED_KEY);
			// Only true values are copied, so a flag already true in memory, for example from the
			// local database, stays true when the record says false or lacks the key.
			if (b != null && b) quotaIncreased = b;
			b = record.getBoolValue(TASKEMAILDOC_KEY);
			if (b != null && b) completeStatus[SEND_DOC_ID] = b;
			b = record.getBoolValue(TASKEMAILPIC_KEY);
			if (b != null && b) completeStatus[SEND_PIC_ID] = b;
			b = record.getBoolValue(TASKTAKEPIC_KEY);
			if (b != null && b) completeStatus[UPLOAD_PHOTO_ID] = b;
		} catch (RecordException e) {
		}
	}
	
	public void loadValuesFromLocalDB() {
		// Each key is the field key with the user id appended, so user 42 reads
		// android_firstLogin42, keeping accounts on the device apart.
		long userID = SessionManager.getInstance().getSession().getUserId();
		String val = DBManager.getInstance().getSetting(FIRSTLOGIN_KEY + userID);
		// A missing setting leaves the in-memory value unchanged.
		if (val != null)
			firstLogin = Boolean.parseBoolean(val);
		val = DBManager.getInstance().getSetting(QUOTA_INCREASED_KEY + userID);
		if (val != null)
			quotaIncreased = Boolean.parseBoolean(val);
		val = DBManager.getInstance().getSetting(TASKEMAILDOC_KEY + userID);
		if (val != null)
			completeStatus[SEND_DOC_ID] = Boolean.parseBoolean(val);
		val = DBManager.getInstance().getSetting(TASKEMAILPIC_KEY + userID);
		if (val != null)
			completeStatus[SEND_PIC_ID] = Boolean.parseBoolean(val);
		val = DBManager.getInstance().getSetting(TASKTAKEPIC_KEY + userID);
		if (val != null)
			completeStatus[UPLOAD_PHOTO_ID] = Boolean.parseBoolean(val);
	}
	
	/**
	 * Writes all five values, including firstLogin, which the datastore record does not carry.
	 */
	public void saveValuesToLocalDB() {
		long userID = SessionManager.getInstance().getSession().getUserId();
		DBManager.getInstance().setSetting(FIRSTLOGIN_KEY + userID, String.valueOf(firstLogin));
		DBManager.getInstance().setSetting(QUOTA_INCREASED_KEY + userID, String.valueOf(quotaIncreased));
		DBManager.getInstance().setSetting(TASKEMAILDOC_KEY + userID, String.valueOf(completeStatus[SEND_DOC_ID]));
		DBManager.getInstance().setSetting(TASKEMAILPIC_KEY + userID, String.valueOf(completeStatus[SEND_PIC_ID]));
		DBManager.getInstance().setSetting(TASKTAKEPIC_KEY + userID, String.valueOf(completeStatus[UPLOAD_PHOTO_ID]));
	}
	
	private boolean sendQuotaIncreasePost() {
		boolean sent = false;
		Session session = SessionManager.getInstance().getSession();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A plus sign in a URL query decodes as a space, so it is percent-encoded to keep the
		// username intact.
		String username = session.getUsername().replace("+", "%2B");
		// The first request fetches a login seed; without one the method returns false and posts
		// nothing.
		String loginSeed = HTTPUtil.getStringFromURL("https://" + NetworkConfig.getWebServerName() + "/auto-login?name=" + username);
		if (loginSeed == null)
			return sent;

		params.add(new BasicNameValuePair("s", loginSeed));
		params.add(new BasicNameValuePair("u", String.valueOf(session.getUserId())));
		String password = AppData.getInstance().getProperty("password");

		// The stored password is Base64-decoded and hashed with the seed, so the post carries the
		// hash rather than the password; a null decode or hash returns false.
		byte[] pw = Base64.decodeBase64(password.getBytes());
		if (pw == null)
			return sent;
		
		String pwHash = AndroidMD5Util.getInstance().getHash(loginSeed.getBytes(), pw);
		if (pwHash == null)
			return sent;
		
		params.add(new BasicNameValuePair("p", pwHash));
		params.add(new BasicNameValuePair("device", "android"));

		String result = HTTPUtil.getStringFromPOST("https://" + NetworkConfig.getWebServerName() + "/redirect/files/1.0/iphone/getbonus", params);
		
		// Success means the response contains SUCCESS in any letter case; a null response counts
		// as failure.
		if (result != null && result.toUpperCase().indexOf("SUCCESS") != -1)
			sent = true;
		
		return sent;
	}
	
	public static String getSendDocFilename(Context context) {
		// The document filename is a localized string with .pdf appended.
		return context.getString(R.string.Game_send_file_name) + ".pdf";
	}
	
	public static String getSendPicFilename(Context context) {
		// The picture filename is fixed and ignores the context.
		return "Waterfall - Iguazu.jpg";
	}
}
