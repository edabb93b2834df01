/*
 * Callbacks for connection progress: connecting, connected, an authentication failure with its
 * error code, and a general connection failure.
 */
package com.pelvabex.sugarsync.service;

public interface IConnectionListener {
    
    void connecting();
    void connected();
    void authFailed(long errCode);
    void connectionFailed();
}
