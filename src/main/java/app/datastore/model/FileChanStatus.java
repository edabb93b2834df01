/*
 * Wraps a Record holding a status code under "status" and a description under "descrip". The only
 * getter reads the status back; the description can only be written here.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

public class FileChanStatus extends ObjectBase
{
    //=================================================================================================================
    // Constructors

    public              FileChanStatus( Record rec)
    {
        super( rec);
    }

    //=================================================================================================================
    // Methods
    @Override
    protected String    getKindName()
    {
        return( "ScFileChanStatus");
    }

    //=================================================================================================================
    // Property Methods

    public final void
    setStatus( LongValue lval)
    {
        // Stored as an enum value; getStatus reads the same field back.
        setEnum( "status", lval);
    }

    public final LongValue
    getStatus()
    {
        LongValue   lval = getEnum( "status");

        return( lval);
    }

    public final void
    setDescription( String val)
    {
        // The field name is "descrip", not "description".
        setString( "descrip", val);
    }
}
