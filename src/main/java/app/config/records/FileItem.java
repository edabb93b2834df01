/*
 * Adds file-specific state to an entry whose item is a FileGroup. The constructor derives the
 * sync, video and upload-block bits from the group's media map, and the getters lazily read size,
 * key and modification time from the same node. Each lazy getter caches a non-null result and
 * returns 0 or null when the item is not a FileGroup. compareRecords orders files newest first.
 */
package app.config.records;

import app.datastore.model.DatastoreObject;
import app.datastore.model.FileGroup;
import app.datastore.model.FileInfo;
import app.datastore.model.MediaRecord;
import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;

public class FileItem extends ChangeEvent {
    /**
     * Key of the group's last version; the constructor sets it, and getFileKey fetches it again
     * while it is still null.
     */
    protected String fileKey = null;
    protected Long totalSize = null;
    protected Long lastModified = null;

    /**
     * FileItem constructor reads the media data of a file node:
     * sets SYNC_ENABLED, VIDEO_RECORD and UPLOAD_BLOCK_SET flags
     * and stores the last key in fileKey
     */
    public FileItem(Record rec) {
        super(rec);
        try {
            DatastoreObject itr = this.item;
            if (itr instanceof FileGroup) {
                FileGroup rfn = (FileGroup) itr;
                MediaRecord mediaRec = rfn.getGlobalMap();
                if (mediaRec != null) {
                    // SYNC_ENABLED depends only on whether the poster frame is on the server, not
                    // on the frame chosen by fileKey below.
                    FileInfo jpgMediaComponent = 
                        mediaRec.getJpgPosterFrame();
                    if (jpgMediaComponent != null) {
                        if (jpgMediaComponent.isPresentOnServer()) {
                            flags |= ChangeEvent.SYNC_ENABLED;
                        }
                    }
                    fileKey = rfn.getLastKey();
                    if (fileKey != null) {
                        FileInfo comp = mediaRec.getFrame(fileKey);
                        if (comp != null) {
                            if ("video".equals(comp.getMediaType())) {
                                flags |= ChangeEvent.VIDEO_RECORD;
                            }
                            // A current frame missing on the server sets UPLOAD_BLOCK_SET, which
                            // makes isDownloadable return false.
                            if (!comp.isPresentOnServer()) {
                                flags |= ChangeEvent.UPLOAD_BLOCK_SET;
                            }
                        }
                    }
                }
            }
        } catch (RecordException ex) {
            Logger.getInstance().error("BBFileRecord exception:", ex);
        }
    }

    /**
     * For subclasses that fill their fields themselves; no record is parsed.
     */
    protected FileItem() {
    }
    
    public final FileGroup getFileNode() {
        FileGroup rfn = null;
        DatastoreObject itr = this.item;
        if (itr instanceof FileGroup) {
            rfn = (FileGroup) itr;
        }
        return rfn;
    }
    
    /**
     * A null result is not cached, so a non-FileGroup item or a failed read is retried on every
     * call and reported as 0.
     */
    public long getTotalSize() {
        if (totalSize == null) {
            try {
                FileGroup rfn = getFileNode();
                if (rfn != null)
                    totalSize = rfn.getLastTotalSize();
                else
                    totalSize = null;
            } catch (RecordException ex) {
                Logger.getInstance().error(
                    "Failed to retrieve total size for " + this, ex);
            }
        }
        return totalSize != null ? totalSize.longValue() : 0;
    }
    
    public String getFileKey() {
        if (fileKey == null) {
            try {
                FileGroup rfn = getFileNode();
                if (rfn != null)
                    fileKey = rfn.getLastKey();
            } catch (RecordException ex) {
                ex.printStackTrace();
            }
        }
        return fileKey;
    }

    public long getLastModified() {
        if (lastModified == null) {
            try {
                FileGroup rfn = getFileNode();
                if (rfn != null)
                    lastModified = rfn.getLastModified();
                else
                    lastModified = null;
            } catch (RecordException ex) {
                Logger.getInstance().error(
                    "Failed to retrieve last modified time for " + this, ex);
            }
        }
        return lastModified != null ? lastModified.longValue() : 0;
    }

    @Override
    public int compareRecords(ChangeEvent rec) {
        // Newer entries first: with this entry modified at 200 and rec at 100 the result is -1, so
        // this entry sorts ahead. Any entry that is not a FileItem compares equal.
        if (rec instanceof FileItem) {
            long mod = getLastModified();
            long oid = ((FileItem) rec).getLastModified();
            if (mod < oid)
                return 1;
            if (oid < mod)
                return -1;
        }
        return 0;
    }
}
