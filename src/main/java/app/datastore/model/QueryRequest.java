/*
 * Query record with an enum id, a dsid path that can be read back and a minimum chid long, under
 * kind name "ScQuery".
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;
import app.tables.StringValue;

public class QueryRequest extends ObjectBase {

    public QueryRequest(Record record) {
        super(record);
    }

    public final void setId(LongValue value) {
        setEnum("id", value);
    }

    public final void setPath(StringValue p) {
        setDsid("path", p);
    }

    public final StringValue getPath() {
        return getDsidValue("path");
    }

    public final void setChidMin(Long l) {
        setLong("chid_min", l);
    }

    @Override
    protected String getKindName() {
        return "ScQuery";
    }
}
