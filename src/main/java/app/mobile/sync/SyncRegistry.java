/*
 * Shared registry of SyncState transfers that also tracks FileTransfer items by file name and fans
 * events out to QueueListeners. addTransfer binds the registry as each transfer's listener, so
 * transfers report back through onTransferChanged and the add, update, cancel and remove
 * callbacks. finishTransfer drops a transfer and merges its results; when the last one leaves,
 * listeners get onQueueComplete and the gathered lists and key map are cleared. The started flag
 * follows whether any transfer is running and drives the start and stop broadcasts. The transfers
 * Vector is both the list and the lock for most of this state.
 */
package app.mobile.sync;

import android.content.Intent;

import app.log.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;

import app.config.records.ChangeEvent;
import app.util.VectorUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Central registry of the active transfer queues that forwards their
 * events to the registered queue listeners.
 */
public class SyncRegistry implements TransferListener {

    /**
     * Created lazily by getInstance.
     */
    private static SyncRegistry instance;

    /**
     * True from startQueue until stopQueueIfIdle finds no running transfer. Both of those methods
     * read and write it under the transfers lock.
     */
    private boolean started;

    /**
     * Maps file name to FileTransfer. Filled by onTransferAdded, trimmed on cancel or remove, and
     * emptied when the queue drains. resolveItems reads it.
     */
    private Hashtable transfersByKey = new Hashtable();
    private Vector transfers = new Vector();
    private ServiceRegistry service;
    /**
     * These three lists gather results across finished transfers. onQueueComplete receives these
     * same Vector objects, and they are emptied right after the listeners return.
     */
    private Vector failedItems = new Vector();
    private Vector downloadedItems = new Vector();
    private Vector uploadedItems = new Vector();
    /**
     * Holds no duplicates, because addListener checks for the listener first.
     */
    private Vector listeners = new Vector();

    private SyncRegistry() {
        service = ServiceRegistry.getInstance();
    }

    private interface ListenerAction {
        void invoke(QueueListener l);
    }

    /**
     * Sets a crash-report key, then either starts the transfer service with the start intent or
     * forwards the same action string to it.
     */
    private void broadcastTransferState(boolean isSyncInProgress) {
        FirebaseCrashlytics.getInstance().setCustomKey("transfers_in_progress", isSyncInProgress);
        if (isSyncInProgress) {
            ServiceLauncher.startServiceIntent(null, new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_START_TRANSFERS"));
        } else {
            ServiceLauncher.forwardMessage("com.sugarsync.sugarsync.service.SUGARSYNC_START_TRANSFERS");
        }
    }

    /**
     * Replaces each item with the registered FileTransfer that has the same file name, so callers
     * get the registry's own instance; items with no match stay as they are. Each item must be a
     * FileTransfer or the cast throws ClassCastException.
     */
    private void resolveItems(final Vector items) {
        for (int i = 0; i < items.size(); i++) {
            FileTransfer transfer = (FileTransfer) items.elementAt(i);
            FileTransfer lookup = (FileTransfer) transfersByKey.get(transfer.getFileName());
            if (lookup != null) {
                items.set(i, lookup);
            }
        }
    }

    public static SyncRegistry getInstance() {
        if (instance == null) {
            instance = new SyncRegistry();
        }
        return instance;
    }

    /**
     * Does nothing unless started. Any running transfer keeps the queue started; the flag flips
     * and the stop broadcasts go out only when none is running.
     */
    private void stopQueueIfIdle() {
        synchronized (transfers) {
            if (started) {
                // need to check all transfers
                Iterator iter = transfers.iterator();
                while (iter.hasNext()) {
                    SyncState synch = (SyncState) iter.next();
                    if (synch.isRunning()) {
                        return;
                    }
                }
                started = false;
                broadcastTransferState(false);
                service.localBroadcast.sendBroadcast(new Intent("DownloadQueueManager.stop_transfes"));
            }
        }
    }

    public void refreshTransfers() {
        synchronized (transfers) {
            for (int i = 0; i < transfers.size(); i++) {
                SyncState transfer = (SyncState) transfers.elementAt(i);
                transfer.isPaused();
            }
        }
    }

    /**
     * Transfers not in the list are ignored, so a second call for the same transfer does nothing.
     * prepare() runs before any result getter is read.
     */
    public void finishTransfer(SyncState transfer) {
        if (transfers.contains(transfer) == false) {
            return;
        }
        transfer.prepare();
        // When isComplete() is false, the transfer's item lists are merged into the registry
        // totals. When it is true and the transfer has a remote item, its results are only logged.
        if (transfer.isComplete() == false) {
            VectorUtils.addAll(failedItems, transfer.getFailedItems());
            VectorUtils.addAll(downloadedItems, transfer.getDownloadedItems());
            VectorUtils.addAll(uploadedItems, transfer.getUploadedItems());
        } else if (transfer.getRemoteItem() != null) {
            Logger logger = Logger.getInstance();
            logger.info("AUTOSYNC: complete for " + transfer.getRemoteItem().toString());
            Vector dl = transfer.getDownloadedItems();
            if (dl.size() > 0)
                logger.info("AUTOSYNC: downloaded " + dl);
            Vector ul = transfer.getUploadedItems();
            if (ul.size() > 0)
                logger.info("AUTOSYNC: uploaded " + ul);
            Vector fail = transfer.getFailedItems();
            if (fail.size() > 0)
                logger.info("AUTOSYNC: failed " + fail);
        }
        synchronized (transfers) {
            // The transfer is removed before onTransferCompleted fires and before the idle check,
            // so neither of them counts it.
            transfers.removeElement(transfer);
        }
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onTransferCompleted(transfer);
            }
        });
        stopQueueIfIdle();
        // Example: with two transfers queued, the first finishTransfer leaves one, so nothing else
        // happens; the second leaves zero, so onQueueComplete fires with both transfers' merged
        // lists and then everything is reset.
        if (transfers.size() == 0) {
            notifyListeners(new ListenerAction() {
                public void invoke(QueueListener l) {
                    l.onQueueComplete(downloadedItems, uploadedItems, failedItems);
                }
            });
            failedItems.removeAllElements();
            downloadedItems.removeAllElements();
            uploadedItems.removeAllElements();
            transfersByKey.clear();
        }
    }

    public void onTransferChanged(SyncState transfer) {
        if (transfer.isRunning()) {
            startQueue();
        } else {
            stopQueueIfIdle();
        }
    }

    /**
     * Listeners are copied under the lock and called outside it, so a listener can add or remove
     * itself during a callback without disturbing the loop.
     */
    private void notifyListeners(ListenerAction action) {
        Object[] eventListeners = null;
        int count = 0;
        synchronized (listeners) {
            count = listeners.size();
            eventListeners = new Object[count];
            listeners.copyInto(eventListeners);
        }
        for (int i = 0; i < count; i++) {
            QueueListener l = (QueueListener) eventListeners[i];
            action.invoke(l);
        }
    }

    private void startQueue() {
        synchronized (transfers) {
            // Despite its name, this is true when the queue was not started yet. The local start
            // broadcast goes out only on that stopped-to-started change, while
            // broadcastTransferState runs on every call.
            boolean wasStarted = started == false;
            started = true;
            broadcastTransferState(true);
            if (wasStarted) {
                service.localBroadcast.sendBroadcast(new Intent("DownloadQueueManager.start_transfers"));
            }
        }
    }

    public void notifyError(final int code, final String message) {
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onQueueError(code, message);
            }
        });
    }

    public void addListener(QueueListener l) {
        if (listeners.contains(l) == false) {
            listeners.addElement(l);
        }
    }

    public void pauseTransfers(boolean pause) {
        Vector list = new Vector();
        VectorUtils.addAll(list, transfers);
        for (int i = 0; i < list.size(); i++) {
            SyncState transfer = (SyncState) list.elementAt(i);
            if (transfer.isComplete()) {
                transfer.setPaused(pause);
            }
        }
    }

    /**
     * Walks a snapshot, so transfers that report back during setPaused can change the list without
     * upsetting the loop.
     */
    public void setAllPaused(boolean pause) {
        Vector list = new Vector();
        VectorUtils.addAll(list, transfers);
        for (int i = 0; i < list.size(); i++) {
            SyncState transfer = (SyncState) list.elementAt(i);
            transfer.setPaused(pause);
        }
    }

    public void removeListener(QueueListener l) {
        listeners.removeElement(l);
    }

    /**
     * The match is by the remote item's path; nothing happens if no transfer matches.
     */
    public void setPausedFor(ChangeEvent forItem, boolean pause) {
        SyncState synch = findTransferByItem(forItem);
        if (synch != null) {
            synch.setPaused(pause);
        }
    }

    public boolean isEmpty() {
        return transfers.size() == 0;
    }

    public void onTransferAdded(FileTransfer transfer) {
        transfersByKey.put(transfer.getFileName(), transfer);
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onTransferAdded(transfer);
            }
        });
    }

    public void onTransferUpdated(FileTransfer transfer) {
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onTransferUpdated(transfer);
            }
        });
    }

    /**
     * This method and onTransferRemoved lock the registry object itself, not the transfers list.
     * Status -1 is set before listeners are told.
     */
    public synchronized void onTransferCancelled(final FileTransfer transfer) {
        transfersByKey.remove(transfer.getFileName());
        transfer.setStatus(-1);
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onTransferCancelled(transfer);
            }
        });
    }

    public synchronized void onTransferRemoved(final FileTransfer transfer) {
        transfersByKey.remove(transfer.getFileName());
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onTransferRemoved(transfer);
            }
        });
    }

    public SyncState findTransferByItem(ChangeEvent item) {
        return findTransfer(item.getPath(), true);
    }

    public SyncState findTransferByKey(String key) {
        return findTransfer(key, false);
    }

    /**
     * Returns the first transfer whose remote item path (isRemote true) or key (false) equals key.
     * Transfers with a null path or key are skipped, and a null key never matches. Example:
     * findTransferByKey("a") returns the first transfer whose getKey() is "a".
     */
    public SyncState findTransfer(String key, boolean isRemote) {
        synchronized (transfers) {
            for (int i = 0; i < transfers.size(); i++) {
                SyncState transfer = (SyncState) transfers.elementAt(i);
                String check = null;
                if (isRemote) {
                    ChangeEvent item = transfer.getRemoteItem();
                    if (item != null) {
                        check = item.getPath();
                    }
                } else {
                    check = transfer.getKey();
                }
                if (check != null) {
                    if (check.equals(key)) {
                        return transfer;
                    }
                }
            }
        }
        return null;
    }

    public void notifyMessage(final String message) {
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onQueueMessage(message);
            }
        });
    }

    /**
     * Joins every transfer's queued items in list order, then swaps in the registered FileTransfer
     * instances.
     */
    public synchronized Vector getQueuedItems() {
        Vector items = new Vector();
        for (int i = 0; i < transfers.size(); i++) {
            SyncState transfer = (SyncState) transfers.elementAt(i);
            VectorUtils.addAll(items, transfer.getQueuedItems());
        }
        resolveItems(items);
        return items;
    }

    /**
     * Same as getQueuedItems, but collects each transfer's active items.
     */
    public synchronized Vector getActiveItems() {
        Vector items = new Vector();
        for (int i = 0; i < transfers.size(); i++) {
            SyncState transfer = (SyncState) transfers.elementAt(i);
            VectorUtils.addAll(items, transfer.getActiveItems());
        }
        resolveItems(items);
        return items;
    }

    /**
     * A transfer that is already listed is ignored. bindQueue runs after the transfer is added, so
     * any event it sends back finds the transfer already listed.
     */
    public void addTransfer(final SyncState transfer) {
        if (transfers.contains(transfer)) {
            return;
        }
        synchronized (transfers) {
            transfers.addElement(transfer);
        }
        transfer.bindQueue(this);
        notifyListeners(new ListenerAction() {
            public void invoke(QueueListener l) {
                l.onTransferQueued(transfer);
            }
        });
        if (transfer.isRunning()) {
            startQueue();
        }
    }

    /**
     * The visitor runs while the transfers lock is held.
     */
    public void forEachTransfer(TransferVisitor visitor) {
        synchronized (transfers) {
            for (int i = 0; i < transfers.size(); i++) {
                SyncState transfer = (SyncState) transfers.get(i);
                visitor.visit(transfer);
            }
        }
    }

    /**
     * Locks the registry object, not the transfers list that startQueue and stopQueueIfIdle use.
     */
    public synchronized boolean isStarted() {
        return started;
    }

    public void completeAll() {
        // finishTransfer removes from transfers, so walk a copy
        Vector list = new Vector();
        VectorUtils.addAll(list, transfers);
        for (int i = 0; i < list.size(); i++) {
            SyncState transfer = (SyncState) list.elementAt(i);
            // When the last transfer is finished, this call also fires onQueueComplete.
            finishTransfer(transfer);
        }
    }

    public static interface TransferVisitor {

        void visit(SyncState transfer);

    }

}
