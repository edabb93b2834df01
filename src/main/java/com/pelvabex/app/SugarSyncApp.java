/*
 * Gives shared code the platform's MD5 and extension helpers and the raw network configuration
 * bytes.
 */
package com.pelvabex.app;

/**
 * The running application as the platform-neutral code sees it.
 */
public interface SugarSyncApp {
    MD5Util getMD5Util();

    ExtensionUtil getExtensionUtil();

    byte[] getNetConfiguration();
}
