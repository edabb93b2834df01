/*
 * Queries the file groups and folders mapped directly under the wrapped record's path, adding an
 * optional result limit and ordering to both specs. By default, update batches go to the inherited
 * handleUpdates. When constructed with returnResultsOnComplete, updates are instead merged into a
 * local Vector keyed by path, and completion fires once the cursor has delivered everything.
 * Setters must run before the query is built.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Vector;

public class CustomizableQueryHandler extends SugarSyncListViewHandler {
	
	/**
	 * The value -1 means unset and produces the limit 2500.
	 */
	private int maxResults = -1;
	
	private String orderByField = null;
	
	private boolean orderByAsc;
	
	private boolean returnResultsOnComplete;
	
	/**
	 * This is null unless returnResultsOnComplete was true. It holds at most one record per path,
	 * because every add is preceded by removal of that path.
	 */
	private Vector resultRecords;

	private boolean shouldCacheQuery;

	public CustomizableQueryHandler(BBRecord rec, boolean returnResultsOnComplete) {
		super(rec);
		this.returnResultsOnComplete = returnResultsOnComplete;
		if (returnResultsOnComplete) {
			resultRecords = new Vector();
		}
	}
	
	private String getMaxResultsQueryString() {
		// For example, setMaxResults(50) gives "&max-results=50", and an unset limit gives
		// "&max-results=2500".
		return "&max-results=" + (maxResults != -1 ? maxResults : 2500);
	}
	
	private String getOrderByString() {
		// With orderByField "tc" and orderByAsc false, this yields "&orderby=tc&ascending=false".
		// A null field adds nothing, and orderByAsc is then ignored.
		return orderByField == null ? "" : "&orderby=" + orderByField
						+ "&ascending=" + orderByAsc;
	}

	private String getAdditionalParamsString() {
		return getMaxResultsQueryString() + getOrderByString();
	}

	@Override
	protected Record getQueryRecord() throws RecordException {
		String parentPath = rec.getPath();
		QueryParser queryParser = new QueryParser();
		String[] specs =  new String[2];
		// Matches file groups whose 'filefolder' mapping points at parentPath, is not marked
		// removed, and that are present on the server. The second spec applies the same mapping
		// filter to folders.
		specs[0] = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder']"
				+ "[vp == '" + parentPath + "'p]"
				+ "[rm == false (true)]]"
				+ "[global_map{last_key}#[present_on_server : true]]"
				+ getAdditionalParamsString();
		specs[1] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder']"
				+ "[vp == '" + parentPath + "'p]"
				+ "[rm == false (true)]]"
				+ getAdditionalParamsString();
				return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), userPath == null ? SessionManager.getInstance().getSession().getWorkingDirectory() : userPath);
	}
	
	/**
	 * Builds the same two specs as getQueryRecord without the rm bracket.
	 */
	protected Record getCachedQueryRecord() throws RecordException {
		String parentPath = rec.getPath();
		QueryParser queryParser = new QueryParser();
		String[] specs =  new String[2];
		specs[0] = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder']"
				+ "[vp == '" + parentPath + "'p]]"
				+ "[global_map{last_key}#[present_on_server : true]]"
				+ getAdditionalParamsString();
		specs[1] = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder']"
				+ "[vp == '" + parentPath + "'p]]"
				+ getAdditionalParamsString();
				return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), userPath == null ? SessionManager.getInstance().getSession().getWorkingDirectory() : userPath);
	}
		
	protected void handleUpdates(Vector updates) {
		if(!returnResultsOnComplete) {
			super.handleUpdates(updates);
		} else {
			// Completion fires only once the cursor reports updates complete with no records left.
			updateResults(updates);
			if(cursor.updatesComplete() && !cursor.hasMoreRecords()) {
				fireQueryCompleted();
			}
		}
	}

	private void updateResults(Vector updates) {
		for (int i = 0; i < updates.size(); i++) {
			Cursor.CursorEntry entry = (Cursor.CursorEntry)updates.elementAt(i);
			BBRecord newRec = BBRecord.getWrapperForRecord(entry.record);
			
			// remove old record by path
			clearOldRecord(newRec);
			
			// Only type 1 entries are re-added. Any other type just deletes the record at that
			// path.
			if (entry.type == 1) {
				resultRecords.addElement(newRec);
			}
		}
	}

	private void clearOldRecord(BBRecord newRec) {
		for (int i = 0; i < resultRecords.size(); i++) {
			BBRecord existingRec = (BBRecord)resultRecords.elementAt(i);
			if (existingRec.getPath().equals(newRec.getPath())) {
				resultRecords.removeElementAt(i);
				return;
			}
		}
	}
	
	protected boolean shouldCacheQuery() {
		// Defaults to false. Caching happens only when it is enabled here and the inherited rule
		// also allows it.
		return shouldCacheQuery ? super.shouldCacheQuery() : false;
	}

	public Vector getResultRecords() {
		return resultRecords;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public void setOrderByField(String orderByField) {
		this.orderByField = orderByField;
	}
	
	public void setOrderByAsc(boolean orderByAsc) {
		this.orderByAsc = orderByAsc;
	}
	
	public void setShouldCacheQuery(boolean shouldCacheQuery) {
		this.shouldCacheQuery = shouldCacheQuery;
	}
}
