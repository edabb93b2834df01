/*
 * Tracks one connection state value and reports it to registered listeners on the main thread. A
 * connect call moves to CONNECTING, clears cached network settings and runs the session connect on
 * a background thread. The auth listener then drives the state: an error gives AUTH_FAILED with
 * its retry delay, and the first disconnect of a run gives FAILED. A successful auth starts a
 * platform authorization task whose result gives INITIALIZED or FAILED. Every state change and
 * every listener add or remove is posted to the main handler, so list changes and callbacks run on
 * that thread in posting order.
 */
package com.pelvabex.sugarsync.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import app.net.session.ConnectionEvents;
import app.net.session.ConnectionManager;
import app.net.session.Transport;
import app.tables.Record;
import app.config.AppSession;
import com.pelvabex.app.NetworkConfig;
import app.log.Logger;
import com.pelvabex.util.AppData;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.ResponseCodes;

import java.io.IOException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manages connection to the server, performs platform initialization and notifies about
 * status changes.
 *
 */
class ConnectWorker {
	
	/**
	 * State codes held in state. notifyListener maps each non-zero code to one callback and sends
	 * nothing for DISCONNECTED.
	 */
	static final int CONNECTION_STATE_DISCONNECTED = 0;
	static final int CONNECTION_STATE_CONNECTING = 1;
	static final int CONNECTION_STATE_INITIALIZED = 2;
	static final int CONNECTION_STATE_AUTH_FAILED = 3;
	static final int CONNECTION_STATE_FAILED = 4;
	
	/**
	 * Runs the platform authorization in doInBackground. onPostExecute runs on the main thread and
	 * turns the boolean into INITIALIZED or FAILED, so listeners hear INITIALIZED only after
	 * authorization succeeds.
	 */
	private static class PlatformInitTask
	extends AsyncTask<Void, Void, Boolean> {
		
		private final ConnectWorker worker;
		
		public PlatformInitTask(ConnectWorker worker) {
			this.worker = worker;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Logger.getInstance().debug("Initializing platform API...");
			return ResponseCodes.authorize();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				Logger.getInstance().debug("Platform API initialized.");
				worker.setState(CONNECTION_STATE_INITIALIZED);
			} else {
				Logger.getInstance().error("Failed to initialize platform API");
				worker.setState(CONNECTION_STATE_FAILED);
			}
		}
	};
	
	private final Handler mainHandler;
	private final Vector<ConnectionStateListener> listeners;
	private final AtomicInteger state;
	/**
	 * Set once the background connect in startConnect returns, and cleared by disconnect.
	 * reconnect does nothing while it is false.
	 */
	private boolean initialized;
	/**
	 * Suppresses repeated FAILED notifications during a run of disconnects. Each new connect
	 * attempt and each successful auth clear it.
	 */
	private boolean authFailed;
	/**
	 * Retry delay from the last auth error. It is passed to onAuthFailed and returned by
	 * getRetryDelay, and connect resets it to 0.
	 */
	private long authRetryDelay;
	
	private ConnectionEvents authListener;
	
	ConnectWorker(Context ctx) {
		this.mainHandler = new Handler(ctx.getMainLooper());
		this.listeners = new Vector<ConnectionStateListener>();
		this.state = new AtomicInteger(CONNECTION_STATE_DISCONNECTED);
		this.initialized = false;
		
		// The auth listener must exist before any connect call, because startConnect and reconnect
		// both hand it to the session.
		createAuthListener();
	}
	
	private void startConnect() {
		// setState only posts the change, so listeners see CONNECTING on a later main-loop pass,
		// not during this call.
		setState(CONNECTION_STATE_CONNECTING);
		
		// make sure what cached settings will not be used
		// for this user
		NetworkConfig.clearCache();
		
		AndroidApp app = AndroidApp.getInstance();
		app.registerConnectivityReceiver();
		
		// session.connect runs off the calling thread, and initialized becomes true only after it
		// returns.
		Thread bgThread = new Thread() {
			public void run() {
				AppSession session = AppSession.getInstance();
				session.connect(authListener);
				
				initialized = true;
			}
		};
		bgThread.start();
	}
	
	private void createAuthListener() {
		authListener = new ConnectionEvents() {
			
			@Override
			public void onError(Transport transport, long retryDelay) {
				Logger.getInstance().info("SugarSyncService: Auth failed!");
				
				authFailed = false;
				authRetryDelay = retryDelay;
				
				setState(CONNECTION_STATE_AUTH_FAILED);
			}
			
			@Override
			public void onDisconnect(Transport transport,
										   IOException ex, boolean firstOfMany) {
				Logger.getInstance().warn("Connection failed! notifyUser is " + firstOfMany);
				
				// Only the first failure of a run is considered, and authFailed keeps even that
				// from repeating until a new attempt or a successful auth clears it.
				if (firstOfMany) {
					// don't notify more than once
					if (!authFailed) {
						authFailed = true;
						
						setState(CONNECTION_STATE_FAILED);
					}
				}
			}
			
			@Override
			public void onMessage(Transport transport, Record uatResponse) {
				Logger.getInstance().info("SugarSyncService: Auth succeeded");
				
				authFailed = false;
				AppData.getInstance().putString("manual_login", "false");
				AppData.getInstance().apply();
				
				OfflineDatabase.getInstance().markUserLoggedIn();
				
				// initialize platform API in the background;
				// listeners get the 'initialized' state only if it succeeds
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						new PlatformInitTask(ConnectWorker.this).execute(new Void[] { null});
					}
				});
			}
		};
	}
	
	/**
	 * Sends the callback for the state held at the time of the call. DISCONNECTED, or any value
	 * outside the switch, produces no callback.
	 */
	private void notifyListener(ConnectionStateListener l) {
		int curState = state.get();
		switch (curState) {
			case CONNECTION_STATE_CONNECTING:
				l.onConnecting();
				break;
			case CONNECTION_STATE_INITIALIZED:
				l.onInitialized();
				break;
			case CONNECTION_STATE_AUTH_FAILED:
				l.onAuthFailed(authRetryDelay);
				break;
			case CONNECTION_STATE_FAILED:
				l.onConnectionFailed();
				break;
		}
	}
	
	private void setState(final int newState) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				state.set(newState);
				
				// Iterating over a snapshot means a listener that adds or removes listeners from
				// its callback cannot disturb this loop. Those changes are posted and take effect
				// on a later pass.
				ConnectionStateListener[] copiedListeners = new ConnectionStateListener[listeners.size()];
				listeners.toArray(copiedListeners);
				for (ConnectionStateListener listener: copiedListeners) {
					notifyListener(listener);
				}
			}
		});
	}
	
	void addListener(final ConnectionStateListener l) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// A listener that is already registered is ignored. A new one is told the current
				// state at once, so it does not wait for the next change.
				if (!listeners.contains(l)) {
					listeners.add(l);
					notifyListener(l);
				}
			}
		});
	}
	
	/**
	 * Returns the delay stored by the last auth error, or 0 if connect has run since then.
	 */
	long getRetryDelay() {
		return authRetryDelay;
	}
	
	int getState() {
		return state.get();
	}
	
	/**
	 * Null username or password only logs and returns, leaving the state unchanged. Unlike
	 * connect, this starts no thread and does not call session.connect: it marks the login as
	 * manual, stores the credentials and unpauses the connection manager.
	 */
	void connectWithCredentials(String username, String password) {
		// reject null credentials
		if (username == null || password == null) {
			Logger.getInstance().warn("ConnectWorker: ignoring null credentials");
			return;
		}
		
		authFailed = false;
		setState(CONNECTION_STATE_CONNECTING);
		
		AppData.getInstance().putString("manual_login", "true");
		
		// make sure what cached settings will not be used
		// for this user
		NetworkConfig.clearCache();
		
		ConnectionManager connection = ConnectionManager.getInstance();
		connection.setCredentials(username, password);
		connection.setPaused(false);
	}
	
	/**
	 * Same sequence as connectWithCredentials, but it refreshes the stored credentials and records
	 * the login as not manual.
	 */
	void connectSavedSession() {
		authFailed = false;
		setState(CONNECTION_STATE_CONNECTING);
		
		AppData.getInstance().putString("manual_login", "false");
		
		// make sure what cached settings will not be used
		// for this user
		NetworkConfig.clearCache();
		
		ConnectionManager connection = ConnectionManager.getInstance();
		connection.refreshCredentials();
		connection.setPaused(false);
	}
	
	void removeListener(final ConnectionStateListener l) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listeners.remove(l);
			}
		});
	}
	
	/**
	 * Returns without action before the first background connect has finished, after disconnect,
	 * and while the state is DISCONNECTED.
	 */
	void reconnect() {
		if (!initialized) return;
		
		if (state.get() == CONNECTION_STATE_DISCONNECTED) {
			return;
		}
		
		authFailed = false;
		setState(CONNECTION_STATE_CONNECTING);
		
		// The session connect and the unpause run off the calling thread, in that order.
		Thread bgThread = new Thread() {
			public void run() {
				AppSession.getInstance().connect(authListener);
				ConnectionManager.getInstance().setPaused(false);
			}
		};
		bgThread.start();
	}
	
	void connect() {
		Logger.getInstance().info("ConnectWorker: connecting...");
		
		// A fresh connect starts without the retry delay left by an earlier auth error.
		authRetryDelay = 0;
		
		startConnect();
	}
	
	void disconnect() {
		Logger.getInstance().info("ConnectWorker: disconnecting...");
		
		AndroidApp app = AndroidApp.getInstance();
		// Undoes the receiver registration made in startConnect, then stops the session. Clearing
		// initialized turns later reconnect calls into no-ops until connect runs again.
		app.unregisterConnectivityReceiver();
		
		AppSession session = AppSession.getInstance();
		session.stop(false);
		
		initialized = false;
		setState(CONNECTION_STATE_DISCONNECTED);
	}
};
