/*
 * Folder entry that createRecord builds for container records. The constructor caches the change
 * time scaled by 1000 along with the folder tag, and it drops CONTACT_RECORD for paths ending in
 * "/3". Ownership and read-only state are read lazily from the item's permission set by
 * loadPermissions. compareRecords orders folders by change time, newest first.
 */
package app.config.records;

import app.datastore.model.Folder;
import app.datastore.model.PermissionMap;
import app.log.Logger;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

public class FolderItem extends ChangeEvent {

    /**
     * Null means not loaded yet. loadPermissions fills readOnly itself, while only isOwner stores
     * the returned value in owner.
     */
    private Boolean readOnly = null;
    private Boolean owner = null;
    private long modifiedMillis = 0;

    private String folderId;
    private String label;

    /**
     * FolderItem constructor
     * Reads the change time and the folder tag;
     * clears CONTACT_RECORD for paths ending in "/3"
     */
    public FolderItem(Record rec) {
        super(rec);

        try {
            modifiedMillis =
                item.getTimeChanged() * 1000L;
            folderId =
                getFolderNode().getFolderTag();

        } catch (RecordException ex) {
            Logger.getInstance().error("BBFolderRecord exceptin:", ex);
        }

        // Runs after the try, so it applies even when reading the time or the tag failed.
        if (path.endsWith("/3"))
            flags &= ~CONTACT_RECORD;
    }

    /**
     * Any missing link in the permission chain returns FALSE and leaves readOnly FALSE. Owner is
     * TRUE only when the share-list value is 1, and readOnly is TRUE only when the file-folder
     * value is 9. Example: a share-list value of 1 with a file-folder value of 9 gives owner TRUE
     * and readOnly TRUE.
     */
    private Boolean loadPermissions() {
        Boolean _owner = Boolean.FALSE;
        readOnly = Boolean.FALSE;
        try {
            PermissionMap perms =
                item.getPermSet();
            if (perms == null) {
                return _owner;
            }
            PermissionMap.PermissionMapEntry perm =
                perms.getPermissionMap();
            if (perm == null) {
                return _owner;
            }
            PermissionMap.PermissionsSet perms2 =
                perm.getPermissionsSet();
            if (perms2 == null) {
                return _owner;
            }
            LongValue sl = perms2.getShareListPermissions();
            if (sl == null) {
                return _owner;
            }
            _owner = (sl.intValue() == 1) ? Boolean.TRUE : Boolean.FALSE;
            sl = perms2.getFileFolder();
            if (sl != null) {
                readOnly = (sl.intValue() == 9) ? Boolean.TRUE : Boolean.FALSE;
            } else {
                readOnly = Boolean.FALSE;
            }
        } catch (RecordException ex) {
            Logger.getInstance().error("BBFolderRecord exception:", ex);
            _owner = Boolean.FALSE;
        }

        return _owner;
    }

    public final Folder getFolderNode() {
        return (Folder) item;
    }

    public String getFolderId() {
        return folderId;
    }
    
    public long getModifiedMillis() {
        return modifiedMillis;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Loading here does not fill owner, so a later isOwner runs loadPermissions again and rewrites
     * readOnly by the same rule.
     */
    public boolean isReadOnly() {
        if (readOnly == null) {
            loadPermissions();
        }
        return readOnly;
    }

    public boolean isOwner() {
        if (owner == null) {
            owner = loadPermissions();
        }
        return owner;
    }

    public void setLabel(String v) {
        label = v;
    }

    /**
     * Same newest-first rule as FileItem, using modifiedMillis; any entry that is not a FolderItem
     * compares equal.
     */
    @Override
    public int compareRecords(ChangeEvent rec) {
        if (rec instanceof FolderItem) {
            long mod = getModifiedMillis();
            long oid = ((FolderItem) rec).getModifiedMillis();
            if (mod < oid)
                return 1;
            if (oid < mod)
                return -1;
        }
        return 0;
    }
}
