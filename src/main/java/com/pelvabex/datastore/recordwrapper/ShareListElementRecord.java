/*
 * Read-only view of one share-list entry, holding the recipient and sharer ids and emails. Each
 * getter reads one field through the locked accessors of the base wrapper.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Wrapper for a ShareListElement record
 *
 */
public class ShareListElementRecord extends DatastoreObjectRecord {
	
	public static final String RECIPIENT_ID    = "recip_id";
	public static final String RECIPIENT_EMAIL = "recip_email";
	public static final String SHARER_ID       = "sharer_id";
	public static final String SHARER_EMAIL    = "sharer_email";
	
	public static final String SHARE_PERMS = "share_list_sharefolder_perms";
	
	public ShareListElementRecord(Record rec) {
		super(rec);
	}
	
	/**
	 * Ids come back as UnsignedLong, emails as String; each is whatever the Record holds under
	 * that key.
	 */
	public UnsignedLong getRecipientId() throws RecordException {
		return getUIntValue(RECIPIENT_ID);
	}
	
	public String getRecipientEmail() throws RecordException {
		return getStringValue(RECIPIENT_EMAIL);
	}
	
	public UnsignedLong getSharerId() throws RecordException {
		return getUIntValue(SHARER_ID);
	}
	
	public String getSharerEmail() throws RecordException {
		return getStringValue(SHARER_EMAIL);
	}
	
	/**
	 * Untyped records get this type chain when wrapped.
	 */
	protected String getValidType() {
		return "ScShareListElem.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new ShareListElementRecord(rec);
	}
}
