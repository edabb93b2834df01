/*
 * Connects preference changes and connection-state callbacks to local content sync. The
 * constructor registers the object as its own connection listener and as a preference listener,
 * then calls activate(). close() clears the handlers, unregisters the preference listener and
 * deactivates. Changes to auto-sync preferences or to the plugged-in state are passed on to every
 * registered handler. When the connection finishes initializing, the LocalContentManager singleton
 * is told it is connected.
 */
package com.pelvabex.sugarsync.contentsync;

import com.pelvabex.app.android.sync.PrefsHelper;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.PreferenceManager;
import com.pelvabex.sugarsync.service.ConnectionStateListener;

import java.util.Vector;

class EventController extends ConnectionStateTracker implements PreferenceManager.PreferenceChangeListener, ConnectionStateListener {
	interface EventHandler {
		public void onAutoSyncPrefChanged();
	}

	private Vector<EventHandler> handlers;

	public EventController() {
		super(LocalContentManager.getContext());
		addListener(this);
		PreferenceManager.getInstance().addPreferenceChangeListener(this);
		activate();
		handlers = new Vector<EventHandler>();
	}

	public void close() {
		handlers.clear();
		PreferenceManager.getInstance().removePreferenceChangeListener(this);
		deactivate();
	}

	public void addHandler(EventHandler handler) {
		// The contains check keeps duplicates out, so a handler added twice is still notified only
		// once per change.
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	@Override
	public void onPreferenceChange(String key, Object value) {
		// Only auto-sync keys or the plugged-in state key reach the handlers; every other
		// preference key is ignored.
		if (PrefsHelper.isAutoSyncPref(key) || "pref_plugged_in_state".equals(key)) {
			for (EventHandler h : handlers) {
				h.onAutoSyncPrefChanged();
			}
		}
	}

	@Override
	public void onConnecting()  {}

	@Override
	public void onInitialized() {
		LocalContentManager.getInstance().onConnected();
	}

	@Override
	public void onConnectionFailed() {}

	@Override
	public void onAuthFailed(long errorCode) {}
}
