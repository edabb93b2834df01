/*
 * Watches a query for data-wipe requests aimed at this device and, when exactly one is pending,
 * erases the locally synced data and reports progress over HTTP. start asks for the local device,
 * and once its path is known, startWipeControl opens the query. updatesAvailable then keeps
 * numRequests and request current. A status field drives a state machine whose steps run through
 * run(), posted to the UI thread: BEGIN_WIPE shows a wipe screen or goes on in background,
 * SEND_START_REQUEST reports the start, DO_WIPE deletes the synced roots, and FINISH_WORK sends
 * the logout intent. The HTTP reports run on their own threads and post the next step back.
 */
package com.pelvabex.sugarsync.service;

import android.app.Activity;
import android.content.Intent;

import app.storage.uri.UriFile;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.android.util.PlatformAPIUtil;
import com.pelvabex.app.android.util.http.HTTPUtil;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.app.sync.MobileDeviceFactory;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.datastore.recordwrapper.WipeRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.activity.WipeScreen;
import com.pelvabex.sugarsync.single.Single;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;

public class IncomingWipeRequestController implements CursorResultsListener, MobileDevice.DeviceListener,
    DBManager.ElementProvideCallback, Runnable
{
    /* possible status */
    private static final int WAIT_REQUEST = 0;
    /**
     * Status only moves forward: checkForWipe, performWipeInBackground and sendWipeFeedback each
     * set the next value before posting this to the UI thread.
     */
    private static final int BEGIN_WIPE = 1;
    private static final int SEND_START_REQUEST = 2;
    private static final int DO_WIPE = 3;
    private static final int FINISH_WORK = 4;
    /** The query with the pending requests */
    private Cursor wipeRequests;
    /** Root access shortcut */
    private Single root = getRoot();
    /** Number of pending requests */
    private int numRequests = 0;
    /** Wipe request that will be processed */
    private WipeRecord request = null;
    /** status actual status */
    private int status = WAIT_REQUEST;
    /**
     * Path of the local device record; it stays null until onDeviceAvailable receives a device,
     * and no query is opened before then.
     */
    private String devicePath;
    /**
     * Filled by onElementProvided during the getAllRootElements call in doWipe.
     */
    private ArrayList<String> rootsForWipe;

    /**
     * Requests the local device and starts watching wipe requests
     */
	public void start() {
        // The device arrives through onDeviceAvailable, so the following startWipeControl opens
        // the query only if the path is already known.
        MobileDeviceFactory.getInstance().requestLocalMobileDevice(this);
        startWipeControl();
	}

    /**
     * Closes the query and resets the state
     */
    public void stop() {
        if(wipeRequests != null) {
            wipeRequests.close();
            wipeRequests = null;
        }
        devicePath = null;
        request = null;
        numRequests = 0;
        // Once the wipe has reached FINISH_WORK, stopping also deletes the AppWorking setting and
        // stops the service named by that intent action.
        if (status == FINISH_WORK) {
            DBManager.getInstance().deleteSetting("AppWorking");
            AndroidApp.getApplicationContext().stopService(new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE"));
        }
    }

	protected Single getRoot() {
		return Single.single;
	}

    /**
     * Opens the query
     */
    private void openWipeQuery() {
        QueryParser queryParser = new QueryParser();
        // Selects wipe requests whose data_wipe vector membership points at devicePath, so
        // devicePath must be set before this runs.
        String[] specs = {"ScWipeRequest.ScDatastoreObject[" +
                        "vm{*}#[vn == 'data_wipe'][vp == '" + devicePath + "'p]" +
                        "[rm == false (true)]]"};
        Record queryRec = null;
        try {
            queryRec = queryParser.createQuery(specs, 1, new UnsignedLong(291L), SessionManager.getWorkingDirectory());
        } catch (RecordException e) {
            Logger.getInstance().error("IncomingWipeRequestController exception:", e);
            // On failure wipeRequests stays null, so a later startWipeControl call can try again.
            return;
        }
        wipeRequests = SessionManager.getInstance().getSession().openQuery("pending_wipe_requests", queryRec, false);
        // Results are delivered to updatesAvailable and error on this object.
        wipeRequests.setResultsListener(this);
	}

    /**
     * Called before results are notified, for query filtering
     * @return true (accept all)
     */
    public boolean acceptCursorEntry(Record record) {
        return true;
    }

    /**
     * Check the query for new updates and process
     */
    public void updatesAvailable() {
        if (wipeRequests != null) {
            while(wipeRequests.hasMoreRecords()) {
                Cursor.CursorEntry entry = wipeRequests.getNextRecord();
                // type 1 is an added entry
                if ( entry.type == 1) {
                    addElement( entry.record );
                } else {
                    // Any entry type other than 1 is treated as a removal.
                    removeElement( entry.record );
                }
            }
            // now, we check if the snapshot is not full and this operation reached its end
            // in that case, if there is a wipe pending, we do it
            if( wipeRequests.updatesComplete() && !wipeRequests.hasMoreRecords() ) {
                checkForWipe();
            }
        }
    }

    public void performWipeInBackground() {
        // Entry point that skips the wipe screen; the start report is sent once run executes on
        // the UI thread.
        status = SEND_START_REQUEST;
        AndroidApp.runOnUi(this);
    }

    // Call back passed in to the DBManager.getAllRootElements
    @Override
    public boolean onElementProvided( Object element ) {
        // rootsForWipe is recreated by doWipe just before the DB call, so it holds only the roots
        // from that pass.
        rootsForWipe.add( (String) element );
        return true;
    }

    /**
     * checks if there is a wipe request pending. If so, we do the wipe
     */
    private void checkForWipe() {
        // Exactly one matching request is required, so with two matching adds numRequests is 2 and
        // nothing happens. status must still be WAIT_REQUEST so that a wipe already under way is
        // not started again.
        if( numRequests == 1 && request != null && status == WAIT_REQUEST ) {
            status = BEGIN_WIPE;
            AndroidApp.runOnUi(this);
        }
    }

    private void performWipe() {
        // With the app's task in front, the wipe screen is opened from the last known activity;
        // otherwise the wipe goes on without UI.
        if( root.getResumeWatcher().isOurTaskOnTop() ) {
            Activity last = root.getResumeWatcher().getLastKnownActivity();
            Intent i = new Intent(last, WipeScreen.class);
            last.startActivity(i);
        } else {
            performWipeInBackground();
        }
    }

	@Override
	public void error() {
		Logger.getInstance().error("IncomingWipeRequestController error in the query.");
        // Closing and nulling the cursor lets startWipeControl open a fresh query on its next
        // call.
        if (wipeRequests != null) {
            wipeRequests.close();
            wipeRequests = null;
        }
	}

	/**
	 * Notify query update - add
	 * @param rec
	 */
	private synchronized void addElement(Record rec) {
	    if( validRequest( rec, true ) ) {
	        numRequests++;
	    }
	}

    private boolean validRequest( Record rec, boolean add ) {
        // Every record that matches the device counts toward numRequests, whatever its status, but
        // only added records with status 0 become the request. A removal lowers the count and
        // never clears request.
        WipeRecord wipe = new WipeRecord(rec);
        try {
            VectorMembershipMapRecord wrapper = wipe.getVectorMembershipWrapper();
            if( wrapper != null ) {
                RefVectorMembershipRecord ref = wrapper.findMemberhsip( "data_wipe" );
                if( ref != null ) {
                    if( ref.getVMPath().toString().equals(devicePath) ) {
                        if( wipe.getStatus() == 0 && add ) {
                            request = wipe;
                        }
                        return true;
                    }
                }
            }
        } catch (RecordException e) {
            // A record error is logged and the record is treated as not matching.
            Logger.getInstance().error("", e);
        }
        return false;
    }

	/**
	 * Notify query update - remove
	 * @param rec
	 */
	private synchronized void removeElement(Record rec) {
	    if( validRequest( rec, false ) ) {
	        numRequests--;
	    }
	}

    @Override
    public void onDeviceAvailable(MobileDevice device) {
        if( device != null ) {
            // A null device leaves devicePath unchanged; if the path was never set,
            // startWipeControl then opens nothing.
            devicePath = device.getRecord().getPath();
        }
        startWipeControl();
    }

    @Override
    public void onError() { }

    private synchronized void startWipeControl() {
        // Synchronized and guarded so the query opens only once, even though start and
        // onDeviceAvailable both call this.
        if( wipeRequests == null && devicePath != null ) {
            openWipeQuery();
        }
    }

    @Override
    public void run() {
        // WAIT_REQUEST has no case, so a post in that state does nothing.
        switch( status ) {
            case BEGIN_WIPE :
                performWipe();
                break;
            case SEND_START_REQUEST :
                sendStartRequest();
                break;
            case DO_WIPE :
                doWipe();
                break;
            case FINISH_WORK :
                AndroidApp.getApplicationContext().startService(new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_LOGOUT"));
                break;
        }
    }

    private void sendStartRequest() {
        // The start report does network I/O, so it runs off the UI thread; its success path posts
        // DO_WIPE back.
        Thread t = new Thread() {
            @Override
            public void run() {
                sendWipeFeedback(false);
            }
        };
        t.start();
    }

    private void doWipe() {
        DownloadQueueManager dqm = DownloadQueueManager.getInstance();
        // Syncs and downloads are stopped before deleting, so no transfer recreates files under
        // the roots being removed.
        dqm.stopAllSyncProcesses(true);
        dqm.removeAllDownloads();
        rootsForWipe = new ArrayList<String>();
        try {
            DBManager.getInstance().getAllRootElements(true, this);
        } catch (DBException e) {
            Logger.getInstance().error("IncomingWipeRequestController exception:", e);
            // Nothing is deleted, so the wipe is not reported done: it is tried again a minute
            // later.
            AndroidApp.runOnUiWithDelay(new Runnable() {
                @Override
                public void run() {
                    // stop() nulls request, so stopping the controller also cancels a pending
                    // retry.
                    if( status == DO_WIPE && request != null ) {
                        doWipe();
                    }
                }
            }, 60 * 1000L);
            return;
        }
        for( String path : rootsForWipe ) {
            File f = new File(path);
            String absolutePath;
            if (f.isDirectory()) {
                // Directories get a trailing slash in the path given to UriFile, so /x/dir becomes
                // /x/dir/; files keep their plain absolute path.
                absolutePath = f.getAbsolutePath() + "/";
            } else {
                absolutePath = f.getAbsolutePath();
            }
            // Each root is unsynced before its files are deleted.
            SyncUtil.unsyncFolder(new UriFile(absolutePath, false), false);
            if (f.isDirectory()) {
                MiscUtil.deleteFolder(f, false);
            } else {
                MiscUtil.deleteFile(f, false);
            }
        }
        // Cache clearing is requested through the bound service.
        ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
            public void run(ISugarSyncService service) {
                service.clearCaches();
            }
        });
        sendFinishRequest();
    }

    private void sendFinishRequest() {
        Thread t = new Thread() {
            @Override
            public void run() {
                sendWipeFeedback(true);
            }
        };
        t.start();
    }

    private void sendWipeFeedback( boolean finish ) {
        String url = HTTPUtil.getWebUrl( 8 );
        String key, encDsid;
        try {
            key = request.getKey();
            encDsid = request.getPath().toString();
            // The request path must start with /sc/; the rest has its slashes turned into colons,
            // so /sc/a/b becomes a:b for the p parameter.
            if( !encDsid.startsWith("/sc/") ) {
                Logger.getInstance().error( "IncomingWipeRequestHandler - invalid path format." );
                return;
            }
            encDsid = encDsid.substring( "/sc/".length() ).replace("/", ":");
        } catch( RecordException exc ) {
            // A record error ends the report without changing status, so the state machine stays
            // at its current step.
            return;
        }
        url += "?k=" + key;
        url += "&p=" + encDsid;
        // s is R for the start report and C for completion, and only completion adds the
        // millisecond timestamp t.
        url += "&s=" + (finish ? "C" : "R");
        if( finish ) {
            url += "&t=" + Long.toString( System.currentTimeMillis() );
        }
        HttpResponse resp = HTTPUtil.getHTTPResponseFromPost( url, null );
        int code = resp.getStatusLine().getStatusCode();
        // A failed start report is only logged and the wipe goes no further; the completion report
        // moves to FINISH_WORK whatever the response code.
        if( !PlatformAPIUtil.isHTTPSuccessCode(code) && !finish ){
            String message = "Fail to send wipe feedback, http result code = " + code;
            switch( code ) {
                // Bad gateway gets a message about parameters; other codes keep the generic
                // message.
                case HttpURLConnection.HTTP_BAD_GATEWAY :
                    message = "Faile to send wipe feedback, invalid parameters";
                    break;
            }
            Logger.getInstance().error(message);
        } else {
            status = finish ? FINISH_WORK : DO_WIPE;
            // The next step runs on the UI thread through run.
            AndroidApp.runOnUi(this);
        }
    }
}
