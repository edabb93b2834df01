package com.pelvabex.sugarsync.contentsync;

import app.mobile.sync.FileTransfer;
import app.mobile.sync.TransferListener;

/**
 * Callbacks for transfer changes and for the end of a scan.
 */
public interface ContentItemListener
{
    void onItemAdded(FileTransfer item);
    void onItemRemoved(TransferListener item);
    void onItemUpdated(FileTransfer item);
    void onItemFailed(FileTransfer item);

    void onScanFinished();
}
