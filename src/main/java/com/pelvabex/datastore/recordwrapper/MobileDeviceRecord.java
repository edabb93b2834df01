package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Record wrapper for FileService mobile device collection records. 
 */
public class MobileDeviceRecord extends CollectionRecord {
    /** Field name in record */
    public static final String DEVICE_ID    = "dev_id";
    /** Field name in record */
    public static final String DEVICE_OS    = "dev_os";
    /** Field name in record */
    public static final String DEVICE_TYPE  = "dev_type";
    /** Field name in record */
    public static final String LAST_ONLINE  = "last_use";
    /** Field name in record */
    public static final String AUTO_CAMERA_UPLOAD_ENABLED="autoCameraUploadEnabled";
    /** Field name in record */
    public static final String SDK_VERSION="sdkVersion";

    /**
     * Wraps an existing record. The Metadata hierarchy map calls this with null for its prototype.
     */
    public MobileDeviceRecord(Record record)
    {
        super(record);
    }
    
    /**
     * Creates a wrapper around a new empty record, for building a device object locally.
     */
    public MobileDeviceRecord()
    {
        super(new Record());
    }    

    /**
     * Sets field value for <code>dev_id</code>
     * @param id String object value for dev_id field.
     */
    public final void setDeviceId(String id) throws RecordException { setValue(DEVICE_ID, id); }

    /**
     * Gets field value for <code>dev_id</code>
     * @return String value for dev_id field.
     */
    public final String getDeviceId() throws RecordException { return getStringValue(DEVICE_ID); }

    /**
     * Sets field value for <code>dev_os</code>
     * @param id String object value for dev_os field.
     */
    public final void setDeviceOs(String id) throws RecordException { setValue(DEVICE_OS, id); }

    /**
     * Gets field value for <code>dev_os</code>
     * @return String value for dev_os field.
     */
    public final String getDeviceOs() throws RecordException { return getStringValue(DEVICE_OS); }

    /**
     * Sets field value for <code>dev_type</code>
     * @param type UnsignedLong object value for dev_type field.
     */
    public final void setDeviceType(UnsignedLong type) throws RecordException { setValue(DEVICE_TYPE, type); }

    /**
     * Gets field value for <code>dev_type</code>
     * @return UnsignedLong value for dev_type field.
     */
    public final UnsignedLong getDeviceType() throws RecordException { return getUIntValue(DEVICE_TYPE); }

    /**
     * Sets field value for <code>last_use</code>
     * @param value long field value 
     */
    public final void setLastOnline(long value) throws RecordException { setValue(LAST_ONLINE, new Long(value)); }
    
    /**
     * Stored as a Boolean object under the "autoCameraUploadEnabled" key.
     */
    public final void setCameraUploadEnabled(boolean enabled) throws RecordException { setValue(AUTO_CAMERA_UPLOAD_ENABLED, Boolean.valueOf(enabled)); }
    
    public final void setSdkVersion(String version) throws RecordException { setValue(SDK_VERSION, version); }

    /**
     * Must equal Metadata.HIERARCHY_MOBILE_DEVICE for the factory to pick this class.
     */
    protected String getValidType()
    { return "ScMobileDevice.ScCollection.ScDatastoreObject"; }

    /**
     * Factory hook that returns a new wrapper around rec.
     */
    public DatastoreObjectRecord construct(Record rec)
    { return new MobileDeviceRecord(rec); }


}
