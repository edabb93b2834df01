/*
 * Runs automatic folder and photo/video sync on a repeating AlarmManager broadcast whose period
 * comes from the interval preference. Preference changes arrive through onPreferenceChange, which
 * starts, restarts or cancels the alarm and emits an event name. startFolderSync walks every sync
 * root stored in the database and starts a recursive SyncManager for each element not already
 * syncing. It tracks these in a MultiSyncState and reports completion when the download queue
 * finishes. startContentSync hands photo and video upload to LocalContentManager. The SyncEntity
 * getters delegate to the MultiSyncState, and every state change is re-broadcast through
 * notifyChange.
 */
package com.pelvabex.app.android.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.receiver.PowerConnectedChangeReceiver;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.BasicDownloadQueueManagerListener;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.app.sync.SyncEntity;
import com.pelvabex.app.sync.SyncStateChangeListener;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.PreferenceManager;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;
import com.pelvabex.sugarsync.single.Single;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * The main purpose of this class is to use time based criteria to execute sync actions.
 *
 */
public class AutoSyncManager extends SyncEntity implements PreferenceManager.PreferenceChangeListener, SyncStateChangeListener
{
    /**
     * Keys into the current user's shared preferences. The boolean keys gate each sync type or
     * condition, and the interval key holds the alarm period as a numeric string.
     */
    private static final String VIDEO_PREF = "autosync_videos";
    private static final String PHOTO_PREF = "autosync_photos";
    private static final String FOLDERS_PREF = "autosync_folders";
    private static final String WIFI_ONLY_PREF = "autosync_wifi";
    private static final String PLUGGED_IN_PREF = "autosync_plugged_in";
    private static final String INTERVAL_PREF = "autosync_interval";

    /**
     * Non-zero results of startFolderSync and startContentSync; 0 means a sync was started.
     */
    public static final int REASON_SYNC_IN_PROGRESS = 1;
    public static final int REASON_INTERNAL_ERROR = 2;
    public static final int REASON_DISALLOWED_BY_PREFS = 3;

    private Context context;
    /**
     * Repeat period passed to AlarmManager.setRepeating, parsed from the interval preference; 0
     * when the preference is unset.
     */
    private long timerPeriod;

    /**
     * Each start method refuses with REASON_SYNC_IN_PROGRESS while its flag is set.
     * ContentSyncCallback clears contentSyncActive; notifyFolderSyncCompleted or an early failure
     * clears folderSyncActive.
     */
    private boolean contentSyncActive;
    private boolean folderSyncActive;

    /**
     * Holds the folder SyncManagers created by checkOneElement; stopFolderSync and the SyncEntity
     * getters work through it.
     */
    private MultiSyncState multiSyncState;
    /**
     * Kept so notifyFolderSyncCompleted can unregister it from the download queue; null while no
     * folder sync is running.
     */
    private BasicDownloadQueueManagerListener completionListener;
    /**
     * Lets enabling one more sync type leave an already running alarm alone instead of restarting
     * it.
     */
    private boolean alarmSet;
    /**
     * Maps a parsed interval value to its event name; intervals missing from the map send no
     * event.
     */
    private HashMap<Long, String> flurryIntervalEvents;

    /**
     * Registers for MultiSyncState changes and preference changes; destroy removes only the
     * preference listener. The constructor never sets the alarm itself.
     */
    public AutoSyncManager(Context context) {
        this.context = context;
        flurryIntervalEvents = new HashMap<Long,String>(6);
        flurryIntervalEvents.put(900000L, "Interval15Min");
        flurryIntervalEvents.put(3600000L, "Interval1");
        flurryIntervalEvents.put(14400000L, "Interval4");
        flurryIntervalEvents.put(28800000L, "Interval8");
        flurryIntervalEvents.put(43200000L, "Interval12");
        flurryIntervalEvents.put(86400000L, "Interval24");
        multiSyncState = new MultiSyncState();
        multiSyncState.addChangeListener(this);
        readTimerPeriodPref();

        PreferenceManager.getInstance().addPreferenceChangeListener(this);
    }

    private void readTimerPeriodPref() {
        String intervalStr = AndroidApp.getInstance().getUserSharedPreferences().
            getString(INTERVAL_PREF, null);
        if ( intervalStr == null ) {
            timerPeriod = 0;
        } else {
            // A non-numeric stored interval makes Long.parseLong throw NumberFormatException,
            // which is not caught here.
            timerPeriod = Long.parseLong(intervalStr);                        
        }
    }

    private PendingIntent getPendingAlarmIntent() {
        Intent intent = new Intent(
            "com.sugarsync.sugarsync.broadcast.SUGARSYNC_AUTOSYNC");
        // Same action, request code 0 and no flags give an equal PendingIntent on every call,
        // which is what lets cancelAlarm cancel the alarm setAlarm registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        return pendingIntent;
    }

    private void setAlarm(long delay) {
        Logger.getInstance().info("AUTOSYNC: new timer started with period " + timerPeriod);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // First fire is delay ms from now, then every timerPeriod ms; RTC_WAKEUP wakes the device.
        // Setting it again with the equal PendingIntent replaces the previous alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay,
                timerPeriod, getPendingAlarmIntent());
        alarmSet = true;
    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getPendingAlarmIntent());
        alarmSet = false;
    }

    /**
     * Lists the preferences that decide whether autosync may run; a change to any of them makes
     * processPreferenceValue re-evaluate the alarm.
     */
    public static boolean isAutoSyncConditionPref(String prefName) {
        return FOLDERS_PREF.equals(prefName) ||
                PHOTO_PREF.equals(prefName) ||
                VIDEO_PREF.equals(prefName) ||
                "autosync_roam".equals(prefName) ||
                PLUGGED_IN_PREF.equals(prefName) ||
                WIFI_ONLY_PREF.equals(prefName);
    }

    /**
     * The job of this event handler is to control the running state of the alarm and the timer period.
     * <p/>
     * A changed interval restarts the alarm with the new period; the alarm is cancelled while
     * none of the folder, photo or video autosync types is enabled.
     */
    @Override
    public void onPreferenceChange(String prefName, Object newVal) {
        processPreferenceValue(prefName, newVal);
        sendFlurryEvent(prefName, newVal);
    }

    private void processPreferenceValue(String prefName, Object newVal) {
        if (prefName.equals(INTERVAL_PREF)) {
            // Example: with a period of 3600000 and a new value "14400000", the period changes and
            // the alarm first fires 14400000 ms from now. Re-selecting the same value leaves the
            // schedule untouched.
            long newTimerPeriod = Long.parseLong((String)newVal);
            if (timerPeriod != newTimerPeriod)
            {
                timerPeriod = newTimerPeriod;
                setAlarm(timerPeriod);
            }
        } else if (isAutoSyncConditionPref(prefName)) {
            SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
            // The enabled state is recomputed from all three stored type flags rather than from
            // newVal, so turning photos off while folders stay on keeps the alarm running.
            Boolean enabled = (prefs.getBoolean(FOLDERS_PREF, false) ||
                               prefs.getBoolean(PHOTO_PREF, false) ||
                               prefs.getBoolean(VIDEO_PREF, false));
            Logger.getInstance().info("AUTOSYNC: enabled is " + enabled);
            if (enabled) {
                if (!alarmSet)
                {
                    // Delay 0 fires at once; skipped when alarmSet so an existing schedule is not
                    // reset.
                    setAlarm(0);
                }
            } else {
                // cancel the timer if preferences don't allow autosync
                cancelAlarm();
            }
        }
    }

    /**
     * Checks the preferences and, if folder sync is allowed, starts syncing every sync root
     * element stored in the db. Returns 0 on start or one of the REASON_ codes.
     */
    public int startFolderSync() {
        Logger.getInstance().info("AUTOSYNC: folder sync started");
    
        if (!folderSyncActive)
        {
            // Checks the folder flag, then storage, network, roaming, Wi-Fi and power conditions
            // through isSyncTypeAllowed.
            if (!isSyncTypeAllowed(FOLDERS_PREF)) {
                Logger.getInstance().info("AUTOSYNC: stopping due to sync prefs.");
                folderSyncActive = false;
                return REASON_DISALLOWED_BY_PREFS;
            }
    
            final DownloadQueueManager dqm;
            // One-element array so the anonymous callback below can record its result for this
            // method.
            final boolean[] downloadStarted = new boolean[1];
            try {
                dqm = DownloadQueueManager.getInstance();
                completionListener = new BasicDownloadQueueManagerListener() {

                    @Override
                    public void downloadComplete(ManagedDownloader mtf)
                    {
                        // Called for each finished transfer; completion is reported only once the
                        // whole queue is done, not per element.
                        if ( dqm.transfersDone() ) {
                            notifyFolderSyncCompleted();
                        }
                    }
                   
                };
    
                dqm.addListener(completionListener);
    
                DBManager.getInstance().getAllRootElements(true, new DBManager.ElementProvideCallback() {
                    
                    @Override
                    public boolean onElementProvided(Object ele) {
                        // The flag is set before the check, so a download that ends at once
                        // still clears it; downloadStarted records whether any download began.
                        folderSyncActive = true;
                        // Root elements arrive as path strings and are turned into File objects
                        // for the directory check.
                        if (checkOneElement(new File((String)ele))) {
                            downloadStarted[0] = true;
                        }
                        return true;
                    }
                });
            } catch (DBException e) {
                Logger.getInstance().error("AUTOSYNC: error reading synced folders from db");
                // The callback may already have set the flag before the exception, so it is
                // cleared here to allow a later start.
                folderSyncActive = false;
                return REASON_INTERNAL_ERROR;
            }
    
            // With no download started nothing will trigger the download listener, so completion
            // is reported directly.
            if (!downloadStarted[0]) {
                Logger.getInstance().info("AUTOSYNC: no sync root element downloads started");
                notifyFolderSyncCompleted();
            } else {
                Logger.getInstance().info("AUTOSYNC: sync element check complete.");
            }
            return 0;
        }

        // A second call while a folder sync is running starts nothing.
        return REASON_SYNC_IN_PROGRESS;
    }

    private class ContentSyncCallback implements LocalContentManager.UploadCallback
    {
        public void onUploadComplete(int status, int uploadCount)
        {
            // Upload status and count are ignored; only the flag is cleared and listeners
            // notified.
            contentSyncActive = false;
            notifyChange();
        }
    }

    public int startContentSync()
    {
        if (!contentSyncActive)
        {
            // Refused only when both photo and video sync are disallowed; either one alone is
            // enough to start.
            if (!isSyncTypeAllowed(PHOTO_PREF) && !isSyncTypeAllowed(VIDEO_PREF))
            {
                return REASON_DISALLOWED_BY_PREFS;
            }
    
            // Set before starting so a call arriving during the upload sees
            // REASON_SYNC_IN_PROGRESS.
            contentSyncActive = true;
            LocalContentManager.makeAutoSync(new ContentSyncCallback());            
            return 0;
        }
        return REASON_SYNC_IN_PROGRESS;
    }

    public boolean isContentSyncActive()
    {
        return contentSyncActive;
    }

    public boolean isFolderSyncActive()
    {
        return folderSyncActive;
    }

    /**
     * Re-applies the current user's autosync settings by reusing the preference
     * processing used for preference changes.
     */
    public void applySettings() {

        // read the autosync interval
        readTimerPeriodPref();

        // apply condition prefs
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        // processPreferenceValue ignores the value for condition preferences, so each call reaches
        // the same enable or cancel decision from the stored flags. The interval is only re-read
        // above, so a running alarm keeps its period until setAlarm is called again.
        processPreferenceValue(FOLDERS_PREF, prefs.getBoolean(FOLDERS_PREF, false));
        processPreferenceValue(PHOTO_PREF, prefs.getBoolean(PHOTO_PREF, false));
        processPreferenceValue(VIDEO_PREF, prefs.getBoolean(VIDEO_PREF, false));
    }

    private void notifyFolderSyncCompleted() {
        // Reached from the queue listener or directly from startFolderSync when nothing was
        // started. It clears the flag, drops the listener and posts notifyChange to the
        // SyncManager handler thread.
        folderSyncActive = false;
        DownloadQueueManager.getInstance().removeListener(completionListener);
        completionListener = null;
        notifyChangeOnSyncThread();
    }

    private void notifyChangeOnSyncThread() {
        SyncManager.runOnHandlerThread(new Runnable() {

            @Override
            public void run() {
                notifyChange();
            }
        });
    }

    /**
     * Stops all running folder sync managers.
     */
    public void stopFolderSync()
    {
        Collection<SyncEntity> managers = multiSyncState.getEntities();
        for (SyncEntity se : managers) {
            // Every entity in multiSyncState is created by checkOneElement as a SyncManager, which
            // the cast relies on.
            SyncManager sm = (SyncManager)se;
            sm.stopSync(true);
        }
    }
    
    public void stopAutoSync()
    {
        // Only the alarm is cancelled; syncs already running continue.
        cancelAlarm();
    }

    public void destroy() {
        // The alarm is left in place; only the listener registration and running folder syncs are
        // ended.
        PreferenceManager.getInstance().removePreferenceChangeListener(this);
        stopFolderSync();
    }

    private boolean isSyncTypeAllowed(String syncType) {
        return isSyncTypeAllowed(context, syncType);
    }

    public static boolean isSyncTypeAllowed(Context context, String syncType)
    {
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        // A type with no stored flag counts as disabled.
        if (prefs.getBoolean(syncType, false) == false) {
            Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled for [" + syncType + "]");
            return false;
        }

        // Video additionally requires Wi-Fi even when the Wi-Fi-only preference is off.
        if (syncType.equals(VIDEO_PREF)) {
            if (!Single.single.getFileTransferUtil().onWIFI()) {
                return false;
            }
        }

        return prefsAllowSync(context);
    }

    public static boolean prefsAllowSync(Context context)
    {
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();

        // Checks run in order and the first failing one returns false: external storage mounted,
        // data network up, roaming allowed, Wi-Fi when required, external power when required.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false) {
            return false;
        }

        if (!Single.single.getFileTransferUtil().dataNetworkAvailable()) {
            Logger.getInstance().info("AUTOSYNC: prefs: no data network available");
            return false;
        }
        
        boolean roam = prefs.getBoolean("autosync_roam", false);
        if (!roam && Single.single.getFileTransferUtil().onRoam()) {
            Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled while roaming");
            return false;
        }

        // Wi-Fi-only defaults to true, so with nothing stored autosync on mobile data is refused.
        boolean wifi_only = prefs.getBoolean(WIFI_ONLY_PREF, true);
        if (wifi_only && !Single.single.getFileTransferUtil().onWIFI()) {
            Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled while not on wifi");
            return false;
        }

        boolean plugged_in_only = prefs.getBoolean(PLUGGED_IN_PREF, false);
        // Reads the plugged-in state kept by PowerConnectedChangeReceiver.
        if (plugged_in_only && !PowerConnectedChangeReceiver.pluggedIn) {
            Logger.getInstance().info("AUTOSYNC: prefs: autosync disabled while not plugged in");
            return false;
        }

        return true;
    }

    public static void restoreAlarm(Context context) {
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences(false);
        // Null preferences means no logged-in user, so there is no interval or flags to restore
        // from.
        if(prefs == null) {
           Logger.getInstance().debug("AUTOSYNC: Alarm not restored, user not logged in");
           return;
        }
        // Constructed first so the stored interval is read into asm.timerPeriod; the instance also
        // registers itself as a preference listener.
        AutoSyncManager asm = new AutoSyncManager(context);
        if (!prefs.getBoolean(FOLDERS_PREF, false) &&
                !prefs.getBoolean(PHOTO_PREF, false) &&
                !prefs.getBoolean(VIDEO_PREF, true))
        {
            Logger.getInstance().debug("AUTOSYNC: alarm not restored, disabled by prefs");
            return;
        }
        long delay = 0;
        long lastTs = prefs.getLong("last_autosync_ts", 0);
        if (lastTs > 0) {
            // Example: with a period of 3600000 and the last run 1000000 ms ago, the delay is
            // 2600000. A last run more than one period ago gives a negative value, clamped to 0.
            // No stored timestamp leaves the delay at 0.
            delay = asm.timerPeriod  - (System.currentTimeMillis() - lastTs);
            if (delay < 0) {
                delay = 0;
            }
        }
        asm.setAlarm(delay);
        Logger.getInstance().debug("AUTOSYNC: Restored alarm, delay = " + delay);
    }	

    /**
     * Returns true if a download of the element was started.
     */
    private boolean checkOneElement(File ele) {
        Logger.getInstance().info("AUTOSYNC: prepping to sync element " + ele.getAbsolutePath());
        try {
            String path = ele.getAbsolutePath();
            String parent;
    
            // Directory paths carry a trailing slash so they match the form used as database keys.
            if ( ele.isDirectory() ) {
            	path += "/";
            }
            BBRecord rec = DBManager
                    .getInstance().queryForRecordWithPath(path);
            if (rec == null) {
                Logger.getInstance().info("AUTOSYNC: element not in db " + path);
            } else {
                // An element that already has a SyncManager in the download queue is skipped and
                // counts as not started.
                SyncManager mtf = DownloadQueueManager
                        .getInstance().getElementSyncManager(rec);
                if (mtf != null) {
                    Logger.getInstance().info("AUTOSYNC: element already being synced " + path);
                } else {
                    // The parent path is the directory itself, or a file's containing directory
                    // with a trailing slash.
                    if ( ele.isDirectory() ) {
                    	parent = path;
                    } else {
                    	parent = ele.getParent() + "/";
                    }
                    SyncManager ofm = new SyncManager(rec);
                    ofm.setRecursiveDownload(true);
                    ofm.setParentPath(parent);
                    ofm.setAutoSync(true);
                    // Added before startDownload so the state tracking sees the manager from its
                    // first change.
                    multiSyncState.addEntity(ofm);
                    ofm.startDownload(!ele.isDirectory());
                    return true;
                }
            }
        } catch (DBException dbe) {
            Logger.getInstance().error(
                    "AUTOSYNC: error reading db entry for " + ele.getAbsolutePath());
            // A database error only skips this element; startFolderSync continues with the
            // remaining roots.
            dbe.printStackTrace();
        }
        return false;
    }

    @Override
    public void onSyncStateChanged(SyncEntity entity) {
        // Forwards changes of the tracked folder managers to this object's own listeners.
        notifyChange();
    }
  
    private void sendFlurryEvent(String prefName, Object newVal) {
        String event = null;
        if ( FOLDERS_PREF.equals(prefName) ) {
            // The boolean preferences are cast to Boolean, so they must be delivered as Boolean
            // values. Preferences not listed here send no event.
            if ( ((Boolean)newVal).booleanValue() ) {
                event = "AutoSyncFoldersOn";
            } else {
                event = "AutoSyncFoldersOff";
            }
        } else if ( PHOTO_PREF.equals(prefName) ) {
            if ( ((Boolean)newVal).booleanValue() ) {
                event = "AutoSyncPhotosOn";
            } else {
                event = "AutoSyncPhotosOff";
            }
        } else if ( VIDEO_PREF.equals(prefName) ) {
            if ( ((Boolean)newVal).booleanValue() ) {
                event = "AutoSyncVideosOn";
            } else {
                event = "AutoSyncVideosOff";
            }
        } else if ( WIFI_ONLY_PREF.equals(prefName) ) {
            if ( ((Boolean)newVal).booleanValue() ) {
                event = "WifiOnlyOn";
            } else {
                event = "WifiOnlyOff";
            }
        } else if ( PLUGGED_IN_PREF.equals(prefName) ) {
            if ( ((Boolean)newVal).booleanValue() ) {
                event = "ExternalPowerOn";
            } else {
                event = "ExternalPowerOff";
            }
        } else if ( INTERVAL_PREF.equals(prefName) ) {
            event = getFlurryIntervalEvent((String)newVal);
        }
        
        if ( event != null ) {
            TestBridge.onFlurryEvent(event);
        }
    }
    private String getFlurryIntervalEvent(String val) {
        String event = null;
        // Null or non-numeric values are logged and produce no event; an interval missing from the
        // map also yields null.
        if ( val == null ) {
            Logger.getInstance().warn("AutoSyncManager: interval == null");
        } else {
            try {
                event = flurryIntervalEvents.get(Long.parseLong(val));
            } catch (NumberFormatException nfe) {
                Logger.getInstance().error("AutoSyncManager: could not parse interval value: " + val, nfe);
            }
        }
        return event;
    }

	@Override
	public int getSyncedCount() {
		// The SyncEntity getters and reset delegate to multiSyncState, covering folder sync
		// managers only.
		return multiSyncState.getSyncedCount();
	}

	@Override
	public int getTotalCount() {
		return multiSyncState.getTotalCount();
	}

	@Override
	public Vector getFailedFiles() {
		return multiSyncState.getFailedFiles();
	}

	@Override
	public Vector getSyncedFiles() {
		return multiSyncState.getSyncedFiles();
	}

	@Override
	public boolean isSyncComplete() {
		return multiSyncState.isSyncComplete();
	}		

	@Override
	public void reset() {
		multiSyncState.reset();
	}

	@Override
	public BBRecord getSyncingRecord() {
		return multiSyncState.getSyncingRecord();
	}

	@Override
	public String toString() {
		return "AutoSync Manager: " + multiSyncState.toString();
	}

}
