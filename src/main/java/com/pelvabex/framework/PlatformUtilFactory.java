/*
 * Keeps one process-wide PlatformUtil, created by class name in initClassName. getPlatformUtil
 * returns null until then, and each later init replaces it.
 */
package com.pelvabex.framework;

public class PlatformUtilFactory {
    private static PlatformUtil platformInfo;

    public static void initClassName(String className) throws ClassNotFoundException, InstantiationException,
            IllegalAccessException {
        platformInfo = (PlatformUtil)Class.forName(className).newInstance();
    }

    public static PlatformUtil getPlatformUtil() {
        return platformInfo;
    }
}
