/*
 * Lists folders whose 'sharefolder_perms' permission set has a nonzero col_perms, using two specs.
 * Ordinary folders also need a non-removed 'filefolder' mapping, while root folders have no
 * mapping test. Caching is off.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class SharedFolderListViewHandler extends SugarSyncListViewHandler {
	
	public SharedFolderListViewHandler(BBRecord rec) {
		super(rec);
	}
	
	protected boolean shouldCacheQuery() {
		return false;
	}
	
	protected String getQueryName() {
		// userPath is appended as it stands, so a null value gives "..._list_null".
		return "show_all:shared_folder" + "_list_" + userPath;
	}
	
	protected Record getQueryRecord() throws RecordException {
		QueryParser queryParser = new QueryParser();
		
		String[] specs = new String[2];
		specs[0] = "ScFolder.ScCollection.ScDatastoreObject" + 
				" [permset_map{'sharefolder_perms'}#[col_perms != 0u]]" +
				"[vm{*}#[vn == 'filefolder']" +
				"[rm == false (true)]]&max-results=2500";
		specs[1] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" + 
				" [permset_map{'sharefolder_perms'}#[col_perms != 0u]]" +
				"&max-results=2500";
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), 
				userPath == null ? SessionManager.getWorkingDirectory() : userPath);
		return queryRec;
	}

}
