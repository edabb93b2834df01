/*
 * Base class for objects whose sync progress is observed. Subclasses report records and counts
 * through the abstract methods and call notifyChange to push each change to the registered
 * SyncStateChangeListeners. Identity is the path of the syncing record, which equals and hashCode
 * both use.
 */
package com.pelvabex.app.sync;

import com.pelvabex.app.recordwrapper.BBRecord;

import java.util.Vector;

public abstract  class SyncEntity {

    private Vector listeners = new Vector();

    protected SyncEntity() {

    }

    /**
     * Adds a listener that will be informed of SyncState changes
     * @param changeListener
     */
    public synchronized void addChangeListener(SyncStateChangeListener changeListener) {
        // Duplicates are ignored, so a listener added twice is still notified once per change.
        if (listeners.indexOf(changeListener) == -1) {
            listeners.addElement(changeListener);
        }
    }

    public synchronized void removeChangeListener(SyncStateChangeListener changeListener) {
        listeners.removeElement(changeListener);
    }

    public void reset() {
    }

    /**
     * Entities with syncing records are equal when their paths match. With no syncing record, only
     * the same instance is equal, and an entity with a record never equals one without.
     */
    public boolean equals(Object that) {
        if (that instanceof SyncEntity) {
            SyncEntity se = (SyncEntity)that;
            BBRecord thisSr = getSyncingRecord();
            BBRecord thatSr = se.getSyncingRecord();
            if (thisSr == null) {
                return this == that;
            } else if (thatSr == null) {
                return false;
            } else {
                return thisSr.getPath().equals(thatSr.getPath());
            }
        } else {
            return false;
        }
    }

    /**
     * Falls back to the identity hash when there is no syncing record, matching the instance
     * comparison in equals.
     */
    public int hashCode() {
        BBRecord sr = getSyncingRecord();
        return sr != null ? sr.getPath().hashCode() : super.hashCode();
    }

    protected synchronized void notifyChange() {
        for (int i = 0; i < listeners.size(); i++) {
            ((SyncStateChangeListener)listeners.elementAt(i)).onSyncStateChanged(this);
        }
    }

    public abstract BBRecord getSyncingRecord();
    public abstract Vector getSyncedFiles();
    public abstract Vector getFailedFiles();
    public abstract int getSyncedCount();
    public abstract int getTotalCount();
    public abstract boolean isSyncComplete();
}
