/*
 * Creates Digest objects by reflection from the class registered through setImplementation, which
 * must be called before create. Each call returns a new instance, or null after logging when
 * instantiation fails.
 */
package app.core;

import app.log.Logger;

/**
 * Factory class for objects implementing the Digest interface.
 *
 */
public class DigestFactory {

	private static Class implClass;

	private static Logger logger = Logger.getInstance();
	
	public static Digest create() {
		try {
			return (Digest) implClass.newInstance();
		} catch (InstantiationException e) {
			logger.error("digest creation error.", e);	
		} catch (IllegalAccessException e) {
			logger.error("digest creation error.", e);
		}
		return null;
	}

	public static void setImplementation(Class clazz) {
		implClass = clazz;
	}

}
