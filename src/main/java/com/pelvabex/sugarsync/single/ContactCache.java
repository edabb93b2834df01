/*
 * Keeps two in-memory lookups of contact records that a server query cursor fills: one keyed by
 * "/sc/" plus the user ID, one keyed by email. A "SugarSyncService.connected" local broadcast
 * opens the query, and a "SugarSyncService.logout" broadcast closes it. The cursor then calls
 * updatesAvailable, which drains new entries into the maps and posts
 * IContactCache.UPDATED_NOTIFICATION on the UI thread. getNameForShareElement reads both maps to
 * label a share recipient.
 */
package com.pelvabex.sugarsync.single;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBShareListElemRecord;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.CursorResultsListener;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.concurrent.ConcurrentHashMap;

public class ContactCache extends BroadcastReceiver implements IContactCache, CursorResultsListener {

	private Single root;
	/**
	 * Keyed by "/sc/" + user ID, so user ID 42 is stored under "/sc/42".
	 */
	private ConcurrentHashMap<String, BBContactRecord> contacts;
	/**
	 * Keyed by email; a contact that has both an ID and an email is stored in both maps.
	 */
	private ConcurrentHashMap<String, BBContactRecord> emailToContacts;
	/**
	 * Null until the connected broadcast opens the query, and set back to null by cleanup, so the
	 * query is never opened twice.
	 */
	private Cursor contactQuery;
	
	public ContactCache(Single singletonDispatcher) {
		this.root = singletonDispatcher;
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
		root.localBroadcastManager.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));

		this.contacts = new ConcurrentHashMap<String, BBContactRecord>();
		this.emailToContacts = new ConcurrentHashMap<String, BBContactRecord>();
	}

	@Override
	public BBContactRecord getContact(String userPath) {
		return contacts.get(userPath);
	}
	
	@Override
	public String getNameForShareElement(BBShareListElemRecord listElement) {
		// Builds the same key form that updatesAvailable stores under, so the lookup can match.
		String userPath = "/sc/" + listElement.getRecipientID();
		BBContactRecord contact = contacts.get(userPath);
		if (contact == null) {
			contact = emailToContacts.get(listElement.getRecipientEmail());
		}
		// Uses the recipient email when neither map has a contact or the contact's toString is
		// empty.
		return (contact != null && contact.toString().length() > 0 ?
				contact.toString() : listElement.getRecipientEmail());
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("SugarSyncService.connected")) {
			startContactQuery();
		} else if (intent.getAction().equals("SugarSyncService.logout")) {
			cleanup();
		}
	}

	@Override
	public boolean acceptCursorEntry(Record rec) {	
		// Takes every record; entries with no user ID or email are skipped later in
		// updatesAvailable.
		return true;
	}

	@Override
	public synchronized void updatesAvailable() {
		if (contactQuery != null) {
			boolean updateHappen = false;
			while (contactQuery.hasMoreRecords()) {
				Cursor.CursorEntry entry = contactQuery.getNextRecord();
				BBContactRecord contact = new BBContactRecord(entry.record);
				contact.freeMetadata();

				if (contact.getUserID() != null) {
					updateHappen = true;
					String userDsid = "/sc/" + contact.getUserID();
					// Entries of type 1 are stored or replaced; any other type removes the key.
					if (entry.type == 1) {
						contacts.put(userDsid, contact);	
					} else {
						contacts.remove(userDsid);
					}
				}
				
				if (contact.getEmail() != null) {
					updateHappen = true;
					if (entry.type == 1) {
						emailToContacts.put(contact.getEmail(), contact);
					} else {
						emailToContacts.remove(contact.getEmail());
					}
				}
			}
			if (updateHappen) {
				// Runs at most once per drained batch, and only if some entry had a user ID or an
				// email.
				AndroidApp.runOnUi(new Runnable() {
					@Override
					public void run() {
						root.localBroadcastManager.sendBroadcast(new Intent(IContactCache.UPDATED_NOTIFICATION));
					}
				});
			}
		}
	}

	@Override
	public void error() {
		root.logger.error("Error while listen contact cache query");
	}

	//start listen method for checking contact updates.
	void startContactQuery() {
		if (contactQuery == null) {
			QueryParser queryParser = new QueryParser();
			String[] specs = { "ScContact.ScDatastoreObject"};
			Record queryRec = null;
			// If building the query fails, it is logged and contactQuery stays null, so a later
			// connected broadcast tries again.
			try {
				queryRec = queryParser.createQuery(specs, 1,
						new UnsignedLong(295L), root.serverRequestBridge.getWorkingDirectory());
			} catch (RecordException e) {
				root.logger.error("ContactCache exception:", e);
				return;
			}
			contactQuery = root.serverRequestBridge.openQuery("contact_cache", queryRec, true);
			contactQuery.setResultsListener(this);
		}
	}
	
	//method for close cursor query
	synchronized void cleanup() {
		if (contactQuery != null) {
			contactQuery.close();
			// Resetting to null lets the next connected broadcast open a fresh query.
			contactQuery = null;
			contacts.clear();
		}
	}


}
