/*
 * Queues incoming sync requests by path and then either hands them to the sync thread or shows a
 * notification, depending on the autosync_folders preference. Requests arrive through
 * onSyncRequest from the handler created in start. Preference changes and connectivity broadcasts
 * re-run the same decision. The pendingRequests map is the shared state, and each multi-step use
 * of it holds its monitor. The actual processing runs later on the sync thread, outside that lock.
 * Entities returned by processing are gathered in mss, which backs isSyncing and getSyncEntity.
 */
package com.pelvabex.sugarsync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.sync.AndroidIncomingSyncRequestHandler;
import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.app.android.sync.MultiSyncState;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.IncomingSyncRequestHandler;
import com.pelvabex.app.sync.SyncEntity;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.PreferenceManager;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.util.AppData;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class IncomingSyncRequestController implements IncomingSyncRequestHandler.SyncRequestListener,
    PreferenceManager.PreferenceChangeListener{

	private AndroidIncomingSyncRequestHandler isrHandler;
	/**
	 * Initialised by calling the overridable getRoot, so an override runs before any subclass
	 * constructor body.
	 */
	private Single root = getRoot();
	/**
	 * Maps each path to its flags in insertion order; although the map is synchronized, compound
	 * steps still lock it so that a snapshot, lookup and clear stay consistent.
	 */
	private Map<String, Integer> pendingRequests;
	private MultiSyncState mss;
    private BroadcastReceiver connReceiver;
    private Context context;

	IncomingSyncRequestController(Context context) {
        this.context = context;
        mss = new MultiSyncState();
        pendingRequests = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	}

    void cancelPendingRequests() {
        pendingRequests.clear();
    }

	@Override
	public void onSyncRequest(IncomingSyncRequestHandler isrHandler, BBRecord[] entries) {
        synchronized (pendingRequests) {
            Integer flags = null;
            String[] dsids = new String[entries.length];
            // Entries are walked backwards and each path is removed first, so the put below moves
            // it to the end of the LinkedHashMap order. flags ends as the value removed for
            // entries[0]: with entries A,B and A pending as 5, both are queued with 5; if A was
            // not pending, both get 0.
            for (int i = entries.length - 1; i >= 0; i--) {
                dsids[i] = entries[i].getPath();
                flags = pendingRequests.remove(dsids[i]);
            }
            if (flags == null) {
                flags = 0;
            }
            for (String dsid : dsids) {
                pendingRequests.put(dsid, flags);
            }
            // An empty entries array queues nothing but still re-evaluates the existing queue.
            processOrNotifySyncRequests();
        }
	}

    SyncEntity getSyncEntity() {
        return mss;
    }

	protected Single getRoot() {
		return Single.single;
	}

    private void processOrNotifySyncRequests() {
        synchronized (pendingRequests) {
            // Keys are copied to an array because processSyncRequests clears the map before the
            // array is used.
            String[] dsids = pendingRequests.keySet().toArray(new String[0]);
            if (PrefsHelper.isEnabled(context, "autosync_folders")) {
                processSyncRequests(dsids);
            } else {
                refreshNotification();
            }
        }
    }

    private void refreshNotification() {
        synchronized (pendingRequests) {
            // Nothing is shown when the queue is empty or autosync is on; without a data network
            // the call passes false and null instead of the pending keys.
            if (!pendingRequests.isEmpty() && !PrefsHelper.isEnabled(context, "autosync_folders")) {
                if (root.getFileTransferUtil().dataNetworkAvailable()) {
                    root.getNotificationController().notifyIncomingSyncRequest(true, pendingRequests.keySet());
                } else {
                    root.getNotificationController().notifyIncomingSyncRequest(false, null);
                }
            }
        }
    }

    boolean isSyncing() {
        return !mss.isSyncComplete();
    }

	void processSyncRequests(final String[] dsids) {
        // Flags are copied in dsids order while the lock is held and the queue is then cleared, so
        // handed-off requests are no longer pending even if processing is later skipped.
        final int[] flAr = new int[dsids.length];
	    synchronized (pendingRequests) {
	        root.getNotificationController().notifyIncomingSyncRequest(false, null);
            for (int i = 0; i < dsids.length; i++) {
                flAr[i] = pendingRequests.get(dsids[i]);
            }
            pendingRequests.clear();
	    }
	    SyncManager.runOnSyncThread(new Runnable() {
            @Override
            public void run() {
                // isrHandler is read once into a local because doStop can null the field from
                // another thread; if it is already null, the copied requests are dropped.
                final AndroidIncomingSyncRequestHandler handler = isrHandler;
                if (handler == null) {
                    return;
                }
                for (int i = 0; i < dsids.length; i++) {
                    Logger.getInstance().debug("sync request: " + dsids[i]);
                    SyncEntity se = handler.processRequest(dsids[i], flAr[i]);
                    // Only requests that yield an entity are added to mss and reported as an event
                    // carrying the hashed username.
                    if(se != null) {
                        mss.addEntity(se);
                        Map<String, String> eventParams = new HashMap<String, String>();
                        String usr = AppData.getInstance().getProperty("username");
                        eventParams.put("u", AndroidApp.getInstance().getMD5Util().getHash(usr));
                        TestBridge.onFlurryEvent("ProcessISR", eventParams);
                    }
                }
            }
        });
    }


	void start() {
		doStart();
	}

	private void doStart() {
		// The null check makes start idempotent, and isrHandler doubles as the started flag that
		// doStop tests.
		if(isrHandler == null) {
			isrHandler = new AndroidIncomingSyncRequestHandler();
			isrHandler.start(this);
			PreferenceManager.getInstance().addPreferenceChangeListener(this);
            connReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    processOrNotifySyncRequests();
                }
            };
            // Any connectivity change re-runs the process-or-notify decision, which also re-checks
            // network availability for the notification.
            context.registerReceiver(connReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}
	}

	/**
	 * Called from service to stop on shutdown
	 */
	void stop() {
		doStop(); 
	}

	private void doStop() {
        // Holding the queue lock keeps teardown from interleaving with onSyncRequest or with a
        // snapshot of the queue.
        synchronized (pendingRequests) {
            if (isrHandler != null) {
                pendingRequests.clear();
                isrHandler.stop();
                isrHandler = null;
                context.unregisterReceiver(connReceiver);
                root.getNotificationController().notifyIncomingSyncRequest(false, null);
                PreferenceManager.getInstance().removePreferenceChangeListener(this);
            }
        }
	}

	@Override
    public void onPreferenceChange(String key, Object newValue) {
        // Only these four keys affect whether or how queued requests are handled; other changes
        // are ignored.
        if("pref_plugged_in_state".equals(key) ||
                "autosync_folders".equals(key) ||
                "autosync_wifi".equals(key) ||
                "autosync_plugged_in".equals(key)) {
            processOrNotifySyncRequests();
        }
    }
}
