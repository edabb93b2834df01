/*
 * Per-user service that open builds up in a fixed order and close tears down. open starts the
 * remote volume and the file storage, restores the file counter and volume id from AppData, and
 * asks a bootstrap channel for a volume id when none is stored. The request methods forward
 * unchanged to the remote volume or the storage, so open must run before any of them.
 */
package app.net.session;

import app.datastore.model.ObjectBase;
import app.session.cache.FileGetListener;
import app.session.cache.FileStorage;
import app.session.cache.SumpStorage;
import app.tables.Record;
import com.pelvabex.util.AppData;
import com.pelvabex.util.Reactor;

/**
 * The signed-in user's service: owns the remote volume and the file storage, and passes most
 * calls through to them. Paths of the user's objects start with getBaseUrl().
 */
public class UserAccount implements SyncService
{
	ConnectionManager cm = ConnectionManager.getInstance();

	RemoteVolume remoteVolume;
	FileStorage storage;

	/**
	 * Zero means no volume id has been assigned yet; the bootstrap channel is then asked for one.
	 */
	long volumeId = 0;
	/**
	 * The last value handed out; nextFileCounter persists it.
	 */
	long fileCounter = 0;

	/**
	 * Non-null only while a bootstrap channel is attached and waiting for its answer.
	 */
	VolumeBootstrapHandler bootstrapHandler = null;

	/**
	 * The session.file_counter and session.volume_id settings must hold numbers.
	 */
	public void open()
	{
		Reactor.getInstance().init();

		// Long.parseLong throws NumberFormatException for a missing or non-numeric setting, which
		// stops open part way through.
		fileCounter = Long.parseLong(AppData.getInstance().getString("session.file_counter"));

		remoteVolume = new RemoteVolume();
		remoteVolume.start();

		storage = new SumpStorage();
		storage.init();

		volumeId = Long.parseLong(AppData.getInstance().getString("session.volume_id"));
		initVolumeId();
	}

	public void close()
	{
		// The null checks allow close before or without open; the fields are kept, and the next
		// open replaces them.
		if (storage != null)
			storage.close();

		if (remoteVolume != null)
			remoteVolume.close();

		cm.disconnect();
	}

	private void initVolumeId()
	{
		// A stored id skips the bootstrap entirely.
		if (volumeId != 0)
			return;

		cm.send("ScVolumeBootstrapChannel", (byte)1, new ConnectionListener()
		{
			// If the channel closes before an id arrives, the request is retried on a new channel.
			@Override
			public void onConnectionClosed()
			{
				// Repeats for as long as channels close without an answer, sending a new request
				// each time.
				if (volumeId == 0)
					initVolumeId();
			}

			@Override
			public void onConnectionAttached(ChannelBase channel)
			{
				// The attached channel must be a VolumeBootstrapHandler, or the cast fails.
				bootstrapHandler = (VolumeBootstrapHandler)channel;
				bootstrapHandler.requestBootstrap(new LongResultCallback()
				{
					// The id is saved so later sessions skip the bootstrap; the channel is closed
					// once it has been used.
					@Override
					public void onLongResult(long id)
					{
						volumeId = id;
						AppData.getInstance().put("session.volume_id", Long.toString(id));
						AppData.getInstance().save();
						bootstrapHandler.shutdown();
						bootstrapHandler = null;
					}
				});
			}
		});
	}

	/**
	 * The counter is saved before it is returned, so values stay unique across restarts.
	 */
	public long nextFileCounter()
	{
		// For example, a stored counter of 41 becomes 42, is saved, and 42 is returned.
		fileCounter++;
		AppData.getInstance().put("session.file_counter", Long.toString(fileCounter));
		AppData.getInstance().save();
		return fileCounter;
	}

	public final long getVolumeId()
	{
		return volumeId;
	}

	/**
	 * Saves the object on the server (SaveObject).
	 */
	public void handleMessage(ObjectBase object, ResultListener listener)
	{
		remoteVolume.enqueueWrite(object, listener);
	}

	/**
	 * Removes the object at the path from the server (RemoveObject).
	 */
	public void listen(String path, ResultListener listener)
	{
		remoteVolume.enqueueRemove(path, listener);
	}

	/**
	 * Reads the object at the path from the server (GetObject).
	 */
	@Override
	public void loadQuery(String path, ResultListener listener)
	{
		remoteVolume.enqueueStat(path, listener);
	}

	@Override
	public QueryCursor openCursor(String path, Record query)
	{
		return remoteVolume.query(path, query);
	}

	@Override
	public QueryCursor openCursorWithPolicy(String path, Record query, boolean useCache)
	{
		return remoteVolume.openQuery(path, query, useCache);
	}

	/**
	 * Drops the cached results of the query, so it is read from the server again.
	 */
	public void refresh(String queryName)
	{
		remoteVolume.loadFromCache(queryName);
	}

	public boolean isCached(String queryName)
	{
		return remoteVolume.isCached(queryName);
	}

	@Override
	public String getBaseUrl()
	{
		// Gives the same value as AppSession.getBaseUrl, built here from the ConnectionManager.
		return "/sc/" + cm.getUserId();
	}

	@Override
	public String getUsername()
	{
		return cm.getUsername();
	}

	@Override
	public long getUserId()
	{
		return cm.getUserId();
	}

	/**
	 * The listener's execute() runs each time a request is sent on the user's behalf.
	 */
	public void addActivityListener(Callback listener)
	{
		remoteVolume.setListener(listener);
	}

	public FileStorage getFileTransfer()
	{
		return storage;
	}

	public void sendFileRequest(int priority, String groupPath, String groupKey, long size, long offset,
			String transform, String cacheKey, FileGetListener listener)
	{
		// All arguments pass to FileStorage.getFile unchanged, including the cache key.
		storage.getFile(priority, groupPath, groupKey, size, offset, transform, cacheKey, listener);
	}
}
