package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.io.IOException;

/**
 * Typed wrapper over a Record of type "ScFileGroup.ScDatastoreObject". It holds a global map of
 * file versions keyed by volume key, and LAST_KEY names the newest entry in that map.
 */
public class FileGroupRecord extends DatastoreObjectRecord {
    public static final String PRUNED_VERSIONS = "pruned_versions";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String OVER_QUOTA = "over_quota";
    public static final String LOCAL_REPLICA = "local_replica";
    public static final String HIDDEN = "hidden";
    public static final String LAST_KEY = "last_key";
    public static final String DATE_DELETED = "date_deleted";
    public static final String MON_TEMP = "mon_temp";
    public static final String GLOBAL_MAP = "global_map";
    public static final String LOCAL_MAP = "local_map";
    public FileGroupRecord(Record rec) {
        super(rec);
    }

    public FileGroupRecord() {
        super(new Record());
    }

    /**
     * Gets the globalMap or null if not set.
     * @return record
     * @throws RecordException Record access exception
     */
    public final FileGlobalMap getGlobalMapWrapper() throws RecordException
    {
    	// A missing field yields null, so callers get null rather than a wrapper around nothing.
    	Record data = getRecordValue(GLOBAL_MAP);
    	return data == null ? null : new FileGlobalMap(data);
    }

    /**
     * Sets the globalMap.
     * @param value record
     * @throws RecordException record access exception
     */
    public final void setGlobalMap(Record value) throws RecordException
    {
        setValue(GLOBAL_MAP, value);
    }

    /**
     * Sets the globalMap.
     * @param value global map
     * @throws RecordException record access exception
     */
    public final void setGlobalMap(FileGlobalMap value) throws RecordException
    {
        // Only the wrapped Record is stored, so value must not be null or this throws
        // NullPointerException.
        setValue(GLOBAL_MAP, value.getRecord());
    }

    /**
     * Gets the lastModified or null if not set.
     * @return value
     * @throws RecordException record access exception
     */
    public final Long getLastModified() throws RecordException
    {
        return getIntValue(LAST_MODIFIED);
    }

    /**
     * Sets the lastModified.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setLastModified(Long value) throws RecordException
    {
        setValue(LAST_MODIFIED, value);
    }

    /**
     * Gets the localReplica or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Boolean getLocalReplica() throws RecordException
    {
        return getBoolValue(LOCAL_REPLICA);
    }

    /**
     * Sets the localReplica.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setLocalReplica(Boolean value) throws RecordException
    {
        setValue(LOCAL_REPLICA, value);
    }

    /**
     * Gets the hidden or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Boolean getHidden() throws RecordException
    {
        return getBoolValue(HIDDEN);
    }

    /**
     * Sets the hidden.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setHidden(Boolean value) throws RecordException
    {
        setValue(HIDDEN, value);
    }

    /**
     * Gets the overQuota or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Boolean getOverQuota() throws RecordException
    {
        return getBoolValue(OVER_QUOTA);
    }

    /**
     * Sets the overQuota.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setOverQuota(Boolean value) throws RecordException
    {
        setValue(OVER_QUOTA, value);
    }

    /**
     * Gets the dateDeleted or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Long getDateDeleted() throws RecordException
    {
        return getIntValue(DATE_DELETED);
    }

    /**
     * Sets the dateDeleted.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setDateDeleted(Long value) throws RecordException
    {
        setValue(DATE_DELETED, value);
    }

    /**
     * Gets the lastKey or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getLastKey() throws RecordException
    {
        return getStringValue(LAST_KEY);
    }

    /**
     * Sets the lastKey.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setLastKey(String value) throws RecordException
    {
        setValue(LAST_KEY, value);
    }

    
    /**
     * Gets the local record reference data or null if not set.
     * @return record
     * @throws RecordException exception
     */
    public final Record getLocalMap() throws RecordException
    {
        return getRecordValue(LOCAL_MAP);
    }

    /**
     * Sets the local map record.
     * @param value record to set for the local map
     * @throws RecordException exception
     */
    public final void setLocalMap(Record value) throws RecordException
    {
        setValue(LOCAL_MAP, value);
    }
   
    /**
     * Gets the monTemp or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Boolean getMonTemp() throws RecordException
    {
        return getBoolValue(MON_TEMP);
    }

    /**
     * Sets the monTemp.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setMonTemp(Boolean value) throws RecordException
    {
        setValue(MON_TEMP, value);
    }

    /**
     * Gets the prunedVersions or null if not set.
     * @return record
     * @throws RecordException the record exception
     */
    public final Record getPrunedVersions() throws RecordException
    {
        return getRecordValue(PRUNED_VERSIONS);
    }

    /**
     * Sets the prunedVersions.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setPrunedVersions(Record value) throws RecordException
    {
        setValue(PRUNED_VERSIONS, value);
    }
    
    @Override
    protected String getValidType()
    {
        // The type string lists the full type chain, this type first and its supertype after it.
        return "ScFileGroup.ScDatastoreObject";
    }

    /**
     * Returns the FileInfo wrapper object for the last key/version of the file.
     * @return file info or null if not present
     * @throws RecordException Record access error
     */
    public FileInfoRecord getLastKeyInfo() throws RecordException
    {
        // Returns null if there is no global map, no last key, or no entry under that key.
        FileInfoRecord info = null;
        FileGlobalMap globalMap = getGlobalMapWrapper();
        if (globalMap != null) {
            String key = getLastKey();
            if (key != null) {
                info = globalMap.findFileInfo(key);
            }
        }
        return info;
    }

    /**
     * Builds the file group record.
     * @param path file path
     * @param volKey parent folder path
     * @param uid user ID
     * @param deviceId device ID
     * @param fileCounter file counter for this volume
     * @throws RecordException Record access error
     * @throws IOException IO error
     */
    public void buildGroup(String path, String volKey, long uid, long deviceId, long fileCounter) 
        throws RecordException, IOException
    {
        // The object name is the last path segment, for example "a/b/c.txt" gives "c.txt".
        buildObject(getName(path),uid, deviceId, fileCounter);

        // build vm record
        RefVectorMembershipRecord vmRec = new RefVectorMembershipRecord(new Record());
        // The file joins the "filefolder" membership once, at rank zero, under the folder path
        // volKey.
        vmRec.setRank(UnsignedLong.ZERO);
        vmRec.setSingleEntry(Boolean.TRUE);
        vmRec.setVMName("filefolder");
        vmRec.setVMPath(new Path(volKey));
        VectorMembershipMapRecord vmMap = new VectorMembershipMapRecord();
        vmMap.addMembership("filefolder", vmRec);
        setVectorMembership(vmMap);

        // build file info
        FileInfoRecord fileInfo= new FileInfoRecord();
        // Throws IOException if the file does not exist. A first version gets an empty previous
        // key.
        fileInfo.buildObject(path, null,uid);
        
        // build volume key
        String volumeKey = "!" + deviceId + "_" + fileCounter;
        // set last key
        setLastKey(volumeKey);
        
        // build global map
        FileGlobalMap map = new FileGlobalMap();
        map.addFileInfo(volumeKey, fileInfo);
        setGlobalMap(map);
    }

    /**
     * Updates the file group record with a new version of the existing file.
     * @param path file path
     * @param uid user ID
     * @param deviceId device ID
     * @param fileCounter file counter
     * @throws RecordException Record access error
     * @throws IOException IO error
     */
    public void updateFile(String path, long uid, long deviceId, long fileCounter) 
        throws RecordException, IOException
    {
        // keep the current last key as the previous key of the new version
        String last = getLastKey();
        
        // build file info
        FileInfoRecord fileInfo= new FileInfoRecord();
        fileInfo.buildObject(path, last, uid);
        
        // build volume key
        String volumeKey = "!" + deviceId + "_" + fileCounter;
        // set last key
        setLastKey(volumeKey);

        // get global map
        FileGlobalMap map = getGlobalMapWrapper();
        // add the file info to the global map
        map.addFileInfo(volumeKey, fileInfo);
        // The map is written back so the change is stored in this record's field.
        setGlobalMap(map);
    }
    
    /**
     * Returns the name of a file or directory from the full path.
     * @param path full path to a file or directory
     * @return name
     */
    private String getName(String path) {
        // A path with no '/' is returned unchanged. A trailing '/' gives an empty name.
        int i = path.lastIndexOf('/');
        if (i != -1) {
            path = path.substring(i + 1);
        }
        return path;
    }

    /**
     * Is last present on server boolean.
     * @return the boolean
     * @throws RecordException the record exception
     */
    public boolean isLastPresentOnServer() throws RecordException
    {
        FileGlobalMap map = getGlobalMapWrapper();
        if(map != null)
        {
            // An unset last key is passed on to findFileInfo as null, with no check here.
            FileInfoRecord info = map.findFileInfo(getLastKey());
            if(info != null) {
                return info.isPresentOnServer();
            }
        }
        // Returns false when the map or the entry is missing, and likewise when the flag is unset.
        return false;
    }

    /**
     * Gets last lastModified time
     * @return the last lastModified time
     * @throws RecordException the record exception
     */
    public Long getLastLastModTime() throws RecordException
    {
        FileGlobalMap map = getGlobalMapWrapper();
        if(map != null)
        {
            FileInfoRecord info = map.findFileInfo(getLastKey());
            if(info != null) {
                return info.getLastModified();
            }
        }
        // Returns null when the map or the entry is missing, so callers must handle null.
        return null;
    }

    /**
     * Gets last total size.
     * @return the last total size
     * @throws RecordException the record exception
     */
    public Long getLastTotalSize() throws RecordException
    {
        FileGlobalMap map = getGlobalMapWrapper();
        if(map != null)
        {
            FileInfoRecord info = map.findFileInfo(getLastKey());
            if(info != null) {
                return info.getTotalSize();
            }
        }
        return null;
    }

    /**
     * Gets file size from file group.
     * @param key latest key
     * @return the file size from file group
     * @throws RecordException the record exception
     */
    public long getFileSizeFromFileGroup(String key) throws RecordException
    {
        // -1 means there is no map, no entry for key, or no size set. A real size of 0 stays 0.
        long size = -1;
        FileGlobalMap map = getGlobalMapWrapper();
        if(map != null)
        {
            FileInfoRecord info = map.findFileInfo(key);
            if(info != null)
            {
                Long l = info.getTotalSize();
                if(l != null) {
                    size = l;
                }
            }
        }
        return size;
    }

    @Override
    public DatastoreObjectRecord construct(Record rec)
    {
        return new FileGroupRecord(rec);
    }
}
