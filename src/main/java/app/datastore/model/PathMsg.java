package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;

/**
 * File operation request on specific path (file/folder).
 */
public class PathMsg extends ObjectBase {

    public PathMsg(Record record) {
        super(record);
    }

    public final void setPath(StringValue p) {
        // The path is stored through setDsid rather than setString.
        setDsid("path", p);
    } 

    public final void setAuthToken (Record record) {
        setChild("authtok", record);
    }

    /**
     * Sets flags for the path operation.
     *
     * @param value Or-ed flag bits
     */
    public final void setFlags(LongValue value) {
        // Combined flag bits are stored as a single enum value.
        setEnum("flags", value);
    }

    @Override
    protected String getKindName() {
        return "ScPathMsg";
    }
}
