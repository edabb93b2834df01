/*
 * Wraps a bootstrap message record holding a single long id field, under kind name
 * "ScBootstrapMsg".
 */
package app.datastore.model;

import app.tables.Record;

public class BootstrapMsg extends ObjectBase {

    public BootstrapMsg(Record record) {
        super(record);
    }

    public final Long getId() {
        return getLong("id");
    }

    public final void setId(Long l) {
        setLong("id", l);
    }
    
    @Override
    protected String getKindName() {
        return "ScBootstrapMsg";
    }
}
