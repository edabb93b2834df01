/*
 * Wraps a Record of type ScCreateChanState that holds a channel id and an object type string, each
 * read and written by field name through the inherited ThreadSafeRecord helpers.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class CreateChanStateRecord extends ThreadSafeRecord {
    public static final String TYPE = "ScCreateChanState";
    public static final String CHANNEL_ID = "channelID";
    public static final String OBJECT_TYPE = "objectType";

    /**
     * Constructor
     *
     * @param rec
     */
    public CreateChanStateRecord(Record rec) {
        super(rec);
    }

    /**
     * The channel id is stored as an unsigned integer field and returned as an UnsignedLong.
     */
    public final UnsignedLong getChannelID() throws RecordException {
        return getUIntValue(CHANNEL_ID);
    }

    public final void setChannelID(UnsignedLong channelID) throws RecordException {
        setValue(CHANNEL_ID, channelID);
    }

    public final String getObjectType() throws RecordException {
        return getStringValue(OBJECT_TYPE);
    }

    public final void setObjectType(String objectType) throws RecordException {
        setValue(OBJECT_TYPE, objectType);
    }

    @Override
    protected String getValidType() {
        // Type name reported through getValidType.
        return TYPE;
    }
}
