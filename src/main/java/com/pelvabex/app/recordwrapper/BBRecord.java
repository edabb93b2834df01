/*
 * Wraps a datastore Record for the app layer and caches its display name, path and a bit set of
 * type and state flags, so lists can sort and query records without reading metadata again. The
 * constructor derives these values. getWrapperForRecord picks the concrete subclass, and saveToDS
 * passes the record to a session whose listener only logs errors. A web-link or shortcut extension
 * can be attached later.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.app.NetworkConfig;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.SugarSyncAppFactory;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.RootFolderRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.datastore.recordwrapper.WorkspaceRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.text.MessageFormat;

/**
 * 
 * BB record wrapper.
 * 
 * 
 */
public class BBRecord 
{
	/**
	 * Each flag is a distinct power of two, so several combine in flags and are tested with a
	 * bitwise AND.
	 */
	protected static final int FOLDER_FLAG = 1;

	protected static final int ROOT_FOLDER_FLAG = 2;

	protected static final int WORKSPACE_FLAG = 4;

	protected static final int ALLOW_RENAME_FLAG = 8;

	protected static final int WEBLINK_FLAG = 16;

	protected static final int UPLOADING_FLAG = 32;

	protected static final int JPG_POSTER_FLAG = 64;

	protected static final int VIDEO_FLAG = 128;

	protected static final int LABEL_FLAG = 256;

	protected static final int SPECIAL_FLAG = 512;

  /**
   * Inverted sense: a set bit means the record is absent from the server, and isPresentOnServer
   * negates the test.
   */
  protected static final int NOT_PRESENT_ON_SERVER = 1024;

  protected static final int WAIT_UPLOAD_FLAG = 2048;
	
	protected Record rec;

	protected DatastoreObjectRecord wRecord;
	/**
	 * Holds one extension at a time; an extend call of another type replaces it, because extract
	 * returns null for a different type.
	 */
	protected Object extension;

	protected String displayName;

	protected String path;
	
	protected String dsHash;
	
	protected int flags; 
	
  protected BBRecord() {
	    this.extension = null;
  }
  
	protected BBRecord(Record rec) {
		this.rec = rec;
		this.extension = null;
		wRecord = Metadata.getDatastoreWrapper(rec);
		flags = 0;
		try 
		{
			this.displayName = wRecord.getDisplayName();
			Path p = wRecord.getPath();
			if (p != null) {
				path = p.toString();
			} else {
				path = "";
			}

			dsHash = null;
			
			if (wRecord instanceof RootFolderRecord) {
				flags |= ROOT_FOLDER_FLAG;
			}
			
			if (wRecord instanceof WorkspaceRecord) {
				flags |= WORKSPACE_FLAG;
			}
			
			if (wRecord instanceof FolderRecord) {
				flags |= FOLDER_FLAG;
			}
			
			// Rename is allowed unless the record is a root folder or workspace; a plain folder
			// ends with flags 9 (FOLDER_FLAG 1 plus ALLOW_RENAME_FLAG 8).
			if ((flags & (ROOT_FOLDER_FLAG | WORKSPACE_FLAG)) == 0) {
				flags |= ALLOW_RENAME_FLAG;
			}
			
			if (BBWebLinkExtension.webLinkActive(wRecord)) {
				flags |= WEBLINK_FLAG;
			}
		} catch (RecordException e) {
			path = "";
			displayName = "";
		}
	}
	
	/**
	 * Releases the backing record; cached name, path and flags still answer queries, but getRec
	 * and getDatastoreObject return null afterwards.
	 */
	public void freeMetadata() {
	    this.rec = null;
	    this.wRecord = null;
	}
	
	public final DatastoreObjectRecord getDatastoreObject() {
		return wRecord;
	}
	
	public boolean isWorkspace() {
		return (flags & WORKSPACE_FLAG) == WORKSPACE_FLAG;
	}

	public boolean isRootFolder() {
		return (flags & ROOT_FOLDER_FLAG) == ROOT_FOLDER_FLAG;
	}

	public boolean isFolder() {
		return (flags & FOLDER_FLAG) == FOLDER_FLAG;
	}

	public boolean isWebLink() {
		return (flags & WEBLINK_FLAG) == WEBLINK_FLAG;
	}

	public boolean allowsRename() {
		return (flags & ALLOW_RENAME_FLAG) == ALLOW_RENAME_FLAG;
	}

	public boolean isUploading() {
		return (flags & UPLOADING_FLAG) == UPLOADING_FLAG;
	}

  public boolean isWaitUpload() {
    return (flags & WAIT_UPLOAD_FLAG) == WAIT_UPLOAD_FLAG;
  }

	public boolean isLabel() {
		return (flags & LABEL_FLAG) == LABEL_FLAG;
	}

	public boolean isSpecial() {
		return (flags & SPECIAL_FLAG) == SPECIAL_FLAG;
	}

	public void setUploading(boolean uploading) {
		if (uploading) {
			flags |= UPLOADING_FLAG;
		} else {
			flags &= ~UPLOADING_FLAG;
		}
	}

  public void setWaitUpload(boolean wait) {
    if (wait) {
      flags |= WAIT_UPLOAD_FLAG;
    } else {
      flags &= ~WAIT_UPLOAD_FLAG;
    }
  }

	public boolean isHasJpgPoster() {
		return (flags & JPG_POSTER_FLAG) == JPG_POSTER_FLAG;
	}

	public boolean isVideo() {
		return (flags & VIDEO_FLAG) == VIDEO_FLAG;
	}

  public boolean isPresentOnServer() {
    return (flags & NOT_PRESENT_ON_SERVER) != NOT_PRESENT_ON_SERVER;
  }

	public String getDSIDHash() 
	{
		// An empty path gives no hash; otherwise the hash is computed once and cached in dsHash.
		if (path.length() == 0) return null;
		
		if (dsHash == null) 
		{
			dsHash = SugarSyncAppFactory.getApp().getMD5Util().getHash(path);
		}
		
		return dsHash;
	}

	/**
	 * Checks the mobile-device type first, then folders, then images judged by the display name;
	 * anything else becomes a plain file record. The temporary BBRecord only supplies the folder
	 * flag and name.
	 */
	public static BBRecord getWrapperForRecord(Record rec) {
		if ("ScMobileDevice.ScCollection.ScDatastoreObject".equals((new DatastoreObjectRecord(rec)).getType())) {
			return new BBMobileDeviceRecord(rec);
		}
		BBRecord bbRec = new BBRecord(rec);
		if (bbRec.isFolder()) {
			return new BBFolderRecord(rec);
		}
		
		if (SugarSyncAppFactory.getApp().getExtensionUtil().isImage(bbRec.toString())) {
		  return new BBImageFileRecord(rec);
		}
		return new BBFileRecord(rec);
	}

	public void saveToDS() {
		saveToDS(SessionManager.getInstance().getSession());
	}
	
	public void saveToDS(Session s) {
		saveToDS(s, new DatastoreObjectRecord(rec));
	}
	
	public boolean isOwned() 
	{
	  return getPath().startsWith(SessionManager.getWorkingDirectory());
	}
	
	/**
	 * Saving is asynchronous; every success callback is empty, so callers get no confirmation and
	 * errors are only logged by code.
	 */
	public static void saveToDS(Session s, ThreadSafeRecord dsRec) 
	{
		s.saveObject(dsRec, new VolumeListener() {

			@Override
			public void sendGetObjectResponse(final Record rec) {
			}

			@Override
			public void sendError(long errorCode) {
				Logger.getInstance().error( "BBRecord.saveToDS error = " + errorCode);
			}

			@Override
			public void sendSaveObjectResponse(Record rec) {
			}

			@Override
			public void sendRemoveObjectResponse() {
			}

			@Override
			public void sendBucketChidResponse(long bucketChid) {
			}

		});
	}

	/**
	 * Folders sort before non-folders, then by case-insensitive name: folder "zeta" precedes file
	 * "Alpha", and file "alpha" precedes file "Beta".
	 */
	public int compareTo(BBRecord another) 
	{
		if (isFolder() && !another.isFolder()) {
			return -1;
		} else if (!isFolder() && another.isFolder()) {
			return 1;
		}

    return displayName.toLowerCase().compareTo(another.toString().toLowerCase());
	}
	
	/**
	 * Uploading records rank first, then folders; records equal on both compare as 0.
	 */
	public int compareHierarcyTo(BBRecord another) 
	{
		if (isUploading() && !another.isUploading()) {
			return -1;
		} else if (another.isUploading() && !isUploading()) {
			return 1;
		} else if (isFolder() && !another.isFolder()) {
			return -1;
		} else if (!isFolder() && another.isFolder()) {
			return 1;
		}
		
		return 0;
	};

  
  public String getPath() {
		return path;
	}

  
  public Record getRec() {
		return rec;
	}

	public String toString() 
	{
		return displayName;
	}

	public void setName(String newName) 
	{
		try 
		{
		  DatastoreObjectRecord dR = new DatastoreObjectRecord(rec);
			dR.setDisplayName(newName);
			this.displayName = newName;
		} catch (RecordException e) {
			e.printStackTrace();
		}
	}
	
  /**
   * Returns the parent directory only when it sits one level under "/sc/": "/sc/42/a.txt" gives
   * "/sc/42", while "/sc/42/docs/a.txt" gives null.
   */
  public String getUserDirectory() 
  {
    int index = path.lastIndexOf('/');
    if (index != -1) 
    {
      String dir = path.substring(0, index);
      if (dir.startsWith("/sc/") && dir.indexOf('/', 4) == -1) 
      {
        return dir;
      }
    }
    return null;
  }
	
	public String getUserId() 
	{
	  return Metadata.getUserIdFromPath(path);
	}
	
	/**
	 * Uses the path after its second slash, maps digits 0-4 to 5-9 and 5-9 to 0-4, and turns
	 * slashes into underscores: "/sc/123/45" gives "678_90" after the "D" in the folder or file
	 * template. A path with fewer than two slashes gives "".
	 */
	public String getPublicPath() {
		int firstSlash = path.indexOf('/');
		int start = path.indexOf('/', firstSlash + 1);
		if (start < 0) {
			return "";
		}
		
		String template;
		if (isFolder()) {
			template = "https://" + NetworkConfig.getPublicPath() + "/wf/D{0}";
		} else {
			template = "https://" + NetworkConfig.getWebServerName() + "/pf/D{0}";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = start + 1; i < path.length(); i++) {
			char ch = path.charAt(i);
			if (ch >= '0' && ch <= '4') {
				ch += 5;
			} else if (ch >= '5' && ch <='9') {
				ch -= 5;
			} else if (ch == '/') {
				ch = '_';
			}
			buf.append(ch);
		}
		return MessageFormat.format(template, buf.toString());
	}
	
	public void setExtension(Object ob) {
		extension = ob;
	}
	
	public Object getExtension() {
		return extension;
	}
	
	public int compareTime(BBRecord another) {
		return 0;
	}
}
