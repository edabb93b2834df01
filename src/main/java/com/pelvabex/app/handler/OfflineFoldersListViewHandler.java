/*
 * Lists folders flagged mobile_offline anywhere in the working directory, capped at 2500, with
 * caching always on under a per-user name. The live query also requires rm to be false, while the
 * cached one omits that filter.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

//This class is responsible for displaying offline folders
public class OfflineFoldersListViewHandler extends SugarSyncListViewHandler {

	public OfflineFoldersListViewHandler(BBRecord rec) {
		super(rec);
	}
	
	protected boolean shouldCacheQuery() {
		return true;
	}

	/**
	 * The username is appended so the name differs for each user.
	 */
	protected String getQueryName() {
		return "offlinefolders" + SessionManager.getUsername();
	}
	
	protected Record getQueryRecord() throws RecordException {
		QueryParser queryParser = new QueryParser();
		
		String[] specs = new String[1];
		specs[0] = "ScFolder.ScCollection.ScDatastoreObject" + "[mobile_offline == true (false)]" +
				"[rm == false (true)]&max-results=2500";
		
		// Both variants use the session working directory and never userPath.
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()),
				SessionManager.getWorkingDirectory());
		return queryRec;
	}

	@Override
	protected Record getCachedQueryRecord() throws RecordException {
		QueryParser queryParser = new QueryParser();
		
		String[] specs = new String[1];
		specs[0] = "ScFolder.ScCollection.ScDatastoreObject" + "[mobile_offline == true (false)]" +
				"&max-results=2500";
		
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()),
				SessionManager.getWorkingDirectory());
		return queryRec;
	}

}
