/*
 * Message record carrying a bucket enum, a chid long and an auth token nested as a child record.
 * Of these fields, only chid can be read back.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class BucketChidMsg extends ObjectBase {

    public BucketChidMsg(Record record) {
        super(record);
    }

    public final void setBucket(LongValue l) {
        setEnum("bucket", l);
    }

    public final void setChid(Long l) {
        setLong("chid", l);
    }

    public final Long getChid() {
        return getLong("chid");
    }

    public final void setAuthToken(Record record) {
        // The child key here is "auth_tok", while other messages use "authtok".
        setChild("auth_tok", record);
    }

    @Override
    protected String getKindName() {
        return "ScBucketChidMsg";
    }
}
