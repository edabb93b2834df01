/*
 * Queues volume operations (queries, stat, create, remove, fetch) for a QueryClient channel that
 * may come and go. Each operation becomes a PendingRequest. It is sent at once when a channel is
 * attached; otherwise it waits in pendingRequests until onConnectionAttached supplies a channel
 * and drainPending sends it. Sent queries stay in inflight, keyed by message id, until onDone.
 * When the channel closes, they are moved back to the queue and registerHandler asks for a new
 * channel. Locks nest in the order lock, inflight, pendingRequests.
 */
package app.net.session;

import app.core.FileAccess;
import app.core.FileFactory;
import app.datastore.model.ObjectBase;
import app.datastore.model.QueryRequest;
import app.log.Logger;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.net.storage.FileCacheFactory;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RemoteVolume implements VolumeListener, ConnectionListener, QueryFinishListener, QueryDoneListener {
		
	private static Logger log = Logger.getInstance();		
	/**
	 * type: 1 query, 2 stat, 3 create, 4 remove, 5 fetch, as dispatched in drainPending. Queries
	 * use payload and query, stat and remove use path, create uses payload, fetch uses messageId,
	 * and types 2 to 5 report to callback.
	 */
	class PendingRequest { 
		int type;
		Record payload;
		QueryCursor query;
		boolean reissue;
		long messageId;
		ResultListener callback;
		
		String path;
	}	
	
	FileCache cache;
	/**
	 * Guards channel. Every send path tests channel and then either issues or queues while holding
	 * it.
	 */
	Object lock = new Object();
	QueryClient channel;	
	Vector pendingRequests = new Vector();	
	/**
	 * Maps Long message ids to sent queries; only type 1 requests are ever put here.
	 */
	Hashtable inflight = new Hashtable();	
	/**
	 * Set by close so that the channel loss it causes neither requeues work nor re-registers.
	 */
	boolean closing = false;
	private Callback listener;
	
	/**
	 * Does nothing without a channel. Otherwise it sends every queued request in queue order and
	 * then empties the queue, all under the three locks.
	 */
	private void drainPending() { 
		
		synchronized (lock) {
		
		if(channel == null)
			return;
		
		synchronized (inflight) {
		
		synchronized (pendingRequests) {
		
			for(int i = 0; i < pendingRequests.size(); i++) { 
				
				PendingRequest pendingRequest = (PendingRequest)pendingRequests.elementAt(i);
	
				switch(pendingRequest.type) {
				
				case 1:
					QueryRequest request = new QueryRequest(pendingRequest.payload);
					try { 
						String exStr = request.getPath().toString();
						
						// Queued queries addressed to "/sc/0" get the current user's id on the
						// QueryRequest built over their payload; user 42 gives "/sc/42".
						if(exStr.equals("/sc/0")) {
							request.setPath(new StringValue("/sc/" + ConnectionManager.getInstance().getUserId()));
						}	
					}catch(RecordException e) { 
						log.error("Error sending query request", e);
					}	
					
					issueRequest(pendingRequest);
					break;
					
				case 2:
					issueStat(pendingRequest);
					break;
					
				case 3:
					issueCreate(pendingRequest);
					break;
					
				case 4:
					issueRemove(pendingRequest);
					break;
					
				case 5:
					issueFetch(pendingRequest);
					break;
				}	
			}	
			pendingRequests.removeAllElements();
		}
		}
		}	
	}	
	
	private final void registerHandler() {		
		
		ConnectionManager.getInstance().send("ScVolumeRelayServer", (byte)1, this);
	}	
	
	/**
	 * With preloadFlag the cursor is opened against the file cache; otherwise it is only
	 * configured. cacheFlag becomes reissue, which makes onDone and onRestart close the
	 * server-side query.
	 */
	private QueryCursor openRequest(String path, Record query, boolean cacheFlag, boolean preloadFlag) {

		QueryCursor cursor = new QueryCursor();			
	
		if(preloadFlag)
			cursor.open(path, query, cache, cacheFlag, this);
		else
			cursor.configure(cacheFlag, path);
		
		cursor.setDoneListener(this);

		try { 
			// Writes the path into the caller's record under "name", so the passed record is
			// changed.
			query.setString("name", path);
		}catch (RecordException e) {
			log.error("Error setting query name: " + path, e);
		}
		
		PendingRequest pending = new PendingRequest(); 
		
		pending.type = 1;
		pending.payload = query;
		pending.query = cursor;
		pending.reissue = cacheFlag;
		
		synchronized (lock) {
			
			if(channel != null) {
				issueRequest(pending);
			}	
			else {
				pendingRequests.addElement(pending);
			}	
			return cursor;
		}	
	}	

	private void issueFetch(PendingRequest pending) {		
		channel.sendBucketChidRequest(pending.messageId, pending.callback);		
	}	
	
	private void issueStat(PendingRequest pending) {		
		channel.getObject(pending.path, pending.callback);	
	}
	
	private void issueRequest(PendingRequest pending) {			
	    	    
		// inflight is held until the request is in it, so an answer that comes at once waits for it
		// in onQueryFinished instead of being taken for an unknown request.
		synchronized (inflight) {
			// The cursor and the inflight table share this message id, which onQueryFinished,
			// onDone and onRestart later look up.
			pending.messageId = channel.executeQuery(pending.payload, pending.query, pending.reissue);
			pending.query.setMessageId(pending.messageId);
			inflight.put(new Long(pending.messageId), pending);		
		}
	}	
	
	private void issueRemove(PendingRequest pending) { 
		channel.removeObject(pending.path, pending.callback);
	}	
	
	private void issueCreate(PendingRequest pending) {
				       
        channel.sendSaveObject(pending.payload, pending.callback);        
	}	
	 
	@Override
	public void onRestart(long messageId) {
		
		synchronized (lock) {
		
		synchronized (inflight) {		
			
			Long id = new Long(messageId);
			
			// Unknown ids are ignored. A known query has its server-side query closed first if
			// reissue is set, and is then sent again or queued.
			PendingRequest pending = (PendingRequest)inflight.get(id);
			
			if(pending == null)
				return;
			
			if(pending.reissue && channel != null) {
				channel.closeQuery(pending.messageId, pending.payload);
			}
			
			inflight.remove(id);
			
			// lock is held from the start of this method

				if(channel != null)
					issueRequest(pending);
				else
					pendingRequests.addElement(pending);				
			}
		}
	}	
 
	@Override
	public void onConnectionAttached(ChannelBase connection) {		
		
		synchronized (lock) {			
			// The connection must be a QueryClient. The queue is drained after the lock is
			// released, and drainPending takes the lock again itself.
			channel = (QueryClient)connection;
			channel.setQueryListener(this);	
		}
		
		drainPending();
	}	

	@Override
	public void onConnectionClosed() {
				
		// After close, losing the channel is final.
		if(closing == true)
			return;
		
		log.debug("Volume Relay channel closed. Reissue all inflight requests");
		
		// The channel is let go under lock before inflight is swept, so a request that found it
		// under lock is in inflight by then, and a later one waits in pendingRequests.
		synchronized (lock) {
			channel = null;
		}
		
		synchronized (inflight) {
			
			synchronized (pendingRequests) {
				
				for(Enumeration e = inflight.elements(); e.hasMoreElements();) { 
					
					PendingRequest pendingRequest = (PendingRequest)e.nextElement();
					
					// Queries whose updates are incomplete are rewound before being queued again;
					// every inflight entry is moved to the queue.
					if(pendingRequest.query.isUpdatesComplete() == false)
						pendingRequest.query.rewind();
					pendingRequests.addElement(pendingRequest);
				}	
				inflight.clear();
			}	
		}
		// Asks for a new relay channel; onConnectionAttached will then drain what was requeued.
		registerHandler();		
	}

	@Override
	public void onQueryFinished(long messageId) {
				
		// The Callback runs on every finished query, as it does on every public request method.
		if(listener != null) 
			listener.execute();		
		
		PendingRequest pending = (PendingRequest)inflight.get(new Long(messageId));

		if(pending == null) { 
			log.error("Received results for unknown volume request. MessageId=" + messageId);
			return;
		}	
		
		try {
			// A bad result record shuts the channel down and skips finishQuery.
			channel.fetchResults(messageId, pending.query);
		}catch (RecordException e) {			
			log.error("Received invalid response on volume relay channel. Closing channel. MessageId=" + messageId, e);
			channel.shutdown();
			return;
		}	

		channel.finishQuery(messageId);				
	}	
	
	@Override
	public void onDone(long messageId) {

		// Drops the finished query from inflight, first closing its server-side query when reissue
		// is set.
		synchronized (inflight) {
			
			Long id = new Long(messageId);
			
			PendingRequest pending = (PendingRequest)inflight.get(id);
			if(pending == null)
				return;
			
			if(pending.reissue && channel != null) {
				channel.closeQuery(pending.messageId, pending.payload);
			}	
			
			inflight.remove(id);
		}
	}

	@Override
	public void onVolume(long messageId, ResultListener listener) {		
		
		PendingRequest pendingRequest;
		pendingRequest = new PendingRequest();		
		
		// Fetch requests never enter inflight, so a channel loss after sending does not requeue
		// them.
		pendingRequest.type = 5;
		pendingRequest.messageId = messageId;
		pendingRequest.callback = listener;
		
		synchronized (lock) { 
			
			if(channel != null)
				issueFetch(pendingRequest);
			else
				pendingRequests.addElement(pendingRequest);	
		}	
	}	

	public void clearCache() {
		cache.clear();		
	}	
	
	/**
	 * Deletes the cached file for this query id, if one exists; delete failures are ignored.
	 */
	public void loadFromCache(String queryId) {
		
		String filePath = cache.getCachedFilePath(QueryCursor.qualifyKey(queryId), "query_02");
		
		if(filePath != null) {			
			
			FileAccess file = FileFactory.create();
			
			try {
				file.setPath(filePath);
				file.delete();		
			} catch (IOException e) {}				
		}	
	}	

	public void close() { 
		
		log.debug("RemoteVolume closing");
		
		// Set before shutdown so that onConnectionClosed returns early.
		closing = true;
		
		synchronized (lock) { 
			if(channel != null)
				channel.shutdown();
		}	
	}	
	
	public QueryCursor query(String path, final Record query) {

		if(listener != null) 
			listener.execute();
		
		// Uncached: reissue is false and no preload.
		return openRequest(path, query, false, false);	
	}	
	
	public boolean isCached(String queryId) {
		
		return cache.getCachedFilePath(QueryCursor.qualifyKey(queryId), "query_02") != null;
	}	
	
	public void start() {
		
		// Must run before any cache-backed call, because cache is created here.
		registerHandler();
		
		cache = FileCacheFactory.createFileCache();
		
		/* Cache size in bytes */
		   		   
		cache.open("querycache", 0x100000 * 10);		
	}	

	public QueryCursor openQuery(String queryId, final Record query, boolean preload) {
		
	    log.debug("RemoteVolume.openQuery: " + queryId);	    
	    
		if(listener != null) 
			listener.execute();
		
		// Cached: reissue is true, so the server-side query is closed when done or restarted.
		return openRequest(queryId, query, true, preload);
	}	

	public void enqueueRemove(String objectName, ResultListener listener) {
		
		if(this.listener != null) 
			this.listener.execute();
		
		PendingRequest pending = new PendingRequest(); 
		pending.type = 4;
		pending.path = objectName;
		pending.callback = listener;
		
		synchronized (lock) {
			
			if(channel != null) {
				issueRemove(pending);
			}	
			else {
				pendingRequests.addElement(pending);
			}	
		}	
	}	
	
	public void enqueueStat(String name, ResultListener listener)	{
		
		if(this.listener != null) 
			this.listener.execute();
		
		PendingRequest pending = new PendingRequest(); 
		pending.type = 2;
		pending.path = name;
		pending.callback = listener;
		
		synchronized (lock) {
			
			if(channel != null) {
				issueStat(pending);
			}	
			else {
				pendingRequests.addElement(pending);
			}	
		}	
	}
	
	public void enqueueWrite(ObjectBase object, ResultListener listener) {

		if(this.listener != null) 
			this.listener.execute();
		
		PendingRequest jobRequest = new PendingRequest(); 
		jobRequest.type = 3;
		jobRequest.payload = object.getRecord();
		jobRequest.callback = listener;
		
		synchronized (lock) {
			
			if(channel != null) {
				issueCreate(jobRequest);
			}
			else {
				pendingRequests.addElement(jobRequest);
			}
		}
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}
}
