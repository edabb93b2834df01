package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.util.MimeType;

import java.io.IOException;

/**
 * Typed wrapper over a Record of type "ScFileInfo", describing one version of a file.
 */
public class FileInfoRecord extends ThreadSafeRecord {

	public static final String TYPE       = "ScFileInfo";
    public static final String SOURCE_DSID = "source_dsid";
    public static final String TOTAL_SIZE = "total_size";
    /**
     * The constant name is spelled this way, but the stored field name is "previous_key".
     */
    public static final String PREVIOS_KEY = "previous_key";
    public static final String LAST_MODIFIED = "last_modified";
    public static final String MEDIA_TYPE = "media_type";
    public static final String MEDIA_SUBTYPE = "media_subtype";
    public static final String VIDEO_TYPE = "video";
    public static final String STORAGE_KEY = "storage_key";
    /**
     * The constant name is spelled this way, but the stored field name is "res_dl_requested".
     */
    public static final String RES_DL_REQUSTED = "res_dl_requested";
    public static final String CACHE_NAME = "cache_name";
    public static final String PRESENT_ON_SERVER = "present_on_server";
    public static final String UPLOAD_PRIORITY = "upload_priority";
    public static final String STORAGE_CLASS = "storage_class";
    public static final String LOCAL_SIZE = "local_size";
    public static final String ORIGIN_WORKSPACE = "origin_workspace";
    public static final String LOCAL_PREVIOUS_KEY = "local_previous_key";
    public static final String HAVE_LOCAL_COPY = "have_local_copy";
    public static final String COPY_DESTINATIONS = "copy_destinations";
    public static final String DOWNLOAD_REQUESTED = "download_requested";
    public static final String FILE_HASH = "file_hash";

	public FileInfoRecord(Record rec) {
        super(rec);
    }

    public FileInfoRecord() {
        super(new Record());
    }

    /**
     * Gets the RES_DL_REQUSTED or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Boolean getResDlRequested() throws RecordException
    {
        return getBoolValue(RES_DL_REQUSTED);
    }

    /**
     * Sets the RES_DL_REQUSTED.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setResDlRequested(Boolean value)throws RecordException
    {
        setValue(RES_DL_REQUSTED, value);
    }

    /**
     * Gets the storage key or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getStorageKey() throws RecordException
    {
        return getStringValue(STORAGE_KEY);
    }

    /**
     * Sets the storage key.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setStorageKey(String value) throws RecordException
    {
        setValue(STORAGE_KEY, value);
    }

    /**
     * Gets the media type or null if not set.
     * @return the media type or null if not set
     * @throws RecordException the record exception
     */
    public final String getMediaType() throws RecordException
    {
            return getStringValue(MEDIA_TYPE);
    }

    /**
     * Sets the media type.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setMediaType(String value) throws RecordException
    {
            setValue(MEDIA_TYPE, value);
    }

    /*
     * UPLOAD_PRIORITY field
     */
    /**
     * Gets upload priority.
     * @return the upload priority
     * @throws RecordException the record exception
     */
    public final Long getUploadPriority() throws RecordException
    {
        return getIntValue(UPLOAD_PRIORITY);
    }

    /**
     * Sets upload priority.
     * @param value the value
     * @throws RecordException the record exception
     */
    public final void setUploadPriority(Long value) throws RecordException
    {
        setValue(UPLOAD_PRIORITY, value);
    }

    /**
     * Gets the cache name or null if not set.
     * @return the cache name
     * @throws RecordException the record exception
     */
    public final String getCacheName() throws RecordException
    {
            return getStringValue(CACHE_NAME);
    }

    /**
     * Sets the cache name.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setCacheName(String value) throws RecordException
    {
            setValue(CACHE_NAME, value);
    }

    /**
     * Gets present or null if not set.
     * @return the present on server
     * @throws RecordException the record exception
     */
    public final Boolean getPresentOnServer() throws RecordException
    {
            return getBoolValue(PRESENT_ON_SERVER);
    }

    /**
     * Is present on server boolean.
     * @return the boolean
     * @throws RecordException the record exception
     */
    public final boolean isPresentOnServer() throws RecordException
    {
        Boolean p = getBoolValue(PRESENT_ON_SERVER);
        return p == null ? false : p.booleanValue();
    }

    /**
     * Sets present on server.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setPresentOnServer(Boolean value) throws RecordException
    {
            setValue(PRESENT_ON_SERVER, value);
    }

    /**
     * Gets the  media subtype or null if not set.
     * @return the media subtype
     * @throws RecordException the record exception
     */
	public final String getMediaSubtype() throws RecordException
    {
    	return getStringValue(MEDIA_SUBTYPE);
    }

    /**
     * Sets the media subtype.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setMediaSubtype(String value) throws RecordException
    {
    	setValue(MEDIA_SUBTYPE, value);
    }


    /**
     * Gets the sourceDsid or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Path getSourceDsid() throws RecordException
    {
            return getPathValue(SOURCE_DSID);
    }

    /**
     * Sets the sourceDsid.
     * @param value value
     * @throws RecordException  record access error
     */
    public final void setSourceDsid(Path value) throws RecordException
    {
            setValue(SOURCE_DSID, value);
    }

    /**
     * Gets the local size or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Long getLocalSize() throws RecordException
    {
            return getIntValue(LOCAL_SIZE);
    }

    /**
     * Sets the local size.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setLocalSize(Long value) throws RecordException
    {
            setValue(LOCAL_SIZE, value);
    }

    /**
     * Gets the originWorkspace or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final Path getOriginWorkspace() throws RecordException
    {
            return getPathValue(ORIGIN_WORKSPACE);
    }

    /**
     * Sets the originWorkspace.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setOriginWorkspace(Path value) throws RecordException
    {
            setValue(ORIGIN_WORKSPACE, value);
    }

    /**
     * Returns previous key of this file
     * @return string key
     * @throws RecordException Record access exception
     */
    public final String getPreviousKey() throws RecordException
    {
        return getStringValue(PREVIOS_KEY);
    }

    /**
     * Sets previous key of this file
     * @param value  the value
     * @throws RecordException Record access exception
     */
    public final void setPreviousKey(String value) throws RecordException {
    	setValue(PREVIOS_KEY, value);
    }


    /**
     * Gets the localPreviousKey or null if not set.
     * @return value
     * @throws RecordException the record exception
     */
    public final String getLocalPreviousKey() throws RecordException
    {
            return getStringValue(LOCAL_PREVIOUS_KEY);
    }

    /**
     * Sets the localPreviousKey.
     * @param key the key
     * @throws RecordException the record exception
     */
    public final void setLocalPreviousKey(String key) throws RecordException
    {
            setValue(LOCAL_PREVIOUS_KEY, key);
    }

    /**
     * Gets the last modified of file in seconds.
     * @return last modified
     * @throws RecordException Record access exception
     */
    public final Long getLastModified() throws RecordException
    {
        return getIntValue(LAST_MODIFIED);
    }

    /**
     * Sets the last modified of file in seconds.
     * @param lastModified  last modified time in seconds
     * @throws RecordException Record access exception
     */
    public final void setLastModified(Long lastModified) throws RecordException
    {
        setValue(LAST_MODIFIED, lastModified);
    }

    /**
     * Gets the file total size
     * @return total size
     * @throws RecordException Record access exception
     */
    public final Long getTotalSize() throws RecordException
    {
        return getIntValue(TOTAL_SIZE);
    }

    /**
     * Sets the file total size
     * @param totalSize the total size
     * @throws RecordException the record exception
     */
    public final void setTotalSize(Long totalSize) throws RecordException
    {
        setValue(TOTAL_SIZE, totalSize);
    }


    /**
     * Gets the storage class of the file or null if not set.
     * @return the storage class
     * @throws RecordException the record exception
     */
    public final String getStorageClass() throws RecordException
    {
            return getStringValue(STORAGE_CLASS);
    }

    /**
     * Sets the storage class of the file.
     * @param vallue value
     * @throws RecordException the record exception
     */
    public final void setStorageClass(String vallue) throws RecordException
    {
            setValue(STORAGE_CLASS, vallue);
    }

     /**
     * Gets the copy destinations of the file or null if not set.
     * @return the copy destinations
     * @throws RecordException the record exception
     */
    public final Record getCopyDestinations() throws RecordException
    {
        return getRecordValue(COPY_DESTINATIONS);
    }

    /**
     * Sets the copy destinations of the file.
     * @param vallue value
     * @throws RecordException the record exception
     */
    public final void setCopyDestinations(Record vallue) throws RecordException
    {
        setValue(COPY_DESTINATIONS, vallue);
    }

    /**
     * Gets the have local copy flag or null if not set.
     * @return the flag
     * @throws RecordException the record exception
     */
    public final Boolean getHaveLocalCopy() throws RecordException
    {
        return getBoolValue(HAVE_LOCAL_COPY);
    }

    /**
     * Sets the have local copy flag.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setHaveLocalCopy(Boolean value) throws RecordException
    {
        setValue(HAVE_LOCAL_COPY, value);
    }

    /**
     * Gets the download requested flag or null if not set.
     * @return the flag
     * @throws RecordException the record exception
     */
    public final Boolean getDownloadRequested() throws RecordException
    {
        return getBoolValue(DOWNLOAD_REQUESTED);
    }

    /**
     * Sets download requested.
     * @param value value
     * @throws RecordException the record exception
     */
    public final void setDownloadRequested(Boolean value) throws RecordException
    {
        setValue(DOWNLOAD_REQUESTED, value);
    }

    /**
     * Gets file hash.
     * @return file hash
     * @throws RecordException record exception
     */
    public final Record getFileHash() throws RecordException
    {
        return getRecordValue(FILE_HASH);
    }

    /**
     * Sets file hash record
     * @param value file hash record
     * @throws RecordException record exception
     */
    public final void setFileHash(Record value) throws RecordException
    {
        setValue(FILE_HASH, value);
    }

    /**
     * Builds the file info record.
     * @param filePath the file path
     * @param previousKey previous key
     * @param uid uid
     * @exception RecordException Record access exception
     * @exception IOException IO exception
     */
    public void buildObject(String filePath, String previousKey, long uid) throws RecordException, IOException
    {
        // Throws IOException when the file is missing, before any field is written.
        File f = FileFactory.createFile();
        f.open(filePath);
        if(!f.exists()) {
            throw new IOException("File not found");
        }
        // A newly built version always starts as not present on the server.
        setPresentOnServer(Boolean.FALSE);
        setTotalSize(new Long(f.fileSize()));
        if(previousKey != null) {
            setPreviousKey(previousKey);
        } else {
            // A null previous key is stored as an empty string, so the field is always set.
            setPreviousKey("") ;
        }
        // Stored in seconds, for example 1500 ms gives 1.
        setLastModified(new Long(f.lastModified()/1000));
        String ext = "";
        // The extension is the text after the last '.' anywhere in the path. "dir.v2/file" gives
        // "v2/file", and no dot gives "".
        int i = filePath.lastIndexOf('.');
        if(i != -1){
                ext = filePath.substring(i + 1);
        }
        MimeType mimeType = MimeType.getMimeType(ext);
        // If the extension has no known MIME type, the media type and subtype fields stay unset.
        if(mimeType != null){
                setMediaType(mimeType.getType());
                setMediaSubtype(mimeType.getSubType());
        }
        // If a setter throws, the close call is skipped.
        f.close();

    }

    @Override
    protected String getValidType() {
        return TYPE;
    }

}
