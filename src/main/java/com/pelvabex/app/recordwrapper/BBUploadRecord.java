/*
 * Placeholder for an item being uploaded, with no backing record and the uploading flag set; path
 * holds a dsid or a key like "local:/a.jpg:parent:/sc/1".
 */
package com.pelvabex.app.recordwrapper;

public class BBUploadRecord extends BBRecord {
	public BBUploadRecord(String name, boolean folder) {
	    this.rec = null;
	    this.wRecord = null;
		displayName = name;
		dsHash = null;
		path = null;
		flags = (folder ? FOLDER_FLAG : 0) | UPLOADING_FLAG;
	}
	
	public BBUploadRecord(String dsid) {
		this(null, false);
		this.path = dsid;
	}
	
	public void setPath(String parentPath, String localPath) {
		StringBuffer buf = new StringBuffer("local:");
		buf.append(localPath);
		buf.append(":parent:");
		buf.append(parentPath);
		path = buf.toString();
	}
}
