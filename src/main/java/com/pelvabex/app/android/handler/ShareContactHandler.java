package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.ShareListElementRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.AbstractCursorResultsListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Android: When viewing contacts, this handler returns records with complete contact
 * information. Used for select recipients and sharing a folder
 */
public class ShareContactHandler extends SugarSyncListViewHandler
{
	// keep tack of records that originate a query
	private ArrayList<Object> origins = new ArrayList<Object>();

	// remember pending contacts: paths of share list elements that have no contact info
	private HashSet<String> pendingContacts = new HashSet<String>();
	
	// flag to indicate when larger query has completed receiving its updates
	private boolean updateComplete = false;

	/**
	 * @param rec This record is obtained from a query result with fields for the storing
	 * the userid and shared folder file record (example : ScDatastoreObject)
	 */
	public ShareContactHandler(BBRecord rec)
	{
		super(rec);
	}	

	/**
	 * The query in this handler is not as fine grained, sub queries are used to fetch
	 * records based on each entry that is returned.
	 * @see #handleOneRecord
	 */
	public void startQuery()
	{
		super.startQuery();
		
		// when rec does not belong to the working directory, the owner of the
		// folder is queried as a contact too
		if (!rec.getUserDirectory().equals(SessionManager.getWorkingDirectory())){
			// The owner's id goes through the same contact lookup as the share recipients, so its
			// origin also has to resolve before the query can complete.
			new ContactQuery(rec.getUserId());
		}
	}

	/**
	 * Check if the path passed as parameter corresponds to a Share List Element
	 * file record that does not have any contact information.
	 */
	public boolean isPending (String path)
	{
		return pendingContacts.contains (path);
	}

	@Override
	/**
	 * Make a List Share Element query, this will return a result for each folder that is shared.
	 *
	 * @return a query record (out DB class) that will run a query.
	 */
	protected Record getQueryRecord () throws RecordException
	{
		QueryParser queryParser = new QueryParser ();
		// The folder path is spliced into the query text as is, so the share list elements matched
		// are those whose path value equals rec's path.
		String[] queries = {
			"ScShareListElem.ScDatastoreObject [vm{*}#[vn == 'share_list_sharefolder_perms'][vp == '"
			+ rec.getPath () + "'p][rm == false (true)]]",
		};
		Record queryRec = queryParser.createQuery (queries, 1/*One expr per query*/,
												   new UnsignedLong (getQueryFlags()),
												   rec.getUserDirectory ());	
		return queryRec;
	}

	/**
	 * Tells the caller whether the result of this query should be cached.
	 */
	protected boolean shouldCacheQuery ()
	{
		// do not cache query result
		return false;
	}
	
	@Override
	protected void handleOneRecord (Cursor.CursorEntry entry)
	{
		// A new sub query is starting, so completion must wait for the next handleUpdates call
		// even if every earlier origin has already resolved.
		updateComplete = false;
		// query for the contact record
		new ContactQuery (entry);		
	}
	
	@Override
	protected void handleUpdates (java.util.Vector updates)
	{
		synchronized (origins) {
			updateComplete = true;
			// Completion needs three things: the main cursor has delivered everything, it has no
			// unread records, and no contact sub query is still outstanding. Whichever of this
			// method or handleOrigin sees the last of them fires it.
			if (cursor.updatesComplete() && !cursor.hasMoreRecords() && origins.size () == 0) {
				fireQueryCompleted ();
			}
		}
	}
	
	/**
	 * One contact lookup per origin. Each origin is added to origins exactly once and must be
	 * removed through handleOrigin, or the query never completes.
	 */
	private class ContactQuery
	{	
		private ShareListElementRecord sle;
		private Cursor contactCursor;
		private Object origin;
		private int type;
		private UnsignedLong id;
		private String email;
		
		public ContactQuery (Cursor.CursorEntry entry)
		{
			this.origin = entry.record;
			this.type = entry.type;
			this.sle = new ShareListElementRecord (entry.record);
			try {
				id = sle.getRecipientId ();
				email = sle.getRecipientEmail ();
			} catch (RecordException re) {
				Logger.getInstance ().error ("ShareContactHandler.ContactQuery exception", re);
				// The origin has not been registered yet, so returning here leaves completion
				// unaffected.
				return;
			}
			
			// bail out some invalid records
			if (id == null || id.longValue () == SessionManager.getUserId ()) {
				// Records with no recipient id, or that name the current user, are dropped before
				// registration. They produce no result and do not hold up completion.
				return;
			}
			synchronized (origins) {
				// Register before any result is fired. sendFakeContact can complete synchronously
				// and would otherwise try to remove an origin that was never added.
				origins.add (origin);
			}

			// behaviour based on user id
			if (id.longValue () == 0xFFFFFFFFL) {
				// no real contact for this recipient yet : handle synchronously
				sendFakeContact (true/* this contact is pending */);
			}
			else {
				// really query for contact ascynchronously
				startContactQuery ();
			}
		}
		
		public ContactQuery (String id)
		{
			this.id = new UnsignedLong (Long.parseLong (id));
			origin = id;
			this.email = null; // no SLE record so no chance to have email
			// The owner contact is reported with update type 1, rather than a type copied from a
			// cursor entry.
			this.type = 1;
			synchronized (origins) {
				// The id string itself is the origin key; ArrayList.remove matches it by equals.
				origins.add (id);
			}
			
			// is the contact in the DB before asking
			BBContactRecord rec = DBManager.getInstance ().getContactRecord (id);
			if (rec != null) {
				fireContactReadyUpdate (rec);
			}
			else {
				startContactQuery ();
			}
		}
		
		/**
		 * contact are NOT really available from server
		 * @param pending when the given record does not have a ready state
		 */
		private void sendFakeContact (boolean pending)
		{
			ContactRecord contact = new ContactRecord (new Record ());
			try {
				// handle pending contacts
				if (email != null) {
					// pending record : can't really get contact info from server
					contact.setEmailAddress (email);
				}
				else {
					// no contact info at all, create a pseudo one based on local info
					contact.setFirstName (DBManager.getInstance ().getUnknownContactName (id.toString ()));
					// Gives the synthetic contact a unique path per id. When sle is set, the share
					// list element path below replaces it.
					contact.setPath (new Path ("faked_contacts/" + id));
					contact.setEmailAddress ("");
				}
				
				// use the share list element path to remember about pending state
				if (sle != null) {
					Path path = sle.getPath ();
					contact.setPath (path);

					if (pending) {
						// Pending state is keyed by the share list element path, which is the
						// string isPending is later queried with.
						pendingContacts.add (path.toString ());
					}
					else {
						// clear possible pending status
						pendingContacts.remove (path.toString ());
					}
				}

				fireContactReadyUpdate (new BBContactRecord (contact.getRecord ()));
			}
			catch (RecordException re) {
				Logger.getInstance ().error ("ShareContactHandler exception", re);
				// The contact could not be built. The origin is still released so the overall
				// query can complete.
				handleOrigin ();
			}
		}

		/**
		 * fires a single result query (update) to retrieve the actual contact information.
		 */
		private void startContactQuery ()
		{
			contactCursor = Metadata.requestContact (
				SessionManager.getInstance ().getSession (), id.toString (), new AbstractCursorResultsListener ()
			{
				boolean hasResult = false;

				public void updatesAvailable ()
				{
					// Only the first record is used; the cursor is closed right after it is
					// forwarded.
					if (contactCursor.hasMoreRecords ()) {
						hasResult = true;
						// yet another pending contact have been processed : remove it from the set
						if (sle != null) {
							try {
								pendingContacts.remove (sle.getPath ().toString ());
							}
							catch (RecordException re) {
								Logger.getInstance ().error ("ShareContactHandler exception ", re);
							}
						}

						// fire the new contact
						Cursor.CursorEntry entry = contactCursor.getNextRecord ();
						Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry> ();
						updates.addElement (entry);

						fireQueryUpdated (updates);
						contactCursor.close ();
						// Releases the origin once, after the real contact has been sent.
						handleOrigin ();
					}
					if (contactCursor.updatesComplete () && !contactCursor.hasMoreRecords ()) {
						if (!hasResult) {
							// The server returned nothing for a real id. A non-pending synthetic
							// contact is sent in its place, which also releases the origin.
							sendFakeContact (false /* not pending */);
						}
						contactCursor.close ();
					}
				}
				// A failed request releases its origin so the overall query can still complete.
				public void error ()
				{
					handleOrigin ();
				}
			});
		}
		
		private void fireContactReadyUpdate (BBContactRecord rec)
		{
			Cursor.CursorEntry entry = new Cursor.CursorEntry ();
			entry.record = rec.getRec ();
			entry.type = type;
			Vector<Cursor.CursorEntry> updates = new Vector<Cursor.CursorEntry> ();
			updates.addElement (entry);

			fireQueryUpdated (updates);

			handleOrigin ();
		}
		
		private void handleOrigin ()
		{
			synchronized (origins) {
				origins.remove (origin);
				// As in handleUpdates, the main cursor must also be done and have no unread records.
				if (origins.size () == 0 && updateComplete && cursor.updatesComplete() && !cursor.hasMoreRecords()) {
					fireQueryCompleted ();
				}
			}
		}
	}
}
