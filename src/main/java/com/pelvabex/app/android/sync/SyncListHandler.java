/*
 * Lists a record's contents under a query name made of the record path plus ":Sync", with caching
 * turned on only when the record's user directory is the session's working directory.
 */
package com.pelvabex.app.android.sync;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;

/**
 * List handler that uses a sync-specific query name
 */
class SyncListHandler extends SugarSyncListViewHandler {
	
	public SyncListHandler(BBRecord rec) {
		super(rec);
		setCacheQuery(SessionManager.getWorkingDirectory().equals(rec.getUserDirectory()));
	}

	@Override
	protected String getQueryName() {
		return rec.getPath() + ":Sync";
	}
}
