/*
 * Lazily filled, process-wide cache of server settings. The first getter call, or load, copies the
 * known server keys from AppData into a Properties object, and every getter then reads from it
 * until clearCache forces a reload. All access to the cache goes through the class lock. The
 * aliases at the end return exactly what the getters they call return.
 */
package com.pelvabex.app;

import com.pelvabex.util.AppData;

import java.util.Properties;

/**
 * The server and web addresses that the URL builders read. They are taken from the app's settings
 * (AppData) on first use and kept until clearCache, so a login reads them afresh.
 */
public class NetworkConfig {
	private static Properties config = null;
	private static boolean custom;

	public static synchronized void load() {
		AppData data = AppData.getInstance();
		Properties p = new Properties();
		// Only keys listed in AppData.SERVER_KEYS are copied, and keys without a value are left
		// out, so their getters return null.
		for (int i = 0; i < AppData.SERVER_KEYS.length; i++) {
			String value = data.getProperty(AppData.SERVER_KEYS[i]);
			if (value != null)
				p.setProperty(AppData.SERVER_KEYS[i], value);
		}
		// Any server but the shipped one is a custom (test) server.
		custom = !String.valueOf(data.getDefault("session.url")).equals(p.getProperty("session.url"));
		// Assigned last, so isInitialized becomes true only after custom has been computed too.
		config = p;
	}

	public static synchronized void clearCache() {
		config = null;
	}

	public static synchronized boolean isInitialized() {
		return config != null;
	}

	private static synchronized String get(String key) {
		if (config == null)
			load();
		// A missing key yields null.
		return config.getProperty(key);
	}

	public static boolean isValid() {
		// Both the web server and the API server must be set.
		return get("server.web") != null && get("server.api") != null;
	}

	/**
	 * The get call is there only to trigger a load after clearCache, so custom matches the current
	 * settings.
	 */
	public static boolean isCustomServer() {
		get("session.url");
		return custom;
	}

	public static String getServerName() {
		return get("session.url");
	}

	public static String getWebServerName() {
		return get("server.web");
	}

	public static String getApiSite() {
		return get("server.api");
	}

	public static String getPublicPath() {
		return get("server.public");
	}

	public static String getClientServices() {
		return get("server.services");
	}

	public static String getProvisioningServices() {
		return get("server.provisioning");
	}

	public static String getApiKey() {
		return get("server.api_key");
	}

	public static String getApiCode() {
		return get("server.api_code");
	}

	public static String getKontagentKey() {
		return get("kontagent.key");
	}

	// Names some callers use for the members above.

	public static void initialize() { load(); }

	public static boolean isCustomConfiguration() { return isCustomServer(); }

	public static boolean isTestServer() { return isCustomServer(); }

	public static String getWebServer() { return getWebServerName(); }

	public static String getHost() { return getWebServerName(); }

	public static String getLinkPath() { return getWebServerName(); }

	public static String getBaseUrl() { return getApiSite(); }

	public static String getPublicLinkPart() { return getPublicPath(); }

	public static String getServiceUrl() { return getClientServices(); }
}
