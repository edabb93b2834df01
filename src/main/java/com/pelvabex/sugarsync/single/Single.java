/*
 * Holds the process-wide services that the caches and controllers share. The static instance
 * builds the broadcast manager, the four caches and the server session, and
 * getSingleForCurrentContext hands it out unless a test instance has been set. Order inside the
 * release constructor matters, because each cache constructor registers receivers with
 * localBroadcastManager.
 */
package com.pelvabex.sugarsync.single;

import android.support.v4.content.LocalBroadcastManager;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.log.Logger;
import com.pelvabex.net.IServerRequestBridge;
import com.pelvabex.sugarsync.service.ResumeWatcher;
import com.pelvabex.sugarsync.trackers.ObjectTrackerFactory;

public class Single {

	public static final Single single = new Single(true);

	/**
	 * Returned by exactly one call to getSingleForCurrentContext, which then clears it; if it is
	 * set and the method is called twice, the first call gets it and the second gets single.
	 */
	protected static Single testInstance = null;

	public IServerRequestBridge serverRequestBridge;
	public LocalBroadcastManager localBroadcastManager;
	public IContactCache contactCache;
	public IWorkspaceCache workspaceCache;
	public ISharedFolderRefCache sharedFolderRefCache;
	public IObjectTrackerFactory objectTrackerFactory;
	public ISharedFolderCache sharedFolderCache;
	
	public Logger logger;
	
	public static Single getSingleForCurrentContext() {
		if (Single.testInstance == null) {
			return single;
		} 
		Single s = Single.testInstance;
		Single.testInstance = null;
		return s;
	}
	
	public INotificationController getNotificationController() {
		return NotificationController.single;
	}
	
	public IExportFileCache getExportFileCache() {
		return ExportFileCache.single;
	}
	
	public IFlurry getFlurry() {
		return FlurryWrapper.single;
	}
	
	public IResumeWatcher getResumeWatcher() {
		return ResumeWatcher.single;
	}

	public IFileTransferUtil getFileTransferUtil() {
		return FileTransferUtil.single;
	}
	
	protected Single(boolean release) {
		if (release) {
			objectTrackerFactory = new ObjectTrackerFactory();
			// Must be set before the caches below, whose constructors register broadcast receivers
			// with it; those caches read serverRequestBridge and logger only later, from
			// callbacks, so both can be assigned afterwards.
			localBroadcastManager = LocalBroadcastManager.getInstance(AndroidApp.getApplicationContext());
			
			contactCache = new ContactCache(this);
			workspaceCache = new WorkspaceCache(this);
			sharedFolderRefCache = new SharedFolderRefCache(this);
			sharedFolderCache = new SharedFolderCache(this);
			
            SessionManager.getInstance().createSession();
            serverRequestBridge = SessionManager.getInstance().getSession();
            logger = com.pelvabex.log.Logger.getInstance();
            
		} else {
			// The non-release path sets none of the fields above and leaves configuration to an
			// override of configureTestProtocols.
			configureTestProtocols();
		}
	}
	
	protected void configureTestProtocols() {}
	
}
