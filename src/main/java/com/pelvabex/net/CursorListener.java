/*
 * Callbacks for query progress: new results, an error, and completion.
 */
package com.pelvabex.net;

public interface CursorListener {
	
	void updatesAvailable();

	void error();

	void updatesDone();

}
