/*
 * Handles an incoming sync request on Android and decides whether a failed request should be
 * issued again. A folder record gets a recursive SettingsIndependentSyncManager; any other record
 * is synced on its own into the offline cache directory. shouldReissueRequest expects the
 * SyncManager returned by processSyncRequestImpl. It allows a retry only when the record's path is
 * not yet in the sync database, the sync was not stopped, the record is not permanently deleted,
 * and folder autosync cannot take over on a live data network.
 */
package com.pelvabex.app.android.sync;

import android.content.Context;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Constants;
import com.pelvabex.app.android.DBException;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.IncomingSyncRequestHandler;
import com.pelvabex.app.sync.SyncEntity;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.single.Single;

public class AndroidIncomingSyncRequestHandler extends IncomingSyncRequestHandler {

	@Override
	protected SyncEntity processSyncRequestImpl(BBRecord vmVal, int notifyType) {
		SyncManager sm;
		// Folders are downloaded recursively; startDownload(false) is used for folders here, while
		// checkOneElement in AutoSyncManager passes true for files.
		if ( vmVal.isFolder() ) {
			sm = new SettingsIndependentSyncManager(vmVal, notifyType);
			sm.setRecursiveDownload(true);
			sm.startDownload(false);
		} else {
			// The trailing slash makes the cache directory usable as a parent path prefix.
			sm = SyncUtil.syncStandaloneFile(vmVal, Constants.OFFLINE_CACHE_DIR + "/", 1);
		}
		return sm;
	}

	@Override
	protected boolean shouldReissueRequest(SyncEntity state) {
		boolean shouldReissue = true;
		// The cast relies on the state being the SyncManager produced by processSyncRequestImpl.
		SyncManager sm = (SyncManager)state;
		BBRecord vmRec = sm.getSyncingRecord();
		try {
			String vmPath = vmRec.getPath();

			// A non-null path means the record is already synced locally, so there is nothing to
			// retry.
			String filePath = DBManager.getInstance().queryForPath(vmPath);

			Context appContext = AndroidApp.getApplicationContext();
			if ( filePath != null ) {
				shouldReissue = false;
			} else 	if ( sm.isStopped() ) {
				shouldReissue = false;
				Logger.getInstance().debug("Sync of [" + vmPath + ", " + vmRec.toString() + "] " +
				"stopped explicitly. Not reissuing");
			} else if ( sm.isSyncRecordPermanentlyDeleted() ) {
				shouldReissue = false;
				Logger.getInstance().debug("Sync of [" + vmPath + ", " + vmRec.toString() + "] " +
				"cannot be executed, the file has been deleted permanently");					
			}
			else if (Single.single.getFileTransferUtil().dataNetworkAvailable() &&
					AutoSyncManager.isSyncTypeAllowed(appContext, "autosync_folders")) {
				shouldReissue = false;
				Logger.getInstance().debug("Sync of " + vmPath + " failed on " +
				"live connection and AutoSync allowed. Not reissuing");
			}
		} catch (DBException e) {
			// we don't do re-issues due to DBException
			shouldReissue = false;
			Logger.getInstance().error("Failed to read sync DB for " + vmRec);			
		} 
		return shouldReissue;
	}

}
