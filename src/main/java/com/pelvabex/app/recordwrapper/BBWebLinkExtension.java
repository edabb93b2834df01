/*
 * Reads a record's web-link state from its membership in "publicfiles" under the working
 * directory, plus optional link info: access count, expiry and passcode. extend attaches this data
 * to a BBRecord once. webLinkActive is the static check the BBRecord constructor uses to set
 * WEBLINK_FLAG.
 */
package com.pelvabex.app.recordwrapper;

import com.pelvabex.app.SessionManager;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.WebLinkInfoRecord;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class BBWebLinkExtension 
{

	private boolean writable;
	
	private boolean active;
	
	private long accessCount;

	private long timeLinkCreated;

	private long expiry;

	private String password;

	public static boolean extend(BBRecord rec) 
	{
		boolean result = true;
		BBWebLinkExtension ext = extract(rec);
		if (ext == null) {
			ext = new BBWebLinkExtension();
			try {
				ext.init(rec.getRec());
				rec.setExtension(ext);
			} catch (RecordException e) {
				result = false;
			}
		}
		return result;
	}
	
	public static BBWebLinkExtension extract(BBRecord rec) {
		Object ext = rec.getExtension();
		if (ext != null && ext instanceof BBWebLinkExtension) {
			return (BBWebLinkExtension) ext;
		}
		return null;
	}

	public boolean isWritable() {
		return writable;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public long getAccessCount() {
		return accessCount;
	}
	
	public long getTimeLinkCreated() {
		return timeLinkCreated;
	}

	public long getExpiry() {
		return expiry;
	}
	
	public String getPasscode() {
		return password;
	}
	
	/**
	 * Active means the membership exists, is named "public_rw" or "public_ro", and is not removed.
	 */
	public static boolean webLinkActive(DatastoreObjectRecord dR) throws RecordException {
		Path path = new Path(SessionManager.getWorkingDirectory() + "/publicfiles");
		RefVectorMembershipRecord mb = dR.getRfmWithPath(path);
		return (mb != null && 
		    (mb.getVMName().equals("public_rw") || mb.getVMName().equals("public_ro")) && 
		    !mb.isRemoved());
	}
	
	private BBWebLinkExtension() {
		this.writable = false;
		this.active = false;
		this.accessCount = 0;
		this.timeLinkCreated = 0;
		this.expiry = 0;
		this.password = null;
	}
	
	private void init(Record rec) throws RecordException 
	{
  	Path path = new Path(SessionManager.getWorkingDirectory() + "/publicfiles");
		DatastoreObjectRecord dR = new DatastoreObjectRecord(rec);
		RefVectorMembershipRecord mb = dR.getRfmWithPath(path);
		if (mb == null) {
			throw new RecordException("Could not find correct membership record - is this record web-link?");
		}
		// The membership name sets writability: "public_rw" is writable and "public_ro" read-only.
		// Any other name throws, so extend returns false and attaches nothing.
		if (mb.getVMName().equals("public_rw")) {
			writable = true;
		} else if (mb.getVMName().equals("public_ro")) {
			writable = false;
		} else {
			throw new RecordException("Unknow name for this membership record");
		}
		// A removed membership still yields data, only with active false.
		active = mb.isRemoved() ? false : true;
		timeLinkCreated = mb.getDateCreated() == null ? 0 : mb.getDateCreated().longValue();
		WebLinkInfoRecord webLinkInfo = dR.getWebLinkInfo();
    // Without link info, access count, expiry and passcode keep 0, 0 and null; a missing count or
    // expiry also becomes 0.
    if (webLinkInfo != null)
    {
      UnsignedLong accessCountValue = webLinkInfo.getAccessCount();
      accessCount = accessCountValue != null ? accessCountValue.longValue() : 0;
      expiry = (webLinkInfo.getExpirationTimestamp() != null) ? webLinkInfo
          .getExpirationTimestamp().longValue() : 0;
      password = webLinkInfo.getPassCode();
    }
	}
	
}
