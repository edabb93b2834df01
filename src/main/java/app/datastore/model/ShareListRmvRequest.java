/*
 * Share request for removing from a share list. It overrides getMembershipKey with
 * "pending_shares". ShareRequestBase.addCollectionPath then gives each collection path a
 * membership with that label. It also sets the recipient name, the send-email flag and a fixed
 * permission-set key.
 */
package app.datastore.model;

import app.tables.Record;

//=====================================================================================================================
/**
 * Represents a share list remove request.
 */
public class ShareListRmvRequest
    extends ShareRequestBase
{
    public
    ShareListRmvRequest()
    {
        super( new Record());
    }

    public
    ShareListRmvRequest( Record cont)
    {
        super( cont);
    }

    //=====================================================================================================================

    @Override
    public DatastoreObject
    wrap( Record rec)
    {
        return( new ShareListRmvRequest( rec));
    }

    //=====================================================================================================================
    // Protected get/isXXX etc methods

    @Override
    protected String
    getMembershipKey()
    {
        // ShareRequestBase.addCollectionPath uses this label; a non-empty value turns on
        // membership creation.
        return( "pending_shares");
    }

    //=======================================================================================================================
    // Public set methods

    public final void
    setRecipName( String clname)
    {
        setString( "recip_name", clname);
    }

    public final void
    setSendEmail( Boolean newValue)
    {
        setBoolean( "send_email", newValue);
    }

    public final void
    setPermsetKeyToFolder()
    {
        // Always writes the fixed key "sharefolder_perms".
        setString( "permset_key", "sharefolder_perms");
    }


    //=======================================================================================================================
    // Other protected and Private methods

    @Override
    protected String
    getKindName()
    {
        return( "ScShareListRmvRequest.ScShareRequestBase.ScDatastoreObject");
    }
}
