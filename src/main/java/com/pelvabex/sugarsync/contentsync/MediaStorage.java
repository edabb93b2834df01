/*
 * Keeps the pending media items in memory, mirrored in the offline database's pending table. The
 * HashMap serves as a set: the key is the item, and the value is this storage object, whose only
 * role is to be non-null. scanMedia reads the database rows, add and remove change both the memory
 * set and the database, and removeQuietly changes only the memory set.
 */
package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.android.OfflineDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class MediaStorage
{
    private final HashMap<ContentItem, Object> items = new HashMap();
    
    /**
     * Each row is laid out as path, kind and URI. A null types array accepts every kind. Otherwise
     * a row is skipped unless its kind is listed; with types {1}, a kind 2 row is skipped. Rows
     * whose file is gone or that are already held are left out. Returned items are not added to
     * the set, so a repeated scan returns them again until add is called.
     */
    public ArrayList<ContentItem> scanMedia(int[] types)
    {
        Vector rows = OfflineDatabase.getInstance().getPendingPhotos();
        ArrayList<ContentItem> newItems = new ArrayList<ContentItem>();
        for (int i = 0; i < rows.size(); i++)
        {
            Object[] row = (Object[]) rows.elementAt(i);
            String path = (String) row[0];
            int kind = (Integer) row[1];
            if (types != null)
            {
                // check if this kind is required
                boolean kindFound = false;
                for (int kindType : types)
                {
                    if (kindType == kind)
                    {
                        kindFound = true;
                        break;
                    }
                }
                if (!kindFound)
                {
                    continue;
                }
            }
            File file = new File(path);
            if (file.exists())
            {
                ContentItem item = new ContentItem(file, 0, kind);
                item.setUri((String) row[2]);
                // The lookup matches by file path alone, because of ContentItem.equals.
                if (items.get(item) == null)
                {
                    newItems.add(item);
                }
            }
        }
        return newItems;
    }

    public void add(ContentItem item)
    {
        items.put(item, this);
        String path = item.getFile().getAbsolutePath();
        OfflineDatabase.getInstance().savePendingPhoto(path, item.getKind(), item.getUri());
    }
    
    public void remove(ContentItem item)
    {
        items.remove(item);
        String path = item.getFile().getAbsolutePath();
        OfflineDatabase.getInstance().deletePendingPhoto(path);
    }

    public void removeQuietly(ContentItem item)
    {
        items.remove(item);
    }
}
