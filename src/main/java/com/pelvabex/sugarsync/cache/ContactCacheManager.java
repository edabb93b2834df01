/*
 * Keeps two in-memory contact maps filled from a live query cursor: one keyed by a path built from
 * the contact's primary email, one keyed by the contact's own path. A connect broadcast opens the
 * cursor and registers this object as its listener. A logout broadcast closes the cursor and
 * empties both maps. Each cursor notification is drained in onUpdatesAvailable, which adds or
 * removes map entries and, if anything changed, posts an update broadcast on the main thread.
 * getName and findContact read the concurrent maps without taking the lock.
 */
package com.pelvabex.sugarsync.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.ConcurrentHashMap;

import com.pelvabex.app.android.AndroidApp;
import app.net.session.QueryCursor;
import app.net.session.CursorListener;
import app.config.records.Contact;
import app.config.records.ChangeEvent;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

/**
 * Cache for contacts, looked up by path and by id
 */
public class ContactCacheManager  extends BroadcastReceiver implements ItemNameResolver, CursorListener {

	private QueryCursor query;
	private ConcurrentHashMap<String,Contact> byPath;
	/**
	 * Keyed by contact.getPath(); getName looks up a change event's path here, while findContact
	 * uses byPath.
	 */
	private ConcurrentHashMap<String,Contact> byId;
	private ServiceRegistry service;
	
	
	public ContactCacheManager(ServiceRegistry serviceRegistry) {
		service = serviceRegistry;
		service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
		service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
		byPath = new ConcurrentHashMap<String,Contact>();
		byId = new ConcurrentHashMap<String,Contact>();
	}

	@Override
	public String getName(ChangeEvent item) {
		Contact c = byId.get(item.getPath());
		// Falls back to the event's own path when no contact is cached or its text form is empty.
		return (c != null && c.toString().length() > 0) ? c.toString() : item.getPath();
	}
	@Override
	public Contact findContact(String path) {
		return byPath.get(path);
	}
	/**
	 * Synchronized with onUpdatesAvailable so a drain cannot run while the cursor is being closed;
	 * the maps are cleared only if a cursor was open.
	 */
	synchronized void close() {
		if (query != null) {
			query.close();
			query = null;
			byPath.clear();
			byId.clear();
		}
	}
	/**
	 * Does nothing if a cursor already exists, so a repeated connect broadcast opens no second
	 * cursor; on RecordException it returns with query still null, so a later connect can retry.
	 */
	void openQuery() {
		if (query == null) {
			ByteTable table = new ByteTable();
			Record r;
			String [] fields = new String[]{"ScContact.ScDatastoreObject"};
			try {
				r = table.buildQuery(fields, 1,	new LongValue(295L), service.account.getBaseUrl());
			} catch (RecordException e) {
				service.logger.error("ContactCache exception:", e);
				return;
			}
			query = service.account.openCursorWithPolicy(
					"contact_cache", r, true);
			query.setListener(this);
		}
	}
	@Override
	public boolean accepts(Record record) {
		return true;
	}
	@Override
	public synchronized void onUpdatesAvailable() {
		if (query == null)
			return;
		boolean updated = false;
		while(query.hasNext()) {
			QueryCursor.ChangeEntry change = query.nextRecord();
			Contact contact = new Contact(change.record);
			if (contact.getPrimaryEmail() != null) {
				// The path key is derived from the user id, and findContact expects this form.
				String path = "/sc/" + contact.getPrimaryEmail(); 
				// Change type 1 adds or replaces the entry; any other type removes it, in both
				// maps.
				if (change.type == 1) {
					byPath.put(path, contact);
				} else {
					byPath.remove(path);
				}
				updated = true;
			}
			if (contact.getPath() != null) {
				if (change.type == 1) {
					byId.put(contact.getPath(), contact);
				} else {
					byId.remove(contact.getPath());
				}
				updated = true;
			}
		}
		// The broadcast goes out only when at least one entry was touched, and always from the
		// main thread.
		if (updated)
    		AndroidApp.runOnMainThread(new Runnable() {
				@Override
				public void run() {
		    		service.localBroadcast.sendBroadcast(new Intent("IContactCache.updated"));
				}
    		});
	}
	@Override
	public void onQueryError() {
		service.logger.error("Error while listen contact cache query");
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("SugarSyncService.connected")) {
			openQuery();
		} else if (intent.getAction().equals("SugarSyncService.logout")) {
			close();
		}
	}
}
