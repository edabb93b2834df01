/*
 * Buffers the result records of one query, fed from a local cache file and from server pushes, and
 * hands them to a consumer in order. open or openFromCache must run first, since they set the
 * name-derived flags and the event poster. openFromCache reads the first cached records on the
 * calling thread and the rest on a background thread; server pushes that arrive meanwhile are
 * deferred and replayed once the file is drained. pushResults registers the cursor with
 * TimeoutWatchdog as records arrive and announces new data through the results listener on the
 * event queue. With a query cache, consumed records are kept by path in resultsMap and written
 * back through QueryWriter once updates are complete and the buffer is drained.
 */
package com.pelvabex.net;

import com.pelvabex.app.SessionManager;
import com.pelvabex.datastore.recordwrapper.DatastoreObjectRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.RefVectorMembershipRecord;
import com.pelvabex.datastore.recordwrapper.RemoteQueryResultRecord;
import com.pelvabex.datastore.recordwrapper.ThreadSafeRecord;
import com.pelvabex.datastore.recordwrapper.VectorMembershipMapRecord;
import com.pelvabex.framework.File;
import com.pelvabex.framework.FileFactory;
import com.pelvabex.log.Logger;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.net.volume.QueryWriter;
import com.pelvabex.record.Path;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Cursor implements TimeoutWatchdog.TimeoutClient {

	public static final String GENERAL_COLLECTION_NAME = ":collection";
	public static final String SHOW_ALL_NAME = "show_all:";
	/**
	 * Returned by getTimeoutPeriod, so TimeoutWatchdog uses it as the period after the last
	 * check-in before calling timedOut.
	 */
	private static final int UPDATE_COMPLETE_INTERVAL = 120000; 
	/**
	 * Number of cached records openFromCache reads on the calling thread before the background
	 * thread takes over.
	 */
	private static final int CURSOR_INITIAL_LOAD_COUNT = 32; 
	private static Logger _logger = Logger.getInstance();
	/**
	 * When set before open, every later cursor posts to this shared queue instead of starting its
	 * own ActionPoster thread.
	 */
	private static EventQueue globalPoster;

	private CursorResultsListener resultsListener;
	private CursorDoneListener doneListener;
	private EventQueue actionPoster;
	
	/**
	 * Buffer of pending entries; pos indexes the last one handed out, and getNextRecord empties it
	 * once the final entry is taken.
	 */
	private Vector<CursorEntry> results = new Vector<CursorEntry>();
	/**
	 * Path string to record for consumed results, kept only with a query cache; it is the map
	 * QueryWriter saves.
	 */
	private Hashtable<String, Record> resultsMap = new Hashtable<String, Record>();
	/**
	 * Holds pushed records while readingCache is true; it is also the lock that makes the
	 * readingCache check and the replay of deferred records atomic.
	 */
	private Vector<Record> deferredRecords = new Vector<Record>();
	
	private long currentChid = 0;
	/**
	 * Filled asynchronously by volume.getBucketChid; at completion and when caching, currentChid
	 * is raised to at least this value.
	 */
	private long bucketChid = 0;
	/**
	 * Chid read from the cache file header; clearResults resets currentChid to it.
	 */
	private long cachedChid = 0;
	private boolean isOpenQuery;
	private boolean updatesComplete = false;
	private int updateRecs = 1; // notify results listener every N received records
	private long messageId;
	private boolean cacheChanged = false;
	private boolean cacheWritten = false;
	private File cachedQueryFile;
	private DataInputStream cacheQueryFileIS;
	/**
	 * Count of cached entries not yet consumed; while above zero, getNextRecord applies
	 * checkObjectOnDeletion to updates instead of resolveRemovedMembership.
	 */
	private long cachedResultsLeft;
	private boolean readingCache;
	private boolean cursorClosed = false;
	private FileCache queryCache;
	private Volume volume;
	private long checkInTime;
	private String queryName;
	private boolean disableCompleteWatchdog;
	private boolean watchDogEnabled;
	private boolean generalCollection;
	private String vpPath;
	private boolean showAll;
	
	public Cursor() {
	}
	
	public void open(boolean isOpenQuery, String name) {
		queryName = name;
		generalCollection = name.endsWith(GENERAL_COLLECTION_NAME);
		// A name starting with '/' gives vpPath as the text before the first ':', e.g.
		// "/v/12:inbox" gives "/v/12"; other names leave vpPath null.
		if (name != null && name.length() > 0 && name.charAt(0) == '/') {
			vpPath = name;
			int i = vpPath.indexOf(':');
			if (i != -1) {
				vpPath = vpPath.substring(0, i);
			}
		} else {
			vpPath = null;
		}
		showAll = name.startsWith(SHOW_ALL_NAME);
		this.isOpenQuery = isOpenQuery;
		if (globalPoster != null) { // Use global event poster
			actionPoster = globalPoster;
		} else {				
			actionPoster = new ActionPoster();
		}
		watchDogEnabled = false;
		disableCompleteWatchdog = false;
	}
	
	public static void setGlobalEventPoster(EventQueue eventPoster) {
		globalPoster = eventPoster;
	}
	
	/**
	 * Builds the cache key, e.g. user id 42 and "inbox" give "User id 42:inbox".
	 */
	public static String transformQueryName(String queryName) {
		return "User id "+ConnectionManager.getInstance().getUserId() + ":" + queryName;
	}
	
	public void disableCompleteWatchdog() {
		disableCompleteWatchdog = true;
		disableWatchDog();
	}
	
	public void openFromCache(String queryName, Record q, FileCache queryCache, boolean isOpenQuery, Volume volume) {
		open(isOpenQuery, queryName);
						
		this.queryCache = queryCache;
		this.volume = volume;
				
		cachedResultsLeft = 0;
		readingCache = false;

		// The cache file is located by the user-qualified query name plus the fixed key
		// "query_02".
		String queryPath = queryCache.getCachedFilePath(transformQueryName(queryName), "query_02");
		long bucketId = 0;
		Path p = null;
		try {
			p = q.getPathValue("path");
		} catch (RecordException e) {
			_logger.error("Cursor.openFromCache - Error getting bucket id from path", e);
		}
		// The bucket id is the last path segment parsed as a long, e.g. ".../7/305" gives 305;
		// with no path it stays 0.
		if (p != null) {
			String pathStr = p.toString();
			int pos = pathStr.lastIndexOf('/');
			if (pos != -1) {
				String bucketIdStr = pathStr.substring(pos + 1);
				bucketId = Long.parseLong(bucketIdStr);
			}
		}
		if (queryPath != null) {
			try {
				cachedQueryFile = FileFactory.createFile();
				cachedQueryFile.open(queryPath);
				if (cachedQueryFile.exists()) {
					readingCache = true;
					cacheQueryFileIS = cachedQueryFile.openDataInputStream();
					// Cache file layout: one leading chid long, then length-prefixed records read
					// by readNextCachedRecord.
					currentChid = cacheQueryFileIS.readLong();
					cachedChid = currentChid;
					// Stops early at end of file or on close, and then nothing is left for the
					// background thread.
					for (int i = 0; i < CURSOR_INITIAL_LOAD_COUNT; ++i) {
						if (cursorClosed || !readNextCachedRecord(cacheQueryFileIS)) {
							readingCache = false;
							closeCachedQueryFile();
							break;
						}
					}
				}
			} catch (IOException e) {
				_logger.error("Cursor.openFromCache - Error reading query cache file: "+queryPath, e);
				clearCursor();
				closeCachedQueryFile();
			} catch (RecordException e) {
				_logger.error("Cursor.openFromCache - Error reading query cache file: "+queryPath, e);
				// Kept before closeCachedQueryFile nulls the field; unlike an IOException, a
				// RecordException also deletes the unparsable file.
				File badCacheFile = cachedQueryFile;
				clearCursor();
				closeCachedQueryFile();
				try {
					badCacheFile.delete();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
		// Only a successful response sets bucketChid; errors leave it at 0, so it then never
		// raises currentChid.
		volume.getBucketChid(bucketId, new VolumeListener() {			
			public void sendSaveObjectResponse(Record response) { }
			public void sendRemoveObjectResponse() { }
			public void sendGetObjectResponse(Record response) { }
			public void sendError(long errorCode) {
				// ignore
			}
			public void sendBucketChidResponse(long chid) {
				bucketChid = chid;
			}
		});
		
		if (readingCache) {
			// Reads the remaining cached records, then replays deferred pushes.
			new Thread(new Runnable() {
				public void run() {
					File badCacheFile = null;
					try {
						do {
							if (cursorClosed) break;
						} while (readNextCachedRecord(cacheQueryFileIS));
					} catch (IOException e) {
						_logger.error("Cursor.openFromCache - Error reading query cache file: "+cachedQueryFile.getURL(), e);
						clearCursor();
					} catch (RecordException e) {
						_logger.error("Cursor.openFromCache - Error reading query cache file: "+cachedQueryFile.getURL(), e);
						badCacheFile = cachedQueryFile;
						clearCursor();
					}
					closeCachedQueryFile();
					if (badCacheFile != null) {
						try {
							badCacheFile.delete();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					// Clearing readingCache and replaying under the same lock means no push can be
					// deferred after the replay; pushResults re-enters this lock and empties
					// deferredRecords.
					synchronized(deferredRecords) {
						readingCache = false;
						try {
							pushResults(deferredRecords);
						} catch (RecordException e) {
							_logger.error("Received invalid response on volume relay channel. Closing channel. MessageId="+messageId, e);
						}						
					}
				}
			}).start();
		}
	}
	
	/**
	 * For open queries with a done listener and a cache to refresh, the remaining entries are
	 * drained through getNextRecord so resultsMap is complete before cacheQuery runs, then
	 * updatesDone is sent.
	 */
	public void close() {
		if (!cursorClosed) {
			cursorClosed = true;
			actionPoster.doStop();
			if (isOpenQuery && doneListener != null) {
				_logger.debug("Cursor closed for "+queryName);
				if (queryCache != null && updatesComplete && cacheChanged) {
					// Flush all data from the cursor to save 
					// complete results in the cache
					while (hasMoreRecords()) {
						getNextRecord();
					}
					if (cacheChanged) {
						cacheQuery();
					}
				}
				doneListener.updatesDone(messageId);
			}
			disableWatchDog();
		}
	}
	
	private int pos = -1;

	public long getCurrentChid() {
		return currentChid;
	}
	
	/**
	 * Discards pending pushes and rolls currentChid back to the cached chid; the results buffer
	 * itself is kept.
	 */
	public void clearResults() {
		currentChid = cachedChid;
		cacheChanged = false;
		deferredRecords.removeAllElements();
		disableWatchDog();
	}

	public boolean hasMoreRecords() {
	    return (results.size() > pos + 1);
	}

	/**
	 * Example: with three entries and pos 1, returns entry 2, then empties the buffer and resets
	 * pos to -1.
	 */
	public CursorEntry getNextRecord() {
		if (results.size() <= pos + 1) {
			throw new IndexOutOfBoundsException();
		}
		CursorEntry entry;
		synchronized(results) {
			entry = this.results.elementAt(++pos);
			if (pos == results.size() - 1) {
				this.results.removeAllElements();
				pos = -1;
			}
		}
		Path p = null;
		try {
			p = ThreadSafeRecord.getPath(entry.record);
			// Updates arriving after the cached entries are consumed go through membership checks;
			// other entries only through deletion checks. Either may turn the type into
			// QUERY_RESULT_FAIL_TEST_SPEC.
			if (cachedResultsLeft == 0 && entry.type == Constants.QUERY_RESULT_UPDATE && queryCache != null) {
				resolveRemovedMembership(entry);
			} else {
				checkObjectOnDeletion(entry);
			}
			if ( generalCollection && entry.type == Constants.QUERY_RESULT_UPDATE ) {
				resolveCollectionRestrictions(entry);
			}
		} catch (RecordException e) {
			_logger.error("Error reading result record for "+queryName, e);
		}
		if (cachedResultsLeft > 0) {
			--cachedResultsLeft;
		}		
		// Failing and removed entries drop their path from resultsMap, others add or replace it,
		// so the map tracks the latest state per path.
		if (p != null && queryCache != null) {
			if (entry.type == Constants.QUERY_RESULT_FAIL_TEST_SPEC || entry.type == Constants.QUERY_RESULT_REMOVE) {
				resultsMap.remove(p.toString()); // Delete if was already added
			} else {
				resultsMap.put(p.toString(), entry.record);
			}
		}
		// The cache is written at most once here, after completion, once the buffer is drained and
		// something changed.
		if (results.size() == 0 && queryCache != null && updatesComplete && cacheChanged && !cacheWritten) {
			cacheWritten = true;
			cacheChanged = false;
			cacheQuery();
		}
		return entry;
	}

	/**
	 * Position current location on next available object
	 * if one exist. If the current position is the
	 * last or the vector is empty this method return false
	 * 
	 * @return True if current location is on next object and false if not.
	 */
	public boolean next() {
		// Unlike getNextRecord, this only advances pos; it never clears the buffer or runs the
		// deletion checks.
		if (results.size() > pos + 1) {
			++pos;
			return true;
		}
		return false;
	}

	/**
	 * Return the current object.
	 * 
	 * @return Object at the current location
	 */
	public Record getObject() {
		// Valid only after next has returned true; with pos at -1, elementAt throws
		// ArrayIndexOutOfBoundsException.
		return results.elementAt(pos).record;
	}
	
	public int getType() {
		return results.elementAt(pos).type;
	}

	public long getNumRecords() {
		return 0;
	}
	
	public Record getObjectAt(int index) {
		return results.elementAt(index).record;
	}
	
	public int getTypeAt(int index) {
		return results.elementAt(index).type;		
	}

	/**
	 * While the cache is still being read, records are moved to deferredRecords and the caller's
	 * vector is emptied without further processing.
	 */
	public void pushResults(Vector<Record> results) throws RecordException {
		synchronized(deferredRecords) {
			if (readingCache) {
				for (Enumeration e = results.elements(); e.hasMoreElements();) {
					deferredRecords.addElement((Record) e.nextElement());
				}
				results.removeAllElements();
				return;
			}
		}
		for (Enumeration e = results.elements(); e.hasMoreElements();) {
			RemoteQueryResultRecord qrr = new RemoteQueryResultRecord((Record) e.nextElement());
			long chid = qrr.getChid();
			long obType = qrr.getObType().longValue();
			switch ((int) obType) {
				case Constants.QUERY_RESULT_UPDATES_COMPLETE:
					_logger.debug("Received UpdatesComplete for "+queryName+" id="+messageId);
					disableWatchDog();
					updatesComplete = true;
					// E.g. currentChid 50 and bucketChid 80 give 80; 90 and 80 keep 90.
					currentChid = currentChid >= bucketChid ? currentChid : bucketChid; // don't set currentChid = bucket chid if chid is greater
					// Open queries report completion from close instead.
					if (!isOpenQuery && doneListener != null) {
						doneListener.updatesDone(messageId);
					}
					break;
				case Constants.QUERY_RESULT_QUERY_ERROR:
					_logger.debug("Received Query error for "+queryName+" id="+messageId);
					disableWatchDog();
					resultsListener.error();
					break;
				default:
					// Each result record refreshes the check-in time; the watchdog is registered
					// once, unless disableCompleteWatchdog was called.
					checkInTime = new Date().getTime();
					if (!disableCompleteWatchdog) {
						if (!watchDogEnabled) {
							TimeoutWatchdog.getInstance().addTimeoutClient(this);
							watchDogEnabled = true;
						}
					}					
					CursorEntry entry = new CursorEntry();
					entry.type = (int) obType;
					if (chid > currentChid) {
						currentChid = chid;
					}
					Record r = new Record();
					r.setByteArray(qrr.getDSObjRec(), false);
					entry.record = r;
					cacheChanged = true;
					addResultToVector(entry, this.results);
			}
		}
		// Empties the caller's vector, which is how the replay in openFromCache clears
		// deferredRecords.
		results.removeAllElements();
		notifyUpdatesAvailable();
	}

	public final void setResultsListener(CursorResultsListener listener) {
		resultsListener = listener;
		notifyUpdatesAvailable();
	}

	public final void setDoneListener(CursorDoneListener listener) {
		doneListener = listener;
	}
	
	public final boolean updatesComplete() {
		return updatesComplete;
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}
	
	public final void setUpdateRecs(int updateRecs) {
		this.updateRecs = updateRecs;
	}

	public long getLastCheckInTime() {
		return checkInTime;
	}

	public long getTimeoutPeriod() {
		return UPDATE_COMPLETE_INTERVAL;
	}

	/**
	 * Called by TimeoutWatchdog; unregisters first, then lets the done listener restart the query
	 * with this message id.
	 */
	public void timedOut() {
		_logger.error("Update complete timeout reached for "+queryName+", restart the query");
		disableWatchDog();
		if (doneListener != null) {
			doneListener.timeoutReached(messageId);
		} else {
			_logger.error("Done listener is not set, could not restart the query");
		}
	}
	
	////////////////////// private methods ///////////////////////////////
	
	private final void clearCursor() {
		currentChid = 0;
		results.removeAllElements();
		resultsMap.clear();
		readingCache = false;
	}
	
	private final void closeCachedQueryFile() {
		try {
			if (cacheQueryFileIS != null)
				cacheQueryFileIS.close();
		} catch (IOException e) {
			// ignore
		}
		cacheQueryFileIS = null;
		try {
			cachedQueryFile.close();
		} catch (IOException e) {
			// ignore
		}
		cachedQueryFile = null;		
	}
	
	private void cacheQuery() {
		// The write runs on its own thread, using resultsMap and the larger of currentChid and
		// bucketChid as the stored chid.
		QueryWriter qw = new QueryWriter(queryCache, transformQueryName(queryName), resultsMap, currentChid >= bucketChid ? currentChid : bucketChid);
		Thread t = new Thread(qw);
		t.start();
	}

	private void addResultToVector(CursorEntry entry, Vector<CursorEntry> results) {
		// The listener's acceptCursorEntry filter applies only without a query cache; with a cache
		// every entry is buffered.
		if (resultsListener != null && queryCache == null) {
			if (resultsListener.acceptCursorEntry(entry.record)) {
				results.addElement(entry);
			}
		} else {
			results.addElement(entry);
		}
	}
	
	/**
	 * Reads one 4-byte unsigned length and then that many record bytes; returns false when the
	 * stream is already at its end.
	 */
	private boolean readNextCachedRecord(DataInputStream dis) throws IOException, RecordException {
		boolean success = false;
		byte[] buf = new byte[4];
		if (dis.read(buf, 0, 4) != -1) {
			// Get record length
			com.pelvabex.record.io.DataInputStream ldis = new com.pelvabex.record.io.DataInputStream(buf);
			int recordLength = (int) ldis.readUnsignedInt();
			ldis.close();
			// Get record
			byte[] recordBytes = new byte[recordLength];
			// Lengths below 4 raise RecordException, which makes openFromCache delete the cache
			// file.
			if (recordBytes.length < buf.length) {
				throw new RecordException("Invalid recordBytes array");
			}
			dis.read(recordBytes, 0, recordLength);
			Record r = new Record();
			r.setByteArray(recordBytes, false);
			CursorEntry entry = new CursorEntry();
			entry.record = r;
			entry.type = Constants.QUERY_RESULT_UPDATE;
			addResultToVector(entry, results);
			++cachedResultsLeft;
			success = true;
		}
		return success;
	}
	
	/**
	 * Starts as failed and becomes an update only for a non-deleted object that either has no
	 * vpPath to match or has a non-removed membership at vpPath whose name is not "graveyard".
	 */
	private void resolveRemovedMembership(CursorEntry entry) throws RecordException {
		entry.type = Constants.QUERY_RESULT_FAIL_TEST_SPEC;
		DatastoreObjectRecord dor = new DatastoreObjectRecord(entry.record);
		boolean deleted = dor.isDeleted();
		if (!deleted) {
			if (vpPath != null) {
				VectorMembershipMapRecord vmMap = dor.getVectorMembershipWrapper();
				for (VectorMembershipMapRecord.Iterator iterator = vmMap.iterator(); iterator.hasNext(); ) {
					RefVectorMembershipRecord refV = iterator.next();
					if (refV != null && !refV.isRemoved()) {
						Path vp = refV.getVMPath();
						if (vp != null && vp.toString().equals(vpPath)) {
							String vn = refV.getVMName();
							if (!"graveyard".equals(vn)) {
								entry.type = Constants.QUERY_RESULT_UPDATE;
								break;
							}
						}
					}
				}
			} else {
				entry.type = Constants.QUERY_RESULT_UPDATE;
			}
		}
	}	
	
	/**
	 * Deleted objects fail; unless the name started with "show_all:", an object whose file-folder
	 * membership path ends in "/9" also fails.
	 */
	private void checkObjectOnDeletion(CursorEntry entry) throws RecordException {
		DatastoreObjectRecord dor = new DatastoreObjectRecord(entry.record);
		boolean deleted = dor.isDeleted();
		if (!deleted) {
			if (!showAll) {
				RefVectorMembershipRecord rvmr = dor.getFileFolderRfm();
				if (rvmr != null) {
					Path vPath = rvmr.getVMPath();
					if (vPath != null && vPath.toString().endsWith("/9")) {
						entry.type = Constants.QUERY_RESULT_FAIL_TEST_SPEC;
					}
				}
			}
		} else {
			entry.type = Constants.QUERY_RESULT_FAIL_TEST_SPEC;
		}
	}
	
	private void resolveCollectionRestrictions(CursorEntry entry) throws RecordException
	{
		DatastoreObjectRecord dor = new DatastoreObjectRecord( entry.record );
		boolean deleted = dor.isDeleted();
		if ( !deleted ) {
			// Check if the item is actually deleted by comparing the RVM to the deleted files path
			RefVectorMembershipRecord rvmr = dor.getFileFolderRfm( );
			// Compared against the current user's deleted files path from Metadata.
			if (rvmr != null && rvmr.getVMPath() != null && rvmr.getVMPath().toString().equals(Metadata.getDeletedFilesPath(SessionManager.getUserId())))
			{
				entry.type = Constants.QUERY_RESULT_FAIL_TEST_SPEC;
			}
		} else {
			entry.type = Constants.QUERY_RESULT_FAIL_TEST_SPEC;
		}
	}
	
	private void notifyUpdatesAvailable() {
		// Fires once complete, or when more than updateRecs entries lie past pos, e.g. updateRecs
		// 1 and pos -1 need at least one entry.
		if (resultsListener != null && (updatesComplete || results.size() > updateRecs + pos)) {
			_logger.trace("Notify updates available. "+(results.size() - pos)+" new records.");
			actionPoster.post(new Runnable() {			
				public void run() {
					resultsListener.updatesAvailable();
				}
			});
		}
	}
	
	/**
	 * Safe to call repeatedly; the flag ensures removal happens only while registered.
	 */
	private void disableWatchDog() {
		if (watchDogEnabled) {
			TimeoutWatchdog.getInstance().removeTimeoutClient(this);
			watchDogEnabled = false;
		}
	}

	
	private interface EventQueue{
		
		public void post(Runnable event);
		
		public void doStop();
		
	}
	
	/**
	 * Single-slot worker thread: a post made before the previous event is taken replaces it, so
	 * only the latest event runs.
	 */
	private class ActionPoster extends Thread implements EventQueue {

		private boolean isStopped;
		private Object lockObj = new Object();
		private Runnable event = null;
		
		ActionPoster() {
			start();
		}

		public void run() {
			while(!isStopped) {
				Runnable curEvent;
				synchronized(lockObj) {
					while (this.event == null) {
						try {
							lockObj.wait();
						} catch (InterruptedException ex) {
							// An interrupt without a stop request keeps waiting; doStop sets the
							// flag before interrupting.
							if (isStopped) return;
						}
					}
					curEvent = event;
					event = null;
				}
				try {
					curEvent.run();
				}catch(Exception e) {
					_logger.error("Unhandled exception in the ActionQueue loop for "+queryName, e);
				}
			}
		}
		
		public void post(Runnable event) {
			synchronized(lockObj) {
				this.event = event;
				lockObj.notify();
			}
		}

		public void doStop() {
			this.isStopped  = true;
			this.interrupt();
		}
		
		
	}

	/**
	 * type holds a Constants.QUERY_RESULT_* code, which getNextRecord may change after checks.
	 */
	public static class CursorEntry {

		public Record record;
		public int type;
		
	}

}
