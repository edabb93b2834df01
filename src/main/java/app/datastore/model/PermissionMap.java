/*
 * Models a permission map record whose "sharefolder_perms" child holds an entry. That entry has
 * column permissions and a "map" child of permission enums for file/folder, gallery, graveyard and
 * share list. Nested wrapper classes give typed access to each level, and each getter builds a new
 * wrapper around the child record. grantPermission and revokePermission change bit 2 of the
 * file/folder value through setPermissionBit, and resetPermissions zeroes every field. All three
 * walk the same chain and return false when a level is missing.
 */
package app.datastore.model;

import app.log.Logger;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

public class PermissionMap extends ObjectBase {
    public PermissionMap() {
        super(new Record());
    }

    /**
     * The constructor is private, so only PermissionMapEntry.getPermissionsSet creates one.
     */
    public static class PermissionsSet extends ObjectBase {

        public void setFileFolder(LongValue value) {
            setEnum("filefolder", value);
        }

        public final void setGallery(LongValue value) {
            setEnum("gallery", value);
        }

        public void setGraveyard(LongValue value) {
            setEnum("graveyard", value);
        }

        public final void setShareListPermissions(LongValue value) {
            setEnum("share_list_sharefolder_perms", value);
        }

        public final LongValue getFileFolder() { return getEnum("filefolder"); }
        public final LongValue getShareListPermissions() { return getEnum("share_list_sharefolder_perms"); }

        private PermissionsSet(Record record) {
            super(record);
        }

        @Override
        protected String getKindName() {
            return "ScPermissionsSet";
        }
    }

    public static class PermissionMapEntry extends ObjectBase {
        public final PermissionsSet getPermissionsSet() {
            Record record = getChild("map");

            // Null when the entry has no "map" child.
            return (record == null) ? null : new PermissionsSet(record);
        }

        public final void setColumnPermissions(LongValue value) {
            setEnum("col_perms", value);
        }

        PermissionMapEntry(Record record) {
            super(record);
        }

        @Override
        protected String getKindName() { return null; }
    }


    /**
     * Returns true whenever the file/folder value exists, even when the bit already has the
     * requested state (that case is only logged). Returns false when any level or the value is
     * missing, or when a RecordException is caught.
     */
    private final boolean setPermissionBit(int bit, boolean value) {
        try {
            PermissionMapEntry shareFolderPerms = getPermissionMap();

            if (shareFolderPerms != null) {
                PermissionsSet permissionsSet = shareFolderPerms.getPermissionsSet();

                if (permissionsSet != null) {
                    LongValue perm = permissionsSet.getFileFolder();

                    if (perm != null) {
                        // intValue keeps only the low 32 bits of the stored long.
                        int v = perm.intValue();

                        if (value) {
                            // Adding the bit only when it is clear sets it. For example, v=5 with
                            // bit=2 gives 7.
                            if ((v & bit) == 0) {
                                //grant permission
                                permissionsSet.setFileFolder(new LongValue(0 + v + bit));
                            } else {
                                Logger.getInstance().error("setSharedFolderPermission: the permissions are the same");
                            }

                        } else {
                            // Subtracting the bit only when it is set clears it. For example, v=7
                            // gives 5.
                            if ((v & bit) == bit) {
                                //revoke permission
                                permissionsSet.setFileFolder(new LongValue(0 + v - bit));
                            } else {
                                Logger.getInstance().error("setSharedFolderPermission: the permissions are the same");
                            }
                        }
                    } else {
                        Logger.getInstance().error("setSharedFolderPermission: the permissions is not set");
                        return false;
                    }

                    return true;
                } else {
                    Logger.getInstance().error("setSharedFolderPermission: could not find permission set");
                }
            } else {
                Logger.getInstance().error("setSharedFolderPermission: could not find shared folder permissions");
            }
        } catch (RecordException ex) {
            Logger.getInstance().error("PermissionMapRecord exception", ex);
        }

        return false;
    }

    /**
     * Zeroes the column permissions and all four set enums. Returns false if either level is
     * missing; a caught RecordException is not logged and also gives false.
     */
    public final boolean resetPermissions() {
        try {
            PermissionMapEntry shareFolderPerms = getPermissionMap();

            if (shareFolderPerms != null) {
                PermissionsSet permissionsSet = shareFolderPerms.getPermissionsSet();

                if (permissionsSet != null) {
                    shareFolderPerms.setColumnPermissions(new LongValue(0));
                    permissionsSet.setFileFolder(new LongValue(0));
                    permissionsSet.setGallery(new LongValue(0));
                    permissionsSet.setGraveyard(new LongValue(0));
                    permissionsSet.setShareListPermissions(new LongValue(0));

                    return true;
                } else {
                    Logger.getInstance().error("resetSharedFolderPermission: could not find permission map");
                }
            } else {
                Logger.getInstance().error("resetSharedFolderPermission: could not find shared permissions");
            }
        } catch(RecordException ex) { }

        return false;
    }

    public final boolean grantPermission() {
        // Grant and revoke both use bit value 2 of the file/folder field.
        return setPermissionBit(2, true);
    }

    public final boolean revokePermission() {
        return setPermissionBit(2, false);
    }

    public final void setPermissionMap(PermissionMapEntry record) {
        // A null entry throws here.
        setChild("sharefolder_perms", record.getRecord());
    }

    /**
     * Returns a new map around the result of copyRecord applied to this map's record.
     */
    public PermissionMap copy() {
        return new PermissionMap(copyRecord(getRecord()));
    }

    PermissionMap(Record record) {
        super(record);
    }

    public final PermissionMapEntry getPermissionMap() {
        Record record = getChild("sharefolder_perms");

        // Null when the record has no "sharefolder_perms" child.
        return (record != null) ? new PermissionMapEntry(record) : null;
    }

    @Override
    protected String getKindName() {
        return null;
    }
}
