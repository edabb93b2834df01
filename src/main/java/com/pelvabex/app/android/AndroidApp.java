/*
 * Android side of the app object, which must be built only after setApplicationContext has stored
 * the application Context and a main-looper Handler. The constructor checks camera support and
 * screen size, creates Wi-Fi and partial wake locks that the class counts itself, starts one
 * background HandlerThread and registers the object with SugarSyncAppFactory, so getInstance can
 * return it. Static helpers look up resources, post work to the main or background thread and
 * choose preference files. Per-user preferences live in a file named by the MD5 hash of the stored
 * username. Storage broadcasts are passed on to Refreshable delegates, and preference changes are
 * passed on to the app's PreferenceManager. The one-line members near the end forward to the main
 * methods under other names.
 */
package com.pelvabex.app.android;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.pelvabex.app.ExtensionUtil;
import com.pelvabex.app.MD5Util;
import com.pelvabex.app.SessionManager;
import com.pelvabex.app.SugarSyncApp;
import com.pelvabex.app.SugarSyncAppFactory;
import com.pelvabex.app.android.media.ThumbnailCache;
import com.pelvabex.app.android.receiver.ConnectivityReceiver;
import com.pelvabex.app.android.util.AndroidExtensionUtil;
import com.pelvabex.app.android.util.AndroidMD5Util;
import com.pelvabex.app.android.util.ImagesThumbHash;
import com.pelvabex.app.recordwrapper.BBFileRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.Session;
import com.pelvabex.net.storage.FileCache;
import com.pelvabex.net.storage.FileCacheFactory;
import com.pelvabex.util.AppData;

import app.base.util.Listener;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

public class AndroidApp implements SugarSyncApp, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Class whose nested R$type classes getID searches by reflection; while it is null, every
	 * lookup gives -1.
	 */
	public static Class<?> resourceClass = null;
	
	public static final String CACHE_KEY = "cache_initialized";
	public static final String USER_ID_KEY = "user_id";
	public static final String DEVICE_NAME_KEY = "device_name";
	private static final String LOCK_TAG = "SugarSync_AndroidApp";
	/**
	 * Limit handed to the file cache's open call: 524288000 = 500 × 1024 × 1024.
	 */
	private static final long FILE_CACHE_MAX_SIZE = 524288000L;
	/**
	 * Set only through setApplicationContext (or init); the constructor and most static helpers
	 * dereference it, so it must be set first.
	 */
	private static Context appContext = null;
	/**
	 * Handler on the main looper, created with appContext; runOnUi and the post helpers need it
	 * set.
	 */
	private static Handler uiHandler = null;
	/**
	 * Bound to the looper of the thread started in the constructor; postOnBackground and
	 * postDelayedOnWorkThread queue onto it.
	 */
	private Handler backgroundHandler;
	
	private static final String APP_PREF_NAME = "com.pelvabex.sugarsync.application"; 
	private static final String CURRENT_USER_PREF_NAME = "com.shaprcast.sugarsync.cur_user";
	
	public static final String ANY_CAMERA_FEATURE = "android.hardware.camera.any"; //Android apis.
	public static final String FRONT_CAMERA_FEATURE = "android.hardware.camera.front"; 
	public static final boolean DEVELOPER_MODE = false;
	public static final int UPDATE_UI_INTERVAL = 300;
	 
    private static int sdkVersion;
    
    public static int getSDKVersion(){
    	return sdkVersion;
    }
        
    private boolean hasCamera;
    private boolean largeScreen;
    private String authToken;
    private ConnectivityReceiver receiver = null;
    private boolean isListening = false;
    private BroadcastReceiver externalStorageReceiver = null;
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Count of acquireWifiLock calls not yet matched by releaseWifiLock; the lock is held while
     * this is above zero.
     */
    private int wifiLockRefCount = 0;
    private PowerManager.WakeLock wakeLock = null;
    private int wakeLockRefCount = 0;
    private FileCache fileCache = null;
    /**
     * Listeners that updateExternalStorageState refreshes when storage leaves the mounted state;
     * addMediaListener keeps entries unique.
     */
    private ArrayList<Refreshable> delegates;
    
    private ImagesThumbHash imagesCache;
    private ThumbnailCache thumbnails;
    
	public AndroidApp() {
		super();
		
		
		// Build.VERSION.SDK is the API level as a string, e.g. "8" gives 8; the value is static
		// and served by getSDKVersion.
		sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		
		// Every use of appContext in this constructor throws a NullPointerException unless
		// setApplicationContext ran first.
		receiver = new ConnectivityReceiver(appContext);
		WifiManager wm = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock(LOCK_TAG);
		// Platform reference counting is off, so one release frees the lock; acquireWifiLock and
		// releaseWifiLock keep the count themselves.
		wifiLock.setReferenceCounted(false);
		PowerManager pm = (PowerManager)appContext.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG);
		wakeLock.setReferenceCounted(false);
		delegates = new ArrayList<Refreshable>();
		// Registers on the default preferences, so onSharedPreferenceChanged hears common settings
		// from the start; user preferences are added by startListeningUserSharedPreferences.
		getCommonSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		// Above API level 7 the camera features are queried. The Runnable runs at once on this
		// thread, and a match on the main, front or any-camera feature sets hasCamera.
		if (sdkVersion > 7) {
			Runnable r = new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					PackageManager man = appContext.getPackageManager();
					hasCamera = man.hasSystemFeature(PackageManager.FEATURE_CAMERA) || 
					            man.hasSystemFeature(FRONT_CAMERA_FEATURE) || man.hasSystemFeature(ANY_CAMERA_FEATURE);
				}
			};
			r.run();
		} else {
			hasCamera = true; // always true
		}
		// The mask keeps only the size bits of screenLayout; large and extra-large count as a
		// large screen, while small and normal do not.
		int sizeType = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		largeScreen = false;
		if (sizeType==Configuration.SCREENLAYOUT_SIZE_XLARGE ||sizeType==Configuration.SCREENLAYOUT_SIZE_LARGE){
			largeScreen = true;
		}
		
		imagesCache = new ImagesThumbHash();
		thumbnails = new ThumbnailCache();
		// One background-priority thread serves all postOnBackground tasks, which run in posting
		// order one at a time.
		HandlerThread t = new HandlerThread("AndroidApp background thread", Process.THREAD_PRIORITY_BACKGROUND);
		t.start();
		backgroundHandler = new Handler(t.getLooper());
		SugarSyncAppFactory.setApp(this);
	}

	public boolean isNetworkConnected(){
		return receiver.isConnected();
	}

	public ConnectivityReceiver getConnectivityReceiver() {
		return receiver;
	}

	public static AndroidApp getInstance() {
		return (AndroidApp) SugarSyncAppFactory.getApp();
	} 
	
	/**
	 * Created and opened under the folder name httpfilecache on the first call; later calls return
	 * the same cache.
	 */
	public FileCache getFileCache() {
		if (fileCache == null) {
			fileCache = FileCacheFactory.createFileCache();
			fileCache.open("httpfilecache", FILE_CACHE_MAX_SIZE);
		}
		return fileCache;
	}
	
	public boolean hasCamera() {
		return hasCamera;
	}
	
	public boolean isLargeScreen() {
		return largeScreen;
	}

	public String getAuthToken() {
		return authToken;
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}
	
	/**
	 * Example: two acquires take the count from 0 to 2 but call wifiLock.acquire only once. The
	 * first release leaves 1 and keeps the lock; the second reaches 0 and releases it.
	 */
	public synchronized void acquireWifiLock() {
		if (wifiLockRefCount == 0) {
			wifiLock.acquire();
			Logger.getInstance().debug("AndroidApp: WifiLock() acquired");
		}
		wifiLockRefCount++;
	}
	
	public synchronized void releaseWifiLock() {
		// Extra releases stop at zero, and at zero a lock that is still held is released.
		if (wifiLockRefCount > 0) wifiLockRefCount--;		
		if (wifiLockRefCount == 0 && wifiLock.isHeld()) {
			Logger.getInstance().debug("Wifi lock released");
			wifiLock.release();
		}
	}
	
	/**
	 * Same counting as the Wi-Fi lock, applied to the partial wake lock, which keeps the CPU
	 * running while the screen is off.
	 */
	public synchronized void acquireWakeLock() {
		if (wakeLockRefCount == 0) {
			wakeLock.acquire();
			Logger.getInstance().debug("AndroidApp: WakeLock() acquired");
		}
		wakeLockRefCount++;
	}
	
	public synchronized void releaseWakeLock() {
		if (wakeLockRefCount > 0) wakeLockRefCount--;		
		if (wakeLockRefCount == 0 && wakeLock.isHeld()) {
			Logger.getInstance().debug("Wake lock released");
			wakeLock.release();
		}
	}
	
	/**
	 * Every listener is told to refresh as soon as the state is anything but mounted, including
	 * read-only or shared.
	 */
	private void updateExternalStorageState() {
		String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
        	for(Refreshable aad : delegates){
        		aad.refresh();
        	}
        } 
	}
	
	/**
	 * A listener added twice is kept once; the receiver is registered on the first call only, and
	 * the state is checked on every call.
	 */
	public void addMediaListener(Refreshable del) {
		if(!delegates.contains(del)){
			delegates.add(del);
		}
		
    	if (externalStorageReceiver == null) {
    		externalStorageReceiver = new BroadcastReceiver() {
    			@Override
    			public void onReceive(Context context, Intent intent) {
    				// The intent's content is ignored; the current storage state is read again
    				// instead.
    				updateExternalStorageState();
    			}
    		};
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_SHARED);
            // The media broadcasts carry the storage path as a file URI, so without this scheme
            // the filter would not match them.
            filter.addDataScheme("file");
            appContext.registerReceiver(externalStorageReceiver, filter);
    	}
        updateExternalStorageState();
	}
	
	/**
	 * Only drops the listener; the broadcast receiver stays registered until
	 * unregisterMediaReceiver runs.
	 */
	public void removeMediaListener(Refreshable delegate) {
		delegates.remove(delegate);
	}	
	
	/**
	 * Clears the field as well, so a later addMediaListener registers a fresh receiver.
	 */
	public void unregisterMediaReceiver() {
    	if (externalStorageReceiver != null) {
    		appContext.unregisterReceiver(externalStorageReceiver);
        	externalStorageReceiver = null;
    	}
	}
	
	/**
	 * The flag stops a second registration of the same receiver, and unregisterConnectivityReceiver
	 * unregisters only when it is set.
	 */
	public void registerConnectivityReceiver() {
		if (!isListening) {
		  isListening = true;
		  IntentFilter filter = new IntentFilter();
		  filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		  appContext.registerReceiver(receiver, filter);
		}
	}
	
	public void unregisterConnectivityReceiver() {
		if (isListening) {
			isListening = false;
			appContext.unregisterReceiver(receiver);
		}
	}
	
	@Override
	public MD5Util getMD5Util() {
		return AndroidMD5Util.getInstance();
	}

	@Override
	public ExtensionUtil getExtensionUtil() {
		return AndroidExtensionUtil.getInstance();
	}
	
	/**
	 * Falls back to the default preferences when no username is stored.
	 */
	public SharedPreferences getUserSharedPreferences() {
		return getUserSharedPreferences(true);
	}

	/**
	 * A fixed file shared by all users that holds values such as USER_ID_KEY, which getUserId
	 * reads when no session has a user id.
	 */
	public SharedPreferences getCurUserPreferences() {
		return appContext.getSharedPreferences(CURRENT_USER_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getApplicationPreferences() {
		return appContext.getSharedPreferences(APP_PREF_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * With no username in AppData, returns the default preferences when allowFallbackToCommon is
	 * true and null otherwise, so callers passing false must check for null.
	 */
	public SharedPreferences getUserSharedPreferences(boolean allowFallbackToCommon) {
		SharedPreferences prefs = null;
		String prefsName = getPreferencesName();
		if(prefsName == null) {
			if (allowFallbackToCommon) {
				Logger.getInstance().warn("username is unknown, returning common preferences");
				prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			}
		} else {
			prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		}
		return prefs;

	}
	
	public String getUserSharedPreferencesName() {
		return getPreferencesName();
	}
	
	/**
	 * Uses the fallback form, so before a username is known this registers on the default
	 * preferences, where the constructor has already registered.
	 */
	public void startListeningUserSharedPreferences() {
		getUserSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	public void unregisterPreferenceListener() {
		getUserSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	public SharedPreferences getCommonSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Passes the key and its current value on; for a removed key, getAll has no entry and the
		// value is null.
		com.pelvabex.sugarsync.PreferenceManager.getInstance().notifyListeners(key, sharedPreferences.getAll().get(key));
	}

	public void setDefaultPreferences() {
		// Writes the defaults from main_preferences into the current user's file; the final true
		// applies them even if defaults were set before.
		PreferenceManager.setDefaultValues(appContext, getPreferencesName(), Context.MODE_PRIVATE,
				com.pelvabex.sugarsync.R.xml.main_preferences, true);
	}
	
	/**
	 * Each account gets its own preferences file, named by the MD5 hash of its username; the
	 * result is null when AppData has no username.
	 */
	private String getPreferencesName() {
		String userName = AppData.getInstance().getProperty("username");
		return (userName != null) ? getMD5Util().getHash(userName) : null;
	}
	
	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public String getAppVersion() {
    	PackageManager pm = appContext.getPackageManager();
    	String appVersion = "";
    	try {
			appVersion = pm.getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException nfe) {
			Logger.getInstance().error("AndroidApp: failed to retrieve version name", nfe);
		}
		return appVersion;  
	}
    
	public String getAppPackage() {
    	PackageManager pm = appContext.getPackageManager();
    	String appPackage = "";
    	try {
			appPackage = pm.getPackageInfo(appContext.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException nfe) {
			Logger.getInstance().error("AndroidApp: failed to retrieve version name", nfe);
		}
		return appPackage;  
	}
	
    public static Context getApplicationContext() {
    	return appContext;
    }
    
    /**
     * Must run before the constructor and before any static helper that posts work; the Handler
     * made here is the one runOnUi and the post methods use.
     */
    public static void setApplicationContext(Context c) {
    	appContext = c;
    	uiHandler = new Handler(c.getMainLooper());
    }
    
	public static LocalBroadcastManager getLocalBroadcast() {
    	return LocalBroadcastManager.getInstance(appContext);
    }
   
	/**
	 * Finds the id by name through getID; a miss returns a readable not-found text instead of
	 * throwing.
	 */
	public static String getString(String resName) {
		int resID = getID("string", resName);
		return (resID == -1)? "String resource " + resName + " not found!" : appContext.getString(resID);
	}
	
	public static String getString(int resId){
		return appContext.getString(resId);
	}
	
	/**
	 * The template uses MessageFormat placeholders, e.g. a template "{0} selected" with obj 3
	 * gives "3 selected".
	 */
	public static String getString(int templateId, Object obj){
		String template = appContext.getString(templateId);
		return MessageFormat.format(template, obj);
	}
	
	/**
	 * The plural template is chosen by quantity, and the same quantity then fills {0}.
	 */
	public static CharSequence getQuntityString(int id, int quantity){
		String template = appContext.getResources().getQuantityString(id, quantity);
		return MessageFormat.format(template, quantity);
	}
	
	public static int getDimensionPixelSize(int resId){
		return appContext.getResources().getDimensionPixelSize(resId);
	}
	
	public static int getColor(int id){
		return appContext.getResources().getColor(id);
	}
	
	/**
	 * Example: getID("drawable", "icon") scans resourceClass's nested classes for a name ending in
	 * R$drawable and reads its static int field icon. A missing resource class, no matching nested
	 * class or any reflection failure gives -1.
	 */
	public static int getID(String resType, String resName) {
		int notFound = -1;
		if (resourceClass != null){
			Class<?>[] classes = resourceClass.getDeclaredClasses();
			for (int i = 0;i < classes.length;i ++) {
				if (classes[i].getName().endsWith("R$"+resType))
					try {
						return classes[i].getDeclaredField(resName).getInt(null);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						return notFound;
					} catch (SecurityException e) {
						e.printStackTrace();
						return notFound;
					} catch (IllegalAccessException e) {
						e.printStackTrace();
						return notFound;
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
						return notFound;
					}
				}
			return notFound;
		}
		return notFound;
	}
	
	@Override
	public byte[] getNetConfiguration(){
		byte[] bs = null;		
		if (appContext != null){
			AssetManager assets = appContext.getAssets();
			try {
				AssetFileDescriptor desc = assets.openFd("network.jet");
				long size = desc.getLength();
				if (size != AssetFileDescriptor.UNKNOWN_LENGTH){
					bs = new byte[(int)size];
					InputStream stream = desc.createInputStream();
					stream.read(bs);
					desc.close();
				}
			} catch (IOException e) {
				bs = null;
				Logger.getInstance().error("getNetConfiguration fail to extract configuration from the resources");
			}
		}
		return bs;
	}
	
	public static void runOnUi(Runnable f) {
		
		// When already on the main thread, the task runs inline and finishes before this returns;
		// from any other thread it is queued and runs later.
		if (uiHandler.getLooper().getThread() == Thread.currentThread()) {
			f.run();
		} else {
			uiHandler.post(f);
		}
	}
	
	/**
	 * Unlike runOnUi, this method and postOnUi always queue the task, even when called from the
	 * main thread.
	 */
	public static void runOnUiWithDelay(Runnable f, long delay) {
		uiHandler.postDelayed(f, delay);
	}
	
	public static void postOnUi(Runnable f) {
		uiHandler.post(f);
	}

	public static void postOnBackground(Runnable task) {
		// Goes through getInstance, so the app object must already be constructed.
		getInstance().backgroundHandler.post(task);		
	}

	
	/**
	 * A session with a non-zero user id wins, returned as its decimal string. Otherwise the id
	 * saved under USER_ID_KEY in the current-user preferences is returned, or an empty string when
	 * none is saved.
	 */
	public static String getUserId(){
        long userId = 0;
        Session s = SessionManager.getInstance().getSession();
        if (s!=null){
            userId = s.getUserId();
        }
        return (userId == 0)? getInstance().getCurUserPreferences().getString(USER_ID_KEY,"") : Long.toString(userId);
    }
	
	@SuppressWarnings("deprecation")
	public static Display getDisplay(){
		WindowManager manager = 
				(WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		
		return manager.getDefaultDisplay();
	}
	
	public Bitmap getExtraBitmap(Object rec, int thumbSize, Object notifyObject){
		return imagesCache.getFromKeyedCaches(rec, Integer.valueOf(thumbSize), notifyObject);
	}
	
	public Bitmap getBitmap(BBFileRecord ifr,int thumbSize,Object notifyObject){
		Bitmap bitmap = imagesCache.getOrLoad(ifr, Integer.valueOf(thumbSize), notifyObject);
		// A placeholder from the cache is turned into null, so a non-null result is never the
		// cache's placeholder image.
		if (imagesCache.isPlaceholder(bitmap))
			bitmap = null;
		return bitmap;
	}
	
	public void prepareBitmap(BBFileRecord ifr,int thumbSize,Object notifyObject){
		// Starts loading only; the bitmap is not returned.
		imagesCache.getOrLoad(ifr, Integer.valueOf(thumbSize), notifyObject);
	}	
	
	
	public void cancelBitmapsWithNotification(Object notifyObject){
		imagesCache.removeByTag(notifyObject);
	}
	
	public boolean isBitmapLoading(){
		return imagesCache.hasPending();
	}	
	
	 @SuppressLint("NewApi")
	 public static void correctSetAdapter(AbsListView container, ListAdapter adapter){
		if (getSDKVersion() < 11){
			container.setAdapter(adapter);
		}else{
			container.setAdapter(adapter);
		}
	 }

	// Names some callers use for the members above.

	public static void init(Context c) { setApplicationContext(c); }

	public static AndroidApp getApp() { return getInstance(); }

	public static Context getContext() { return appContext; }

	public static Context getAppContext() { return appContext; }

	public static void runOnMainThread(Runnable f) { runOnUi(f); }

	public static void postOnMainThread(Runnable f) { postOnUi(f); }

	public static void invokeLater(Runnable f) { postOnUi(f); }

	public static void postDelayedOnMainThread(Runnable f, long delay) { runOnUiWithDelay(f, delay); }

	public static void execute(Runnable task) { postOnBackground(task); }

	public static void runOnWorkThread(Runnable task) { postOnBackground(task); }

	public static void runInBackground(Runnable task) { postOnBackground(task); }

	public static void postDelayedOnWorkThread(Runnable task, long delay) {
		getInstance().backgroundHandler.postDelayed(task, delay);
	}

	/**
	 * The callback posts hand the code to the listener's onEvent on the chosen thread.
	 */
	private static Runnable callback(final Listener<Integer> listener, final int code) {
		return new Runnable() {
			@Override
			public void run() {
				listener.onEvent(code);
			}
		};
	}

	/**
	 * Goes through runOnUi, so the listener runs inline when the caller is already on the main
	 * thread.
	 */
	public static void runCallbackOnMainThread(Listener<Integer> l, int code) { runOnUi(callback(l, code)); }

	public static void postCallbackDelayedOnMainThread(Listener<Integer> l, int code, long delay) {
		runOnUiWithDelay(callback(l, code), delay);
	}

	public static void postCallbackOnWorkThread(Listener<Integer> l, int code) { postOnBackground(callback(l, code)); }

	public static void postCallbackDelayedOnWorkThread(Listener<Integer> l, int code, long delay) {
		postDelayedOnWorkThread(callback(l, code), delay);
	}

	public static String getLocalizedString(int resId) { return getString(resId); }

	public static String getResourceString(int resId) { return getString(resId); }

	public static String getStringResource(int resId) { return getString(resId); }

	public static String getString2(int resId) { return getString(resId); }

	public static String loadString(int resId) { return getString(resId); }

	public static String getStringByName(String resName) { return getString(resName); }

	public static String formatLocalizedString(int templateId, Object obj) { return getString(templateId, obj); }

	/**
	 * Unlike getString(int, Object), this takes any number of arguments for {0}, {1} and so on.
	 */
	public static String getFormattedString(int templateId, Object... args) {
		return MessageFormat.format(appContext.getString(templateId), args);
	}

	public static CharSequence getQuantityText(int id, int quantity) { return getQuntityString(id, quantity); }

	public static Display getDefaultDisplay() { return getDisplay(); }

	public static int getSdkVersion() { return getSDKVersion(); }

	public static int getDrawableID(String resName) { return getID("drawable", resName); }

	public static void setListAdapter(AbsListView container, ListAdapter adapter) { correctSetAdapter(container, adapter); }

	/**
	 * The Context argument is not used; the instance's user preferences are returned.
	 */
	public static SharedPreferences getUserPreferences(Context c) { return getInstance().getUserSharedPreferences(); }

	public String getUserKey() { return getAuthToken(); }

	public void setUserKey(String userKey) { setAuthToken(userKey); }

	public FileCache getHttpCache() { return getFileCache(); }

	public SharedPreferences getPreferences() { return getUserSharedPreferences(); }

	public SharedPreferences getPreferences(boolean allowFallbackToCommon) { return getUserSharedPreferences(allowFallbackToCommon); }

	/**
	 * Returns the per-user preferences, the same as getPreferences, not the ones from
	 * getApplicationPreferences.
	 */
	public SharedPreferences getAppPreferences() { return getUserSharedPreferences(); }

	public SharedPreferences getCurrentUserPreferences() { return getCurUserPreferences(); }

	public SharedPreferences getDefaultPreferences() { return getCommonSharedPreferences(); }

	public String getVersionName() { return getAppVersion(); }

	public String getAppPackageName() { return getAppPackage(); }

	public MD5Util getHasher() { return getMD5Util(); }

	public ExtensionUtil getMimeTypeHelper() { return getExtensionUtil(); }

	public ExtensionUtil getMimeResolver() { return getExtensionUtil(); }

	public FileInputStream openFileInput(String name) throws FileNotFoundException {
		return appContext.openFileInput(name);
	}

	public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
		return appContext.openFileOutput(name, mode);
	}

	/**
	 * Reads an object that writeSerialized stored in the app's private files; null when there is
	 * none or it cannot be read.
	 */
	public Object readSerialized(String name) {
		// A missing file is the normal no-data case and is not logged. Any other failure, such as
		// a ClassNotFoundException, is logged and also gives null.
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(name));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			Logger.getInstance().error("AndroidApp: failed to read " + name, e);
			return null;
		}
	}

	public void writeSerialized(String name, Object value) {
		try {
			// Replaces the whole file on each write. Failures are logged and not thrown, so
			// callers cannot tell whether the write succeeded.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(name, Context.MODE_PRIVATE));
			try {
				out.writeObject(value);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Logger.getInstance().error("AndroidApp: failed to write " + name, e);
		}
	}

	/**
	 * Audio, video and image files, told by the MIME type of the name.
	 */
	public boolean isMediaFile(String path) {
		String type = getExtensionUtil().getMimeType(path);
		// Example: a name whose MIME type is image/jpeg counts; an extension with no known type
		// gives null and does not.
		return type != null && (type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("image/"));
	}

	/**
	 * A system picker for document folders (ACTION_OPEN_DOCUMENT_TREE) is installed.
	 */
	public static boolean canPickDocuments(Context c) {
		return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(c.getPackageManager()) != null;
	}

	/**
	 * The contacts provider that contacts sync writes to is installed.
	 */
	public static boolean contactsUpgradePackageExists(Context c) {
		return c.getPackageManager().resolveContentProvider(ContactsContract.AUTHORITY, 0) != null;
	}

	// The thumbnails of the newer file items, as getBitmap and friends do for BBFileRecord.

	public Bitmap loadImage(FileItem item, int thumbSize, Object notifyObject) {
		// Unlike getBitmap, the result is not checked against a placeholder before it is returned.
		return thumbnails.getOrLoad(item, Integer.valueOf(thumbSize), notifyObject);
	}

	public Bitmap loadCachedImage(ChangeEvent item, int thumbSize, Object notifyObject) {
		return thumbnails.getFromKeyedCaches(item, Integer.valueOf(thumbSize), notifyObject);
	}

	public void preloadImage(FileItem item, int thumbSize, Object notifyObject) {
		thumbnails.getOrLoad(item, Integer.valueOf(thumbSize), notifyObject);
	}

	public void recycleImage(Object notifyObject) {
		thumbnails.removeByTag(notifyObject);
	}

	public boolean isImageHelperReady() {
		// Reports whether the thumbnail cache has pending work, as isBitmapLoading does for the
		// older cache.
		return thumbnails.hasPending();
	}
}
