/*
 * Tracks, across nested begin and end calls, which menu items appear among the loaded children at
 * every open level. Each begin loads the children of an item id through the owner, counts every
 * enabled one in a per-item ReferenceCount and raises depth; end reloads the children and undoes
 * the counts, and leaving the outermost level clears everything. getActiveNodes returns the items
 * counted at every open level that pass the flag rule. After suspend, begin and end only move
 * depth.
 */
package com.pelvabex.sugarsync.handlers;

import com.pelvabex.sugarsync.MenuItem2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

class ReferenceTracker {

    /**
     * Per-item tally kept in counters; its methods are synchronized so reads and updates of the
     * two fields stay consistent.
     */
    private static class ReferenceCount {
        // how many times the item was counted
        private int count = 0;

        // how many of those counts had the flag 8 set
        private int flaggedCount = 0;

        ReferenceCount() {
        }

        final synchronized void decrement(boolean parent) {
            --count;
            if (parent) {
                --flaggedCount;
            }
        }

        public final synchronized int getCount() {
            return count;
        }

        final synchronized void increment(boolean parent) {
            ++count;
            if (parent) {
                ++flaggedCount;
            }
        }

        /**
         * True when no count carried flag 8, or when the only count did; an item counted twice
         * with one flagged count is not idle.
         */
        final synchronized boolean isIdle() {
            return (flaggedCount == 0)
              || (flaggedCount == 1 && count == 1);
        }
    }

    private boolean suspended;
    /**
     * Number of begin calls not yet matched by end; getActiveNodes compares each count with it.
     */
    private int depth = 0;
    private Hashtable<MenuItem2, ReferenceCount> counters = new Hashtable<MenuItem2, ReferenceCount>();
    private com.pelvabex.sugarsync.MenuItem2.MenuCallbacks owner;

    ReferenceTracker(com.pelvabex.sugarsync.MenuItem2.MenuCallbacks owner) {
        this.owner = owner;
        suspended = false;
    }

    /**
     * Only enabled items are counted, each under its own key, and depth rises even when the list
     * is empty.
     */
    private void enter(ArrayList<MenuItem2> nodes) {
        MenuItem2.filterByFlags(nodes, 1);
        ReferenceCount cnt;
        for (MenuItem2 item:nodes) {
            if (item.isEnabled()) {
                cnt = counters.get(item);
                if (cnt == null) {
                    cnt = new ReferenceCount();
                    counters.put(item, cnt);
                }
                cnt.increment((item.getFlags() & 8) == 8);
            }
        }
        ++depth;
    }

    private void leave(ArrayList<MenuItem2> nodes) {
        --depth;
        // Leaving the outermost level drops all counters at once instead of decrementing them.
        if (depth == 0) {
            counters.clear();
        }
        else {
            ReferenceCount cnt;
            for (MenuItem2 item:nodes) {
                if (item.isEnabled()) {
                    cnt = counters.get(item);
                    if (cnt != null) {
                        cnt.decrement((item.getFlags() & 8) == 8);
                    }
                }
            }
        }
    }

    ArrayList<MenuItem2> getActiveNodes() {
        ArrayList<MenuItem2> result = new ArrayList<MenuItem2>();
        ReferenceCount cnt;
        for (Enumeration<MenuItem2> keys = counters.keys(); keys.hasMoreElements();) {
            MenuItem2 item = keys.nextElement();
            cnt = counters.get(item);
            if (cnt != null) {
                // At depth 2, an item counted twice with no flag is returned, one counted only
                // once is not, and one counted twice with a flagged count is not.
                if (cnt.isIdle() && cnt.getCount() == depth) {
                    result.add(item);
                }
            }
        } 
        // Sorting relies on the natural order of MenuItem2.
        Collections.sort(result);
        return result;
    }

    int getDepth() {
        return depth;
    }

    void begin(String itemId) {
        if (suspended) {
            // While suspended, depth moves without counting, so items counted earlier no longer
            // match depth and drop out of getActiveNodes.
            ++depth;
            return;
        }
        enter(owner.loadChildren(itemId));
    }

    void suspend() {
        suspended = true;
    }

    void end(String itemId) {
        if (suspended) {
            --depth;
        }
        else {
            leave(owner.loadChildren(itemId));
        }
    }

}
