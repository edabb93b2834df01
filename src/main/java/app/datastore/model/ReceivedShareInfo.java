package app.datastore.model;

import app.log.Logger;
import app.tables.Record;
import app.tables.RecordException;

public class ReceivedShareInfo extends DatastoreObject {

    public ReceivedShareInfo(Record record) {
        super(record);
    }

    /**
     * @exclude
     * Get default permissions' perms path.
     *
     * @param host Share host
     * @param id Share id
     * @return default permissions' perms path
     */
    public static String defaultPermsPath(String host, String id) {
        return buildPath("/ri_default_perms", host, id);
    }

    /**
     * @exclude
     * Get sharefolder's perms path.
     *
     * @param host Share host
     * @param id Share id
     * @return sharefolder's permissions' perms path
     */
    public static String sharefolderPermsPath(String host, String id) {
        return buildPath("/ri_sharefolder_perms", host, id);
    }

    // Builds the perms path; returns null unless host starts with "/sc/"
    private static String buildPath(String table, String host, String id) {
        if (host.startsWith("/sc/")) {
            // host must be non-null. For example host "/sc/a/b", id "X" and table
            // "/ri_default_perms" give "X/ri_default_perms_a_b".
            return id + table + host.substring(3).replace('/', '_');
        } else {
            return null;
        }
    }

    @Override
    public DatastoreObject wrap(Record clipboard) {
        return new ReceivedShareInfo(clipboard);
    }

    public String getShareRecvInfo() {
        VectorMembership membership = findMembershipByName("share_recv_info", false);

        // Null when there is no share_recv_info membership.
        return (membership != null) ? membership.getVirtualPath().toString() : null;
    }

    public boolean isHidden() {
        try {
            Boolean value = getBoolean("hidden");

            // A missing value or a RecordException counts as not hidden.
            return (value != null && value);
        } catch(RecordException ex) {
            Logger.getInstance().error("ReceivedShareInfoRecord exception:", ex);
        }

        return false;
    }

    public boolean isNotified() {
        try {
            Boolean value = getBoolean("notified");

            // A missing value or a RecordException counts as not notified.
            return (value != null && value);
        } catch(RecordException ex) {
            Logger.getInstance().error("ReceivedShareInfoRecord exception:", ex);
        }

        return false;
    }

    public void setHidden(Boolean value) {
        // Takes a Boolean, so null may be passed; setNotified always passes TRUE or FALSE.
        setBoolean("hidden", value);
    }

    public void setNotified(boolean value) {
        setBoolean("notified", (value) ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    protected String getKindName() {
        return "ScReceivedShareInfo.ScDatastoreObject";
    }
}
