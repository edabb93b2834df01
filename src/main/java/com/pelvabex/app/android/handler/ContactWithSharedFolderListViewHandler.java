/*
 * Lists received share entries for notified shared folders and, for each distinct sharing user,
 * runs a second query for that user's contact record and feeds it into the same view.
 * handleOneRecord tracks share paths in entries, reports a per-user count change to the counter
 * listener, notifies the share listener, and starts one contact query per user id. A synchronized
 * userQueries counter tracks outstanding contact queries, and completion fires only when it
 * reaches zero and the main cursor has no more records.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ContactWithSharedFolderListViewHandler extends SugarSyncListViewHandler
{
	private CounterListener cListener;
	private Listener listener;
	/**
	 * User ids whose contact query has been started in the current run; keeps a user with several
	 * shares from getting several contact queries.
	 */
	private Vector<String> processedIDs = new Vector<String>();
	/**
	 * Contact queries started but not yet finished or failed; guarded by this object's monitor.
	 */
	private int userQueries = 0;
	/**
	 * Share info paths currently present; also the lock for listener changes and record handling.
	 */
	private Hashtable<String, Boolean> entries;
	/**
	 * When <code>CounterListener</code> receives counter update it is the same as <code>handleUpdates</code>, but update is per contact.
	 * The counter is the number of received shred info entries that is represent shared folder.
	 */
	public interface CounterListener
	{
		public void onCounterUpdate(String uid, int counter);
	}
	
	public interface Listener
	{
		public void onReceiveShareUpdate(int type, String shareInfoPath);
	}

	public ContactWithSharedFolderListViewHandler(BBRecord rec)
	{
		super(rec);
		this.entries = new Hashtable<String, Boolean>();
	}

	public void setListener(Listener listener)
	{
		synchronized (entries) {
			this.listener = listener;			
		}
	}

	public void setCounterListener(CounterListener cListener)
	{
		this.cListener = cListener;
	}
	
	/**
	 * Create contact query for a specific contact user id.
	 * 
	 * @param userID the contact user id to query.
	 * @return the built query record.
	 * @throws RecordException
	 */
	private Record getContactQuery(String userID) throws RecordException
	{
		QueryParser queryParser = new QueryParser();
		String[] specs = {
			"ScContact.ScDatastoreObject [user_id == " + userID + "u]"
		};
		Record queryRec = queryParser.createQuery(specs,1,new UnsignedLong(getQueryFlags()),
			SessionManager.getInstance().getSession().getWorkingDirectory());
		
		return queryRec;
	}
	
	private void startContactQuery(String userID)
	{
		try
		{
			Record queryRec = getContactQuery(userID);
			// Counted before the query runs so that a callback cannot decrement the counter before
			// it was raised.
			startUserQuery();
			Cursor contactCursor = SessionManager.getInstance().getSession().executeQuery("get_contact_info_for_"+userID,queryRec);
			contactCursor.setResultsListener(new AbstractCursorResultsListener()
			{
				// Stays true while no contact record was returned; then a placeholder
				// contact entry is built for the user id.
				private boolean useNonContactEntry = true;
				
				public void error()
				{
					// A failed contact query still releases its pending count so the overall query
					// can still complete.
					checkForComplete(true);
				}

				public void updatesAvailable()
				{
					while(contactCursor.hasMoreRecords())
					{
						Cursor.CursorEntry contactEntry = contactCursor.getNextRecord();
						Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
						updates.addElement(contactEntry);
						
						fireQueryUpdated(updates);
						useNonContactEntry = false;
					}
					if(contactCursor.updatesComplete() && !contactCursor.hasMoreRecords())
					{
						// When the cursor finished without any contact record, a placeholder
						// contact with the user id, a name from DBManager, an empty email and a
						// path under faked_contacts is sent instead.
						if(useNonContactEntry)
						{
							try
							{
								ContactRecord cR = new ContactRecord();
								cR.setUserId(new UnsignedLong(Long.parseLong(userID)));
								cR.setFirstName(DBManager.getInstance().getUnknownContactName(userID));
								cR.setPath( new Path("faked_contacts/"+userID) );
								cR.setEmailAddress("");
								Cursor.CursorEntry simpleContactEntry = new Cursor.CursorEntry();
								simpleContactEntry.type = 1;
								simpleContactEntry.record = cR.getRecord();
								Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
								updates.addElement(simpleContactEntry);
								
								fireQueryUpdated(updates);
							}
							catch(RecordException ex)
							{
								Logger.getInstance().error("ContactWithSharedFolderListViewHandler exception:",ex);							
							}
						}
						// Releases this user's pending count once its cursor is done, whether or
						// not a placeholder was sent.
						checkForComplete(true);
					}
				}
			});
		}
		catch(RecordException pe)
		{
			pe.printStackTrace();
		}	
	}
	
	private synchronized void startUserQuery()
	{
		userQueries++;
	}
	
	private synchronized void checkForComplete(boolean endUserQuery)
	{
		if(endUserQuery)
			userQueries--;
		
		// For example, with two contact queries started and one finished, userQueries is 1 and
		// nothing fires even if the main cursor is complete.
		if(userQueries<=0&&cursor.updatesComplete()&&!cursor.hasMoreRecords())
		{
			fireQueryCompleted();
		}
	}
	
	protected void fireQueryCompleted()
	{
		// Clearing first lets the next run start contact queries again for users already seen.
		processedIDs.clear();
		super.fireQueryCompleted();
	}

	/**
	 * Gets the user id of the contact that serve the folder represented by <code>rR</code>.
	 * 
	 * @param rR the record represent the folder.
	 * @return user id or null if user id is not found.
	 */
	private String getUserIdFromShareInfo(ReceivedShareInfoRecord rR)
	{
		try 
		{
			VectorMembershipMapRecord mapVm = rR.getVectorMembershipWrapper();
			VectorMembershipMapRecord.Iterator i = mapVm.iterator();
			while(i.hasNext())
			{
				RefVectorMembershipRecord refV = i.next();
				if(refV!=null && refV.getVMName().equals("share_recv_info"))
				{
					String userPath = refV.getVMPath().toString();
					// Skips the first four characters and stops before the last slash, so a path
					// such as /sc/123/abc yields 123; only the first share_recv_info membership is
					// used.
					int firstIndex = 4;
					int lastIndex = userPath.lastIndexOf('/');
					return userPath.substring(firstIndex, lastIndex);
				}
			}
		}
		catch (NoSuchElementException e) 
		{
			
		} 
		catch (RecordException e) 
		{
			
		}
		return null;
	}
	
	protected void handleOneRecord(Cursor.CursorEntry entry)
	{
		ReceivedShareInfoRecord rR = new ReceivedShareInfoRecord(entry.record);
		int add = 0;
		try
		{
			synchronized(entries)
			{
				
				// Hidden entries are retyped to 9 so they take the removal branch below.
				if(rR.isHidded()){
					entry.type = 9;
				}
				
				String path = rR.getPath().toString();
				// Type 1 stores the path and yields +1 only if it was not already present; any
				// other type removes a present path and yields -1, otherwise 0.
				if(entry.type==1)
				{
					if(entries.get(path)!=null)
					{
						add = 0;
					}
					else
					{
						add = 1;
					}
					entries.put(path,Boolean.TRUE);
				}
				else
				{
					if(entries.get(path)!=null)
					{
						add = -1;
						entries.remove(path);
					}
				}
				// Notify the listener directly
				if(listener!=null)
				{
					listener.onReceiveShareUpdate(entry.type, path);
				}
			}
		}
		catch(RecordException ex)
		{
			Logger.getInstance().error("ContactWithSharedFolderListViewHandler exception",ex);		
		}
		// The counter listener receives the delta even when it is 0, and a RecordException above
		// leaves it at 0.
		String userID = getUserIdFromShareInfo(rR);
		if(userID!=null)
		{
			if(cListener!=null)
			{
				cListener.onCounterUpdate(userID, add);
			}
			// Each user id starts at most one contact query until the next completion clears
			// processedIDs.
			if(!processedIDs.contains(userID))
			{
				processedIDs.addElement(userID);
				startContactQuery(userID);
			}
		}
	}

	protected void handleUpdates(Vector updates)
	{
		// Records were already handled one by one; here only the completion check runs, without
		// releasing a contact query.
		checkForComplete(false);
	}

	protected boolean shouldCacheQuery()
	{
		return false;
	}

	protected String getQueryName()
	{
		return "contact_with_shared_folders";
	}

	protected Record getQueryRecord() throws RecordException
	{
		QueryParser queryParser = new QueryParser();
		String[] specs = {
			"ScReceivedShareInfo.ScDatastoreObject [notified == true][permset{*}#[share_list_sharefolder_perms == 1u]]"
		};
		Record queryRec = queryParser.createQuery(specs,1,new UnsignedLong(getQueryFlags()),
			SessionManager.getInstance().getSession().getWorkingDirectory());
		
		return queryRec;
	}

	/**
	 * look up <code>receiveSharePath</code> in internal structure.
	 * 
	 * @param receiveSharePath path to be validate. 
	 * @return true - if <code>receiveSharePath</code> exists in database.
	 */
	public boolean contains(String receiveSharePath)
	{
		synchronized (entries) {
			return entries.get(receiveSharePath) != null;
		}
	}
}
