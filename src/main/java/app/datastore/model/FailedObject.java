/*
 * A DatastoreObject subtype whose only behaviour is its own kind name and a wrap that returns the
 * same type.
 */
package app.datastore.model;

import app.tables.Record;

//=====================================================================================================================
/**
 * Represents a placeholder for a failed object.
 */
public class FailedObject
    extends DatastoreObject
{
    public
    FailedObject( Record cont)
    {
        super( cont);
    }

    //=========================================================================================================
    
    @Override
    public DatastoreObject
    wrap( Record rec)
    {
        // Keeps wrapped records typed as FailedObject.
        return( new FailedObject( rec));
    }

    @Override
    protected String
    getKindName()
    {
        return( "ScFailedObject.ScDatastoreObject");
    }
}
