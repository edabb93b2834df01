/*
 * Keeps the status bar notifications for automatic sync progress, sync results, uploads, newly
 * found camera photos and media playback in step with what callers report. Progress and results
 * arrive per tab type (files, photos or videos): files get their own notifications, while photo
 * and video counts are stored in per-type parts and merged into one combined media notification.
 * Every public method except the singleton getter is synchronized on the single instance, and the
 * add, show and set methods do nothing until setConnected(true) has been called. Disconnecting
 * cancels the suspend, ongoing, result and play notifications. A timestamp table keeps each
 * notification's shown time fixed from its first post until it is cleared.
 */
package com.pelvabex.sugarsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.sugarsync.activity.SugarSyncMediaPlayer;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;
import com.pelvabex.sugarsync.contentsync.UploadMedia;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Lazily created singleton; its arrays and flags are guarded by the synchronized public methods.
 */
public class SSNotificationsManager {
	private static SSNotificationsManager instance = null;

	//notification IDs (IDs should be unique)
    private static final int SYNC_NOTIFICATION_ID_START = 1; 
    public static final int SYNC_MANAGER_SUSPEND_NOTIFICATION_ID = 4; 
    public static final int SYNC_AUTOSYNC_INCOMING_REQUEST_NOTIFICATION_ID = 5;
    /**
     * RESULT_NOTIFICATION, UPLOAD_NOTIFICATION and ONGOING_NOTIFICATION are kinds used to pick a
     * slot in tsTimes, not ids passed to the NotificationManager.
     */
    private static final int RESULT_NOTIFICATION = 1;
    private static final int UPLOAD_NOTIFICATION = 2;
    private static final int NEW_PHOTO_NOTIFICATION_ID = 101;
    private static final int MEDIA_UPLOAD_NOTIFICATION_ID_START = 100; 
    private static final int ONGOING_NOTIFICATION = 0;
    private static final int ONGOING_NOTIFICATION_FILE_ID = 200;  
    private static final int ONGOING_NOTIFICATION_MEDIA_ID = 201;  
    private static final int RESULT_NOTIFICATION_FILE_ID = 202;
    private static final int RESULT_NOTIFICATION_MEDIA_ID = 203;
    private static final int UPLOAD_NOTIFICATION_ID = 204;
    private static final int PLAY_NOTIFICATION_ID = 205;
    
    //tabs
    public static final int FILES_TYPE = 0;
    public static final int PHOTOS_TYPE = 1;
    public static final int VIDEOS_TYPE = 2;
    private static final int COMPLEX_TYPE = 3;
    /**
     * MIN_TYPE..MAX_TYPE is the range that every public per-type method checks; COMPLEX_TYPE lies
     * outside it and is only produced by getElementName.
     */
    private static final int MIN_TYPE = FILES_TYPE;
    private static final int MAX_TYPE = VIDEOS_TYPE;
    
    
    /**
     * Progress counters for one tab type; zero totalCount means the type contributes nothing to
     * the merged notification.
     */
    private static class NotificationPart {
        public int totalComplete = 0;
        public int totalCount = 0;
    }

    /**
     * Result counters for one tab type plus the file name lists that are later concatenated into
     * the result intent extras.
     */
    private static class ResultNotificationPart extends NotificationPart {
        public ArrayList<String> successFiles = null;
        public ArrayList<String> failedFiles = null;
        
        /**
         * Stores the lists as given and derives counts from them, e.g. 3 successes and 1 failure
         * gives totalComplete 3 and totalCount 4.
         */
        public void setInfo(ArrayList<String> successFile, ArrayList<String> failedFile) {
            this.successFiles = successFile;
            this.failedFiles = failedFile;

            // Passing null for either list resets the part to empty, which is how
            // removeResultNotification clears a type.
            if (successFile == null || failedFile == null) {
                totalComplete = 0;
                totalCount = 0;
            } else {
                totalComplete = successFile.size();
                totalCount = successFile.size() + failedFile.size();
            }
        }
    }
    
    //STATUS BAR
    private NotificationPart[] ongoingParts; 
    /**
     * Both arrays are indexed by tab type, but only the photo and video slots are ever written;
     * the files slot stays at zero, so totals come from media alone.
     */
    private ResultNotificationPart[] resultParts;
    /**
     * Gate for all posting methods; changed only through setConnected.
     */
    private boolean connected = false;
    /**
     * Slots 0-4 follow getTsIndex; -1 marks a slot with no time recorded yet.
     */
    private long[] tsTimes = new long[5]; //one for each notification

    /**
     * Private so that instances are only created through getInstance.
     */
    private SSNotificationsManager() {
    	int i;
        for (i = 0; i < tsTimes.length; i++) {
            tsTimes[i] = -1;
        }
        
        // Sized MAX_TYPE + 1 so that every valid type value is a direct index.
        ongoingParts = new NotificationPart[MAX_TYPE + 1];
        resultParts = new ResultNotificationPart[MAX_TYPE + 1];
        for (i = 0; i < ongoingParts.length; i++) {
            ongoingParts[i] = new NotificationPart();
            resultParts[i] = new ResultNotificationPart();
        }
    }
    
    /**
     * Creates the instance on first call; this method is not synchronized, unlike the others.
     */
    public static SSNotificationsManager getInstance() {
        if (instance == null) {
            instance = new SSNotificationsManager();
        }
        return instance;
    }
      
    /**
     * Posts or refreshes the in-progress notification; files update their own notification
     * directly, media types update their part and then rebuild the merged one.
     */
    public synchronized void addOngoingNotification(int type, int curCount, int totalCount) {
        // Types out of range and calls made while disconnected are dropped silently.
        if (type < MIN_TYPE || type > MAX_TYPE || !connected) {
        	return;
        }

        if (type == FILES_TYPE) {
            // The file count shown is one ahead while work remains, so curCount 2 of 5 shows 3,
            // but 5 of 5 stays 5.
            updateOngoingFileNotification((curCount < totalCount)?(curCount + 1):curCount, totalCount);
        } else {
            // Media counts are stored unchanged; updateOngoingNotification adds 1 to their sum
            // when it formats the message.
            ongoingParts[type].totalComplete = curCount;
            ongoingParts[type].totalCount = totalCount;
            updateOngoingNotification();
        }
    }
    
    /**
     * removes the status bar notification and clear instance fields of the manager
     * @param connected notifications can be set only if the client is connected to the server
     */
    public synchronized void setConnected(boolean connected) {
        // Acts only on a real change, so repeated calls with the same value have no effect.
        if (this.connected != connected) {
            this.connected = connected;
            if (!connected) {
            	
                ((NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SYNC_MANAGER_SUSPEND_NOTIFICATION_ID);
                
                LocalContentManager.getInstance().onLogout();
            	int type;
                // Walks every valid type so that both the file notifications and the merged media
                // notifications are cancelled.
                for (type = MIN_TYPE; type <= MAX_TYPE; type++) {
                    removeOngoingNotification(type);
                    removeResultNotification(type);
                }
                //photos
                SSNotificationsManager.this.showNewPhotosNotification(false, 0, 0);
                // The play notification is still cancelled here because the null branch of
                // setPlayNotification does not check connected.
                SSNotificationsManager.this.setPlayNotification(null);
            }
        }
    }
    
    /**
     * Not gated on connected, so setConnected(false) can use it after the flag has already been
     * cleared.
     */
    public synchronized void removeOngoingNotification(int type) {
    	if (type < MIN_TYPE || type > MAX_TYPE) {
    		return;
    	}

        // The file notification is cancelled outright and its timestamp slot reset, so the next
        // post gets a fresh time.
        if (type == FILES_TYPE) {
            ((NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ONGOING_NOTIFICATION_FILE_ID);
            clearTs(ONGOING_NOTIFICATION, type);
            TestBridge.sendTestEvent(12, null);
        } else {
            ongoingParts[type].totalComplete = 0;
            ongoingParts[type].totalCount = 0;
            // The merged media notification is cancelled only when no media type has work left;
            // otherwise it is redrawn without this type.
            if (getTotal(ongoingParts) == 0) {
                ((NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ONGOING_NOTIFICATION_MEDIA_ID);
                clearTs(ONGOING_NOTIFICATION, type);
                TestBridge.sendTestEvent(14, null);
            } else {
                updateOngoingNotification();
            }
        }
    }

    /**
     * Posts the finished-sync summary; files get their own notification, media types are merged as
     * in addOngoingNotification.
     */
    public synchronized void addResultNotification(int type, ArrayList<String> successFiles, ArrayList<String> failedFiles) {
    	if (type < MIN_TYPE || type > MAX_TYPE || !connected) {
    		return;
    	}

        if (type == FILES_TYPE) {
            updateResultFileNotification(successFiles, failedFiles);
        } else {
            // Replaces this type's earlier result rather than adding to it.
            resultParts[type].setInfo(successFiles, failedFiles);
            updateResultNotification();
        }
    }

    /**
     * Clears one type's result, cancelling the merged media notification only when it was the last
     * type holding counts.
     */
    public synchronized void removeResultNotification(int type) {
    	if (type < MIN_TYPE || type > MAX_TYPE) {
    		return;
    	}
    	
        if (type == FILES_TYPE) {
            ((NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RESULT_NOTIFICATION_FILE_ID);
            clearTs(RESULT_NOTIFICATION, type);
            TestBridge.sendTestEvent(17, null);
        } else {
            // Passing null lists zeroes the counts and drops the name lists from the later merge.
            resultParts[type].setInfo(null, null);
            if (getTotal(resultParts) == 0) {
                ((NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(RESULT_NOTIFICATION_MEDIA_ID);
                clearTs(RESULT_NOTIFICATION, type);
                TestBridge.sendTestEvent(18, null);
            } else {
                updateResultNotification();
            }
        }
    }
   
    /**
     * With isNewPhotos false this cancels the notification; with true it posts one only when
     * nativeCount is non-zero, and a zero count leaves any existing one alone.
     */
    public synchronized void showNewPhotosNotification(boolean isNewPhotos, int nativeCount, int pendingCount) {
    	if (!connected) {
    		return;
    	}
        Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (isNewPhotos) {
            if (nativeCount != 0) {
                Intent notificationIntent = new Intent(AndroidApp.getApplicationContext(), UploadMedia.class);
                notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.native_photos_count", nativeCount);
                notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.pending_photos_count", pendingCount);
                notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", 1);

                // FLAG_UPDATE_CURRENT makes a repeat post replace the counts carried by the
                // existing PendingIntent instead of reusing stale extras.
                PendingIntent contentIntent = PendingIntent.getActivity(AndroidApp.getApplicationContext(), 0, notificationIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
                String msgPattern = context.getResources().getQuantityString(R.plurals.LocalCameraUploadManager_new_photos_found, nativeCount);
                // The plural pattern is chosen by nativeCount and then filled in with the same
                // number.
                String msg = MessageFormat.format(msgPattern, nativeCount);
                Notification notification = new Notification(R.drawable.icon, msg, System.currentTimeMillis());
                notification.setLatestEventInfo(context, msg, context.getString(R.string.LocalCameraUploadManager_tap_here), contentIntent);
                mNM.notify(NEW_PHOTO_NOTIFICATION_ID, notification);
            }
        } else {
            mNM.cancel(NEW_PHOTO_NOTIFICATION_ID);
        }
    }

    /**
     * Shows a persistent upload progress line; index is zero-based, so index 0 of 3 is shown as
     * item 1 of 3.
     */
    public synchronized void setUploadNotification(int index, int total) {
    	if (!connected) {
    		return;
    	}
    	Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getTs returns the time of the first post in this upload run, so later updates keep the
        // same notification time.
        Notification mNotification = new Notification(R.drawable.icon, null, getTs(UPLOAD_NOTIFICATION, 0));
        Intent notificationIntent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
        String msgPattern = context.getString(R.string.Notification_uploading);
        String msg = MessageFormat.format(msgPattern, index + 1, total, context.getResources().getQuantityString(R.plurals.files, total));
        mNotification.setLatestEventInfo(context, context.getString(R.string.sugarsync), msg, contentIntent);
        // NO_CLEAR together with ONGOING_EVENT keeps the user from dismissing it; only
        // removeUploadNotification takes it away.
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        mNM.notify(UPLOAD_NOTIFICATION_ID, mNotification);
    }

    /**
     * Also resets the upload timestamp slot, so the next upload run shows a new time.
     */
    public synchronized void removeUploadNotification() {
    	((NotificationManager) AndroidApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(UPLOAD_NOTIFICATION_ID);
    	clearTs(UPLOAD_NOTIFICATION, 0);
    }

    /**
     * shows the notification of the file being played
     * @param fileName if null cancel the notification; otherwise just show it
     */
    public synchronized void setPlayNotification(String fileName) {
        Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (fileName == null) {
            mNM.cancel(PLAY_NOTIFICATION_ID);
        } else if (connected) {
            Notification mNotification = new Notification(R.drawable.icon, null, System.currentTimeMillis());
            Intent i = new Intent(context, SugarSyncMediaPlayer.class);
            // The data exchange record is set to null before building the player intent.
            SugarSyncDataExchange.getInstance().setRecord(null);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.setLatestEventInfo(context, context.getString(R.string.Notification_playing), fileName, contentIntent);
            mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            mNM.notify(PLAY_NOTIFICATION_ID, mNotification);
        }
    }

    /**
     * Rebuilds the merged photo and video progress notification from every ongoingParts entry.
     */
    private void updateOngoingNotification() {
    	Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Photos and videos share timestamp slot 1, so the merged notification keeps one time
        // while either type is active.
        Notification mNotification = new Notification(R.drawable.icon, null, getTs(ONGOING_NOTIFICATION, MIN_TYPE + 1));
        Intent notificationIntent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_CONTENT");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
        String msgPattern = context.getString(R.string.Service_autosync_synchronizing);
        // For example, photos at 2 of 4 and videos at 1 of 3 give the arguments 4, 7 and the
        // plural files name, because two types are active.
        String msg = MessageFormat.format(msgPattern, getElementIndex(ongoingParts) + 1, getTotal(ongoingParts), getElementName(ongoingParts, context));
        mNotification.setLatestEventInfo(context, context.getString(R.string.sugarsync), msg, contentIntent);
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        mNM.notify(ONGOING_NOTIFICATION_MEDIA_ID, mNotification);
        TestBridge.setOngoingNotificationIntent(notificationIntent);
        TestBridge.sendTestEvent(13, msg);
    }

    /**
     * Receives the already adjusted file count from addOngoingNotification and posts it under the
     * file-only id.
     */
    private void updateOngoingFileNotification(int curCount, int totalCount) {
    	Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new Notification(R.drawable.icon, null, getTs(ONGOING_NOTIFICATION, MIN_TYPE));
        Intent notificationIntent = new Intent("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent ,PendingIntent.FLAG_UPDATE_CURRENT);
        String msgPattern = context.getString(R.string.Service_autosync_synchronizing);
        // The plural noun is chosen by totalCount, not by the current position.
        String msg = MessageFormat.format(msgPattern, curCount, totalCount, context.getResources().getQuantityString(R.plurals.files, totalCount));
        mNotification.setLatestEventInfo(context, context.getString(R.string.sugarsync), msg, contentIntent);
        mNotification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        mNM.notify(ONGOING_NOTIFICATION_FILE_ID, mNotification);
        TestBridge.setOngoingNotificationIntent(notificationIntent);
        TestBridge.sendTestEvent(11, msg);
    }

    /**
     * Rebuilds the merged photo and video result notification from every resultParts entry.
     */
    private void updateResultNotification() {
    	Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new Notification(R.drawable.icon, null, getTs(RESULT_NOTIFICATION, MIN_TYPE + 1));
        // AUTO_CANCEL removes the result notification once the user taps it.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        String msgPattern = context.getString(R.string.Service_autosync_synchronized);
        int total = getTotal(resultParts);
        // Unlike the ongoing message, the completed sum is passed without adding 1, e.g. 3
        // successes out of 4 gives 3 and 4.
        String msg = MessageFormat.format(msgPattern, getElementIndex(resultParts), total, getElementName(resultParts, context));
        Intent notificationIntent = new Intent("com.sugarsync.sugarsync.SHOW_PHOTO_UPLOAD_RESULTS");
        notificationIntent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list", getSuccessList());
        notificationIntent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list", getFailedList());
        // The photo upload mode extra is added only when the photo slot holds a result.
        if (resultParts[PHOTOS_TYPE].totalCount != 0) {
            notificationIntent.putExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", true);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent contentIntent = PendingIntent.getActivity(context,  0 , notificationIntent ,PendingIntent.FLAG_UPDATE_CURRENT); 
        mNotification.setLatestEventInfo(context, context.getString(R.string.sugarsync), msg, contentIntent);
        mNM.notify(RESULT_NOTIFICATION_MEDIA_ID, mNotification);
        TestBridge.setResultNotificationIntent(notificationIntent);
        TestBridge.sendTestEvent(16, msg);
    }

    /**
     * Posts the file result directly from the given lists; nothing is stored in resultParts for
     * files.
     */
    private void updateResultFileNotification(ArrayList<String> successList, ArrayList<String> failedList) {
    	Context context = AndroidApp.getApplicationContext();
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new Notification(R.drawable.icon, null, getTs(RESULT_NOTIFICATION, MIN_TYPE));
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        // Total is successes plus failures, e.g. 8 and 2 give 10, and the plural noun is picked by
        // that total.
        int total = successList.size() + failedList.size();
        String msgPattern = context.getString(R.string.Service_autosync_synchronized);
        String msg = MessageFormat.format(msgPattern, successList.size(), total,  context.getResources().getQuantityString(R.plurals.files, total));
        Intent notificationIntent = new Intent("com.sugarsync.sugarsync.SHOW_SYNC_RESULTS");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list", successList);
        notificationIntent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list", failedList);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        TestBridge.setResultNotificationIntent(notificationIntent);

        // The delete intent starts a service when the user clears the notification without opening
        // it.
        Intent deleteIntent = new Intent("com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN");
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.deleteIntent = deletePendingIntent;

        mNotification.setLatestEventInfo(context, context.getString(R.string.sugarsync), msg, contentIntent);
        mNM.notify(RESULT_NOTIFICATION_FILE_ID, mNotification);
        TestBridge.sendTestEvent(15, msg);
    }


    /**
     * Picks the noun for a merged message: the one type with a non-zero totalCount, or
     * COMPLEX_TYPE when there are two or more.
     */
    private String getElementName(NotificationPart[] list, Context context) {
        int type = -1;
        for (int i = 0; i < list.length; i++) {
            if (list[i].totalCount != 0) {
                // The first active type is recorded; a second active type switches to COMPLEX_TYPE
                // and stops the scan.
                if (type == -1) {
                    type = i;
                } else {
                    // For example, totals {0, 3, 2} give COMPLEX_TYPE and the files plural chosen
                    // for 5.
                    type = COMPLEX_TYPE; 
                    break;
                }
            }
        }
        int total = getTotal(list);
        switch (type) {
            case FILES_TYPE: return context.getResources().getQuantityString(R.plurals.files, total);
            case PHOTOS_TYPE: return context.getResources().getQuantityString(R.plurals.photos, total);
            case VIDEOS_TYPE: return context.getResources().getQuantityString(R.plurals.videos, total);
            case COMPLEX_TYPE: return context.getResources().getQuantityString(R.plurals.files, total);
            // Null is returned when no part has a count.
            default: return null;
        }
    }

    /**
     * Sum of totalComplete over all parts, used as the completed count in merged messages.
     */
    private int getElementIndex(NotificationPart[] list) {
        int total = 0;
        for (NotificationPart notificationPart : list) {
            total += notificationPart.totalComplete;
        }
        return total;
    }

    /**
     * Sum of totalCount over all parts; zero means that nothing is left to show.
     */
    private int getTotal(NotificationPart[] list) {
        int totalCount = 0;
        for (NotificationPart notificationPart : list) {
            totalCount += notificationPart.totalCount;
        }
        return totalCount;
    }

    /**
     * Concatenates every type's success list in type order; null lists are skipped, so the result
     * may be empty but is never null.
     */
    private ArrayList<String> getSuccessList() {
        ArrayList<String> ret = new ArrayList<String>();
        for (ResultNotificationPart resultNotificationPart : resultParts) {
            if (resultNotificationPart.successFiles != null) {
                ret.addAll(resultNotificationPart.successFiles);
            }
        }
        return ret;
    }

    /**
     * Same concatenation as getSuccessList, for the failed lists.
     */
    private ArrayList<String> getFailedList() {
        ArrayList<String> ret = new ArrayList<String>();
        for (ResultNotificationPart resultNotificationPart : resultParts) {
            if (resultNotificationPart.failedFiles != null) {
                ret.addAll(resultNotificationPart.failedFiles);
            }
        }
        return ret;
    }

    /**
     * Returns the stored time for the slot, stamping the current time on first use; a kind and
     * page with no slot give 0.
     */
    private long getTs(int notificationType, int page) {
        int index = getTsIndex(notificationType, page);
        return index != -1 ? ((-1L == tsTimes[index]) ? (tsTimes[index] = System.currentTimeMillis()) : tsTimes[index]) : 0L;
    }

    /**
     * Resets the slot to -1 so the next getTs records a new time; pages with no slot are ignored.
     */
    private void clearTs(int notificationType, int page) {
        int index = getTsIndex(notificationType, page);
        if (-1 != index) {
            tsTimes[index] = -1L;
        }
    }

    /**
     * Maps a kind and page to a tsTimes slot: ongoing files 0, ongoing media 1, result files 2,
     * result media 3, upload 4.
     */
    private int getTsIndex(int notificationType, int page) {
        if (notificationType == ONGOING_NOTIFICATION) {
            // Photos and videos both map to 1, so clearing either one resets the shared media
            // time.
            return (page == FILES_TYPE) ? 0 : (PHOTOS_TYPE == page || VIDEOS_TYPE == page) ? 1 : -1;
        } else if (RESULT_NOTIFICATION == notificationType) {
            return (page == FILES_TYPE) ? 2 : (PHOTOS_TYPE == page || VIDEOS_TYPE == page) ? 3 : -1;
        }
        // Upload ignores the page; any other kind has no slot and gives -1.
        return (UPLOAD_NOTIFICATION == notificationType) ? 4 : -1; 
    }
}
