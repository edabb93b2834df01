/*
 * Turns SyncController's unavailable notice into a PostOnceRunnable post, so repeated notices
 * before the main thread runs collapse into one.
 */
package com.pelvabex.sugarsync.handlers;

import com.pelvabex.app.android.sync.SyncController;

/**
 * Posts the wrapped runnable when triggered.
 */
class PostedRunnable extends PostOnceRunnable implements SyncController.UnavailableListener {

	PostedRunnable(Runnable r) {
		super(r);
	}

	@Override
	public void onUnavailable() {
		post();
	}
}
