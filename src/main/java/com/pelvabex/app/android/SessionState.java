package com.pelvabex.app.android;

import android.content.SharedPreferences;

import com.pelvabex.sugarsync.activity.MainActivity;

import app.config.AppSession;
import app.config.records.ChangeEvent;

import java.util.Vector;

/**
 * Holds the data that are required in different parts of the application only during current session
 */
public class SessionState {

	/** the instance of the current session state */
	private static SessionState instance;
	
	/** indicates whether the cache is already initialized */
	private boolean cacheInitialized = false;
	
	/** indicates whether the app has been loaded and set up */
	private boolean ready = false;

	/** the pointer to the main activity (null if not initialized yet) */
	private MainActivity mainActivity = null;
	
	/** the current change record */
	private ChangeEvent currentItem;
	
	/** the list of pending change records */
	private Vector<ChangeEvent> pendingItems;
	
	/** the current path */     
	private String currentPath;
	
	/**
	 * Bit set read and written through isFlagSet and setFlag; each flag value may span several
	 * bits.
	 */
	private long flags = 0;
	
	private SessionState() {}
	
	public static SessionState getInstance() {
		
		if (instance == null)
			instance = new SessionState();
		
		return instance;
	}
	
	public static boolean isFlagSet(long flag){
		return getInstance().hasFlags(flag);
	}
	
	private boolean hasFlags(long flag){
		// True only when every bit of flag is set, so a flag of 0 always counts as set.
		return ((flags & flag) == flag);
	}
	
	public static void setFlag(long flag, boolean flagValue) {
		getInstance().updateFlags(flag, flagValue);
	}
	
	private void updateFlags(long flag, boolean flagValue){
		if (flagValue){
			flags = flags | flag;
		} else {
			// Clears only the bits in flag and leaves all other bits as they were.
			flags = flags & (~flag);
		}		
	}
	
	public boolean isReady() {
		
		return ready;
	}
	
	public MainActivity getMainActivity() {
		
		return mainActivity;
	}
	
	public ChangeEvent getCurrentItem() {
		
		return currentItem;
	}
	
	public Vector<ChangeEvent> getPendingItems() {
		
		return pendingItems;
	}
	
	public String getCurrentPath() {
		
		return currentPath;
	}
	
	public boolean isCacheInitialized() {
		
		return cacheInitialized;
	}
	
	/**
	 * Resets only the per-item navigation state; the ready, cache and flag values and the main
	 * activity are kept.
	 */
	public void clear() {
		
		currentItem = null;
		pendingItems = null;
		currentPath = null;
	}
	
	public void setMainActivity(MainActivity activity) {
		
		this.mainActivity = activity;
	}

	public void setReady(boolean ready) {

		this.ready = ready;
	}
	
	public void setCurrentItem(ChangeEvent currentItem) {
		
		this.currentItem = currentItem;
	}
	
	public void setPendingItems(Vector<ChangeEvent> pendingItems) {
		
		this.pendingItems = pendingItems;
	}
	
	public void setCurrentPath(String currentPath) {
		
		this.currentPath = currentPath;
	}
	
	public void setCacheInitialized(boolean initialized) {
		
		this.cacheInitialized = initialized;
		
		// update app settings
		if (initialized) {
			
			SharedPreferences.Editor editor = AndroidApp.getInstance().getCurrentUserPreferences().edit();
			editor.putBoolean("cache_initialized", true);
			// Stores the user id as a string, together with the cache flag, so both are written in
			// the same commit.
			editor.putString("user_id", AppSession.getUserId() + "");
			editor.commit();
		}
	}

	// Names some callers use for the members above.

	public MainActivity getMainScreen() { return getMainActivity(); }

	public void clearImageList() { clear(); }

	public void setImageList(Vector<ChangeEvent> items) { setPendingItems(items); }
}
