/*
 * Sets a copied JPEG as its folder's album cover if the folder has none yet. checkForCover records
 * one image path per folder DSID and starts an asynchronous object request. The inner listener
 * then reads the folder record, sets the recorded path when no cover exists, and saves it.
 * Registrations are never removed, so each folder is handled once per process.
 */
package com.pelvabex.app.android.util.http;

import com.pelvabex.app.SessionManager;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.util.Hashtable;

public class AlbumCoverUpdater {
	private static AlbumCoverUpdater instance;
	/**
	 * Folder DSID to image path. A present key both blocks repeat registration and supplies the
	 * path once the response arrives.
	 */
	private Hashtable<String, Path> albumRelations = new Hashtable<String, Path>();
	
	public static AlbumCoverUpdater getInstance(){
		if(instance == null){
			instance = new AlbumCoverUpdater();
		}
		
		return instance;
	}
	
	/**
	 * Synchronized so the check-then-put cannot register the same folder twice.
	 */
	public synchronized void checkForCover(String parentDsid, String imageFilePath){
		if(parentDsid==null || albumRelations.get(parentDsid) != null){
			//this folder DSID already existed, we already registered.
			return;
		}
		
		albumRelations.put(parentDsid, new Path(imageFilePath));
		new CoverChecker(parentDsid).start();
	}
	
	
	private AlbumCoverUpdater(){
	}
	
	private class CoverChecker extends BasicVolumeListener {
		private String albumDsid;
		public CoverChecker(String dsid){
			this.albumDsid=dsid;
		}
		
		public void start(){
			SessionManager.getInstance().getSession().requestObject(albumDsid, this);
		}

		@Override
		public void sendGetObjectResponse(Record ro) {
			if (!ro.getType().endsWith("ScFolder.ScCollection.ScDatastoreObject"))
				return;
			FolderRecord fR = new FolderRecord(ro);
			try {
				if(fR.getCoverImg()==null){
					Path imagePath=albumRelations.get(albumDsid);
					if(imagePath!=null)
						fR.setCoverImg(imagePath);
					SessionManager.getInstance().getSession().saveObject(fR, this);
				}
			} catch (RecordException e) {
				Logger.getInstance().error("AlbumCoverUpdater exception:", e);
			}
		}

		@Override
		public void sendSaveObjectResponse(Record ro) {
			Logger.getInstance().debug("Setup cover for album:"+albumDsid);
		}

		@Override
		public void sendError(long error) {
			Logger.getInstance().error("AlbumCoverUpdater fail to handler record related to "+albumDsid+" folder.");
		}
		
	}
}
