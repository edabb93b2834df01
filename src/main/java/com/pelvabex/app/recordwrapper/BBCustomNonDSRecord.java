/*
 * Holds a record that has no wrapped datastore object: name, path, folder flag, id and
 * modification time are set by the caller. Bits in flags are toggled by the setters.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.record.Path;

public class BBCustomNonDSRecord extends BBRecord {
	protected int id;	
	protected long lastModTime;
	
	/**
	 * flags starts at 1 for a folder and 0 otherwise; the path starts empty.
	 */
	public BBCustomNonDSRecord(String displayName, boolean isFolder) {
		this.displayName = displayName;
		flags = (isFolder) ? 1 : 0;
		path = "";
		lastModTime = 0;
		id = 0;
	}
	
	/**
	 * Always marked as a folder, with an empty name.
	 */
	public BBCustomNonDSRecord(Path path) {
		displayName = "";
		flags =  1;
		this.path = path.toString();
		lastModTime = 0;
		id = 0;
	}
	
	public BBCustomNonDSRecord(String displayName, boolean isFolder, int id) {
		this(displayName, isFolder);	
		this.id = id;
	}
	
	/**
	 * Sets or clears bit 2 and leaves the other bits alone.
	 */
	public void setIsRootFolder(boolean isRootFolder) {
		if (isRootFolder) {
			flags |= 2;
		} else {
			flags &= ~2;
		}
	}
	
	/**
	 * Sets or clears bit 0x100 and leaves the other bits alone.
	 */
	public void setIsLabel(boolean isLabel) {
		if (isLabel) {
			flags |= 0x100;
		} else{
			flags &= ~(0x100);
		}
	} 
	
	public int getID() {
		return id;
	}
	
	public void saveToDS() {
		// DO NOTHING
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public void setName(String newName) {
		displayName = newName;
	}
	
	public void setLastModTime(long lastModTime) {
		this.lastModTime = lastModTime;
	}
	
	public long getLastModTime() {
		return lastModTime;
	}
}
