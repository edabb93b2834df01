/*
 * Photo variant of an image datastore object; adding a file also resets its edit-tracking fields
 * to fixed marker values.
 */
package app.datastore.model;

import app.tables.Record;

import java.io.IOException;

public class Photo extends Image {

    public Photo(Record record) {
        super(record);
    }

    @Override
    public DatastoreObject wrap(Record clipboard) {
        return new Photo(clipboard);
    }

    @Override
    public void addFile(String id, String physicalPath, long chid, long crev, long size) throws IOException {
        // The parent addFile runs first, so an IOException from it skips the three resets below.
        // After success, the variant root is empty, the master edit hash is "NO_EDITS" and the ice
        // edit hash is "NONE".
        super.addFile(id, physicalPath, chid, crev, size);
        setVariantRoot("");
        setMasterEditHash("NO_EDITS");
        setIceEditHash("NONE");
    }

    public Photo() {
        super(new Record());
    }

    @Override
    protected String getKindName() {
        return "ScPhoto.ScImg.ScFileGroup.ScDatastoreObject";
    }
}
