/*
 * Datastore object for a collection with a cover image dsid and a reshare flag. wrap lets generic
 * code rebuild a record as this concrete type.
 */
package app.datastore.model;

import app.tables.Record;
import app.tables.StringValue;

public class Collection2 extends DatastoreObject {

    public Collection2(Record record) {
        super(record);
    }

    @Override
    public DatastoreObject wrap(Record clipboard) {
        return new Collection2(clipboard);
    }

    public final StringValue getCoverImg() {
        return getDsidValue("cover_img");
    }

    public final void setCoverImg(StringValue dsid) {
        setDsid("cover_img", dsid);
    }

    public final void setReshare(Boolean b) {
        setBoolean("reshare", b);
    }

    @Override
    protected String getKindName() {
        return "ScCollection.ScDatastoreObject";
    }
}
