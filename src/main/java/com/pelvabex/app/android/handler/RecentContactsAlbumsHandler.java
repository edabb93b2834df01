package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The Class RecentContactsAlbumsHandler.
 */
public class RecentContactsAlbumsHandler  extends SugarSyncListViewHandler {

	/**
	 * The shareAlbumFolderMap. (Cache between shareInfo and folder records); 
	 */
	private HashMap<ReceivedShareInfoRecord,BBRecord> shareAlbumFolderMap = new HashMap<ReceivedShareInfoRecord,BBRecord>();
	
	/**
	 * The number of objects needs to be retrieved in current iteration.
	 */
	private int numObjectsForRetrive = 0;

	/**
	 * Instantiates a new recent contacts pictures handler.
	 * 
	 * @param rec the share folder record
	 */
	public RecentContactsAlbumsHandler(BBRecord rec) {
		// The record passed here is the share folder record; it is handed to the base handler as
		// is.
		super(rec);
	}

	/**
	 * Gets the file folder folder dsid from share folder record.
	 * @param rec the share folder record
	 * @return the folder id
	 */
	private String getFolderIdFromShareInfo(ReceivedShareInfoRecord rec) {
		String dsid = null;
		try {
			/* 
			 * ScReceivedShareInfo.ScDatastoreObject.vm_list:{
				-- ScVectorMembership
				-- ScVectorMembership.vm_name:"share_recv_info"
				-- ScVectorMembership.vm_path:"<folder-dsid>"
			}			 */
			
			VectorMembershipMapRecord vmMap = rec.getVectorMembershipWrapper();
			// The first membership named "share_recv_info" that has a path gives the folder id. If
			// there is none, or reading the record throws, the result is null.
			for(VectorMembershipMapRecord.Iterator i = vmMap.iterator(); i.hasNext();) {
				
				RefVectorMembershipRecord refV = i.next();
				if (refV != null && refV.getVMName().equals("share_recv_info")) {
					Path dsidPath = refV.getVMPath();
					if (dsidPath != null) {
							dsid = dsidPath.toString();
							break;
					}
				}
			}
		} catch (NoSuchElementException e) {
		} catch (RecordException e) {
		}
		return dsid;
	}
	
	/**
	 * Register the shared folder in the shareAlbumFolderMap.
	 * (will be fully initialized after the respond with the folders complete query).
	 * @param entry the entry
	 */
	@Override
	protected void handleOneRecord(Cursor.CursorEntry entry) {
		// Only type 1 counts as an add or update; every other entry type is handled as a delete.
		boolean update = (entry.type == 1);

		// The entry is cleared first, so an update replaces the old mapping instead of leaving two
		// keys for one folder.
		ReceivedShareInfoRecord shareInfo = new ReceivedShareInfoRecord(entry.record);
		// Drop any earlier entry for the same folder; for a delete event its removal is notified.
		clearExisting(shareInfo, update);
		
		if (update) {
			// Each share added here needs one fetch result (or one skip) before fireQueryCompleted
			// can fire from oneObjectProccessed.
			numObjectsForRetrive++;
			// A null value marks a share whose folder is still to be fetched. queryForFolders only
			// requests keys that still have a null value.
			shareAlbumFolderMap.put(shareInfo, null);
		}
	}
	
	/**
	 * When the updates handled completes, and the cursor has no more records. 
	 * Query all the folder records matched for the received shares
	 * @param updates
	 */
	@Override
	protected void handleUpdates(Vector updates) {
		// The folders are queried only once the cursor has delivered everything, so the pending
		// count is final before any fetch starts.
		if (cursor.updatesComplete() && !cursor.hasMoreRecords()) {
			queryForFolders();
		}
	}

	/**
	 * If folder already exists in the shareAlbumFolderMap. clear it.
	 * The folder will be re-added once its fully retrieved.
	 * If the received event is delete, then the parent is notified after the removal is done.
	 * @param record the folder share record 
	 * @param update flag if update check if exists.
	 */
	private void clearExisting(ReceivedShareInfoRecord record, boolean update) {
		String folderID = getFolderIdFromShareInfo(record);
		// A share with no folder id can match nothing, so nothing is removed or notified.
		if (folderID != null) {			//Check if folder is already created in the hash map,
			/* go over all keys and search for the folder id. */
			for(Iterator<ReceivedShareInfoRecord> keys = shareAlbumFolderMap.keySet().iterator(); keys.hasNext();) {
				ReceivedShareInfoRecord mapRecord = keys.next();
				if (folderID.equals(getFolderIdFromShareInfo(mapRecord))) {
					if (!update) {				// for delete event notify.. Its removed from the list.. 
						// The value sent is the stored folder. It is null if the folder had not
						// been fetched yet.
						fireQueryUpdated(shareAlbumFolderMap.get(mapRecord), true);
					}
					// remove...
					shareAlbumFolderMap.remove(mapRecord);
					// The map was changed directly rather than through the iterator, so the loop
					// has to stop here; calling next() again would throw
					// ConcurrentModificationException.
					break;
				}
			}
		}
	}

	/**
	 * The Class UpdateInfo. Used internally for fireQueryUpdated.
	 */
	public class UpdateInfo {
		
		/** The updated folder. */
		public BBRecord updatedFolder;
		
		/** The deleted. */
		public boolean deleted;
	}
	
	/**
	 * Helper method that wraps the record in an UpdateInfo and notifies the update.
	 * @param updateRecord the record
	 * @param deleted delete flag.
	 */
	private void fireQueryUpdated(BBRecord updateRecord, boolean deleted) {
		UpdateInfo info = new UpdateInfo();
		info.updatedFolder = updateRecord;
		info.deleted= deleted;
		
		Vector<UpdateInfo> result = new Vector<UpdateInfo>();
		result.add(info);
		
		fireQueryUpdated(result);
	}

	/**
	 * Query for folders that are still not retrieved.
	 * If no objects were found, still call fireQueryCompleted.
	 */
	private void queryForFolders() {
		// Every key still without a value is requested below, so each one is counted once here.
		numObjectsForRetrive = 0;
		for(ReceivedShareInfoRecord key : shareAlbumFolderMap.keySet()) {
			if (shareAlbumFolderMap.get(key) == null) {
				numObjectsForRetrive++;
			}
		}
		for(ReceivedShareInfoRecord key : shareAlbumFolderMap.keySet()) {
			if (shareAlbumFolderMap.get(key) == null) {			//There is no value in the hash map.
				String folderID = getFolderIdFromShareInfo(key);
				if (folderID != null) {
					retriveFolder(folderID, key);
				} else {
					// A share with no folder id is counted as done, so the pending count can still
					// reach zero.
					oneObjectProccessed();
				}
			}
		}
		// The count is zero when nothing was added, for example when only deletes arrived. The
		// query must still complete.
		if (numObjectsForRetrive == 0) {// We check it for query that pictures were delete...
			fireQueryCompleted();
		}
	}

	/**
	 * Starts getObject on folderID, adds the folder to the map.
	 * On update complete ensure this hashmap contains a folder for this entry.
	 * @param folderID the folder to be fetched
	 * @param sharedAlbum the share info, will be used as key.
	 */
	private void retriveFolder(final String folderID, final ReceivedShareInfoRecord sharedAlbum) {
		SessionManager.getInstance().getSession().requestObject(folderID, new BasicVolumeListener() {
			
			@Override
			public void sendGetObjectResponse(Record rec) {
				proccessOneFolder(rec, sharedAlbum);
				// Success and error both decrement the count once. This way each requested folder
				// is counted exactly once.
				oneObjectProccessed();
			}
	
			@Override
			public void sendError(long errorCode) {
				// A failed fetch leaves the key's value null, so that folder is not reported.
				oneObjectProccessed();
			}
		});
	}

	/**
	 * Called on one object returned. 
	 * When the numObjectsForRetrive is 0 fire query complete.
	 */
	private void oneObjectProccessed() {
		// Completion fires only on the step that reaches zero.
		numObjectsForRetrive--;
		if (numObjectsForRetrive == 0) {
			fireQueryCompleted();
		}
	}

	/**
	 * Handle one folder that was returned from the server.
	 * Set the value in the hash map to the BBRecord returned.
	 * If it is a folder, fire query updated with it.
	 * The UI will notify parent that this folder was added.
	 * @param folderRecord the folder record
	 * @param sharedAlbum to be used as the key
	 */
	private void proccessOneFolder(Record folderRecord, ReceivedShareInfoRecord sharedAlbum) {
		BBRecord bbr = BBRecord.getWrapperForRecord(folderRecord);
		shareAlbumFolderMap.put(sharedAlbum, bbr);
		// Records that are not folders are stored but never reported to the list.
		if( bbr instanceof BBFolderRecord) {
			try {
				((BBFolderRecord)bbr).setSharedReceiveTime(sharedAlbum.getReceivedTime());
				// Call query updated for EACH folder that was notified as received....
				fireQueryUpdated(bbr, false);
			} catch (RecordException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This handler automatically updates its cursor and therefore, should not be cached
	 * @see com.pelvabex.app.handler.SugarSyncListViewHandler#shouldCacheQuery()
	 */
	@Override
	protected boolean shouldCacheQuery() {
		// The cursor keeps itself updated, so a cached copy of the results would go stale.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.pelvabex.app.handler.SugarSyncListViewHandler#getQueryRecord()
	 */
	@Override
	protected Record getQueryRecord() throws RecordException {
		QueryParser queryParser = new QueryParser();
		// Only received shares that are not hidden, are notified, and have the gallery flag set
		// are queried.
		final String[] specs = new String[] {"ScReceivedShareInfo.ScDatastoreObject [hidden == false][notified == true][permset{*}#[gallery == 1u]]"};
		return queryParser.createQuery(specs, 1, new UnsignedLong(getQueryFlags()), SessionManager.getWorkingDirectory());
	}
}
