/*
 * Read-only wrapper over a remote query result record: type, channel id, and an object record kept
 * as serialized bytes.
 */
package app.datastore.model;

import app.tables.Record;

public class RemoteQueryResult
    extends ObjectBase
{
    // Constructors
    public              RemoteQueryResult( Record rec)
    {
        super( rec);
    }

    // Methods
    @Override
    protected String    getKindName()
    {
        return( "ScRemoteQueryResult");
    }

    // Properties
    public final Long
    getType()
    {
    Long    lval = getLong( "type");

        return( lval);
    }

    public final Long
    getChannelId()
    {
    Long    lval = getLong( "chid");

        return( lval);
    }

    public final byte[]
    getDsObjRec()
    {
    // Raw bytes under "DsObjRec"; the caller must deserialize them.
    byte[]    buf = getBytes( "DsObjRec");

        return( buf);
    }
}
