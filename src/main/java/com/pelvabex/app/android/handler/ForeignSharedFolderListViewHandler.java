package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SharedFolderListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.datastore.recordwrapper.ReceivedShareInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This handler will hold the folders that shared by all contacts of one type, 
 * all folders that are represented by claimed share info entry.
 */
public class ForeignSharedFolderListViewHandler extends SharedFolderListViewHandler implements ContactWithSharedFolderListViewHandler.Listener
{
	ContactWithSharedFolderListViewHandler shareInfoHandler;
	Hashtable<String, Record> entries;
	
	public ForeignSharedFolderListViewHandler(BBRecord rec,ContactWithSharedFolderListViewHandler shareInfoHandler)
	{
		super(rec);
		this.shareInfoHandler = shareInfoHandler;
		this.entries = new Hashtable<String, Record>();
	}

	public void startQuery()
	{
		// The listener is set before the query so share info changes coming in during loading are
		// forwarded.
		shareInfoHandler.setListener(this);
		super.startQuery();
	}
	
	public void onReceiveShareUpdate(int type, String shareInfoPath)
	{
		String path = ReceivedShareInfoRecord.extractPathFromInfoSharePath(shareInfoPath);
		Record relateRecord;
		synchronized(entries)
		{			
			relateRecord = entries.get(path);
		}
		if(relateRecord!=null)
		{
			Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry>();
			Cursor.CursorEntry entry = new Cursor.CursorEntry();
			entry.type = type;
			entry.record = relateRecord;
			updates.add(entry);
			// A share info change replays the stored folder record with the new type, so hiding or
			// showing a share updates this view.
			if (type == 1)
			{
				this.handleUpdates(updates);
			}
			else
			{
				super.handleUpdates(updates);
			}
		}
	}

	protected void handleUpdates(Vector updates)
	{
		synchronized (entries)
		{
			// Iterates backwards because entries are removed from updates while looping.
			for (int i = updates.size() - 1; i >= 0; i--)
			{
				Cursor.CursorEntry entry = (Cursor.CursorEntry) updates.get(i);
				String path = null;
				FolderRecord fR = new FolderRecord(entry.record);
				try
				{
					path = fR.getPath().toString();
				}
				catch (RecordException e)
				{
					Logger.getInstance().error("ForeignShareFolderListViewHandler exception ",e);
				}
				
				if(path!=null)
				{
					String receiveSharePath = ReceivedShareInfoRecord.getReceiveSharePathFromFolderPath(path, SessionManager.getWorkingDirectory());
					
					if (entry.type == 1)
					{
						// Every added folder is stored, even if hidden, so a later share info
						// update can bring it into view.
						entries.put(path, entry.record);
						if(receiveSharePath != null && shareInfoHandler.contains(receiveSharePath))
						{
							// if path is known then do nothing, because it should be already in strucutres.
						}
						else
						{
							//if path is unknown then we don't want to add it to view, but we want to store the data.
							updates.remove(i);
						}
					}
					else
					{
						entries.remove(path);
					}
				}
			}
		}
		super.handleUpdates(updates);
	}
}
