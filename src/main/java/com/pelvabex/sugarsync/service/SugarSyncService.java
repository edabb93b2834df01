/*
 * Runs the app's long-lived Android service: onStart maps each intent action to login, logout,
 * autosync, push registration, cache export or media refresh work. Long-running actions are
 * counted per action key in activeOperations; the first one moves the service to the foreground
 * with a minimal notification, and emptying the table leaves the foreground and stops the service
 * unless the foreground session flag is set. onCreate builds the connection worker, sync
 * controller and helpers, then binds to itself, so the binder is published through static
 * accessors and the first connect starts from onServiceConnected. A successful connection runs
 * onLoginComplete, and the later mobile-in-web result passes through DeferredListener to
 * onMobileInWebReady and to any listener registered afterwards. The alarm receiver takes the wake
 * and Wi-Fi locks and restarts the service with the autosync action, and the boot receiver
 * restarts the timers.
 */
package com.pelvabex.sugarsync.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import app.config.AppSession;
import app.config.EnvironmentRegistry;
import app.config.PendingTransferRegistry;
import app.mobile.sync.ItemListener;
import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.ObservableItem;
import app.mobile.sync.SyncRegistry;
import app.config.records.FileItem;
import app.log.Logger;
import app.net.session.UserAccount;
import com.pelvabex.util.AppData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.UploadQueueManager;
import com.pelvabex.app.android.audio.AudioPlayer;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.android.util.http.HTTPFileDownloader;
import com.pelvabex.app.android.util.http.HTTPFileTransfer;
import com.pelvabex.app.android.util.http.HTTPFileUploader;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.MobilePhotosCreator;
import com.pelvabex.sugarsync.activity.ContentSelectorActivity;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.activity.SystemPreferencesFragment;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;
import com.pelvabex.sugarsync.view.VerifyEmailFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Main application service. Handles the server connection, login and logout
 * and automatic synchronization, and keeps itself in the foreground while
 * background operations are running.
 */
public class SugarSyncService extends Service {
    
    /**
     * Intent actions that onStart compares with equals, so an action must match exactly.
     * ACTION_CONNECTION_STATE_CHANGED is not handled in onStart; it is the sticky broadcast sent
     * by broadcastConnectionState and removed in onCreate and onDestroy.
     */
    public static final String ACTION_SERVICE_FOREGROUND      = "com.sugarsync.sugarsync.service.ACTION_SERVICE_FOREGROUND";
	public static final String ACTION_START_SERVICE           = "com.sugarsync.sugarsync.service.SUGARSYNC_START_SERVICE";
	public static final String ACTION_STOP_SERVICE            = "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_SERVICE";
	public static final String ACTION_START_AUTOSYNC          = "com.sugarsync.sugarsync.service.SUGARSYNC_START_AUTOSYNC";
	public static final String ACTION_STOP_AUTOSYNC           = "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC";
    public static final String ACTION_START_TRANSFERS         = "com.sugarsync.sugarsync.service.SUGARSYNC_START_TRANSFERS";
    public static final String ACTION_START_COPY_FOLDER       = "com.sugarsync.sugarsync.service.SUGARSYNC_START_COPY_FOLDER";
	public static final String ACTION_LOGIN                   = "com.sugarsync.sugarsync.service.SUGARSYNC_LOGIN";
	public static final String ACTION_LOGIN_2FA               = "com.sugarsync.sugarsync.service.SUGARSYNC_LOGIN_2FA";
	public static final String ACTION_LOGOUT                  = "com.sugarsync.sugarsync.service.SUGARSYNC_LOGOUT";
    public static final String ACTION_EXPORT_FOLDER_FROM_CACHE = "com.sugarsync.sugarsync.service.CHECK_EXPORT_CACHE";
	public static final String ACTION_HANDLE_PUSH_FLOW        = "com.sugarsync.sugarsync.service.HANDLE_PUSH_FLOW";
	public static final String ACTION_HANDLE_SYNC_RESULTS_SHOWN = "com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN";
	public static final String ACTION_HANDLE_MEDIA_CHANGED     = "com.sugarsync.sugarsync.service.HANDLE_MEDIA_CHANGED";
	public static final String ACTION_CONNECTION_STATE_CHANGED = "com.sugarsync.sugarsync.service.ACTION_CONNECTION_STATE_CHANGED";
    public static final String ACTION_RECONNECT                = "com.sugarsync.sugarsync.service.RECONNECT";
    
    /**
     * EXTRA_FILE_PATH is read by tryExportFromCache, EXTRA_COMMAND and EXTRA_AUTO by
     * handleCommand, EXTRA_UN and EXTRA_PW by the login action, and EXTRA_FOREGROUND by logout.
     * The two connection extras are written into the state broadcast.
     */
    public static final String EXTRA_FILE_PATH = "com.sugarsync.sugarsync.service.EXTRA_FILE_PATH";
	public static final String EXTRA_COMMAND   = "com.sugarsync.sugarsync.service.EXTRA_COMMAND";
	public static final String EXTRA_AUTO      = "com.sugarsync.sugarsync.service.EXTRA_AUTO";
    public static final String EXTRA_UN        = "com.sugarsync.sugarsync.service.EXTRA_UN";
    public static final String EXTRA_PW        = "com.sugarsync.sugarsync.service.EXTRA_PW";
    public static final String EXTRA_FOREGROUND = "com.sugarsync.sugarsync.service.FOREGROUND";
    public static final String EXTRA_CONNECTION_STATE = "com.sugarsync.sugarsync.service.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_CONNECTION_ERROR_CODE = "com.sugarsync.sugarsync.service.EXTRA_CONNECTION_ERROR_CODE";

    /**
     * Values carried in EXTRA_COMMAND. A missing extra counts as COMMAND_REGISTER, and any other
     * value makes handleCommand do nothing.
     */
    public static final int COMMAND_REGISTER = 1;
    public static final int COMMAND_VERIFY_PROCEED = 2;
    public static final int COMMAND_VERIFY_CANCEL = 3;

	/**
	 * Created in onCreate and set to null by LocalBinder.shutdown during onDestroy.
	 */
	private ConnectWorker connectionManager;
	private ServiceRegistry serviceLocator;
	/**
	 * False after onCreate and set true by any action other than start or stop service. Once it is
	 * true, ACTION_STOP_SERVICE no longer stops the service.
	 */
	private boolean userActive;

	/**
	 * Sync controller for content and folders.
	 */
	private PrefsHelper syncController;
	
	/**
	 * Set when automatic synchronization is asked to stop, cleared when an autosync request is handled.
	 */
	private boolean autoSyncPending;
    /**
     * True when AppData lacks a username or password at creation. onMobileInWebReady clears it and
     * logout sets it again. While it is true, tryExportFromCache refuses to export.
     */
    private boolean needsLogin;

    /**
     * Created by startAutoSyncTask after each login and set to null on logout, so
     * LocalBinder.isConnected reports false outside a logged-in session.
     */
    private MobileInWebManager autoSyncTask;
    /**
     * Replaced by a fresh instance on logout so a result from the old session is not replayed to
     * listeners of the next one.
     */
    private DeferredListener pendingListener;

    private IncomingShareRequestController deviceManager;
	private WipeRequestController contentSyncState;
    private InactivityMonitor cacheManager;
	
	private ServiceConnection serviceConnection;
	
    /**
     * Bound to the main looper, so every runnable posted here, such as operation removal and the
     * idle-sync check, runs on the main thread in posting order.
     */
    private Handler handler;
    /**
     * Maps an action key to the number of pending operations for it. The table is non-empty
     * exactly while the service has asked to be in the foreground.
     */
    private Hashtable<String, Integer> activeOperations;
    /**
     * The startId of the request that added the first operation to an empty table. It stays 0
     * until an operation has begun, and removeOperation and startSyncIfIdle both test it.
     */
    private int foregroundStartId;
    
    
    /**
     * Holds one of the SYNC_MODE_ constants. Only onCreate sets it to idle, so after the first
     * autosync or disconnect every startSyncIfIdle pass can reset the controller.
     */
    private int syncMode;
    /**
     * True while a delayed progress notification is waiting. It limits progress updates to one per
     * second and makes final results wait behind the pending update.
     */
    private boolean resultDelayed;
    

	/**
	 * Handles the events of the sync controller.
	 */
	private class SyncResultListener implements ItemListener {
		
        /**
         * While photo sync is still running, only a throttled progress notification is scheduled.
         * Otherwise the item lists are shown as the downloaded and uploaded results, and
         * startSyncIfIdle checks whether the controller can be reset.
         */
        @Override
		public void onItemChanged(ObservableItem sele) {
            if (isContentSyncing()) {
                scheduleResultNotification(sele);
            } else {
                notifySyncedFiles(sele.getItems(), sele.getSelectedItems());
                startSyncIfIdle();
            }
		}		
	}
	
	/**
	 * Returned by onBind and, through the self-binding in onCreate, installed in ServiceLauncher
	 * and ServiceAccessor. Most methods hand out singletons or this service's fields, and the
	 * second group of methods forwards to the first.
	 */
	private class LocalBinder extends Binder implements SyncServiceBinder, ISugarSyncService {
		
        @Override        
        public void requestSync(String key) {
            // The removal is posted to the main thread, so it ends one count of the operation
            // under that key. A key that is not in the table still triggers the empty-table check
            // in removeOperation.
            handler.post(new Runnable() {
                public void run() {
                    removeOperation(key);                    
                }
            });            
        }

        @Override
        public WipeRequestController getController() {
            return contentSyncState;
        }
        
        @Override
        public AppSession getSyncClient() {
            return AppSession.getInstance();
        }

        @Override
        public boolean isConnected() {
            // False before login completes and after logout because autoSyncTask is null then. It
            // becomes true only once the manager reports itself initialized.
            return autoSyncTask != null && autoSyncTask.isInitialized();
        }

        @Override
        public LocalContentManager getContentSync() {
            return LocalContentManager.getInstance();
        }

        @Override
        public HttpFileUploader createUploader(String filePath, String parentFolder, String existingFileId, final FileTransfer.TransferListener listener) {            
            HttpFileUploader fileUploader = new HttpFileUploader(filePath, parentFolder, listener);
            // The existing file id is passed on only when it is non-null. A null leaves the
            // uploader as built from path, parent folder and listener.
            if (existingFileId != null) {
                fileUploader.setExistingFileId(existingFileId);                
            }
            return fileUploader;
        }
        
        @Override
        public HttpFileDownloader createDownloader(FileItem item, String transform, boolean useCache, final FileTransfer.TransferListener listener) {
            return new HttpFileDownloader(item, transform, listener, useCache);
        }
        
        @Override
        public void refresh() {
            // Does the same work as resetCache: the inactivity monitor runs its execute step.
            cacheManager.execute();
        }

        @Override
        public void registerListener(MobileInWebManager.MobileInWebListener listener) {
            // If a mobile-in-web result has already arrived, setListener replays it to this
            // listener at once.
            pendingListener.setListener(listener);
        }
        
        /**
         * Sync is shut down before the connection. connectionManager is cleared at the end, so a
         * later connect would throw NullPointerException.
         */
        void shutdown() {
            syncController.notifyElements();
            MiscUtil.runAndWait(connectionManager, new Runnable() {
                
                @Override
                public void run() {
                    connectionManager.disconnect();
                }
            });
            connectionManager = null;
        }
        
        public void connect() {
            connectionManager.connect();
        }

        @Override
        public void clearCaches() {
            // Clears the HTTP cache, the preferences store that onCreate opens as "export2", the
            // file-transfer cache of the current account and the offline contacts. Each call goes
            // through a singleton, so the whole process is affected, not just this binder.
            AndroidApp app = AndroidApp.getInstance();
            app.getHttpCache().clear();
            serviceLocator.getPreferences().clear();

            getSyncClient().getService().getFileTransfer().clearCache();
            OfflineDatabase.getInstance().clearContacts();

        }

        public SessionManager getSessionManager() {
            return SessionManager.getInstance();
        }

        public IncomingShareRequestController getPendingShareController() {
            return deviceManager;
        }

        public WipeRequestController getWipeController() {
            return getController();
        }

        public LocalContentManager getPhotosManager() {
            return getContentSync();
        }

        /**
         * A non-null suggested name is passed to setModifyFile. A null leaves the uploader as
         * constructed.
         */
        public HTTPFileUploader getUploader(String fName, String fSyncID, String suggestedName,
                                            HTTPFileTransfer.HTTPFileTransferListener uploaderListener) {
            HTTPFileUploader uploader = new HTTPFileUploader(fName, fSyncID, uploaderListener);
            if (suggestedName != null) {
                uploader.setModifyFile(suggestedName);
            }
            return uploader;
        }

        public HTTPFileDownloader getDownloader(BBFileRecord fr, String localPath,
                                                HTTPFileTransfer.HTTPFileTransferListener downloaderListener) {
            return new HTTPFileDownloader(fr, localPath, downloaderListener);
        }

        /**
         * Same as the overload above but also passes the notify flag to the downloader.
         */
        public HTTPFileDownloader getDownloader(BBFileRecord fr, String localPath, boolean notify,
                                                HTTPFileTransfer.HTTPFileTransferListener downloaderListener) {
            return new HTTPFileDownloader(fr, localPath, downloaderListener, notify);
        }

        public boolean isMobileInWebInitialized() {
            return isConnected();
        }

        public void listenToMobileInWebInitialization(MobileInWebManager.MobileInWebListener listener) {
            registerListener(listener);
        }

        public void notifyForegroundActivity() {
            refresh();
        }
	}

    /**
     * Static, so the alarm receiver and the service instance share it. It keeps grabLocks and
     * releaseLocks from acquiring or releasing twice.
     */
    private static boolean locksHeld;

	/**
	 * Package-level entry point to releaseLocks, used by releaseAutoSync.
	 */
	static void releaseLocksNow() {
		releaseLocks();
	}
	    
	/**
	 * Repeated calls are no-ops while the flag is set. The wake lock is taken before the Wi-Fi
	 * lock, and releaseLocks drops them in the same order.
	 */
	private static void grabLocks() {
        Logger.getInstance().debug("SugarSyncService: grabLocks()");
        if (locksHeld) {
            Logger.getInstance().debug("Locks already held");
            return;
        }
        AndroidApp app = EnvironmentRegistry.getEnvironment();
        app.acquireWakeLock();
        app.acquireWifiLock();
        locksHeld = true;
    }

    private static void releaseLocks() {
        Logger.getInstance().debug("SugarSyncService: releaseLocks()");
        if (!locksHeld) {
            Logger.getInstance().debug("Locks not held");
            return;
        }
        AndroidApp app = EnvironmentRegistry.getEnvironment();
        app.releaseWakeLock();
        app.releaseWifiLock();
        locksHeld = false;
    }
    
    private LocalBinder binder;
    
	/**
	 * Returns null after onDestroy, because the binder field is cleared there.
	 */
	@Override
	public IBinder onBind(Intent arg0) {		
		return binder;
	}
	
	@Override
	public void onCreate() {
        // Fetched first because the connectivity receiver, the preferences store and the session
        // calls below all depend on it.
        serviceLocator = getServiceLocator();
		Logger.getInstance().info("SugarSyncService.onCreate()");
		
        // Gives the connectivity receiver a reference to this service. onDestroy sets it back to
        // null.
        AndroidApp.getInstance().getConnectivityReceiver().setSyncService(this);
		super.onCreate();
		userActive = false;
	        
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();       
        // Resets the crash-report keys for music, transfers and sync to false for the new service
        // instance.
        crashlytics.setCustomKey("music_in_progress", false);
        crashlytics.setCustomKey("transfers_in_progress", false);
        crashlytics.setCustomKey("sync_in_progress", false);
		Intent intent =  new Intent(ACTION_CONNECTION_STATE_CHANGED);
		// Removes any connection-state broadcast left sticky by an earlier instance, so receivers
		// do not see an old state before broadcastConnectionState sends a new one.
		this.removeStickyBroadcast(intent);

        (new Thread() {
            @Override
            public void run() {
                // Calls getHttpCache on a separate thread and discards the result, so the cost of
                // the first call falls outside onCreate.
                AndroidApp.getInstance().getHttpCache();
            }
        }).start();
        
        // Opens the "export2" store with a duration of seven days in milliseconds: 7*24*3600*1000
        // = 604,800,000. The long literal keeps the product in long arithmetic.
        serviceLocator.getPreferences().open("export2", 7*24*3600*1000L);
					
		activeOperations = new Hashtable<String, Integer>();		
	    
        binder = new LocalBinder();
	    
        handler = new Handler(this.getMainLooper());
        
        // The worker must exist before the listener registration below and before
        // onServiceConnected calls binder.connect.
        connectionManager = new ConnectWorker(this);

		syncController = new PrefsHelper(this);        
        syncController.addListener(new SyncResultListener());
		LocalContentManager.init(this);

        ExportContentProvider.clearCameraCache(this);        
        pendingListener = new DeferredListener();
        syncMode = SYNC_MODE_IDLE;
        resultDelayed = false;
        
		serviceLocator.getSession().cancelProgressNotifications();
        
        // Routes connection events. Initialization runs the login setup, while failure and auth
        // failure broadcast the state and set the disconnected mode. Auth failure also disables
        // ContentSelectorActivity until onLoginComplete enables it again.
        connectionManager.addListener(new ConnectionStateListener() {
            
            @Override
            public void onInitialized() {                
                onLoginComplete();
            }
            
            @Override
            public void onConnectionFailed() {
                SugarSyncService.this.onConnectionFailed();
            }
            
            @Override
            public void onConnecting() {
                broadcastConnectionState();                
            }

            @Override
            public void onAuthFailed(long timestamp) {
                broadcastConnectionState();
                setSyncMode(SYNC_MODE_DISCONNECTED);
                // disable selection to begin login
                getPackageManager().setComponentEnabledSetting(new ComponentName(SugarSyncService.this, ContentSelectorActivity.class), 
                                                               PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        });
        
        deviceManager = new IncomingShareRequestController();        
        contentSyncState = new WipeRequestController();
        cacheManager = new InactivityMonitor();
        
        AppData prefs = AppData.getInstance();
        // A login is needed when either stored credential is missing.
        needsLogin = prefs.get("username") == null || prefs.get("password") == null;
		// The service binds to itself. The connection publishes the binder to the static accessors
		// and then starts the first connect, so no connection attempt happens until this binding
		// completes.
		serviceConnection = new ServiceConnection() {
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                ServiceLauncher.setServiceBinder(null);
                ServiceAccessor.installService(null);
            }
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceLauncher.setServiceBinder((SyncServiceBinder) service);
                ServiceAccessor.installService((ISugarSyncService) service);
                binder.connect();
                broadcastConnectionState();                
            }
        };
        
        // Flags 0 means this call does not create the service; it attaches to this instance. A
        // failure is only logged, which leaves the accessors unset and the connection never
        // started.
        if (!AndroidApp.getContext().bindService(new Intent(this, SugarSyncService.class),
                                                 serviceConnection, 0)) {
            Logger.getInstance().error("SugarSyncService: self-binding failed!");            
        }
	}

	@Override
	public void onDestroy() {	    
		super.onDestroy();
		Logger.getInstance().info("SugarSyncService.onDestroy()");

        AndroidApp.getInstance().getConnectivityReceiver().setSyncService(null);		    		
        // Stores Foreground as false so that a restart with a null intent does not restore flag 8.
        OfflineDatabase.getInstance().putSetting("Foreground", Boolean.FALSE.toString());
		
        cacheManager.stopMonitoring();
        if (serviceConnection != null) {
            AndroidApp.getContext().unbindService(serviceConnection);
        }
        
        deviceManager.reset(); 
		
        shutdownUserSession();		
		serviceLocator.getSession().setEnabled(false);
		serviceLocator.getSession().cancelProgressNotifications();

		// The binder disconnects the worker and clears it. The sticky state is removed afterwards,
		// and System.exit(0) then ends the process, so static state such as locksHeld starts fresh
		// next time.
		binder.shutdown();
		binder = null;
		releaseLocks();
		
		Intent intent =  new Intent(ACTION_CONNECTION_STATE_CHANGED);
		this.removeStickyBroadcast(intent);
      
        System.exit(0);
	}
		
    /**
     * Shared by logout and onDestroy. All sync tasks are paused, then completed, before
     * SyncManager itself shuts down.
     */
    private void shutdownUserSession() {
        SyncRegistry syncPool = SyncRegistry.getInstance();
        syncPool.setAllPaused(true);
        syncPool.completeAll();
        
        SyncManager.shutdown();
    }
    
	/**
	 * Stops automatic synchronization.
	 */
	public void stopAutoSync() {
        // Only the first call pauses transfers and marks the autosync pending. Further calls do nothing
        // until handleAutoSync clears autoSyncPending.
        if (!autoSyncPending) {
            autoSyncPending = true;
            SyncRegistry.getInstance().pauseTransfers(true);
            TimerTaskManager.markAutoSyncPending(this);
        }
	}

	/**
	 * Clears the pending mark set by stopAutoSync. Content sync is skipped while flag 8 is set,
	 * but folder sync is always tried. Nonzero results are only logged. After both, the locks are
	 * dropped and the autosync-done mode runs the idle check.
	 */
	void handleAutoSync() {
		Logger.getInstance().debug("Started handling AutoSync request");
        autoSyncPending = false;
        
        // 8 is the foreground flag of the session state
		if (!SessionState.isFlagSet(8L)) {
			// The callback runs when content sync ends, so the idle check repeats once it
			// finishes.
			int sync_result = syncController.startContentSync(new Runnable() {
				public void run() {
					startSyncIfIdle();
				}
			});

			if (sync_result != 0) {
				Logger.getInstance().info("AUTOSYNC: autosync content failed, reason = " + sync_result);
			}
		} else {
			Logger.getInstance().debug("AUTOSYNC: app in foreground, skipping content sync");
		}
		int sync_result = syncController.startFolderSync();
		if (sync_result != 0) {
			Logger.getInstance().info("AUTOSYNC: autosync folders failed, reason = " + sync_result);
		}
        
		releaseLocks();
        setSyncMode(SYNC_MODE_AUTOSYNC_DONE);        
    }
	
	/**
	 * Protected so a subclass can supply another registry. The default is the static instance.
	 */
	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}

	void resetCache() {
        cacheManager.execute();
	}

    public void reconnect() {
        connectionManager.reconnect();
    }

	void handlePushFlow() {
        removeOperation(ACTION_HANDLE_PUSH_FLOW);
	}

	/**
	 * Posted to the main thread. It drops the wake and Wi-Fi locks and ends one count of the
	 * autosync operation that onStart began.
	 */
	void releaseAutoSync() {
        handler.post(new Runnable() {
            
            public void run() {
                releaseLocksNow();
                removeOperation(ACTION_START_AUTOSYNC);
            }
        });
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);		        		
        // A null intent means the system restarted the service. Then only the persisted Foreground
        // setting is restored into flag 8, and no action runs.
        if(intent == null) {
			String value = OfflineDatabase.getInstance().getSetting("Foreground");
			if (Boolean.TRUE.toString().equals(value)) {
	    		SessionState.setFlag(8L, true);
			}
			return;
		}
        String action = intent.getAction(); 
        // Only the part of the action after its first 32 characters is logged.
        if (action.length() > 32) {
            Logger.getInstance().info("SugarSyncService.onStart(), action = " + action.substring(32));
        }
        
        if(!ACTION_START_SERVICE.equals(action) && !ACTION_STOP_SERVICE.equals(action)) {
            userActive = true;
        }
        
        // Each of these actions begins a foreground operation under its own key before its work
        // starts. Transfers and copy-folder only begin the operation here; ending it is left to
        // whoever calls requestSync or a matching removal.
        if(ACTION_START_AUTOSYNC.equals(action)) {
            beginOperation(action, startId);
            startAutoSync();
        } else if(ACTION_START_TRANSFERS.equals(action)) {
            beginOperation(action, startId);
        } else if(ACTION_START_COPY_FOLDER.equals(action)) {
            beginOperation(action, startId);
        } else if (ACTION_EXPORT_FOLDER_FROM_CACHE.equals(action)) {
            // Read before beginOperation, since beginOperation with bg false sets the count to 1
            // rather than adding to it. When the export cannot run and no earlier export was
            // counted, the operation ends 50 ms later. When an earlier one exists, the single
            // count stays for its owner to remove.
            boolean launchInProgress = activeOperations.containsKey(ACTION_EXPORT_FOLDER_FROM_CACHE);
            beginOperation(ACTION_EXPORT_FOLDER_FROM_CACHE, startId);
            if (!tryExportFromCache(intent) && !launchInProgress) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeOperation(ACTION_EXPORT_FOLDER_FROM_CACHE);
                    }
                }, 50);
            }
		} else if(ACTION_HANDLE_PUSH_FLOW.equals(action)) {
            // The operation stays counted until the device callback in handleCommand, or
            // handlePushFlow, removes it.
            beginOperation(ACTION_HANDLE_PUSH_FLOW, startId);
            handleCommand(intent);
		} else if (ACTION_SERVICE_FOREGROUND.equals(action)) {
            // Persisted so that a null-intent restart can set flag 8 again. While flag 8 is set,
            // removeOperation does not stop the service.
            SessionState.setFlag(8L, true);
            OfflineDatabase.getInstance().putSetting("Foreground", Boolean.TRUE.toString());
        } else if (ACTION_RECONNECT.equals(action)) {
            reconnect();
		} else if(ACTION_STOP_AUTOSYNC.equals(action)) {
			stopAutoSync();
		} else if(ACTION_LOGOUT.equals(action)) {
			boolean foreground = intent.getBooleanExtra(EXTRA_FOREGROUND, false);
			logout(foreground, startId);
		} else if(ACTION_LOGIN.equals(action)) {
			String un = intent.getStringExtra(EXTRA_UN);
			String pw = intent.getStringExtra(EXTRA_PW);
			
			// Missing extras arrive as null and are passed on unchanged.
			connectionManager.connectWithCredentials(un, pw);
		} else if(ACTION_LOGIN_2FA.equals(action)) {
			connectionManager.connectSavedSession();
		} else if(ACTION_HANDLE_SYNC_RESULTS_SHOWN.equals(action)) {
			handleSyncResultsShown();
		} else if(ACTION_STOP_SERVICE.equals(action)) {
			// Stops the service only if no other action has arrived since it was created.
			if(!userActive) {				
				stopSelf();
			} 
		} else if(ACTION_HANDLE_MEDIA_CHANGED.equals(action)) {
            // With bg true each intent adds one count, and each handleMediaChanged removes one
            // after a second. For example, two intents 300 ms apart raise the count to 2, then to
            // 1, then the key is removed.
            addOperation(action, startId, true);
			handleMediaChanged();
		}
	}

	/**
	 * Without a stored username, or when the account is offline, the autosync operation and locks
	 * are released at once.
	 */
	private void startAutoSync() {
        // accounts that are not set up yet only release the autosync operation
        if (AppData.getInstance().get("username") == null || !serviceLocator.getAccount().isOnline()) {
            releaseAutoSync();
            return;
        }

        final ConnectionStateTracker tracker = new ConnectionStateTracker(this);
        // Each outcome callback removes the listener and deactivates the tracker. On success the
        // timer tick runs on the main thread. Failure and auth failure release the autosync
        // operation and the locks.
        tracker.addListener(new ConnectionStateListener() {
            
            @Override
            public void onInitialized() {
                connectionManager.removeListener(this);
                handler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        TimerTaskManager.onTimerTick(SugarSyncService.this);
                    }
                });
                tracker.deactivate();
            }
            
            @Override
            public void onConnectionFailed() {
                connectionManager.removeListener(this);
                tracker.deactivate();
                releaseAutoSync();
            }

            @Override
            public void onAuthFailed(long timestamp) {
                connectionManager.removeListener(this);
                tracker.deactivate();
                releaseAutoSync();                
            }
            
            @Override
            public void onConnecting() {                
            }
        });
        tracker.activate();
    }

    /**
     * Synchronized because removals can come from several threads. The first operation into an
     * empty table records its startId and calls startForeground with id 678 on the "background"
     * channel at minimum priority.
     */
    private synchronized void addOperation(String key, int startId, boolean bg) {
        if (activeOperations.size() == 0) {
            foregroundStartId = startId;            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background");
            builder.setPriority(NotificationCompat.PRIORITY_MIN);
            builder.setSmallIcon(R.drawable.ic_notification_small);
            builder.setContentTitle(getString(R.string.Notification_backgroundWork));      
            startForeground(678, builder.build());
        }
        
        Integer count = activeOperations.get(key);
        // Only background operations (bg true) accumulate counts. Any other begin sets the key's
        // count to 1.
        if (count != null && bg) {
            activeOperations.put(key, count.intValue() + 1);
        } else {
           activeOperations.put(key, 1);            
        }
    }
    
    private  void beginOperation(String key, int startId) {
        addOperation(key, startId, false);
    }
    
    /**
     * Ends one count for the key. When the table empties, the notification is removed.
     * stopSelf(int) then stops the service only if no newer start request arrived after
     * foregroundStartId, and it is skipped entirely while flag 8 is set.
     */
    private synchronized void removeOperation(String key) {
        Integer count = activeOperations.get(key);
        if (count != null) {
            if (count.intValue() == 1) {
                activeOperations.remove(key);
            } else {
                activeOperations.put(key, count.intValue() - 1);                
            }
        }
        
        if (activeOperations.size() == 0) {
            stopForeground(true);
            if (foregroundStartId != 0 && !SessionState.isFlagSet(8L)) {
                stopSelf(foregroundStartId);                
            }
        }
    }

	/**
	 * Runs after the connection initializes. The offline tables must exist before the preferences,
	 * pending transfers and sync client start. Creation failure ends the process with status 1.
	 * The selector activity is re-enabled, timers restart, and the base URL becomes the
	 * crash-report user id.
	 */
	private void onLoginComplete() {
        UploadQueueManager.getInstance().init(this);
		serviceLocator.getSession().setEnabled(true);

		SyncManager.startDispatcher();
		OfflineDatabase database = OfflineDatabase.getInstance();
        database.resume();
        try {
            database.createTables();            
        } catch (DatabaseException exc) {
            Logger.getInstance().fatal("Could not initialize user offline table!"
                                + "Exiting...", exc);
            System.exit(1);
            return;
        }
        
        AndroidApp.getInstance().setDefaultPreferences();
        // Paired with unregisterPreferenceListener on logout.
        AndroidApp.getInstance().startListeningUserSharedPreferences();
        PendingTransferRegistry.getInstance().cleanUpPending(null);

        UserAccount account = binder.getSyncClient().getService();
        MobilePhotosCreator.ensureCreated(account);

        // The mobile-in-web manager starts before the sync client, and its result reaches
        // pendingListener.
        startAutoSyncTask();
        
		binder.getSyncClient().start();
		cacheManager.attachTo(account);
		
        serviceLocator.getPreferences().checkChanges(AppSession.getUserId());
        serviceLocator.localBroadcast.sendBroadcast(new Intent("SugarSyncService.connected"));
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, ContentSelectorActivity.class), 
                                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        TimerTaskManager.restartTimers();
        FirebaseCrashlytics.getInstance().setUserId(AppSession.getBaseUrl());
	}    

	/**
	 * Called from the worker's failure callback. The disconnected mode lets startSyncIfIdle reset
	 * the sync controller.
	 */
	private void onConnectionFailed() {
        broadcastConnectionState();
        setSyncMode(SYNC_MODE_DISCONNECTED);
	}

	/**
	 * Runs on every mobile-in-web success. It starts the share-request controller, registers the
	 * wipe controller, and once a device is set pushes the media-backup setting and the message
	 * token and pings it.
	 */
	private void onMobileInWebReady() {
        if (needsLogin) {
            needsLogin = false;
        }
        deviceManager.startIfNeeded();
        contentSyncState.register();
        MobileDeviceManager.getInstance().registerCallback(new MobileDevice.DeviceCallback() {
            @Override
            public void onDeviceSet(MobileDevice device) {
                device.setBackupEnabled(SystemPreferencesFragment.isAutosyncMediaEnabled(), false);
                device.setMessageToken(getFirebaseToken(), false, null);
                device.pingDevice();
            }

            @Override
            public void onDeviceCleared() {
                Logger.getInstance().error("Fail to get mobile device for the ping.");
            }
        });
	}

    /**
     * Returns the token cached in the user's preferences. Otherwise it waits on the Firebase
     * instance-id task with Tasks.await, which blocks the calling thread, and caches the token
     * when one is read. Any exception is logged and null is returned.
     */
    private String getFirebaseToken() {
        SharedPreferences pref = AndroidApp.getInstance().getCurrentUserPreferences();
        String token = pref.getString("firebase_token", null);
        // no stored token, ask Firebase for it
        if (token == null) {
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
            try {
                Tasks.await(task);
                if (!task.isSuccessful() && task.getResult() != null) {
                    Logger.getInstance().error("getInstanceId failed", task.getException());                    
                } else {
                    token = task.getResult().getToken();
                    pref.edit().putString("firebase_token", token).apply();
                }
            } catch (Exception e) {
                Logger.getInstance().error("Fail to restore message token", e);
            }
        }
        return token;
    }    
    
	/**
	 * A new manager is built for each login and initialized with pendingListener, so results go to
	 * the current DeferredListener.
	 */
	private void startAutoSyncTask() {
		broadcastConnectionState();
		autoSyncTask = new MobileInWebManager(this);
		
        autoSyncTask.initialize(pendingListener);
	}

    /**
     * Only SYNC_MODE_IDLE blocks the reset in startSyncIfIdle. The other two modes differ only in
     * which caller set them.
     */
    private static final int SYNC_MODE_IDLE = 0;
	private static final int SYNC_MODE_AUTOSYNC_DONE = 1;
	private static final int SYNC_MODE_DISCONNECTED = 2;

	private synchronized void setSyncMode(int mode) {
		syncMode = mode;
		startSyncIfIdle();
	}

	/**
	 * Register hands the stored Firebase token, which may be null, to the device and ends the push
	 * operation when that call completes or the device is cleared. Verify-proceed and
	 * verify-cancel build a TwoFactorManager with the accepted flag and EXTRA_AUTO as the started
	 * flag.
	 */
	private void handleCommand(Intent intent) {
		int command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_REGISTER); 
		if (command == COMMAND_REGISTER) {
		    final String messageToken =  AndroidApp.getInstance().getCurrentUserPreferences().getString("firebase_token", null);
	        MobileDeviceManager.getInstance().registerCallback(new MobileDevice.DeviceCallback() {
	            @Override
	            public void onDeviceSet(MobileDevice device) {
	                device.setMessageToken(messageToken, true, new Runnable() {
	                    @Override
	                    public void run() {
	                        removeOperation(ACTION_HANDLE_PUSH_FLOW);
	                    }
	                });
	            }
	            
	            @Override
	            public void onDeviceCleared() {
	                SugarSyncService.this.removeOperation(ACTION_HANDLE_PUSH_FLOW);
	            }
	        });
		} else if (command == COMMAND_VERIFY_PROCEED || command == COMMAND_VERIFY_CANCEL) {
			TwoFactorManager manager = new TwoFactorManager(serviceLocator, this);
			manager.setAccepted(command == COMMAND_VERIFY_PROCEED);
			manager.setVerifyStarted(intent.getBooleanExtra(EXTRA_AUTO, false));
			manager.startVerification();
		}		
	}
	
	/**
	 * The null check covers events that arrive before syncController is assigned.
	 */
	private boolean isContentSyncing() {
	    return syncController != null && syncController.isPhotoSyncing();
	}
	
    private void startSyncIfIdle() {
        // Runs on the main thread. It acts only when no sync is running or pending and the mode is
        // not idle. The autosync is marked pending only if the service has ever started an operation,
        // i.e. foregroundStartId is nonzero.
        handler.post(new Runnable() {
            public void run() {
                if (!syncController.isPhotoSyncing() && !syncController.isFolderSyncing() && syncMode != SYNC_MODE_IDLE) {
                    syncController.reset();
                    if (foregroundStartId != 0) {
                        TimerTaskManager.markAutoSyncPending(SugarSyncService.this);
                    }
                }
            }
        });        
    }
    
    /**
     * Coalesces progress events. For example, events at 0, 300 and 700 ms post one runnable, which
     * reads the counts at 1000 ms. A selected count of 0 shows nothing.
     */
    private void scheduleResultNotification(final ObservableItem observable) {
        if (!resultDelayed) {
            resultDelayed = true;
            handler.postDelayed(new Runnable() {
                public void run() {
                    int selected = observable.getSelectedCount();
                    int synced = observable.getItemCount();
                    resultDelayed = false;
                    if (selected == 0) {
                        return;
                    }
                    serviceLocator.getSession().showSyncProgress(synced, selected);
                }
            }, 1000);
        }        
    }

    /**
     * The collections are copied only when the runnable runs, so they reflect that later moment.
     * When a progress update is pending, results are delayed by one second so they appear after
     * it.
     */
    private void notifySyncedFiles(final Collection<String> downloaded, final Collection<String> uploaded) {
        Runnable showSynced = new Runnable() {
            @Override
            public void run() {
                if (downloaded.size() == 0 && uploaded.size() == 0) {
                    Logger.getInstance().info("All files are in sync. Skipping notification");
                } else {
                    serviceLocator.getSession().showSyncResults(true, new ArrayList<String>(downloaded), new ArrayList<String>(uploaded));
                }
            }
        };
        
        if (resultDelayed) {
            handler.postDelayed(showSynced, 1000);
        } else {
            handler.post(showSynced);
        }
    }
    
    /**
     * Called after the results were shown. It resets the controller, hides the results and sets
     * sync state 1.
     */
    private void handleSyncResultsShown() {
        syncController.reset();
        serviceLocator.getSession().showSyncResults(false, null, null);
        serviceLocator.getSession().setSyncState(1);
    }
    
	/**
	 * A foreground logout is counted as an operation so the service stays in the foreground.
	 * Listeners, sync, session, auth token, device, audio and offline data are torn down in order.
	 * Once pending transfers are cleaned up, a new thread stops the client, connects again, and
	 * after one more second ends the logout operation.
	 */
	private void logout(final boolean foreground, final int startId) {	
	    if (foreground) {
            beginOperation(ACTION_LOGOUT, startId);
        }
	    MainActivity.resetCacheState();
		serviceLocator.localBroadcast.sendBroadcast(new Intent("SugarSyncService.logout"));
		
		cacheManager.stopMonitoring();		
		syncController.notifyElements();
		
		TimerTaskManager.shutdown();
		shutdownUserSession();
		serviceLocator.getSession().setEnabled(false);		
		ResponseCodes.clearAuthToken();
        MobileDeviceManager.getInstance().reset();
		AudioPlayer.getInstance().release();
		AndroidApp.getInstance().unregisterPreferenceListener();
        VerifyEmailFragment.resetSending();
		
		SessionState.getInstance().setCacheInitialized(false);
		SessionState.getInstance().clear();
		OfflineDatabase.getInstance().suspend();
		syncController.reset();

		Analytics.logEvent("UserLogOut");
		deviceManager.reset();
		contentSyncState.release();

        // A fresh listener drops the old session's result so it is not replayed.
        pendingListener = new DeferredListener();
        autoSyncTask = null;
        needsLogin = true;
        FirebaseCrashlytics.getInstance().setUserId("");
        PendingTransferRegistry.getInstance().cleanUpPending(new PendingTransferRegistry.CleanupCallback() {
            @Override
            public void onCleanupDone() {
                new Thread() {
                    public void run() {
                        binder.getSyncClient().stop(true);
                        // signs in again without credentials: the session reports the needed login (state 3)
                        connectionManager.connect();
                        if (foreground) {
                            AndroidApp.postDelayedOnMainThread(new Runnable() {
                                public void run() {
                                    removeOperation(ACTION_LOGOUT);
                                }
                            }, 1000);
                        }
                    }
                }.start();
            }
        });
	}
		
	/**
	 * False when offline or not connected and initialized; onStart then schedules the operation's
	 * removal. True when no path was given, which skips that removal. Otherwise the result comes
	 * from validateEntry on the path.
	 */
	private boolean tryExportFromCache(Intent data) {
        if (!serviceLocator.getAccount().isOnline()) {
            return false;
        }
        String path = data.getStringExtra(EXTRA_FILE_PATH);
        if (path == null) {
            return true;
        }
        if (needsLogin || (connectionManager.getState() != ConnectWorker.CONNECTION_STATE_INITIALIZED)) {            
            return false;
        }
		return serviceLocator.getPreferences().validateEntry(path, null);
    }

	/**
	 * Refreshes the content observers, then ends one count of the media-changed operation a second
	 * later on the main thread.
	 */
	private void handleMediaChanged() {
		LocalContentManager.getInstance().refreshObservers();
        AndroidApp.postDelayedOnMainThread(new Runnable() {
            @Override
            public void run() {
                removeOperation(ACTION_HANDLE_MEDIA_CHANGED);
            }
        }, 1000);
	}

    /**
     * Sticky, so receivers registered later still get the latest state. The error-code extra
     * carries the worker's retry delay only in the auth-failed state, and 0 otherwise.
     */
    private void broadcastConnectionState() {
        Intent intent =  new Intent(ACTION_CONNECTION_STATE_CHANGED);
        int state = connectionManager.getState();
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        intent.putExtra(EXTRA_CONNECTION_ERROR_CODE, state == ConnectWorker.CONNECTION_STATE_AUTH_FAILED ? connectionManager.getRetryDelay() : 0);
        this.sendStickyBroadcast(intent);
    }
	           
	/**
	 * Remembers the last mobile-in-web result and passes it on to the listener
	 * once one is set.
	 */
    private class DeferredListener implements MobileInWebManager.MobileInWebListener {
        /**
         * The numbers only label the states; dispatchPending switches on them.
         */
        private static final int STATE_NEUTRAL = 0;
        private static final int STATE_SUCCESS = 2;
        private static final int STATE_FAIL = 1;
        
        private MobileInWebManager.MobileInWebListener listener;
        private int state;
        
        DeferredListener() {
            state = STATE_NEUTRAL;
        }
        
        /**
         * Setting a listener replays the stored result right away, so a listener that arrives
         * after the result still gets one call.
         */
        void setListener(MobileInWebManager.MobileInWebListener listener) {
            this.listener = listener;
            dispatchPending();
        }
        
        /**
         * Nothing happens without a listener or in the neutral state. Each call delivers the
         * stored result again, so every later success or error reaches the current listener.
         */
        private void dispatchPending() {
            if (listener == null) {
                return;
            }
            switch(state) {
                case STATE_NEUTRAL:
                    return;
                case STATE_SUCCESS:
                {
                    listener.onSuccess();
                    break;
                }
                case STATE_FAIL:
                {
                    listener.onError();
                    break;
                }
            }            
        }
        
        @Override
        public void onSuccess() {
            // The state is stored before onMobileInWebReady runs, so a listener set during that
            // call already sees success.
            state = STATE_SUCCESS;
            SugarSyncService.this.onMobileInWebReady();
            dispatchPending();
        }
        
        @Override
        public void onError() {
            state = STATE_FAIL;
            dispatchPending();
        }
    };
    
	/**
	 * On boot the alarm timers are only rescheduled. The service starts later, when the autosync
	 * alarm fires.
	 */
	public static class BootCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			TimerTaskManager.restartTimers();
		}

	}

	/**
	 * Takes the locks, records the alarm time for the current user, and starts the service with
	 * the autosync action. On Android O and later it must use startForegroundService, and the
	 * service satisfies the required startForeground call through beginOperation in onStart.
	 */
	public static class AutoSyncBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.getInstance().info("AlarmManager notification received");
			
			// The locks stay held until the service releases them in handleAutoSync or
			// releaseAutoSync. A second call while they are held does nothing.
			grabLocks();

			// A null preferences object only logs. The service is started anyway, and
			// startAutoSync then releases the locks when no username is stored.
			SharedPreferences pref = AndroidApp.getInstance().getPreferences(false);

            if( pref != null){
                pref.edit().putLong("last_autosync_ts", System.currentTimeMillis()).apply();
            } else {
                Logger.getInstance().debug("Received AutoSync alarm for unknown user");
            }
			
            Intent autoSyncIntent = new Intent(ACTION_START_AUTOSYNC);
            // The explicit component makes the intent reach this service in this package.
            ComponentName svcName = new ComponentName("com.pelvabex.sugarsync", "com.pelvabex.sugarsync.service.SugarSyncService");
            autoSyncIntent.setComponent(svcName);            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(autoSyncIntent);
            } else {
                context.startService(autoSyncIntent);
            }
		}

	}
    
}
