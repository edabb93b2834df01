/*
 * Defines a cached list-view query over all contact records in the session's working directory.
 * The cache name is built from the current user id, so each user gets a separate cached query, and
 * the cached query record is rebuilt from the same spec as the live one.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class ContactListViewHandler extends SugarSyncListViewHandler
{
	public ContactListViewHandler()
	{
		super(null);
	}
	
	protected boolean shouldCacheQuery()
	{
		return true;
	}

	protected String getQueryName()
	{
		return "contacts/" + SessionManager.getUserId();
	}

	/**
	 * Create query  
	 */
	protected Record getQueryRecord() throws RecordException
	{
		QueryParser queryParser = new QueryParser();
		String[] specs = {
			"ScContact.ScDatastoreObject"
		};
		Record queryRec = queryParser.createQuery(specs,1,
			new UnsignedLong(getQueryFlags()),SessionManager.getInstance().getSession().getWorkingDirectory());
		
		return queryRec;
	}

	protected Record getCachedQueryRecord() throws RecordException
	{
		return getQueryRecord();
	}

}
