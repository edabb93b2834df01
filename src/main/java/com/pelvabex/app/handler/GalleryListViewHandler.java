/*
 * Lists gallery-visible folders, passing each one to the view only after a one-result image query
 * finds an image under it that is present on the server. Added folders without such an image are
 * never forwarded. When built with a share handler, added folders are also held back unless their
 * received-share path is known to that handler, and share changes later re-emit the stored folder
 * record. imageQueries counts pending image queries. Completion fires only when that count is zero
 * and the main cursor has finished.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.handler.ContactWithSharedFolderListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class to query folders for gallery. It uses ContactWithSharedFolderListViewHandler to determine 
 * if folder is shared.
 *
 */
public class GalleryListViewHandler extends SugarSyncListViewHandler implements
		ContactWithSharedFolderListViewHandler.Listener {
	
	private int maxResults = 2500;
	
	private boolean doCacheQuery = true;

	private ContactWithSharedFolderListViewHandler shareInfoHandler;

	/**
	 * Maps folder path to raw record for every added folder. It is null when no share handler was
	 * given, and every access locks the map itself.
	 */
	private Hashtable<String, Record> entries;
	
	/**
	 * Counts image queries started but not finished. It changes only through the synchronized
	 * startImageQuery and checkForComplete.
	 */
	private int imageQueries;
	
	public GalleryListViewHandler(BBRecord rec) {
		super(rec);
		shareInfoHandler = null;
		entries = null;
	}
	
	public GalleryListViewHandler(BBRecord rec, ContactWithSharedFolderListViewHandler handler) {
		super(rec);
		shareInfoHandler = handler;
		entries = new Hashtable<String, Record>();
		imageQueries = 0;
	}
	
	public void startQuery() {
		if (shareInfoHandler != null) {
			// Registered before super.startQuery() so the listener is in place when results
			// arrive.
			shareInfoHandler.setListener(this);
		}
		super.startQuery();
	}
	
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public void setCacheQuery(boolean cacheQuery) {
		doCacheQuery = cacheQuery;
	}
	
	protected boolean shouldCacheQuery() {
		// A query against a userPath is never cached.
		return doCacheQuery && userPath == null;
	}

	protected String getQueryName() {
		return "gallery" + SessionManager.getUsername();
	}
	
	protected void handleOneRecord(Cursor.CursorEntry entry) {
		// When set, the entry stays in entries but no image query runs, so the view never receives
		// it.
		boolean doNotUpdate = false;
		FolderRecord record = new FolderRecord(entry.record);
		//If shareInfoHandler exists, then we will filter gallery according to shareInforHandler
		if (shareInfoHandler != null) {
			synchronized (entries) {
				String path = null;
				try {
					path = record.getPath().toString();
				} catch (RecordException e) {
					Logger.getInstance().error("GalleryListViewHandler exception ", e);
				}
				// If reading the path failed, the entry skips share filtering and goes straight to
				// the image query.
				if (path != null) {
					String receiveSharePath = ReceivedShareInfoRecord.getDefaultSharePathFromFolderPath(path, SessionManager.getWorkingDirectory());
					if (entry.type == 1) {
						//Add the record to entries 
						entries.put(path, entry.record);
						// An added folder is held back when it has no received-share path or the
						// handler does not contain it. Removals always reach the image query so
						// the view can drop them.
						if (receiveSharePath == null || !shareInfoHandler.contains(receiveSharePath)) {
							doNotUpdate = true;
						}
					} else {
						//Remove the record from entries
						entries.remove(path);
					} 
				}
			}
		}
		if (!doNotUpdate) {
			startImageExistenceQuery(record, entry);
		}
	}
	
	protected void handleUpdates(Vector updates) {
		//We handled each record in the updates as they were pushed in
		checkForComplete(false);
	}
	
	private void startImageExistenceQuery(final FolderRecord record, final Cursor.CursorEntry entry) {
		// The counter is incremented before executeQuery so that checkForComplete cannot see zero
		// pending queries while this one is being set up. Each outcome below (error, completion or
		// RecordException) calls checkForComplete(true) to decrement it.
		startImageQuery();
		try {
			Record queryRec = getImageExistenceQuery(record);
			final Cursor imageCursor = SessionManager.getInstance().getSession().executeQuery(record.getPath() + "#one_image", queryRec);
			imageCursor.setResultsListener(new AbstractCursorResultsListener() {

				public void error() {
					try {
						Logger.getInstance().error("Query error during get cover image for the folder:" + record.getPath());
					} catch (RecordException e) {
						
					}
					checkForComplete(true);
				}
			
				public void updatesAvailable() {
					// Forwards the entry as a one-entry batch only if an image was found or the
					// entry is not an add.
					if (imageCursor.hasMoreRecords() || entry.type != 1) {
						//fire query updated if image is found
						Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
						updates.addElement(entry);
						fireQueryUpdated(updates);
					}
					if (imageCursor.updatesComplete()) {
						checkForComplete(true);
						imageCursor.close();
					}
				}
			});
		} catch (RecordException e) {
			Logger.getInstance().error("ImageExistenceQuery Exception", e);
			checkForComplete(true);
		}
	}

	private synchronized void startImageQuery() {
		imageQueries++;
	}
	
	private synchronized void checkForComplete(boolean endUserQuery) {
		if (endUserQuery) {
			//Image query for one folder is completed
			imageQueries--;
		} 
		
		// Example: two folders arrive, so the counter is 2. The main cursor finishes and
		// handleUpdates sees 2, so nothing fires. The first image query ends, leaving 1. The
		// second ends, leaving 0, and completion fires.
		if (imageQueries <=0 && cursor.updatesComplete() && !cursor.hasMoreRecords()) {
			Logger.getInstance().debug("Fire query completed");
			fireQueryCompleted();
		}
	}

	@Override
	protected Record getCachedQueryRecord() throws RecordException {
		QueryParser queryParser = new QueryParser();
		String[] specs = new String[1];
		// The cached variant is a single folder spec without the mapping filters, sorted newest
		// first by tc and capped at maxResults.
		specs[0] = "ScFolder.ScCollection.ScDatastoreObject{haschildren: gallery} [hidden"
		+" == false (true)]" + "[dn != " + "'" + "Deleted Files" + "'" + "]" +
		"[gallery_visible == true (true)]" +
		"&orderby=" + "tc" + "&ascending=" + false + "&max-results=" + maxResults;
		return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), userPath == null ? SessionManager.getWorkingDirectory(): userPath, "qhints_mysql_ref_vector");
	}

	protected Record getQueryRecord() throws RecordException {

		QueryParser queryParser = new QueryParser();
		String[] specs = new String[2];
		
		String delPath = Metadata.getDeletedFilesPath(SessionManager.getUserId());
		
		// Spec 0 matches folders mapped as 'filefolder' and spec 1 matches folders mapped as
		// 'rootfolder'. Both exclude mappings under delPath and share the hidden, name and
		// gallery_visible filters.
		specs[0] = "ScFolder.ScCollection.ScDatastoreObject{haschildren: gallery} [hidden"
		+" == false (true)]" + "[dn != " + "'" + "Deleted Files" + "'" + "]" +
		"[gallery_visible == true (true)]" +
		"[vm{*}#[vn == 'filefolder']" +
		"[vp != '" + delPath + "'p]" +
		"[rm == false (true)]]" + 
		"&orderby=" + "tc" + "&ascending=" + false + "&max-results=" + maxResults;
		
		specs[1] = "ScFolder.ScCollection.ScDatastoreObject{haschildren: gallery} [hidden"
		+" == false (true)]" + "[dn != " + "'" + "Deleted Files" + "'" + "]"
		+ "[gallery_visible == true (true)]" +
		"[vm{*}#[vn == 'rootfolder']" +
		"[vp != '" + delPath + "'p]" +
		"[rm == false (true)]]" + 
		"&orderby=" + "tc" + "&ascending=" + false + "&max-results=" + maxResults;
		
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()),
								userPath == null ? SessionManager.getInstance().getSession().getWorkingDirectory(): userPath,
								"qhints_mysql_ref_vector");
		return queryRec;
	}

	/* Construct an image existence query.
	 */
	private Record getImageExistenceQuery(FolderRecord rec) throws RecordException {
		
		String parentPath = rec.getPath().toString();
		QueryParser queryParser = new QueryParser();
		String[] specs = new String[1];
		
		// A limit of one result is enough, because only whether some server-present image exists
		// under parentPath matters.
		specs[0] = "ScImg.ScFileGroup.ScDatastoreObject" + "[vm{*}#[vn == 'filefolder']" +
					"[vp == '" + parentPath + "'p]" +
					"[rm == false (true)]]" + "[global_map{last_key}#" + 
					"[present_on_server : true]]&max-results=1";
		
		// Uses the fixed flag value 3 rather than getQueryFlags(), and always the session working
		// directory, ignoring userPath.
		Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(
				3L
				), SessionManager.getInstance().getSession().getWorkingDirectory());
		return queryRec;
	}

	public void onReceiveShareUpdate(int type, String shareInfoPath) {
		// Only folders already recorded in entries are re-emitted; share changes for unseen
		// folders are ignored. The lock covers just the lookup, and the view is notified outside
		// it.
		String path = ReceivedShareInfoRecord.extractPathFromInfoShareDefaultPath(shareInfoPath);
		Record relateRecord;
		//Find the related folder record for change in ReceiveShare Record
		synchronized (entries) {
			relateRecord = entries.get(path);
		}
		if (relateRecord != null) {
			Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
			Cursor.CursorEntry entry = new Cursor.CursorEntry();
			entry.type = type;
			entry.record = relateRecord;
			updates.add(entry);
			// Forwarded straight to the view; the record is not re-filtered.
			fireQueryUpdated(updates);
		}
	}
}
