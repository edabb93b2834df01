package com.pelvabex.sugarsync.handlers;

import com.pelvabex.app.android.sync.SyncTriggers;

/**
 * Posts the wrapped runnable when triggered.
 */
class PostedRunnable extends PostOnceRunnable implements SyncTriggers.Listener {

	PostedRunnable(Runnable r) {
		super(r);
	}

	@Override
	public void onTrigger() {
		post();
	}
}
