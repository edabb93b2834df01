/*
 * Declares the operations of a data volume: opening or running named queries that return a Cursor,
 * checking the query cache, and getting, saving and removing objects, with answers delivered to a
 * VolumeListener.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.record.Record;

public interface Volume {

    public Cursor openQuery(String queryName, Record queryRecord, boolean useCache);
    
    public Cursor executeQuery(String queryName, Record queryRecord);
    
    public boolean isQueryCached(String queryName);

    public void requestObject(String key, VolumeListener listener);

    public void saveObject(ThreadSafeRecord objectKey, VolumeListener listener);

    public void removeObject(String key, VolumeListener listener);
    
    public void getBucketChid(long bucketId, VolumeListener listener);
    
    public void close();
}
