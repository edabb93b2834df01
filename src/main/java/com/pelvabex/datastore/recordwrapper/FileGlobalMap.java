/*
 * Uses a Record as a map from a type string to nested FileInfoRecord entries. addFileInfo stores a
 * FileInfoRecord's inner Record under the type key. findFileInfo wraps the stored Record again and
 * returns null when the key is absent. getJpgFrame is that lookup for the jpg_poster_frame key.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

/**
 * Map of FileInfoRecord entries keyed by type.
 */
public class FileGlobalMap extends ThreadSafeRecord {

	public static final String JPG_POSTER_FRAME = "jpg_poster_frame";

    /**
     * This constructor is package-private and wraps an existing record, while the public
     * no-argument one starts from an empty Record.
     */
    FileGlobalMap(Record record) {
        super(record);
    }

    public FileGlobalMap() {
        super(new Record());
    }

    /**
     * Add a record to the internal map
     * @param type
     * @param rec
     * @throws RecordException
     */
    public final void addFileInfo(String type, FileInfoRecord rec ) throws RecordException {
        setValue( type, rec.getRecord() );
    }

    public final FileInfoRecord findFileInfo( String type ) throws RecordException {
        Record value = getRecordValue(type);
        return value != null ? new FileInfoRecord(value) : null;
    }
	
    public final FileInfoRecord getJpgFrame() throws RecordException {
        return findFileInfo(JPG_POSTER_FRAME);
    }
	
    @Override
    protected String getValidType() {
        return null;
    }
}
