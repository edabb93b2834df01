/*
 * Contract for platform services used across the framework: storage folders, connection scheme and
 * parameters, Base64 coding, throwable formatting, deferred execution and small string helpers.
 * AndroidPlatformUtil implements it, and PlatformUtilFactory holds the active instance.
 */
package com.pelvabex.framework;

import java.io.IOException;

public interface PlatformUtil {

    public String getUserAgentString();

    public String getRootFolder();

    public String getSugarSyncHomeFolder();
    
    public String getFileCacheRootFolder();

    public String getConnectionScheme();

    public String getConnectionParams(int nextId);

    public String getLogStringForThrowable(Throwable t);

    public byte[] decodeBase64String(String s) throws IOException;

    public byte[] decodeBase64(byte[] bytes) throws IOException;

    public String encodeAsBase64String(byte[] b) throws IOException;

    public void invokeLater(Runnable runnable, long delay);

    public boolean isCharacterLetter(char c);

    public boolean validateCharactersInEmailString(String s);

    public String replaceInString(String str, String oldStr, String newStr);

    public String getVersionString();
}
