package com.pelvabex.sugarsync.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import b.h.a.d_2;
import b.h.a.e_2;
import b.h.a.i;
import b.h.a.m;
import b.h.a.p;

import c.b.a.l.SyncListener;
import c.b.a.l.SyncRegistry;
import c.b.a.l.SyncState;
import c.b.a.l.TransferItem;
import c.b.c.Logger;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.contentsync.FileUploadRequest;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FileTransferElementView;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.SyncBaseFragment;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Transfer status screen with an uploads tab (index 0) and a downloads tab (index 1). The tab
 * header and the pager are kept in step in both directions, and the lists come from one retained
 * listener fragment.
 */
public class FileTransferTabsFragment extends SyncBaseFragment
        implements ImageUtil.TabListener, ViewPager.j {

    private int selectedTab;
    private ImageUtil.TabHeader tabHeader;
    private ViewPager tabPager;

    /**
     * Drops finished and reset items from both lists. The listener fragment is created on demand
     * here if it is not already attached.
     */
    private void clearCompleted() {
        FileTransferListenerFragment listenerFragment = FileTransferListenerFragment.get(h0());
        listenerFragment.clearAdapters();
    }

    private void setupViews(View v) {
        ViewGroup content = (ViewGroup)v.findViewById(R.id.content);
        int[] labels = { R.string.uploads, R.string.downloads };
        tabHeader = ImageUtil.createTabHeader(labels, selectedTab);
        tabHeader.setListener(this);
        content.addView(tabHeader.getView());

        // Both touch handlers return false, so the pager cannot be swiped. Pages change only
        // through the tab header via onTabSelected.
        tabPager = new ViewPager(i0()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        tabPager.setId(R.id.intro_pager);

        // The pages are child fragments created by TransferTabsPagerAdapter. Page index equals the
        // tab type passed to FileTransferListFragment.
        TransferTabsPagerAdapter adapter = new TransferTabsPagerAdapter(h0());
        tabPager.setAdapter(adapter);
        tabPager.setCurrentItem(selectedTab);
        tabPager.setOnPageChangeListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        tabPager.setLayoutParams(lp);
        content.addView(tabPager);
    }

    /**
     * Picks the starting tab from the queues. Tab 0 was already chosen in setupViews, so only tab
     * 1 needs an explicit reason. When there are no arguments, transferContent is treated as true.
     */
    private void selectInitialTab() {
        Bundle args = g0();
        boolean transferContent = true;
        if (args != null)
            transferContent = args.getBoolean("com.sugarsync.sugarsync.intentparams.transfer_content");

        SyncRegistry registry = SyncRegistry.getInstance();
        if (!transferContent) {
            // if anything other than a file upload request is queued, select the uploads tab.
            Vector<TransferItem> uploads = registry.getUploads();
            // Any queued upload that is not a FileUploadRequest wins over the downloads. Returning
            // early stops the downloads check from overriding that choice.
            for (int i = 0; i < uploads.size(); ++i) {
                TransferItem upload = uploads.get(i);
                if (!(upload instanceof FileUploadRequest)) {
                    tabHeader.selectTab(0);
                    return;
                }
            }

            // otherwise show the downloads tab if anything is queued there
            if (registry.getDownloads().size() > 0)
                tabHeader.selectTab(1);
        }
        else {
            // need to select the first tab or the other tab if there are thing in queues
            if (registry.getUploads().size() > 0)
                tabHeader.selectTab(0);
            else if (registry.getDownloads().size() > 0)
                tabHeader.selectTab(1);
        }
    }

    public static void show2(e_2 activity, Bundle args) {
        ViewStacks.NativeFragmentEntry entry = new ViewStacks.NativeFragmentEntry(
                FileTransferTabsFragment.class,
                activity.getString(R.string.FileTransferStatus_title));
        if (args != null)
            entry.getArguments().putAll(args);

        // Stack key 12 groups this entry in ViewStacks. The meaning of the key is defined by
        // ViewStacks.
        entry.setStackKey(12);
        entry.launch(activity);
    }

    /**
     * For an auto-sync launch with both queues already empty, hands off to the sync results screen
     * and closes this host. Returns true only when that hand-off happened, so the caller skips
     * building the views.
     */
    private boolean handleAutoSyncResults() {
        Bundle bundle = g0();
        boolean auto = bundle != null &&
                bundle.getBoolean("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false);

        SyncRegistry registry = SyncRegistry.getInstance();
        if (auto && registry.getDownloads().isEmpty() && registry.getUploads().isEmpty()) {
            Intent intent = new Intent("com.sugarsync.sugarsync.SHOW_SYNC_RESULTS");
            // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists. No new
            // results intent is ever created here.
            PendingIntent pending = PendingIntent.getActivity(b0(), 0,intent, PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                try {
                    pending.send();
                } catch (PendingIntent.CanceledException ex) {
                    Logger.getInstance().error("FileTransferTab: failed to show sync results - intent cancelled", ex);
                }

                // The host is dismissed even when send() was cancelled, because a matching intent
                // did exist.
                ViewStacks.dismissFragmentHost(b0());
                return true;
            } else
                Logger.getInstance().warn("FileTransferTab: no sync results intent found");
        }

        return false;
    }

    @Override
    public void onTabAction(int id) {
        // Action ids match those added in onSelected: 1 is clear completed, 2 is stop auto-sync
        // and close.
        switch (id) {
            case 1:
                clearCompleted();
                break;
            case 2:
                ServiceLauncher.sendCommand(b0(), "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC");
                ViewStacks.dismissFragmentHost(b0());
                break;
        }
    }

    @Override
    public View Z0(LayoutInflater li, ViewGroup viewGroup, Bundle savedInstanceState) {
        return li.inflate(R.layout.file_transfer_tabs, viewGroup, false);
    }

    @Override
    public void onTabSelected(int index) {
        // The guard avoids re-entering the pager when the header reports a tab the pager already
        // shows, for example after v() forwards a page change back to the header.
        if (selectedTab != index) {
            selectedTab = index;
            tabPager.K(index, false);
        }
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // Removes the retained listener so it stops receiving registry callbacks once this content
        // is dismissed.
        FileTransferListenerFragment.remove(h0());
    }

    @Override
    public void t1(View view, Bundle savedInstanceState) {
        super.t1(view, savedInstanceState);

        // selectedTab is reset on every view creation, so any earlier choice is not restored.
        selectedTab = 0;
        if (handleAutoSyncResults())
            return;

        // Attaches the listener fragment before the pages are built. Their Z0 looks it up through
        // the parent manager and expects it to be there.
        FileTransferListenerFragment.get(h0());
        setupViews(view);
        selectInitialTab();
    }

    /**
     * Called to create the bottom menu for the header view.
     */
    @Override
    public void onSelected(BottomMenu buttonBar) {
        // Ids 1 and 2 must stay in step with onTabAction.
        buttonBar.addItem(1, R.string.menu_clear_completed_items,
                android.R.drawable.ic_menu_delete);

        Bundle args = g0();
        boolean autoSync = args != null
                && args.getBoolean("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false);
        if (autoSync)
            buttonBar.addItem(2, R.string.menu_stop_sync,
                    android.R.drawable.ic_menu_close_clear_cancel);

    }

    @Override
    public void p(int arg0) {
    }

    @Override
    public void h(int arg0, float arg1, int arg2) {
    }

    /**
     * Called when the pager page changes. It records the index and mirrors it onto the header.
     */
    @Override
    public void v(int index) {
        selectedTab = index;
        tabHeader.selectTab(index);
    }

    /**
     * Headless fragment kept across configuration changes by f2(true). It owns the two list
     * adapters and the registry subscription, so transfer state survives rotation. It is found by
     * a fixed tag.
     */
    public static class FileTransferListenerFragment extends d_2 implements SyncListener {

        /**
         * Returns the existing instance by tag, or adds a new one. The commit is not immediate, so
         * a second call before it runs can add a duplicate.
         */
        public static FileTransferListenerFragment get(i fragmentManager) {
            FileTransferListenerFragment ret = (FileTransferListenerFragment)
                    fragmentManager.c("FileTransferListenerFragment");
            if (ret != null)
                return ret;

            ret = new FileTransferListenerFragment();
            p trans = fragmentManager.a();
            trans.d(ret, "FileTransferListenerFragment");
            trans.f();
            return ret;
        }

        public static void remove(i fragmentManager) {
            d_2 ret = fragmentManager.c("FileTransferListenerFragment");
            if (ret != null) {
                p trans = fragmentManager.a();
                trans.k(ret);
                trans.g();
            }
        }

        private TransferListAdapter uploadAdapter;
        private TransferListAdapter downloadAdapter;

        /**
         * Items with any other direction get null, and every caller skips them.
         */
        private TransferListAdapter adapterFor(TransferItem trans) {
            switch (trans.getDirection()) {
                case DOWNLOAD:
                    return downloadAdapter;

                case UPLOAD:
                    return uploadAdapter;
            }

            return null;
        }

        private void loadExistingTransfers() {
            SyncRegistry registry = SyncRegistry.getInstance();

            Vector<TransferItem> transfers = registry.getDownloads();
            for (int i = 0; i < transfers.size(); ++i) {
                TransferItem trans = transfers.get(i);
                downloadAdapter.insertSorted(trans);
            }

            transfers = registry.getUploads();
            for (int i = 0; i < transfers.size(); ++i) {
                TransferItem trans = transfers.get(i);
                uploadAdapter.insertSorted(trans);
            }
        }

        @Override
        public void V0(Bundle savedInstanceState) {
            super.V0(savedInstanceState);

            // The adapters must exist before loadExistingTransfers and before any callback can
            // run.
            uploadAdapter = new TransferListAdapter();
            downloadAdapter = new TransferListAdapter();

            f2(true);

            SyncRegistry registry = SyncRegistry.getInstance();
            registry.addListener(this);

            loadExistingTransfers();
        }

        @Override
        public void onTransferReset(final TransferItem trans) {
            // Registry callbacks may arrive off the main thread. The adapters are only touched on
            // the main thread.
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(trans);
                    if (adapter != null)
                        adapter.resetTransfer(trans);
                }
            });

        }

        /**
         * Unsubscribing here pairs with addListener in V0, so the registry does not keep a
         * destroyed fragment.
         */
        @Override
        public void a1() {
            SyncRegistry registry = SyncRegistry.getInstance();
            registry.removeListener(this);
            super.a1();
        }

        @Override
        public void onTransferProgress(final TransferItem trans) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(trans);
                    if (adapter != null)
                        adapter.updateProgress(trans, trans.getProgress());
                }
            });
        }

        @Override
        public void onTransferUpdated(final TransferItem trans) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(trans);
                    if (adapter != null)
                        adapter.updateTransfer(trans);
                }
            });
        }

        @Override
        public void onTransferChanged(final TransferItem transItem) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(transItem);
                    if (adapter != null) {
                        // The existing list entry is kept and updated from the incoming item.
                        // replaceItem then re-sorts it, because its state may have changed.
                        int index = adapter.indexOfItem(transItem);
                        if (index == -1) {
                            adapter.insertSorted(transItem);
                        } else {
                            TransferItem item = (TransferItem)adapter.getItem(index);
                            item.setCompleted(transItem.isCompleted());
                            item.setError(transItem.getError());
                            item.setProgress(transItem.getProgress());
                            adapter.replaceItem(index, item);
                        }

                        adapter.notifyDataSetChanged();
                    }

                }
            });
        }

        public void clearAdapters() {
            uploadAdapter.removeCanceled();
            downloadAdapter.removeCanceled();
        }

        /**
         * The tab type is the page index: 0 is uploads, 1 is downloads, and anything else gives
         * null.
         */
        public BaseAdapter getAdapter(int tabType) {
            if (tabType == 1)
                return downloadAdapter;
            else if (tabType == 0)
                return uploadAdapter;
            else
                return null;
        }

        public void onListsChanged(Vector deletions, Vector additions, Vector updated) {
        }

        public void onMessage(int msgID, String msg) {
        }

        public void onNotice(String msg) {
        }

        public void onSessionEnded(SyncState syncState) {
        }

        public void onSessionStarted(SyncState syncState) {
        }

        public void onStateChanged(SyncState syncState) {
        }

        /**
         * Keeps items ordered by the comparator below. Every state change goes through
         * replaceItem, so the item is re-inserted at its new sorted position.
         */
        private class TransferListAdapter extends BaseAdapter implements Comparator<TransferItem> {
            private ArrayList<TransferItem> items = new ArrayList<TransferItem>();

            private void showToast(String msg) {
                e_2 act = b0();
                if (act != null) {
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * Walks backwards so removing an item does not shift the indices still to be visited.
             * Items with error 0 and progress -1 (the reset state set by resetTransfer) are
             * removed along with completed ones.
             */
            void removeCanceled() {
                for (int ii = items.size() - 1; ii >= 0; --ii) {
                    TransferItem trans = items.get(ii);
                    if ((trans.getError() == 0 && trans.getProgress() == -1) || trans.isCompleted())
                        items.remove(ii);
                }

                notifyDataSetChanged();
            }

            /**
             * Orders by transfer state first. Within state 3, a higher add order comes first and
             * equal orders never return 0. Other states are ordered by name, ignoring case.
             */
            public int compare(TransferItem object1, TransferItem object2) {
                int state1 = FileTransferElementView.getTransferState(object1);
                int state2 = FileTransferElementView.getTransferState(object2);

                if (state1 != state2)
                    return state1 - state2;

                if (state1 == 3) {
                    // keep pending orders by adding order

                    if (object1.getAddOrder() > object2.getAddOrder())
                        return -1;
                    else
                        return 1;
                }
                else
                    return object1.toString().compareToIgnoreCase(object2.toString());
            }

            int indexOfItem(TransferItem trans) {
                String id = trans.getId();
                for (int ii = 0; ii < items.size(); ++ii) {
                    if (items.get(ii).getId().equals(id))
                        return ii;
                }

                return -1;
            }

            /**
             * binarySearch returns -(insertionPoint + 1) when there is no match. For example, -3
             * becomes -2 and then index 2. A comparator-equal hit is inserted only if its id
             * differs, so the same id is never added twice at that spot.
             */
            void insertSorted(TransferItem trans) {
                int index = Collections.binarySearch(items, trans, this);
                if (index < 0) {
                    index++;
                    index = -index;
                    items.add(index, trans);
                } else if (!items.get(index).getId().equals(trans.getId())) {
                    // not exactly the matching entry
                    items.add(index, trans);
                }
            }

            public void updateTransfer(TransferItem trans) {
                boolean requiresSort = false;
                int index = indexOfItem(trans);
                TransferItem item;
                if (index == -1) {
                    insertSorted(trans);
                    item = trans;
                } else {
                    item = items.get(index);
                    if (item.getError() == 0)
                        requiresSort = true;
                }

                // A progress of -1 marks the reset state and is left as it is. Any other value
                // restarts at 0 on an error update.
                if (item.getProgress() != -1)
                    item.setProgress(0);

                // Error 0 means no error and, together with progress -1, marks a reset item. It is
                // forced to 1 so an update never looks reset.
                long error = trans.getError();
                if (error == 0)
                    error = 1;  // avoid NONE error

                item.setError(error);
                if (requiresSort) {
                    replaceItem(index, item);
                }

                notifyDataSetChanged();

                // This error code is the one that gets the cancelled-transfer toast.
                if (error == -11692L) {
                    // show a toast
                    String msg = MessageFormat.format(z0(R.string.FileTransferStatus_toast_canceled),
                            trans.toString());
                    showToast(msg);
                }
            }

            /**
             * Puts the item into the reset state: progress -1 and error 0. It is re-sorted only if
             * that actually changes its values.
             */
            void resetTransfer(TransferItem trans) {
                boolean newItem = false;
                int index = indexOfItem(trans);
                TransferItem item;
                if (index == -1) {
                    insertSorted(trans);
                    item = trans;
                }
                else {
                    item = items.get(index);
                    if (item.getProgress() != -1 || item.getError() != 0)
                        newItem = true;
                }

                item.setProgress(-1);
                item.setError(0);
                if (newItem) {
                    replaceItem(index, item);
                }

                notifyDataSetChanged();
            }

            void updateProgress(TransferItem trans, int percent) {
                boolean requiresSort = false;
                int index = indexOfItem(trans);
                TransferItem item;
                if (index == -1) {
                    insertSorted(trans);
                    item = trans;
                } else {
                    item = items.get(index);
                    // Re-sorts only when progress crosses between zero and non-zero, which is when
                    // the transfer state can change. For example, 0 to 5 re-sorts and 5 to 6 does
                    // not.
                    if (percent > 0 && item.getProgress() == 0 ||
                            percent == 0 && item.getProgress() > 0) {
                        requiresSort = true;
                    }
                }

                if (item.getProgress() != -1)
                    item.setProgress(percent);

                if (requiresSort) {
                    replaceItem(index, item);
                }

                notifyDataSetChanged();
            }

            public int getCount() {
                return items.size();
            }

            public Object getItem(int i) {
                return items.get(i);
            }

            public long getItemId(int i) {
                return 0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                FileTransferElementView element = new FileTransferElementView();
                if (convertView == null) {
                    LayoutInflater li = LayoutInflater.from(parent.getContext());
                    convertView = element.inflate(li, parent);
                } else {
                    element.setItemView(convertView);
                }

                // do banding
                View view = convertView.findViewById(R.id.view_customBackground);
                // Odd rows show the custom background, which gives alternating bands.
                int vis = (position % 2 != 0) ? View.VISIBLE : View.GONE;
                view.setVisibility(vis);


                element.bind(items.get(position));
                return convertView;
            }

            /**
             * The item is removed and re-inserted so it lands in sorted order after its fields
             * have changed.
             */
            void replaceItem(int index, TransferItem trans) {
                items.remove(index);
                insertSorted(trans);
            }
        }
    }

    @Override
    protected String getSessionKey() {
        return "FileTransfer";
    }

    public static class TransferTabsPagerAdapter extends m {

        TransferTabsPagerAdapter(i fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public d_2 s(int index) {
            return FileTransferListFragment.newInstance(index);
        }

        @Override
        public int e() {
            return 2;
        }

    }

    /**
     * One page of the pager. It shows the listener fragment's adapter for its tab type.
     */
    public static class FileTransferListFragment extends d_2 {
        private FileTransferListenerFragment listenerFragment;
        private int tabType;
        private DataSetObserver adapterObserver;

        public static FileTransferListFragment newInstance(int type) {
            FileTransferListFragment frag = new FileTransferListFragment();
            Bundle args = new Bundle();
            args.putInt("argument", type);
            frag.X1(args);

            return frag;
        }

        @Override
        public void V0(Bundle savedInstanceState) {
            super.V0(savedInstanceState);
            tabType = g0().getInt("argument");
            adapterObserver = new DataSetObserver() {
                @Override
                public void onChanged() {

                }
            };
        }

        @Override
        public View Z0(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
            View content = li.inflate(R.layout.filetransfer, container, false);
            // Uses the parent fragment's manager, where the tabs fragment attached the listener.
            listenerFragment = FileTransferListenerFragment.get(n0());
            ListView listView = (ListView)content.findViewById(android.R.id.list);
            TextView emptyView = (TextView)content.findViewById(R.id.emptyView);
            if (tabType == 1)
                emptyView.setText(R.string.FileTransferStatus_empty_downloads);
            else if (tabType == 0)
                emptyView.setText(R.string.FileTransferStatus_empty_uploads);
            listView.setEmptyView(emptyView);
            listView.setAdapter(listenerFragment.getAdapter(tabType));
            listenerFragment.getAdapter(tabType).registerDataSetObserver(adapterObserver);
            listView.setCacheColorHint(0);
            listView.setDividerHeight(0);
            return content;
        }

        @Override
        public void a1() {
            // Pairs with registerDataSetObserver in Z0. The same listener instance must still be
            // held.
            listenerFragment.getAdapter(tabType).unregisterDataSetObserver(adapterObserver);
            super.a1();
        }
    }
}
