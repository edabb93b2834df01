/*
 * Binder contract of the sync service. It fixes the intent actions, the connection-state codes and
 * the extra keys that callers and receivers must share. It also exposes the service's controllers
 * and managers and creates the upload and download transfer objects.
 */
package com.pelvabex.sugarsync.service;

import android.os.IBinder;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.android.util.http.HTTPFileUploader;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;

public interface ISugarSyncService extends IBinder {
    
    String PACKAGE_PATH = "com.pelvabex.sugarsync"; 
    /**
     * Fully qualified name of a class inside the package named by PACKAGE_PATH.
     */
    String SERVICE_PATH = "com.pelvabex.sugarsync.service.SugarSyncService";

    // actions
    String ACTION_START_SERVICE = "com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE";
    /**
     * The action strings use a different prefix from PACKAGE_PATH, so senders and filters must use
     * these constants verbatim.
     */
    String ACTION_STOP_SERVICE = "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_SERVICE";
    String ACTION_BROADCAST_AUTOSYNC = "com.sugarsync.sugarsync.broadcast.SUGARSYNC_AUTOSYNC";
    String ACTION_BROADCAST_CHECK_NEW_PHOTOS = "com.sugarsync.sugarsync.broadcast.SUGARSYNC_CHECK_NEW_PHOTOS";
    String ACTION_LOGIN = "com.sugarsync.sugarsync.service.SUGARSYNC_LOGIN";
    String ACTION_LOGOUT = "com.sugarsync.sugarsync.service.SUGARSYNC_LOGOUT";
    String ACTION_START_AUTOSYNC = "com.sugarsync.sugarsync.service.SUGARSYNC_START_AUTOSYNC";
    String ACTION_STOP_AUTOSYNC = "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC";
    String ACTION_CONNECTION_STATE_CHANGED = "com.sugarsync.sugarsync.service.ACTION_CONNECTION_STATE_CHANGED";
    String ACTION_RECONNECT = "com.sugarsync.sugarsync.service.RECONNECT";
    String ACTION_SERVICE_FOREGROUND = "com.sugarsync.sugarsync.service.ACTION_SERVICE_FOREGROUND";
    String ACTION_CANCEL_SYNC_REQUESTS = "com.sugarsync.sugarsync.service.CANCEL_SYNC_REQUESTS";
    String ACTION_HANDLE_SYNC_REQUESTS = "com.sugarsync.sugarsync.service.HANDLE_SYNC_REQUESTS";
    String ACTION_HANDLE_SYNC_RESULTS_SHOWN = "com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN";

    // Connection states
    int CONNECT_STATE_UNINIT = 0;
    /**
     * UNINIT is 0, so a reader that defaults a missing int extra to 0 sees it as uninitialised.
     */
    int CONNECT_STATE_CONNECTING = 1;
    int CONNECT_STATE_CONNECTED = 2;
    int CONNECT_STATE_AUTH_FAIL = 3;
    int CONNECT_STATE_CONNECT_FAIL = 4;

    // params
    String EXTRA_UN = "com.sugarsync.sugarsync.service.EXTRA_UN";
    String EXTRA_PW = "com.sugarsync.sugarsync.service.EXTRA_PW";
    String EXTRA_CONNECTION_STATE = "com.sugarsync.sugarsync.service.EXTRA_CONNECTION_STATE";
    /**
     * Key for the error code that accompanies a connection state, such as the code passed to
     * authFailed.
     */
    String EXTRA_CONNECTION_ERROR_CODE = "com.sugarsync.sugarsync.service.EXTRA_CONNECTION_ERROR_CODE";

    /*****************************************************************
     *  Public methods
     *****************************************************************/
    void clearCaches();
    void connect();
    SessionManager getSessionManager();
    IncomingShareRequestController getPendingShareController();
    WipeRequestController getWipeController();
    LocalContentManager getPhotosManager();
    /**
     * Takes a file name, a sync id, a suggested name and a listener for transfer progress.
     */
    HTTPFileUploader getUploader(String fName, String fSyncID, String suggestedName,
                                 HTTPFileTransfer.HTTPFileTransferListener uploaderListener);
    /**
     * Same as the next overload but without the notify flag.
     */
    HTTPFileDownloader getDownloader(BBFileRecord fr, String localPath, 
                                            HTTPFileTransfer.HTTPFileTransferListener downloaderListener);
    HTTPFileDownloader getDownloader(BBFileRecord fr, String localPath, boolean notify, 
                                            HTTPFileTransfer.HTTPFileTransferListener downloaderListener);
    boolean isMobileInWebInitialized();
    /**
     * Pairs with isMobileInWebInitialized, so a caller can check first and otherwise wait for the
     * listener.
     */
    void listenToMobileInWebInitialization(MobileInWebManager.MobileInWebListener listener);
    /**
     * Lets callers report that one of the app's activities is in the foreground.
     */
    void notifyForegroundActivity();
}
