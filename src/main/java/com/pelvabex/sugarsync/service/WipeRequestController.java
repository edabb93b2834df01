/*
 * Watches a server query for wipe requests addressed to this device's datastore and drives a wipe
 * flow through flowState, with each step dispatched by run() on the main thread. register hooks
 * into device callbacks and opens the query once a datastore id is known. onUpdatesAvailable
 * counts matching requests as they are added and removed, and when exactly one is pending it
 * starts state 1: it shows the wipe screen, or, in the background, moves to state 2 and sends
 * feedback with s=R. A successful reply moves to state 3, which deletes local root folders and
 * reports completion; the reply to that report moves to state 4, which finishes the flow and logs
 * out.
 */
package com.pelvabex.sugarsync.service;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import app.config.AppSession;
import app.storage.uri.UriFile;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.MobileDevice;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.log.Logger;
import app.datastore.model.RecordContainer;
import app.datastore.model.VectorMembership;
import app.datastore.model.WipeRequest;
import app.net.session.QueryCursor;
import app.net.session.CursorListener;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.activity.WipeScreen;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.ArrayList;

public class WipeRequestController
    implements
        CursorListener,
        MobileDevice.DeviceCallback,
        OfflineDatabase.RowVisitor<Cursor>,
        Runnable
{
    private ServiceRegistry services;
    /**
     * Net count of matching requests added minus removed across query results; for example, two
     * additions and one removal leave 1, which lets the flow start.
     */
    private int   pendingCount;
    private QueryCursor query;
    private String datastoreId;
    /**
     * Last matching request with wipe status 0 seen in an addition; sendFeedback reads its
     * authentication key and path.
     */
    private WipeRequest wipeRequest;
    private ArrayList<UriFile> localFolders;
    /**
     * 0 idle, 1 prompt, 2 send feedback, 3 wipe local data, 4 finished; run() dispatches on it.
     */
    private int flowState;

    WipeRequestController() {
        services = getServiceLocator();
        pendingCount = 0;
        wipeRequest = null;
        flowState = 0;
    }

    private synchronized void onRequestAdded(Record record) {
        if(matchesWipeRequest(record, true))
            ++pendingCount;
    }

    private void scheduleFlow() {
        // The flowState check means a flow starts at most once until register resets the state to
        // 0.
        if(pendingCount == 1 && wipeRequest != null && flowState == 0) {
            flowState = 1; // prompt user
            AndroidApp.runOnMainThread(this);
        }
    }

    private void processWipeRequest() {
        SyncRegistry sr = SyncRegistry.getInstance();
        // Syncs are paused and completed before any folder is deleted below.
        sr.setAllPaused(true);
        sr.completeAll();

        // get local root directories
        localFolders = new ArrayList<UriFile>();
        try {
            // visit() fills localFolders with one UriFile per orphan row; it stops after the first
            // database error.
            OfflineDatabase.getInstance().visitOrphans(this);
        }
        catch(DatabaseException dbEx) {
            Logger.getInstance().exception("IncomingWipeRequestController exception:", dbEx);
            // Nothing is deleted, so the wipe is not reported done: syncs stay paused, the wipe
            // screen stays and the wipe is tried again a minute later.
            AndroidApp.postDelayedOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if(flowState == 3 && wipeRequest != null)
                        processWipeRequest();
                }
            }, 60 * 1000L);
            return;
        }

        // iterate those folders and delete all files here
        for(UriFile localLocalFolder : localFolders) {
            SyncUtil.unsyncFolder(localLocalFolder, false);
            localLocalFolder.delete(false);
        }

        // connect to clear the caches
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
            @Override
            public void onServiceReady(SyncServiceBinder ssb) {
                ssb.clearCaches();
            }
        });

        // Reports completion on a background thread; on a reply, flowState becomes 4 and run()
        // re-enables the ping flag, closes the wipe screen and logs out.
        sendWipeSuccess();
    }

    private void queryWipeRequests() {
        // query the wipe requests addressed to this datastore
        ByteTable t = new ByteTable();
        // Only built when datastoreId is set, because startQueryIfNeeded checks it first.
        String str = "ScWipeRequest.ScDatastoreObject[vm{*}#[vn == 'data_wipe'][vp == '" + datastoreId + "'p]" +
                        "[rm == false (true)]]";
        Record request;
        try {
            request = t.buildQuery(new String[] {str}, 1, new LongValue(291L), AppSession.getBaseUrl());
        }
        catch(RecordException rEx) {
            Logger.getInstance().exception("IncomingWipeRequestController exception:", rEx);
            return;
        }
        // Results arrive through this object's CursorListener methods: accepts, onUpdatesAvailable
        // and onQueryError.
        query = AppSession.getInstance().getService().openCursorWithPolicy("pending_wipe_requests", request, false);
        query.setListener(this);
    }

    private void startWipeFlow() {
        Logger.getInstance().info("IncomingWipeRequestController - start wipe flow");
        // In the background no screen is shown and the feedback step starts directly.
        if(services.getConnectionService().isAppInForeground()) {
            Activity activity = services.getConnectionService().getCurrentActivity();
            Intent   intent = new Intent(activity, WipeScreen.class);
            activity.startActivity(intent);
        }
        else
            requestWipeFlow();
    }

    private synchronized void onRequestRemoved(Record record) {
        if(matchesWipeRequest(record, false))
            --pendingCount;
    }

    private void sendWipeSuccess() {
        new Thread() {
            @Override
            public void run() {
                sendFeedback(true);
            }
        }.start();
    }

    private void sendWipeRejection() {
        new Thread() {
            @Override
            public void run() {
                sendFeedback(false);
            }
        }.start();
    }

    private void sendFeedback(boolean accepted) {
        Logger.getInstance().info("IncomingWipeRequestController - send wipe feedback:" + accepted);
        String r = HttpUtil.buildEndpointUrl(8);
        String k;
        String p;
        try {
            // A missing key or path throws RecordException and aborts without any request, leaving
            // flowState unchanged.
            k = wipeRequest.getAuthenticationKey();
            // get path
            p = wipeRequest.getPath().toString();
            // remove '/sc/'
            if(p.startsWith("/sc/"))
                p = p.substring(4);
            else {
                Logger.getInstance().error("IncomingWipeRequestHandler - invalid path format.");
                return;
            }
            // For example "/sc/a/b" becomes "a/b" after the prefix is stripped, then "a:b".
            p = p.replace("/", ":");
        }
        catch(RecordException e) {
            return;
        }

        r += "?k=" + k;
        r += "&p=" + p;
        r += "&s=" + (accepted ? "C" : "R");
        // Seconds since the epoch, so 5000 ms gives t=5.
        if(accepted)
            r += "&t=" + Long.toString(System.currentTimeMillis() / 1000L);

        int httpResult = HttpUtil.sendGet(r, null).getStatusLine().getStatusCode();
        String errorMessage;
        // For accepted feedback this condition is always false, so state 4 follows any reply. A
        // failed feedback with s=R only logs and leaves the flow at state 2.
        if (!ResponseCodes.isSuccessStatus(httpResult) && !accepted) {
            errorMessage = "Fail to send wipe feedback, http result code = " + httpResult;
            // Status 502 replaces the generic message.
            if (httpResult == 502)
                errorMessage = "Fail to send wipe feedback, invalid parameters";
            Logger.getInstance().error(errorMessage);
        } else {
            // Written on this worker thread and read by run() after the main-thread post.
            flowState = accepted ? 4 : 3;
            // update the state in the main thread
            AndroidApp.runOnMainThread(this);
        }
    }

    private synchronized void startQueryIfNeeded() {
        // A non-null query blocks a second one; onQueryError and release reset it so a later call
        // can reopen it.
        if(query == null && datastoreId != null)
            queryWipeRequests();
    }

    /**
     * Matches when the request's membership vector has a "data_wipe" entry whose virtual path
     * equals datastoreId. Only additions (store true) with status 0 replace wipeRequest, and a
     * RecordException is logged and counts as no match.
     */
    private boolean matchesWipeRequest(Record record, boolean store) {
        WipeRequest request;
        request = new WipeRequest(record);
        try {
            RecordContainer meta = request.getMembershipVector();
            if(meta != null) {
                // get vm, name 'data_wipe', value p 'datastoreId'
                VectorMembership mid = meta.getEntry("data_wipe");
                if(mid != null && mid.getVirtualPath().toString().equals(datastoreId)) {
                    if(request.getWipeStatus() == 0 && store)
                        wipeRequest = request;
                    return true;
                }
            }
        }
        catch (RecordException e) {
            Logger.getInstance().exception("", e);
        }
        return false;
    }

    @Override
    public void onDeviceSet(MobileDevice r) {
        // A null device keeps any earlier datastoreId, so the query check still uses it.
        if(r != null)
            datastoreId = r.getDevice().getPath();
        startQueryIfNeeded();
    }

    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }

    @Override
    public boolean visit(Cursor cursor) {
        // Column 2 of each orphan row is taken as the folder location.
        localFolders.add(new UriFile(cursor.getString(2), false));
        return true;
    }

    public void requestWipeFlow() {
        flowState = 2; // send feedback via HTTP
        // Ping flag 2 stays off until state 4 turns it back on.
        TimerTaskManager.setPingFlag(2, false);
        AndroidApp.runOnMainThread(this);
    }

    @Override
    public boolean accepts(Record record) {
        // we handle all incoming requests (this query only matches wipe requests)
        return true;
    }

    @Override
    public void onUpdatesAvailable() {
        if(query != null) {
            while(query.hasNext()) {
                QueryCursor.ChangeEntry e = query.nextRecord();
                // Type 1 counts as an addition; every other type is treated as a removal.
                if(e.type == 1)
                    onRequestAdded(e.record);
                else
                    onRequestRemoved(e.record);
            }

            // Scheduled only once the query reports its updates complete and every entry has been
            // consumed, so the count covers the full result.
            if(query.isUpdatesComplete() && !query.hasNext()) {
                // schedule a wipe response flow if needed
                scheduleFlow();
            }
        }
    }

    @Override
    public void onDeviceCleared() {

    }

    @Override
    public void onQueryError() {
        Logger.getInstance().error("IncomingWipeRequestController error in the query.");
        if(query != null) {
            // Closing and clearing the query lets startQueryIfNeeded open a fresh one on the next
            // register or device set.
            query.close();
            query = null;
        }
    }

    @Override
    public void run() {
        switch(flowState) {
        case 1: // prompt user
            startWipeFlow();
            break;
        case 2: // send feedback via HTTP
            sendWipeRejection();
            break;
        case 3: // wipe local data
            processWipeRequest();
            break;
        case 4: // wipe finished: the wipe screen closes and the account logs out
            Logger.getInstance().info("IncomingWipeRequestController - finish wipe flow");
            TimerTaskManager.setPingFlag(2, true);
            Activity screen = services.getConnectionService().getCurrentActivity();
            // The screen is closed only when the current activity is the wipe screen; the logout
            // is requested either way.
            if(screen instanceof WipeScreen)
                ((WipeScreen) screen).run();
            ServiceLauncher.requestLogout();
            break;
        }
    }

    public void register() {
        // Resetting the state lets a new flow be scheduled after an earlier one.
        flowState = 0;
        MobileDeviceManager.getInstance().registerCallback(this);
        startQueryIfNeeded();
    }

    public void release() {
        if(query != null) {
            query.close();
            query = null;
        }
        datastoreId = null;
        wipeRequest = null;
        pendingCount = 0;
        // Only after a finished wipe is the "AppWorking" setting deleted and the sync service
        // stopped.
        if(flowState == 4) {
            OfflineDatabase.getInstance().deleteSetting("AppWorking");
            ServiceLauncher.stopSyncService(null);
        }
    }

}
