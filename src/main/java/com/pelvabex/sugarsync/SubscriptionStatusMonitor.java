/*
 * Tracks the signed-in account's subscription role and storage quota, turns them into one status
 * code, and shows a dialog when that code changes. The connected and logout broadcasts handled in
 * onReceive start and stop two metadata listeners. The quota listener keeps the overQuota flag and
 * the account listener keeps the account record, and both feed updateStatus. updateStatus persists
 * the code to preferences, broadcasts it and calls showStatusDialog. showStatusDialog either shows
 * a dialog in the current fragment activity or hands the status to the session for later, and
 * button presses come back through DialogCallback, which may open the upgrade page or force a
 * logout.
 */
package com.pelvabex.sugarsync;

import androidx.fragment.app.FragmentActivity;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;


import app.config.AppSession;
import com.pelvabex.app.NetworkConfig;
import app.config.records.ChangeEvent;
import app.config.records.SubscriptionInfo;
import app.tables.RecordException;
import app.log.Logger;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ResourceMetrics;
import app.datastore.model.UserAccount;
import com.pelvabex.util.AppData;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.cache.FolderSession;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.cache.RemoteCallbacks.MetadataListener;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import java.text.MessageFormat;
import java.util.ArrayList;

public class SubscriptionStatusMonitor extends BroadcastReceiver implements FolderSession
{
    private final ServiceRegistry service;
    /**
     * Role code taken from the latest account record; it is 0 until the first record arrives, and
     * updateStatus maps it to a status.
     */
    private int accountType;
    private SubscriptionInfo account;
    /**
     * Current status code: either the account role, or 100 when over quota and not suspended. It
     * is also persisted under subscription_status, so startMonitoring and restoreStatus can load
     * the last value.
     */
    private int subscriptionStatus;
    /**
     * Written by the quota listener and read in isOverQuota, both under this object's lock.
     */
    private boolean overQuota;
    private boolean accountReady;
    /**
     * Set when monitoring starts, so the first updateStatus shows the dialog for roles 3, 6, 7 and
     * 8 even when the stored status already equals them.
     */
    private boolean statusPending;
    /**
     * Set by showStatusDialog for blocking statuses so that showPendingStatus shows the dialog
     * again; only stopMonitoring clears it.
     */
    private boolean showPending;
    private boolean started = false;
    /**
     * 0 means unlocked, 1 means locked by lockReconnect, and 2 means locked with a reconnect
     * deferred by updateStatus; unlockReconnect sends the deferred reconnect and resets to 0.
     */
    private int reconnectLock = 0;

    private MetadataListener quotaListener;
    private MetadataListener accountListener;

    /**
     * accountListeners run after every account record. pendingRunnables run once, when the quota
     * listener sees the account leave over-quota, and are then cleared.
     */
    private final ArrayList<Runnable> accountListeners, pendingRunnables;
    private final DialogCallback dialogCallback = new DialogCallback();
    
    /**
     * Only registers for the connected and logout broadcasts; the metadata listeners are attached
     * later, by startMonitoring on connect.
     */
    public SubscriptionStatusMonitor(ServiceRegistry service)
    {
        this.service = service;
        accountType = 0;
        accountListeners = new ArrayList<Runnable>();
        pendingRunnables = new ArrayList<Runnable>();
        account = null;
        
        service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
        service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
    }
    
    private void startMonitoring()
    {
        // Stops a repeated connected broadcast from adding the listeners twice; stopMonitoring
        // clears the flag.
        if (started)
            return;
        started = true;
        
        // Seeds the status with the last persisted value, so the broadcast below reflects it
        // before any account record arrives.
        subscriptionStatus = AndroidApp.getInstance().getPreferences().getInt("subscription_status", 0);
        
        // notify about status
        service.localBroadcast.sendBroadcast(new Intent("7076d496-483b-4aa8-af7e-78e160916d97"));
        statusPending = true;
        
        // Listens on the /quota metadata path; events whose item is not a ResourceMetrics are
        // ignored.
        quotaListener = new MetadataListener() {
            
            @Override
            public void onChanged(ChangeEvent event)
            {
                DatastoreObject source = event.getItem();
                // Usage is committed plus pending storage, and the limit is the default storage
                // quota. Missing parts count as 0, so with no data used and limit are both 0 and
                // the account is not over quota.
                long used = 0, limit = 0;
                
                if (source instanceof ResourceMetrics) {
                    try {
                        ResourceMetrics.ResourceMap summary = ((ResourceMetrics)source).getResourceMap();
                        if (summary != null) {
                            ResourceMetrics.ResourceRecord item = summary.getCommittedStorage();
                            if (item != null && item.getResourceUsage() != null)
                                used = item.getResourceUsage();
                            
                            item = summary.getPendingStorage();
                            if (item != null && item.getResourceUsage() != null)
                                used += item.getResourceUsage();
                            
                            item = summary.getDefaultStorage();
                            if (item != null && item.getQuota() != null)
                                limit = item.getQuota();
                        }
                    }
                    catch (RecordException ex) {
                        // ignore
                    }

                    // Example: committed 900 plus pending 200 against a quota of 1000 gives 1100 >
                    // 1000, so over quota. A RecordException partway through keeps whatever was
                    // summed up to that point.
                    boolean overQuota = used > limit;
                    boolean updated = false;
                    synchronized (SubscriptionStatusMonitor.this) {
                        // Only a change of state does anything. On leaving over-quota, the waiting
                        // runnables run while the lock is still held and are then dropped.
                        if (SubscriptionStatusMonitor.this.overQuota != overQuota) {
                            updated = true;
                            SubscriptionStatusMonitor.this.overQuota = overQuota;
                            if (! overQuota) {
                                for (Runnable runnable : pendingRunnables)
                                    runnable.run();
                                pendingRunnables.clear();
                            }
                        }
                    }
                    
                    // The status is recomputed only once an account record exists, since
                    // updateStatus reads both the role and the record.
                    if (updated && accountReady)
                        updateStatus();
                }
            }
        };
        service.syncClient.addUserMetadataListener("/quota", quotaListener);
        
        accountListener = new MetadataListener() {
            
            @Override
            public void onChanged(ChangeEvent event)
            {
                // Other events on /sub_status are ignored and leave accountReady false.
                if (event instanceof SubscriptionInfo) {
                    account = (SubscriptionInfo)event;
                    accountType = account.getRole();
                    accountReady = true;
                    
                    // The status is updated before the account listeners run, so they already see
                    // the new code.
                    updateStatus();
                    for (Runnable runnable : accountListeners)
                        runnable.run();
                }
            }
        };
        service.syncClient.addUserMetadataListener("/sub_status", accountListener);
    }
    
    private void stopMonitoring()
    {
        // Resets the per-session state so the next connected broadcast starts fresh;
        // subscriptionStatus keeps its value.
        started = accountReady = showPending = false;
        reconnectLock = 0;
        
        service.syncClient.removeUserMetadataListener("/quota", quotaListener);
        quotaListener = null;
        overQuota = false;
        
        service.syncClient.removeUserMetadataListener("/sub_status", accountListener);
        accountListener = null;
    }
    
    /**
     * Derives the status from accountType and overQuota; on a change it persists, broadcasts and
     * shows it. It then checks whether a reconnect is due.
     */
    private void updateStatus()
    {
        final int oldStatus = subscriptionStatus;
        
        // these states take precedence over the over-quota status
        boolean suspended;
        // For roles 1 and 4, suspension depends on a flag of the record that showStatusDialog sets
        // after the first notice, so from then on the role no longer counts as suspended and
        // over-quota can take over.
        switch (accountType) {
            case 1:
                suspended = !account.isHidden();
                break;

            case 4:
                suspended = !account.isEnabled();
                break;
                
            case 3:
            case 6:
            case 7:
            case 8:
            case 12:
                suspended = true;
                break;
            
            default:
                suspended = false;
                break;
        }
        
        // Example: role 4 with the enabled flag true and overQuota set gives 100, while role 6
        // with overQuota set stays 6.
        if (!suspended && overQuota)
            subscriptionStatus = 100;
        else
            subscriptionStatus = accountType;
        
        // Besides a real change, the first update after monitoring starts also fires for roles 3,
        // 6, 7 and 8. The stored value may already equal them, yet the dialog must still appear.
        if ((oldStatus != subscriptionStatus) || (statusPending && (subscriptionStatus == 6 || subscriptionStatus == 3 || subscriptionStatus == 8 || subscriptionStatus == 7))) {
            statusPending = false;
            
            // inform interested parties
            AndroidApp.getInstance().getPreferences().edit().putInt("subscription_status", subscriptionStatus).apply();
            service.localBroadcast.sendBroadcast(new Intent("7076d496-483b-4aa8-af7e-78e160916d97"));
            
            // show the dialog
            showStatusDialog();
        }
        
        // A missing login time counts as 0, so any positive getSizeBytes value of the record
        // triggers the check; a non-numeric stored value makes parseLong throw.
        String login = AppData.getInstance().getString("session.login_time");
        long loginTime = login == null ? 0 : Long.parseLong(login);
        if (account != null && account.getSizeBytes() > loginTime)
        {
        	// While reconnect is locked, the request is deferred by setting the lock to 2, which
        	// unlockReconnect later acts on.
        	if (reconnectLock == 0)
        	{
	            Logger.getInstance().info("User credentials have been expired, need reconnect.");
	            ServiceLauncher.sendCommand(null, "com.sugarsync.sugarsync.service.RECONNECT");        		
        	}
        	else
        	{
        		Logger.getInstance().info("User credentials have been expired, but reconnect lock is activated");
        		reconnectLock = 2;
        	}
        }
    }
    
    /**
     * Binds to the sync service, stops its client on a worker thread, and then asks the main
     * activity to exit with code 4 on the main thread.
     */
    private void forceLogout()
    {
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
            
            @Override
            public void onServiceReady(SyncServiceBinder binder)
            {
                final SyncServiceBinder fBinder = binder;
                // The session is stopped off the main thread. The exit request is posted back to
                // the main thread because it touches the activity.
                Thread thread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        fBinder.getSyncClient().stop(true);
                        AndroidApp.runOnMainThread(new Runnable() {
                            
                            @Override
                            public void run()
                            {
                                SessionState.getInstance().getMainActivity().requestExit(4);
                            }
                        });
                    }
                };
                thread.start();
            }
        });
    }
    
    public static String getUpgradeLink()
    {
        return AndroidApp.getFormattedString(R.string.Values_UpgradeLink, NetworkConfig.getLinkPath());
    }
    
    private void openUpgradeLink(FragmentCallbackController holder)
    {
        MiscUtil.openUrl(holder.getActivity(), getUpgradeLink());
    }
    
    /**
     * Chooses the message, buttons and dialog id for the current status. Id 1000 is a notice that
     * closes normally, while 1001 and 1002 lead to logout in DialogCallback; statuses not listed
     * here, such as 0, show nothing.
     */
    private void showStatusDialog()
    {
        String message = null, title = null, upgrade = AndroidApp.getString2(R.string.SubscriptionStatusMonitor_upgrade);
        int id = 1000, positiveId = R.string.menu_logout, neutralId = 0;
        boolean show = false, expired = false;
        
        switch (subscriptionStatus)
        {
            case 1:
                // The trial notice appears only the first time: setting the hidden flag suppresses
                // later notices and also marks the record for saving below.
                if (account.isHidden() == false) {
                    show = true;
                    account.setHidden(true);
                    expired = true;
                }
                
                message = MessageFormat.format(
                            AndroidApp.getString2(R.string.SubscriptionStatusMonitor_trial_expire), 
                            account.getTimestamp(),
                            upgrade);
                neutralId = R.string.SubStatus_MyAccount;
                positiveId = R.string.JavaApp_ok;
                break;
                
            case 3:
                message = AndroidApp.getFormattedString(R.string.SubscriptionStatusMonitor_trial_over, upgrade);
                show = true;
                id = 1002;
                neutralId = R.string.SubStatus_MyAccount;
                positiveId = R.string.menu_logout;
                break;
                
            case 4:
                // Uses the same one-time pattern as status 1, with the enabled flag instead.
                if (account.isEnabled() == false) {
                    show = true;
                    account.setEnabled(true);
                    expired = true;
                }
                
                message = MessageFormat.format(
                        AndroidApp.getString2(R.string.SubscriptionStatusMonitor_sub_expire), 
                        account.getTimestamp(),
                        upgrade);
                
                neutralId = R.string.SubStatus_MyAccount;
                positiveId = R.string.JavaApp_ok;
                break;
                
            case 12:
                show = true;

                // turn off auto sync
                SharedPreferences preferences = AndroidApp.getInstance().getPreferences();
                // With no preferences, auto sync is left as it is but the notice is still shown.
                if (preferences != null)
                    preferences.edit().putBoolean("autosync_folders", false)
                                      .putBoolean("autosync_photos", false)
                                      .putBoolean("autosync_videos", false).apply();
                
                message = AndroidApp.getString2(R.string.SubscriptionStatusMonitor_gracePeriodMessage);
                positiveId = R.string.SubscriptionStatusMonitor_option_close;
                title = AndroidApp.getString2(R.string.SubscriptionStatusMonitor_gracePeriodTitle);
                break;
                
            case 6:
                message = MessageFormat.format(
                        AndroidApp.getString2(R.string.SubscriptionStatusMonitor_sub_over), 
                        upgrade);
                show = true;
                id = 1001;
                neutralId = R.string.SubStatus_MyAccount;
                positiveId = R.string.menu_logout;
                break;
                
            case 7:
            case 8:
                message = AndroidApp.getString2(R.string.SubscriptionStatusMonitor_account_gone);
                show = true;
                id = 1001;
                positiveId = R.string.menu_logout;
                break;
                
            case 100:
                message = AndroidApp.getFormattedString(R.string.SubscriptionStatusMonitor_overQuota, upgrade);
                show = true;
                positiveId = R.string.JavaApp_ok;
                neutralId = R.string.SubStatus_MyAccount;
                break;
        }
        
        if (show == false)
            return;
        
        // A record changed above is saved through the sync service on a separate thread.
        if (expired) {
            ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
                
                @Override
                public void onServiceReady(SyncServiceBinder binder)
                {
                    final SyncServiceBinder fBinder = binder;
                    Thread thread = new Thread()
                    {
                        @Override
                        public void run()
                        {
                            account.saveToStore(fBinder.getSyncClient().getService());
                        }
                    };
                    thread.start();
                }
            });
        }
        
        // Only blocking statuses are marked for replay in showPendingStatus, also when a screen
        // shows them now: during login that screen is the splash screen, which closes. One-time
        // notices 1 and 4 are not replayed.
        switch (subscriptionStatus) {
            case 3:
            case 6:
            case 7:
            case 8:
            case 12:
            case 100:
                showPending = true;
                break;

                default:
                    break;
        }
        // without an active activity the status is handed to the session and shown later
        if (service.getConnectionService().isReadyToResume() == false) {
            service.getSession().onAccountStatusChanged(subscriptionStatus, account);
        }
        else {
            Activity activity = service.getConnectionService().getCurrentActivity();
            // Dialogs need the fragment-capable activity type. Any other activity shows nothing, and
            // neither does one that shows the dialog already (a resume while it is up).
            FragmentActivity f3Activity = activity instanceof FragmentActivity ? (FragmentActivity)activity : null;
            if (f3Activity == null || f3Activity.getSupportFragmentManager().findFragmentByTag("SubscriptionStatusMonitor.Dialog") != null)
                return;
            
            // Registering the callback routes the dialog's button result to
            // DialogCallback.onDialogResult.
            FragmentCallbackController.register(dialogCallback, f3Activity.getSupportFragmentManager());
            
            GeneralDialogFragment dialog = new GeneralDialogFragment();
            if (title != null)
                dialog.setTitle(title);
            dialog.setMessage(message);
            // Not cancelable, so the user must press a button to close it.
            dialog.setCancelable(false);
            dialog.setPosButton(positiveId);
            if (neutralId != 0)
                dialog.setNeutralButton(neutralId);
            dialog.setDialogId(id);
            dialog.show(f3Activity.getSupportFragmentManager(), "SubscriptionStatusMonitor.Dialog");
        }
    }

    /**
     * Handles the button results of every dialog this class shows, telling them apart by the id in
     * the result bundle.
     */
    private class DialogCallback implements FragmentCallbackController.FragmentCallback
    {
        @Override
        public boolean isActive()
        {
            return true;
        }

        @Override
        public boolean onDialogResult(String tag, final FragmentCallbackController controller)
        {
            Bundle results = controller.getResults();
            
            // The callback is removed before any check, so each registration handles exactly one
            // result.
            controller.removeCallback(this);
            
            int id = results.getInt("id");
            
            // Ids not used by this class are left for other handlers by returning false.
            if (id != 1000 && id != 1001 && id != 1002)
                return false;
            
            Runnable onClose = new Runnable() {
                
                @Override
                public void run()
                {
                    controller.dispatchResult("ISubscriptionStatusMonitor.normalDialogClosed");
                }
            };
            
            // Positive opens the upgrade page for any of the three ids; id 1000 then reports a
            // normal close, while 1001 and 1002 log out. Neutral and other tags fall through to
            // return false.
            if (tag.equals("GeneralDialogFragment.Positive_action")) {
                openUpgradeLink(controller);
                switch (id) {
                    case 1000:
                        AndroidApp.postOnMainThread(onClose);
                        return true;

                    case 1001:
                    case 1002:
                        forceLogout();
                        return true;
                        
                    default:
                        break;
                }
            }
            else if (tag.equals("GeneralDialogFragment.Negative_action")) {
                // Negative closes normally for id 1000 and logs out for 1001 and 1002.
                if (id == 1000)
                    AndroidApp.postOnMainThread(onClose);
                else
                    forceLogout();
                return true;
            }
            
            return false;
        }
    };

    //-------------------------------------------------------------------------------
    // FolderSession implementation
    //-------------------------------------------------------------------------------

    @Override
    public void restoreStatus()
    {
        // Reloads the last persisted status; with no preferences the current value stays.
        SharedPreferences preferences = AndroidApp.getInstance().getPreferences(false);
        if (preferences != null)
            subscriptionStatus = preferences.getInt("subscription_status", 0);
    }

    @Override
    public void showPendingStatus()
    {
        // Refreshes the session first, then replays the dialog only if showStatusDialog marked a
        // blocking status.
        service.getSession().refresh();
        
        if (showPending)
            showStatusDialog();
    }

    /**
     * True once the account record has arrived, so the status is known.
     */
    public boolean isReady()
    {
        return accountReady;
    }

    @Override
    public synchronized boolean isOverQuota(Runnable onOverQuotaRemoved)
    {
        // Registers the runnable once. It is kept even when the account is not over quota right
        // now, and runs only on the next change from over quota to not over quota.
        if (onOverQuotaRemoved != null && pendingRunnables.contains(onOverQuotaRemoved) == false)
            pendingRunnables.add(onOverQuotaRemoved);
            
        return overQuota;
    }

    @Override
    public boolean checkGracePeriod(boolean interactive)
    {
        // check grace period status
        boolean gracePeriod = subscriptionStatus == 12;
        // The dialog is shown only when the call is interactive and an activity is ready to
        // resume; the returned flag is the same either way.
        if (gracePeriod && interactive && service.getConnectionService().isReadyToResume()) {
            Activity activity = service.getConnectionService().getCurrentActivity();
            FragmentActivity f3Activity = activity instanceof FragmentActivity ? (FragmentActivity)activity : null;
            if (f3Activity == null)
                ; // no fragment activity, no dialog
            else {
                FragmentCallbackController.register(dialogCallback, f3Activity.getSupportFragmentManager());
                GeneralDialogFragment dialog = new GeneralDialogFragment();
                dialog.setTitleRes(R.string.SubscriptionStatusMonitor_gracePeriodTitle);
                dialog.setMessageRes(R.string.SubscriptionStatusMonitor_gracePeriodMessage);
                dialog.setCancelable(false);
                dialog.setPosButton(R.string.SubscriptionStatusMonitor_option_close);
                dialog.setDialogId(1000);
                dialog.show(f3Activity.getSupportFragmentManager(), "SubscriptionStatusMonitor.Dialog");
            }
        }
        
        return gracePeriod;
    }

  @Override
  public void lockReconnect()
  {
	  // This overwrites a deferred state of 2 with 1, so a reconnect deferred before this call is
	  // not sent on unlock.
	  reconnectLock = 1;
  }
  
  @Override
  public void unlockReconnect()
  {
	  // Only a reconnect that updateStatus deferred while locked is sent here.
	  if( reconnectLock == 2 )
	  {
		  Logger.getInstance().info("User credentials have been expired during reconnect lock, need reconnect.");
	      ServiceLauncher.sendCommand(null, "com.sugarsync.sugarsync.service.RECONNECT");
	  }	  
	  reconnectLock = 0;
  }  
    @Override
    public UserAccount getAccount()
    {
        // Builds a new UserAccount over the record on each call, or returns null before any
        // account record arrives.
        return account == null ? null : new UserAccount(account.getRecord());
    }

    @Override
    public void addAccountListener(Runnable eventListener)
    {
        // Duplicates are ignored, so each listener runs once per account record.
        if (accountListeners.contains(eventListener) == false) {
            accountListeners.add(eventListener);
        }
    }

    @Override
    public void removeAccountListener(Runnable eventListener)
    {
        accountListeners.remove(eventListener);
    }

    /**
     * Returns true when the caller may go on. When over quota it returns false only if an activity
     * is ready to resume, after trying to show the over-quota dialog; without such an activity it
     * still returns true.
     */
    @Override
    public boolean checkQuota()
    {
        // over quota: tell the user
        if (overQuota) {
            String label = AndroidApp.getString2(R.string.SubscriptionStatusMonitor_upgrade);
            String message = AndroidApp.getFormattedString(R.string.SubscriptionStatusMonitor_overQuota, label);
            
            if (service.getConnectionService().isReadyToResume()) {
                Activity activity = service.getConnectionService().getCurrentActivity();
                FragmentActivity f3Activity = activity instanceof FragmentActivity ? (FragmentActivity)activity : null;
                if (f3Activity == null)
                    ; // no fragment activity, no dialog
                else {
                    FragmentCallbackController.register(dialogCallback, f3Activity.getSupportFragmentManager());
                    GeneralDialogFragment dialog = new GeneralDialogFragment();
                    dialog.setMessage(message);
                    dialog.setCancelable(false);
                    dialog.setNeutralButton(R.string.SubStatus_MyAccount);
                    dialog.setPosButton(R.string.JavaApp_ok);
                    dialog.setDialogId(1000);
                    dialog.show(f3Activity.getSupportFragmentManager(), "SubscriptionStatusMonitor.Dialog");
                }
                
                return false;
            }
        }
        
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Actions other than connected and logout, and intents without an action, are ignored.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("SugarSyncService.connected"))
                startMonitoring();
            else if (intent.getAction().equals("SugarSyncService.logout"))
                stopMonitoring();
        }
    }
}
