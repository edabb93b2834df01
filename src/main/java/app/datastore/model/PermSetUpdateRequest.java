/*
 * Share request that carries another object's sharefolder permission map, filed under the
 * membership key "pending_access_updates".
 */
package app.datastore.model;

import app.tables.Record;

public class PermSetUpdateRequest extends ShareRequestBase {

    public PermSetUpdateRequest(Record record) {
        super(record);
    }

    @Override
    public DatastoreObject wrap(Record record) {
        return new PermSetUpdateRequest(record);
    }

    /**
     * Acts only when the source has both a perm set and a sharefolder permission map; otherwise
     * this request's perm set is left unchanged. The map's record is passed through
     * copyRecord(null), wrapped in a fresh PermissionMap and set on this request.
     */
    void applySharePermissions(DatastoreObject source) {
        PermissionMap permSet = source.getPermSet();
        if (permSet != null) {
            ObjectBase permMap = permSet.getPermissionMap();
            if (permMap != null) {
                PermissionMap pm = new PermissionMap();
                pm.setPermissionMap(new PermissionMap.PermissionMapEntry(permMap.copyRecord(null)));
                setPermSet(pm);
            }
        }
    }

    PermSetUpdateRequest() {
        super(new Record());
    }

    @Override
    protected String getMembershipKey() {
        return "pending_access_updates";
    }

    @Override
    protected String getKindName() {
        return "ScPermSetUpdateRequest.ScShareRequestBase.ScDatastoreObject";
    }
}
