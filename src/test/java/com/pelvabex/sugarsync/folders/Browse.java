/*
 * Gives each folder test one signed-in account and ways to put folders and files into the
 * CloudServer's store without going through the app. root is /sc/ plus the server's user id, and
 * every folder path here is built from it. Folders get their record from newFolder and are stored
 * through put, while files go straight through the store's putFile.
 */
package com.pelvabex.sugarsync.folders;


import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.tools.Phone;

import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Test helper for the folder lists: a user signed in from the program's start and on the main
 * screen, and objects put on the stand-in server as the server itself stores them.
 */
class Browse
{
	static final String USER = "browse@example.com";

	final CloudServer server;
	final Phone phone;
	final String root;
	/**
	 * Starts at 0 and is raised before each use, so folders get 1, 2, 3 in the order they are
	 * made.
	 */
	private int counter;

	Browse() throws Exception
	{
		server = CloudServer.startForTest(USER, "secret123");
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		root = "/sc/" + server.userId();
		phone = Phone.loggedIn(server.address(), USER, "secret123");
	}

	static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}

	MainActivity main()
	{
		return (MainActivity) phone.top();
	}

	/** Stores the object on the server as the server itself would (change time set): open queries are told. */
	String put(DatastoreObject obj) throws Exception
	{
		// The change time is stored in whole seconds, so 12345678 ms becomes 12345.
		obj.getRecord().setLong("tc", System.currentTimeMillis() / 1000);
		// The store takes the other Record class, so the record is copied across as bytes with
		// their header.
		com.pelvabex.record.Record r = new com.pelvabex.record.Record();
		r.setByteArray(obj.getRecord().toBytes(), true);
		server.store.put(r);
		return obj.getPath().toString();
	}

	Folder newFolder(String name, String parent)
	{
		Folder f = new Folder();
		f.addFolder(name, parent, 900, ++counter);
		return f;
	}

	String folder(String name, String parent) throws Exception
	{
		return put(newFolder(name, parent));
	}

	/** A file uploaded to the folder, as a finished upload leaves it on the server. */
	String file(String name, String parent) throws Exception
	{
		// The content is ten zero bytes, and the p value of the stored record is returned as the
		// file's path.
		return server.store.putFile(parent, name, new byte[10]).getValue("p").toString();
	}
}
