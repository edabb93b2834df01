/*
 * Creates PropertyStore instances by reflection from the class set with setImplementation, which
 * must run first. Each call builds a new instance; a failed instantiation is logged and null is
 * returned.
 */
package app.core;

import app.log.Logger;

/**
 * Factory class for PropertyStore implementations.
 */
public class PropertyStoreFactory {

	private static Class implClass;

	private static Logger logger = Logger.getInstance();
	
	public static PropertyStore create() {
		try {
			return (PropertyStore) implClass.newInstance();
		} catch (InstantiationException e) {
			logger.error("Properties instance creation error.", e);	
		} catch (IllegalAccessException e) {
			logger.error("Properties instance creation error.", e);
		}
		return null;
	}

	public static void setImplementation(Class implClass) {
		PropertyStoreFactory.implClass = implClass;
	}
}
