/*
 * Wraps a photo record, a subtype of the image file group. It adds an exif sub-record and sets
 * fixed default values whenever a group is built.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.IOException;

public class  PhotoRecord  extends ImgRecord {
	
	/** @see #setExif */
	public static final String EXIF = "exif";
	
	public PhotoRecord(Record record) {
        super(record);
    }

    public PhotoRecord() {
        super(new Record());
    }
    
	public final Record getExif() throws RecordException {
		return getRecordValue(EXIF);
	}
	
	public final void setExif(Record value) throws RecordException {
		setValue(EXIF, value);
	}
	
	/**
	 * Runs the image-group build first, then sets the variant root to an empty string and the edit
	 * hashes to "NO_EDITS" and "NONE". Because these run last, they replace anything the parent
	 * build set for those fields.
	 */
	public void buildGroup(
            String path, String filename, long uid, long volumeID, long fileCounter)
            		throws RecordException, IOException  {
        super.buildGroup(path, filename, uid, volumeID, fileCounter);

        setVariantRoot("");
        setMasterEditHash("NO_EDITS");
        setIceEditHash("NONE");
    }

	@Override
	protected String getValidType() {
		return "ScPhoto.ScImg.ScFileGroup.ScDatastoreObject";
	}

	@Override
	public DatastoreObjectRecord construct(Record rec) {
		return new PhotoRecord(rec);
	}
}
