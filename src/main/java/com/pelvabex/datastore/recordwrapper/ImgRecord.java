package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

/**
 * Base class for FileService image record types. 
 */
public class ImgRecord extends FileGroupRecord {
    /** Field name in record */
    public static final String SOURCE_WIDTH         = "source_width";
    /** Field name in record */
    public static final String ICE_EDIT_HASH        = "ice_edit_hash";
    /** Field name in record */
    public static final String VARIANT_ROOT         = "variant_root";
    /** Field name in record */
    public static final String ROTATION             = "rotation";
    /** Field name in record */
    public static final String LOCAL_EDIT_HASH      = "local_edit_hash";
    /** Field name in record */
    public static final String CAPTION              = "caption";
    /** Field name in record */
    public static final String MASTER_EDIT_HASH     = "master_edit_hash";
    /** Field name in record */
    public static final String SOURCE_HEIGHT        = "source_height";

    /**
     * Wraps an existing record. The hierarchy map in Metadata builds one with null to use only as
     * a factory prototype, so this constructor must not read fields from the record.
     */
    public ImgRecord(Record record)
    {
        super(record);
       
    }

    /**
     * Gets field value for <code>source_width</code>
     * @return UnsignedLong object value for source_width field.
     */
    public final UnsignedLong getSourceWidth() throws RecordException { return getUIntValue(SOURCE_WIDTH); }

    /**
     * Sets field value for <code>source_width</code>
     * @param source_width UnsignedLong object value for source_width field.
     */
    public final void setSourceWidth(UnsignedLong source_width) throws RecordException { setValue(SOURCE_WIDTH, source_width); }

    /**
     * Gets field value for <code>ice_edit_hash</code>
     * @return String object value for ice_edit_hash field.
     */
    public final String getIceEditHash() throws RecordException { return getStringValue(ICE_EDIT_HASH); }

    /**
     * Sets field value for <code>ice_edit_hash</code>
     * @param ice_edit_hash String object value for ice_edit_hash field.
     */
    public final void setIceEditHash(String ice_edit_hash) throws RecordException { setValue(ICE_EDIT_HASH, ice_edit_hash); }

    /**
     * Gets field value for <code>variant_root</code>
     * @return String object value for variant_root field.
     */
    public final String getVariantRoot() throws RecordException { return getStringValue(VARIANT_ROOT); }

    /**
     * Sets field value for <code>variant_root</code>
     * @param variant_root String object value for variant_root field.
     */
    public final void setVariantRoot(String variant_root) throws RecordException { setValue(VARIANT_ROOT, variant_root); }

    /**
     * Gets field value for <code>rotation</code>
     * @return UnsignedLong object value for rotation field.
     */
    public final UnsignedLong getRotation() throws RecordException { return getUIntValue(ROTATION); }

    /**
     * Sets field value for <code>rotation</code>
     * @param rotation UnsignedLong object value for rotation field.
     */
    public final void setRotation(UnsignedLong rotation) throws RecordException { setValue(ROTATION, rotation); }

    /**
     * Gets field value for <code>local_edit_hash</code>
     * @return String object value for local_edit_hash field.
     */
    public final String getLocalEditHash() throws RecordException { return getStringValue(LOCAL_EDIT_HASH); }

    /**
     * Sets field value for <code>local_edit_hash</code>
     * @param local_edit_hash String object value for local_edit_hash field.
     */
    public final void setLocalEditHash(String local_edit_hash) throws RecordException { setValue(LOCAL_EDIT_HASH, local_edit_hash); }

    /**
     * Gets field value for <code>caption</code>
     * @return String object value for caption field.
     */
    public final String getCaption() throws RecordException { return getStringValue(CAPTION); }

    /**
     * Sets field value for <code>caption</code>
     * @param caption String object value for caption field.
     */
    public final void setCaption(String caption) throws RecordException { setValue(CAPTION, caption); }

    /**
     * Gets field value for <code>master_edit_hash</code>
     * @return String object value for master_edit_hash field.
     */
    public final String getMasterEditHash() throws RecordException { return getStringValue(MASTER_EDIT_HASH); }

    /**
     * Sets field value for <code>master_edit_hash</code>
     * @param master_edit_hash String object value for master_edit_hash field.
     */
    public final void setMasterEditHash(String master_edit_hash) throws RecordException { setValue(MASTER_EDIT_HASH, master_edit_hash); }

    /**
     * Gets field value for <code>source_height</code>
     * @return UnsignedLong object value for source_height field.
     */
    public final UnsignedLong getSourceHeight() throws RecordException { return getUIntValue(SOURCE_HEIGHT); }

    /**
     * Sets field value for <code>source_height</code>
     * @param source_height UnsignedLong object value for source_height field.
     */
    public final void setSourceHeight(UnsignedLong source_height) throws RecordException { setValue(SOURCE_HEIGHT, source_height); }

    /**
     * Full dotted type chain for image records. It must equal Metadata.HIERARCHY_IMAGE, because
     * the factory maps that exact string to this class.
     */
    protected String getValidType()
    { return "ScImg.ScFileGroup.ScDatastoreObject"; }

    /**
     * Factory hook called on the prototype kept in Metadata's hierarchy map. It returns a new
     * wrapper around rec and leaves the prototype unchanged.
     */
    public DatastoreObjectRecord construct(Record rec)
    { return new ImgRecord(rec); }

}
