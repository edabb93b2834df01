/*
 * Gives typed access to an "ScBucketChidMsg" record. It holds a nested auth token record, an
 * unsigned bucket number and a signed chid.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class BucketChidMsgRecord extends ThreadSafeRecord {

    public static final String TYPE = "ScBucketChidMsg";
    public static final String AUTH_TOK = "auth_tok";
    public static final String BUCKET = "bucket";
    public static final String CHID = "chid";

    public BucketChidMsgRecord(Record rec) {
        super(rec);
    }

    /**
     * Returns the nested record as a plain Record; the caller wraps it, for example in
     * AuthTokenRecord.
     */
    public final Record getAuthTok() throws RecordException {
        return getRecordValue(AUTH_TOK);
    }

    public final void setAuthTok(Record rec) throws RecordException {
        setValue(AUTH_TOK, rec);
    }

    public final UnsignedLong getBucket() throws RecordException {
        return getUIntValue(BUCKET);
    }

    public final void setBucket(UnsignedLong n) throws RecordException {
        setValue(BUCKET, n);
    }

    /**
     * Unlike bucket, chid is read as a signed integer value.
     */
    public final Long getChid() throws RecordException {
        return getIntValue(CHID);
    }

    public final void setChid(Long n) throws RecordException {
        setValue(CHID, n);
    }

    @Override
    protected String getValidType() {
        return TYPE;
    }
}
