/*
 * Queries the folders, root folders and file groups whose 'mappedobject' mapping points at the
 * wrapped record's path, each capped at 2500. The two folder specs also require a 'filefolder'
 * mapping that is not under one fixed per-user path. Caching is disabled in the constructor.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class MobileDeviceListHandler extends SugarSyncListViewHandler {

	public MobileDeviceListHandler(BBRecord rec) {
		super(rec);
		setCacheQuery(false);
	}

	/**
	 * The queryName argument is unused, so the same three specs are built every time.
	 */
	protected Record getAppropriateQuery(String queryName) throws RecordException {
		QueryParser parser = new QueryParser();
		String[] querySpecs = new String[3];
		String fileQuerySuffix = String.format("[vm{*}#%s]&max-results=2500", getMappedObjectVp());
		// With record path P, the file suffix is "[vm{*}#[vn == 'mappedobject'][vp == 'P'p][rm ==
		// false (true)]]&max-results=2500". The folder suffix inserts the filefolder bracket
		// before the limit.
		String folderQuerySuffix = String.format("[vm{*}#%s][vm{*}#%s]&max-results=2500", getMappedObjectVp(), getFileFolderVp());
		querySpecs[0] = "ScFolder.ScCollection.ScDatastoreObject" + folderQuerySuffix;
		querySpecs[1] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" + folderQuerySuffix;
		querySpecs[2] = "ScFileGroup.ScDatastoreObject" + fileQuerySuffix;
		Session session = SessionManager.getInstance().getSession();
		return parser.createQuery(querySpecs, querySpecs.length, new UnsignedLong(getQueryFlags()), session.getWorkingDirectory());
	}

	private String getMappedObjectVp() {
		return "[vn == 'mappedobject'][vp == '" + rec.getPath() + "'p][rm == false (true)]";
	}
	
	private String getFileFolderVp() {
		String recycleDsid = "/sc/" + SessionManager.getInstance().getSession().getUserId() + "/9";
		return "[vn == 'filefolder'][vp != '" + recycleDsid + "'p]" +
				"[rm == false (true)]"; 
	}
}
