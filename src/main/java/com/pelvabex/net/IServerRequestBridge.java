/*
 * Requests objects, queries and identity details, with results delivered to VolumeListener
 * callbacks or returned as a Cursor.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.record.Record;

public interface IServerRequestBridge {
	
	String getUsername();

	String getWorkingDirectory();

	void requestObject(String path, VolumeListener handler);

	void removeObject(String path, VolumeListener handler);

	void saveObject(ThreadSafeRecord record, VolumeListener handler);

	/**
	 * Returns a Cursor for the named query; isQueryCached is keyed by a query name.
	 */
	Cursor openQuery(String name, Record queryRecord, boolean handler);

	boolean isQueryCached(String queryName);

	Cursor executeQuery(String name, Record queryRecord);

	long getUserId();
	
	

}
