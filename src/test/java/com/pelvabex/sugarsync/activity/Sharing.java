/*
 * Shared setup for the sharing tests. The constructor starts a server for USER, marks the account
 * OK and signs the phone in. The other methods put objects on the server, turn server records back
 * into the app's ChangeEvent items, settle the app until a condition holds, and run item actions
 * through HandlerFactory. put and item are static, so tests that build their own server can use
 * them too.
 */
package com.pelvabex.sugarsync.activity;


import android.provider.MediaStore;

import app.config.records.ChangeEvent;
import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.tables.Record;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.tools.Phone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.server.CloudServer;

/**
 * Test helper for the sharing screens: a user signed in from the program's start and on the main
 * screen, items put on the stand-in server, read back through the app's own record wrappers.
 */
class Sharing
{
	static final String USER = "owner@example.com";

	final CloudServer server;
	final Phone phone;
	final String root;
	/**
	 * Gives each folder built by folder() its own value, starting at 1 because it is incremented
	 * before use.
	 */
	private int counter;

	/**
	 * The media store provider is replaced before the phone signs in, so anything the app does at
	 * startup already sees it.
	 */
	Sharing() throws Exception
	{
		// a phone's media store deletes nothing when nothing matches; Robolectric's fake one throws
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		server = CloudServer.startForTest(USER, "secret123");
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		root = "/sc/" + server.userId();
		phone = Phone.loggedIn(server.address(), USER, "secret123");
	}

	static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Stores the object on the server, with the time of the change, as the server itself would. */
	String put(DatastoreObject obj) throws Exception
	{
		return put(server, obj);
	}

	/**
	 * Copies the app-side record's bytes into the server's record type and adds "tc" in whole
	 * seconds. For example, 5250 ms becomes 5. Returns the object's path for later lookups.
	 */
	static String put(CloudServer server, DatastoreObject obj) throws Exception
	{
		com.pelvabex.record.Record r = new com.pelvabex.record.Record();
		r.setByteArray(obj.getRecord().toBytes(), true);
		r.setValue("tc", Long.valueOf(System.currentTimeMillis() / 1000));
		server.store.put(r);
		return obj.getPath().toString();
	}

	String folder(String name) throws Exception
	{
		Folder f = new Folder();
		f.addFolder(name, root + "/2", 900, ++counter);
		return put(f);
	}

	/** A file of that many bytes in Magic Briefcase, with a public link if linked. */
	String file(String name, int size, boolean linked) throws Exception
	{
		// putFile returns the new file's path, and item reads it back as an app object so a web
		// link can be added to it.
		DatastoreObject f = item(server.store.putFile(root + "/2", name, new byte[size])).getItem();
		if (linked)
		{
			f.enableWebLink(server.userId());
			// The link is only added to the local object, so it has to be stored again for the
			// server to have it.
			put(f);
		}
		return f.getPath().toString();
	}

	/** The server's object as the app's item. */
	ChangeEvent item(String path) throws Exception
	{
		return item(server.store.get(path));
	}

	/**
	 * The server record is serialized with its header and loaded with its header, so both record
	 * types agree on the byte layout.
	 */
	static ChangeEvent item(com.pelvabex.record.Record stored) throws Exception
	{
		Record r = new Record();
		r.loadWithHeader(stored.toByteArray(true), true);
		return ChangeEvent.createRecord(r);
	}

	interface Check
	{
		boolean holds() throws Exception;
	}

	/** Lets the app run until the check holds, at most the given seconds. */
	boolean until(Check check, int seconds) throws Exception
	{
		// The long multiply keeps large values from overflowing int; 30 seconds gives 30000 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.holds())
		{
			if (System.currentTimeMillis() > end)
				return false;
			phone.settle();
		}
		return true;
	}

	/** Runs one of the app's item actions on the item, as the item's menu does. */
	void act(int action, String path) throws Exception
	{
		HandlerFactory.ActionHandler handler = HandlerFactory.createHandler((MainActivity) phone.top(), action);
		handler.addItem(item(path));
		handler.start();
		phone.settle();
	}
}
