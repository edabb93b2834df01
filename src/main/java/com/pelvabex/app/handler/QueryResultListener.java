package com.pelvabex.app.handler;

import java.util.Vector;

/**
 * This class is to define a listener interface for getting vector of updates.
 * These updates (records) contain the results of query.
 */
public interface QueryResultListener {

	/**
	 * Called when query error occurs.
	 */
	public void queryError();

	/**
	 * Called each time when get updated records vector.
	 * 
	 * @param updates - updated vector of records (contains results of query)
	 */
	public void updateAvailable(Vector updates);
	
	/**
	 * Called when all of query updates are transferred.
	 */
	public void updatesComplete();
}
