/*
 * Typed request record for removing list shares. It differs from the add request by naming a
 * membership vector, so collection paths added through the base class also register a membership.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Wrapper for a ShareListRemoveRequest record
 *
 */
public class ShareListRemoveRequestRecord extends ShareRequestBaseRecord {
	
	public static final String PERMSET_KEY    = "permset_key";
	public static final String RECIPIENT_NAME = "recip_name";
	public static final String SEND_EMAIL     = "send_email";
	
	public static final String SHARE_FOLDER_PERMSET = "sharefolder_perms";

	public ShareListRemoveRequestRecord(Record rec) {
		super(rec);
	}
	
	public ShareListRemoveRequestRecord() {
	    super (new Record());
	}
	

	/**
	 * Always writes the fixed SHARE_FOLDER_PERMSET key; callers cannot choose another permission
	 * set here.
	 */
	public final void setShareFolderPermset() throws RecordException {
        setValue(PERMSET_KEY, SHARE_FOLDER_PERMSET);
    }

    public final void setRecipientName(String value) throws RecordException {
        setValue(RECIPIENT_NAME, value);
    }

    public final void setSendEmail(Boolean value) throws RecordException {
        setValue(SEND_EMAIL, value);
    }

    /**
     * A non-empty name makes addCollectionPath in ShareRequestBaseRecord create a "pending_shares"
     * membership for each new path.
     */
    @Override
    protected String getVMName() {
        return "pending_shares";
    }

    protected String getValidType() {
		return "ScShareListRmvRequest.ScShareRequestBase.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new ShareListRemoveRequestRecord(rec);
	}
}
