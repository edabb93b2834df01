/*
 * Forwards query, get, save, remove and bucket-chid requests over a volume relay channel obtained
 * from ConnectionManager. While no channel is held, requests wait in pendingRequests and are sent
 * in order once channelCreated arrives. Each query hands back a Cursor at once and stays in
 * inflightRequests, keyed by its message id, until the cursor reports updatesDone or a timeout
 * resends it. If the channel closes while the volume is not closing, in-flight queries are queued
 * again and a new channel is requested. open() must run before the cache methods, since it creates
 * the query cache.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.QueryRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.net.storage.FileCacheFactory;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RemoteVolume implements Volume, ChannelStatusListener, VolumeResultListener, CursorDoneListener {
    
    private static Logger _logger = Logger.getInstance();
    
    /**
     * Request kinds; flushRequestQueue switches on these to choose the send method, and NULL, the
     * default of a fresh VolumeRequest, sends nothing.
     */
    static final int VOLUME_REQUEST_TYPE_NULL = 0;
    static final int VOLUME_REQUEST_TYPE_QUERY = 1;
    static final int VOLUME_REQUEST_TYPE_GET = 2;
    static final int VOLUME_REQUEST_TYPE_SAVE = 3;
    static final int VOLUME_REQUEST_TYPE_REMOVE = 4;
    static final int VOLUME_REQUEST_TYPE_GET_BUCKET_CHID = 5;
    
    static final String QUERY_CACHE_NAME = "querycache";

    // 10MB query cache
    static final long QUERY_CACHE_MAX_SIZE = 10*1024*1024;

    /**
     * One outgoing request, kept so it can be sent later. str holds the path or key for get and
     * remove, record the query or saved record, and longValue the bucket id for a bucket-chid
     * request or, for a query, the message id the channel assigned. Only queries fill cursor and
     * isOpen.
     */
    class VolumeRequest {
        int type = 0;
        String str;
        Record record;
        VolumeListener listener;
        long longValue;
        Cursor cursor;
        boolean isOpen;
    }
    
    /**
     * Null until channelCreated and again after channelClosed. Each public request method reads it
     * under vrcLock to decide between sending now and queuing.
     */
    VolumeRelayChannel vrc;
    Object vrcLock = new Object();

    /**
     * Requests made while no channel was held, sent and emptied by flushRequestQueue.
     */
    Vector pendingRequests = new Vector();
    
    /**
     * Only queries go in here, keyed by a Long message id, so results, completion and timeouts can
     * be matched back to their cursor.
     */
    Hashtable inflightRequests = new Hashtable();
    
    /**
     * Set by close so that the channelClosed which follows does not requeue and reconnect.
     */
    boolean isClosing = false;

    private ConnectionStateListener activityListener;
    
    FileCache queryCache;

    /**
     * The channel is only requested here and arrives later through channelCreated, so requests
     * made right after open are queued. The query cache is capped at 10*1024*1024 = 10,485,760
     * bytes.
     */
    public void open() {
        getVolumeRelayChannel();

        queryCache = FileCacheFactory.createFileCache();
        queryCache.open(QUERY_CACHE_NAME, QUERY_CACHE_MAX_SIZE);
    }

    public void setConnectionListener(ConnectionStateListener l) {
        activityListener = l;
    }

    public void clearCache() {
        queryCache.clear();
    }

    /**
     * Uses the same transformed name and "query_02" key as isQueryCached; if no file is cached
     * nothing happens, and an IOException from opening or deleting leaves the file in place with
     * no report.
     */
    public void clearCache(String name) {
        // Look up the cached file of the query and delete it
        String filename = queryCache.getCachedFilePath(Cursor.transformQueryName(name), "query_02");
        
        if (filename != null) {
            File f = FileFactory.createFile();
            try {
                f.open(filename);
                f.delete();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * This object is passed as the status listener, so the result comes back as channelCreated or
     * channelClosed.
     */
    private final void getVolumeRelayChannel() {
        ConnectionManager.getInstance().getChannel("ScVolumeRelayServer",
                                                   (byte) 1,
                                                   this);
    }
    
    /**
     * isClosing is set before closing the channel so the resulting channelClosed skips the reissue
     * and reconnect.
     */
    public void close() {
        _logger.debug("RemoteVolume closing");

        isClosing = true;
        
        synchronized(vrcLock) {
            if (vrc != null)
                vrc.close();
        }
    }

    // Volume interface

    public Cursor executeQuery(String queryName, Record queryRecord) {
        if (activityListener != null)
            activityListener.onActivity();

        // A non-open query that never reads from the cache; it is not closed on the channel when
        // its cursor finishes.
        return query(queryName, queryRecord, false, false);
    }

    public void requestObject(String path, VolumeListener listener) {
        if (activityListener != null)
            activityListener.onActivity();

        // Gets, saves, removes and bucket-chid requests are handed straight to the channel and
        // never enter inflightRequests, so they are not reissued by channelClosed once sent.
        RemoteVolume.VolumeRequest request = new RemoteVolume.VolumeRequest();
        request.type = VOLUME_REQUEST_TYPE_GET;
        request.str = path;
        request.listener = listener;

        synchronized(vrcLock) {
            if (vrc != null) {
                sendGetRequest(request);
            } else {
                pendingRequests.addElement(request);
            }
        }
    }
    
    private void sendGetRequest(VolumeRequest request) {
        vrc.getObjectRequest(request.str, request.listener);
    }

    public Cursor openQuery(String queryName, Record queryRecord, boolean useCache) {
        _logger.debug("RemoteVolume.openQuery: " + queryName);

        if (activityListener != null)
            activityListener.onActivity();

        // An open query; when its cursor finishes, updatesDone also sends closeQueryRequest for
        // it.
        return query(queryName, queryRecord, true, useCache);
    }
    
    /**
     * Throws if open has not created the cache yet.
     */
    public boolean isQueryCached(String queryName) {
        return queryCache.getCachedFilePath(Cursor.transformQueryName(queryName), "query_02") != null;
    }

    /**
     * The cursor is set up before the request exists, so a cached answer can fill it before any
     * network result. The record gets its "name" field set to queryName; if that fails the error
     * is logged and the query is still sent.
     */
    private Cursor query(String queryName, Record queryRecord, boolean isOpen, boolean useCache) {
        Cursor cursor = new Cursor();

        if (useCache) {
            cursor.openFromCache(queryName, queryRecord, queryCache, isOpen, this);
        } else {
            cursor.open(isOpen, queryName);
        }

        // Registers this volume so the cursor's completion reaches updatesDone and removes the
        // request from inflightRequests.
        cursor.setDoneListener(this);

        // Put the query name within the record
        try {
            queryRecord.setValue("name", queryName);
        } catch (RecordException e) {
            _logger.error("Error setting query name: " +queryName, e);
        }

        RemoteVolume.VolumeRequest request = new RemoteVolume.VolumeRequest();
        request.type = VOLUME_REQUEST_TYPE_QUERY;
        request.record = queryRecord;
        request.cursor = cursor;
        request.isOpen = isOpen;

        // Checking vrc and sending or queuing under one lock keeps a request from being queued
        // just after flushRequestQueue has run.
        synchronized(vrcLock) {
            if (vrc != null) {
                sendQuery(request);
            } else {
                pendingRequests.addElement(request);
            }
        }

        return cursor;
    }

    private void sendQuery(VolumeRequest request) {
        // inflightRequests is held until the request is in it, so an answer that comes at once
        // waits for it in newQueryResults instead of being dropped as an unknown request.
        synchronized(inflightRequests) {
            // The id from queryRequest becomes both the cursor's message id and the key in
            // inflightRequests, so later callbacks carrying that id find this request.
            request.longValue = vrc.queryRequest(request.record, request.cursor, request.isOpen);
            request.cursor.setMessageId(request.longValue);
            inflightRequests.put(new Long(request.longValue), request);
        }
    }

    public void removeObject(String key, VolumeListener listener) {
        if (activityListener != null)
            activityListener.onActivity();

        RemoteVolume.VolumeRequest request = new RemoteVolume.VolumeRequest();
        request.type = VOLUME_REQUEST_TYPE_REMOVE;
        request.str = key;
        request.listener = listener;
        
        synchronized(vrcLock) {
            if (vrc != null) {
                sendRemoveRequest(request);
            } else {
                pendingRequests.addElement(request);
            }
        }
    }
    
    private void sendRemoveRequest(VolumeRequest request) {
        vrc.removeObject(request.str, request.listener);
    }

    public void saveObject(ThreadSafeRecord key, VolumeListener listener) {
        if (activityListener != null)
            activityListener.onActivity();

        RemoteVolume.VolumeRequest request = new RemoteVolume.VolumeRequest();
        request.type = VOLUME_REQUEST_TYPE_SAVE;
        request.record = key.getRecord();
        request.listener = listener;
        
        synchronized(vrcLock) {
            if (vrc != null) {
                sendSaveRequest(request);
            } else {
                pendingRequests.addElement(request);
            }
        }
    }
    
    private void sendSaveRequest(VolumeRequest request) {
        vrc.saveObject(request.record, request.listener);
    }
    
    /**
     * Unlike the other request methods it does not report activity to the connection listener.
     */
    public void getBucketChid(long bucketId, VolumeListener listener) {
        RemoteVolume.VolumeRequest request = new RemoteVolume.VolumeRequest();
        request.type = VOLUME_REQUEST_TYPE_GET_BUCKET_CHID;
        request.longValue = bucketId;
        request.listener = listener;

        synchronized(vrcLock) {
            if (vrc != null) {
                sendBucketChidRequest(request);
            } else {
                pendingRequests.addElement(request);
            }
        }
    }
    
    private void sendBucketChidRequest(VolumeRequest request) {
        vrc.getBucketChid(request.longValue, request.listener);
    }

    // ChannelStatusListener interface

    public void channelClosed() {
        // Reissue runs only when close was not called.
        if (!isClosing) {
            _logger.debug("Volume Relay channel closed. Reissue all inflight requests");

            // The channel is let go first, so a query that found it under vrcLock is in
            // inflightRequests by the sweep below, and a later one waits in pendingRequests.
            synchronized(vrcLock) {
                vrc = null;
            }

            synchronized(inflightRequests) {
                synchronized(pendingRequests) {
                    Enumeration e = inflightRequests.elements();
                    while (e.hasMoreElements()) {
                        VolumeRequest req = (VolumeRequest)e.nextElement();

                        // Clear the results for any active cursors
                        if (!req.cursor.updatesComplete())
                            req.cursor.clearResults();

                        // Queued queries get a fresh message id when flushRequestQueue resends
                        // them through sendQuery.
                        pendingRequests.addElement(req);
                    }

                    inflightRequests.clear();
                }
            }
            
            // The new channel reaches channelCreated, which flushes the queue.
            getVolumeRelayChannel();
        }
    }

    /**
     * The channel is stored and given this volume as its result listener before the queue is
     * flushed, so results for flushed queries have a listener.
     */
    public void channelCreated(MessageChannel channel) {
        synchronized(vrcLock) {
            vrc = (VolumeRelayChannel)channel;
            vrc.setResultListener(this);
        }
        
        // Called after releasing vrcLock; flushRequestQueue takes inflightRequests then
        // pendingRequests, the same order as channelClosed.
        flushRequestQueue();
    }

    private void flushRequestQueue() {
        // flush any pending requests to volume relay
        synchronized(inflightRequests) {
        synchronized(pendingRequests) {
            for (int i=0; i<pendingRequests.size(); i++) {
                VolumeRequest request = (VolumeRequest)pendingRequests.elementAt(i);

                switch (request.type) {
                    case VOLUME_REQUEST_TYPE_QUERY: {
                        // Send the query request!

                        // If the query is to /sc/0 change it to the authenticated
                        // user's id.
                        QueryRecord queryRec = new QueryRecord(request.record);
                        // Only queued queries pass through here, so a query addressed to /sc/0
                        // that waited for a channel is rewritten to the user's own path, for
                        // example /sc/42 for user id 42, through the QueryRecord wrapper around
                        // request.record. A RecordException is logged and the query is still sent.
                        try {
                            if (queryRec.getPath().toString().equals("/sc/0")) {
                                queryRec.setPath(new Path("/sc/" + ConnectionManager.getInstance().getUserId()));
                            }
                        } catch (RecordException e) {
                            _logger.error("Error sending query request", e);
                        }

                        sendQuery(request);

                        break;
                    }

                    case VOLUME_REQUEST_TYPE_GET: {
                        sendGetRequest(request);
                        break;
                    }

                    case VOLUME_REQUEST_TYPE_NULL: {
                        break;
                    }

                    case VOLUME_REQUEST_TYPE_REMOVE: {
                        // Send the remove request!
                        sendRemoveRequest(request);
                        break;
                    }

                    case VOLUME_REQUEST_TYPE_SAVE: {
                        // Send the save request!
                        sendSaveRequest(request);
                        break;
                    }

                    case VOLUME_REQUEST_TYPE_GET_BUCKET_CHID: {
                        // Send the request!
                        sendBucketChidRequest(request);
                        break;
                    }
                }
            }
            // Cleared once after the loop, so each queued request is sent exactly once.
            pendingRequests.removeAllElements();         
        }
        }
    }

    // VolumeResultListener interface

    public void newQueryResults(long resultId) {
        if (activityListener != null)
            activityListener.onActivity();

        // An id not in inflightRequests, for instance one already finished or timed out, is only
        // logged.
        VolumeRequest volumeRequest = (VolumeRequest)inflightRequests.get(new Long(resultId));
        if (volumeRequest == null) {
            _logger.error("Received results for unknown volume request. MessageId=" + resultId);
        } else {
            try {
                // Results that fail to parse close the channel and return without activating the
                // id.
                vrc.pushQueryResults(resultId, volumeRequest.cursor);
            } catch (RecordException ex) {
                _logger.error("Received invalid response on volume relay channel. Closing channel. MessageId=" + resultId, ex);
                vrc.close();
                return;
            }

            // Runs only after the results were pushed into the cursor.
            vrc.activateMessageId(resultId);
        }        
    }

    // CursorDoneListener interface

    public void updatesDone(long messageId) {
        // Called when a cursor finishes. An open query is also closed on the channel when one is
        // held, then its entry is dropped; an unknown id is ignored.
        synchronized(inflightRequests) {
            VolumeRequest volumeRequest = (VolumeRequest)inflightRequests.get(new Long(messageId));
            if (volumeRequest != null) {
                if (volumeRequest.isOpen && vrc != null)
                    vrc.closeQueryRequest(volumeRequest.longValue, volumeRequest.record);
                
                inflightRequests.remove(new Long(messageId));
            }
        }
    }

    /**
     * Closes an open query as updatesDone does, then sends the same request again, which gives it
     * a new message id and a new inflightRequests entry; without a channel it waits in
     * pendingRequests instead.
     */
    public void timeoutReached(long messageId) {
        synchronized(vrcLock) {
        synchronized(inflightRequests) {
            VolumeRequest volumeRequest = (VolumeRequest)inflightRequests.get(new Long(messageId));
            if (volumeRequest != null) {
                if (volumeRequest.isOpen && vrc != null)
                    vrc.closeQueryRequest(volumeRequest.longValue, volumeRequest.record);

                inflightRequests.remove(new Long(messageId));

                synchronized(vrcLock) {
                    if (vrc != null) {
                        sendQuery(volumeRequest);
                    } else {
                        pendingRequests.addElement(volumeRequest);
                    }
                }
            }
        }
        }
    }

}
