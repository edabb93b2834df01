/*
 * Wraps a permission map whose named entries each hold a PermissionRecord. Each PermissionRecord
 * holds col_perms and a nested PermissionSetRecord of unsigned bit fields, one per area. The
 * map-level helpers walk the chain map → sharefolder_perms → map → filefolder and change the bits
 * through the nested wrappers. They report a missing level or a RecordException by returning false
 * rather than throwing.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.log.Logger;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class PermissionMapRecord extends ThreadSafeRecord {
    /**
     * Permission flags
     */
    public static final int READ_PERM_FLAG = 0x01;
    /**
     * Each flag is a single power of two, so flags combine with | and are tested with &; the
     * helpers below only ever toggle WRITE_PERM_FLAG.
     */
    public static final int WRITE_PERM_FLAG = 0x02;
    public static final int RESHARE_PERM_FLAG = 0x04;
    public static final int RECURSIVE_PERM_FLAG = 0x08;

    /**
     * Permission names.
     */
    public static final String ANON_PERMISSION = "anon";
    /**
     * Entry keys in the map; only the anon and sharefolder_perms entries have accessors in this
     * class.
     */
    public static final String SHAREFOLDER_PERMISSION = "sharefolder_perms";
    public static final String DEFAULT_PERMISSION = "default_perms";

    /**
     * One permission entry: col_perms as an unsigned value, plus the nested permission set stored
     * under map.
     */
    public static class PermissionRecord extends ThreadSafeRecord {
        /** @see #setColPerms */
        public static final String COL_PERMS = "col_perms";

        /** @see #setMap */
        public static final String MAP = "map";

        public PermissionRecord() {
            super(new Record());
        }

        PermissionRecord(Record rec) {
            super(rec);
        }

        public final void setColPerms(UnsignedLong value) throws RecordException {
            setValue(COL_PERMS, value);
        }


        /**
         * 
         * record ScPermissionsSet (Map)
         *   UInt comments
         *   UInt gallery
         *   UInt share_list
         *   UInt share_list_sharefolder_perms
         *   UInt filefolder
         *   UInt graveyard
         */
        public final void setMap(PermissionSetRecord value) throws RecordException {
            // Stores the underlying record of value, so value must not be null because getRecord
            // is called on it.
            setValue(MAP, value.getRecord());
        }

        /**
         * Returns null when no map field is set; otherwise it wraps the stored record in a new
         * PermissionSetRecord on each call.
         */
        public final PermissionSetRecord getMapWrapper() throws RecordException {
            Record rec = getRecordValue(MAP);
            return rec != null ? new PermissionSetRecord(rec) : null;
        }

        /**
         * Returns null instead of a type name, unlike PermissionSetRecord, which returns
         * "ScPermissionsSet".
         */
        @Override
        protected String getValidType() {
            return null;
        }
    }

    /**
     * Set of unsigned permission bit fields, one per area. Only filefolder and
     * share_list_sharefolder_perms can be read back through this wrapper; the others are
     * write-only here.
     */
    public static class PermissionSetRecord extends ThreadSafeRecord {
        /** @see #setComments */
        public static final String COMMENTS = "comments";

        /** @see #setGallery */
        public static final String GALLERY = "gallery";

        /** @see #setShareList */
        public static final String SHARE_LIST = "share_list";
        public static final String SHARE_LIST_SHARE_FOLDER = "share_list_sharefolder_perms";


        /** @see #setFileFolder */
        public static final String FILEFOLDER = "filefolder";

        /** @see #setGraveyard */
        public static final String GRAVEYARD = "graveyard";

        public static final String TYPE = "ScPermissionsSet";

        public PermissionSetRecord() {
            super(new Record());
        }

        /**
         * Private, so a wrapper over an existing record can only come from getMapWrapper; code
         * outside this class can only create an empty one.
         */
        private PermissionSetRecord(Record rec) {
            super(rec);
        }

        public final void setComments(UnsignedLong value) throws RecordException {
            setValue(COMMENTS, value);
        }

        public final void setGallery(UnsignedLong value) throws RecordException {
            setValue(GALLERY, value);
        }

        public final void setShareList(UnsignedLong value) throws RecordException {
            setValue(SHARE_LIST, value);
        }

        public final UnsignedLong getShareListShareFolder() throws RecordException {
            return getUIntValue(SHARE_LIST_SHARE_FOLDER);
        }

        public final void setShareListShareFolder(UnsignedLong value) throws RecordException {
            setValue(SHARE_LIST_SHARE_FOLDER, value);
        }

        public final UnsignedLong getFileFolder() throws RecordException {
            return getUIntValue(FILEFOLDER);
        }

        public void setFileFolder(UnsignedLong value) throws RecordException {
            setValue(FILEFOLDER, value);
        }

        public void setGraveyard(UnsignedLong value) throws RecordException {
            setValue(GRAVEYARD, value);
        }

        @Override
        protected String getValidType() {
            return TYPE;
        }
    }

    PermissionMapRecord(Record rec) {
        super(rec);
    }

    public PermissionMapRecord() {
        super(new Record());
    }

    /**
     * value must not be null, since its underlying record is fetched with getRecord.
     */
    public final void setAnon(PermissionRecord value) throws RecordException {
        setValue(ANON_PERMISSION, value.getRecord());
    }

    /**
     * Returns null when the map has no sharefolder_perms entry; callers below rely on this to
     * detect a missing entry.
     */
    public final PermissionRecord getShareFolderPermission() throws RecordException {
        Record rec = getRecordValue(SHAREFOLDER_PERMISSION);
        return rec != null ? new PermissionRecord(rec) : null;
    }

    public final void setShareFolderPermission(PermissionRecord sharefolder) throws RecordException {
        setValue(SHAREFOLDER_PERMISSION, sharefolder.getRecord());
    }

    /**
     * Clears WRITE_PERM_FLAG in the shared folder's filefolder bits. Returns false if any level of
     * the chain is missing or a record read or write throws.
     */
    public final boolean setReadOnlySharedFolder() {
        return setSharedFolderPermission(WRITE_PERM_FLAG, false);
    }

    /**
     * Sets WRITE_PERM_FLAG in the shared folder's filefolder bits, with the same return rule as
     * setReadOnlySharedFolder.
     */
    public final boolean setCollaborationSharedFolder() {
        return setSharedFolderPermission(WRITE_PERM_FLAG, true);
    }

    /**
     * Writes zero to col_perms and to the filefolder, gallery, graveyard and
     * share_list_sharefolder_perms bits, and leaves comments and share_list as they are. Returns
     * true only if every write completes. A RecordException is caught without logging, and writes
     * made before it are not undone here.
     */
    public final boolean resetSharedFolderPermission() {
        boolean ret = false;
        try {
            PermissionRecord perm = getShareFolderPermission();
            if(perm != null) {
                PermissionSetRecord permSet = perm.getMapWrapper();
                if(permSet != null) {
                    // col_perms is zeroed only after the map is known to exist, so a missing map
                    // leaves the record unchanged.
                    perm.setColPerms(new UnsignedLong(0));
                    permSet.setFileFolder(new UnsignedLong(0));
                    permSet.setGallery(new UnsignedLong(0));
                    permSet.setGraveyard(new UnsignedLong(0));
                    permSet.setShareListShareFolder(new UnsignedLong(0));
                    ret = true;
                } else
                    Logger.getInstance().error("resetSharedFolderPermission: could not find permission map");
            } else
                Logger.getInstance().error("resetSharedFolderPermission: could not find shared permissions");

        } catch (RecordException e) {}
        return ret;
    }
    /**
     * Changes one bit of filefolder. When set is true and the bit is clear it adds perm; when set
     * is false and the bit is on it subtracts perm; for a single-bit perm these equal OR and
     * AND-NOT. Example: filefolder 0x03 with perm 0x02 and set false becomes 0x01, while set true
     * leaves 0x03 and only logs.
     */
    private final boolean setSharedFolderPermission(int perm, boolean set) {
        boolean ret = false;
        try {
            PermissionRecord rec = getShareFolderPermission();
            if(rec != null) {
                PermissionSetRecord permSet = rec.getMapWrapper();
                if(permSet != null) {
                    UnsignedLong perms = permSet.getFileFolder();
                    if(perms != null) {
                        int p = perms.intValue();
                        if( set && (p & perm) == 0)
                            permSet.setFileFolder(new UnsignedLong(p+perm));
                        else if(!set && (p & perm) == perm)
                            permSet.setFileFolder(new UnsignedLong(p-perm));
                        else
                            Logger.getInstance().error("setSharedFolderPermission: the permissions are the same");
                        // Returns true even when the bit already had the wanted value, so the
                        // result can't tell a change apart from a no-op.
                        ret = true;
                    } else
                        Logger.getInstance().error("setSharedFolderPermission: the permissions is not set");
                } else
                    Logger.getInstance().error("setSharedFolderPermission: could not find permission set");
            } else
                Logger.getInstance().error("setSharedFolderPermission: could not find shared folder permissions");
        } catch (RecordException e) {
            Logger.getInstance().error("PermissionMapRecord exception", e);
        }
        return ret;
    }


    @Override
    protected String getValidType() {
        return null;
    }

    /**
     * Wraps the result of copyFrom(record) in a new map, using the package-private constructor
     * instead of starting from an empty Record.
     */
    public PermissionMapRecord clonePermissionMap() throws RecordException {
        return new PermissionMapRecord(copyFrom(record));
    }
}
