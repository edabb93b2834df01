/*
 * Static holder for one subclass instance, created by reflection. cleanUpPending asks the
 * signed-in user's service to remove every stored path and counts the replies. When the last reply
 * arrives, successful or not, the stored list is overwritten with an empty one and the callback
 * runs.
 */
package app.config;

import app.net.session.NoOpResultListener;

import java.util.Vector;

/**
 * Remembers the server files that uploads have created but not yet filled, so the list outlives a
 * restart. Subclasses store the list.
 */
public abstract class PendingTransferRegistry
{
	public interface CleanupCallback
	{
		public void onCleanupDone();
	}

	private static PendingTransferRegistry instance;

	public static void setInstance(Class registryClass) throws InstantiationException, IllegalAccessException
	{
		instance = (PendingTransferRegistry)registryClass.newInstance();
	}

	public static PendingTransferRegistry getInstance()
	{
		return instance;
	}

	/**
	 * Removes the stored files from the server and forgets the list, then calls the callback
	 * (which may be null). Nothing is removed while the subclass is not ready.
	 */
	public void cleanUpPending(final CleanupCallback callback)
	{
		Vector transfers = new Vector();

		if (isReady())
			loadPendingTransfers(transfers);

		// A one-element array lets the anonymous listeners share and decrement the count, and it
		// also serves as the lock for that decrement; with three paths, the third reply takes it
		// from 1 to 0 and runs the final step.
		final int[] left = { transfers.size() };

		// With nothing stored, the callback runs at once on the caller's thread and the store is
		// not rewritten.
		if (left[0] == 0)
		{
			if (callback != null)
				callback.onCleanupDone();
			return;
		}

		for (int i = 0; i < transfers.size(); i++)
		{
			// Elements must be Strings, and the session's service must already exist, since
			// getService returns null before the first start.
			AppSession.getInstance().getService().listen((String)transfers.elementAt(i), new NoOpResultListener()
			{
				@Override
				public void onRemoved()
				{
					done();
				}

				@Override
				public void onFailure(long errorCode)
				{
					done();
				}

				private void done()
				{
					synchronized (left)
					{
						if (--left[0] > 0)
							return;
					}

					savePendingTransfers(new String[0]);

					if (callback != null)
						callback.onCleanupDone();
				}
			});
		}
	}

	protected abstract boolean isReady();

	protected abstract boolean loadPendingTransfers(Vector pendingTransfers);

	protected abstract boolean savePendingTransfers(String[] pendingTransfers);
}
