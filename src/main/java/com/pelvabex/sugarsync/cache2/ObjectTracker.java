package com.pelvabex.sugarsync.cache2;

import com.pelvabex.util.Reactor;

import com.pelvabex.sugarsync.cache.RemoteCallbacks;
import com.pelvabex.sugarsync.cache.ServiceRegistry;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for one tracked object: holds its listeners and replays the latest state to them on the
 * scheduler thread. Subclasses decide in dispatch whether any state exists yet.
 */
abstract class ObjectTracker {
	protected ServiceRegistry services = ServiceRegistry.getInstance();
	protected String trackId;
	protected CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> listeners;

	protected ObjectTracker(String trackId) {
		this.trackId = trackId;
		listeners = new CopyOnWriteArrayList<RemoteCallbacks.ObjectListener>();
	}

	public void addListener(final RemoteCallbacks.ObjectListener listener) {
		// addIfAbsent keeps a listener registered twice from getting every later notification
		// twice. It joins before its replay is scheduled: a result that comes after the replay ran
		// then reaches it too (the tracker's query is often sent before this call). A notification
		// queued before the replay reaches it as well: the replay skips a listener that has left
		// by then (a one-shot listener), so it does not get the state twice.
		listeners.addIfAbsent(listener);
		// notify listener of last result
		final CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> added = new CopyOnWriteArrayList<RemoteCallbacks.ObjectListener>();
		added.add(listener);
		Reactor.getInstance().postEvent(new Runnable() {
			public void run() {
				if (listeners.contains(listener)) {
					dispatch(added);
				}
			}
		});
	}

	public boolean removeListener(final RemoteCallbacks.ObjectListener listener) {
		// True only when this call removed the last listener, which tells the registry to release
		// the tracker.
		return listeners.remove(listener) && listeners.size() == 0;
	}

	protected void onReleased() {
	}

	protected abstract void dispatch(CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> list);

	protected void notifyListeners() {
		Reactor.getInstance().postEvent(new Runnable() {
			@Override
			public void run() {
				dispatch(listeners);
			}
		});
	}
}
