/*
 * Wraps a Record that carries the channel id and object type for a channel being set up. The id is
 * stored under "channelID" as an enum value and the type under "objectType" as a string.
 */
package app.datastore.model;

import app.tables.LongValue;
import app.tables.Record;

//=====================================================================================================================
/**
 *  Holds the channel id and object type of a channel being created.
 */
public class CreateChanState
    extends ObjectBase
{
    //=================================================================================================================
    // Constructors

    public              CreateChanState( Record rec)
    {
        super( rec);
    }

    //=================================================================================================================
    // DatastoreObject Methods

    @Override
    protected String
    getKindName()
    {
        // Kind name written for records of this class.
        return( "ScCreateChanState");
    }

    //=================================================================================================================
    // Methods

    public final void
    setChannelId( LongValue id)
    {
        // Stored through setEnum, the same typed-value setter used for other ids in these classes.
        setEnum( "channelID", id);
    }

    public final void
    setObjectType( String type)
    {
        // The object type is kept as free text; this class does not check it.
        setString( "objectType", type);
    }

}
