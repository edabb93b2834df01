/*
 * Keeps one process-wide session that drives sign-in and spreads its outcome. start registers this
 * object with the ConnectionManager and opens a UserAccount. The manager then calls onMessage or
 * onError, which record the outcome, set the valid flag and forward to the single listener set by
 * connect. SessionListeners wait in a Vector while the session is not valid, and all shared fields
 * are guarded by this object's monitor.
 */
package app.config;

import app.net.session.ConnectionEvents;
import app.net.session.ConnectionManager;
import app.net.session.Transport;
import app.net.session.UserAccount;
import app.tables.Record;
import com.pelvabex.util.AppData;
import com.pelvabex.util.Reactor;

import java.io.IOException;
import java.util.Vector;

/**
 * The session of the signed-in user. It opens the user's service (UserAccount) on top of the
 * ConnectionManager, passes sign-in results on to the listener given to connect, and starts the
 * work of session listeners once the session has signed in; until then that work waits here.
 */
public class AppSession implements ConnectionEvents
{
	/**
	 * Work that may only start on a signed-in session. It is called once per addListener.
	 */
	public interface SessionListener
	{
		public void onSessionResumed();
	}

	/**
	 * Created when the class loads, so getInstance never returns null.
	 */
	private static final AppSession instance = new AppSession();

	/**
	 * Kept across stop, so start reopens the same UserAccount; null until the first start.
	 */
	private UserAccount service = null;
	private boolean opened = false;
	private ConnectionEvents listener = null;
	/**
	 * True from a successful sign-in until stop or onError; while it is false, addListener queues
	 * instead of running.
	 */
	private boolean valid = false;
	private Vector listeners = new Vector();

	/**
	 * The outcome of the last sign-in, for a listener that connects after it: the connection and
	 * reply of a success, or the error code of a failure.
	 */
	private Transport lastConnection = null;
	private Record lastReply = null;
	private long lastError = 0;

	public static AppSession getInstance()
	{
		return instance;
	}

	public static long getUserId()
	{
		return ConnectionManager.getInstance().getUserId();
	}

	/**
	 * The base path of the user's objects, "/sc/" + user id.
	 */
	public static String getBaseUrl()
	{
		return "/sc/" + getUserId();
	}

	public static String getUserName()
	{
		return ConnectionManager.getInstance().getUsername();
	}

	/**
	 * Opens the service once. It signs in with the credentials set on the ConnectionManager or,
	 * failing those, the ones saved by the last sign-in. After stop it opens the same service
	 * again, since callers keep the one getService returned.
	 */
	public synchronized void start()
	{
		if (!opened)
		{
			opened = true;
			// Set before the service opens, so the sign-in result that open leads to reaches
			// onMessage or onError here.
			ConnectionManager.getInstance().setListener(this);
			if (service == null)
				service = new UserAccount();
			service.open();
		}
	}

	/**
	 * Sign-in results and lost connections are passed on to the given listener. When the service
	 * is open already, the listener is told the outcome of the last sign-in at once.
	 */
	public void connect(ConnectionEvents listener)
	{
		Transport connection;
		Record reply;
		long error;

		synchronized (this)
		{
			this.listener = listener;

			// A first connect starts the session instead of replaying; the result reaches the
			// listener later through onMessage or onError.
			if (!opened)
			{
				start();
				return;
			}

			// The outcome is copied under the lock and delivered after it, so the listener runs
			// without holding this monitor.
			connection = lastConnection;
			reply = lastReply;
			error = lastError;
		}

		// A success wins over an error; when neither is recorded, because sign-in is still pending
		// or stop ran, nothing is replayed.
		if (reply != null)
			listener.onMessage(connection, reply);
		else if (error != 0)
			listener.onError(connection, error);
	}

	/**
	 * Closes the service and its connections; clear also drops the saved settings.
	 */
	public synchronized void stop(boolean clear)
	{
		// Only the outcome is cleared and lastConnection is left as it was, so a later connect
		// replays nothing until the next sign-in.
		valid = false;
		lastReply = null;
		lastError = 0;

		if (opened)
		{
			service.close();
			opened = false;
		}

		if (clear)
			AppData.getInstance().reset();
	}

	public UserAccount getService()
	{
		return service;
	}

	public void addListener(SessionListener l)
	{
		synchronized (this)
		{
			// Before sign-in the work is queued once per distinct listener; after sign-in it runs
			// directly on the caller's thread, not on the Reactor.
			if (!valid)
			{
				if (!listeners.contains(l))
					listeners.addElement(l);
				return;
			}
		}
		l.onSessionResumed();
	}

	public synchronized void removeListener(SessionListener l)
	{
		listeners.removeElement(l);
	}

	/**
	 * Sign-in succeeded. Waiting listeners are started on the Reactor thread, not on the network
	 * thread that signed in.
	 */
	@Override
	public void onMessage(Transport connection, Record body)
	{
		Vector waiting;

		synchronized (this)
		{
			valid = true;
			lastConnection = connection;
			lastReply = body;
			lastError = 0;
			// The Vector is swapped for a fresh one under the lock, so a concurrent addListener
			// either lands in the old list and is posted here or sees valid and runs directly, and
			// never both.
			waiting = listeners;
			listeners = new Vector();
		}

		for (int i = 0; i < waiting.size(); i++)
		{
			final SessionListener l = (SessionListener)waiting.elementAt(i);
			Reactor.getInstance().postEvent(new Runnable()
			{
				@Override
				public void run()
				{
					l.onSessionResumed();
				}
			});
		}

		if (listener != null)
			listener.onMessage(connection, body);
	}

	@Override
	public void onError(Transport connection, long errorCode)
	{
		synchronized (this)
		{
			// A failure makes later addListener calls queue again until the next success;
			// listeners already queued stay queued.
			valid = false;
			lastConnection = connection;
			lastReply = null;
			lastError = errorCode;
		}

		if (listener != null)
			listener.onError(connection, errorCode);
	}

	@Override
	public void onDisconnect(Transport connection, IOException ex, boolean active)
	{
		// A disconnect changes neither valid nor the recorded outcome; it is only forwarded.
		if (listener != null)
			listener.onDisconnect(connection, ex, active);
	}
}
