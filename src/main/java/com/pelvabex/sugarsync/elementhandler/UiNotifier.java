/*
 * Coalesces update requests onto the main looper: notifyUpdate posts this object only if no post
 * is pending, and run clears the flag before calling the callback, so all requests made between
 * two runs share one callback run.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;

/**
 * The implementatio of the ui notifier that goes through
 * the handler to ensure it is done in the ui thread. 
 * This avoids complex set/wait/notify actions.
 * This notifier accumulates updates until they are made.
 */
class UiNotifier implements Runnable { 

	private Runnable callback;
	private boolean notified;
	private Handler handler;
	
	public UiNotifier (Runnable callback) {
		this.callback = callback;
		this.notified = false;
		this.handler = new Handler(AndroidApp.getApplicationContext().getMainLooper());
	}
	
	protected void notifyUpdate() {
    	if (notified) {
    		return;
    	}
    	notified = true;
    	handler.post(this);
    }
	
    @Override
	public void run() {
		// Cleared before the callback so that a request made during the callback posts again.
		notified = false;
		callback.run();
	}
}
