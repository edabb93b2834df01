/*
 * Queries the folders under a contact's /sc/<user id> tree whose sharefolder permissions are
 * non-zero, then checks each folder's received share info before showing it. Each result starts a
 * ReceivedShareQuery that registers the record in origins, requests the share info object, and
 * sends the folder on only if it is neither hidden nor unnotified; folders without a received
 * share path are dropped. Completion fires from handleUpdates or from the last finished lookup,
 * once origins is empty, handleUpdates has run and the main cursor has no more records.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.Vector;

/**
 * This class get all the folders shared by contact info records and return the folder 
 * objects.
 */
public class FoldersSharedByContactHandler extends SugarSyncListViewHandler
{
	/**
	 * User id of the contact; 4294967295L is used when the id is missing or cannot be read, and
	 * startQuery skips the query for it.
	 */
	private long contactId;
	/**
	 * Records whose share info lookup is still pending; also the lock for completion checks.
	 */
	private ArrayList<Object> origins;
	private boolean updateComplete;
	
	/**
	 * Constructor.
	 * 
	 * @param rec record to initialize by.
	 */
	public FoldersSharedByContactHandler(BBContactRecord rec)
	{
		super(rec);
		this.origins = new ArrayList<Object>();
		this.updateComplete = false;
		try
		{
			UnsignedLong lId = rec.getContactObject().getUserId();
			this.contactId = lId == null ? 4294967295L : lId.longValue();
		}
		catch (RecordException e)
		{
			Logger.getInstance().error("FolderSharedByContactHandler exception:",e);
			this.contactId = 4294967295L;
		}
	}
	
	public void startQuery()
	{
		// Neither value reaches the server; the view completes at once with no entries.
		if( contactId == -1 || contactId == 4294967295L)
		{
			// Invalid contact id, nothing to query.
			this.fireQueryCompleted();
		}
		else
		{
			super.startQuery();
		}
	}

	protected Record getQueryRecord() throws RecordException
	{
		QueryParser queryParser = new QueryParser();
		// Request folders whose share permissions are non-zero.
		String[] specs = {
			"ScFolder.ScCollection.ScDatastoreObject [permset_map{'sharefolder_perms'}#[col_perms != 0u]]&max-results=2500"
		};
		// Scoped to the contact's own tree, so a user id of 123 queries /sc/123, capped at 2500
		// results by the spec.
		Record queryRec = queryParser.createQuery(specs,1,new UnsignedLong(getQueryFlags()),"/sc/" + contactId);
		
		return queryRec;
	}

	protected String getQueryName()
	{
		String queryName = "";
		if( rec != null )
		{
			queryName = "show_all:shared_folders_by_contact:" + rec;
		}
		
		return queryName;
	}

	protected boolean shouldCacheQuery()
	{
		return false;
	}

	protected void handleOneRecord(Cursor.CursorEntry entry)
	{
		// Cleared while a batch is handled; handleOrigin needs it set again by handleUpdates, so a
		// lookup that ends early cannot complete the query before the batch is seen.
		this.updateComplete = false;
		new ReceivedShareQuery(entry);
	}

	protected void handleUpdates(Vector updates)
	{
		synchronized (origins)
		{
			this.updateComplete = true;
			if(cursor.updatesComplete() && !cursor.hasMoreRecords() && origins.size() == 0)
			{
				fireQueryCompleted();
			}
		}
	}
	
	private class ReceivedShareQuery extends BasicVolumeListener
	{
		private Record origin;
		private int type;
		private String receiveSharePath;

		public ReceivedShareQuery(Cursor.CursorEntry entry)
		{			
			this.origin = entry.record;
			
			synchronized (origins)
			{
				// Registered before any request so the pending lookup is counted even if its
				// callback arrives at once.
				origins.add(this.origin);
			}
			
			this.type = entry.type;
			
			try
			{
				String path = new DatastoreObjectRecord(origin).getPath().toString();
				receiveSharePath = ReceivedShareInfoRecord.getReceiveSharePathFromFolderPath(path, SessionManager.getWorkingDirectory());
				
				// Without a received-share path there is no lookup, so origin is released here.
				if( receiveSharePath == null ) 
				{
					handleOrigin();
					return; 
				}
			}
			catch (RecordException e)
			{
				Logger.getInstance().error("FoldersSharedByContactHandler exception",e);
				handleOrigin();
				return;
			}
			// request the shared folder to get share info record to decide if folder is hidded or \ and notified or not.
			SessionManager.getInstance().getSession().requestObject(receiveSharePath, this);
			
		}
		public void sendError(long errorCode)
		{
			Logger.getInstance().error("FolderShareByContactHandler, fail to get folder metadata for "+this.origin+", error ="+errorCode);
			handleOrigin();
		}
		
		public void sendGetObjectResponse(Record record)
		{
			
			// The response is read as share info at receiveSharePath, not as the folder itself;
			// the folder sent on is the original origin record.
			ReceivedShareInfoRecord rs = new ReceivedShareInfoRecord(record);
			
			// Don't display folders that are hidden or not notified.
			if(rs.isHidded() || !rs.isNotified()){
				handleOrigin();
			}
			else
			{
				fireFolderReadyUpdate();
			}
				
		}
		
		private void fireFolderReadyUpdate()
		{
			Cursor.CursorEntry entry = new Cursor.CursorEntry();
			entry.record = this.origin;
			entry.type = this.type;
			
			Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
			updates.addElement(entry);
			fireQueryUpdated(updates);
			
			handleOrigin();
		}
		
		private void handleOrigin()
		{
			synchronized (origins)
			{
				// Each exit of a lookup, whether shown, skipped or failed, ends here and removes
				// its origin.
				origins.remove(this.origin);
				if(origins.size() == 0 && updateComplete && cursor.updatesComplete() && !cursor.hasMoreRecords())
					fireQueryCompleted();
			}
		}
	}
}
