/*
 * Works out asynchronously whether a folder is shared, and reports the answer through
 * ShareCallback. start stores the callback and loads objectKey. Each result arrives in
 * onObjectLoaded or onFailure, which either answers or issues another query after changing
 * objectKey. That walks from a collection or file group to its membership path, or to share
 * permissions. Because objectKey and callback are overwritten as the walk proceeds, one instance
 * runs one check at a time.
 */
package com.pelvabex.app.android.sync;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.log.Logger;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ReceivedShareInfo;
import app.net.session.NoOpResultListener;
import app.tables.Record;
import app.tables.RecordException;

public class ShareChecker 
	extends NoOpResultListener
{
	public interface ShareCallback
	{
		public void onShared();
		public void onNotShared();
		public void onError();
	}
	private ChangeEvent folder;
	private ShareCallback callback;
	private String objectKey;
	private boolean isReceivedShare;

	/**
	 * objectKey starts as the folder's path, and the folder field is only set later when an owned
	 * writable collection is loaded.
	 */
	ShareChecker(ChangeEvent folder)
	{
		this(folder.getPath());
	}
	
	private ShareChecker(String objectKey)
	{
		this.objectKey = objectKey;
		isReceivedShare = false;
	}
	
	private void lookupFolder()
	{
		String baseUrl = AppSession.getBaseUrl();
		String path = ReceivedShareInfo.sharefolderPermsPath(objectKey, baseUrl);
		// When no permissions path can be built, the folder is reported as not shared without a
		// query.
		if (path != null) {
			AppSession.getInstance().getService().loadQuery(path, this);
		} else {
			callback.onNotShared();
		}
	}
	private void handleCollection(FolderItem col)
	{
		// An owned read-only collection counts as shared. An owned writable one needs a
		// share-permissions lookup on the current objectKey.
		if (col.isOwner()) {
			if (col.isReadOnly()) {
				callback.onShared();
			} else {  
				this.folder = col;
				lookupFolder();
			}
		} else if (!col.isInSyncRoot() && col.getEntity().getName().equals("ScRootFolder.ScFolder.ScCollection.ScDatastoreObject")) {
			// Another user's root folder: no share the user is in was found on the way up.
			callback.onNotShared();
		} else {		
			// Any other collection is resolved through its file-folder membership and loaded
			// again.
			resolveRemote(col);
		}
	}
	
	private void notifyResult()
	{
		// This is the error fallback, which reports shared only if isReceivedShare is set and
		// otherwise reports an error.
		if (isReceivedShare) {
			callback.onShared();
		} else {
			callback.onError();
		}
	}
	
	private void requestObject()
	{
		AppSession.getInstance().getService().loadQuery(objectKey, this);
	}

	private void resolveRemote(ChangeEvent folder)
	{
		try {
			DatastoreObject dso = new DatastoreObject(folder.getEntity());
			// objectKey is replaced here, so later queries and failure logs use the membership
			// path.
			objectKey = dso.getFileFolderMembership().getVirtualPath().toString();
			requestObject();
		}
		catch(RecordException re) {
			Logger.getInstance().error("ShareChecker, exception while get filefolder rfm.", re);
			notifyResult();
		}
	}
	
	
	@Override
	public void onObjectLoaded(Record rec) 
	{
		// Dispatch depends on the record name's suffix. A name like
		// "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" ends with the folder suffix, so
		// root folders also reach handleCollection.
		if (rec.getName().endsWith("ScFolder.ScCollection.ScDatastoreObject")) {
			FolderItem col = (FolderItem) ChangeEvent.createRecord(rec);
			handleCollection(col);
		} else if (rec.getName().endsWith("ScReceivedShareInfo.ScDatastoreObject")) {
			ReceivedShareInfo info = new ReceivedShareInfo(rec);
			// A received share is hidden once the user left or declined it.
			if (!info.isHidden()) {
				callback.onShared();
			} else {
				callback.onNotShared();
			}
		} else if (rec.getName().endsWith("ScFileGroup.ScDatastoreObject")) {
			// File groups are resolved through their membership, like collections that are neither
			// owned nor a root folder.
			resolveRemote(ChangeEvent.createRecord(rec));
		} else {
			Logger.getInstance().error("ShareChecker, non folder record is obtained!");
			notifyResult();
		}
	}
	
	@Override
	public void onFailure(long result) 
	{
		Logger.getInstance().error("ShareChecker, error during the object request = " + objectKey + 
				" error = " + result);
		// This one failure code is taken as a shared result, and every other code goes to the
		// error fallback.
		if (result == -11497L) {
			callback.onShared();
		} else {
			notifyResult();
		}
	}
	
	public void start(ShareCallback callback)
	{
		// The callback is stored before the first query, so every result path has one to report
		// to.
		this.callback = callback;
		requestObject();
	}
}
