/*
 * Wraps a folder record, with update time and tag read at construction. Sharing state is read
 * lazily from the record's permission map: one walk of the map yields both the shared flag and the
 * read-only flag. compareTime orders folders by update time.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.datastore.recordwrapper.FolderRecord;
import com.pelvabex.datastore.recordwrapper.PermissionMapRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class BBFolderRecord extends BBRecord {
	private String coverImgFilename = null;
	
	/**
	 * Value of the file-folder permission that marks a read-only share.
	 */
	private static final int SHARE_READ_ONLY = 9;
	private Boolean shareReadOnly = null;
	private Boolean isShared = null;
	private long updateTime = 0;
	private long sharedReceiveTime;
	private String tagLabel;
	private String workspacePath;
	
	public BBFolderRecord(Record rec) {
		super(rec);
		
		try {
			// The record's time value scaled by 1000; for example, 1700 becomes 1,700,000. On
			// failure updateTime stays 0.
			updateTime = wRecord.getTc() * 1000l;
			tagLabel = getFolderObject().getTag();
		} catch (RecordException e) {
			Logger.getInstance().error("BBFolderRecord exceptin:" , e);
		}
		
		// A path ending in "/3" has bit 8 cleared.
		if (path.endsWith("/3")) {
			flags &= ~8;
		}
	}
	
	public final FolderRecord getFolderObject() {
		return (FolderRecord) wRecord;
	}

	public long getSharedReceiveTime() {
		return sharedReceiveTime;
	}
	
	public long getUpdateTime() {
		return updateTime;
	}
	
	public void setSharedReceiveTime(long receiveTime) {
		sharedReceiveTime = receiveTime;
	}
	
	public String getTagLabel() {
		return tagLabel;
	}
	
	public void setWorkspacePath(String workspaceLabel) {
		workspacePath = workspaceLabel;
	}
	
	public String getWorkspacePath() {
		return workspacePath;
	}
	
	public String getCoverImgFilename() {
		return coverImgFilename;
	}
	
	public void setCoverImgFilename(String filename) {
		coverImgFilename = filename;
	}
	
	/**
	 * Calls folderIsShared only for its side effect of setting shareReadOnly. The shared result is
	 * not stored, and the walk repeats while shareReadOnly is still null.
	 */
	public boolean isShareReadOnly() {
		if(shareReadOnly == null) {
			folderIsShared();
		}
		// shareReadOnly stays unset when the folder has no share permissions
		return shareReadOnly != null && shareReadOnly.booleanValue();
	}
	
	/**
	 * The first call caches the result; later calls return the cache.
	 */
	public boolean isShared() {
		if(isShared == null) {
			isShared = folderIsShared();
		}
		return isShared;
	}
	
	/**
	 * Replaces the cached shared state; passing null makes the next isShared call read the
	 * permissions again.
	 */
	public void setShared(Boolean v) {
		isShared = v;
	}
	
	public void setOfflineAccess(boolean offlineAccess) {
		try {
			getFolderObject().setMobileOffline((offlineAccess) ? Boolean.TRUE : Boolean.FALSE);
		} catch (RecordException e) {
		}
	}
	
	/**
	 * Walks the permission map down to the share-list entry; any missing link gives FALSE and
	 * leaves shareReadOnly as it was. A share-list value of 1 means shared. For example,
	 * share-list 1 with file-folder 9 gives shared and read-only.
	 */
	private Boolean folderIsShared() {
		Boolean result;
		try {
			PermissionMapRecord permissionMap = wRecord.getPermsetMapWrapper();
			if (permissionMap == null) {
				result = Boolean.FALSE;
			} else {
				PermissionMapRecord.PermissionRecord shareFolderPermission = permissionMap.getShareFolderPermission();
				if(shareFolderPermission == null) {
					result = Boolean.FALSE;
				} else {
					PermissionMapRecord.PermissionSetRecord permissionSet = shareFolderPermission.getMapWrapper();
					if(permissionSet == null) {
						result = Boolean.FALSE;
					} else {
						UnsignedLong perm = permissionSet.getShareListShareFolder();
						if (perm == null) {
							result = Boolean.FALSE;
						} else {
							result = (perm.intValue() == 1 ? Boolean.TRUE : Boolean.FALSE);
							UnsignedLong shareType = permissionSet.getFileFolder();
							if(shareType != null) { 
								shareReadOnly = (shareType.intValue() == SHARE_READ_ONLY ? Boolean.TRUE : Boolean.FALSE);
							} else {
								shareReadOnly = Boolean.FALSE;
							}
						}
					}
				}
			}
		}
		catch (RecordException e) {
			Logger.getInstance().error("BBFolderRecord exception:" , e);
			result = Boolean.FALSE;
		}
		
		return result;
	}
	
	/**
	 * Returns 1 when this folder was updated earlier, -1 when later, and 0 otherwise or for a
	 * non-folder record, so newer folders sort first.
	 */
	@Override
	public int compareTime(BBRecord another) {
		int i = 0;
		if (another instanceof BBFolderRecord) {
			long cur = getUpdateTime();
			long an = ((BBFolderRecord)another).getUpdateTime();
			if (cur < an) i = 1;
			else if (an < cur) i = -1;
		}
		return i;
	}
}
