/*
 * Lists the folders the user has shared with one contact by querying share list elements whose
 * recipient is the contact's user id or, when there is none, the contact's email. Each element
 * starts a FolderQuery that registers it in origins, reads the folder path from its
 * share_list_sharefolder_perms membership, fetches that folder and sends the fetched folder record
 * with the element's entry type. startQueryOnValidSession must resolve the id and email first,
 * since getQueryRecord reads them.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.ShareListElementRecord;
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
 * This class get all the folders shared with contact info records and return the folder 
 * objects.
 */
public class FoldersSharedWithContactHandler extends SugarSyncListViewHandler
{
	/**
	 * Set by startQueryOnValidSession; 4294967295L when the contact has no user id.
	 */
	private long userId;
	/**
	 * Read only when userId is 4294967295L.
	 */
	private String userEmail;
	private ArrayList<Object> origins;
	private boolean updateComplete;

	public FoldersSharedWithContactHandler(BBContactRecord rec)
	{
		super(rec);
		this.origins = new ArrayList<Object>();
		this.updateComplete = false;
	}
	
	protected Record getQueryRecord() throws RecordException
	{
		QueryParser queryParser = new QueryParser();
		String[] specs = new String[1];
		// For example a userId of 123 gives [recip_id == 123u]; otherwise the email is matched as
		// a quoted string.
		if( userId != 4294967295L && userId != -1)
		{
			specs[0]= "ScShareListElem.ScDatastoreObject[recip_id == " + userId + "u]";
		}
		else
		{
			specs[0]= "ScShareListElem.ScDatastoreObject[recip_email == '" + userEmail + "']";
		}

		Record queryRec = queryParser.createQuery(specs,1,new UnsignedLong(getQueryFlags()),
			SessionManager.getWorkingDirectory());
		
		return queryRec;
	}

	protected String getQueryName()
	{
		String queryName = "";
		if(rec != null)
		{
			queryName = "shared_folders_for_contact:" + rec;
		}
		
		return queryName;
	}
	
	public void startQueryOnValidSession()
	{
		try
		{
			ContactRecord contact = ((BBContactRecord) rec).getContactObject();
			UnsignedLong lId = contact.getUserId();
			this.userId = lId == null ? 4294967295L : lId.longValue();
			
			// The email is fetched only for contacts without an id, as the email branch of
			// getQueryRecord needs it.
			if(userId==4294967295L)
			{
				this.userEmail = contact.getEmailAddress();
			}
		}
		catch (RecordException e)
		{
			Logger.getInstance().error("FolderSharedWithContactHandler exception e:",e);
			fireQueryCompleted();
		}
		
		// With neither an id nor a non-empty email there is nothing to match, so the view
		// completes without querying.
		if(userId ==4294967295L && (this.userEmail==null || this.userEmail.length() == 0))
		{
			fireQueryCompleted();
		}
		else
		{			
			super.startQueryOnValidSession();
		}
	}

	protected boolean shouldCacheQuery()
	{
		return false;
	}

	protected void handleOneRecord(Cursor.CursorEntry entry)
	{
		// Cleared per record; handleUpdates sets it again, and the last lookup completes the query
		// only after that.
		this.updateComplete = false;
		new FolderQuery(entry);
	}

	protected void handleUpdates(Vector updates)
	{
		synchronized (origins)
		{
			// If every lookup already finished, completion fires here; otherwise the last
			// handleOrigin call fires it.
			this.updateComplete = true;
			if(cursor.updatesComplete() && !cursor.hasMoreRecords() && origins.size() == 0)
			{
				fireQueryCompleted();
			}
		}
	}
	
	private class FolderQuery extends BasicVolumeListener
	{
		private Object origin;
		private int type;
		private ShareListElementRecord sle;
		private String folderPath;
		
		public FolderQuery(Cursor.CursorEntry entry)
		{			
			this.origin = entry.record;
			
			synchronized (origins)
			{
				// Added before the request so an immediate callback finds and removes it.
				origins.add(origin);
			}
			
			this.type = entry.type;
			
			this.sle = new ShareListElementRecord(entry.record);
			
			try
			{
				// The path of the share_list_sharefolder_perms membership names the shared folder
				// to fetch.
				RefVectorMembershipRecord vmRec = sle.getRfmWithName("share_list_sharefolder_perms", false);
				if( vmRec != null )
				{
					this.folderPath = vmRec.getVMPath().toString();
				}
			} 
			catch (RecordException e)
			{
				Logger.getInstance().error("FoldersSharedWithContactHandler exception",e);
				handleOrigin();
				return;
			}
			
			// Without a share folder membership no request is made, and origin is released.
			if( this.folderPath != null )
			{
				// request the shared folder to get folder metadata.
				SessionManager.getInstance().getSession().requestObject(folderPath, this);
			}
			else
			{
				handleOrigin();
			}
		}
		public void sendError(long errorCode)
		{
			Logger.getInstance().error("FolderShareWithContactHandler, fail to get folder metadata for "+this.sle+", error ="+errorCode);
			// A failed fetch only releases the origin; the folder is left out of the view.
			handleOrigin();
		}
		
		public void sendGetObjectResponse(Record record)
		{
			// The fetched folder record replaces the share element in the view, while the
			// element's entry type is kept.
			fireFolderReadyUpdate(record);
		}
		
		private void fireFolderReadyUpdate(Record rec)
		{
			Cursor.CursorEntry entry = new Cursor.CursorEntry();
			entry.record = rec;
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
				origins.remove(this.origin);
				// The last finished folder lookup completes the query once handleUpdates has seen
				// the batch and the main cursor is done.
				if(origins.size() == 0 && updateComplete && cursor.updatesComplete() && !cursor.hasMoreRecords())
					fireQueryCompleted();
			}
		}
	}

}
