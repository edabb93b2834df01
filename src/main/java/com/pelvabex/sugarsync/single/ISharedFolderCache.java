package com.pelvabex.sugarsync.single;

import com.pelvabex.app.handler.QueryResultListener;

/**
 * Cache for storing shared folders info.
 *
 */

public interface ISharedFolderCache {

    /**
     * Register QueryResultListener as shared folder query listener.
     *
     * @param queryResultListener
     */
    void addQueryListener(QueryResultListener queryResultListener);

    /**
     * Remove QueryResultListener from query listeners.
     */
    void removeQueryListener(QueryResultListener listener);

    /**
     * Is share list folder available or no.
     *
     * @param folderPath path to folder.
     * @return
     */
    boolean isFolderAvailable(String folderPath);


}
