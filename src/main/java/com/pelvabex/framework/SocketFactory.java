/*
 * Creates SocketWrapper objects by reflection from the class named in initSocketClassName, which
 * must be called first. Each call returns a new wrapper that still needs connect; a class that
 * cannot be instantiated is logged and gives null.
 */
package com.pelvabex.framework;

import com.pelvabex.log.Logger;

/**
 * The class is responsible to construct appropriate socket wrapper object.
 */
public class SocketFactory {
    private static Class socketClass;
    private static Logger _logger = Logger.getInstance();

    public static void initSocketClassName(String className) throws ClassNotFoundException {
        socketClass = Class.forName(className);
    }
    
    public static SocketWrapper createSocket() {
    	SocketWrapper socketWrapper = null;

        try {
        	socketWrapper = (SocketWrapper)socketClass.newInstance();
        }
        catch (InstantiationException e) {
            _logger.error("Socket creation error.", e);
        }
        catch (IllegalAccessException e) {
            _logger.error("Socket creation error.", e);
        }
            
        return socketWrapper;
    }
}
