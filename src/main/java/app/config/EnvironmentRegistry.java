/*
 * Process-wide holder for one AndroidApp built by reflection; getEnvironment returns null until
 * setEnvironment has run.
 */
package app.config;

import com.pelvabex.app.android.AndroidApp;

/**
 * Holds the one application environment of the process; the Application registers its class and
 * this creates the instance.
 */
public class EnvironmentRegistry {

	private static AndroidApp environment;

	public static AndroidApp getEnvironment() {
		return environment;
	}

	public static void setEnvironment(Class environmentImpl) throws IllegalAccessException, InstantiationException {
		// Needs an accessible no-argument constructor; a class that is not an AndroidApp fails
		// with ClassCastException, and each call replaces the earlier instance.
		environment = (AndroidApp) environmentImpl.newInstance();
	}
}
