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
	 * Returns the base path of the user's objects, "/sc/" + user id.
	 */
	public String getBaseUrl();
	
	/**
	 * Returns the user name.
	 */
	public String getUsername();
	
	/**
	 * listAll presumably widens results; openCursor covers the default policy.
	 */
	public QueryCursor openCursorWithPolicy(String path, Record query, boolean listAll);
	
	/**
	 * Returns the user id.
	 */
	public long getUserId();
	
	/**
	 * Loads the object on the given path.
	 */
	public void loadQuery(String path, ResultListener listener);
}
