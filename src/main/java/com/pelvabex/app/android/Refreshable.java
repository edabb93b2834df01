/*
 * Declares a single refresh callback for implementing objects to run.
 */
package com.pelvabex.app.android;

public interface Refreshable {

	public void refresh();
	
}
