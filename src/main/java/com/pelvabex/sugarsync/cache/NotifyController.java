/*
 * Turns progress and status callbacks from sync, upload, export, playback, sharing, subscription
 * and two-factor code into Android notifications, each kept under a fixed id so that a later call
 * for the same event replaces or cancels the earlier one. While enabled, the single INSTANCE is
 * registered as a listener with the network monitor, and most methods post only while enabled and
 * otherwise cancel their id. Ids 100 to 113 each belong to one kind of event. New-shared-folder
 * notices take rolling ids from 1000 to 2000, which are saved in preferences and mapped to folder
 * uids in the offline database so they can be cancelled once the folder is no longer shared. A
 * per-id start-time table keeps each notice's timestamp stable across updates and also records
 * which notices this object treats as showing.
 */
package com.pelvabex.sugarsync.cache;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.SubscriptionStatusMonitor;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SyncResumeActivity;
import com.pelvabex.sugarsync.contentsync.UploadMedia;
import com.pelvabex.sugarsync.view.ImageUtil;

import app.folderlist.EventListener;
import app.config.records.ShareRecord;
import app.config.records.SubscriptionInfo;
import app.log.Logger;
import app.net.session.QueryCursor.ChangeEntry;
import app.tables.RecordException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates the app's notification channels and posts, updates and cancels
 * its account, sync, upload, export, sharing and two-factor notifications.
 */
public class NotifyController implements ProgressListener, EventListener  {

    /**
     * Shared instance created when the class loads, so class loading already reads preferences and
     * registers the notification channels.
     */
    static final NotifyController INSTANCE = new NotifyController();

    /**
     * Both this field and the sink are set by overridable factory methods that run during
     * NotifyController's own construction, before any subclass field is initialised, so an
     * override must not rely on its own instance fields.
     */
    private final ServiceRegistry services = getServiceLocator();
    private final NotificationSink notificationSink = createNotificationSink();
    /**
     * Maps a notification id to the time in milliseconds it was first posted. getNotificationTime
     * adds entries, forgetNotificationTime removes them, and isNotificationAbsent treats a missing
     * entry as not showing.
     */
    private final Hashtable<Integer, Long> startTimes;
    /**
     * Upload counts per media slot. buildCountText counts index 0 as photos and index 1 as videos,
     * and showUploadProgress rejects any other index.
     */
    private final SyncCounts uploadCounts[];
    /**
     * Finished upload results in the same two slots as uploadCounts, so showUploadResults can sum
     * and merge them across both.
     */
    private final SyncResultBatch syncBatches[];
    /**
     * Gate for most postings; while false, the methods that check it cancel their notification
     * instead of showing it.
     */
    private boolean enabled = false;
    /**
     * Mirrored in preferences under notification_sync_state; only the value 0 lets
     * showSyncComplete post its notice.
     */
    private int syncState;
    /**
     * Next id for a one-off shared-folder notice, kept within 1000 to 2000 and persisted so ids
     * keep rolling across restarts.
     */
    private int sharedFolderNotifyId;
    /**
     * Set while an ongoing export upload notice with id 110 is shown; decides whether a later call
     * clears that notice.
     */
    private boolean exportRunning;

    /**
     * Both arrays get two fresh slots with zero counts and null paths. Preferences are read only
     * after the field initialisers have already set services and notificationSink.
     */
    protected NotifyController() {
        this.startTimes = new Hashtable<>();
        this.uploadCounts = new SyncCounts[2];
        this.syncBatches = new SyncResultBatch[uploadCounts.length];
        for (int i = 0; i < uploadCounts.length; i++) {
            uploadCounts[i] = new SyncCounts();
            syncBatches[i] = new SyncResultBatch();
        }
        loadSharedFolderId();
        createNotificationChannels();
    }

    // EventListener

    @Override
    public void onCompleted()
    {
        // On completion, re-checks every saved shared-folder notice and cancels those whose folder
        // is no longer shared.
        clearStaleShareNotifications();
    }

    @Override
    public void onFailed()
    {
    }

    @Override
    public void onLoaded(Vector restRecordEvents) {
        // Only records whether any entry has type 9, so the cleanup runs once per batch however
        // many such entries arrive.
        boolean shareChanges = false;
        Enumeration enu = restRecordEvents.elements();
        while (enu.hasMoreElements()) {
            ChangeEntry entry = (ChangeEntry)enu.nextElement();
            if (entry.type == 9) {
                shareChanges = true;
            }
        }
        if (shareChanges) {
            clearStaleShareNotifications();
        }
    }

    // ProgressListener

    @Override
    public void onAccountStatusChanged(int status, SubscriptionInfo info)
    {
        // When disabled, the account notice 111 is cancelled instead. When enabled but the status
        // is none of 1, 3, 4, 6 or 12, the method returns and any existing account notice stays as
        // it was.
        if (enabled) {
            Context context = AndroidApp.getContext();
            String title = AndroidApp.getLocalizedString(R.string.NotifyController_accountStatus);
            String text;
            Intent intent;
            // Statuses 1 and 4 format the timestamp from info into the text and open the upgrade
            // link in a viewer. Statuses 3, 6 and 12 open MainActivity, and 12 also swaps in its
            // own title.
            if (status == 1) {
                text = AndroidApp.formatLocalizedString(R.string.NotifyController_trialEnding, info.getTimestamp());
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SubscriptionStatusMonitor.getUpgradeLink()));
            } else if (status == 6) {
                text = AndroidApp.getLocalizedString(R.string.NotifyController_subscriptionOver);
                intent = new Intent(context, MainActivity.class);
            } else if (status == 12) {
                title = AndroidApp.getLocalizedString(R.string.SubscriptionStatusMonitor_gracePeriodTitle);
                text = AndroidApp.getLocalizedString(R.string.SubscriptionStatusMonitor_gracePeriodMessage);
                intent = new Intent(context, MainActivity.class);
            } else if (status == 3) {
                text = AndroidApp.getLocalizedString(R.string.NotifyController_trialOver);
                intent = new Intent(context, MainActivity.class);
            } else if (status == 4) {
                text = AndroidApp.formatLocalizedString(R.string.NotifyController_subscriptionEnding, info.getTimestamp());
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(SubscriptionStatusMonitor.getUpgradeLink()));
            } else {
                return;
            }
            // FLAG_ONE_SHOT lets the tap fire once, and auto-cancel below also removes the notice
            // when it is tapped.
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Builder builder = notificationSink.createBuilder("general");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setTicker(title);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            builder.setContentTitle(title);
            builder.setContentText(text);
            builder.setContentIntent(pending);
            // Big text style shows the whole message when the notice is expanded rather than one
            // truncated line.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(text);
            builder.setStyle(bigTextStyle);
            notificationSink.post(111, builder.build());
        } else {
            notificationSink.cancel(111);
        }
    }

    @Override
    public synchronized void showNewPhotosFound(boolean uploading, int numberOfPhotosInAlbum, int numberOfPhotosPending)
    {
        // Posts only while uploading and enabled. With zero photos in the album it returns without
        // cancelling, so an earlier notice 107 stays.
        if (uploading && enabled) {
            if (numberOfPhotosInAlbum == 0) {
                return;
            }
            Context context = AndroidApp.getContext();
            // The counts and upload mode 1 travel as extras so UploadMedia opens with them.
            // FLAG_CANCEL_CURRENT replaces the earlier pending intent with code 0 for this
            // activity, so stale counts are not delivered.
            Intent intent = new Intent(context, UploadMedia.class);
            intent.putExtra("com.sugarsync.sugarsync.intentparams.native_photos_count", numberOfPhotosInAlbum);
            intent.putExtra("com.sugarsync.sugarsync.intentparams.pending_photos_count", numberOfPhotosPending);
            intent.putExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", 1);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // The plural form is chosen by the album count, then MessageFormat fills placeholder 0
            // with the same count; for example, 3 gives the plural text for three with 3 inserted.
            String bodyText = MessageFormat.format(context.getResources().getQuantityString(
                    R.plurals.LocalCameraUploadManager_new_photos_found, numberOfPhotosInAlbum),
                    numberOfPhotosInAlbum);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(bodyText);
            builder.setContentTitle(bodyText);
            builder.setContentText(context.getString(R.string.LocalCameraUploadManager_tap_here));
            builder.setContentIntent(pending);
            notificationSink.post(107, builder.build());
        } else {
            notificationSink.cancel(107);
        }
    }

    @Override
    public synchronized void setEnabled(boolean enabled)
    {
        // Listener registration and cancelling happen only on a real change, so repeated calls
        // with the same value register or clear nothing again.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                services.networkMonitor.addListener(this);
            } else {
                // Sync state is reset to 0 and persisted before all of the app's notifications are
                // cleared, so a completion notice can post again after re-enabling.
                setSyncState(0);
                notificationSink.cancelAll();
                services.networkMonitor.removeListener(this);
            }
        }
        // Runs on every call with true, even without a change, and reloads the state persisted by
        // setSyncState.
        if (enabled) {
            syncState = getPrefs().getInt("notification_sync_state", 0);
        }
    }

    @Override
    public synchronized void showExportUpload(boolean uploading, boolean export)
    {
        // Id 110 is cleared when an upload starts, when the call is not for an export, or when an
        // export was running. A call with uploading false and export true while no export runs
        // does nothing.
        if (uploading || !export || exportRunning) {
            notificationSink.cancel(110);
        }
        if (enabled && uploading) {
            Context context = AndroidApp.getContext();
            NotificationCompat.Builder builder = notificationSink.createBuilder("active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setOngoing(export);
            // An export shows an ongoing notice that opens the upload screen. A non-export upload
            // marks completion with an auto-cancelling notice that opens navigation target 6.
            if (export) {
                exportRunning = true;
                builder.setContentIntent(createUploadPendingIntent(false, false));
                builder.setContentText(AndroidApp.getLocalizedString(R.string.NotifyController_ExportUploadOngoing));
            } else {
                exportRunning = false;
                Intent mvIntent = new Intent(context, MainActivity.class);
                mvIntent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 6);
                builder.setContentIntent(PendingIntent.getActivity(context,
                        6, mvIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT));
                builder.setAutoCancel(true);
                builder.setContentText(AndroidApp.getLocalizedString(R.string.NotifyController_ExportUploadComplete));
            }
            // Ongoing follows exportRunning, which was just set to equal export.
            builder.setOngoing(exportRunning);
            builder.setContentTitle(context.getString(R.string.sugarsync));
            notificationSink.post(110, builder.build());
        }    
    }

    @Override
    public void showSharedFolderProgress(boolean pr, String title, String text) {
        // When pr is false, posts or refreshes the ongoing progress notice 112 with the time of
        // its first posting. When pr is true, clears it and, if text is given, posts a one-off
        // auto-cancel notice under the next rolling shared-folder id.
        if (enabled) {
            if (!pr) {
                NotificationCompat.Builder builder = notificationSink.createBuilder("active");
                builder.setSmallIcon(R.drawable.ic_notification_small);
                long startTime = getNotificationTime(112);
                builder.setWhen(startTime);
                builder.setOngoing(true);
                builder.setContentTitle(title);
                builder.setContentText(text);
                notificationSink.post(112, builder.build());
            } else {
                notificationSink.cancel(112);
                forgetNotificationTime(112);
                if (text != null) {
                    NotificationCompat.Builder builder = notificationSink.createBuilder("active");
                    builder.setSmallIcon(R.drawable.ic_notification_small);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setContentTitle(title);
                    builder.setContentText(text);
                    builder.setAutoCancel(true);
                    notificationSink.post(sharedFolderNotifyId, builder.build());
                    // Advancing after posting keeps the next notice from replacing this one until
                    // the id range wraps.
                    advanceSharedFolderId();
                }
            }
        }
    }

    @Override
    public synchronized void showUploadProgress(boolean sending, int a, int b, int c) {
        // Index a selects the slot in uploadCounts; only 0 and 1 exist.
        if (a != 0 && a != 1) {
            throw new RuntimeException("Not supported type");
        }
        // Stopping or being disabled zeroes the slot, so the totals below reflect only slots that
        // are still sending.
        if (sending && enabled) {
            uploadCounts[a].transferred = b;
            uploadCounts[a].pending = c;
        } else {
            uploadCounts[a].transferred = 0;
            uploadCounts[a].pending = 0;
        }
        // Notice 101 covers both slots combined. It is removed, and its start time forgotten, once
        // neither slot has anything pending.
        if (sumPending(uploadCounts) > 0) {
            NotificationCompat.Builder builder = notificationSink.createBuilder("active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setWhen(getNotificationTime(101));
            builder.setOngoing(true);
            Context context = AndroidApp.getContext();
            PendingIntent pending = createUploadPendingIntent(true, true);
            // Arguments are the 1-based number of the item in flight, the total pending and the
            // plural noun. For example, photos at 2 of 5 with videos idle give 3, 5 and the photos
            // plural for 5.
            String bodyText = MessageFormat.format(context.getString(R.string.Service_autosync_synchronizing),
                    sumTransferred(uploadCounts) + 1, sumPending(uploadCounts),
                    buildCountText(uploadCounts));
            builder.setContentTitle(context.getString(R.string.sugarsync));
            builder.setContentText(bodyText);
            builder.setContentIntent(pending);
            notificationSink.post(101, builder.build());
        } else {
            notificationSink.cancel(101);
            forgetNotificationTime(101);
        }
    }

    @Override
    public synchronized void showUploadResults(boolean finished, int a, ArrayList<String> success, ArrayList<String> fail)
    {
        // Index a selects the slot in syncBatches; only 0 and 1 exist.
        if (a != 0 && a != 1) {
            throw new RuntimeException("Not supported type");
        }
        // Results are stored per slot and shown merged; a call that is unfinished or made while
        // disabled empties its slot.
        if (finished && enabled) {
            syncBatches[a].setPaths(success, fail);
        } else {
            syncBatches[a].setPaths(null, null);
        }
        // Notice 103 stays while either slot holds results and is cancelled when both are empty.
        if (sumPending(syncBatches) > 0) {
            NotificationCompat.Builder builder = notificationSink.createBuilder("active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setWhen(getNotificationTime(103));
            builder.setOngoing(false);
            Context context = AndroidApp.getContext();
            String format = context.getString(R.string.Service_autosync_synchronized);
            int pending = sumPending(syncBatches);
            // For example, slot 0 with 3 successes and 1 failure and slot 1 empty give arguments
            // 3, 4 and the photos plural for 4.
            String bodyText = MessageFormat.format(format, sumTransferred(syncBatches), pending,
                    buildCountText(syncBatches));
            Intent showSyncResultsIntent = new Intent("com.sugarsync.sugarsync.SHOW_PHOTO_UPLOAD_RESULTS");
            showSyncResultsIntent.putStringArrayListExtra(
                    "com.sugarsync.sugarsync.intentparams.sync_success_list", collectSuccessPaths());
            showSyncResultsIntent.putStringArrayListExtra(
                    "com.sugarsync.sugarsync.intentparams.sync_fail_list", collectFailedPaths());
            showSyncResultsIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK|
                            Intent.FLAG_ACTIVITY_CLEAR_TOP|
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // The upload mode flag is added only when the photo slot, index 0, holds results.
            if (syncBatches[0].pending != 0) {
                showSyncResultsIntent.putExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode",
                        true);
            }
            // FLAG_CANCEL_CURRENT replaces the earlier pending intent, so the merged lists in the
            // extras are the current ones.
            PendingIntent pending2 = PendingIntent.getActivity(context, 0, showSyncResultsIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentTitle(context.getString(R.string.sugarsync));
            builder.setContentText(bodyText);
            builder.setContentIntent(pending2);
            notificationSink.post(103, builder.build());
        } else {
            notificationSink.cancel(103);

            forgetNotificationTime(103);
        }
    }

    @Override
    public void cancelProgressNotifications()
    {
        // Clears sync progress 100, both upload slots and playing notice 105. Through
        // showExportUpload(false, true) it clears export notice 110 only when an export is marked
        // as running.
        notificationSink.cancel(100);
        forgetNotificationTime(100);
        showUploadProgress(false, 0, 0, 0);
        showUploadProgress(false, 1, 0, 0);
        showPlaying(null);
        showExportUpload(false, true);
    }

    @Override
    public synchronized void showSyncInProgress()
    {
        // While enabled, posts the generic in-progress notice 100 unless a start time for 100 is
        // already recorded, and clears the sync-complete notice 102 first.
        if (enabled) {
            // The check consults only startTimes, so a notice removed outside this class still
            // counts as shown until its time is forgotten.
            if (!isNotificationAbsent(100)) {
                // The in-progress notification is already shown
                return;
            }
            notificationSink.cancel(102);
            forgetNotificationTime(102);
            
            NotificationCompat.Builder builder = notificationSink.createBuilder("active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            long startTime = getNotificationTime(100);
            builder.setWhen(startTime);
            builder.setOngoing(true);
            builder.setContentTitle(AndroidApp.getLocalizedString(R.string.sugarsync));
            builder.setContentText(AndroidApp.getLocalizedString(R.string.Notification_SyncInProgress));
            builder.setContentIntent(createNavigationPendingIntent());
            notificationSink.post(100,
                              builder.build());
        } else {
            notificationSink.cancel(100);
            forgetNotificationTime(100);
        }
    }

    @Override
    public synchronized void showSyncComplete(boolean finished)
    {
        // Skips when a start time for 102 is recorded. Otherwise it clears in-progress notice 100
        // and posts the completion notice only when syncState is 0.
        if (finished && enabled) {
            if (!isNotificationAbsent(102)) {
                // The sync complete notification is already shown
                return;
            }
            notificationSink.cancel(100);
            forgetNotificationTime(100);
            
            if (syncState == 0) {
                NotificationCompat.Builder builder = notificationSink.createBuilder("active");
                builder.setSmallIcon(R.drawable.ic_notification_small);
                long startTime = getNotificationTime(102);
                builder.setWhen(startTime);
                builder.setOngoing(false);
                builder.setContentTitle(AndroidApp.getLocalizedString(R.string.sugarsync));
                builder.setContentText(AndroidApp.getLocalizedString(R.string.Notification_SyncComplete));
                builder.setContentIntent(createNavigationPendingIntent());
                // Without auto-cancel, a tap leaves the notice in place and dismissal goes through
                // the delete intent below.
                builder.setAutoCancel(false);
                /**
                 * Add a pending intent that would be called when user swipes the notification
                 * or taps on the "Clear Notifications" button.
                 */
                Intent nfDeletedIntent = new Intent("com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN");
                PendingIntent pending = PendingIntent.getService(AndroidApp.getContext(),
                        0, nfDeletedIntent, android.app.PendingIntent.FLAG_CANCEL_CURRENT);
                builder.setDeleteIntent(pending);
                notificationSink.post(102,
                                  builder.build());
            }
        } else {
            // An unfinished or disabled call cancels 102 and forgets its time, so the next
            // completion can post again.
            notificationSink.cancel(102);

            forgetNotificationTime(102);
        }
    }

    @Override
    public synchronized void showSyncProgress(int current, int total)
    {
        // Replaces notice 100 in place with a counted version; nothing is cancelled while
        // disabled.
        if (enabled) {
            notificationSink.cancel(102);
            forgetNotificationTime(102);
            // Shows the 1-based item in flight, capped at total: current 3 of 10 shows 4, and
            // current 10 of 10 shows 10.
            int shown = current >= total ? total : current + 1;
            Context context = AndroidApp.getContext();
            PendingIntent pending = createUploadPendingIntent(false, true);
            String bodyText = MessageFormat.format(context.getString(R.string.Service_autosync_synchronizing),
                    shown, total,
                    context.getResources().getQuantityString(R.plurals.files, total));
            NotificationCompat.Builder builder = notificationSink.createBuilder("active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setWhen(getNotificationTime(100));
            builder.setOngoing(true);
            builder.setContentTitle(context.getString(R.string.sugarsync));
            builder.setContentText(bodyText);
            builder.setContentIntent(pending);
            notificationSink.post(100, builder.build());
        }
    }

    @Override
    public synchronized void showSyncResults(boolean finished, ArrayList<String> success, ArrayList<String> fail)
    {
        // Posting results also resets syncState to 0 and replaces notice 100 with result notice
        // 102.
        if (finished && enabled) {
            notificationSink.cancel(100);
            forgetNotificationTime(100);
            setSyncState(0);
            NotificationCompat.Builder builder = notificationSink.createBuilder("general");
            builder.setOngoing(false);
            builder.setSmallIcon(R.drawable.ic_notification_small);
            long startTime = getNotificationTime(102);
            builder.setWhen(startTime);
            Context context = AndroidApp.getContext();
            // The total is successes plus failures: 7 and 2 give arguments 7, 9 and the files
            // plural for 9.
            int pending =  success.size() + fail.size();
            String bodyText = MessageFormat.format(context.getString(R.string.Service_autosync_synchronized),
                    success.size(), pending,
                    context.getResources().getQuantityString(R.plurals.files, pending));
            Intent showSyncResultsIntent = new Intent("com.sugarsync.sugarsync.SHOW_SYNC_RESULTS");
            showSyncResultsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            showSyncResultsIntent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list", success);
            showSyncResultsIntent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list", fail);
            PendingIntent pending2 = PendingIntent.getActivity(context, 0, showSyncResultsIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            /**
             * Add a pending intent that would be called when user swipes the notification
             * or taps on the "Clear Notifications" button.
             */
            Intent nfDeletedIntent = new Intent("com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN");
            // The delete intent starts the service action when the user dismisses the notice.
            // FLAG_CANCEL_CURRENT replaces the one from showSyncComplete, which uses the same
            // action and code 0.
            PendingIntent pending3 = PendingIntent.getService(AndroidApp.getContext(), 0, nfDeletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setDeleteIntent(pending3);
            builder.setContentTitle(context.getString(R.string.sugarsync));
            builder.setContentText(bodyText);
            builder.setContentIntent(pending2);
            notificationSink.post(102, builder.build());
        } else {
            notificationSink.cancel(102);
            forgetNotificationTime(102);
        }
    }

    @Override
    public synchronized void showSyncRequest(boolean showing) {
        // Notice 108 opens SyncResumeActivity on tap and sends SyncResumeCancelBroadcastReceiver a
        // broadcast when dismissed; both pending intents are one-shot.
        if (showing && enabled) {
            Context context =  AndroidApp.getContext();
            Intent intent = new Intent(context, SyncResumeActivity.class);
            PendingIntent pending = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            String title = context.getString(R.string.SyncUtil_file_sync_notification_title);
            String body = context.getString(R.string.SyncUtil_file_sync_notification_body);
            NotificationCompat.Builder builder = notificationSink.createBuilder("general");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setTicker(body);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            PendingIntent pending2 =
                PendingIntent.getBroadcast(context, 1,
                        new Intent(context, SyncResumeActivity.SyncResumeCancelBroadcastReceiver.class), PendingIntent.FLAG_ONE_SHOT);
            builder.setDeleteIntent(pending2);
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setContentIntent(pending);
            notificationSink.post(108, builder.build());
        } else {
            notificationSink.cancel(108);
        }
    }

    @Override
    public synchronized void showPlaying(String bodyText)
    {
        // Null text or a disabled state cancels notice 105; otherwise an ongoing notice opens
        // navigation target 7.
        if (bodyText != null && enabled) {
            Context context = AndroidApp.getContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(context.getString(R.string.Notification_playing));
            builder.setContentText(bodyText);
            builder.setContentIntent(createPlayingPendingIntent());
            builder.setOngoing(true);
            notificationSink.post(105,
                              builder.build());
        } else {
            notificationSink.cancel(105);
        }
    }

    @Override
    public void cancelAccountStatus()
    {
        // Clears the notice posted by onAccountStatusChanged, even while disabled.
        notificationSink.cancel(111);
    }

    @Override
    public void showTwoFactorExpired()
    {
        // Posts regardless of enabled, replacing any request notice 113 with an expiry message on
        // the high-importance channel. The system removes it after 3 * 60 * 1000 = 180000 ms.
        NotificationCompat.Builder notificationBuilder =
            notificationSink.createBuilder("urgent");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
        AndroidApp.getContext().getResources().getDrawable(R.mipmap.icon);
        String deviceName = AndroidApp.getLocalizedString(R.string.twofa_notificationExpired);
        notificationBuilder.setContentText(deviceName);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);
        notificationBuilder.setTimeoutAfter(3 * 60 * 1000l);
        notificationSink.post(113,
                          notificationBuilder.build());
    }

    @Override
    public void showTwoFactorRequest(String reqid) {
        // Cancelling first means a null reqid simply removes the current request notice.
        notificationSink.cancel(113);
        if (reqid != null) {
            Context context = AndroidApp.getContext();
            NotificationCompat.Builder notificationBuilder =
                notificationSink.createBuilder("urgent");
            notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
            Drawable iconDrawable = context.getResources().getDrawable(R.mipmap.icon);
            Bitmap iconBitmap = ImageUtil.drawableToBitmap(iconDrawable);
            notificationBuilder.setLargeIcon(iconBitmap);
            String title = AndroidApp.getLocalizedString(R.string.twofa_notificationTitle);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(reqid);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_EVENT);
            // Same three-minute timeout as the expiry notice.
            notificationBuilder.setTimeoutAfter(3 * 60 * 1000l);
            // Deny and accept send service commands 3 and 2. Each command also serves as its
            // request code, so the two pending intents stay distinct.
            notificationBuilder.addAction(R.drawable.ic_shortcut,
                    AndroidApp.getLocalizedString(R.string.twofa_dialog_buttonDeny),
                    createServicePendingIntent(3));
            notificationBuilder.addAction(R.drawable.option_bt_select,
                    AndroidApp.getLocalizedString(R.string.twofa_dialog_buttonAccept),
                    createServicePendingIntent(2));
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(reqid);
            notificationBuilder.setStyle(bigTextStyle);
            notificationSink.post(113,
                              notificationBuilder.build());
        }
    }

    @Override
    public void showNewSharedFolder(ShareRecord share)
    {
        // Disabled calls post nothing and use up no id.
        if ( enabled ) {
            Context context = AndroidApp.getContext();
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 4);
            Bundle bundle = new Bundle();
            try {
                // Without serialised record data the notification could not open the folder, so it
                // is not posted at all. The record is the shared folder's, not the request's.
                bundle.putByteArray("rec0", share.getRequestItem().getRecord().toBytes());
            } catch (RecordException ex) {
                Logger.getInstance().error("Fail to put record data in new share notification", ex);
                return;
            }
            intent.putExtra("com.sugarsync.sugarsync.intentparams.stored_paths", bundle);
            // Request code sharedFolderNotifyId gives each share notice its own pending intent, so
            // FLAG_CANCEL_CURRENT does not replace another folder's extras until the id range
            // wraps.
            PendingIntent pending = PendingIntent.getActivity(context, sharedFolderNotifyId,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            String text = AndroidApp.getLocalizedString(R.string.Notification_tap_to_see_folder);
            String bodyText = MessageFormat.format(text, share.getRequestName());
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "general");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentTitle(AndroidApp.getLocalizedString(R.string.Notification_new_shared_folder));
            builder.setContentText(bodyText);
            builder.setContentIntent(pending);
            builder.setAutoCancel(true);
            notificationSink.post(sharedFolderNotifyId, builder.build());
            // The mapping for the current id is saved before advancing, so
            // clearStaleShareNotifications can later cancel this notice.
            saveSharedNotifyInfo(sharedFolderNotifyId, share.getRequestId());
            advanceSharedFolderId();
        }
    }

    @Override
    public synchronized void showExportProgress(boolean uploading, int links, int grants) {
        // Ongoing notice 104 keeps its first start time across updates; stopping or disabling
        // cancels it and forgets the time.
        if (uploading && enabled) {
            Context context = AndroidApp.getContext();
            PendingIntent pending = createUploadPendingIntent(false, false);
            String text = context.getString(R.string.Notification_uploading);
            // Placeholder 0 gets links + 1 and placeholder 1 gets grants; for example, links 0 and
            // grants 4 show 1 of 4 with the files plural for 4.
            text = MessageFormat.format(text, links+1, grants,
                    context.getResources().getQuantityString(R.plurals.files, grants));
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "active");
            builder.setSmallIcon(R.drawable.ic_notification_small);
            long startTime = getNotificationTime(104);
            builder.setWhen(startTime);
            builder.setContentTitle(context.getString(R.string.sugarsync));
            builder.setContentText(text);
            builder.setContentIntent(pending);            
            builder.setOngoing(true);
            notificationSink.post(104, builder.build());
        } else {
            notificationSink.cancel(104);
            forgetNotificationTime(104);
        }
    }

    @Override
    public synchronized void setSyncState(int syncState)
    {
        // Writes to preferences only when the value changes; apply() saves asynchronously.
        if (this.syncState != syncState) {
            this.syncState = syncState;
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt("notification_sync_state", this.syncState);
            editor.apply();
        }
    }

    @Override
    public void refresh()
    {
    }

    // PRIVATE

    private ArrayList<String> collectSuccessPaths()
    {
        // Merges the success lists of both slots in slot order, skipping null lists, and returns a
        // new list on each call.
        ArrayList<String> allSuccessPaths = new ArrayList<>();
        for (SyncResultBatch resultBatch : syncBatches) {
            if (resultBatch.successPaths != null) {
                allSuccessPaths.addAll(resultBatch.successPaths);
            }
        }
        return allSuccessPaths;
    }

    private ArrayList<String> collectFailedPaths()
    {
        // Same merge as collectSuccessPaths, but for failed paths.
        ArrayList<String> allFailedPaths = new ArrayList<>();
        for (SyncResultBatch resultBatch : syncBatches) {
            if (resultBatch.failPaths != null) {
                allFailedPaths.addAll(resultBatch.failPaths);
            }
        }
        return allFailedPaths;
    }

    private int sumTransferred(SyncCounts[] countList)
    {
        // Also called with syncBatches, which works because SyncResultBatch extends SyncCounts.
        int counter = 0;
        for (SyncCounts counts : countList) {
            counter += counts.transferred;
        }
        return counter;
    }

    private int sumPending(SyncCounts[] countList)
    {
        int counter = 0;
        for (SyncCounts counts : countList) {
            counter += counts.pending;
        }
        return counter;
    }

    private String buildCountText(SyncCounts[] countList)
    {
        // index stays -1 when no slot has anything pending, becomes that slot's number when
        // exactly one does, and becomes -2 when two or more do.
        String countText = null;
        int index = -1;
        for (int i = 0; i < countList.length; i++) {
            if (countList[i].pending != 0) {
                if (index == -1) {
                    index = i;
                } else {
                    index = -2;
                    break;
                }
            }
        }
        int pending = sumPending(countList);
        Context context = AndroidApp.getContext();
        // -2 uses the files plural, 0 photos and 1 videos, all for the total pending; pending {2,
        // 3} gives files for 5. With nothing pending no case matches and null is returned, but
        // both callers first check that the total is positive.
        switch (index) {
            case -2:
                countText = context.getResources().getQuantityString(R.plurals.files, pending);
                break;
            case 0:
                countText = context.getResources().getQuantityString(R.plurals.photos, pending);
                break;
            case 1:
                countText = context.getResources().getQuantityString(R.plurals.videos, pending);
                break;
        }
        return countText;
    }

    private void forgetNotificationTime(int type) {
        // Removing the entry makes the next getNotificationTime record a fresh timestamp and makes
        // isNotificationAbsent report true.
        startTimes.remove(type);
    }

    private long getNotificationTime(int type)
    {
        // The first call for an id records the current time, and later calls return it unchanged,
        // so the notice's time does not move on each update.
        Long startTime = startTimes.get(type);
        if (startTime == null) {
            startTime = System.currentTimeMillis();
            startTimes.put(type, startTime);
        }
        return startTime;
    }

    private boolean isNotificationAbsent(int id)
    {
        Long startTime = startTimes.get(id);
        return startTime == null;
    }

    /**
     * Code 7 matches the navigation extra; FLAG_CANCEL_CURRENT replaces any earlier pending intent
     * with that code.
     */
    private PendingIntent createPlayingPendingIntent() {
        Context context = AndroidApp.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 7);
        int pendingId = 7;
        return PendingIntent.getActivity(context, pendingId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Code 5 is shared by the in-progress and sync-complete notices, so each call replaces the
     * previous pending intent; the extras are identical either way.
     */
    private PendingIntent createNavigationPendingIntent() {
        Context context = AndroidApp.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 5);
        int pendingId = 5;
        return PendingIntent.getActivity(context, pendingId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Every caller shares request code 8, and FLAG_CANCEL_CURRENT replaces the previous pending
     * intent with that code each time, so the extras reflect the latest call's two flags.
     */
    private PendingIntent createUploadPendingIntent(boolean transferContent,
                                                    boolean invokedForAutoSync) {
        Context context = AndroidApp.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 8);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.transfer_content", transferContent);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", invokedForAutoSync);
        int pendingId = 8;
        return PendingIntent.getActivity(context, pendingId, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Targets the service by explicit component. From API 26 the pending intent starts it as a
     * foreground service, and on earlier versions as a plain service.
     */
    private PendingIntent createServicePendingIntent(int action) {
        Intent intent = new Intent("com.sugarsync.sugarsync.service.HANDLE_PUSH_FLOW");
        intent.putExtra("com.sugarsync.sugarsync.service.EXTRA_COMMAND", action);
        intent.setComponent(new ComponentName("com.pelvabex.sugarsync",
                "com.pelvabex.sugarsync.service.SugarSyncService"));
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(AndroidApp.getContext(), action, intent,
                PendingIntent.FLAG_ONE_SHOT)
                : PendingIntent.getService(AndroidApp.getContext(), action, intent,
                PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Wraps after 2000 (1999 becomes 2000, and 2000 becomes 1000), then saves the new value.
     */
    private void advanceSharedFolderId() {
        sharedFolderNotifyId++;
        if (sharedFolderNotifyId > 2000) {
            sharedFolderNotifyId = 1000;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt("notification_shared_folder_id", sharedFolderNotifyId);
        editor.apply();
    }

    /**
     * Defaults to 1000 when nothing has been saved.
     */
    private void loadSharedFolderId() {
        sharedFolderNotifyId = getPrefs().getInt("notification_shared_folder_id", 1000);
    }

    private void clearStaleShareNotifications() {
       // Keys of the returned table are treated as folder uids, and values as the setting keys to
       // cancel and delete.
       Hashtable<String, String> set = OfflineDatabase.getInstance().getSettings("ShareNotifyInfo:");
       if (set != null) {
           for (String uid : set.keySet()) {
               // Only folders that the network monitor no longer reports as shared lose their
               // notice.
               if (!services.networkMonitor.isFolderShared(uid)) {
                   String sharedNotifyKey = set.get(uid);
                   // The setting key is "ShareNotifyInfo:" followed by the notification id
                   String sharedNotifyId = sharedNotifyKey.substring(16);
                   // The prefix ShareNotifyInfo: is 16 characters long, so substring(16) leaves
                   // the id; a remainder that is not a number makes parseInt throw.
                   notificationSink.cancel(Integer.parseInt(sharedNotifyId));
                   // Deleting the setting keeps later passes from cancelling the same id again.
                   OfflineDatabase.getInstance().deleteSetting(sharedNotifyKey);
               }
           }
       }
    }

    private void saveSharedNotifyInfo(int notifyId, String uid)
    {
        // Stored as the prefix plus the notification id, with the folder uid as the value.
        OfflineDatabase.getInstance().putSetting("ShareNotifyInfo:" + notifyId, uid);
    }

    private void createNotificationChannels()
    {
        // Channels exist only from API 26; on older versions the channel ids passed to builders
        // have no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel generalChannel = new NotificationChannel(
                    "general",
                    AndroidApp.getLocalizedString(R.string.Notification_events_title),
                    NotificationManager.IMPORTANCE_DEFAULT);
            generalChannel.setShowBadge(true);
            generalChannel.setDescription(
                    AndroidApp.getLocalizedString(R.string.Notification_events_description));
            NotificationChannel backgroundChannel = new NotificationChannel(
                    "background",
                    AndroidApp.getLocalizedString(R.string.Notification_backgroundWork),
                    NotificationManager.IMPORTANCE_LOW);
            // The active channel carries progress and result notices: low importance, no badge,
            // and hidden on the lock screen.
            NotificationChannel activityChannel = new NotificationChannel(
                    "active",
                    AndroidApp.getLocalizedString(R.string.Notification_appActivity_title),
                    NotificationManager.IMPORTANCE_LOW);
            activityChannel.setDescription(
                    AndroidApp.getLocalizedString(R.string.Notification_appActivity_description));
            activityChannel.setShowBadge(false);
            activityChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // The urgent channel carries the two-factor notices: high importance, with full
            // content shown on the lock screen.
            NotificationChannel urgentChannel = new NotificationChannel(
                        "urgent",
                        AndroidApp.getLocalizedString(R.string.Notification_urgent_title),
                        NotificationManager.IMPORTANCE_HIGH);
            urgentChannel.setDescription(
                        AndroidApp.getLocalizedString(R.string.Notification_urgent_description));
            urgentChannel.setShowBadge(true);
            urgentChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager =
                        AndroidApp.getContext().getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(generalChannel);
                notificationManager.createNotificationChannel(backgroundChannel);
                notificationManager.createNotificationChannel(activityChannel);
                notificationManager.createNotificationChannel(urgentChannel);
            }
        }
     }

    /**
     * Overridable so a subclass can supply another registry; it runs from a field initialiser.
     */
    protected ServiceRegistry getServiceLocator()
    {
        return ServiceRegistry.instance;
    }

    /**
     * Backs the persisted sync state and the shared-folder id.
     */
    protected SharedPreferences getPrefs()
    {
        return AndroidApp.getInstance().getPreferences();
    }

    /**
     * The default sink forwards straight to the system NotificationManager and builds compat
     * builders on the given channel.
     */
    protected NotificationSink createNotificationSink()
    {
        return new NotificationSink() {

            private final NotificationManager manager =
                    (NotificationManager)AndroidApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            @Override
            public void cancel(int notificationId) {
                manager.cancel(notificationId);
            }

            @Override
            public NotificationCompat.Builder createBuilder(String channelId) {
                return new NotificationCompat.Builder(AndroidApp.getContext(), channelId);
            }

            @Override
            public void cancelAll() {
                manager.cancelAll();
            }

            @Override
            public void post(int notificationId, Notification notification) {
                manager.notify(notificationId, notification);
            }
        };
    }

    /**
     * All posting and cancelling in this class goes through this interface.
     */
    public interface NotificationSink {
        void cancel(int notificationId);
        void cancelAll();
        NotificationCompat.Builder createBuilder(String channelId);
        void post(int notificationId, Notification notification);
    }

    /**
     * Holds the path lists of one finished upload slot and derives that slot's counts from them.
     */
    private static class SyncResultBatch extends SyncCounts {

        public ArrayList<String> successPaths = null;
        public ArrayList<String> failPaths = null;

        public void setPaths(ArrayList<String> success, ArrayList<String> fail) {
            successPaths = success;
            failPaths = fail;
            // If either list is null, both counts are zeroed, though the lists are still stored as
            // given; 3 successes and 1 failure give transferred 3 and pending 4.
            if (successPaths == null || failPaths == null) {
                transferred = 0;
                pending = 0;
            } else {
                transferred = successPaths.size();
                pending = successPaths.size() + failPaths.size();
            }
        }
    }

    /**
     * Pair of counters for one slot: items transferred so far and the total pending.
     */
    private static class SyncCounts {

        public int transferred, pending;

        SyncCounts() {
            transferred = 0;
            pending = 0;
        }
    }
}
