/*
 * Extends the datastore object wrapper with fields that describe a failed object: a failure count,
 * a last_failure integer, a context string, a chid integer and a dsid held as a path. Each
 * accessor delegates to the typed getters and setValue inherited through DatastoreObjectRecord.
 * Both overrides keep the subtype in play: getValidType extends the parent's type name, and
 * construct builds this class instead of the base wrapper.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Represents a failed DataStore object record.
 */
public class FailedObjectRecord extends DatastoreObjectRecord {
    public static final String FAILURES = "failures";
    public static final String LAST_FAILURE = "last_failure";
    public static final String CONTEXT = "context";
    public static final String CHID = "chid";
    public static final String DSID = "dsid";

    public FailedObjectRecord(Record record) {
        super(record);
    }

    /**
     * Field: "failures" of type UINT
     */
    public final UnsignedLong getFailures() throws RecordException {
        return getUIntValue(FAILURES);
    }
    public final void setFailures(UnsignedLong value) throws RecordException {
        setValue(FAILURES, value);
    }

    /**
     * Field: "last_failure" of type INT
     */
    public final Long getLastFailure() throws RecordException {
        return getIntValue(LAST_FAILURE);
    }
    public final void setLastFailure(Long value) throws RecordException {
        setValue(LAST_FAILURE, value);
    }

    /**
     * Field: "context" of type STRING
     */
    public final String getContext() throws RecordException {
        return getStringValue(CONTEXT);
    }
    public final void setContext(String value) throws RecordException {
        setValue(CONTEXT, value);
    }

    /**
     * Field: "chid" of type INT
     */
    public final Long getChid() throws RecordException {
        return getIntValue(CHID);
    }
    public final void setChid(Long value) throws RecordException {
        setValue(CHID, value);
    }

    /**
     * Field: "dsid" of type PATH
     */
    public final Path getDsid() throws RecordException {
        // The dsid is read back as a Path, unlike the String dsid that the parent's softDelete and
        // hardDelete take.
        return getPathValue(DSID);
    }
    public final void setDsid(Path value) throws RecordException {
        setValue(DSID, value);
    }

    @Override
    protected String getValidType() {
        // This builds the dotted chain "ScFailedObject.ScDatastoreObject", the same suffix form
        // that the parent's endsWith checks on getType use.
        return "ScFailedObject" + '.' + super.getValidType();
    }

    @Override
    public DatastoreObjectRecord construct(Record rec) {
        // Because construct is an instance method, calling it on a FailedObjectRecord wraps rec as
        // a FailedObjectRecord and not as a plain DatastoreObjectRecord.
        return new FailedObjectRecord(rec);
    }

}
