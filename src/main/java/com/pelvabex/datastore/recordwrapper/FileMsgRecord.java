package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Typed wrapper over a Record of type "ScFileMsg". Some fields, such as resumption and transform,
 * can only be set here, not read.
 */
public class FileMsgRecord extends ThreadSafeRecord {

    /**
     * Field names are wire keys. Renaming a value changes the stored record, not only the Java
     * API.
     */
    public static final String GROUP_KEY = "group_key";
    public static final String GROUP_PATH = "group_path";
    public static final String RESUMPTION = "resumption";
    public static final String BYTES_REQUESTED = "bytes_requested";
    public static final String OFFSET = "offset";
    public static final String TRANSFORM_TYPE = "transform_type";
    public static final String TRANSFORM_QUERY = "transform_query";
    public static final String TYPE = "ScFileMsg";

    /**
     * There is no no-argument constructor, so callers must supply the Record.
     */
    public FileMsgRecord(Record rec) {
        super(rec);
    }

    /**
     * Sets the resumption.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setResumption(Boolean value) throws RecordException
    {
        setValue(RESUMPTION, value);
    }

    /**
     * Gets the groupKey or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getGroupKey() throws RecordException
    {
    	return getStringValue(GROUP_KEY);
    }

    /**
     * Sets the groupKey.
     * @param value value
     * @throws RecordException  record access error
     */
    public final void setGroupKey(String value) throws RecordException
    {
        setValue(GROUP_KEY, value);
    }

    /**
     * Gets the groupPath or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Path getGroupPath() throws RecordException
    {
    	return getPathValue(GROUP_PATH);
    }

    /**
     * Sets the groupPath.
     * @param value value
     * @throws RecordException  record access error
     */
    public final void setGroupPath(Path value) throws RecordException
    {
    	setValue(GROUP_PATH, value);
    }
    
    /**
     * Gets the bytesRequested or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Long getBytesRequested() throws RecordException
    {
        return getIntValue(BYTES_REQUESTED);
    }

    /**
     * Sets the bytesRequested.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setBytesRequested(Long value) throws RecordException
    {
        setValue(BYTES_REQUESTED, value);
    }

    /**
     * Gets the offset or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Long getOffset() throws RecordException
    {
        return getIntValue(OFFSET);
    }

    /**
     * Sets the offset.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setOffset(Long value) throws RecordException
    {
        setValue(OFFSET, value);
    }
    
    /**
     * Sets the transformQuery.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setTransformQuery(String value) throws RecordException
    {
        setValue(TRANSFORM_QUERY, value);
    }

    /**
     * Sets the transformType.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setTransformType(UnsignedLong value) throws RecordException
    {
        // The transform type is unsigned, unlike offset and bytes requested, which are signed
        // Long.
        setValue(TRANSFORM_TYPE, value);
    }
    
    @Override
    protected String getValidType()
    {
        return TYPE;
    }
}
