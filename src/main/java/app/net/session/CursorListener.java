/*
 * Receives a cursor's record filter checks, update notices and query errors.
 */
package app.net.session;

import app.tables.Record;

public interface CursorListener
{
	boolean accepts(Record record);
	void onUpdatesAvailable();
	void onQueryError();
}
