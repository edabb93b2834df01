/*
 * Lists the user's shortcuts by overriding the base list handler's query hooks. The query is named
 * after the user's shortcut path and is always cached. It searches both file groups and folders
 * tagged as shortcuts under that path.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class ShortcutsListViewHandler extends SugarSyncListViewHandler {
	public ShortcutsListViewHandler() {
		// No record is wrapped, so base helpers that read rec, such as folderIsShared or
		// setFolderOffline, fall back to their defaults or do nothing.
		super(null);
	}
	
	@Override
	protected String getQueryName() {
		return Metadata.getShortcutPath(Long.parseLong(AndroidApp.getUserId()))+":collection";
	}

	@Override
	protected boolean shouldCacheQuery() {
		// Replaces the base rule that needs a non-null rec, so getQueryFlags adds its caching bit
		// and getAppropriateQuery may take the cached branch.
		return true;
	}
	
	@Override
	protected Record getQueryRecord() throws RecordException {
		String[] queryText = new String[2];
		QueryParser parser = new QueryParser();

		String shortPath = Metadata.getShortcutPath(SessionManager.getUserId());
		queryText[0] = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'shortcut'][vp == '"+shortPath+"'p]][global_map{last_key}#[present_on_server : true]]&max-results="+MAX_QUERY_RESULTS;
		queryText[1] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'shortcut'][vp == '"+shortPath+"'p]]&max-results="+MAX_QUERY_RESULTS;

		// The working directory comes from the session, not from userPath as in the base class.
		return parser.createQuery(queryText, queryText.length, new UnsignedLong(getQueryFlags()), SessionManager.getInstance().getSession().getWorkingDirectory());
	}
	
	@Override
	protected Record getCachedQueryRecord() throws RecordException {
		return getQueryRecord();
	}
}
