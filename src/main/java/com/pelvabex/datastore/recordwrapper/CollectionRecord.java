/*
 * Extends the datastore object wrapper with a collection's reshare flag and cover image path. It
 * also names the two vector memberships that ShareUtil uses for pending share and access-update
 * requests.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class CollectionRecord extends DatastoreObjectRecord {

    /**
     * Name strings for vector memberships; they are the same values ShareUtil writes into its
     * request records.
     */
    public static final String VM_PENDING_SHARES        = "pending_shares";
    public static final String VM_PENDING_ACCESS_UPDATES = "pending_access_updates";
    
    
    public static final String RESHARE = "reshare";
    public static final String COVER_IMAGE = "cover_img";

    public CollectionRecord(Record rec) {
        super(rec);
    }

    public CollectionRecord() {
        super(new Record());
    }

    public final Boolean getReshare() throws RecordException {
        return getBoolValue(RESHARE);
    }

    public final void setReshare(Boolean b) throws RecordException {
        setValue(RESHARE, b);
    }

    public final Path getCoverImg() throws RecordException {
        return getPathValue(COVER_IMAGE);
    }

    public final void setCoverImg(Path path) throws RecordException {
        setValue(COVER_IMAGE, path);
    }

    /**
     * The compound type name pairs the collection type with its datastore object base type.
     */
    @Override
    protected String getValidType() {
        return "ScCollection.ScDatastoreObject";
    }

    /**
     * Factory override that lets the base class build a collection wrapper around a given record.
     */
    @Override
    public DatastoreObjectRecord construct(Record rec) {
        return new CollectionRecord(rec);
    }

}
