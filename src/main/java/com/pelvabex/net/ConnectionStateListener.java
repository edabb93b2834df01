/*
 * Callback interface with a single method, onActivity, which takes no arguments.
 */
package com.pelvabex.net;

public interface ConnectionStateListener
{
    void onActivity();
}
