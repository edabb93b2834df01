/*
 * Keeps a stored set of upload ids (dsids) and a separate in-memory set of ids that are still
 * locked. The stored set is loaded lazily by getTransfers before the first change. Every add or
 * remove writes the whole set back through the subclass hooks, or clears storage once the set is
 * empty. The locked set is never saved, so it starts empty in every process. setInstance must run
 * before getInstance returns anything but null.
 */
package com.pelvabex.app;

import java.util.Vector;

/**
 * Remembers the server files that uploads have created but not yet filled, so the list outlives a
 * restart. A locked transfer is one that an upload is still working on. Subclasses store the list.
 */
public abstract class PendingTransferRegistry {
    /**
     * Null until setInstance runs.
     */
    private static PendingTransferRegistry instance;

    private Vector transfers = null;
    private Vector lockedTransfers = new Vector();

    /**
     * Creates the registry through the class's no-argument constructor. A class that is not a
     * PendingTransferRegistry subclass fails the cast with ClassCastException.
     */
    public static void setInstance(Class registryClass) throws InstantiationException, IllegalAccessException {
        instance = (PendingTransferRegistry) registryClass.newInstance();
    }

    public static PendingTransferRegistry getInstance() {
        return instance;
    }

    /**
     * Both lists skip duplicates, so adding the same dsid twice leaves one copy in each.
     */
    public synchronized void addAndLockTransfer(String dsid) {
        getTransfers();
        if (!transfers.contains(dsid))
            transfers.addElement(dsid);
        if (!lockedTransfers.contains(dsid))
            lockedTransfers.addElement(dsid);
        saveTransfers();
    }

    /**
     * Removing does not unlock: the id stays in lockedTransfers until unlockTransfer runs. An
     * unknown id leaves the list as it was, but storage is still rewritten.
     */
    public synchronized void removeTransfer(String dsid) {
        getTransfers();
        transfers.removeElement(dsid);
        saveTransfers();
    }

    /**
     * Touches only memory, so nothing is written to storage.
     */
    public synchronized void unlockTransfer(String dsid) {
        lockedTransfers.removeElement(dsid);
    }

    /**
     * The stored list is read once, on first use.
     */
    private void getTransfers() {
        if (transfers == null) {
            transfers = new Vector();
            loadTransfers(transfers);
        }
    }

    /**
     * getTransfers must have run first, because transfers stays null until then.
     */
    private void saveTransfers() {
        if (transfers.isEmpty()) {
            clearTransferStorage();
        } else {
            // The subclass receives an array copy rather than the live Vector.
            String[] dsids = new String[transfers.size()];
            transfers.copyInto(dsids);
            writeTransfers(dsids);
        }
    }

    protected abstract boolean writeTransfers(String[] dsids);

    /**
     * Appends the stored ids to outList. Each instance calls it at most once.
     */
    protected abstract boolean loadTransfers(Vector outList);

    protected abstract boolean clearTransferStorage();
}
