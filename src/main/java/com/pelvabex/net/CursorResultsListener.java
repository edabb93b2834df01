/*
 * Cursor uses acceptCursorEntry to filter uncached entries and calls the other two for new data
 * and query errors.
 */
package com.pelvabex.net;

import com.pelvabex.record.Record;

public interface CursorResultsListener {
	
	boolean acceptCursorEntry(Record r);
	void updatesAvailable();

	void error();
}
