/*
 * Buffers query result records in items for a listener that pulls them with hasNext and
 * nextRecord, and keeps a per-user file cache of the result. open reads the cache file's version
 * and first records, then a thread reads the rest while server records given to onRecordsReceived
 * wait in relayBuffer until that thread replays them. onRecordsReceived stores changes, tracks the
 * highest version and handles completion and error records, with TimeoutWatchdog restarting a
 * stalled query. nextRecord classifies each entry and mirrors it into itemCache, which is written
 * back once results are drained.
 */
package app.net.session;

import app.core.FileAccess;
import app.core.FileFactory;
import app.cache.query.QueryCacheWriter;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ObjectBase;
import app.datastore.model.RecordContainer;
import app.datastore.model.RemoteQueryResult;
import app.datastore.model.VectorMembership;
import app.log.Logger;
import app.protocol.stream.ProtocolDataInput;
import com.pelvabex.net.storage.FileCache;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class QueryCursor implements TimeoutWatchdog.Timeoutable
{
	/**
	 * type starts as the server's result type, or 1 for records read from the cache file;
	 * nextRecord may rewrite it to 1 or 9, and types 2 and 9 remove the record from itemCache.
	 */
	public static class ChangeEntry
	{
		public int type;
		public Record record;
	}

	private interface Dispatcher
	{
		public void shutdown();
		public void post(Runnable task);
	}

	/**
	 * A single worker thread started by its constructor; it holds one pending task at a time and
	 * keeps looping after a task throws, since the exception is only logged.
	 */
	private class ActionQueue extends Thread implements Dispatcher
	{
		private boolean stopped;
		private Object lock = new Object();
		private Runnable pendingTask = null;

		ActionQueue()
		{
			start();
		}

		@Override
		public void shutdown()
		{
			stopped = true;
			interrupt();
		}

		@Override
		public void post(Runnable task)
		{
			synchronized (lock)
			{
				// A task not yet taken is overwritten; in this class every posted task is the same
				// update notice, so a dropped one is covered by the next.
				pendingTask = task;
				lock.notify();
			}
		}

		@Override
		public void run()
		{
			Runnable task;

			while (!stopped)
			{
				synchronized (lock)
				{
					while (pendingTask == null)
					{
						try
						{
							lock.wait();
						}
						catch (InterruptedException ex)
						{
							// shutdown sets stopped before interrupting, so the interrupt ends the
							// thread; an interrupt without stopped just resumes waiting.
							if (stopped)
								return;
						}
					}

					task = pendingTask;
					pendingTask = null;
				}

				// Run outside of synchronized block
				try
				{
					task.run();
				}
				catch (Exception ex)
				{
					LOG.error("Unhandled exception in the ActionQueue loop for " + queryPath, ex);
				}
			}
		}
	}



	private static Dispatcher dispatcher;
	private static Logger LOG = Logger.getInstance();

	private CursorListener listener;
	private QueryDoneListener doneListener;
	private long messageId;
	private FileCache cache;

	private String queryPath;
	private String pathPrefix;
	/**
	 * Incremented for each record read from the cache file and decremented by each nextRecord call
	 * while positive; while nonzero, nextRecord uses classifyDeletion.
	 */
	private long pending;

	// Initial records from cache are handled in a separate thread, so we need;
	// a) tracking of these and b) a buffer for other records received while the
	// reading is going on.
	private boolean loadingFromCache;
	private DataInputStream cacheStream;
	private FileAccess cacheFile;
	private VolumeListener fetcher;

	private Dispatcher actionQueue;

	private boolean registered;

	/**
	 * Entries are consumed from readIndex + 1; nextRecord empties the vector once its last entry
	 * is returned.
	 */
	private Vector<ChangeEntry> items = new Vector<ChangeEntry>();
	/**
	 * Latest record per path id, the content handed to the cache writer.
	 */
	private Hashtable<String, Record> itemCache = new Hashtable<String, Record>();
	private Vector<Record> relayBuffer = new Vector<Record>();
	private boolean updatesStopped;
	private long latestVersion = 0;
	private long knownVersion = 0;
	private long startVersion = 0;
	/**
	 * Index of the last entry returned, -1 when none of the current items has been read.
	 */
	private int readIndex = -1;
	private boolean continuous = false;
	private boolean updatesComplete = false;
	private int batchSize = 1;
	private boolean collection;
	private boolean dirty = false;
	private boolean finishing = false;
	private boolean showAll;
	private boolean closed = false;
	private long lastUpdate;

	private void notifyUpdatesAvailable()
	{
		// With batchSize 1 and readIndex -1 any entry triggers a notice; after entry 0 is read,
		// size must exceed 1, so three items still notify. Once updates are complete every call
		// notifies.
		if (listener != null &&
			(updatesComplete || items.size() > batchSize + readIndex)
		)
		{
			LOG.trace("Notify updates available. " + (items.size() - readIndex) + " new records.");
			actionQueue.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onUpdatesAvailable();
					}
				}
			);
		}
	}

	/**
	 * @return false if there were no more records left to read
	 */
	private boolean readCacheRecord(DataInputStream input) throws RecordException, IOException
	{
		// Each record is a 4-byte unsigned length followed by that many bytes, which
		// loadWithHeader parses.
		byte[] lengthBytes = new byte[4];
		int bytesRead = input.read(lengthBytes, 0, 4);

		if (bytesRead == -1)
			return false;

		ProtocolDataInput data = new ProtocolDataInput(lengthBytes);
		int length = (int)data.readUnsignedInt();
		data.close();

		byte[] readBuffer = new byte[length];

		// Lengths below 4 fail with RecordException, which makes open or the loader thread delete
		// the cache file.
		if (length < 4)
			throw new RecordException("Invalid recordBytes array");

		input.read(readBuffer, 0, length);

		Record record = new Record();
		record.loadWithHeader(readBuffer, false);
		ChangeEntry entry = new ChangeEntry();
		entry.record = record;
		entry.type = 1;
		addIfAccepted(entry, items);
		pending++;

		return true;
	}

	public static String qualifyKey(String path)
	{
		// The user id in the key keeps cache entries of different users apart, for example
		// "User id 42:/a/b".
		return "User id " + ConnectionManager.getInstance().getUserId() + ":" + path;
	}

	private void addIfAccepted(ChangeEntry entry, Vector<ChangeEntry> list)
	{
		// Records are filtered through the listener only when no cache is used
		if (listener == null || cache != null)
		{
			list.addElement(entry);
			return;
		}

		boolean accepted = listener.accepts(entry.record);

		// A rejected entry is dropped and never reaches items.
		if (accepted)
			list.addElement(entry);
	}

	private void startCacheWrite()
	{
		// The writer runs on its own thread with the larger of latestVersion and knownVersion; for
		// example 40 and 55 give 55.
		QueryCacheWriter writer =
			new QueryCacheWriter(
				cache,
				qualifyKey(queryPath),
				itemCache,
				(latestVersion < knownVersion) ? knownVersion : latestVersion
			);

		Thread cacheThread = new Thread(writer);

		cacheThread.start();
	}

	private void classifyUpdate(ChangeEntry entry)
	{
		// Used only for collection queries on entries still of type 1; a deleted object becomes 9,
		// and without a folder membership the type stays unchanged.
		DatastoreObject obj = new DatastoreObject(entry.record);

		if (obj.isDeleted())
		{
			entry.type = 9;
			return;
		}

		VectorMembership membership = obj.getFileFolderMembership();

		if (membership == null)
			return;

		// Membership in folder 9 counts as a deletion
		StringValue path = membership.getVirtualPath();

		if (path != null && path.toString().endsWith("/9"))
			entry.type = 9;
	}

	private void classifyByPath(ChangeEntry entry)
	{
		// Starts as 9 and becomes 1 only for an undeleted object when there is no pathPrefix, or
		// when some non-removed membership has a virtual path equal to pathPrefix and a name other
		// than graveyard. With prefix /a/b, a membership named docs on /a/b gives 1; one named
		// graveyard leaves 9.
		entry.type = 9;
		DatastoreObject obj = new DatastoreObject(entry.record);

		if (!obj.isDeleted())
		{
			if (pathPrefix != null)
			{
				RecordContainer.EntryCursor cursor = obj.getMembershipVector().iterator();

				while (cursor.hasNext())
				{
					VectorMembership membership = cursor.next();

					if (membership != null && !membership.isRemoved())
					{
						StringValue path = membership.getVirtualPath();

						if (path == null || !path.toString().equals(pathPrefix))
							continue;

						if ("graveyard".equals(membership.getVirtualName()))
							continue;
					}
					else
						continue;

					entry.type = 1;
					break;
				}
			}
			else
			{
				entry.type = 1;
			}
		}
	}

	private void classifyDeletion(ChangeEntry entry)
	{
		// Deleted objects become 9; with showAll nothing else changes, otherwise a folder
		// membership whose path ends in /9 gives 9 and any other case keeps the type.
		DatastoreObject obj = new DatastoreObject(entry.record);

		if (obj.isDeleted())
		{
			entry.type = 9;
			return;
		}

		if (!showAll)
		{
			VectorMembership membership = obj.getFileFolderMembership();

			if (membership != null)
			{
				StringValue path = membership.getVirtualPath();

				if (path == null || !path.toString().endsWith("/9"))
					return;

				entry.type = 9;
			}
		}
	}

	public void configure(boolean remote, String path)
	{
		// For example /a/b:collection sets collection and pathPrefix /a/b, while show_all:x sets
		// showAll and leaves pathPrefix null since it does not start with a slash.
		queryPath = path;
		collection = path.endsWith(":collection");

		if (queryPath != null &&
			queryPath.length() > 0 &&
			queryPath.charAt(0) == '/')
		{
			pathPrefix = queryPath;
			int i = pathPrefix.indexOf(':');

			if (i != -1)
				pathPrefix = pathPrefix.substring(0, i);
		}
		else
			pathPrefix = null;

		showAll = path.startsWith("show_all:");
		continuous = remote;

		if (dispatcher != null)
			actionQueue = dispatcher;
		else
			actionQueue = new ActionQueue();

		registered = updatesStopped = false;
	}

	private final void resetCache()
	{
		latestVersion = 0;
		items.removeAllElements();
		itemCache.clear();
		loadingFromCache = false;
	}

	private final void closeCacheFile()
	{
		// Expects cacheFile to be set; a failing stream close is ignored so the file is still
		// closed.
		if (cacheStream != null)
			try { cacheStream.close(); } catch (IOException e) { }
		cacheStream = null;
		cacheFile.close();
		cacheFile = null;
	}

	private void unregister()
	{
		if (registered)
		{
			TimeoutWatchdog.getInstance().unregister(this);
			registered = false;
		}
	}

	public ChangeEntry nextRecord()
	{
		if (items.size() <= (readIndex + 1))
			throw new IndexOutOfBoundsException();

		ChangeEntry entry;
		StringValue vpath = null;

		synchronized (items)
		{
			entry = items.elementAt(++readIndex);

			if (readIndex == (items.size() - 1))
			{
				items.removeAllElements();
				readIndex = -1;
			}
		}

		try
		{
			vpath = ObjectBase.getPathDsid(entry.record);

			// Path-based classification applies only to type 1 entries once all cache-loaded
			// records are consumed and a cache is present; every other entry goes through
			// classifyDeletion.
			if (pending != 0 || entry.type != 1 || cache == null)
				classifyDeletion(entry);
			else
				classifyByPath(entry);

			if (collection && entry.type == 1)
				classifyUpdate(entry);
		}
		catch (RecordException e)
		{
			LOG.error("Error reading result record for " + queryPath, e);
		}

		if (pending > 0)
			pending--;

		if (vpath != null && cache != null)
		{
			// itemCache follows the classified type, keyed by the record's path id, so it holds
			// the surviving records for the cache write.
			if (entry.type == 2 || entry.type == 9)
				itemCache.remove(vpath.toString());
			else
				itemCache.put(vpath.toString(), entry.record);
		}

		// Writes the cache once, when every entry is consumed after completion and changes
		// arrived; finishing is never cleared, so later changes are not written here.
		if (items.size() == 0 &&
			cache != null && updatesComplete && dirty && !finishing
		)
		{
			finishing = true;
			dirty = false;
			startCacheWrite();
		}

		return entry;
	}

	public boolean hasNext()
	{
		boolean ret = items.size() > (readIndex + 1);

		return ret;
	}

	public void open(
		String path,
		Record initialQuery,
		FileCache cache,
		boolean localOnly,
		VolumeListener volumes
	)
	{
		configure(localOnly, path);
		this.cache = cache;
		this.fetcher = volumes;
		pending = 0;
		loadingFromCache = false;

		String cacheFileName = cache.getCachedFilePath(
			qualifyKey(queryPath),
			"query_02"
		);

		long bucketId = 0;
		StringValue pathSV = null;

		try
		{
			pathSV = initialQuery.getTextValue("path");
		}
		catch (RecordException e)
		{
			LOG.error("Cursor.openFromCache - Error getting bucket id from path", e);
		}

		if (pathSV != null)
		{
			String pathStr = pathSV.toString();
			// The bucket id is the last path segment, for example /x/17 gives 17; a non-numeric
			// segment throws NumberFormatException out of open.
			int i = pathStr.lastIndexOf('/');

			if (i != -1)
				bucketId = Long.parseLong(pathStr.substring(i + 1));
		}

		if (cacheFileName != null)
		{
			try
			{
				// Once loading from cache is on, records from server will end
				// up to relayBuffer until the thread empties it.
				loadingFromCache = true;
				cacheFile = FileFactory.create();
				cacheFile.setPath(cacheFileName);

				if (cacheFile.exists())
				{
					cacheStream = cacheFile.openDataInputStream();
					// The file opens with an 8-byte version, kept in startVersion for rewind.
					latestVersion = cacheStream.readLong();
					startVersion = latestVersion;

					// Up to 32 records are read on the calling thread; if the file ends first,
					// loading finishes here and no background thread starts.
					for (int i = 0; i < 32; ++i)
					{
						if (closed || !readCacheRecord(cacheStream))
						{
							loadingFromCache = false;
							closeCacheFile();
							break;
						}
					}
				}
				else
					loadingFromCache = false;
			}
			catch (IOException ex)
			{
				LOG.error("Cursor.openFromCache - Error reading query cache file: " + cacheFileName, ex);
				resetCache();
				closeCacheFile();
			}
			catch (RecordException ex)
			{
				LOG.error("Cursor.openFromCache - Error reading query cache file: " + cacheFileName, ex);
				// A malformed record also deletes the file, while a read error above keeps it.
				FileAccess badFile = cacheFile;

				resetCache();
				closeCacheFile();

				badFile.delete();
			}
		}

		volumes.onVolume(
			bucketId,
			new ResultListener()
			{
				@Override
				public void onChidReceived(long version)
				{
					// knownVersion raises the version stored with the cache and set on completion
					// when it exceeds latestVersion.
					knownVersion = version;
				}

				@Override
				public void onRemoved()
				{
				}

				@Override
				public void onObjectLoaded(Record record)
				{
				}

				@Override
				public void onFailure(long errorCode)
				{
				}

				@Override
				public void onObjectSaved(Record record)
				{
				}
			}
		);

		if (loadingFromCache)
		{
			Runnable startPostProcess =
				new Runnable()
				{
					@Override
					public void run()
					{
						FileAccess badFile = null;

						try
						{
							while (!closed && readCacheRecord(cacheStream))
								;
						}
						catch (IOException ex)
						{
							LOG.error("Cursor.openFromCache - Error reading query cache file: " + cacheFile.getPath(), ex);
							resetCache();
						}
						catch (RecordException ex)
						{
							LOG.error("Cursor.openFromCache - Error reading query cache file: " + cacheFile.getPath(), ex);
							badFile = cacheFile;
							resetCache();
						}

						closeCacheFile();

						if (badFile != null)
						{
							badFile.delete();
						}

						// Cursor is now ready to up the updates; this has to be done inside
						// synchronized block, or else those running in synchronized(items)
						// may get into "items" manipulation from receiver thread
						// (onRecordsReceived) before the transfered updates have been
						// added into "items" here, in superfluous chaotic order.

						synchronized (relayBuffer)
						{
							loadingFromCache = false;

							try
							{
								// Replays buffered server records through the normal path now that
								// loadingFromCache is off; onRecordsReceived also empties
								// relayBuffer.
								onRecordsReceived(relayBuffer);
							}
							catch (RecordException ex)
							{
								LOG.error("Received invalid response on volume relay channel. Closing channel. MessageId=" + messageId, ex);
							}
						}
					}
				};

			new Thread(startPostProcess).start();
		}
	}

	/**
	 * Whenever there are records, they are added to the items, and if more than
	 * one batch is available the listener will be notified.
	 */
	public void onRecordsReceived(Vector<Record> incoming) throws RecordException
	{
		// Пока курсор загружается из файла кеша, записи добавляются к буферу.
		synchronized (relayBuffer)
		{
			if (loadingFromCache)
			{
				// Records are moved rather than copied, so the caller's vector is emptied in both
				// branches.
				for (Enumeration e = incoming.elements(); e.hasMoreElements();)
					relayBuffer.addElement((Record)e.nextElement());

				incoming.removeAllElements();
				return;
			}
		}

		Enumeration res = incoming.elements();

		while (res.hasMoreElements())
		{
			Record r = (Record)res.nextElement();
			RemoteQueryResult result = new RemoteQueryResult(r);

			long id = result.getChannelId();
			int type = (int)result.getType().longValue();

			// Type 3 ends the updates, type 7 is a query error and every other type is a change
			// stored as an entry with that type.
			switch (type)
			{
			default:
				lastUpdate = new Date().getTime();

				// The first change registers with the watchdog unless suspendUpdates was called;
				// completion or an error unregisters it.
				if (!updatesStopped && !registered)
				{
					TimeoutWatchdog.getInstance().register(this);
					registered = true;
				}

				ChangeEntry entry = new ChangeEntry();
				entry.type = type;

				// The channel id serves as the version; only a larger one advances latestVersion.
				if (id > latestVersion)
					latestVersion = id;

				Record changeRec = new Record();
				changeRec.loadWithHeader(result.getDsObjRec(), false);
				entry.record = changeRec;
				dirty = true;
				addIfAccepted(entry, items);
				break;
			case 3:
				LOG.debug("Received UpdatesComplete for " + queryPath + " id=" + messageId);

				unregister();
				updatesComplete = true;

				latestVersion =
					(latestVersion < knownVersion) ? knownVersion : latestVersion;

				// Non-continuous cursors report done on completion; continuous ones report it from
				// close.
				if (!continuous && doneListener != null)
					doneListener.onDone(messageId);

				break;
			case 7:
				LOG.debug("Received Query error for " + queryPath + " id=" + messageId);
				unregister();
				listener.onQueryError();

				break;
			}
		}

		incoming.removeAllElements();
		notifyUpdatesAvailable();
	}


	/// Property getters and setters.

	public final void setDoneListener(QueryDoneListener listener)
	{
		doneListener = listener;
	}
	public void setMessageId(long id)
	{
		messageId = id;
	}

	public final void setListener(CursorListener listener)
	{
		this.listener = listener;
		// Notifying at once announces entries queued before a listener was set.
		notifyUpdatesAvailable();
	}

	public final boolean isUpdatesComplete()
	{
		return updatesComplete;
	}

	@Override
	public long getLastCheckIn()
	{
		// Time of the last change record in milliseconds, 0 before any arrives.
		return lastUpdate;
	}

	@Override
	public void onTimeout()
	{
		LOG.error("Update complete timeout reached for " + queryPath + ", restart the query");
		unregister();

		if (doneListener != null)
			doneListener.onRestart(messageId);
		else
			LOG.error("Done listener is not set, could not restart the query");
	}

	public void rewind()
	{
		// Returns to the version read from the cache file, or 0 without one, and drops buffered
		// relay records; items stay as they are.
		latestVersion = startVersion;
		dirty = false;
		relayBuffer.removeAllElements();
		unregister();
	}

	public void close()
	{
		if (closed)
			return;

		closed = true;
		actionQueue.shutdown();

		if (continuous && doneListener != null)
		{
			LOG.debug("Cursor closed for " + queryPath);

			if (cache != null &&
				updatesComplete && dirty
			)
			{
				// Draining through nextRecord applies the remaining entries to itemCache; it may
				// itself start the write and clear dirty, hence the second check.
				while (hasNext())
					nextRecord();

				if (dirty)
					startCacheWrite();
			}

			doneListener.onDone(messageId);
		}

		unregister();
	}

	public void suspendUpdates()
	{
		// Later change records no longer register with the watchdog, so the query cannot time out.
		updatesStopped = true;
		unregister();
	}

	public long getLatestVersion()
	{
		return latestVersion;
	}

	@Override
	public long getTimeoutPeriod()
	{
		return 120000;
	}
}
