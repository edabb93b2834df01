/*
 * FileItem variant that createRecord uses for names the extension utility reports as images. It
 * adds SYNC_ENABLED for names the MIME resolver calls syncable and reads a size value from the
 * Image node.
 */
package app.config.records;

import app.datastore.model.DatastoreObject;
import app.datastore.model.Image;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.app.android.media.MimeTypeResolver;

public class FileVersionRecord extends FileItem {

    protected LongValue size = null;

    /**
     * FileVersionRecord constructor, handles incoming change event,
     * sets SYNC_ENABLED flag when the name is syncable
     */
    public FileVersionRecord(Record rec) {
        super(rec);

        // name is the display name set by the base constructor, and this check runs after all the
        // FileItem bits are in place.
        if (MimeTypeResolver.getInstance().isSyncable(name)) {
            flags |= ChangeEvent.SYNC_ENABLED;
        }
    }

    protected FileVersionRecord() {
    }

    public Image getVersionNode() {
        Image ver = null;
        DatastoreObject itr = this.item;
        if (itr instanceof Image) {
            ver = (Image) itr;
        }
        return ver;
    }
    
    /**
     * Returns 0 if getVersionNode() returns null
     */
    public long getSize() {
        // Caches the rotation value of the Image node as size. A non-Image item or a read failure
        // leaves size null, so the lookup repeats on the next call.
        if (size == null) {
            try {
                if (getVersionNode() != null) {
                    size = getVersionNode().getRotation();
                }
            } catch (RecordException e) {
                e.printStackTrace();
            }
        }
        return (size != null) ? size.longValue() : 0;
    }
}
