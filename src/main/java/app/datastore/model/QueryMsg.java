/*
 * Message record for running a query. The query and auth token are attached as child records, and
 * first and max are separate long fields, each set independently.
 */
package app.datastore.model;

import app.tables.Record;

public class QueryMsg extends ObjectBase {

    public QueryMsg(Record record) {
        super(record);
    }

    public final void setMax(Long l) {
        setLong("max", l);
    }
    
    public final void setQuery(Record record) {
        setChild("query", record);
    }

    public final void setAuthToken(Record record) {
        setChild("authtok", record);
    }

    public final void setFirst(Long l) {
        setLong("first", l);
    }

    @Override
    protected String getKindName() {
        return "ScQueryMsg";
    }
}
