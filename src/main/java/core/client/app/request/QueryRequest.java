/*
 * Implements Request as a cursor listener: execute opens a QueryCursor with the subclass's query
 * and registers itself, after which onUpdatesAvailable or onQueryError are called. Both callbacks
 * are synchronized and share the done flag, so finish runs at most once through them. finish
 * closes the cursor and maps outcome 1 to onSuccess, 2 to onNoMatch and anything else to
 * onFailure.
 */
package core.client.app.request;

import app.config.AppSession;
import app.net.session.CursorListener;
import app.net.session.QueryCursor;
import app.tables.Record;

/**
 * A one-shot query. execute() runs createQuery() on the signed-in account; the first added result
 * that checkResult accepts reports onSuccess, complete results without one report onNoMatch, and a
 * query that cannot be built or fails reports onFailure. The query names items of the "filefolder"
 * membership under parentPath, relative to keyId (the account's base when null), with the display
 * name given to setName.
 */
public abstract class QueryRequest extends Request implements CursorListener {

	/**
	 * Subclasses read these fields in createQuery; only objectName has a default value.
	 */
	protected String objectName = "filefolder";
	protected String parentPath;
	protected String datastoreName;
	protected String keyId;
	private QueryCursor cursor;
	/**
	 * Set by finish and checked in both listener methods, so no second outcome is reported once
	 * the cursor has closed.
	 */
	private boolean done;

	protected QueryRequest(Callback callback) {
		super(callback);
	}

	public void setLocation(String keyId, String parentPath) {
		this.keyId = keyId;
		this.parentPath = parentPath;
	}

	public void setName(String name) {
		this.datastoreName = name;
	}

	protected abstract Record createQuery();

	protected abstract boolean checkResult(Record record);

	@Override
	public void execute() {
		Record query = createQuery();
		if (query == null) {
			// With no query, no cursor exists yet, so finish skips the close and reports failure
			// at once.
			finish(0);
			return;
		}
		cursor = AppSession.getInstance().getService().openCursor("", query);
		// cursor is assigned before the listener is attached, because the callbacks read that
		// field.
		cursor.setListener(this);
	}

	@Override
	public boolean accepts(Record record) {
		return true;
	}

	@Override
	public synchronized void onUpdatesAvailable() {
		while (!done && cursor.hasNext()) {
			QueryCursor.ChangeEntry entry = cursor.nextRecord();
			// Only entries of type 1 are offered to checkResult. The loop stops at the first
			// match, because finish sets done.
			if (entry.type == 1 && checkResult(entry.record)) {
				finish(1);
			}
		}
		// Reached only when no entry matched. If the cursor is not complete yet, the request waits
		// for the next update call.
		if (!done && cursor.isUpdatesComplete()) {
			finish(2);
		}
	}

	@Override
	public synchronized void onQueryError() {
		if (!done) {
			finish(0);
		}
	}

	private void finish(int outcome) {
		done = true;
		// cursor is null here only when createQuery returned null.
		if (cursor != null) {
			cursor.close();
		}
		if (outcome == 1) {
			callback.onSuccess(this);
		} else if (outcome == 2) {
			callback.onNoMatch(this);
		} else {
			callback.onFailure(this);
		}
	}
}
