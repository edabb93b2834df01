/*
 * Lists gallery folders: folders with gallery children that are not hidden, not named 'Deleted
 * Files' and marked gallery_visible, newest tc first. The remote query keeps filefolder and
 * rootfolder entries outside the sync path that are not removed. The local query drops those path
 * and rm filters. With a chooser set, each added entry is recorded in resultCache and handed to
 * it. Otherwise every entry starts a one-image cover query and reaches listeners only from that
 * query's callback. pendingCount tracks open cover queries, and completion fires only once none is
 * pending and the main cursor is drained.
 */
package app.folderlist;

import app.config.records.ChangeEvent;
import app.config.AppSession;
import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.datastore.model.ReceivedShareInfo;
import app.log.Logger;
import app.net.session.AbstractMessageFilter;
import app.net.session.QueryCursor;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.app.android.search.ItemChooser;

import java.util.Hashtable;
import java.util.Vector;

public class GalleryListView extends FolderLoader implements ItemChooser.ChooserListener {
	
	/**
	 * Appended as max-results to every gallery query part.
	 */
	private int maxResults = 2500;

	/**
	 * setActive writes here instead of the inherited active, so this class's useCache rule
	 * replaces the base one.
	 */
	private boolean active2 = true; 
	
	/**
	 * When non-null, onItem records entries instead of loading covers, and unregister hooks the
	 * chooser instead of the session.
	 */
	private ItemChooser delegate = null;
	
	/**
	 * Number of cover queries opened and not yet finished, guarded by this object's lock.
	 */
	private int pendingCount;

	/**
	 * Created only in unregister when a chooser is set, and keyed by folder path.
	 */
	private Hashtable<String, Record> resultCache = null;

	public GalleryListView(ChangeEvent account) {
		super(account);
	}

	
	@Override
	protected Record buildLocalQuery() {
		ByteTable reply = new ByteTable();

		String uriStr = "ScFolder.ScCollection.ScDatastoreObject"
				+ "{haschildren: gallery} [hidden == false (true)]" + 
								"[dn != 'Deleted Files'][gallery_visible == true (true)]" + 
								"&orderby=tc&ascending=false&max-results="+maxResults;

		// Hint id passed with the query to buildQueryWithHints.
		String qid = "qhints_mysql_ref_vector";
		
		Record rec = reply.buildQueryWithHints(new String[]{uriStr}, 1,	new LongValue(getCacheDuration()), 
				parentKey!=null? parentKey:AppSession.getBaseUrl(), qid);

		return rec;
	}

	
	@Override
	protected String getKey() {
		// One cache key per user, independent of the account.
		return "gallery"+ AppSession.getUserId();
	}
	
	
	@Override
	protected Record buildRemoteQuery() {
		ByteTable reply = new ByteTable();
		
		// Folders whose vm entry points at the sync path are left out of both parts.
		String sug_path = ObjectFactory.getSyncPath(AppSession.getUserId());

		
		String uriStr = "ScFolder.ScCollection.ScDatastoreObject"
			+ "{haschildren: gallery} [hidden == false (true)]" + 
							"[dn != 'Deleted Files'][gallery_visible == true (true)]" + 
			                    "[vm{*}#[vn == 'filefolder'][vp != '"+sug_path+"'p]" + 
			                "[rm == false (true)]]" + 
			                "&orderby=tc&ascending=false&max-results="+maxResults;
		
		// Same filters as the first part, applied to rootfolder vm entries.
		String uriStr2 = "ScFolder.ScCollection.ScDatastoreObject"
			+ "{haschildren: gallery} [hidden == false (true)]" + 
							"[dn != 'Deleted Files'][gallery_visible == true (true)]" + 
		                    "[vm{*}#[vn == 'rootfolder'][vp != '"+sug_path+"'p]" + 
		                "[rm == false (true)]]" + 
		                "&orderby=tc&ascending=false&max-results="+maxResults;
		
		String qid = "qhints_mysql_ref_vector";
		
		Record rec = reply.buildQueryWithHints(new String[]{uriStr, uriStr2}, 2,
			new LongValue(getCacheDuration()), 
			  parentKey!=null? parentKey:AppSession.getInstance().getService().getBaseUrl(), qid);

		return rec;
	}
	
	
	
	// With a chooser set, added entries are tracked instead of requesting a cover image
	@Override
	protected void onItem(QueryCursor.ChangeEntry entry) {
		// Stays false unless the chooser path takes an added entry. Any other case falls through
		// to a cover query.
		boolean succeeded = false;
		Folder fol = new Folder(entry.record);
		
		if(delegate != null) {
			synchronized(resultCache) {
				String path = null;
				try {
					path = fol.getPath().toString();
				} catch (RecordException e) {
					Logger.getInstance().error("GalleryListViewHandler exception ", e);
				}
				if(path != null) {
					// The permission path handed to the chooser is built from the folder path and
					// the base URL.
					String link_perm = ReceivedShareInfo.defaultPermsPath(path, AppSession.getBaseUrl());
					
					// Track added entries but not deleted ones. 
					if(entry.type == 1) {
						// Type 1 entries are stored under their path, and any other type removes
						// the path from the cache.
						resultCache.put(path, entry.record);
						
						if(link_perm != null) {
							delegate.selectName(link_perm);
							notify();
						}
						succeeded = true;
					} else {
						resultCache.remove(path);
					}
				}
			}
		}
		
		// Entries not taken by the chooser, including all entries when there is no chooser, get a
		// cover lookup.
		if(succeeded == false) {
			loadCoverImage(fol, entry);
		}
	}
	
	
	private void loadCoverImage(final Folder folder, final QueryCursor.ChangeEntry entry) {
		// From the folder level get the first image record
		try {
			final Record imgQuery = buildCoverQuery(folder);
			// The count is raised before the cursor opens, so finishPending cannot report
			// completion while this query is outstanding.
			incrementPending();
			String embedQuery = 
				folder.getPath() + "#one_image";
			QueryCursor loader = AppSession.getInstance().getService().openCursor(embedQuery, imgQuery);
			
			final QueryCursor cursor = loader;
			
			// Wait for loading, then notify of results
			loader.setListener(new AbstractMessageFilter(){
				@Override
				public void onUpdatesAvailable() {
					// An added entry is forwarded only if its folder has an image. Any other entry
					// type is forwarded whether or not an image was found.
					if(cursor.hasNext() || entry.type != 1) {
						Vector recs = new Vector();
						recs.addElement(entry);
						notifyLoaded(recs);
					}
					
					// The pending count is released and the cursor closed only once this query has
					// delivered all its updates.
					if(cursor.isUpdatesComplete()) {
						finishPending(true);
						cursor.close();
					}
				}

				@Override
				public void onQueryError() {
					try {
						Logger.getInstance().error("Query error during get cover image for the folder:" + 
							folder.getPath());
					} catch (RecordException e) {
					}
					// A failed cover query also releases its pending count, so completion is not
					// held back.
					finishPending(true);
				}
			});
		} catch(RecordException ex) {
			Logger.getInstance().error("ImageExistenceQuery Exception", ex);
		}
	}
	
	private synchronized void incrementPending() {
		pendingCount++;
	}

	private synchronized void finishPending(boolean success) {
		// Only a finished cover query lowers the count, and false just re-checks. For example,
		// with two cover queries open and the main cursor drained, the first finish leaves 1 with
		// no completion, and the second reaches 0 and fires notifyCompleted.
		if(success) {
			pendingCount--;			
		}
		
		if(pendingCount <= 0) {
			if(currentQuery.isUpdatesComplete() && currentQuery.hasNext() == false) {
				Logger.getInstance().debug("Fire query completed");
				notifyCompleted();
			}
		}
	}


	/**
	 * notifyLoaded is not called here. Listeners receive entries only from cover-query callbacks,
	 * so chooser-tracked entries never reach them.
	 */
	@Override
	protected void onLoaded(Vector recs)  {
		// Only checks for completion; no pending cover query is released here
		finishPending(false);
	}
	
	@Override
	public void setActive(boolean active) {
		this.active2 = active;
	}
	
	@Override
	protected boolean useCache() {
		// Setting a parentKey turns caching off, even when active.
		return (active2 && parentKey == null);
	}

	/**
	 * Fetches at most one image file in the folder that is present on the server and not removed.
	 * It passes 3 instead of getCacheDuration.
	 */
	private Record buildCoverQuery(final Folder folder) throws RecordException {
		String path = folder.getPath().toString();
		
		ByteTable reply = new ByteTable();

		String uriStr = "ScImg.ScFileGroup.ScDatastoreObject[vm{*}#" +
		"[vn == 'filefolder'][vp == '"+path+"'p][rm == false (true)]]" + 
		"[global_map{last_key}#[present_on_server : true]]" + 
		"&max-results=1";

		Record rec = reply.buildQuery(new String[]{uriStr}, 1,
				new LongValue(3l), 
				AppSession.getInstance().getService().getBaseUrl());
		
		return rec;
	}

	@Override
	public void unregister() {
		 // With a chooser, the loader listens to it and starts a fresh result cache instead of
		 // registering with the session.
		 if(delegate != null) {
			 delegate.setListener(this);
			 resultCache = new Hashtable<String, Record>();
		 } else { 
			 super.unregister();
		 }
	}
}
