package app.net.session;

import app.core.PlatformProvider;
import app.datastore.model.AgentInfo;
import app.datastore.model.AuthResponse;
import app.datastore.model.VersionInfo;
import app.log.Logger;
import com.pelvabex.util.AppData;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Single shared instance that owns every transport, queues requests until a connection is
 * authenticated, and schedules retries with growing delays.
 */
public class ConnectionManager implements ConnectionEvents
{
	class PendingRequest
	{
		String path;
		byte type;
		ConnectionListener callback;
	}

	private static final Logger LOG = Logger.getInstance();
	private static ConnectionManager instance = new ConnectionManager();

	private long userId;
	private ConnectionEvents listener;

	/**
	 * When set to true there are no retries
	 */
	private boolean paused;

	Vector connections = new Vector();
	Vector pendingRequests = new Vector();
	boolean connected = false;
	boolean usingStoredCredentials = true;
	private int retryCount = 0;
	private String password = null;
	private String username = null;

	/**
	 * If this is set to true then immediate reconnect should not be tried
	 */
	private boolean retrying = false;

	private long lastAttemptTime = -1;

	private RetryTask retryTask = null;

	private boolean connectionLost = false; // a disconnect not retried left requests queued, no connection under way

	private synchronized void reconnect()
	{
		// Credentials are required; without a password no connection is attempted.
		if (password == null)
			return;

		connectionLost = false;

		//build url string
		Connection connection = new Connection();

		CacheInitializer initializer = new CacheInitializer();

		connection.addFilter(initializer);
		connection.setHandler(new ChannelTable());

		// The retry path depends on retryCount, so each attempt in a retry series can build a
		// different URL.
		String retryPath = PlatformProvider.getPlatform().getRetryPath(retryCount);
		String url = PlatformProvider.getPlatform().getSslScheme()+AppData.getInstance().getString("session.url")+retryPath;

		LOG.debug("Connection retry: "+retryCount+" string: "+url);

		connection.connect(url, this);
	}

	public static ConnectionManager getInstance()
	{
		return instance;
	}

	private LongValue[] parseVersion()
	{
		String version = PlatformProvider.getPlatform().getVersionString();
		LongValue[] vals = new LongValue[3];

		for (int i = 0; i < vals.length; i++)
			vals[i] = LongValue.ZERO;

		if (version == null || version.length() == 0)
			return vals;

		int start = 0;
		int i = 0;

		while (start < version.length() && i < 3)
		{
			int end = version.indexOf('.', start);

			String str;

			if (end != -1)
			{
				str = version.substring(start, end);
				start = end+1;
			}
			else
			{
				str = version.substring(start);
				start = version.length();
			}

			try
			{
				long val = Long.parseLong(str);
				vals[i] = new LongValue(val);
			}
			catch (NumberFormatException e)
			{
				return vals;
			}

			i++;
		}

		return vals;
	}

	/**
	 * Compares the connection's mode byte with the request type. Returns true for type 1 when that
	 * byte is below 2, and for type 2 when it is below 1.
	 */
	private boolean isCompatible(Transport connection, byte requestType)
	{
		byte version = connection.readByte();

		return ((version < 2) && (requestType == 1))
			|| ((version < 1) && (requestType == 2));
	}

	/**
	 * Removes closed connections from queue
	 */
	private synchronized void removeClosedConnections()
	{
		for (int i = 0; i < connections.size(); i++)
		{
			Transport conn = (Transport)connections.elementAt(i);

			if (conn.isClosed() || !conn.isConnected())
			{
				LOG.error("Closed connection exists in ConnectionManager. Removing!");
				connections.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Error on initial connection
	 */
	@Override
	public synchronized void onError(Transport connection, long errorCode)
	{
		retrying = false;
		connected = true;

		if(!AppData.isTransient(errorCode))
			AppData.getInstance().reset();

		listener.onError(null, errorCode);
	}

	@Override
	public synchronized void onDisconnect(Transport connection, IOException ex, boolean active)
	{
		//retry only the active ones and only if we haven't tried more than 10 times so far.
		if (active && retryCount < 10)
		{
			retrying = true;
			retryCount++;

			if (retryTask != null)
				retryTask.cancel();

			retryTask = new RetryTask();
			PlatformProvider.getPlatform().post(retryTask, retryTask.getDelay());
		}
		else
		{
			retrying = false;
			retryCount = 0;

			connections.removeElement(connection);
			connectionLost = true;
			listener.onDisconnect(connection, ex, active);
		}
	}

	@Override
	public synchronized void onMessage(Transport connection, Record body)
	{
		//a retry coming more than 30 seconds after the last attempt starts the retry count anew
		if (retrying && (System.currentTimeMillis() - 30000L) > lastAttemptTime)
			retryCount = 0;

		retrying = false; //in case there is an error down the road we will set it to true.
		lastAttemptTime = System.currentTimeMillis();

		//on auth response
		if (userId == 0)
		{
			AuthResponse auth = new AuthResponse(body);

			try
			{
				userId = auth.getUserId().longValue();

				auth.getDisplayName();
			}
			catch (RecordException e)
			{
				LOG.error("Invalid auth success response", e);
				listener.onError(null, -11300L);
				connection.close();
				return;
			}
		}

		connections.addElement(connection);

		//if we have pending requests running then we need to open them now
		for (int i = 0; i < pendingRequests.size(); i++)
		{
			PendingRequest request = (PendingRequest)pendingRequests.elementAt(i);

			if (isCompatible(connection, request.type))
			{
				connection.openSession(request.path, request.callback);
				connection.writeByte(request.type);
				pendingRequests.removeElementAt(i);
				i--;
			}
		}

		//if we still have pending requests it means we need to create new connection
		if (pendingRequests.size() > 0)
		{
			reconnect();
		}

		listener.onMessage(connection, body);
	}

	public synchronized void disconnect()
	{
		paused = false;

		Enumeration cons = connections.elements();

		while (cons.hasMoreElements())
			((Transport)cons.nextElement()).close();

		connections.removeAllElements();
		pendingRequests.removeAllElements();

		if (retryTask != null)
		{
			retryTask.cancel();
			retryTask = null;
		}

		retryCount = 0;
		retrying = false;
		lastAttemptTime = -1;

		// Clearing userId makes the next received message be parsed as an auth response again.
		userId = 0;
		password = null;
		username = null;
	}

	public void refreshCredentials()
	{
		username = AppData.getInstance().getString("username");
		password = AppData.getInstance().getString("password");

		usingStoredCredentials = true;

		// A reconnect happens only if requests are waiting; otherwise the new credentials are only
		// stored.
		synchronized (this)
		{
			if (connected && pendingRequests.size() > 0)
				reconnect();
		}
	}

	public AgentInfo buildCapabilities()
	{
		AgentInfo cap = new AgentInfo();
		VersionInfo ver = new VersionInfo();

		try
		{
			ver.setBuild(LongValue.ZERO);
			ver.setBuildDate(LongValue.ZERO);

			//split string into 3 components
			LongValue vals[] = parseVersion();

			ver.setMajor(vals[0]);
			ver.setMinor(vals[1]);
			ver.setRevision(vals[2]);

			cap.setVersion(ver);
			cap.setUpdateStatus(LongValue.ZERO);
			cap.setName(PlatformProvider.getPlatform().getAgentName());
			cap.setKey("examplevendor.agent");
		}
		catch (RecordException e)
		{
			LOG.error("Unable to create capabilities record", e);
		}

		return cap;
	}

	/**
	 * Returns an open channel if any pooled connection fits. Otherwise the request is queued, null
	 * is returned, and the channel is opened later with the same callback.
	 */
	public synchronized ChannelBase send(String path, byte requestType, ConnectionListener callback)
	{
		removeClosedConnections();

		Enumeration conns = connections.elements();

		while (conns.hasMoreElements())
		{
			Connection c = (Connection)conns.nextElement();

			if (isCompatible(c, requestType))
			{
				ChannelBase ch = c.openSession(path, callback);

				c.writeByte(requestType);

				return ch;
			}
		}

		PendingRequest request = new PendingRequest();
		request.path = path;
		request.type = requestType;
		request.callback = callback;

		pendingRequests.addElement(request);

		// Only the first queued request starts a connection, or the first after a disconnect that is
		// not retried; later ones wait for that connection. Credentials are loaded lazily from
		// preferences.
		if ((pendingRequests.size() == 1 || connectionLost) && !paused)
		{
			if (username == null)
			{
				username = AppData.getInstance().getString("username");
				password = AppData.getInstance().getString("password");
			}

			if (username != null && password != null)
			{
				reconnect();
			}
			else
			{
				//no credentials set: report the authentication error
				onError(null, -11300L);
			}
		}

		return null;
	}

	private class RetryTask implements Runnable
	{
		private boolean cancelled = false;

		public RetryTask()
		{
		}

		public long getDelay()
		{
			// Doubles per retry and is capped at 1000 << 7 = 128000 ms. For example, retry 3 waits
			// 8000 ms, and retries 7 through 10 all wait 128000 ms.
			long delay = 1000l << retryCount;

			//more than 2 minutes in between runs?
			if (delay > 1000l << 7)
				delay = 1000l << 7;

			return delay;
		}

		public void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			// cancel only sets a flag, so a task that has already been scheduled still runs but
			// skips the reconnect.
			retryTask = null;

			if (!cancelled)
				reconnect();
		}
	}

	//
	// Accessors
	//
	public final String getPassword()
	{
		return password;
	}

	public final long getUserId()
	{
		return userId;
	}

	public final String getUsername()
	{
		return username;
	}

	public final boolean isUsingStoredCredentials()
	{
		return usingStoredCredentials;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public synchronized void setPaused(boolean paused)
	{
		this.paused = paused;
		removeClosedConnections();

		// Closes through a copy, so the loop is unaffected if connections changes while
		// connections are being closed.
		Vector cons = new Vector();

		for (int i = 0; i < connections.size(); i++)
			cons.addElement(connections.elementAt(i));

		Enumeration conns = cons.elements();

		while (conns.hasMoreElements())
			((Connection)conns.nextElement()).close();

		// An unpause starts a reconnect right away unless a retry is already scheduled.
		if (!paused && !retrying)
		{
			if (username != null && password != null)
				reconnect();
			else
				onError(null, -11300L);
		}
	}



	//
	// SETTERS
	//
	public final void setListener(ConnectionEvents listener)
	{
		this.listener = listener;
	}

	public void setCredentials(String username, String password)
	{
		this.username = username;
		this.password = password;
		this.usingStoredCredentials = false;

		synchronized (this)
		{
			if (connected && pendingRequests.size() > 0)
				reconnect();
		}
	}
}
