/*
 * Entry type that createRecord uses for the datastore kind; it adds nothing to the base parsing.
 */
package app.config.records;

import app.tables.Record;

public class DatastoreRecord extends ChangeEvent {

    DatastoreRecord(Record rec) {
        super(rec);
    }
}
