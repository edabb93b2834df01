/*
 * Creates Properties objects by reflection from the class named in initClassName, which must be
 * called before createProperties. Each call builds a new instance with its own settings; a class
 * that cannot be instantiated is logged and gives null.
 */
package com.pelvabex.framework;

import com.pelvabex.log.Logger;

/**
 * The class is responsible to construct appropriate properties object.
 */
public class PropertiesFactory {
    private static Class propertiesClass;
    private static Logger _logger = Logger.getInstance();

    public static void initClassName(String className) throws ClassNotFoundException {
        propertiesClass = Class.forName(className);
    }

    public static Properties createProperties() {
        Properties properties = null;

        try {
            properties = (Properties)propertiesClass.newInstance();
        }
        catch (InstantiationException e) {
            _logger.error("Properties instance creation error.", e);
        }
        catch (IllegalAccessException e) {
            _logger.error("Properties instance creation error.", e);
        }

        return properties;
    }
}
