package com.pelvabex.app.sync;

/**
 * A callback registered with SyncEntity objects to notify an application of state changes
 * related to entity syncing.
 */
public interface SyncStateChangeListener{
    /**
     * Called on the thread that triggered notifyChange, while the entity is locked.
     */
    void onSyncStateChanged(SyncEntity source);
}
