package app.net.session;

import app.tables.Record;

/**
 * This service can be used to communicate with the backend
 */
public interface SyncService
{
	/**
	 * Allows to get updates to the objects which are on this path
	 */
	public QueryCursor openCursor(String path, Record query);
	
	/**
	 * Returns base server url
	 */
	public String getBaseUrl();
	
	/**
	 * Returns user id suffix.
	 */
	public String getUserId();
	
	/**
	 * listAll presumably widens results; openCursor covers the default policy.
	 */
	public QueryCursor openCursorWithPolicy(String path, Record query, boolean listAll);
	
	/**
	 * Returns latest backend server time.
	 */
	public long getServerTime();
	
	/**
	 * Loads file on specific path if possible.
	 */
	public void loadQuery(String path, ResultListener listener);
}
