/*
 * Creates FileAccess wrappers by reflection from the class set with setImplementation; that call
 * also fetches the logger, so it must precede create, which returns null after logging a failed
 * instantiation.
 */
package app.core;

import app.log.Logger;

public class FileFactory {

	private static Class implClass;

	private static Logger logger;
	
	public static FileAccess create() {
		try {
			return (FileAccess) implClass.newInstance();
		} catch (InstantiationException e) {
			logger.error("File wrapper creation error.", e);	
		} catch (IllegalAccessException e) {
			logger.error("File wrapper creation error.", e);
		}
		return null;
	}

	public static void setImplementation(Class clazz) {
		implClass = clazz;
		logger = Logger.getInstance();
	}

}
