/*
 * Offers e-mail address suggestions for an AutoCompleteTextView by merging two sources: contacts
 * delivered by a server query through SugarSyncListViewHandler callbacks, and the device address
 * book read through a provider chosen by platform level. Query callbacks fill a path-keyed table
 * of server contacts. Each filter pass combines matches from that table with device matches into
 * one list sorted by address, and the adapter shows that list. setParent must run before any
 * filtering, because it starts the query and creates the device provider. The ContactsInterface
 * classes separately walk the whole address book and emit name/address pairs.
 */
package com.pelvabex.sugarsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Path;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ContactsEngineFactory
{
	public static ContactsEngine getContactsEngine()
	{
		return new ContactsEngineImpl();
	}
	
	/**
	 * The SDK string is parsed as an integer, so level 5 and above use the ContactsContract e-mail
	 * table and older levels use the per-person Contacts API.
	 */
	public static ContactsInterface getContactInterface(Activity parent)
	{
		return (5 <= Integer.parseInt(Build.VERSION.SDK)) ? 
			new ContactInterfaceNew(parent) : new ContactInterfaceOld(parent);
	}
	
	public static interface ContactsEngine
	{
		public void setParent(Activity parent);
		
		public void setWorker(Object worker);
		
		public Object getWorker();
		
		public void setupAdapter(AutoCompleteTextView view, AdapterView.OnItemClickListener listener);				
		
		public void finish();
	}
		
	/**
	 * Callers loop while hasMoreElements is true and call generateData once per pass; each call
	 * appends rows to the caller's list and advances the position.
	 */
	public static interface ContactsInterface
	{
		public boolean hasMoreElements();
		
		public void generateData(ArrayList<String[]> array);
	}
	
	private static final class ContactInterfaceNew implements ContactsInterface
	{
		private static final String[] PROJECTION = new String[] 
				{
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Email.DATA
				};
			
		private Cursor cursor;
		
		/**
		 * The managed query returns every e-mail row, and moveToFirst puts generateData on the
		 * first row; with no rows the cursor is after last, so hasMoreElements is false at once.
		 */
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		public ContactInterfaceNew(Activity parent)
		{
			cursor = parent.managedQuery(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, null, null, null);
			parent.startManagingCursor(cursor);
			cursor.moveToFirst();
		}
		
		@Override
		public boolean hasMoreElements()
		{
			return !cursor.isAfterLast();
		}
		
		@Override
		public void generateData(ArrayList<String[]> array)
		{
			String name = cursor.getString(0);
			String email = cursor.getString(1);
			if (0 == name.compareTo(email)) {
				name = null;
			}
			String[] rec = new String[] { name, email };
			array.add(rec);			
			
			cursor.moveToNext();
		}
	}
	
	/**
	 * Walks people rows by index rather than cursor position; one person can produce zero or
	 * several pairs.
	 */
	private static class ContactInterfaceOld implements ContactsInterface
	{
		private static final String[] PEOPLE_PROJECTION = new String[] 
				{
					Contacts.People._ID,
					Contacts.People.NAME
				};
				
		private Activity parent;
		private Cursor contactsCursor;
		private int index;
		
		public ContactInterfaceOld(Activity parent)
		{
			this.parent = parent;
			
			@SuppressWarnings("deprecation")
			Cursor cursor = parent.managedQuery(Contacts.People.CONTENT_URI, PEOPLE_PROJECTION, null, null, null);
			contactsCursor = cursor;
			parent.startManagingCursor(cursor);
			index = 0;
			
		}
		
		@Override
		public boolean hasMoreElements()
		{
			return index < contactsCursor.getCount();
		}
		
		/**
		 * Repositions to the current index and adds one pair per stored address; a person with no
		 * address adds nothing but still advances the index, so the loop ends.
		 */
		@Override
		public void generateData(ArrayList<String[]> array)
		{
			contactsCursor.moveToPosition(index);
			long peopleID = contactsCursor.getLong(0);
			String name = contactsCursor.getString(1);
			
			Vector<String> tempData = ContactsEngineFactory.getEmailAddresses(parent.getContentResolver(), peopleID);
			for (String email : tempData) {
				String [] rec = new String[] { name, email };
				array.add(rec);
			}
		    
			
		    this.index++;
		}
	}		
	
	@SuppressWarnings("deprecation")
	public static Vector<String> getEmailAddresses(ContentResolver resolver, long peopleID)
	{
		Vector<String> result = new Vector<String>();
		Uri methodsUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(
						Uri.parse("content://contacts/people"), 
					peopleID), "contact_methods");
		      
		Cursor methodsCursor = resolver.query(methodsUri, 
				new String[] { Contacts.ContactMethods._ID, Contacts.ContactMethods.KIND, Contacts.ContactMethods.DATA, Contacts.ContactMethods.TYPE, Contacts.ContactMethods.LABEL, Contacts.ContactMethods.ISPRIMARY },
				Contacts.ContactMethods.KIND + "=" + Contacts.KIND_EMAIL, null, null);
		    
		for (int i = 0; (i < methodsCursor.getCount()); i++) {
			methodsCursor.moveToPosition(i);
		      
			String strData = methodsCursor.getString(methodsCursor.getColumnIndex(Contacts.ContactMethods.DATA));
			result.add(strData);
		}
		methodsCursor.close();
		
		return result;
	}
	
	/**
	 * The engine also serves as the comparator that insertSorted uses, so list order and duplicate
	 * removal both depend on compare.
	 */
	private static class ContactsEngineImpl extends SugarSyncListViewHandler implements ContactsEngine, Comparator<ContactInfo>
	{
		private Activity parent = null;
		private Object worker = null;
		private ContactsListAdapter adapter;
		/**
		 * Keyed by the record path string, so a later update for the same path replaces the entry
		 * instead of adding a second one.
		 */
		private Hashtable<String, ContactInfo> sugarContacts = new Hashtable<String, ContactInfo>();
		/**
		 * The list the adapter shows; it is replaced as a whole by publishResults or reFilter and
		 * is not changed in place.
		 */
		private ArrayList<ContactInfo> mixedContacts = new ArrayList<ContactInfo>();
		/**
		 * Stays false until the first query completion; while false, server contacts are left out
		 * of filtering and a progress row is appended.
		 */
		private boolean completed = false;
		private String currentString;
		/**
		 * filter holds the text of the latest performFilter call; nativeRequest is set by
		 * adapter-driven filtering so that a pending reFilter thread drops its result.
		 */
		private String filter = null;
		private boolean nativeRequest;
		private NativeContactProvider provider;
		
		public ContactsEngineImpl() {
			super(null);
		}
		
		@Override
		public void setWorker(Object worker)
		{
			this.worker = worker;
		}

		@Override
		public Object getWorker()
		{
			return this.worker;
		}
		
		/**
		 * Each call creates a new adapter, which replaces the one reFilter notifies; the click
		 * listener is optional.
		 */
		@Override
		public void setupAdapter(AutoCompleteTextView view, AdapterView.OnItemClickListener listener)
		{
			this.adapter = new ContactsListAdapter();
			view.setAdapter(adapter);
			if (listener != null) {
				view.setOnItemClickListener(listener);
			}
		}
		
		@Override
		public void finish()
		{
			closeQuery();
		}

		/**
		 * Only the first call starts the query and picks the provider; later calls just swap the
		 * activity. performFilter needs both the provider and the activity.
		 */
		@Override
		public void setParent(Activity parent)
		{
			if (null == this.parent) {
				startQuery();
				if (5 <= Integer.parseInt(Build.VERSION.SDK)) {
					this.provider = new NewProvider();
				} else {
					this.provider = new OldProvider();
				}
			}
			this.parent = parent;				
		}
		
		/**
		 * An entry of type 1 adds or replaces the contact under its path, and any other type
		 * removes it. Records without a path are skipped, and a RecordException is logged while
		 * the loop carries on.
		 */
		@Override
		protected void fireQueryUpdated(Vector updates) 
		{
			Iterator iter = updates.iterator();
			while (iter.hasNext()) {
				com.pelvabex.net.Cursor.CursorEntry entry = (com.pelvabex.net.Cursor.CursorEntry)iter.next();
				ContactRecord contactRecord = new ContactRecord(entry.record);				
				try {
					Path p = contactRecord.getPath();
					if (p != null) {
						if (entry.type == 1) {
							sugarContacts.put(p.toString() , getEmailInfo(contactRecord));							
						} else {
							sugarContacts.remove(p.toString());
						}
					}
				} catch (RecordException e) {
					Logger.getInstance().error("ContactsEngineFactory exception", e);
				}
			}
		}
	
		/**
		 * Joins the non-empty name parts with a space: "Ann" and "Lee" give "Ann Lee", only "Lee"
		 * gives "Lee", and neither gives a null name.
		 */
		private ContactInfo getEmailInfo(ContactRecord contactRecord) throws RecordException
		{
			ContactInfo ret = new ContactInfo();				
			String firstName = contactRecord.getFirstName();
			if (firstName != null && firstName.length() != 0) {
				ret.displayName = firstName;
			}
			String lastName = contactRecord.getLastName();
			if (lastName != null && lastName.length() != 0) {
				if (ret.displayName != null)
					lastName = ret.displayName + " " + lastName;
				ret.displayName = lastName;
			}
			String email = contactRecord.getEmailAddress();
			ret.email = email;
			ret.type = ContactInfo.SUGAR_TYPE;
			return ret;
		}
		
		@Override
		protected void fireQueryCompleted() 
		{
			// Only the first completion re-filters, and only while rows are shown, so server
			// matches replace the progress row; the flag is set afterwards so performFilter now
			// includes server contacts.
			if (!this.completed && mixedContacts.size() != 0) {
				reFilter();
			}
			this.completed = true;
		}
		
		/**
		 * Clears nativeRequest, then filters on a worker thread. Both before filtering and again
		 * on the UI thread, the result is dropped if the filter text changed or an adapter filter
		 * ran, so a stale list never overwrites a newer one.
		 */
		private void reFilter()
		{
			final String curFilter = filter;
			nativeRequest = false;	// make sure we rerun filter
			Thread t = new Thread() {
				@Override
				public void run()
				{
					if (curFilter.equals(filter) && !nativeRequest) {
						final ArrayList<ContactInfo> ret = performFilter(curFilter, false);
						parent.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								if (curFilter.equals(filter) && !nativeRequest) {
									mixedContacts = ret;
									adapter.notifyDataSetChanged();
								}
							}
						});
					}
				}
			};
			t.start();			
		}
	
		@Override
		protected void fireQueryError()
		{
			Logger.getInstance().error("ContactsEngineFactory query error!");
			closeQuery();			
		}
	
		@Override
		protected boolean shouldCacheQuery()
		{
			return true;
		}
	
		@Override
		protected String getQueryName()
		{
			return "contacts_autocomplete/" + SessionManager.getUserId();
		}
		
		/**
		 * Builds the live query with QueryParser, using the query flags and the session's working
		 * directory; it differs from getCachedQueryRecord only in the spec string.
		 */
		@Override
		protected Record getQueryRecord() throws RecordException
		{
			QueryParser queryParser = new QueryParser();
			String[] specs = {"ScContact.ScDatastoreObject [d == false (true)]"};
			return queryParser.createQuery(specs,
					1,new UnsignedLong(getQueryFlags()),
					SessionManager.getInstance().getSession().getWorkingDirectory());

		}
		
		@Override
		protected Record getCachedQueryRecord() throws RecordException
		{
			QueryParser queryParser = new QueryParser();
			String[] specs = {"ScContact.ScDatastoreObject "};
			return queryParser.createQuery(specs,
					1,new UnsignedLong(getQueryFlags()),
					SessionManager.getInstance().getSession().getWorkingDirectory());

		}		

		/**
		 * nativeRequest is only ever set to true here, and reFilter resets it. Server matches come
		 * first, so on a duplicate address the server entry is kept. Device rows are merged in by
		 * address, and while the query is still loading, a non-empty result ends with an unsorted
		 * progress row.
		 */
		public ArrayList<ContactInfo> performFilter(String filter, boolean nativeRequest)
		{
			this.filter = filter;
			if (nativeRequest) {
				this.nativeRequest = true;
			}
			ArrayList<ContactInfo> ret = new ArrayList<ContactInfo>();
			if (this.completed) {
				filterSugarContacts(filter, ret);
			}
			Cursor nativeContacts = provider.getFilterCursor(parent.getContentResolver(), filter);
			if (true == nativeContacts.moveToFirst()) {
				while (!nativeContacts.isAfterLast()) {
					ContactInfo info = new ContactInfo();
					info.displayName = provider.getDisplayName(nativeContacts);
					info.email = provider.getEmail(nativeContacts);
					info.type = ContactInfo.NATIVE_TYPE;
					insertSorted(info, ret);
					nativeContacts.moveToNext();
				}
			}
			nativeContacts.close();
			if (!this.completed && ret.size() != 0) {
				ContactInfo info = new ContactInfo();
				info.type = ContactInfo.SUGAR_COLLECTING_TYPE;
				ret.add(info);
			}
			return ret;
		}
	
		private void filterSugarContacts(String filter, ArrayList<ContactInfo> list)
		{
			// A blank filter yields no server matches. Matching is a case-insensitive substring
			// test on the name, then on the address, so "ann" matches "Joanna"; a contact that
			// matches both is still added once.
			if (filter.trim().length() != 0) {
				Enumeration<ContactInfo> en = this.sugarContacts.elements();
				String upFilter = filter.trim().toUpperCase();
				while (en.hasMoreElements()) {
					ContactInfo info = en.nextElement();
					if (info.displayName != null && info.displayName.toUpperCase().contains(upFilter)) {
						insertSorted(info, list);
					} else if (info.email != null && info.email.toUpperCase().contains(upFilter)) {
						insertSorted(info, list);
					}
				}	
			}
		}
		
		/**
		 * A non-negative binary search result means the address is already listed, so the new
		 * entry is dropped. Otherwise, for example -3 becomes insertion index 2.
		 */
		private void insertSorted(ContactInfo info, ArrayList<ContactInfo> list)
		{
			int index = Collections.binarySearch(list, info, this);
			if (index < 0) {
				index = - (index + 1);
				list.add(index, info);
			}
		}
		
		@Override
		public int compare(ContactInfo lhs, ContactInfo rhs)
		{
			// Ordering and duplicate detection use the address alone; a null address sorts first.
			if (lhs.email == null || rhs.email == null) {
				return (lhs.email == null) ? ((rhs.email == null) ? 0 : -1) : 1;
			}
			return lhs.email.compareTo(rhs.email);
		}
		
		private void setCurrentString(CharSequence constraint)
		{
			this.currentString = "";
			if (constraint != null) {
				int lastComma = constraint.toString().lastIndexOf(',');
				if (lastComma != -1) {
					this.currentString = constraint.toString().substring(0, lastComma);
				}
			}
		}
		
		private String getConstraint(CharSequence constraint)
		{
			String s = null;
			if (constraint != null) {
				s = constraint.toString();
				int lastComma = s.lastIndexOf(',');
				if (lastComma != -1) {
					s = s.substring(lastComma + 1).trim();
				}
			}
			return s;
		}

		private String convertToString(ContactInfo info)
		{
			String peopleName = info.displayName;
			String priEmail = info.email;
			String displayStr;
			if (peopleName != null) {
				displayStr = peopleName + "<" + priEmail + ">";
			} else {
				displayStr = priEmail;
			}
			if (0 != currentString.length()) {
				displayStr = currentString + "," + displayStr;
			}
			return displayStr;
		}
		
		/**
		 * Reads mixedContacts of the enclosing engine directly, so every list replacement shows up
		 * here after notifyDataSetChanged.
		 */
		private class ContactsListAdapter extends BaseAdapter implements Filterable
		{
			private Filter f = new Filter()
			{
				@Override
				public CharSequence convertResultToString(Object resultValue)
				{
					return convertToString((ContactInfo)resultValue);
				}
				
				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint)
				{
					// Runs on the Filter worker thread and passes true so that any pending
					// reFilter result is discarded; a null constraint returns null results, which
					// publishResults ignores.
					Filter.FilterResults r;
					setCurrentString(constraint);
					String filter = getConstraint(constraint);
					if (null == filter) {
						r = null;
					} else {
						ArrayList<ContactInfo> results = performFilter(filter, true);					
						r = new Filter.FilterResults();
						r.count = results.size();
						r.values = results;
					}
					return r;
				}
				
				// Runs on the UI thread and swaps in the new list only when results carry an
				// ArrayList.
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, Filter.FilterResults results)
				{
					if (results != null) {
						if (results.values instanceof ArrayList) {
							mixedContacts = (ArrayList<ContactInfo>) results.values;
							notifyDataSetChanged();
						}
					}
				}
			};
			
			public ContactsListAdapter() { }
			
			@Override
			public int getCount()
			{
				return mixedContacts.size();
			}
			
			/**
			 * Returns false because the progress row is disabled through isEnabled.
			 */
			@Override
			public boolean areAllItemsEnabled()
			{
				return false;
			}
			
			@Override
			public boolean isEnabled(int position)
			{
				return mixedContacts.get(position).type != ContactInfo.SUGAR_COLLECTING_TYPE;
			}
			
			@Override
			public Object getItem(int position)
			{
				return mixedContacts.get(position);
			}
			
			@Override
			public long getItemId(int position)
			{
				return position;
			}
		
			/**
			 * The progress row is always freshly inflated. Other rows reuse convertView only when
			 * its id is the list element's, since a recycled progress view lacks the name, address
			 * and icon children. A missing name hides the name view and centres the address.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View main;
				ContactInfo info = mixedContacts.get(position);
				if (info.type == ContactInfo.SUGAR_COLLECTING_TYPE) {
					main = LayoutInflater.from(ContactsEngineImpl.this.parent).inflate(R.layout.sendfile_progress_element, parent, false);
				} else {
					if (convertView != null && convertView.getId() == R.id.sendfile_list_element) {
						main = convertView;
					} else {
						main = LayoutInflater.from(ContactsEngineImpl.this.parent).inflate(R.layout.sendfile_list_element, parent, false);
					}
				    TextView tvName = (TextView) main.findViewById(R.id.text_name);
			        TextView tvEmail = (TextView) main.findViewById(R.id.text_email);
			        ImageView ivIcon = (ImageView) main.findViewById(R.id.image_icon);
			        
			        if (info.displayName == null) {
			        	tvName.setVisibility(View.GONE);
			        	tvEmail.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			        } else {
			        	tvName.setVisibility(View.VISIBLE);
			        	tvName.setText(info.displayName);
			        	tvEmail.setGravity(Gravity.CENTER_VERTICAL);
			        }
			        tvEmail.setText(info.email);
			        ivIcon.setVisibility(View.VISIBLE);
			        ivIcon.setImageResource(info.type == ContactInfo.NATIVE_TYPE ? 
			        		R.drawable.my_phone : R.drawable.icon);
		        }
				return main;
			}
	
			@Override
			public Filter getFilter()
			{
				return f;
			}
		}		
		
		/**
		 * getFilterCursor is called first; getDisplayName and getEmail then read the current row
		 * of that cursor.
		 */
		private static interface NativeContactProvider
		{
			public Cursor getFilterCursor(ContentResolver resolver, String filter);
			public String getEmail(Cursor c);
			public String getDisplayName(Cursor c);				
		}
			
		private static class OldProvider implements NativeContactProvider
		{
			private static final String[] PEOPLE_PROJECTION = new String[] 
						{
							Contacts.People._ID,
							Contacts.People.PRIMARY_PHONE_ID,
							"type",
							"number",
							"label",
							Contacts.People.NAME,
							Contacts.People.PRIMARY_EMAIL_ID					
						};
			/**
			 * Limits matches to people whose primary e-mail id is above zero.
			 */
			private static String emailOnlySelect = "primary_email>0";
						
			/**
			 * Caches the first address found per display name, so later rows with the same name
			 * reuse it.
			 */
			private HashMap<String, String> emailsMap = new HashMap<String, String>();
			private ContentResolver resolver = null;
			
			public OldProvider() { }
			
			/**
			 * getEmail needs the resolver saved here, so getFilterCursor must run first. The
			 * selection compares UPPER(name) with GLOB against the upper-cased filter plus "*", a
			 * name-prefix match ("bo" becomes "BO*"), with results sorted by name.
			 */
			@SuppressWarnings("deprecation")
			@Override
			public Cursor getFilterCursor(ContentResolver contentResolver,
					String filter)
			{
				// remembered for the e-mail lookups in getEmail
				resolver = contentResolver;
				StringBuilder buffer = new StringBuilder();
				if (emailOnlySelect.length() > 0) {
					buffer.append(emailOnlySelect + " AND ");
								
				}
				buffer.append("UPPER(");
				buffer.append(Contacts.People.NAME);
				buffer.append(") GLOB ?");
				String[] args = new String[] { (filter.toUpperCase() + "*") };
				return contentResolver.query(Contacts.People.CONTENT_URI, PEOPLE_PROJECTION, buffer == null ? emailOnlySelect : buffer.toString(), args, Contacts.People.NAME + " ASC");
			}

			/**
			 * Column 5 is the name. A person with no address gets "", which is not cached, so the
			 * lookup is repeated for that name.
			 */
			@SuppressWarnings("deprecation")
			@Override
			public String getEmail(Cursor c)
			{
				String peopleName = c.getString(5);
				String priEmail = emailsMap.get(peopleName);
				if (priEmail == null) {
					int peopleID = c.getInt(0);
					Vector<String> emails = ContactsEngineFactory.getEmailAddresses(resolver, peopleID);
					if (emails.size() > 0) {
				      priEmail = emails.firstElement();
				      emailsMap.put(peopleName, priEmail);
				    } else {
				      priEmail = "";
				    }
				}
				return priEmail;
			}

			@Override
			public String getDisplayName(Cursor c)
			{
				return c.getString(5);
			}
		}		
		
		private static class NewProvider implements NativeContactProvider
		{
			private static final String[] PROJECTION = 
				{
					ContactsContract.CommonDataKinds.Phone._ID,	
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,	
					ContactsContract.CommonDataKinds.Email.DATA,				
				};
			
			/**
			 * Appends the URL-encoded filter to the e-mail filter URI and leaves matching to the
			 * contacts provider.
			 */
			@Override
			@SuppressLint("NewApi")
			public Cursor getFilterCursor(ContentResolver resolver,
					String filter)
			{
				Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
	                    Uri.encode(filter));
	            return resolver.query(uri, PROJECTION, null, null, null);
			}
		
			@Override
			public String getEmail(Cursor c)
			{
				return c.getString(2);
			}
		
			/**
			 * Returns null when the display name is just the address, so the row shows only the
			 * address.
			 */
			@Override
			public String getDisplayName(Cursor c)
			{
				String displayName = c.getString(1);
				String email = c.getString(2);
				if (displayName.equals(email)) {
					displayName = null;
				}
				return displayName;
			}
			
		}
		
	}
	
	/**
	 * A SUGAR_COLLECTING_TYPE entry leaves its name and address null; it only marks the progress
	 * row.
	 */
	private static class ContactInfo
	{
		public static final int NATIVE_TYPE = 0;
		public static final int SUGAR_TYPE = 1; 
		public static final int SUGAR_COLLECTING_TYPE = 2;
		
		public String displayName;
		public String email;
		public int type;
	}

}
