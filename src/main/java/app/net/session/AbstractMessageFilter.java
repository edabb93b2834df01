/*
 * Base CursorListener whose accepts method returns true for every record unless a subclass
 * overrides it.
 */
package app.net.session;

import app.tables.Record;

public abstract class AbstractMessageFilter implements CursorListener {

	@Override
	public boolean accepts(Record rec) {
		return true;
	}
 
}
