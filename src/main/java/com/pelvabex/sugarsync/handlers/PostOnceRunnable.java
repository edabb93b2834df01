package com.pelvabex.sugarsync.handlers;

import android.os.Handler;

import com.pelvabex.app.android.AndroidApp;

/**
 * Posts given runnable to the main thread.
 * Further calls to post() are ignored until the posted runnable has started.
 */
class PostOnceRunnable implements Runnable {

	private Handler handler;
	/**
	 * Main-thread only flag: true while a run is queued but not yet started.
	 */
	private boolean pending;
	private Runnable r;
	
	PostOnceRunnable(Runnable r) {
		this.r = r;
		pending = false;
		// Bound to the main looper, so the runnable always executes on the UI thread whatever
		// thread calls post.
		handler = new Handler(AndroidApp.getContext().getMainLooper());
	}

	/**
	 * Queue runnable to a UI thread.
	 */
	void post() {
		if(!pending) {
			pending = true;
			handler.post(this);
		}
	}
	
	public void run() {
		// Cleared before running so that the runnable can be posted again.
		pending = false;
		r.run();
	}
}
