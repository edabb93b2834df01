/*
 * Copy of another entry's name, path, resolved hash and flags, with no record, item or userData.
 */
package app.config.records;

public class RecordCopy extends ChangeEvent {

    public RecordCopy(ChangeEvent rec) {
        this.entity = null;
        this.name = rec.name;
        this.path = rec.path;
        this.resolvedPath = rec.resolvedPath;
        this.flags = rec.flags;
    }
}
