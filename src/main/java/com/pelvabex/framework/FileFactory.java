package com.pelvabex.framework;

import com.pelvabex.log.Logger;

/**
 * Holds the reference to the <code>File</code> class
 * which will be instantiated by calling <code>createFile</code>.
 */
public class FileFactory {
    /**
     * The logger is only set by initFileClassName, which must run before createFile is called.
     */
    private static Logger _logger;
    private static Class fileClass;

    public static void initFileClassName(String className) throws ClassNotFoundException {
        fileClass = Class.forName(className);
        _logger = Logger.getInstance();
    }

    /**
     * Create an instance of File wrapper class.
     * @return <code>File</code> wrapper class;
     */
    public static File createFile() {
        File file = null;

        try {
            file = (File)fileClass.newInstance();
        }
        catch (InstantiationException e) {
            _logger.error("File wrapper creation error.", e);
        }
        catch (IllegalAccessException e) {
            _logger.error("File wrapper creation error.", e);
        }

        return file;
    }

}
