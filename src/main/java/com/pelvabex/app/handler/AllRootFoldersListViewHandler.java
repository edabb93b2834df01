/*
 * Builds one query for all root-folder objects in the working directory, capped at 2500. Two
 * per-user paths are excluded unless the chained allow methods clear them before the query is
 * built. The live and cached queries are identical.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class AllRootFoldersListViewHandler extends SugarSyncListViewHandler {
	
	private boolean excludeMobilePhotos = true;
	private boolean excludeDeletedFiles = true;
	
	public AllRootFoldersListViewHandler() {
		super(null);
	}
	
	/**
	 * Returns this so calls can be chained; it only takes effect if called before the query record
	 * is built.
	 */
	public AllRootFoldersListViewHandler allowMobilePhotos() {
		excludeMobilePhotos = false;
		return this;
	}
	
	public AllRootFoldersListViewHandler allowDeletedFiles() {
		excludeDeletedFiles = false;
		return this;
	}

	@Override
	protected Record getQueryRecord() throws RecordException {
		long userID = SessionManager.getUserId();
		QueryParser queryParser = new QueryParser();
		String[] specs = new String[1];
		// With userID 42 and both flags set, the spec reads "...ScDatastoreObject [p !=
		// '/sc/42/3'p][p != '/sc/42/9'p]&max-results=2500". A cleared flag drops its bracket.
		specs[0] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" +
					(excludeMobilePhotos ? " [p != '/sc/" + userID + "/3'p]" : "") +
					(excludeDeletedFiles ? "[p != '/sc/" + userID + "/9'p]" : "") +
						"&max-results=" + 2500;
		return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), SessionManager.getWorkingDirectory());
	}

	@Override
	protected boolean shouldCacheQuery() {
		return true;
	}

	@Override
	protected Record getCachedQueryRecord() throws RecordException {
		return getQueryRecord();
	}
	
	@Override
	protected String getQueryName() {
		return "all_root_folder";
	}
}
