/*
 * Creates MD5Digest objects by reflection from the class named in initDigestClassName, which must
 * run before createDigest. Each call makes a new instance through the no-argument constructor; an
 * instantiation error is logged and gives null.
 */
package com.pelvabex.framework;

import com.pelvabex.log.Logger;

public class MD5DigestFactory {
    private static Logger _logger = Logger.getInstance();
    private static Class digestClass;

    public static void initDigestClassName(String className) throws ClassNotFoundException {
        digestClass = Class.forName(className);
    }

    /**
     * Create an instance of the MD5 digest class.
     * @return <code>MD5Digest</code> instance, or null on failure;
     */
    public static MD5Digest createDigest() {
    	MD5Digest digest = null;

        try {
        	digest = (MD5Digest)digestClass.newInstance();
        }
        catch (InstantiationException e) {
            _logger.error("digest creation error.", e);
        }
        catch (IllegalAccessException e) {
            _logger.error("digest creation error.", e);
        }

        return digest;
    }

}
