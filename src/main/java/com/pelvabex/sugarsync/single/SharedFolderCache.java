/*
 * Keeps a live list of folders that other users have shared with the current account, and tells
 * registered QueryResultListeners when one becomes visible or goes away. A connected broadcast
 * opens a cursor over received share info records. Each record sets a folder's notified and hidden
 * flags and, for a visible share, queues a per-owner UserQuery that fetches the folder records
 * themselves. Both cursors merge into the same path-keyed ShareInfo map under its lock. Entries
 * reach listeners as type 1 only while the share is not removed, is notified and is not hidden. A
 * logout broadcast closes the cursors and empties the maps.
 */
package com.pelvabex.sugarsync.single;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedFolderCache extends BroadcastReceiver implements ISharedFolderCache, CursorResultsListener {
	
	/**
	 * Description of share info
	 *
	 */
	private static class ShareInfo{
		/**
		 * Folder record from the owner's UserQuery; it is null until that query returns the
		 * folder, and it is set back to null when received share info removes the share.
		 */
		public BBFolderRecord folderRecord;
		/**
		 * Set to true when a UserQuery sees the folder before any share info does, so the folder
		 * stays invisible until received share info clears the flag.
		 */
		public boolean hidden;
		public boolean notified;
		public boolean removed;
		/**
		 * Cleared on every entry when startQuery replaces an existing cursor, and set again when
		 * either cursor reports the path; entries still false at the next completion are dropped
		 * by removeNotUpdatedInfos.
		 */
		public boolean updated;
	}
	
	
	/**
	 * Class for querry related to user
	 *
	 */
	private class UserQuery implements CursorResultsListener{
		
		/**
		 * Null means not started: startQuery opens the cursor only then, and cleanup nulls it so
		 * the query can be reopened.
		 */
		private Cursor folderCursor;
		/**
		 * Owner path of the form "/sc/" plus a user id; it is also part of the query name, so each
		 * owner gets a distinct cursor.
		 */
		private String userPath;
		
		public UserQuery(String userPath){
			this.userPath = userPath;
		}
		
		public void startQuery() {
			// Does nothing while a cursor is open; if building the query fails it logs and leaves
			// folderCursor null, so a later call can retry.
			if (folderCursor == null){
				QueryParser queryParser = new QueryParser();
				String[] specs = {
						"ScFolder.ScCollection.ScDatastoreObject [permset_map{'sharefolder_perms'}#[col_perms != 0u]][vm{*}#[vn == 'filefolder']]",
						"ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [permset_map{'sharefolder_perms'}#[col_perms != 0u]]"
						};
				
				Record queryRec;
				try {
					// The count 2 matches the two specs passed in, and the owner path is the query
					// root.
					queryRec = queryParser.createQuery(specs, 2, new UnsignedLong(295L), userPath);
				} catch (RecordException e) {
					root.logger.error("SharedFolderRefCache exception:", e);
					return;
				}
				folderCursor = root.serverRequestBridge.openQuery("show_all:shared_folder_list_" + userPath, queryRec, false);
				folderCursor.setResultsListener(this);
			}
		}
		
		public void cleanup(){
			if (folderCursor != null){
				folderCursor.close();
				folderCursor = null;
			}
		}

		/**
		 * Accept any cursor records
		 */
		public boolean acceptCursorEntry(Record record) {
			return true;
		}

		/**
		 * Process updates in user folder cursor
		 */
		public void updatesAvailable() {
			if (folderCursor != null){
				Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
				while (folderCursor.hasMoreRecords()){
			        Cursor.CursorEntry entry = folderCursor.getNextRecord();
					BBFolderRecord rec = (BBFolderRecord)BBRecord.getWrapperForRecord(entry.record);
					synchronized (shareInfo) {
						ShareInfo info = shareInfo.get(rec.getPath());
						// A folder seen here before any received share info gets hidden=true and
						// updated=true, so it stays out of provideExistingFolders and
						// isFolderAvailable but survives removeNotUpdatedInfos until its share
						// info arrives.
						if (info == null){
							info = new ShareInfo();
							info.hidden = true;
							info.updated = true;
							shareInfo.put(rec.getPath(), info);
						}
						// Any type other than 1 marks the share removed but leaves the last
						// folderRecord in place.
						if (entry.type == 1){
							info.folderRecord = rec;
						}else{
							info.removed = true;
						}
						// A type 1 entry is rewritten to type 9 when the share is hidden, removed
						// or not yet notified, so listeners do not receive it as an upsert; for
						// example, hidden=true with notified=true sends type 9.
						if (entry.type == 1 && (info.hidden || info.removed || !info.notified)){
							entry.type = 9;
						}
						updates.add(entry);
					}
				}
				// The whole pass goes out as one batch, even when empty, and this cursor's
				// completion is forwarded separately from the received share cursor's completion.
				fireQueryUpdates(updates);
				if (folderCursor.updatesComplete()){
					fireQueryComplete();
				}
			}
			
		}

		/**
		 * Process cursor errors
		 */
		public void error() {
			fireQueryError();
		}
		
	}// private class UserQuery implements CursorResultsListener
	

	private Single root;
	/**
	 * Copy-on-write, so the fire methods iterate a snapshot and a listener may be added or removed
	 * during a dispatch.
	 */
	private CopyOnWriteArrayList<QueryResultListener> listeners;
	/**
	 * Keyed by shared folder path; both cursors and the public queries touch it only inside
	 * synchronized (shareInfo).
	 */
	private HashMap<String, ShareInfo> shareInfo;
	/**
	 * One UserQuery per owner path, reused across restarts and closed on logout.
	 */
	private HashMap<String, UserQuery> userInfo;
	/**
	 * Owners queued during a pass of the received share cursor, restarted together once that
	 * cursor reports completion.
	 */
	private ArrayList<UserQuery> updatedQueries;

	private Cursor receivedShareCursor;
	
	
	/**
	 * Create cache of shared folders
	 * @param singletonDispatcher Singleton
	 */
	public SharedFolderCache(Single singletonDispatcher) {
		root = singletonDispatcher;
		listeners = new CopyOnWriteArrayList<QueryResultListener>();
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
		shareInfo = new HashMap<String, SharedFolderCache.ShareInfo>();
		userInfo = new HashMap<String, SharedFolderCache.UserQuery>();
		updatedQueries = new ArrayList<UserQuery>();
	}
	
	
	/**
	 * Process connected state
	 */
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("SugarSyncService.connected")){
			startQuery();
		}else if (intent.getAction().equals("SugarSyncService.logout")){
			cleanup();
		}
	} /*
	  * public void onReceive(Context context, Intent intent)
	  */
	

	/**
	 * Add query listener that interested on cursor updates
	 */
	public void addQueryListener(QueryResultListener listener){
		// A null or already added listener is ignored; a new one first gets the currently visible
		// folders, so it does not wait for the next cursor pass.
		if (listener != null){
			if (!listeners.contains(listener)){
				provideExistingFolders(listener);
				listeners.addIfAbsent(listener);
			}
		}
	}
	
	/**
	 * Remove query listener
	 */
	public void removeQueryListener(QueryResultListener listener){
		listeners.remove(listener);
	}

	/**
	 * Check is shared folder is available for current user
	 */
	public boolean isFolderAvailable(String folderPath) {
		boolean res = false;
		synchronized (shareInfo) {
			ShareInfo info = shareInfo.get(folderPath);
			if (info != null){
				// All three flags must agree for a folder to be available; unlike
				// provideExistingFolders, a folder record is not required.
				res = !info.removed && info.notified && !info.hidden;
			}
		}
		return res;
	}

	/**
	 * Accept any record from listened cursor
	 */
	public boolean acceptCursorEntry(Record record) {
		return true;
	}

	
	/**
	 * Accumulate and process cursor data
	 */
	public void updatesAvailable() {
		if (receivedShareCursor != null){
			while (receivedShareCursor.hasMoreRecords()){
				Cursor.CursorEntry entry = receivedShareCursor.getNextRecord();
				ReceivedShareInfoRecord refRecord = new ReceivedShareInfoRecord(entry.record);
				try {
					String folderPath = refRecord.getFolderPath();
					boolean notified = refRecord.isNotified(); 
					boolean hidden = refRecord.isHidded(); 
					
					// Records without a folder path are skipped, and a RecordException on one
					// record is logged without stopping the loop.
					if (folderPath != null){
						synchronized (shareInfo) {
							ShareInfo info = shareInfo.get(folderPath);
							if (info == null){
								info = new ShareInfo();
								shareInfo.put(folderPath, info);
							} 
							info.updated = true;
							if (entry.type == 1){
								info.removed = false;
								// Called before the flags are overwritten because it compares old
								// and new values; storing the flags first would make every change
								// look like no change.
								provideUpdatesAfterShareInfoChange(info, notified, hidden);
								info.notified = notified;
								info.hidden = hidden;
								// A visible share needs its owner's folder records, so that
								// owner's UserQuery is created if missing and queued; for example,
								// if getUserIdFromPath returns 42, the query runs for "/sc/42".
								if (notified && !hidden){
									String userPath = "/sc/" + Metadata.getUserIdFromPath(folderPath); 
									UserQuery query = userInfo.get(userPath);
									if (query == null){
										query = new UserQuery(userPath);
										userInfo.put(userPath, query);
									}
									// The contains check queues each owner once per pass, even
									// when several of its folders arrive.
									if (!updatedQueries.contains(query)){
										updatedQueries.add(query);
									}
								}
							}else{
								// Removal is signalled while the old folderRecord is still
								// present, and only then is the record dropped; the ShareInfo
								// itself stays in the map.
								info.removed = true;
								provideUpdatesAfterShareInfoChange(info, notified, hidden);
								info.folderRecord = null;
							}
						}// synchronized (shareInfo)
					}
				} catch (RecordException e) {
					root.logger.error("Fail to parse received share info:", e);
				}
			}// while (receivedShareCursor.hasMoreRecords()) 
			if (receivedShareCursor.updatesComplete()){
				if (!updatedQueries.isEmpty()){
					// The pending list is copied and cleared before the UI-thread task runs, so
					// owners queued afterwards wait for the next completion instead of landing in
					// a list being iterated.
					final ArrayList<UserQuery> queriesToRestart = new ArrayList<UserQuery>();
					queriesToRestart.addAll(updatedQueries);
					updatedQueries.clear();
					AndroidApp.runOnUi(new Runnable(){
						public void run() {
							for (UserQuery query: queriesToRestart) {
								// Calling cleanup first forces a fresh cursor, since startQuery
								// does nothing while one is open.
								query.cleanup();
								query.startQuery();
							}
						}
					});
				}
				// Runs only on completion, so every record of the new pass has had the chance to
				// set updated.
				removeNotUpdatedInfos();
				fireQueryComplete();
			}
		}
	} /*
	  * public void updatesAvailable()
	  */
	
	
	/**
	 * Process cursor errors
	 */
	public void error() {
		root.logger.error("Error while listen shared folder cache query");
		fireQueryError();
	}
	
	

	/**
	 * Provide all available shared folders directly to listener 
	 * @param listener Cursor listener
	 */
	private void provideExistingFolders(QueryResultListener listener) {
		// Only shares that are visible and already have a folder record are sent, and the listener
		// is called while the shareInfo lock is held.
		synchronized (shareInfo) {
			Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
			for (ShareInfo info: shareInfo.values()) {
				if (!info.removed && info.notified && !info.hidden && info.folderRecord != null){
					Cursor.CursorEntry entry = new Cursor.CursorEntry();
					entry.type = 1;
					entry.record = info.folderRecord.getRec();
					updates.add(entry);
				}
			}
			listener.updateAvailable(updates);
		}
	} /*
	  * private void provideExistingFolders(QueryResultListener listener)
	  */
	
	/**
	 * Remove info for folders that not updated
	 */
	private void removeNotUpdatedInfos() {
		// Each stale entry is marked removed first, so a listener gets type 9 for it if it had a
		// record. Paths are removed after the loop because removing from a HashMap while iterating
		// its keySet throws ConcurrentModificationException.
		synchronized (shareInfo) {
			ArrayList<String> pathsForRemove = new ArrayList<String>();
			ShareInfo info;
			for (String folderPath: shareInfo.keySet()) {
				info = shareInfo.get(folderPath);
				if (!info.updated){
					info.removed = true;
					provideUpdatesAfterShareInfoChange(info, info.notified, info.hidden);
					pathsForRemove.add(folderPath);
				}
			}
			for (String folderPath: pathsForRemove) {
				shareInfo.remove(folderPath);
			}
		}
	}
	
	
	/**
	 * Start query for shared folders
	 */
	private void startQuery() {
		// The first call opens the cursor; a later call, such as a second connect broadcast,
		// replaces it with a fresh one.
		if (receivedShareCursor == null){
			QueryParser queryParser = new QueryParser();
			String[] specs = {"ScReceivedShareInfo.ScDatastoreObject [permset{*}#[share_list_sharefolder_perms == 1u]]"};
			Record queryRec;
			try {
				// The count 1 matches the single spec, rooted at the bridge's working directory.
				queryRec = queryParser.createQuery(specs, 1, new UnsignedLong(295L), root.serverRequestBridge.getWorkingDirectory());
			} catch (RecordException e) {
				root.logger.error("SharedFolderRefCache exception:", e);
				return;
			}
			receivedShareCursor = root.serverRequestBridge.openQuery("sharedfolder_cache", queryRec, false);
			receivedShareCursor.setResultsListener(this);
			receivedShareCursor.disableCompleteWatchdog();
		} else {
			synchronized (shareInfo) {
				// Clearing updated on every entry lets removeNotUpdatedInfos drop the shares that
				// the new cursor no longer reports.
				for (String folderPath: shareInfo.keySet()) {
					shareInfo.get(folderPath).updated = false;
				}
			}
			
			final Cursor oldCursor = receivedShareCursor;
			// Detaching the listener keeps late results from the old cursor out of this cache; the
			// close itself runs on the UI thread after 1000 ms.
			oldCursor.setResultsListener(null);
			// Close the old cursor after a delay
			AndroidApp.runOnUiWithDelay(new Runnable(){
				public void run() {
					oldCursor.close();
				}
			}, 1000L);
			// Nulling the field makes the recursive call take the first branch, so the recursion
			// goes only one level deep.
			receivedShareCursor = null;
			
			startQuery();
		}
	} /*
	  * private void startQuery()
	  */
	
	
	/**
	 * Cleanup on logout
	 */
	private void cleanup() {
		// Acts only after a successful start; the owner queries are closed as well as the received
		// share cursor.
		if (receivedShareCursor != null){
			receivedShareCursor.close();
			receivedShareCursor = null;
			synchronized (shareInfo) {
				shareInfo.clear();
			}
			for (UserQuery query: userInfo.values()) {
				query.cleanup();
			}
			userInfo.clear();
		}
	}
	

	/**
	 * Generate and process updates for folder if we have something to tell
	 * @param folder Contains info about folder
	 * @param newNotified New notified value
	 * @param newHidden New hidden value
	 */
	private void provideUpdatesAfterShareInfoChange(ShareInfo folder, boolean newNotified, boolean newHidden) {
		// Emits only when visibility changes. With no record, nothing is sent; removed always
		// sends type 9; visible to hidden or unnotified sends type 9; hidden or unnotified to
		// visible sends type 1. For example, old hidden=true and notified=true with
		// newHidden=false and newNotified=true reaches the last branch and sends type 1, while
		// unchanged visibility sends nothing.
		if (folder.folderRecord != null){
			Cursor.CursorEntry entry = null; 
			if (folder.removed){
				entry = new Cursor.CursorEntry();
				entry.type = 9;
			}else if ((!folder.hidden && folder.notified) || !newNotified || newHidden){
				if (!folder.hidden && folder.notified && (newHidden || !newNotified)){
					entry = new Cursor.CursorEntry();
					entry.type = 9;
				}
			}else{
				entry = new Cursor.CursorEntry();
				entry.type = 1;
			}
			if (entry != null){
				entry.record = folder.folderRecord.getRec();
				Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
				updates.add(entry);
				fireQueryUpdates(updates);
			}
		}
	}

	
	/**
	 * Fire query error
	 */
	private void fireQueryError() {
		// Listeners are called directly on whatever thread invoked the fire method.
		for (QueryResultListener listener: listeners) {
			listener.queryError();
		}
	}

	/**
	 * Fire query updates
	 * @param updates Updates queue to send
	 */
	private void fireQueryUpdates(Vector<Cursor.CursorEntry> updates) {
		for (QueryResultListener listener: listeners) {
			listener.updateAvailable(updates);
		}
	}

	/**
	 * Fire query complete
	 */
	private void fireQueryComplete() {
		for (QueryResultListener listener: listeners) {
			listener.updatesComplete();
		}
	}
	

}// public class SharedFolderCache
