/*
 * Holds the single Platform instance, built by reflection in setPlatform; getPlatform returns null
 * until then.
 */
package app.core;

public class PlatformProvider {

	private static Platform platform;
	
	public static Platform getPlatform() {
		return platform;
	}

	public static void setPlatform(Class platformImpl) throws IllegalAccessException, InstantiationException {
		platform = (Platform) platformImpl.newInstance();
	}

}
