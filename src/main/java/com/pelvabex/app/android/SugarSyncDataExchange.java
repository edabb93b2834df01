/*
 * Holds one lazily created shared instance that screens and dialogs use to pass values to each
 * other. It has plain getters and setters for a record, record and string lists, loose string, int
 * and bool values, a list-view handler, the main activity, and login and read-only state. The
 * static setFlag and isFlagSet go through getInstance to bit operations on a single long.
 * resetAllData clears only the passed data, not state or flags. setUserLoggedIn(true) also writes
 * the current user's preferences.
 */
package com.pelvabex.app.android;

import android.content.SharedPreferences;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.activity.MainActivity;

import java.util.Vector;

/**
 * StopGapImplementation: Data Exchange between Dialogs and Activities/Adapters
 * 
 */
public class SugarSyncDataExchange {
    /**
     * Each constant is a distinct single bit, so several can be combined with | and kept together
     * in flags; for example DEST_FOLDER_CHANGED | APP_FOREGROUND is 0x9.
     */
    public static final long DEST_FOLDER_CHANGED = 0x1;
    public static final long MAIN_ACTIVITY_VISIBLE = 0x2;
	public static final long APPLICATION_RESTARTED = 0x4;
	public static final long APP_FOREGROUND = 0x8;
	public static final long QUIT_MODE = 0x10;
    
	public static boolean isRunning = false;
	
    private Vector<String> stringList;
    private Vector<BBRecord> recordList;
    private BBRecord record;
    /**
     * The single instance, created on the first getInstance call and reused after that.
     */
    private static SugarSyncDataExchange ssde = null;
    private SugarSyncListViewHandler handler;
    private String stringData;
    private Integer intData;
    private Boolean boolData;
    private boolean userLoggedIn = false;
    private boolean loginActivityShown = false;
    private boolean folderReadOnly = false;
    private MainActivity mainActivity = null;
    /**
     * Starts at 7 until setMainScreenResultCode replaces it; resetAllData leaves it unchanged.
     */
    private int mainScreenResultCode = 7;
    
    /**
     * Bit set of the flag constants above; it starts with no bits set and resetAllData does not
     * clear it.
     */
    private long flags = 0L;
    
    /**
     * Goes through getInstance, so it creates the instance if none exists yet; true sets the given
     * bits and false clears them.
     */
    public static void setFlag(long flag, boolean value) {
    	SugarSyncDataExchange.getInstance().setLocalFlag(flag, value);
    }

    /**
     * Returns true only when every bit in flag is set, so a combined mask that is only partly set
     * gives false.
     */
    public static boolean isFlagSet(long flag) {
    	return SugarSyncDataExchange.getInstance().isLocalFlagSet(flag);
    }

    private SugarSyncDataExchange() {
    }

    public boolean getLoginActivityShown() {
        return loginActivityShown;
    }
    
    public void setLoginActivityShown(boolean value) {
        loginActivityShown = value;
    }
    
    public void setMainActivity(MainActivity mainTab) {
        mainActivity = mainTab;
    }
    
    public MainActivity getMainActivity() {
        return mainActivity;
    }
    
    public boolean getUserLoggedIn() {
        return userLoggedIn;
    }
    
    /**
     * Passing false only clears the field and leaves the stored preferences as they are.
     */
    public void setUserLoggedIn(boolean value) {
        userLoggedIn = value;
        // Set userLoginFlag and update userId preference value
        if (value) {
            SharedPreferences uiPreferences = AndroidApp.getInstance().getCurUserPreferences();
            SharedPreferences.Editor ed = uiPreferences.edit();
            ed.putBoolean("cache_initialized", true);
            // The empty-string concatenation turns the user id into text whatever its type,
            // because the preference is stored as a string.
            ed.putString("user_id", "" + SessionManager.getUserId());
            // commit writes synchronously, so the values are saved before this method returns.
            ed.commit();            
        }
    }
    
    /**
     * Clears only the exchange slots; userLoggedIn, loginActivityShown, folderReadOnly,
     * mainActivity, mainScreenResultCode and flags keep their values.
     */
    public void resetAllData() {
        record = null;
        recordList = null;
        stringList = null;
        handler = null;
        stringData = null;
        intData = null;
        boolData = null;
    }

     /**
      * Boxed, so the value is null until set and again after resetAllData; callers that unbox it
      * must handle null.
      */
     public Boolean getBoolData() {
        return boolData;
    }

    public void setBoolData(Boolean bData) {
        boolData = bData;
    }
    
    public Integer getIntData() {
        return intData;
    }

    public void setIntData(Integer iData) {
        intData = iData;
    }

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String sData) {
        stringData = sData;
    }

    public boolean getFolderReadOnly() {
        return folderReadOnly;
    }

    public void setFolderReadOnly(boolean value) {
        folderReadOnly = value;
    }
    
    /**
     * Creates the instance on first use and returns that same object on every later call.
     */
    public static SugarSyncDataExchange getInstance() {
        if (ssde == null) {
            ssde = new SugarSyncDataExchange();
        }
        return ssde;
    }
    
    public SugarSyncListViewHandler getHandler() {
        return handler;
    }

    public void setHandler(SugarSyncListViewHandler handler) {
        this.handler = handler;
    }

    public Vector<String> getStringList() {
        return stringList;
    }

    public void setStringList(Vector<String> stringList) {
        this.stringList = stringList;
    }

    public BBRecord getRecord() {
        return record;
    }

    public void setRecord(BBRecord dataRecord) {
        this.record = dataRecord;
    }

    public Vector<BBRecord> getRecordList() {
        return recordList;
    }

    public void setRecordList(Vector<BBRecord> recordList) {
        this.recordList = recordList;
    }

    public int getMainScreenResultCode() {
        return mainScreenResultCode;
    }

    public void setMainScreenResultCode(int mainScreenResultCode) {
        this.mainScreenResultCode = mainScreenResultCode;
    }

    /**
     * Example: with flags 0x3, clearing 0x2 gives 0x3 & ~0x2 = 0x1, and setting 0x8 then gives
     * 0x9.
     */
    private void setLocalFlag(long flag, boolean value) {
    	if(value) {
    		flags |= flag;
    	} else {
    		flags &= ~flag;
    	}
    }

    /**
     * Example: with flags 0x9, mask 0x9 gives true, but mask 0xA gives 0x8, which is not 0xA, so
     * false; mask 0 always gives true.
     */
    private boolean isLocalFlagSet(long flag) {
    	return (flags & flag) == flag;
    }
}
