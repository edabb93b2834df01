/*
 * Loads a folder listing through a query cursor from the session service and passes the results to
 * registered EventListeners. Loading starts only when the session calls onSessionResumed, so the
 * loader must first be registered through unregister(). A worker thread then picks the key,
 * chooses a cached or remote query, opens the cursor, and on each update drains the entries
 * through onItem into onLoaded. onLoaded forwards the batch and signals completion once the cursor
 * is finished and empty. Subclasses change the key, the queries, the caching rule and the
 * per-entry handling by overriding those methods.
 */
package app.folderlist;

import app.config.records.ChangeEvent;
import app.config.AppSession;
import app.log.Logger;
import app.net.session.AbstractMessageFilter;
import app.net.session.QueryCursor;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.util.Vector;

/**
 *   Loads folder list from the Datastore
 *    
 * 
 */
public class FolderLoader implements AppSession.SessionListener {

	/**
	 * Folder whose path gives the default key and the query filter. It is null in subclasses that
	 * build their own key and queries. getKey then returns "" and useCache returns false.
	 */
	protected ChangeEvent account;

	/**
	 * Assigned on the worker thread in onSessionResumed. cancel and onLoaded read it, so it is
	 * null until a load has begun.
	 */
	protected QueryCursor currentQuery;
	
	protected boolean active = true;
	
	/**
	 * Checked after the cursor opens, so a cancel that comes while the cursor is being opened
	 * still closes it.
	 */
	protected boolean cancelled = false;

	/**
	 * Holds EventListener instances and also serves as the lock for adding and notifying.
	 */
	protected Vector listeners;
	
	/**
	 * When set, it replaces the service base URL as the last buildQuery argument.
	 */
	protected String parentKey;
	
	public void addListener(EventListener listener) {
		synchronized(listeners) {
			// Adding the same listener twice has no effect.
			if(!listeners.contains(listener)) {
				listeners.addElement(listener);
			}
		}
	}

	@Override
	public FolderLoader clone() {
		// Only the account carries over. The copy is a plain FolderLoader with no listeners,
		// parentKey or subclass behaviour.
		return new FolderLoader(this.account);
	}

	public FolderLoader(ChangeEvent account) {	
		this.account = account;
		listeners = new Vector();
	}

	/**
	 * Stops delivery: it removes the loader from the session and closes any open cursor. The flag
	 * covers a cursor that is still being opened.
	 */
	public void cancel() {
		cancelled = true;
		AppSession.getInstance().removeListener(this);
		if(currentQuery != null) {
			currentQuery.close();
		}
	}

	protected void onItem(QueryCursor.ChangeEntry entry) {
	}
	
	protected void notifyCompleted() {
		// Listeners are called while the lock is held, so addListener from another thread waits
		// until the callbacks return.
		synchronized(listeners) {
			for(int i=0; i<listeners.size(); i++) {
				((EventListener)listeners.elementAt(i)).onCompleted();
			}		
		}
	}
	
	protected void notifyFailed() {
		synchronized(listeners) {
			for(int i=0; i<listeners.size(); i++) {
				((EventListener)listeners.elementAt(i)).onFailed();
			}		
		}
	}
	
	protected void notifyLoaded(Vector recs) {
		synchronized(listeners) {
			for(int i=0; i<listeners.size(); i++) {
				((EventListener)listeners.elementAt(i)).onLoaded(recs);
			}		
		}
	}
	
	@Override
	public void onSessionResumed() {
		// Opening the cursor can block, so it runs off the caller's thread.
		new Thread() {
			@Override
			public void run() {
				try {
					String key = getKey();
					Record query = chooseQuery(key);
					
				    // useCache() is passed as the policy, matching the choice chooseQuery made for
				    // the same key.
				    currentQuery = AppSession.getInstance().getService().
				    		openCursorWithPolicy(key, query, useCache()); 
					
					currentQuery.setListener(new AbstractMessageFilter(){
						@Override
						public void onUpdatesAvailable() {
							Vector rec = new Vector();

							// Each update is drained completely into one batch, and onItem sees
							// every entry before listeners do.
							while(currentQuery.hasNext()) {
								QueryCursor.ChangeEntry entry = currentQuery.nextRecord();
								FolderLoader.this.onItem(entry);
								rec.addElement(entry);
							}
							onLoaded(rec);
						}

						@Override
						public void onQueryError() {
							notifyFailed();
						}
					});
					
					if(cancelled) {
						currentQuery.close();
					}
				} catch(RecordException ex) {
					Logger.getInstance().error("SugarSyncListView exception:" , ex);
					// A RecordException while building the query or opening the cursor is reported
					// to listeners as a failure.
					notifyFailed();
				}	
			}
		}.start();
	}	


	
	protected Record chooseQuery(String key) {
		// The local query is used only when caching is allowed and the service already holds a
		// result under this key. Otherwise the remote query is used.
		if(useCache() && AppSession.getInstance().
				getService().isCached(key) ) {
			return buildLocalQuery();
		} else {
			return buildRemoteQuery();
			
		}
	}
	
	/**
	 * Query used when a cached result exists; it does not filter out removed items.
	 */
	protected Record buildLocalQuery() {
		// Needs a non-null account. It matches buildRemoteQuery except for the rm filter.
		String path = account.getPath();
		ByteTable reply = new ByteTable();

		String uriStr = "ScFileGroup.ScDatastoreObject [vm{*}#" +
				"[vn == 'filefolder'][vp == '"+path+"'p]]" + 
				"&orderby=last_modified&ascending=false&max-results=3500";

		String uriStr2 = "ScFolder.ScCollection.ScDatastoreObject[vm{*}#" +
				"[vn == 'filefolder'][vp == '"+path+"'p]]" + 
				"&max-results=1500";

		Record personalFolders = reply.buildQuery(new String[]{uriStr, uriStr2}, 2,
			new LongValue(getCacheDuration()), parentKey!=null? parentKey:AppSession.getBaseUrl());

		return personalFolders;
	}
	
	/**
	 * The notify mask of the list queries (com.pelvabex.net.Constants NOTIFY_*): UPDATE (1),
	 * REMOVE_OPEN (2), REMOVE_ALL (4) when caching, and FAIL_TEST_SPEC (256). Not EXCLUDE_LOCAL
	 * (32): the lists learn of the app's own new folders, renames and shortcuts only through their
	 * query.
	 */
	protected long getCacheDuration() {
		// The result is wrapped in a LongValue as the third buildQuery argument. A subclass's
		// useCache override also decides which of the two values it gets.
		if(useCache()) {
		    // 4*60+23 = 263 when caching, else 4*60+19 = 259.
		    return 4 * 60 + 23l;
		} 
		return 4 * 60 + 19l;
	}
	
	
	protected String getKey() {
		return account != null? account.getPath() : "";
	}
	
	/**
	 * This is the default implementation which covers only personal 
	 * folder and filegroup listing. 
	 */
	protected Record buildRemoteQuery() {
		// Needs a non-null account. Both parts add [rm == false (true)], unlike the local query.
		String path = account.getPath();
		ByteTable reply = new ByteTable();
		
		String uriStr = "ScFileGroup.ScDatastoreObject [vm{*}#" +
				"[vn == 'filefolder'][vp == '"+path+"'p]" + 
			   "[rm == false (true)]]" + 
				"&orderby=last_modified&ascending=false&max-results=3500";
		
		String uriStr2 = "ScFolder.ScCollection.ScDatastoreObject"
				+ "[vm{*}#" +
						"[vn == 'filefolder'][vp == '"+path+"'p]" + 
			   "[rm == false (true)]]" + 
					"&max-results=1500";
		
		Record personalFolders = reply.buildQuery(new String[]{uriStr, uriStr2}, 2,
			new LongValue(getCacheDuration()), parentKey!=null? parentKey:AppSession.getBaseUrl());

		return personalFolders;
	}
	
	
	public ChangeEvent getFolder() {
		return this.account;
	}

	
	protected void onLoaded(Vector recs) {
		notifyLoaded(recs);
		
		// Completion fires only when the cursor reports its updates complete and nothing is left
		// unread. A batch that arrives earlier only notifies onLoaded.
		if(currentQuery.isUpdatesComplete() && 
			currentQuery.hasNext() == false) {
			notifyCompleted();
		}
	}

	public void refresh() {
		// After cancel, the flag is cleared and the loader re-registered with the session, so the
		// next resume reloads from scratch.
		cancel();	
		
		cancelled = false;
		unregister();
	}

	public void setActive(boolean active) {
		this.active = active;	
	}

	protected boolean useCache() {
		// Caching needs both an account and the active flag. For example, setActive(false) forces
		// the remote query and the smaller getCacheDuration value.
		return (account != null && active);
	}
	
	
	public void unregister() {
		// Adds this loader as a session listener. refresh depends on this to start a new load.
		AppSession.getInstance().addListener(this);
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}
}
