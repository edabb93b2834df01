/*
 * Keeps change-event rows sorted by compare and indexed by path, and batches insert, delete,
 * update and swap requests into a queue that is applied on the main thread. Callers enqueue
 * through addItem, removeItem, replaceItem or swapItem. scheduleRefresh then posts one runnable
 * that drains the queue, tells the host and refreshes the view. Each refresh holds off the next
 * one for as long as it took, unless it ran over 300 ms. When a filter is set, items holds the
 * accepted subset and filteredItems holds the full list; setFilter swaps the two.
 */
package com.pelvabex.app.android.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.core.PlatformProvider;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FileVersionRecord;
import app.config.records.VersionRecord;
import app.storage.uri.NameValidator;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MimeTypeResolver;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ListAdapter2
        extends BaseAdapter
        implements Comparator<ChangeEvent>, ItemSource {
    public static interface ItemFilter {
        boolean accept(ChangeEvent item);
    }

    public static interface ItemPredicate {
        boolean test(ChangeEvent item);
    }

    /**
     * Returning false makes the list view ask isEnabled for each row, which is how shared items
     * end up disabled.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The key is the one insertItem stores through keyOf, which is the item's path and not its
     * displayed name.
     */
    public ChangeEvent findItem(String name) {
        return itemsByName.get(name);
    }

    /**
     * Walks the full list while a filter is active, because filteredItems holds every item then.
     * It stops at the first item for which the callback returns false.
     */
    public void forEachUntil(ItemPredicate callback) {
        Vector<ChangeEvent> list = filteredItems != null ? filteredItems : items;
        for (ChangeEvent item : list) {
            if (!callback.test(item)) {
                break;
            }
        }
    }

    public Vector<? extends ChangeEvent> getDisplayItems() {
        return filteredItems != null ? filteredItems : items;
    }

    /**
     * On an empty list this returns a new placeholder VersionRecord instead of failing. Otherwise
     * location must be within range.
     */
    public ChangeEvent getItem(int location) {
        return items.size() == 0 ? new VersionRecord("", true)
                : items.elementAt(location);
    }

    public long getItemId(int location) {
        return 0;
    }

    /**
     * Counts only the rows shown, which is the accepted subset while a filter is set.
     */
    public int getCount() {
        synchronized (items) {
            return items.size();
        }
    }

    public boolean isEnabled(int position) {
        ChangeEvent item = items.get(position);
        return !item.isShared();
    }

    protected ListAdapterObserver host;
    protected Comparator<ChangeEvent> sortOrder;
    protected ItemFilter filter;
    /**
     * Null when no filter is set. With a filter it holds the full sorted list, and items holds the
     * accepted subset.
     */
    protected Vector<ChangeEvent> filteredItems;
    protected Vector<ChangeEvent> items;
    protected Hashtable<String, ChangeEvent> itemsByName;
    /**
     * Holds the queued operations. It is also the lock that guards draining the queue and the
     * refreshPending flag.
     */
    protected final Vector<PendingOp> pendingOps;
    /**
     * Stays true from the moment a refresh is posted until its follow-up delay ends, so only one
     * refresh is in flight at a time.
     */
    protected boolean refreshPending;
    /**
     * Set by pause, and passed to NameValidator when isIgnored checks an item.
     */
    private boolean paused;

    public ListAdapter2(ListAdapterObserver host) {
        this.host = host;
        sortOrder = null;
        filter = null;
        filteredItems = null;
        refreshPending = false;
        items = new Vector<ChangeEvent>();
        pendingOps = new Vector<PendingOp>();
        itemsByName = new Hashtable<String, ChangeEvent>();
    }

    /**
     * Ignored items are dropped before they are queued. The list itself changes only when the
     * queued refresh runs.
     */
    public void addItem(final ChangeEvent item) {
        if (isIgnored(item)) {
            return;
        }
        synchronized (pendingOps) {
            pendingOps.add(new PendingOp(PendingOp.INSERT, item));
        }
        scheduleRefresh();
    }

    /**
     * Queued operations are cleared together with the lists, so none of them can put items back
     * afterwards.
     */
    public void clearAll() {
        synchronized (pendingOps) {
            items.clear();
            if (filteredItems != null) {
                filteredItems.clear();
            }
            pendingOps.clear();
            itemsByName.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * With no sort order, items are compared by name. Binary search in insertItem and sorting in
     * setSortOrder both use this method, so the lists stay in the order the search expects.
     */
    public int compare(ChangeEvent o1, ChangeEvent o2) {
        if (sortOrder == null) {
            return o1.compareByName(o2);
        }
        return sortOrder.compare(o1, o2);
    }

    /**
     * Rows alternate between pinned and unpinned, and the count restarts after each VersionRecord.
     * For example, [A, B, V, C, D] gives A unpinned and B pinned. V sets the counter to 1 and then
     * 2, so C (2) is unpinned and D (3) is pinned.
     */
    public void updateRowStyles() {
        int index = 0;
        for (ChangeEvent item : items) {
            if (item instanceof VersionRecord) {
                index = 1;
            } else {
                item.setPinned(index % 2 != 0);
            }
            index += 1;
        }
    }

    /**
     * This is a linear scan on each item's toString, unlike findItem, which uses the path key.
     */
    public boolean containsName(String targetName) {
        if (targetName == null) {
            return false;
        }
        int compareResult = 0;
        for (ChangeEvent item : items) {
            compareResult = targetName.compareTo(item.toString());
            if (compareResult == 0) {
                return true;
            }
        }
        return false;
    }

    public void detachHost() {
        host = null;
    }

    /**
     * binarySearch returns -(insertion point)-1 for a missing item, so -index-1 gives back the
     * slot; for example, -3 becomes 2. The index passed to onItemInserted is the position in
     * filteredItems when that list exists. Otherwise it is the position in items, or 0 if the item
     * was rejected.
     */
    protected void insertItem(ChangeEvent item, boolean fileter) {
        int index = 0;
        // The filter only decides whether the item shows in items. filteredItems, which is the
        // full list, always receives it.
        if (fileter) {
            index = Collections.binarySearch(items, item, this);
            if (index < 0) {
                index = -index - 1;
            }
            items.insertElementAt(item, index);
        }
        if (filteredItems != null) {
            index = Collections.binarySearch(filteredItems, item, this);
            if (index < 0) {
                index = -index - 1;
            }
            filteredItems.insertElementAt(item, index);
        }
        itemsByName.put(keyOf(item), item);
        onItemInserted(item, fileter, index);
    }

    public String keyOf(ChangeEvent item) {
        return item.getPath();
    }

    public void removeItem(ChangeEvent item) {
        synchronized (pendingOps) {
            pendingOps.add(new PendingOp(PendingOp.DELETE, item));
        }
        scheduleRefresh();
    }

    /**
     * Removes the item from both lists and from the name map. It returns the removed event, or
     * null when nothing has that key.
     */
    protected ChangeEvent removeByName(String itemName) {
        ChangeEvent event = itemsByName.get(itemName);
        if (event != null) {
            items.remove(event);
            if (filteredItems != null) {
                filteredItems.remove(event);
            }
            itemsByName.remove(itemName);
            onItemRemoved(event);
        }
        return event;
    }

    public void replaceItem(ChangeEvent item) {
        if (isIgnored(item)) {
            return;
        }
        synchronized (pendingOps) {
            pendingOps.add(new PendingOp(PendingOp.UPDATE, item));
        }
        scheduleRefresh();
    }

    // Puts the given item in place of an already listed one; unknown items are not added
    public void swapItem(ChangeEvent item) {
        if (isIgnored(item)) {
            return;
        }
        synchronized (pendingOps) {
            pendingOps.add(new PendingOp(PendingOp.SWAP, item));
        }
        scheduleRefresh();
    }

    protected void onItemInserted(ChangeEvent item, boolean filter, int index) {
    }

    protected void onItemRemoved(ChangeEvent item) {
    }

    /**
     * Delegates to NameValidator with the item's getItem value and the paused flag.
     */
    private boolean isIgnored(ChangeEvent item) {
        return NameValidator.hasSubnetAddress(item.getItem(), paused) ? true : false;
    }

    /**
     * Must run while the pendingOps lock is held, which the refresh runnable does. Operations are
     * applied in the order they were queued.
     */
    private void applyPendingOps() {
        Iterator iter = pendingOps.iterator();
        while (iter.hasNext()) {
            PendingOp op = (PendingOp) iter.next();
            if (op.type == PendingOp.UPDATE
                    || op.type == PendingOp.SWAP) {
                // When no item has this key, the op keeps its UPDATE or SWAP type and falls
                // through to the removal branch, which finds nothing.
                ChangeEvent existingItem = removeByName(keyOf(op.item));
                if (existingItem != null) {
                    // UPDATE re-inserts the listed instance, SWAP the new one
                    if (op.type != PendingOp.UPDATE) {
                        existingItem = op.item;
                    }
                    op.item = existingItem;
                    op.type = PendingOp.INSERT;
                }
            }
            if (op.type == PendingOp.INSERT) {
                // The host sees each item before it is inserted.
                if (host != null) {
                    host.onItemAdding(op.item);
                }
                boolean toFilter = filter == null || filter.accept(op.item);
                insertItem(op.item, toFilter);
            } else {
                String key = keyOf(op.item);
                removeByName(key);
            }
        }
        pendingOps.clear();
    }

    /**
     * Posts at most one drain to the main thread at a time. Ops queued while refreshPending is
     * true wait for the delayed check below.
     */
    private void scheduleRefresh() {
        synchronized (pendingOps) {
            if (!refreshPending) {
                refreshPending = true;
                AndroidApp.runOnMainThread(new Runnable() {
                    public void run() {
                        synchronized (pendingOps) {
                            long start = System.currentTimeMillis();
                            applyPendingOps();
                            if (host != null) {
                                host.onDataChanged();
                            }
                            notifyDataSetChanged();
                            long elapsedTime = System.currentTimeMillis()
                                    - start;
                            // If applying took, for example, 450 ms, the flag clears at once. If
                            // it took 120 ms, the flag stays set for another 120 ms.
                            if (elapsedTime > 300) {
                                refreshPending = false;
                            } else {
                                // After the delay, this reschedules only if ops arrived in the
                                // meantime. Without that check, those ops would sit until the next
                                // enqueue.
                                PlatformProvider.getPlatform().postDelayed(
                                        new Runnable() {
                                            public void run() {
                                                synchronized (pendingOps) {
                                                    refreshPending = false;
                                                    if (pendingOps.size() > 0) {
                                                        scheduleRefresh();
                                                    }
                                                }
                                            }
                                        }, elapsedTime);
                            }
                        }
                    }
                });
            }
        }
    }

    public void pause() {
        this.paused = true;
    }


    /**
     * Runs on the main thread so that the list swap cannot race with a queued refresh.
     */
    public void setFilter(final ItemFilter filter) {
        AndroidApp.runOnMainThread(new Runnable() {
            public void run() {
                ListAdapter2.this.filter = filter;
                // Clearing the filter moves the full list back into items.
                if (ListAdapter2.this.filter == null) {
                    if (ListAdapter2.this.filteredItems != null) {
                        ListAdapter2.this.items = ListAdapter2.this.filteredItems;
                    }
                    ListAdapter2.this.filteredItems = null;
                } else {
                    // The first filter moves the full list into filteredItems. Later filters only
                    // rebuild items from it.
                    if (ListAdapter2.this.filteredItems == null) {
                        ListAdapter2.this.filteredItems = ListAdapter2.this.items;
                        ListAdapter2.this.items = new Vector<ChangeEvent>();
                    }
                    ListAdapter2.this.items.clear();
                    Iterator iter = ListAdapter2.this.filteredItems.iterator();
                    while (iter.hasNext()) {
                        ChangeEvent record = (ChangeEvent) iter.next();
                        if (ListAdapter2.this.filter.accept(record)) {
                            ListAdapter2.this.items.add(record);
                        }
                    }
                }
                ListAdapter2.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Re-sorts when the comparator reference changes or reload is true. Both lists must stay
     * sorted for the binary search in insertItem.
     */
    public void setSortOrder(Comparator<ChangeEvent> order, boolean reload) {
        if (sortOrder != order || reload) {
            sortOrder = order;
            Collections.sort(items, this);
            if (filteredItems != null) {
                Collections.sort(filteredItems, this);
            }
            this.notifyDataSetChanged();
        }
    }


        /**
         * Picks FileItem rows whose toString value MimeTypeResolver reports as syncable. It reads
         * items, so a filter narrows the result.
         */
        public Vector<ChangeEvent> getPinnedItems() {
            Vector<ChangeEvent> result = new Vector<ChangeEvent>();
            ChangeEvent item = null;
            int count = items.size();
            for(int i = 0; i < count; i++) {
                item = items.elementAt(i);
                if((item instanceof FileItem)) {
                    if(MimeTypeResolver.getInstance().isSyncable(item.toString())) {
                        result.addElement(item);
                    }
                }
            }
            return result;
        }

        /**
         * Always includes rows with sync enabled or video rows. FileVersionRecord rows are added
         * only when multiVersions is false.
         */
        public Vector<ChangeEvent> getVisibleItems(boolean multiVersions) {
            Vector<ChangeEvent> result = new Vector<ChangeEvent>();
            ChangeEvent item = null;
            int count = items.size();
            for(int i = 0; i < count; i++) {
               item = items.elementAt(i);
               if(item.isSyncEnabled() || item.isVideo()) {
                  result.add(item);
               } else if((!multiVersions) && (item instanceof FileVersionRecord)) {
                  result.add(item);
               }
            }
            return result;
         }



    /**
     * A queued change. applyPendingOps may rewrite an UPDATE or SWAP op into an INSERT that
     * carries the item to re-insert.
     */
    static class PendingOp {
        public static final int INSERT = 0;
        public static final int DELETE = 1;
        public static final int UPDATE = 2;
        public static final int SWAP = 3;
        public ChangeEvent item;
        public int type;

        public PendingOp(int eventType, ChangeEvent input) {
            this.type = eventType;
            this.item = input;
        }
    }

    /**
     * Once detachHost has run, plain empty views are returned instead of host rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(host != null) {
            return host.createView(position, convertView, parent);
        }
        return new View(AndroidApp.getContext());
    }


}
