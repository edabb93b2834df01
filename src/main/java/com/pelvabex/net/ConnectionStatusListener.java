/*
 * Callback contract for authentication results and connect failures; ConnectionManager implements
 * it and relays results to a registered listener.
 */
package com.pelvabex.net;

import com.pelvabex.record.Record;

import java.io.IOException;

public interface ConnectionStatusListener
{
    void authFailure(Connection con, long errorCode);
    void authSuccess(Connection con, Record response);
    void connectFailed(Connection con, IOException e, boolean invalidServerState);
}
