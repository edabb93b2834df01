/*
 * Wraps a file-group record and sets flag bits from its global map at construction: bit 0x40 when
 * the map's JPG frame is on the server, and bits 0x80 and 0x400 from the info for the last key.
 * Group key, size and modification time are read lazily and cached once found. compareTime orders
 * file records by modification time.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.datastore.recordwrapper.FileGlobalMap;
import com.pelvabex.datastore.recordwrapper.FileGroupRecord;
import com.pelvabex.datastore.recordwrapper.FileInfoRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class BBFileRecord extends BBRecord {
	protected String groupKey = null;
	protected Long fileSize = null;
	
	protected Long lastModTime = null;
	
	public BBFileRecord(Record rec) {
		super(rec);
		
		if(wRecord instanceof FileGroupRecord) {
			FileGroupRecord fg = (FileGroupRecord)wRecord;
			try {
				FileGlobalMap map = fg.getGlobalMapWrapper();
				if (map != null) {
					FileInfoRecord info = map.getJpgFrame();
					
					if (info != null && info.isPresentOnServer()) {
						// Set only when the JPG frame's info exists and is present on the server.
						flags |= 0x40;
					}
					
					// The last key is cached in groupKey here, so getGroupKey can skip another
					// lookup.
					String lastKey = groupKey = fg.getLastKey();
					if (lastKey != null) {
						FileInfoRecord lastInfo = map.findFileInfo(lastKey);
						if (lastInfo != null) {
							String mediaType = lastInfo.getMediaType();
							if ("video".equals(mediaType)) {
								// Set when the last key's media type is exactly "video".
								flags |= 0x80;
							}
							
							if (!lastInfo.isPresentOnServer()) {
								flags |= 0x400;
							}
						}
					}
				}
			} catch (RecordException e) {
				Logger.getInstance().error("BBFileRecord exception:" , e);
			}
		}
	}
	
	/**
	 * Leaves every field at its default, with no wrapped record.
	 */
	protected BBFileRecord() {
		// Protected constructor for use by derived classes
	}
	
	public final FileGroupRecord getFileGroup() {
		return wRecord instanceof FileGroupRecord ? (FileGroupRecord) wRecord : null;
	}
	
	/**
	 * Retries the lookup on each call while the key is still null, for example when the wrapped
	 * record is not a file group.
	 */
	public String getGroupKey() {
		if (groupKey == null) {
			try {
				// Stays null when the wrapped record is not a file group.
				FileGroupRecord group = getFileGroup();
				groupKey = (group != null ? group.getLastKey() : null);
			} catch (RecordException e) {
				e.printStackTrace();
			}
		}
		return groupKey;
	}
	
	public long getLastModTime() {
		// Stays null when there is no file group or the lookup fails, so the lookup runs again
		// next call and 0 is returned.
		if (lastModTime == null) {
			try {
				FileGroupRecord group = getFileGroup();
				lastModTime = (group != null ? group.getLastLastModTime() : null);
			}
			catch(final RecordException e) {
				Logger.getInstance().error("Failed to retrieve last modified time for " + this, e);
			}
		}
		return (lastModTime != null ? lastModTime.longValue() : 0);
	}
	
	/**
	 * Cached like getLastModTime; 0 when no size could be read.
	 */
	public long getFileSize() {
		if(fileSize == null) {
			try {
				FileGroupRecord group = getFileGroup();
				fileSize = (group != null ? group.getLastTotalSize() : null);
			}
			catch(final RecordException e) {
				Logger.getInstance().error("Failed to retrieve total size for " + this, e);
			}
		}
		return (fileSize != null ? fileSize.longValue() : 0);
	}
	
	/**
	 * Returns 1 when this record is older, -1 when newer, and 0 for equal times or a non-file
	 * record; for example, times 100 and 200 give 1, which puts newer records first.
	 */
	@Override
	public int compareTime(BBRecord another) {
		int i = 0;
		if (another instanceof BBFileRecord) {
			long cur = getLastModTime();
			long an = ((BBFileRecord)another).getLastModTime();
			if (cur < an) i = 1;
			else if (an < cur) i = -1;
		}
		return i;
	}
}
