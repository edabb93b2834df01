/*
 * Holds the app's shared service objects as public fields and hands them out through one static
 * registry. The constructor with true creates every service in a fixed order, passing the registry
 * itself to components that read the fields already set. The constructor with false runs the
 * overridable init() instead. getInstance hands out a pending registry once if one is set,
 * otherwise the static instance.
 */
package com.pelvabex.sugarsync.cache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.SubscriptionStatusMonitor;
import com.pelvabex.sugarsync.cache2.TrackerRegistry;
import com.pelvabex.sugarsync.service.ResumeWatcher;
import app.config.AppSession;
import app.log.Logger;
import app.net.session.UserAccount;

public class ServiceRegistry {

	public static final ServiceRegistry instance = new ServiceRegistry(true);

	/**
	 * If pendingInstance is set, the first call returns it and clears it, so later calls return
	 * the static instance again.
	 */
	public static ServiceRegistry getInstance() {
		if (pendingInstance == null) {
			return instance;
		}
		ServiceRegistry inst = pendingInstance;
		pendingInstance = null;
		return inst;
	}

	/**
	 * These four getters return fixed singletons from other classes rather than any of the fields
	 * below.
	 */
	public FileActions getPreferences() {
		return ExportFileCache.getInstance();
	}

	public StatusProvider getAccount() {
		return NetworkStatus.INSTANCE;
	}

	public ProgressListener getSession() {
		return NotifyController.INSTANCE;
	}

	public ActivityHelper getConnectionService() {
		return ResumeWatcher.INSTANCE;
	}

	public RemoteCallbacks syncClient;
	public LocalBroadcastManager localBroadcast;
	public ItemNameResolver dataStore;
	public FolderSource workspaceCache;
	public ItemLister preferences;
	public CacheCallbacks networkMonitor;
	public UserAccount account;
	public Logger logger;
	public ActionCallbacks syncService;
	public FolderSession sessionService;
	public ProtectedFolderManager transport;
	public FolderCopyCallback connectionService;

	/**
	 * Empty here; it runs only from the constructor with false, so subclasses can fill the fields
	 * themselves.
	 */
	protected void init() {

	}

	protected static ServiceRegistry pendingInstance = null;

	/**
	 * Order matters: localBroadcast must be set before WorkspaceCache, whose constructor registers
	 * receivers on it. AppSession must be started before account is read from it. Each component
	 * gets this registry while the fields after it are still null.
	 */
	protected ServiceRegistry(boolean initServices) {
		if(initServices) {
			Analytics.setFirebaseAnalytics(FirebaseAnalytics.getInstance(AndroidApp.getContext()));
			syncClient = new TrackerRegistry();
			localBroadcast = LocalBroadcastManager.getInstance(AndroidApp.getContext());
			dataStore = new ContactCacheManager(this);
			workspaceCache = new WorkspaceCache(this);
			preferences = new SharedFolderRefCache(this);
			networkMonitor = new SharedFolderCache(this);
			AppSession.getInstance().start();
			account = AppSession.getInstance().getService();
			logger = Logger.getInstance();
			syncService = new OrangeAccountManager(this);
			sessionService = new SubscriptionStatusMonitor(this);
			transport = new ProtectedFolderManager(this);
			connectionService = new FolderCopyReceiver(this);
		} else {
			init();
		}
	}
}
