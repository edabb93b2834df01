/*
 * Callbacks tied to a content item's transfer: removal, progress and updates, an observer hook and
 * a pending-sync trigger.
 */
package com.pelvabex.sugarsync.contentsync;

import app.mobile.sync.FileTransfer;
import app.mobile.sync.TransferListener;

public interface ContentItemListener
{
    void onRemoved(FileTransfer item);
    void setObserver(TransferListener item);
    void onProgress(FileTransfer item);
    void onUpdated(FileTransfer item);

    void syncPending();
}
