/*
 * Runs a datastore query for the children of a folder record and relays the results to registered
 * listeners. startQuery hands the handler to SessionManager. startQueryOnValidSession builds the
 * query through the overridable hooks (getQueryName, shouldCacheQuery, getQueryRecord,
 * getCachedQueryRecord) and opens a cursor on a new thread. Each batch the cursor reports is
 * drained and passed to listeners as updates, then as completion or error. The cursor and
 * cursorClosed fields are shared between the worker thread and callers of closeQuery.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Vector;

public class SugarSyncListViewHandler implements SessionManager.Query {
	/**
	 * Appended as max-results to every query text built here and in the shortcut subclass.
	 */
	public static final int MAX_QUERY_RESULTS = 2500;
	/**
	 * On its own this does not enable caching; shouldCacheQuery also needs rec to be non-null.
	 */
	protected boolean cacheQuery = true;
	protected BBRecord rec;
	protected Vector updateListeners;
	protected String userPath;
	protected Cursor cursor;
	
	/**
	 * Set by closeQuery so that a cursor the worker thread opens after the close is closed at
	 * once; reQuery clears it before restarting.
	 */
	protected boolean cursorClosed = false;
	
	public SugarSyncListViewHandler(BBRecord rec) {
		this.rec = rec;
		updateListeners = new Vector();
	}
	
	public void setCacheQuery(boolean cacheEnabled) {
		cacheQuery = cacheEnabled;
	}
	
	public void setRecord(BBRecord rec) {
		this.rec = rec;
	}

	/**
	 * Only rec is carried over; listeners, userPath and the cacheQuery setting start fresh.
	 */
	public SugarSyncListViewHandler clone() {
		return new SugarSyncListViewHandler(rec);
	}
	
	public String getUserPath() {
		return userPath;
	}
	
	public BBRecord getRec() {
		return rec;
	}

	/**
	 * False when rec is null or is not a folder record; otherwise the folder record works out the
	 * answer from its permissions.
	 */
	public boolean folderSharedReadOnly() {
		boolean result = false;
		if (rec != null) {
			if (rec instanceof BBFolderRecord) {
				BBFolderRecord folderRec = (BBFolderRecord) rec;
				result = folderRec.isShareReadOnly();
			}
		}
		return result;
	}
	
	public boolean folderIsShared() {
		boolean result = false;
		if (rec != null) {
			if (rec instanceof BBFolderRecord) {
				BBFolderRecord folderRec = (BBFolderRecord) rec;
				result = folderRec.isShared();
			}
		}
		return result;
	}

	/**
	 * Does nothing unless rec is a folder record; in that case the new offline setting is saved
	 * straight away.
	 */
	public void setFolderOffline(boolean isOffline) {
		if (rec != null)
			if (rec instanceof BBFolderRecord) {
				BBFolderRecord folderRec = (BBFolderRecord) rec;
				folderRec.setOfflineAccess(isOffline);
				folderRec.saveToDS();
			}
	}
	
	public void setUserPath(String userPath) {
		this.userPath = userPath;
	}
	
	/**
	 * A listener already in the list is not added a second time.
	 */
	public void addQueryListener(QueryResultListener listener) {
		synchronized(updateListeners) {
			if (!updateListeners.contains(listener)) {
				updateListeners.addElement(listener);
			}
		}
	}
	
	public void removeQueryListener(QueryResultListener listener) {
		synchronized(updateListeners) {
			updateListeners.removeElement(listener);
		}
	}
	
	/**
	 * Listeners are called in the order they were registered, while the listener lock is held.
	 */
	protected void fireQueryUpdated(Vector updates) {
		synchronized(updateListeners) {
			for (int i = 0; i < updateListeners.size(); ++i) {
				QueryResultListener qrl = (QueryResultListener) updateListeners.elementAt(i);
				qrl.updateAvailable(updates);
			}
		}
	}
	
	protected void fireQueryCompleted() {
		synchronized(updateListeners) {
			for (int i = 0; i < updateListeners.size(); ++i) {
				QueryResultListener qrl = (QueryResultListener) updateListeners.elementAt(i);
				qrl.updatesComplete();
			}
		}
	}
	
	protected void fireQueryError() {
		synchronized(updateListeners) {
			for (int i = 0; i < updateListeners.size(); ++i) {
				QueryResultListener qrl = (QueryResultListener) updateListeners.elementAt(i);
				qrl.queryError();
			}
		}
	}
	
	/**
	 * The cached variant is used only when caching is enabled and the session reports the query
	 * path as cached; otherwise the full query is built.
	 */
	protected Record getAppropriateQuery(String path) throws RecordException {
		Record queryRec;
		if (shouldCacheQuery() && SessionManager.getInstance().getSession().isQueryCached(path)) {
			queryRec = getCachedQueryRecord();
		} else {
			queryRec = getQueryRecord();
		}
		
		return queryRec;
	}
	
	/**
	 * Returns an empty name when no record is wrapped.
	 */
	protected String getQueryName() {
		String queryName = "";
		if (rec != null) {
				queryName = rec.getPath();
		}
		return queryName;
	}
	
	protected void handleOneRecord(Cursor.CursorEntry ce) {
		// DO NOTHING
	}
	
	/**
	 * Every batch goes to listeners; completion is signalled only once the cursor says updates are
	 * complete and no records are left to read.
	 */
	protected void handleUpdates(Vector updates) {
		
		fireQueryUpdated(updates);
		if (cursor.updatesComplete()) {
			if (!cursor.hasMoreRecords()) {
				fireQueryCompleted();
			}
		}
	}
	
	public void startQuery() {
		SessionManager.getInstance().requestQuery(this);
	}
	
	/**
	 * closeQuery leaves cursorClosed true, so the flag must be reset first, or the new cursor
	 * would be closed as soon as it opened.
	 */
	public void reQuery() {
		closeQuery();
		cursorClosed = false;
		startQuery();
	}

	/**
	 * The query is built and opened on a new thread, and the cursor field is assigned from that
	 * thread.
	 */
	public void startQueryOnValidSession() {
		Thread t = new Thread() {
			public void run() {
				try {
					String queryPath = getQueryName();
					Record queryRec = getAppropriateQuery(queryPath);
					cursor = SessionManager.getInstance().getSession().openQuery(queryPath, queryRec, shouldCacheQuery());
					
					cursor.setResultsListener(new AbstractCursorResultsListener() {
						
						public void error() {
							fireQueryError();
						}
						
						// Drains all records available now into one batch, passing each record to
						// handleOneRecord before it is added.
						public void updatesAvailable() {
							// assemble directory entries into updates		
							Vector updates = new Vector();

							while (cursor.hasMoreRecords()) {
								Cursor.CursorEntry ce = cursor.getNextRecord();
								handleOneRecord(ce);
								updates.addElement(ce);
							}
							handleUpdates(updates);
						}
					});
					
					// Covers a closeQuery that arrives while openQuery was still running: the
					// cursor just opened is closed here.
					if(cursorClosed)
						cursor.close();
				} catch (RecordException pe) {
					// A failure while building or opening the query is logged and reported to
					// listeners as queryError.
					Logger.getInstance().error("SugarSyncListView exception:" , pe);
					fireQueryError();
				}
			}
		};
		t.start();
	}
	
	/**
	 * Also withdraws the request from SessionManager; cursor is null if the query never opened.
	 */
	public void closeQuery() {
		cursorClosed = true;
		SessionManager.getInstance().unrequestQuery(this);
		if (cursor != null)
			cursor.close();
	}

	protected boolean shouldCacheQuery() {
		return (rec != null && cacheQuery);
	}
	
	/**
	 * Starts from 291 and adds bit 4 when caching, giving 295 for a cached query.
	 */
	protected long getQueryFlags() {
		long result = 291L;
		if (shouldCacheQuery()) {
			result |= 4L;
		}
		return result;
	}

	/**
	 * rec must be non-null. Builds two query texts, one for file groups and one for folders, whose
	 * parent path is rec's path. Both keep the rm clause, and the working directory is userPath
	 * when set, else the session's.
	 */
	protected Record getQueryRecord() throws RecordException {
		String[] queryText = new String[2];
		String fullQueryAttempt;
		QueryParser parser = new QueryParser();

		String parentPath = rec.getPath();
		fullQueryAttempt = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder'][vp == '"+parentPath+"'p][rm == false (true)]]";
		queryText[0] = fullQueryAttempt+"&max-results="+MAX_QUERY_RESULTS;
		queryText[1] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '"+parentPath+"'p][rm == false (true)]]&max-results="+MAX_QUERY_RESULTS;

		return parser.createQuery(queryText, queryText.length, new UnsignedLong(getQueryFlags()), userPath == null ? SessionManager.getWorkingDirectory() : userPath);
	}
	
	/**
	 * Same as getQueryRecord but without the rm clause in either query text.
	 */
	protected Record getCachedQueryRecord() throws RecordException {
		String[] queryText = new String[2];
		String fullQueryAttempt;
		QueryParser parser = new QueryParser();

		String parentPath = rec.getPath();
		fullQueryAttempt = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder'][vp == '"+parentPath+"'p]]";
		queryText[0] = fullQueryAttempt+"&max-results="+MAX_QUERY_RESULTS;
		queryText[1] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '"+parentPath+"'p]]&max-results="+MAX_QUERY_RESULTS;

		return parser.createQuery(queryText, queryText.length, new UnsignedLong(getQueryFlags()), userPath == null ? SessionManager.getWorkingDirectory() : userPath);
	}
}
