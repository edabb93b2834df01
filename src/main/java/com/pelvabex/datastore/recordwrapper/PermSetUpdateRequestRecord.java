/*
 * Wraps a request record for a pending permission-set update and can seed it with another object's
 * shared-folder permission. construct wraps a given record in this same type, and getVMName
 * returns "pending_access_updates" for this kind of object.
 */
package com.pelvabex.datastore.recordwrapper;

import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

public class PermSetUpdateRequestRecord extends ShareRequestBaseRecord {
    public PermSetUpdateRequestRecord(Record r) {
        super(r);
    }

    PermSetUpdateRequestRecord() {
        super(new Record());
    }

    protected String getValidType() {
        return "ScPermSetUpdateRequest.ScShareRequestBase.ScDatastoreObject";
    }

    public DatastoreObjectRecord construct(Record rec) {
        return new PermSetUpdateRequestRecord(rec);
    }

    protected String getVMName() {
        return "pending_access_updates";
    }

    /**
     * Does nothing when permObj has no permission map or the map has no sharefolder_perms entry.
     * Otherwise it builds a new map holding only the shared-folder permission, so the source's
     * other entries are not carried over.
     */
    void copySharedPermMap(DatastoreObjectRecord permObj) throws RecordException {
        PermissionMapRecord permWrapper = permObj.getPermsetMapWrapper();
        if(permWrapper != null) {
            PermissionMapRecord.PermissionRecord perm = permWrapper.getShareFolderPermission();
            if(perm != null) {
                PermissionMapRecord permission = new PermissionMapRecord();
                permission.setShareFolderPermission(new PermissionMapRecord.PermissionRecord(perm.copyFrom(null)));
                setPermsetMap(permission);
            }
        }
    }
}
