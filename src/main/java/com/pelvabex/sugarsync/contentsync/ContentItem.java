/*
 * Wraps a local media file with its size, kind, processed flag, MediaStore content URI and a
 * transfer listener. Equality and hashing depend only on the file, so items for the same path
 * match as map keys whatever their kind, size or URI. resolveUri fills in the URI lazily by
 * looking the path up in the MediaStore tables.
 */
package com.pelvabex.sugarsync.contentsync;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.pelvabex.app.android.AndroidApp;

import java.io.File;

public class ContentItem
{
    private final File file;
    private final long size;
    private int kind;
    private boolean processed;
    private String uri;
    private ContentItemListener listener;
    
    public ContentItem(File file, long size, int kind)
    {
        this.file = file;
        this.size = size;
        this.kind = kind;
    }
    
    public String getUri()
    {
        return uri;
    }
    
    File getFile()
    {
        return file;
    }
    
    public ContentItemListener getListener()
    {
        return listener;
    }
    
    int getKind()
    {
        return kind;
    }
    
    boolean isProcessed()
    {
        return processed;
    }
    
    /**
     * Only the file is compared, which matches hashCode. Both require a non-null file.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof ContentItem))
        {
            return false;
        }
        ContentItem other = (ContentItem) obj;
        return file.equals(other.file);
    }
    
    /**
     * Queries internal images, external images, internal video and external video in that order
     * for a row whose _data equals the absolute path. The first hit wins: an _ID of 42 gives the
     * base table URI followed by /42. With no match, uri stays null and a later call queries
     * again.
     */
    public void resolveUri()
    {
        if ((uri == null) && (file != null))
        {
            Uri[] uris = 
                {MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
                 MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                 };
            // the file path is passed as a selection argument
            String where = "_data = ?";
            // A row matches when its _data equals this absolute path.
            String[] whereArgs = { file.getAbsolutePath() };
            // Here kind is only an index into uris and does not touch the kind field.
            for (int kind = 0; kind < uris.length; kind++)
            {
                Uri baseUri = uris[kind];
                String[] projections = { BaseColumns._ID, MediaStore.MediaColumns.DATA };
                Context ctx = AndroidApp.getAppContext();
                Cursor cursor = ctx.getContentResolver().query(baseUri, projections, where, whereArgs, null);
                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        uri = Uri.withAppendedPath(baseUri, Long.toString(cursor.getLong(0))).toString();
                        // The cursor is closed on both the match and no-match paths.
                        cursor.close();
                        return;
                    }
                    cursor.close();
                }
            }
        }
    }
    
    void markProcessed()
    {
        processed = true;
    }
    
    public void setUri(String val)
    {
        // It is used when we get the uri from DB.
        uri = val;
    }
    
    @Override
    public int hashCode()
    {
        return file.hashCode();
    }

    /**
     * Sets the kind to 0, regardless of its previous value.
     */
    public void resetKind()
    {
        kind = 0;
    }

    public void setListener( ContentItemListener inListener )
    {
        listener = inListener;
    }

    @Override
    public String toString()
    {
        // Prints the path and the recorded size, which is 0 for items built by MediaStorage.
        return file.getAbsolutePath() + " : " + size;
    }
}
