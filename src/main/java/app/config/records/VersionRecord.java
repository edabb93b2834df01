/*
 * Entry without a record, built from a name or a StringValue path, that carries a revision and a
 * settable modification time. setName and saveToDefault are overridden, so nothing is written back
 * to the datastore.
 */
package app.config.records;

import app.tables.StringValue;

public class VersionRecord extends ChangeEvent {

    protected long modifiedTime;
    protected int revision;


    /**
     * The argument becomes the name, not the path. Path is empty, so getResolvedPath returns null
     * and buildDownloadUrl returns an empty string.
     */
    public VersionRecord(String path, boolean owned) {
        super();
        this.name = path;
        this.flags = owned ? ChangeEvent.FOLDER_RECORD : 0;
        this.path = "";
        this.modifiedTime = 0;
        this.revision = 0;
    }
    
    @Override
    public void setName(String name) {
        this.name = name;
    }

    public int getRevision() {
        return revision;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }
    
    public void setModifiedTime(long time) {
        modifiedTime = time;
    }
    
    /**
     * resolvedPath is not reset here, so a hash that was already computed stays.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public VersionRecord(StringValue path) {
        super();
        this.name = "";
        this.flags = ChangeEvent.FOLDER_RECORD;
        this.path = path.toString();
        this.modifiedTime = 0;
        this.revision = 0;
    }

    public VersionRecord(String path, boolean owned, int revision) {
        this(path, owned);
        this.revision = revision;
    }

    /**
     * Do NOT save to default!
     */
    @Override
    public void saveToDefault() {
    }
}
