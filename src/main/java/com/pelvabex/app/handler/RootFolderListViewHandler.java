/*
 * Lists root folders mapped as 'rootfolder' directly under the wrapped record's path, capped at
 * 2500, excluding two fixed per-user paths. The live and cached queries differ only in that the
 * live one requires rm to be false. Neither query uses userPath.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

//Lists the root folders under the given parent record

public class RootFolderListViewHandler extends SugarSyncListViewHandler {

	public RootFolderListViewHandler(BBRecord rec) {
		super(rec);
	}

	@Override
	protected Record getQueryRecord() throws RecordException {
		String parentPath = rec.getPath();
		
		long userID = SessionManager.getUserId();
		
		QueryParser queryParser = new QueryParser();
		
		String[] specs = new String[1];
		// With userID 42 and parent path P, this gives "... [p != '/sc/42/2'p][p !=
		// '/sc/42/3'p][vm{*}#[vn == 'rootfolder'][vp == 'P'p][rm == false
		// (true)]]&max-results=2500".
		specs[0] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" + " [p != '/sc/" + userID + "/2'p]" + 
				"[p != '/sc/" + userID + "/3'p]" +
				"[vm{*}#[vn == 'rootfolder']" +
				"[vp == '" + parentPath + "'p]" +
				"[rm == false (true)]]&max-results=2500";
		
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), 
				SessionManager.getWorkingDirectory());
		return queryRec;
	}

	@Override
	protected Record getCachedQueryRecord() throws RecordException {
		String parentPath = rec.getPath();
		
		long userID = SessionManager.getUserId();
		
		QueryParser queryParser = new QueryParser();
		
		String[] specs = new String[1];
		// Builds the same spec without the rm bracket, so root folders whose mapping is marked
		// removed can also match.
		specs[0] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" + " [p != '/sc/" + userID + "/2'p]" + 
				"[p != '/sc/" + userID + "/3'p]" +
				"[vm{*}#[vn == 'rootfolder']" +
				"[vp == '" + parentPath + "'p]]&max-results=2500";
		
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), 
				SessionManager.getWorkingDirectory());
		return queryRec;
	}

}
