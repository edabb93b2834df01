/*
 * Lazily started singleton. The first getInstance starts a daemon thread that, every 10 seconds,
 * copies the list of registered clients and calls onTimeout on each overdue one. Check-in times
 * and periods are compared in milliseconds against the wall clock.
 */
package app.net.session;

import app.log.Logger;

import java.util.Date;
import java.util.Vector;

/**
 * Single background thread that wakes every 10 seconds and calls onTimeout() on the registered
 * clients that have not checked in within their period.
 */
public class TimeoutWatchdog
{
	public interface Timeoutable
	{
		public long getLastCheckIn();
		public long getTimeoutPeriod();
		public void onTimeout();
	}

	private static TimeoutWatchdog instance = null;

	private final Vector clients = new Vector();

	private TimeoutWatchdog()
	{
		Thread thread = new Thread("TimeoutWatchdog")
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						// An interrupt only cuts a sleep short; the loop never ends, and the
						// daemon flag keeps it from holding the process open.
						sleep(10000);
					}
					catch (InterruptedException ex)
					{
					}
					checkClients();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized TimeoutWatchdog getInstance()
	{
		if (instance == null)
			instance = new TimeoutWatchdog();

		return instance;
	}

	private void checkClients()
	{
		long now = new Date().getTime();
		Timeoutable[] tmp;

		synchronized (clients)
		{
			// The list is copied under the lock and checked after it, so the lock is not held
			// while client code runs.
			tmp = new Timeoutable[clients.size()];
			clients.copyInto(tmp);
		}

		for (int i = 0; i < tmp.length; i++)
		{
			// For example, a period of 30000 with the last check-in 35000 ms ago times out; an
			// overdue client is not removed and is called again every round until it checks in.
			if (now - tmp[i].getLastCheckIn() > tmp[i].getTimeoutPeriod())
			{
				Logger.getInstance().error("TimeoutWatchdog - client " + tmp[i] + " timed out");
				tmp[i].onTimeout();
			}
		}
	}

	public void register(Timeoutable client)
	{
		synchronized (clients)
		{
			if (!clients.contains(client))
				clients.addElement(client);
		}
	}

	public void unregister(Timeoutable client)
	{
		synchronized (clients)
		{
			clients.removeElement(client);
		}
	}
}
