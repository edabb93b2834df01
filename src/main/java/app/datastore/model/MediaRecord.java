/*
 * Wraps a Record whose named children are frame descriptions, each read or written as a FileInfo
 * view. The poster frame is the child under "jpg_poster_frame".
 */
package app.datastore.model;

import app.tables.Record;

public class MediaRecord
    extends ObjectBase
{
    // Constructors
    MediaRecord( Record rec)
    {
        super( rec);
    }

    public                 MediaRecord()
    {
        super( new Record());
    }

    // Methods
    @Override
    protected String    getKindName()
    {
        // No kind name is supplied for this record type.
        return( null);
    }

    public final FileInfo
    getFrame( String key)
    {
    // Returns null when no child exists under key.
    Record      rec = getChild( key);
    FileInfo    fi = null;

        if( rec != null)
        {
            fi = new FileInfo( rec);
        }

        return( fi);
    }

    public final void
    setFrame( String key, FileInfo fi)
    {
        setChild( key, fi.getRecord());
    }

    // Properties
    public final FileInfo
    getJpgPosterFrame()
    {
    FileInfo    fi = getFrame( "jpg_poster_frame");

        return( fi);
    }
}
