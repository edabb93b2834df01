/*
 * Sends datastore requests over its channel and routes each reply to its caller by message id.
 * Save, get, remove and bucket-chid requests register a ResultListener in pendingCallbacks under
 * nextRequestId just before sendRequest, and handleMessage takes it back out when the reply with
 * that id arrives. Queries get a result Vector in responsesByMsgId that QueryResult replies fill
 * and fetchResults hands to a QueryCursor; completedQueries and finishQuery decide when the
 * QueryFinishListener is told a query finished. Get, save and remove outcomes reach listeners
 * through Reactor tasks, while chids are delivered on the receiving thread.
 */
package app.net.session;

import app.datastore.model.BucketChidMsg;
import app.datastore.model.DatastoreMsg;
import app.datastore.model.PathMsg;
import app.datastore.model.QueryMsg;
import app.datastore.model.QueryRequest;
import app.log.Logger;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import com.pelvabex.util.Reactor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QueryClient extends ChannelBase
{	
	private static Logger log = Logger.getInstance();
	
	/**
	 * Query id to Vector of result Records; executeQuery adds the entry, closeQuery drops it, and
	 * QueryResult replies for ids not here are logged and discarded.
	 */
	Hashtable responsesByMsgId = new Hashtable();
	
	QueryFinishListener queryListener = null;
	/**
	 * Query ids marked for a finish report; the value is a placeholder, and whoever removes a mark
	 * posts the report.
	 */
	Hashtable completedQueries = new Hashtable();

	/**
	 * Request id to ResultListener for replies still awaited; Hashtable rejects null values, so
	 * listeners put here must be non-null.
	 */
	private final Hashtable pendingCallbacks = new Hashtable();
	
	QueryClient(Transport transport)
	{
		super(transport);
	}
		
	void sendSaveObject(Record rec, ResultListener listener)
	{
		DatastoreMsg dm = new DatastoreMsg(new Record());
		
		try
		{
			dm.setAuthToken(LocalInfoFactory.createLocalInfo().getRecord());
			dm.setDsObjRec(rec);
			dm.setFlags(LongValue.ZERO);
			dm.setStatus(LongValue.ZERO);
		}
		catch (RecordException ex)
		{
			log.error("Error sending saveObject request.", ex);
			if (listener != null) {
				// The listener learns of the build failure here; the other request builders only
				// log it.
				listener.onFailure(1007L);
			}
			return;
		}
			
		pendingCallbacks.put(new Long(nextRequestId), listener);
		sendRequest(dm.getRecord(),  "SaveObject");		
	}

	
	public final void setQueryListener(QueryFinishListener listener)
	{
		queryListener = listener;
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
		
		ResultListener[] remaining;
		int count;
		
		// Notify all pending listeners that their request failed.
		synchronized(pendingCallbacks)
		{
			count = pendingCallbacks.size();			
			remaining = new ResultListener[count];
			Enumeration e = pendingCallbacks.elements();
			int i = 0;
			while (e.hasMoreElements())
			{
				if (i >= count)
					break;
				remaining[i] = (ResultListener)e.nextElement();
				++i;
			}
		}
		// Listeners are called from the snapshot outside the lock, so no callback runs while
		// pendingCallbacks is held.
		for (int i = 0; i < count; ++i)
			remaining[i].onFailure(1002L);
		
		pendingCallbacks.clear();
	}

	
	@Override
	protected void handleMessage(CacheRecord cr) {
		
		String msgName = cr.getEncoder().getDestination();
		// The encoder's destination names the message type, and its getExpiry value serves as the
		// message id replies are matched by.
		long msgId = cr.getEncoder().getExpiry();		
		Long wrappedMsgId = new Long(msgId);
		
		Vector results;

		if (msgName.equals("QueryResult"))
		{
			results = (Vector)responsesByMsgId.get(wrappedMsgId);
			if (results != null) {
				// Appends under the Vector's lock, the same lock fetchResults holds while a cursor
				// reads.
				synchronized(results) {
					results.addElement(cr.getRecord());
				}
				
				if (this.queryListener != null) {
					// A finish is reported only if finishQuery marked this id and no earlier
					// result took the mark, so each mark yields one report.
					if (this.completedQueries.remove(wrappedMsgId) != null) {
						Reactor.getInstance().postEvent(new QueryFinishTask(queryListener, msgId));
					}
				}
			}
			else {
				log.error("Received response for unknown query. msgId=" + msgId);
			}
			return;
		}
		else if (msgName.equals("BucketChid"))
		{
			BucketChidMsg dr;
			dr = new BucketChidMsg(cr.getRecord());
			Long chid = null;
			try {
				chid = dr.getChid();
			}
			catch (RecordException ex) {
				log.error("Unable to read response for " + msgName, ex);
			}
		
			if (chid != null) {
				// A reply with a chid removes its listener and calls it directly; a reply without
				// one only logs and leaves the listener pending.
				ResultListener rlistener = (ResultListener)pendingCallbacks.get(wrappedMsgId);
				pendingCallbacks.remove(wrappedMsgId);
				// Unlike the other replies, chid listeners run on the receiving thread, not
				// through the Reactor.
				rlistener.onChidReceived(chid.longValue());
			}
			else {
				log.error("BucketChid is null in response for " + msgName);
			}
		}
		else if (msgName.equals("GetObject") || msgName.equals("SaveObject"))
		{
			DatastoreMsg dr;
			dr = new DatastoreMsg(cr.getRecord());
			
			try {
				// Status 0 is success; the listener entry is removed either way before the outcome
				// is posted.
				long returnCode = dr.getStatus().longValue();

				ResultListener rlistener = (ResultListener)pendingCallbacks.get(wrappedMsgId);
				pendingCallbacks.remove(wrappedMsgId);

				if (returnCode == 0) {
					byte[] bytes = dr.getDsObjRec();
					
					Record doc = new Record();
					// The returned object bytes are loaded with their header into a new Record
					// that is handed to the listener.
					doc.loadWithHeader(bytes, false);
				
					// Listeners run through the Reactor tasks rather than on the receiving thread.
					Reactor.getInstance().postEvent(new ResponseTask(msgName, rlistener, doc, returnCode));				
				} 
				else {
					log.debug("Response for \"" + msgName + "\". status=" + returnCode);
					// A nonzero status is shifted by -11499 before onFailure, e.g. status 3
					// becomes -11496; RemoveObject below passes its status unshifted.
					Reactor.getInstance().postEvent(new ResponseTask(msgName, rlistener, null, returnCode + (long) -11499));
				}
			}
			catch (RecordException ex) {
				log.error("Unable to read response for " + msgName, ex);
			}
		}
		else if (msgName.equals("RemoveObject")) {
			DatastoreMsg dr;
			dr = new DatastoreMsg(cr.getRecord());
			
			try {
				long returnCode = dr.getStatus().longValue();

				log.debug("Response for \"" + msgName + "\". status=" + returnCode);

				ResultListener rlistener = (ResultListener)pendingCallbacks.get(wrappedMsgId);
				pendingCallbacks.remove(wrappedMsgId);
				Reactor.getInstance().postEvent(new ResponseTask(msgName, rlistener, null, returnCode));				
			}
			catch (RecordException ex) {
				log.error("Unable to read response for " + msgName, ex);
			}
		}
	}

	@Override
	protected void onUnhandled(CacheRecord msg) {

	}

	/**
	 * Runs a get, save or remove outcome on the Reactor: a nonzero status goes to onFailure, while
	 * status 0 picks the callback by operation name.
	 */
	class ResponseTask implements Runnable {
		
		private String operation;
		private ResultListener callback;
		private Record result;
		private long status;
		
		ResponseTask(String operation, ResultListener callback, Record result, long status) {
			this.operation = operation;
			this.callback = callback;
			this.result = result;
			this.status = status;
		}
		
		@Override
		public void run() {
			if (status == 0) {
				if (operation.equals("GetObject")) 
					callback.onObjectLoaded(result);
				else if (operation.equals("SaveObject"))
					callback.onObjectSaved(result);
				else if (operation.equals("RemoveObject")) 
					callback.onRemoved();
			} 
			else {
				callback.onFailure(status);
			}
			
		}
	}
	
	/**
	 * If results are already buffered, finish is reported now. Otherwise the id is remembered so
	 * the first QueryResult reports it. The id is marked before the results are looked at, and
	 * whoever takes the mark back reports, so a result that comes in between is not left waiting.
	 */
	public void finishQuery(long msgId) {
		completedQueries.put(new Long(msgId), "");
		Vector results = (Vector)responsesByMsgId.get(new Long(msgId));
		if ((results != null) && (results.size() > 0) && (completedQueries.remove(new Long(msgId)) != null)) {
			log.debug("finishing up extra results for message " + msgId);
			Reactor.getInstance().postEvent(new QueryFinishTask(this.queryListener, msgId));
		}
	}

	/**
	 * Reactor task that tells the listener a query id has finished.
	 */
	class QueryFinishTask implements Runnable {
		private QueryFinishListener listener;
		private long queryId;
		
		QueryFinishTask(QueryFinishListener listener, long queryId) {
			this.listener = listener;
			this.queryId = queryId;
		}
		
		@Override
		public void run() {
			listener.onQueryFinished(this.queryId);
		}
	}
	
  void closeQuery(long queryId, Record rec)
  {
    // Buffered results are dropped before CloseQuery is sent, so later QueryResult replies for
    // this id are logged as unknown.
    responsesByMsgId.remove(new Long(queryId));
    sendQuery(rec, "CloseQuery", false);    
  }
  
  void sendBucketChidRequest(long bucketId, ResultListener listener)
  {

    BucketChidMsg req = new BucketChidMsg(new Record());
    try
    {
      req.setAuthToken(LocalInfoFactory.createLocalInfo().getRecord());
      req.setBucket(new LongValue(bucketId));
      req.setChid(new Long(0));
    }
    catch (RecordException ex)
    {
      log.error("Error sending BucketChid request.", ex);
      // On a record error the request is not sent and the listener is neither registered nor
      // called.
      return;
    }
    this.pendingCallbacks.put(new Long(nextRequestId), listener);
    sendRequest(req.getRecord(), "BucketChid");
  }

  public synchronized void getObject(String path, ResultListener listener)
  {
    PathMsg dr = new PathMsg(new Record());

    try
    {
      dr.setAuthToken(LocalInfoFactory.createLocalInfo().getRecord());
      dr.setPath(new StringValue(path));
      dr.setFlags(LongValue.ZERO);
    }
    catch (RecordException ex)
    {
      log.error("Error sending getObject request. path=" + path, ex);
      return;
    }

    pendingCallbacks.put(new Long(nextRequestId), listener);
    sendRequest(dr.getRecord(), "GetObject");
  }

  public void fetchResults(long msgId, QueryCursor cursor)
  {
    // The id must still be open, since the lookup is null otherwise and locking on null throws;
    // the cursor receives the live Vector under its lock.
    Vector records = (Vector) responsesByMsgId.get(new Long(msgId));
    synchronized (records)
    {
      cursor.onRecordsReceived(records);
    }
  }

  public synchronized long executeQuery(Record query, QueryCursor cursor, boolean incremental)
  {
    QueryMsg execQuery = new QueryMsg(new Record());
    QueryRequest qryRqst = new QueryRequest(query);

    try
    {
      qryRqst.setId(new LongValue(nextRequestId));
      long chidMin = cursor.getLatestVersion();
      // Asks only for changes after the cursor's latest version: latest 41 gives chidMin 42, while
      // 0 stays 0.
      if (chidMin > 0) chidMin += 1;
      qryRqst.setChidMin(new Long(chidMin));

      execQuery.setAuthToken(LocalInfoFactory.createLocalInfo().getRecord());
      execQuery.setFirst(new Long(0));
      execQuery.setMax(new Long(-1));

      Record qryrec = new Record();
      // The request is serialized, reloaded into a fresh Record and validated before being set as
      // the query.
      qryrec.load(qryRqst.serialize());
      qryrec.validate();

      execQuery.setQuery(qryrec);
    }
    catch (RecordException ex)
    {
      log.error("Error sending query request.", ex);
      // -1 signals a build failure; no result buffer is created and nothing is sent.
      return -1;
    }
    long msgId = nextRequestId;
    // The result buffer exists before the request goes out, so an early QueryResult is not
    // discarded as unknown.
    this.responsesByMsgId.put(new Long(msgId), new Vector());
    sendRequest(execQuery.getRecord(), incremental ? "OpenQuery" : "ExecuteQuery");
    // Marks the query for its finish report right after sending; if no result is buffered yet, the
    // first QueryResult posts the report.
    finishQuery(msgId);

    return msgId;
  }
  
  void removeObject(String path, ResultListener listener)
  {
    PathMsg dr = new PathMsg(new Record());

    try
    {
      dr.setAuthToken(LocalInfoFactory.createLocalInfo().getRecord());
      dr.setPath(new StringValue(path));
      dr.setFlags(LongValue.ZERO);
    }
    catch (RecordException ex)
    {
      log.error("Error sending removeObject request. path=" + path, ex);
      return;
    }

    pendingCallbacks.put(new Long(nextRequestId), listener);
    sendRequest(dr.getRecord(), "RemoveObject");
  }
	
	
}
