/*
 * Forwards SyncController unavailability notices to the inherited notifyUpdate of UiNotifier,
 * which receives the callback at construction.
 */
package com.pelvabex.sugarsync.elementhandler;

import com.pelvabex.app.android.sync.SyncController;

class SyncWaitNotifier extends UiNotifier implements SyncController.UnavailableListener{


    public SyncWaitNotifier(Runnable callback)
    {
        super(callback);
    }

    @Override
    public void onUnavailable()
    {
        notifyUpdate();
    }
}
