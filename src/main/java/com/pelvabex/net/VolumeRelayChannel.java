/*
 * Relays datastore operations (object get, save and remove, bucket chid lookup, and queries) as
 * request messages, and routes each response back by its message id. Object and bucket requests
 * store their VolumeListener under the current nextMessageId. handleResponse removes that listener
 * and either calls it or posts a VolumeResponseEvent on the Reactor. Query responses are appended
 * to a per-query Vector in queryResultMap. A NewResultsEvent goes to the shared resultListener
 * when the query's id is active, and results are then copied out through pushQueryResults. close
 * fails every VolumeListener still waiting.
 */
package com.pelvabex.net;

import com.pelvabex.datastore.recordwrapper.BucketChidMsgRecord;
import com.pelvabex.datastore.recordwrapper.DatastoreMsgRecord;
import com.pelvabex.datastore.recordwrapper.PathMsgRecord;
import com.pelvabex.datastore.recordwrapper.QueryMsgRecord;
import com.pelvabex.datastore.recordwrapper.QueryRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.util.Reactor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VolumeRelayChannel extends MessageChannel {
    public static final String NAME = "ScVolumeRelayServer";
    public static final String MSG_TYPE_GET_OBJECT = "GetObject";
    public static final String MSG_TYPE_SAVE_OBJECT = "SaveObject";
    public static final String MSG_TYPE_REMOVE_OBJECT = "RemoveObject";
    public static final String MSG_TYPE_GET_BUCKET_CHID = "BucketChid";

    public static final String MSG_TYPE_OPEN_QUERY = "OpenQuery";
    public static final String MSG_TYPE_EXECUTE_QUERY = "ExecuteQuery";
    public static final String MSG_TYPE_CLOSE_QUERY = "CloseQuery";
    public static final String MSG_TYPE_QUERY_RESPONSE = "QueryResult";
    private static Logger _logger = Logger.getInstance();

    /**
     * Maps each open query's message id to a Vector of result Records; the Vector is created in
     * queryRequest, appended to in handleResponse and dropped in closeQueryRequest.
     */
    Hashtable queryResultMap = new Hashtable();
    /**
     * One listener shared by all queries; each NewResultsEvent captures whichever listener is set
     * when the event is posted.
     */
    VolumeResultListener resultListener = null;
    /**
     * Used as a set of query ids waiting for a notification; the stored values are never read.
     */
    Hashtable activeMessageIds = new Hashtable();

    /**
     * Pending VolumeListeners keyed by request message id; an entry leaves the map when its
     * response is handled or when close runs.
     */
    Hashtable volumeListenerMap = new Hashtable();

    VolumeRelayChannel(Connection owningConnection) {
        super(owningConnection);
    }

    /**
     * Must be set before results arrive, because handleResponse posts no NewResultsEvent while
     * this is null.
     */
    final public void setResultListener(VolumeResultListener listener) {
        resultListener = listener;
    }

    /**
     * Builds the query message around recQuery, registers an empty result buffer under the message
     * id, and sends it as OpenQuery or ExecuteQuery. Returns that id, or -1 if the record cannot
     * be built, in which case nothing is registered or sent.
     */
    public synchronized long queryRequest(Record recQuery, Cursor cursor, boolean isOpenQuery) {
        QueryMsgRecord msg = new QueryMsgRecord(new Record());
        QueryRecord queryRec = new QueryRecord(recQuery);
        try {
            queryRec.setId(new UnsignedLong(super.nextMessageId));
            long chidMin = cursor.getCurrentChid();
            // Resumes just past the cursor's position: a current chid of 41 gives a minimum of 42,
            // while 0 stays 0.
            if (chidMin > 0) chidMin++;
            queryRec.setChidMin(new Long(chidMin));
            msg.setAuthtok(AuthManager.getDefaultAuthToken().getRecord());
            msg.setFirst(new Long(0L));
            msg.setMax(new Long(-1L));
            Record recordQuery = new Record();
            // The query record is serialized into a new Record, which is validated before it
            // becomes the message's query field.
            recordQuery.setByteArray(queryRec.toByteArray());
            recordQuery.validate();
            msg.setQuery(recordQuery);
        } catch (RecordException re) {
            _logger.error("Error sending query request.", re);
            return -1;
        }

        // Read before sendRequest, so it matches the id written into the query record above.
        long messageId = super.nextMessageId;
        // Registered before sending, so a QueryResult that arrives early finds its buffer instead
        // of being logged as unknown.
        queryResultMap.put(new Long(messageId), new Vector());
        sendRequest(msg.getRecord(), (isOpenQuery ? MSG_TYPE_OPEN_QUERY : MSG_TYPE_EXECUTE_QUERY));
        // Activating after the send means results that are already buffered get announced
        // immediately.
        activateMessageId(messageId);
        return messageId;
    }

    /**
     * Posts a NewResultsEvent at once if results are already buffered for this id; otherwise it
     * marks the id active so that handleResponse posts the event on the next result.
     */
    public void activateMessageId(long messageId) {
        Vector queryResults = (Vector) queryResultMap.get(new Long(messageId));
        if (queryResults != null && queryResults.size() > 0) {
            _logger.debug("finishing up extra results for message " + messageId);
            Reactor.getInstance().postEvent(new NewResultsEvent(resultListener, messageId));
        } else {
            activeMessageIds.put(new Long(messageId), "");
        }
    }

    /**
     * Dropping the buffer first means any later QueryResult for this id falls into the
     * unknown-query branch of handleResponse.
     */
    void closeQueryRequest(long messageId, Record msgRecord) {
        queryResultMap.remove(new Long(messageId));
        sendRequest(msgRecord, MSG_TYPE_CLOSE_QUERY, false);
    }

    /**
     * Send GetObject request. On success, the VolumeListener passed to the method is called
     * with the record data. On failure the listener's sendError() method is called.
     * @param path
     * @param volumeListener
     */
    public synchronized void getObjectRequest(String path, VolumeListener volumeListener) {
        PathMsgRecord msg = new PathMsgRecord(new Record());
        try {
            msg.setAuthtok(AuthManager.getDefaultAuthToken().getRecord());
            msg.setPath(new Path(path));
            msg.setFlags(UnsignedLong.ZERO);
        } catch (RecordException re) {
            _logger.error("Error sending getObject request. path=" + path, re);
            return;
        }
        // Keyed by nextMessageId read just before sendRequest; handleResponse finds the listener
        // through the response header's message id.
        volumeListenerMap.put(new Long(nextMessageId), volumeListener);
        sendRequest(msg.getRecord(), MSG_TYPE_GET_OBJECT);
    }

    /**
     * Send SaveObject request. Upon success, the VolumeListener passed to the method is
     * called with the record data. On failure the listener's sendError() method is called.
     * @param dsObject
     * @param volumeListener
     */
    void saveObject(Record dsObject, VolumeListener volumeListener) {
        DatastoreMsgRecord msg = new DatastoreMsgRecord(new Record());
        try {
            msg.setAuthtok(AuthManager.getDefaultAuthToken().getRecord());
            msg.setDSObjRec(dsObject);
            msg.setStatus(UnsignedLong.ZERO);
            msg.setFlags(UnsignedLong.ZERO);
        } catch (RecordException re) {
            _logger.error("Error sending saveObject request.", re);
            // When the message cannot be built, the failure goes straight to the listener as error
            // code 1007 and nothing is sent.
            if (volumeListener != null)
                volumeListener.sendError(1007L);
            return;
        }
        // A null listener is not registered, so its response finds no listener and the posted
        // VolumeResponseEvent does nothing.
        if (volumeListener != null)
            volumeListenerMap.put(new Long(nextMessageId), volumeListener);
        sendRequest(msg.getRecord(), MSG_TYPE_SAVE_OBJECT);        
    }

    /**
     * Send RemoveObject request. This will delete the object denoted by the path.
     * Upon success, the VolumeListener passed to the method is called.
     * On failure the listener's sendError() method is called.
     * @param path
     * @param volumeListener
     */
    void removeObject(String path, VolumeListener volumeListener) {
        PathMsgRecord msg = new PathMsgRecord(new Record());
        try {
            msg.setAuthtok(AuthManager.getDefaultAuthToken().getRecord());
            msg.setPath(new Path(path));
            msg.setFlags(UnsignedLong.ZERO);
        } catch (RecordException re) {
            _logger.error("Error sending removeObject request. path=" + path, re);
            // Unlike saveObject, a build failure here is only logged and the listener is never
            // called.
            return;
        }
        volumeListenerMap.put(new Long(nextMessageId), volumeListener);
        sendRequest(msg.getRecord(), MSG_TYPE_REMOVE_OBJECT);
    }

    /**
    * Send BucketChid request. This will return the chid for a given bucket. A success
    * will call the sendBucketChidResponse() method on the VolumeListener.
    * @param bucketId
    * @param volumeListener
    */
    void getBucketChid(long bucketId, VolumeListener volumeListener) {
        BucketChidMsgRecord msg = new BucketChidMsgRecord(new Record());
        try {
            msg.setAuthTok(AuthManager.getDefaultAuthToken().getRecord());
            msg.setBucket(new UnsignedLong(bucketId));
            msg.setChid(new Long(0));
        } catch (RecordException re) {
            _logger.error("Error sending BucketChid request.", re);
            return;
        }
        volumeListenerMap.put(new Long(nextMessageId), volumeListener);
        sendRequest(msg.getRecord(), MSG_TYPE_GET_BUCKET_CHID);
    }

    /* (non-Javadoc)
     * @see com.pelvabex.net.MessageChannel#handleRequest(com.pelvabex.net.Message)
     */
    protected void handleRequest(Message request) {
    }

    /* (non-Javadoc)
     * @see com.pelvabex.net.MessageChannel#handleResponse(com.pelvabex.net.Message)
     */
    protected void handleResponse(Message message) {
        String messageType = message.getHeader().getStrMessageType();
        // This header id is the key for lookups in both queryResultMap and volumeListenerMap.
        long messageId = message.getHeader().getUiMessageId();
        Long messageIdObj = new Long(messageId);

        if (messageType.equals(MSG_TYPE_QUERY_RESPONSE)) {
            Vector queryResults = (Vector) queryResultMap.get(messageIdObj);
            if (queryResults != null) {
                // Locks the same Vector that pushQueryResults locks, so no result is appended
                // while a cursor is copying the buffer.
                synchronized (queryResults) {
                    queryResults.addElement(message.getRecord());
                }

                if (resultListener != null) {
                    // Only the first result after activation posts an event; removing the id
                    // blocks further events until activateMessageId marks it again.
                    if (activeMessageIds.get(messageIdObj) != null) {
                        activeMessageIds.remove(messageIdObj);
                        Reactor.getInstance().postEvent(new NewResultsEvent(resultListener, messageId));
                    }
                }
            } else {
                _logger.error("Received response for unknown query. msgId=" + messageId);
            }
        } else if (messageType.equals(MSG_TYPE_GET_BUCKET_CHID)) {
            BucketChidMsgRecord msg = new BucketChidMsgRecord(message.getRecord());
            Long lChid = null;
            try {
                lChid = msg.getChid();
            } catch (RecordException re) {
                _logger.error("Unable to read response for " + messageType, re);
            }
            // This listener is called directly here, while the other responses go through the
            // Reactor.
            if (lChid != null) {
                VolumeListener listener = (VolumeListener) volumeListenerMap.get(messageIdObj);
                volumeListenerMap.remove(messageIdObj);
                listener.sendBucketChidResponse(lChid.longValue());
            } else {
                _logger.error("BucketChid is null in response for " + messageType);
            }
        } else if (messageType.equals(MSG_TYPE_GET_OBJECT) || messageType.equals(MSG_TYPE_SAVE_OBJECT)) {
            DatastoreMsgRecord msg = new DatastoreMsgRecord(message.getRecord());
            try {
                long status = msg.getStatus().longValue();
                VolumeListener listener = (VolumeListener) volumeListenerMap.get(messageIdObj);
                // The listener is removed before the status is checked, so each request gets a
                // single callback whether it succeeded or failed.
                volumeListenerMap.remove(messageIdObj);
                if (status == 0) {
                    byte[] ba = msg.getDSObjRec();
                    Record rec = new Record();
                    // On status 0 the returned object bytes are rebuilt into a new Record for the
                    // listener.
                    rec.setByteArray(ba, false);
                    Reactor.getInstance().postEvent(new VolumeResponseEvent(messageType, listener, rec, status));
                } else {
                    _logger.debug("Response for \"" + messageType + "\". status=" + status);
                    // A nonzero status is shifted by -11499 before it reaches sendError, so status
                    // 3 arrives as -11496.
                    Reactor.getInstance().postEvent(new VolumeResponseEvent(messageType, listener, null, status + -11499L));
                }
            } catch (RecordException re) {
                _logger.error("Unable to read response for " + messageType, re);
            }
        } else if (messageType.equals(MSG_TYPE_REMOVE_OBJECT)) {
            DatastoreMsgRecord msg = new DatastoreMsgRecord(message.getRecord());
            try {
                long status = msg.getStatus().longValue();
                _logger.debug("Response for \"" + messageType + "\". status=" + status);
                VolumeListener listener = (VolumeListener) volumeListenerMap.get(messageIdObj);
                volumeListenerMap.remove(messageIdObj);
                // Remove responses carry no record, and their status is passed unshifted: 0 leads
                // to sendRemoveObjectResponse, any other value to sendError with that value.
                Reactor.getInstance().postEvent(new VolumeResponseEvent(messageType, listener, null, status));
            } catch (RecordException re) {
                _logger.error("Unable to read response for " + messageType, re);
            }
        }
    }

    /**
     * Copies the buffered results for messageId into the cursor while holding the buffer's lock.
     */
    public void pushQueryResults(long messageId, Cursor targetCursor) throws RecordException {
        Vector queryResults = (Vector) queryResultMap.get(new Long(messageId));
        synchronized (queryResults) {
            targetCursor.pushResults(queryResults);
        }
    }

    public void close() {
        super.close();

        // Listeners still waiting when the channel closes each get error code 1002, and then the
        // map is cleared.
        Enumeration elems = volumeListenerMap.elements();
        while (elems.hasMoreElements()) {
            VolumeListener listener = (VolumeListener) elems.nextElement();
            listener.sendError(1002L);
        }
        volumeListenerMap.clear();
    }

    /**
     * Posted on the Reactor so that newQueryResults runs there with the query's message id.
     */
    class NewResultsEvent implements Runnable {
        private VolumeResultListener listener;
        private long messageId;

        NewResultsEvent(VolumeResultListener listener, long messageId) {
            this.listener = listener;
            this.messageId = messageId;
        }

        public void run() {
            listener.newQueryResults(messageId);
        }
    }

    /**
     * Carries one response to the Reactor: errorCode 0 selects the success callback for
     * messageType, and any other value goes to sendError.
     */
    class VolumeResponseEvent implements Runnable {
        private String messageType;
        private VolumeListener listener;
        private Record record;
        private long errorCode;

        VolumeResponseEvent(String messageType, VolumeListener listener, Record record, long errorCode) {
            this.messageType = messageType;
            this.listener = listener;
            this.record = record;
            this.errorCode = errorCode;
        }

        public void run() {
            // A null listener means the request was sent without one, which saveObject allows.
            if (listener == null) {
                return;
            }
            if (errorCode == 0L) {
                if (messageType.equals(MSG_TYPE_GET_OBJECT)) {
                    listener.sendGetObjectResponse(record);
                } else if (messageType.equals(MSG_TYPE_SAVE_OBJECT)) {
                    listener.sendSaveObjectResponse(record);
                } else if (messageType.equals(MSG_TYPE_REMOVE_OBJECT)) {
                    listener.sendRemoveObjectResponse();
                }
            } else {
                listener.sendError(errorCode);
            }
        }
    }
}
