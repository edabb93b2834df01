/*
 * Share request for adding to a share list. It takes all its behaviour from ShareRequestBase and
 * sets only its own kind name and wrap type.
 */
package app.datastore.model;

import app.tables.Record;

//=====================================================================================================================
/**
 * Represents a share list add request.
 */
public class ShareListAddRequest
    extends ShareRequestBase
{
    public
    ShareListAddRequest( Record cont)
    {
        super( cont);
    }

    @Override
    public DatastoreObject
    wrap( Record rec)
    {
        return( new ShareListAddRequest( rec));
    }

    @Override
    protected String
    getKindName()
    {
        // The kind string lists the class chain through ScShareRequestBase.
        return( "ScShareListAddRequest.ScShareRequestBase.ScDatastoreObject");
    }
    
}
