/*
 * Reads public-link details from the membership a record has under the session base URL plus
 * "/publicfiles". hasPublicLink is the quick test the ChangeEvent constructor uses for
 * WEB_LINK_ENABLED. attachPublicLink parses the details once and stores them in the entry's
 * userData, where findPublicLink reads them back.
 */
package app.config.records;

import app.config.AppSession;
import app.datastore.model.Credentials;
import app.datastore.model.DatastoreObject;
import app.datastore.model.VectorMembership;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

public class PublicLinkInfo {
	private long fileSize = 0;
	private long membershipId = 0;
	private long modifiedTime = 0;
	private String linkKey = null;
	
	private PublicLinkInfo() 
	{}
	
	/**
	 * Returns true at once if an instance is already attached. A failed parse attaches nothing and
	 * returns false, and the exception is dropped.
	 */
	public static boolean attachPublicLink(ChangeEvent rec) 
	{
		boolean res = false;
		if (findPublicLink(rec)!=null) {
			return true;
		}
		PublicLinkInfo info = new PublicLinkInfo();
		try {
			info.loadLinkInfo(rec.getEntity());
			rec.setUserData(info);
			res = true;
		} catch (RecordException ex) {
		}
		return res;
	}

	public static PublicLinkInfo findPublicLink(ChangeEvent rec) 
	{
		PublicLinkInfo res = null;
        Object tmp = rec.getUserData();
        if (tmp!=null && (tmp instanceof PublicLinkInfo)) {
        	res = (PublicLinkInfo) tmp;
        }
        return res;
	}
	
	/**
	 * Throws when the membership is absent or when its virtual name is neither "public_rw" nor
	 * "public_ro".
	 */
	private void loadLinkInfo(Record rec) throws RecordException {
		// Membership property
		String publicfilesPart = "/publicfiles";
		Long tmp;
		StringValue fullPath = new StringValue(AppSession.getBaseUrl()+publicfilesPart);
		// Find membership			
		DatastoreObject item = new DatastoreObject(rec);
		VectorMembership mbr = item.findMembershipByPath(fullPath);
		if (mbr==null)
			throw new RecordException("Could not find correct membership record - is this record web-link?");

		if (!mbr.getVirtualName().equals("public_rw") && !mbr.getVirtualName().equals("public_ro")) {
			throw new RecordException("Unknow name for this membership record");
		}
		if (mbr.isRemoved()) {
			// removed membership != public link			
		}
		tmp = mbr.getAddTime();
		// A missing add time gives 0.
		membershipId = (tmp==null)?0:mbr.getAddTime().longValue();
		// Access credentials property
		Credentials cred = item.getWebLinks();
		// Without credentials, fileSize, modifiedTime and linkKey keep their defaults of 0, 0 and
		// null. With them, fileSize takes the access-control value and modifiedTime takes the
		// expiry.
		if (cred!=null) {
			LongValue longVal = cred.getAccessControl();
			fileSize = (longVal==null)?0:longVal.longValue();
			tmp = cred.getExpiry();
			modifiedTime = (tmp==null)?0:cred.getExpiry().longValue();
			linkKey = cred.getPassword();
		}
	}
		
	/**
	 * True only for a membership with one of the two public names that is not marked removed.
	 */
	public static boolean hasPublicLink(DatastoreObject item) 
	{
		boolean res = false;
		StringValue fullPath = new StringValue(AppSession.getBaseUrl()+"/publicfiles");
		VectorMembership mbr = item.findMembershipByPath(fullPath);
		if (mbr!=null) {
			if (mbr.getVirtualName().equals("public_rw") 
					|| mbr.getVirtualName().equals("public_ro")) {
				res = !mbr.isRemoved();
			}
		}
		return res;
	}

	public long getFileSize() {
		return fileSize;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public String getLinkKey() {
		return linkKey;
	}

	public long getMembershipId() {
		return membershipId;
	}
	
}
