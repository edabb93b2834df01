/*
 * Feeds an AutoCompleteTextView with e-mail suggestions from two sources: account contacts that
 * the FolderLoader callbacks deliver into a table keyed by path, and phone contacts found through
 * the ContactsContract e-mail filter URI. Callers get an AutoCompleteBinder from create(), call
 * attach before the first filter (search needs its activity and the provider it creates) and call
 * bindView to install the adapter. Each filter pass splits the typed text at the last comma into
 * recipients already entered and a search term. It then merges matches from both sources, sorted
 * by address, and publishes them as the adapter's suggestions. Until the account contacts finish
 * loading, non-empty results end with a disabled please-wait row, and load completion starts a
 * SearchThread that reruns the current query.
 */
package com.pelvabex.sugarsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.config.AppSession;
import app.folderlist.FolderLoader;
import app.log.Logger;
import app.datastore.model.ContactObject;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.net.session.QueryCursor.ChangeEntry;

public class ContactSuggestions {

	private static class ContactEntry {
		public String name; // null means not available.
		public String address;
		public int type; // 0, contact; 1, known buddy
		                 // 2, please wait item
	}

	public interface AutoCompleteBinder {

		public void bindView(AutoCompleteTextView acTextView,
				AdapterView.OnItemClickListener listener);

		public void attach(Activity activity);

		public void reset();
	}

	/**
	 * Serves as its own Comparator so that insertSorted keeps every result list ordered by
	 * address.
	 */
	static class ContactSuggestionsImpl extends FolderLoader implements
			AutoCompleteBinder, Comparator<ContactEntry> {

		/**
		 * Contacts loaded from the account, keyed by their id. Search
		 * results found in them are pushed to the "result" list.
		 */
		private Hashtable<String, ContactEntry> entries;

		/**
		 * The recipients the user has already entered in the edit text, i.e.
		 * the text before the last comma.
		 */
		private String recipients;

		/**
		 * The query is the filter term, which will search in the "entries" and
		 * phone's data base. The result will be merged together and added to the
		 * "result" list.
		 */
		String query;
		/**
		 * Phone's search result and filtered result by the filter term will
		 * present to UI using Suggestions list in sorted order.
		 */
		ArrayList<ContactEntry> suggestions;
		/**
		 * Remember it has ever inquired the buddy or not. If it's true, that
		 * means the entries have been initialized.
		 */
		private boolean loaded;

		ContactAdapter adapter;
		Activity activity;

		/**
		 * This variable set to true, if user is running filter in the edit text
		 * . It's used to prevent the searchThread from counting, returning and
		 * updating UI.
		 */
		boolean filtering;

		/**
		 * Starts unattached: activity and provider stay null until attach, and entries stays empty
		 * until notifyLoaded receives records.
		 */
		ContactSuggestionsImpl() {
			super(null);
			this.activity = null;
			this.entries = new Hashtable<String, ContactEntry>();
			this.suggestions = new ArrayList<ContactEntry>();
			this.loaded = false;
			this.query = null;
		}

		private String formatEntry(ContactEntry entry) {
			String result = entry.name;
			String address = entry.address;
			if (result != null) {
				address = result + "<" + address + ">";
			}
			if (recipients.length() != 0) {
				return recipients + "," + address;
			}
			return address;
		}

		/**
		 * Matches case-insensitively against name first, then address, so an entry is inserted
		 * once even when both contain the term; a blank term matches nothing.
		 */
		private void matchEntries(String query, ArrayList<ContactEntry> result) {
			if (query.trim().length() == 0)
				return;

			Enumeration<ContactEntry> keys = entries.elements();
			query = query.trim();
			query = query.toUpperCase();
			while (keys.hasMoreElements()) {
				ContactEntry entry = keys.nextElement();
				if (entry.name != null && entry.name.toUpperCase().contains(query)) {
					insertSorted(entry, result);						
				} else if (entry.address != null && entry.address.toUpperCase().contains(query)) {
					insertSorted(entry, result);
				}
			}
		}

		private interface ContactQuery {
			Cursor queryEmails(ContentResolver cr, String name);

			String readName(Cursor cursor);

			String readAddress(Cursor cursor);
		}

		/**
		 * Returns the text after the last comma, trimmed, or the whole text if
		 * there is no comma.
		 */
		private String extractLastToken(CharSequence filter) {
			if (filter == null)
				return null;

			String query2 = filter.toString();
			int i = query2.lastIndexOf(',');
			if (i == -1) {
				return query2;
			}
			return query2.substring(i + 1).trim();
		}

		private static class ContactsProvider implements ContactQuery {

			private static final String[] PROJECTION = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Data.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Email.ADDRESS, };

			@SuppressLint("NewApi")
			@Override
			public Cursor queryEmails(ContentResolver cr, String name) {
				return cr.query(Uri.withAppendedPath(
						ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
						Uri.encode(name)), PROJECTION,
						null, null,
						null);
			}

			@Override
			public String readName(Cursor cursor) {
				// Column indexes follow PROJECTION, so 1 is the display name and 2 the address; a
				// name equal to the address is reported as null so the row shows the address
				// alone.
				String name = cursor.getString(1);
				String addr = cursor.getString(2);
				if (name.equals(addr)) {
					return null;
				}
				return name;
			}

			@Override
			public String readAddress(Cursor cursor) {
				return cursor.getString(2);
			}
		}

		private ContactQuery  provider;

		/**
		 * Account matches are inserted before phone rows, so when both have the same address the
		 * account entry is kept and the phone row is dropped by insertSorted.
		 */
		ArrayList<ContactEntry> search(String query, boolean filtering) {
			ContactEntry entry;
			this.query = query;
			if (filtering)
				this.filtering = true;
			ArrayList<ContactEntry> result = new ArrayList<ContactEntry>();

			if (loaded) {
				matchEntries(this.query, result);
			}

			try {

				Cursor phones = provider.queryEmails(activity.getContentResolver(),
						this.query);
	
				if (phones.moveToFirst()) {
					while (!phones.isAfterLast()) {
						entry = new ContactEntry();
						entry.name = provider.readName(phones);
						entry.address = provider.readAddress(phones);
						entry.type = 0;
						insertSorted(entry, result);
						phones.moveToNext();
					}
				}
				phones.close();
			} catch(SecurityException ex) {
				Logger.getInstance().logException("ContactsEngineFactory exception", ex);
			}

			// Adds the please-wait row only while account contacts are still loading and something
			// was found; it is appended after sorting and has no address, so it always sits last.
			if (!loaded && result.size() != 0) {
				entry = new ContactEntry();
				entry.type = 2;
				result.add(entry);
			}

			return result;
		}

		private void insertSorted(ContactEntry entry, ArrayList<ContactEntry> suggestions) {
			// A negative i encodes -(insertion point) - 1; for i = -3 the increment gives -2 and
			// the entry goes in at index 2. A non-negative i means an entry with the same address
			// is already present, so the new one is discarded.
			int i = Collections.binarySearch(suggestions, entry, this);
			if (i < 0) {
				i++;
				suggestions.add(-i, entry);
			}
		}

		private void startSearch() {
			// Set filtering to false, which will prevent the
			// searchthread from returning, counting, or updating.
			String query = this.query;
			// Clearing filtering lets the new SearchThread proceed, and a keystroke before it runs
			// sets the flag again through search, which stops the thread from searching or
			// publishing.
			filtering = false;
			new SearchThread(this, query).start();
		}

		/**
		 * Keeps the text before the last comma as the recipients already
		 * entered.
		 */
		private void setRecipients(CharSequence filter) {

			this.recipients = "";
			if (filter == null)
				return;

			String query2 = filter.toString();
			int i = query2.lastIndexOf(',');
			if (i != -1) {
				this.recipients = filter.toString().substring(0, i);
			}
		}

		/**
		 * Orders entries by address.
		 */
		@Override
		public int compare(ContactEntry lhs, ContactEntry rhs) {
			// Two entries with the same address compare as equal, which is what makes insertSorted
			// drop duplicates.
			return lhs.address.compareTo(rhs.address);
		}

		/**
		 * Reads the outer suggestions list, which publishResults and ResultsRunnable replace
		 * wholesale before calling notifyDataSetChanged.
		 */
		class ContactAdapter extends BaseAdapter implements Filterable {
			@Override
			public int getCount() {
				return suggestions.size();
			}

			@Override
			public Object getItem(int position) {
				return suggestions.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public boolean areAllItemsEnabled() {
				// Returns false because the please-wait row is disabled through isEnabled, so the
				// list must ask about each row.
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				ContactEntry se = suggestions.get(position);
				return se.type != 2;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ContactEntry se = suggestions.get(position);

				View view = null;
				if (se.type == 2) {
					view = LayoutInflater.from(activity).inflate(
							R.layout.sendfile_progress_element, parent, false);
				} else {

					// A recycled view is reused only if it is a list row, because the please-wait
					// row inflates a different layout that lacks these child views.
					if ((convertView == null)
							|| (convertView.getId() != R.id.sendfile_list_element)) {
						view = LayoutInflater.from(activity).inflate(
								R.layout.sendfile_list_element, parent, false);
					} else {
						view = convertView;
					}

					TextView nameText = (TextView) view
							.findViewById(R.id.text_name);
					TextView emailText = (TextView) view
							.findViewById(R.id.text_email);
					ImageView imageIcon = (ImageView) view
							.findViewById(R.id.image_icon);

					// Rows without a name hide the name line and center the address, and rows with
					// a name keep the address only vertically centered.
					if (se.name == null) {
						nameText.setVisibility(View.GONE);

						emailText.setGravity(Gravity.CENTER_HORIZONTAL
								| Gravity.CENTER_VERTICAL);
					} else {
						nameText.setVisibility(View.VISIBLE);
						nameText.setText(se.name);
						emailText.setGravity(Gravity.CENTER_VERTICAL);
					}
					emailText.setText(se.address);

					imageIcon.setVisibility(View.VISIBLE);
					// Phone contacts (type 0) get the phone icon and account contacts (type 1) get
					// the app icon.
					imageIcon.setImageResource((se.type == 0) ? R.drawable.my_phone
							: R.mipmap.icon);
				}

				return view;
			}

			private Filter filter = new Filter() {
				@Override
				public CharSequence convertResultToString(Object resultValue) {
					return formatEntry((ContactEntry) resultValue);
				}

				@Override
				protected FilterResults performFiltering(CharSequence filter) {
					setRecipients(filter);

					String query = extractLastToken(filter);
					// A null filter gives null results, which publishResults ignores and so leaves
					// the current suggestions shown.
					if (query == null)
						return null;

					ArrayList<ContactEntry> result = search(query, true);

					FilterResults results = new FilterResults();
					results.count = result.size();
					results.values = result;
					return results;
				}

				@Override
				protected void publishResults(CharSequence contraint,
						FilterResults results) {
					if (results == null)
						return;

					Object values = results.values;
					if ((values instanceof ArrayList)) {
						suggestions = (ArrayList<ContactEntry>) values;
						notifyDataSetChanged();
					}
				}
			};

			@Override
			public Filter getFilter() {
				return filter;
			}
		}

		@Override
		public void reset() {
			cancel();
		}

		@Override
		public void bindView(AutoCompleteTextView acTextView,
				AdapterView.OnItemClickListener listener) {
			// Each call creates a new adapter, which replaces the one SearchThread results are
			// published to, and the click listener is optional.
			adapter = new ContactAdapter();
			acTextView.setAdapter(adapter);
			if (listener != null) {
				acTextView.setOnItemClickListener(listener);
			}
		}

		@Override
		public void attach(Activity activity) {
			// Only the first attach calls the loader's unregister and creates the contacts
			// provider; later calls just swap the activity used for inflating views and querying.
			if (this.activity == null) {
				unregister();
				provider = new ContactsProvider();
			}
			this.activity = activity;
		}

		@Override
		protected void notifyCompleted() {
			// On the first completion with suggestions on screen, the current query is searched
			// again so the account matches and the removal of the please-wait row reach the list;
			// loaded is set afterwards and stays true.
			if (!loaded && suggestions.size() != 0)
				startSearch();
			loaded = true;
		}

		@Override
		protected void notifyFailed() {
			Logger.getInstance().logError("ContactsEngineFactory query error!");
			cancel();
		}

		@Override
		protected void notifyLoaded(Vector list) {
			ChangeEntry entry;
			// Each change of type 1 adds or replaces the entry under the contact's path, any other
			// type removes it, and records without a path are skipped.
			for (int i = 0; i < list.size(); i++) {
				entry = (ChangeEntry) list.elementAt(i);
				ContactObject contact = new ContactObject(entry.record);
				try {
					StringValue v = contact.getPath();
					if (v == null)
						continue;
					if (entry.type == 1) {
						entries.put(v.toString(), toEntry(contact));
					} else { // Deleted
						entries.remove(v.toString());
					}
				} catch (RecordException ex) {
					Logger.getInstance().logException("ContactsEngineFactory exception", ex);
				}
			}
		}

		/**
		 * Joins first and last name with a space when both are non-empty, uses whichever one is
		 * present otherwise, and leaves name null when both are empty.
		 */
		private ContactEntry toEntry(ContactObject contact) {
			ContactEntry entry = new ContactEntry();
			String name = contact.getFirstName();
			if (name != null && name.length() != 0)
				entry.name = name;

			String last = contact.getLastName();
			if (last != null && last.length() != 0) {
				if (entry.name != null) {
					entry.name += " " + last;
				} else {
					entry.name = last;
				}
			}

			entry.address = contact.getEmailAddr();
			entry.type = 1;
			return entry;
		}

		@Override
		protected Record buildLocalQuery() {
			ByteTable t = new ByteTable();
			String[] columns = new String[1];
			columns[0] = "ScContact.ScDatastoreObject ";

			String baseUrl = AppSession.getBaseUrl();
			return t.buildQuery(columns,
					1,
					new LongValue(getCacheDuration()), baseUrl);
		}

		@Override
		protected String getKey() {
			// Scopes the loader key to the session's base URL, so each base URL gets its own
			// "contacts_autocomplete/" key.
			String key = AppSession.getBaseUrl();
			return "contacts_autocomplete" + '/' + key;
		}

		@Override
		protected Record buildRemoteQuery() {
			ByteTable t = new ByteTable();
			String[] columns = new String[1];
			columns[0] = "ScContact.ScDatastoreObject [d == false (true)]";

			String baseUrl = AppSession.getBaseUrl();
			return t.buildQuery(columns,
					1,
					new LongValue(getCacheDuration()), baseUrl);
		}

		@Override
		protected boolean useCache() {
			return true;
		}

	}

	public static AutoCompleteBinder create() {
		return new ContactSuggestionsImpl();
	}
}
