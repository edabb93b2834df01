/*
 * Read-only view of a share list element holding the sharer's and recipient's email and id. Ids
 * are read as enum values and emails as strings.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

//=====================================================================================================================
/**
 * Represents an element of a share list, holding the sharer and the recipient.
 */
public class ShareListElem
    extends DatastoreObject
{
    public
    ShareListElem( Record cont)
    {
        super( cont);
    }

    //=====================================================================================================================

    @Override
    public DatastoreObject
    wrap( Record rec)
    {
        return( new ShareListElem( rec));
    }

    //=====================================================================================================================
    // Public get/isXXX etc methods

    public String
    getRecipEmail()
    {
        // Recipient email string from "recip_email".
        return( getString( "recip_email"));
    }

    public LongValue
    getRecipId()
    {
        // Recipient id, read as an enum value like the other ids.
        return( getEnum( "recip_id"));
    }

    public String
    getSharerEmail()
    {
        // Sharer email string from "sharer_email".
        return( getString( "sharer_email"));
    }

    public LongValue
    getSharerId()
    {
        // Sharer id from "sharer_id".
        return( getEnum( "sharer_id"));
    }


    //=======================================================================================================================
    // Other protected and Private methods

    @Override
    protected String
    getKindName()
    {
        return( "ScShareListElem.ScDatastoreObject");
    }


}
