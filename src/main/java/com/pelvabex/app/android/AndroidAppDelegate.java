/*
 * Callback the app implements to exit when no SD card is available.
 */
package com.pelvabex.app.android;

public interface AndroidAppDelegate {
	void doExitNoSDCard();
}
