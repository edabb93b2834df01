/*
 * Wraps a Record used as a datastore message. It carries an auth token child, flags, a status, and
 * a datastore object record serialized into bytes under "DsObjRec".
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class DatastoreMsg
	extends	ObjectBase
{
	// Methods
	public					DatastoreMsg( Record rec)
	{
		super( rec);
	}

	public final void
	setAuthToken( Record tok)
	{
		setChild( "authtok", tok);
	}

	public final void
	setDsObjRec( Record rec)
	{
	byte[]	buf;
	
		// Holds the lock on rec while it is serialized, so other code synchronizing on the same
		// record cannot change it mid-serialization.
		synchronized( rec){
			buf = rec.serialize( false);
			setBytes( "DsObjRec", buf);
		}
	}

	public final void
	setFlags( LongValue lval)
	{
		setEnum( "flags", lval);
	}

	public final void
	setStatus( LongValue lval)
	{
		setEnum( "status", lval);
	}

	public final byte[]
	getDsObjRec()
	{
    // Returns the bytes stored by setDsObjRec, which the caller must deserialize itself.
    byte[]    buf = getBytes( "DsObjRec");

	    return( buf);
	}

	public final LongValue
	getStatus()
	{
	LongValue	lval = getEnum( "status");

		return( lval);
	}

    // Methods
    @Override
    protected String    getKindName()
    {
        return( "ScDatastoreMsg");
    }
}
