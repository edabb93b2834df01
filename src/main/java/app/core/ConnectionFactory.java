/*
 * Creates Connection objects by reflection from the class set with setImplementation, which must
 * run first; a failed instantiation is logged and create returns null.
 */
package app.core;

import app.log.Logger;

public class ConnectionFactory {

	private static Class implClass;

	private static Logger logger = Logger.getInstance();
	
	public static Connection create() {
		try {
			return (Connection) implClass.newInstance();
		} catch (InstantiationException e) {
			logger.error("Socket creation error.", e);	
		} catch (IllegalAccessException e) {
			logger.error("Socket creation error.", e);
		}
		return null;
	}

	public static void setImplementation(Class clazz) {
		implClass = clazz;
	}

}
