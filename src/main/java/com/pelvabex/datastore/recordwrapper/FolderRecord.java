package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.IOException;

/**
 * Typed wrapper over a Record of type "ScFolder.ScCollection.ScDatastoreObject".
 */
public class FolderRecord extends CollectionRecord {

	public static final String FOLDER_TYPE = "folder_type";
	/**
	 * Same key as FileGroupRecord.DATE_DELETED, but read here as an UnsignedLong, not a Long.
	 */
	public static final String DATE_DELETED = "date_deleted";
	public static final String TAG_FIELD = "folder_tag";
	public static final String GALLERY_DISPLAY_NAME= "gallery_dn";
	/**
	 * Only mobile offline has a setter here. NETBOOK_OFFLINE_FIELD is only a key name.
	 */
	public static final String MOBILE_OFFLINE_FIELD = "mobile_offline";
	public static final String NETBOOK_OFFLINE_FIELD = "netbook_offline";

    public FolderRecord(Record rec) {
        super(rec);
    }

    public FolderRecord() {    	
    	super(new Record());
    }
    
    /**
     * Gets the folderType or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final UnsignedLong getFolderType() throws RecordException
    {
        return getUIntValue(FOLDER_TYPE);
    }

    /**
     * Sets the folderType.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setFolderType(UnsignedLong value) throws RecordException
    {
        setValue(FOLDER_TYPE, value);
    }

    /**
     * Gets the dateDeleted or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final UnsignedLong getDateDeleted() throws RecordException
    {
        return getUIntValue(DATE_DELETED);
    }

    /**
     * Sets the dateDeleted.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setDateDeleted(UnsignedLong value) throws RecordException
    {
        setValue(DATE_DELETED, value);
    }

    /**
     * Gets the gallery display name or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getGalleryDisplayName() throws RecordException
    {
            return getStringValue(GALLERY_DISPLAY_NAME);
    }

    /**
     * Sets the gallery display name.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setGalleryDisplayName(String value) throws RecordException
    {
            setValue(GALLERY_DISPLAY_NAME, value);
    }

    /**
     * Sets the mobileOffline.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setMobileOffline(Boolean value) throws RecordException
    {
            setValue(MOBILE_OFFLINE_FIELD, value);
    }

    @Override
    protected String getValidType()
    {
        return "ScFolder.ScCollection.ScDatastoreObject";
    }

    /**
     * Return tag from the folder record
     * @return string tag
     * @exception RecordException Record access exception
     */
    public String getTag() throws RecordException {
        return getStringValue(TAG_FIELD);
    }

    /**
     * Sets tag to the folder.
     * @param tag the tag
     * @exception RecordException Record access exception
     */
    public void setTag(String tag) throws RecordException {
        setValue(TAG_FIELD, tag);
    }

    @Override
    public DatastoreObjectRecord construct(Record rec)
    {
        return new FolderRecord(rec);
    }

    /**
     * Creates folder object
     * @param folder the folder name
     * @param path the path to folder
     * @param volumeKey the volume key
     * @param objectCounter the object counter
     * @exception RecordException the record exception
     * @exception IOException IO exception
     */
    public void buildFolderObject(String folder, String path, long volumeKey, long objectCounter)
        throws RecordException, IOException
    {
        // recover the user id from the path
        long uid = Long.parseLong(Metadata.getUserIdFromPath(path));
        // volumeKey fills the same argument slot that FileGroupRecord fills with deviceId.
        buildObject(folder, uid, volumeKey, objectCounter);
        // New folders are always created with reshare set to false.
        setReshare(Boolean.FALSE);

        // build vector membership record
        RefVectorMembershipRecord vmRec = new RefVectorMembershipRecord();
        vmRec.setRank(UnsignedLong.ZERO);
        vmRec.setSingleEntry(Boolean.TRUE);
        vmRec.setVMName("filefolder");
        // The membership path is the folder's own path argument, at rank zero as a single entry.
        vmRec.setVMPath(new Path(path));
        VectorMembershipMapRecord vmMap = new VectorMembershipMapRecord();
        vmMap.addMembership("filefolder", vmRec);
        setVectorMembership(vmMap);

    }

}
