package com.pelvabex.sugarsync.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.PageTimer;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.ConnectingOverlay;

/**
 * Shared setup for activities: connection indicator, connection service lifetime and a page timer.
 */
public abstract class BaseActivity extends FragmentActivity  {

	/* Activity connection. Provide access to the connection service */
	protected ServiceRegistry playbackState = getServiceLocator();
	/* Helper class for notification dialogs */
	private ConnectingOverlay actionBarHelper;
	/* When set, the connection indicator is started on a posted task at resume */
	private boolean resumePending;
	/* Task waiting for the connection service */
	private Runnable pendingTask;
	/* When set, the service connection is kept across pause and resume */
	private boolean keepAlive;
	
	/* Page timer for this page */
	protected PageTimer session;
	
	protected abstract void initContent(Bundle savedInstanceState);
	
	// Key for the page timer; null disables it
	protected String getSessionKey() { return null; }
	
	/*
	 * enable or disable dialogs
	 */
	public void setLoading(boolean value) {
		this.actionBarHelper.enable(value);
	}
	
	// Get indicator dialogs
	public ConnectionStateTracker getActionBarHelper() {
		return this.actionBarHelper.getConnectionTracker();
	}
	
	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}
	
	// Indicator dialogs are launched after a bit of waiting
	public void markResumePending() {
		this.resumePending = true;
	}
	
	/*
	 * Run the task now if the connection service is connected, otherwise on the next resume
	 */
	protected void runWhenReady(Runnable task) {
		// Only one task is held; a second call before resume replaces the first.
		if (playbackState.getConnectionService().isReadyToResume())
			task.run();
		else
			this.pendingTask = task;
	}
	
	public void setKeepAlive(boolean value) {
		this.keepAlive = value;
	}
	
	/*
	 * Whether the activity needs an initialized cache
	 */
    protected boolean requiresCache() {
    	return true;
    }
    
    /*
     * Invalidate the cache and launch the splash screen
     */
	protected void launchSplash(Intent parentIntent, int resultCode) {
		SharedPreferences prefs = AndroidApp.getInstance().getCurrentUserPreferences();
		SharedPreferences.Editor ed = prefs.edit();
		// Clearing this flag makes the splash screen rebuild the cache.
		ed.putBoolean("cache_initialized", false);
		ed.apply();
		
		// Restart splash with the parent intent in state
		parentIntent.setClass(this, SplashScreen.class);
		// A resultCode of 0 means no result is expected.
		if (resultCode != 0)
			startActivityForResult(parentIntent, resultCode);
		else
			startActivity(parentIntent);
	}

	/*
	 * Activity life cycle 
 	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Check for cache if required by the child class
		if (requiresCache() && SessionState.isFlagSet(4L)) {
			super.onCreate(null);
			this.finish();
			return;
		}
		
		super.onCreate(savedInstanceState);
		
		// Initialize connection monitoring.
		this.resumePending = false;
		this.actionBarHelper = new ConnectingOverlay(this);
		this.keepAlive = false;
		
		// Page timer
		String key = this.getSessionKey();
		if (key != null) {
			this.session = new PageTimer(key);
		}
		
		initContent(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The service is released on pause unless keep-alive is set; onResume starts monitoring
		// again under the same condition.
		this.actionBarHelper.stop();
		if (!this.keepAlive) {
			playbackState.getConnectionService().saveResumeTime();
		}

		if (session != null)
			session.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (resumePending) {
			// Posting delays the indicator until the current main-thread work is done.
			AndroidApp.postOnMainThread(new Runnable() {
				@Override
				public void run() {
					actionBarHelper.start();
				}
			});
		}
		else {
			actionBarHelper.start();
		}
		
		if (!this.keepAlive) {
			playbackState.getConnectionService().onActivityResumed(this);
		}
		
		if (ServiceLauncher.getServiceBinder() != null)
			ServiceLauncher.getServiceBinder().getContentSync().handleActivityResume(this);
		
		if (pendingTask != null) {
			// The task is posted, not run inline, so it runs after resume completes.
			AndroidApp.postOnMainThread(pendingTask);
			pendingTask = null;
		}
		
		if (session != null)
			session.show();
	}
	
}
