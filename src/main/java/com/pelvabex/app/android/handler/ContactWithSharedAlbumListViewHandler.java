/*
 * Narrows the parent's shared-folder query to received share entries that are not hidden, have
 * been notified, and carry a permission set with gallery equal to 1u.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * The difference between this class and <code>ContactWithSharedFolderListViewHandler</code> is 
 * only in the query, here only gallery shared folders are intrested.
 */
public class ContactWithSharedAlbumListViewHandler extends ContactWithSharedFolderListViewHandler
{
	public ContactWithSharedAlbumListViewHandler(BBRecord rec)
	{
		super(rec);
	}

	/**
	 * Only this query is overridden; per-contact counting and contact lookups still run in the
	 * parent's handleOneRecord for each matching share entry.
	 */
	protected Record getQueryRecord() throws RecordException
	{
		QueryParser queryParser = new QueryParser();
		String[] specs = {
			"ScReceivedShareInfo.ScDatastoreObject [hidden == false][notified == true][permset{*}#[gallery == 1u]]"
		};
		Record queryRec = queryParser.createQuery(specs,1,new UnsignedLong(getQueryFlags()),
			SessionManager.getInstance().getSession().getWorkingDirectory());
		
		return queryRec;
	}
}
