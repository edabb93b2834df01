package com.pelvabex.app.android;

/**
 * Observer of SDCard state
 */
public interface SDCardStateObserver {
	void doExitNoSDCard();
}
