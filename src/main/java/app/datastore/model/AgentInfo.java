/*
 * Builds a new record describing an agent with name, key, update status and a nested version
 * record, under kind name "ScCapability".
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class AgentInfo extends ObjectBase {

    public AgentInfo() {
        super(new Record());
    }

    public final void setUpdateStatus(LongValue value) {
        setEnum("update_status", value);
    }

    public final void setVersion(VersionInfo version) {
        // Stores the version's underlying record as a child field; a null version throws here.
        setChild("version", version.getRecord());
    }

    public final void setKey(String key) {
        setString("key", key);
    }

    public final void setName(String n) {
        setString("name", n);
    }

    @Override
    protected String getKindName() {
        return "ScCapability";
    }
}
