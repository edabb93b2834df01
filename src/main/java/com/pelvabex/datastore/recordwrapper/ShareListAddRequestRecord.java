/*
 * Typed request record that carries a list-share add, layered on the collection-path and status
 * handling of ShareRequestBaseRecord. Each setter writes one named field into the wrapped Record
 * through the synchronized setValue overloads.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Wrapper for a ShareListAddRequest record
 *
 */
public class ShareListAddRequestRecord extends ShareRequestBaseRecord {

	public static final String EMAIL_MESSAGE  = "email_msg";
	public static final String PERMSET_KEY    = "permset_key";
	public static final String RECIPIENT_NAME = "recip_name";
	public static final String SEND_EMAIL     = "send_email";
	
	public static final String DEFAULTS_PERMSET = "default_perms";

	public ShareListAddRequestRecord(Record rec) {
		super(rec);
	}
	
	public ShareListAddRequestRecord() {
	    super (new Record());
	}
	
	public final void setEmailMessage(String value) throws RecordException {
        setValue(EMAIL_MESSAGE, value);
    }

	/**
	 * Takes no argument: it always stores the fixed DEFAULTS_PERMSET key under PERMSET_KEY.
	 */
	public final void setDefaultPermset() throws RecordException {
        setValue(PERMSET_KEY, DEFAULTS_PERMSET);
    }

    public final void setRecipientName(String value) throws RecordException {
        setValue(RECIPIENT_NAME, value);
    }

    public final void setSendEmail(Boolean value) throws RecordException {
        setValue(SEND_EMAIL, value);
    }



	/**
	 * Type chain written into untyped records when they are wrapped, so a bare new record becomes
	 * a list-add request.
	 */
	protected String getValidType() {
		return "ScShareListAddRequest.ScShareRequestBase.ScDatastoreObject";
	}

	public DatastoreObjectRecord construct(Record rec) {
		return new ShareListAddRequestRecord(rec);
	}
}
