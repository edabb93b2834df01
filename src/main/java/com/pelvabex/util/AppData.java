/*
 * Wraps a PropertyStore from PropertyStoreFactory in a process-wide singleton with read-through
 * defaults. Reads try the store first and fall back to Properties loaded from a classpath resource
 * at construction. Writes go only to the store and reach disk only on save. clear wipes the store
 * except for the SERVER_KEYS values and saves at once. Static helpers classify sign-in error
 * codes, and the aliases at the end forward to init, getProperty, setProperty, save and clear.
 */
package com.pelvabex.util;

import app.core.PropertyStore;
import app.core.PropertyStoreFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings (username, password hash, session.url, session.volume_id, ...), kept in the
 * registered property store. A key that was never set, or was cleared, reads the default shipped
 * in AppData.properties beside this class.
 */
public class AppData {
	private static final String STORE_NAME = "appdata.properties";
	/** The server settings (read by NetworkConfig); clear keeps them. */
	public static final String[] SERVER_KEYS = { "session.url", "server.web", "server.api", "server.public",
			"server.services", "server.provisioning", "server.api_key", "server.api_code", "kontagent.key" };
	/**
	 * Created lazily by getInstance, under the class lock.
	 */
	private static AppData instance;

	private final Properties defaults = new Properties();
	private final PropertyStore store = PropertyStoreFactory.create();

	AppData() {
		try {
			// The resource is looked up relative to this class's package. A read failure is
			// printed and leaves defaults empty, so getProperty then returns only stored values.
			InputStream in = AppData.class.getResourceAsStream("AppData.properties");
			defaults.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after the defaults are loaded, so the instance is usable as soon as it is built.
		init();
	}

	public static synchronized AppData getInstance() {
		if (instance == null) {
			instance = new AppData();
		}
		return instance;
	}

	/**
	 * Reads the stored settings; keys missing from the file keep the values they have.
	 */
	public void init() {
		store.load(STORE_NAME);
	}

	public String getProperty(String key) {
		String value = store.getProperty(key);
		// Only a missing (null) stored value falls back to the default. A key absent from both the
		// store and the defaults gives null.
		return (value != null) ? value : defaults.getProperty(key);
	}

	public String getDefault(String key) {
		return defaults.getProperty(key);
	}

	public void setProperty(String key, String value) {
		store.setProperty(key, value);
	}

	public void save() {
		store.store(STORE_NAME);
	}

	/**
	 * Drops the stored session data (user, password hash, volume id, ...), in memory and in the
	 * file; stored server settings and the shipped defaults stay.
	 */
	public void clear() {
		// The server values are copied out first, because store.clear drops every key.
		String[] servers = new String[SERVER_KEYS.length];
		for (int i = 0; i < SERVER_KEYS.length; i++)
			servers[i] = store.getProperty(SERVER_KEYS[i]);
		store.clear();
		for (int i = 0; i < SERVER_KEYS.length; i++) {
			// Keys that were never stored are not written back, so they keep reading the shipped
			// default.
			if (servers[i] != null)
				store.setProperty(SERVER_KEYS[i], servers[i]);
		}
		save();
	}

	/**
	 * Errors that say nothing against the stored credentials (connection, proxy, local, two-factor
	 * errors); unknown user, wrong password and disabled user are not transient.
	 */
	public static boolean isTransient(long errorCode) {
		// Any code other than these three counts as transient, including 0.
		return errorCode != -11398L && errorCode != -11397L && errorCode != -11396L;
	}

	/**
	 * Auth result 14: the account asks for a second factor (code = result - 11399).
	 */
	public static boolean isTwoFactorError(long errorCode) {
		return errorCode == -11385L;
	}

	// Names some callers use for the members above.

	public void load() { init(); }

	public void refresh() { init(); }

	public String getString(String key) { return getProperty(key); }

	public String get(String key) { return getProperty(key); }

	public String getValue(String key) { return getProperty(key); }

	public void put(String key, String value) { setProperty(key, value); }

	public void putString(String key, String value) { setProperty(key, value); }

	public void setString(String key, String value) { setProperty(key, value); }

	public void apply() { save(); }

	public void reset() { clear(); }
}
