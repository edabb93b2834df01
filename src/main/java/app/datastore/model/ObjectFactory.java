/*
 * Turns raw records into typed datastore objects and builds a few request objects and paths.
 * fromRecord reads a record's kind and looks it up in a lazily built registry of prototype
 * objects, whose wrap method creates an object of the right subclass around the record. The
 * request builders fill a fresh request from the session and the target object, and they return
 * null after logging a RecordException. The path helpers all format /sc/<account>/<suffix>, and
 * parseObjectId reads the account back out.
 */
package app.datastore.model;

import app.log.Logger;
import app.net.session.CursorListener;
import app.net.session.QueryCursor;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import java.util.Hashtable;

public class ObjectFactory
{
	
	/** 
	 * The registry of kinds of objects for the wrapper factory, initialized on first use.
	 */
	private static Hashtable<String,DatastoreObject> registry;
	
	
	/**
	 * Each prototype is built with a null record, which attach skips, and is used only to call
	 * wrap. Its key must equal the kind string its class writes, so that a record of that kind
	 * comes back as that class.
	 */
	private static void initRegistry()
	{
		registry = new Hashtable<String,DatastoreObject>();
		registry.put("ScDatastoreObject",new DatastoreObject(null));
		registry.put("ScShareListElem.ScDatastoreObject",new ShareListElem(null));
		registry.put("ScContact.ScDatastoreObject",new ContactObject(null));
		registry.put("ScMobileTaskStatus.ScDatastoreObject",new MobileTaskStatus(null));
		registry.put("ScShareRequestBase.ScDatastoreObject",new ShareRequestBase(null));
		registry.put("ScPermSetUpdateRequest.ScShareRequestBase.ScDatastoreObject",new PermSetUpdateRequest(null));
		registry.put("ScShareListAddRequest.ScShareRequestBase.ScDatastoreObject",new ShareListAddRequest(null));
		registry.put("ScShareListRmvRequest.ScShareRequestBase.ScDatastoreObject",new ShareListRmvRequest(null));
		registry.put("ScFailedObject.ScDatastoreObject", new FailedObject(null));

		// file group objects
		registry.put("ScFileGroup.ScDatastoreObject",new FileGroup(null));
		registry.put("ScMusic.ScFileGroup.ScDatastoreObject", new Music(null));
		registry.put("ScImg.ScFileGroup.ScDatastoreObject",new Image(null));
		registry.put("ScPhoto.ScImg.ScFileGroup.ScDatastoreObject",new Photo(null));

		// collection objects
		registry.put("ScCollection.ScDatastoreObject",new Collection2(null));
		registry.put("ScFolder.ScCollection.ScDatastoreObject",new Folder(null));
		registry.put("ScWorkspace.ScCollection.ScDatastoreObject",new Workspace(null));	
		registry.put("ScRootFolder.ScFolder.ScCollection.ScDatastoreObject",new RootFolder(null));		
		registry.put("ScMobileDevice.ScCollection.ScDatastoreObject",new MobileDeviceObject(null));
		

		registry.put("ScReceivedShareInfo.ScDatastoreObject",new ReceivedShareInfo(null));
		registry.put("ScResourceMetrics.ScDatastoreObject",new ResourceMetrics(null));

		// subscription status objects
		registry.put("ScSubscriptionStatus.ScDatastoreObject",new UserAccount(null));

		// shared folder references
		registry.put("ScSharedFolderRef.ScDatastoreObject",new SharedFolderRef(null));
	}
	
	
	/**
	 * Creates and returns the appropriate subclass of a given record if possible.
	 * Returns null for a null record, and a plain object for an unregistered kind.
	 */
	public static DatastoreObject fromRecord(Record record)
	{
		if (record == null)
		{
			return null;
		}
		// Checked and filled under one lock, so a caller on another thread never finds the registry
		// before all its kinds are in (it would take a known kind for a plain base object).
		synchronized (ObjectFactory.class)
		{
			if (registry == null)
			{
				initRegistry();
			}
		}
		// The record's kind is read through a plain DatastoreObject, and a kind with no registry
		// entry returns that plain object unchanged.
		DatastoreObject base = new DatastoreObject(record);
		String kindName = base.getKind();
		DatastoreObject protoObject = registry.get(kindName);
		// Example: a record of kind "ScImg.ScFileGroup.ScDatastoreObject" finds the Image
		// prototype and comes back as a new Image over the same record.
		return (protoObject != null)?protoObject.wrap(record):base;
	}
	
	/** 
	 * Creates a permission set update request for an object.
	 */
	public static DatastoreObject newPermSetUpdate(app.net.session.UserAccount session,DatastoreObject dsObj)
	{
		// The steps run in order on one request; if any of them throws RecordException, the error
		// is logged and null is returned.
		PermSetUpdateRequest psur = new PermSetUpdateRequest();
		try {
			psur.initFromSession(session);
			psur.setPathValue(dsObj.getPath());
			psur.setStatusCode(new LongValue(1L));
			psur.setRschValue(new LongValue(1L));
			psur.setStatusText("");
			psur.applySharePermissions(dsObj);
			return psur;
		} catch (RecordException e) {
			Logger.getInstance().error("Metadata exception",e);
			return null;
		}
	}
	
	public static DatastoreObject newShareListRemove(app.net.session.UserAccount session,DatastoreObject dsObj,String recipName)
	{
		ShareListRmvRequest rsl = new ShareListRmvRequest();
		try {
			rsl.initFromSession(session);
			rsl.setPathValue(dsObj.getPath());
			rsl.setStatusCode(new LongValue(1L));
			// Unlike the permission update, this request also sets the permset key to folder, the
			// recipient name and the send-email flag.
			rsl.setPermsetKeyToFolder();
			rsl.setRecipName(recipName);
			rsl.setSendEmail(Boolean.TRUE);
			rsl.setRschValue(new LongValue(1L));
			rsl.setStatusText("");
			return rsl;
		} catch (RecordException e) {
			Logger.getInstance().error("Metadata exception",e);
			return null;
		}
	}
	
	
	public static String getEventsPath(long accountId)
	{
		// For account 42 this gives "/sc/42/3"; the helpers below differ only in the final part.
		return "/sc/"+accountId+"/3";
	}
	
	public static String getDevicePath(long accountId)
	{
		return "/sc/"+accountId+"/32";
	}

	public static String getSubStatusPath(long accountId)
	{
		return "/sc/"+accountId+"/sub_status";
	}

	public static String getQuotaPath(long accountId)
	{
		return "/sc/"+accountId+"/quota";
	}

	public static String getPublicFilesPath(long accountId)
	{
		return "/sc/"+accountId+"/publicfiles";
	}
	
	public static String getShortcutsPath(long accountId)
	{
		return "/sc/"+accountId+"/shortcuts";
	}
	
	public static String getSyncPath(long accountId)
	{
		return "/sc/"+accountId+"/9";
	}
	
	public static String getDataPath(long accountId)
	{
		return "/sc/"+accountId+"/2";
	}

	public static String getRootPath(long accountId)
	{
		return "/sc/"+accountId+"/1";
	}
	
	/** Returns the account part of a path of the form /sc/<account>/<oid>, or null for any other form */
	public static String parseObjectId(String dsid)
	{
		// Example: "/sc/42/7" is cut at the last slash to "/sc/42", which starts with "/sc/" and
		// has no further slash, so "42" is returned. "/sc/42/a/7" and "7" both give null, and a
		// null dsid throws NullPointerException.
		int ix = dsid.lastIndexOf('/');
		if (ix != -1)
		{
			String potentialPath = dsid.substring(0,ix);
			if ((potentialPath.startsWith("/sc/"))&&(potentialPath.indexOf('/',4) == -1))
			{
				return potentialPath.substring(4);
			}
		}
		return null;
	}

	public static QueryCursor fetchContactInfo(app.net.session.UserAccount session,String searchContact,CursorListener listener)
	{
		QueryCursor contactCursor = null;
		try 
		{	
			// The query selects contact objects whose user_id equals searchContact followed by a
			// "u" suffix; searchContact goes into the query text unchanged.
			Record contactQuery = (new ByteTable()).buildQuery(new String[]{"ScContact.ScDatastoreObject [user_id == "+searchContact+"u]"}, 1, new LongValue(291L), session.getBaseUrl());
			
			contactCursor = session.openCursor("ContactInfo for id:"+searchContact,contactQuery);
			contactCursor.setListener(listener);
		}
		catch (RecordException e) 
		{
			Logger.getInstance().error("Metadata exception:", e);
			// On failure the listener is told at once and null is returned, so callers learn of
			// errors through the listener or a null cursor.
			listener.onQueryError();
		}
		return contactCursor;
	}
}
