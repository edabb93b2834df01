/*
 * Shows active and queued file transfers in two tabs, with uploads at index 0 and downloads at
 * index 1. When opened for auto sync with nothing in either direction, onViewCreated hands off to
 * a pending sync-results intent, closes the host and builds nothing. Otherwise it attaches a
 * retained headless listener fragment, which subscribes to SyncRegistry and keeps one sorted
 * adapter per direction, then builds a tab header and a pager whose two page fragments bind
 * ListViews to those adapters. Registry callbacks are posted to the main thread before they touch
 * an adapter, and selectedTab keeps the header and pager on the same page.
 */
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import app.log.Logger;
import app.mobile.sync.FileTransfer;
import app.mobile.sync.QueueListener;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.contentsync.FileUploadRequest;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FileTransferElementView;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.SyncBaseFragment;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class FileTransferTabsFragment extends SyncBaseFragment
        implements LayoutUtils.TabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Index of the visible tab, 0 for uploads and 1 for downloads, shared by the header and the
     * pager; onViewCreated resets it to 0 before any view is built.
     */
    private int selectedTab;
    private LayoutUtils.TabController tabHeader;
    private ViewPager tabPager;

    /**
     * Bottom action 1: drops every entry that removeCanceled treats as finished from both adapters
     * held by the listener fragment.
     */
    private void clearCompleted() {
        FileTransferListenerFragment listenerFragment = FileTransferListenerFragment.get(getChildFragmentManager());
        listenerFragment.clearAdapters();
    }

    private void setupViews(View v) {
        ViewGroup content = (ViewGroup)v.findViewById(R.id.content);
        int[] labels = { R.string.uploads, R.string.downloads };
        // The order of the labels fixes the tab indices, and getAdapter and
        // FileTransferListFragment use the same indices: 0 uploads, 1 downloads.
        tabHeader = LayoutUtils.createTabController(labels, selectedTab);
        tabHeader.setListener(this);
        content.addView(tabHeader.getTabs());

        // Both touch handlers return false, so the pager cannot be swiped. Pages change only
        // through the tab header via onTabChanged.
        tabPager = new ViewPager(getContext()) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return false;
            }
        };
        // FragmentPagerAdapter adds its page fragments into the pager by the pager's view id, so
        // the pager needs an id before the adapter is set.
        tabPager.setId(R.id.intro_pager);

        // Using the child manager puts the pages in the same manager as the listener fragment, so
        // their getFragmentManager() lookup by tag finds it.
        TransferTabsPagerAdapter adapter = new TransferTabsPagerAdapter(getChildFragmentManager());
        tabPager.setAdapter(adapter);
        tabPager.setCurrentItem(selectedTab);
        // Page changes come back through onPageSelected, which moves the header to match.
        tabPager.setOnPageChangeListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        tabPager.setLayoutParams(lp);
        content.addView(tabPager);
    }

    /**
     * Without arguments transferContent defaults to true, but if arguments exist and lack the key,
     * getBoolean gives false. With false, any upload that is not a FileUploadRequest picks tab 0;
     * otherwise a non-empty download list picks tab 1. With true, uploads win over downloads. When
     * every checked list is empty no call is made, and the header keeps the tab it was created
     * with.
     */
    private void selectInitialTab() {
        Bundle args = getArguments();
        boolean transferContent = true;
        if (args != null)
            transferContent = args.getBoolean("com.sugarsync.sugarsync.intentparams.transfer_content");

        SyncRegistry registry = SyncRegistry.getInstance();
        if (!transferContent) {
            // if anything other than a file upload request is queued, select the uploads tab.
            Vector<FileTransfer> uploads = transfersOf(FileTransfer.TransferType.UPLOAD);
            for (int i = 0; i < uploads.size(); ++i) {
                FileTransfer upload = uploads.get(i);
                if (!(upload instanceof FileUploadRequest)) {
                    tabHeader.setCurrentTab(0);
                    return;
                }
            }

            // otherwise show the downloads tab if anything is queued there
            if (transfersOf(FileTransfer.TransferType.DOWNLOAD).size() > 0)
                tabHeader.setCurrentTab(1);
        }
        else {
            // need to select the first tab or the other tab if there are thing in queues
            if (transfersOf(FileTransfer.TransferType.UPLOAD).size() > 0)
                tabHeader.setCurrentTab(0);
            else if (transfersOf(FileTransfer.TransferType.DOWNLOAD).size() > 0)
                tabHeader.setCurrentTab(1);
        }
    }

    /**
     * The registry's active and queued transfers of one direction.
     */
    private static Vector<FileTransfer> transfersOf(FileTransfer.TransferType type) {
        // Active items come first, then queued ones, and the filter keeps that order; any item
        // that is not a FileTransfer makes the cast throw ClassCastException.
        SyncRegistry registry = SyncRegistry.getInstance();
        Vector all = registry.getActiveItems();
        all.addAll(registry.getQueuedItems());
        Vector<FileTransfer> result = new Vector<FileTransfer>();
        for (Object item : all) {
            if (((FileTransfer) item).getType() == type)
                result.add((FileTransfer) item);
        }
        return result;
    }

    /**
     * Wraps this class in a fragment entry titled with the transfer status string, copies the
     * caller's arguments into the entry's own (null leaves them as they are), sets stack key 12
     * and launches it.
     */
    public static void show(FragmentActivity activity, Bundle args) {
        ViewStacks.NativeFragmentEntry entry = new ViewStacks.NativeFragmentEntry(
                FileTransferTabsFragment.class,
                activity.getString(R.string.FileTransferStatus_title));
        if (args != null)
            entry.getArguments().putAll(args);

        entry.setStackKey(12);
        entry.launch(activity);
    }

    /**
     * Returns true only when the auto-sync flag is set, both directions are empty and a matching
     * sync-results PendingIntent already exists. In that case the intent is sent and the host is
     * dismissed; a CanceledException is logged and the host is still dismissed. Every other path
     * returns false, and onViewCreated then builds the tabs as usual.
     */
    private boolean handleAutoSyncResults() {
        Bundle bundle = getArguments();
        boolean auto = bundle != null &&
                bundle.getBoolean("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false);

        SyncRegistry registry = SyncRegistry.getInstance();
        if (auto && transfersOf(FileTransfer.TransferType.DOWNLOAD).isEmpty() && transfersOf(FileTransfer.TransferType.UPLOAD).isEmpty()) {
            Intent intent = new Intent("com.sugarsync.sugarsync.SHOW_SYNC_RESULTS");
            // FLAG_NO_CREATE returns an existing matching PendingIntent or null, and never creates
            // one, so null means nothing has registered the results screen.
            PendingIntent pending = PendingIntent.getActivity(getActivity(), 0,intent, PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                try {
                    pending.send();
                } catch (PendingIntent.CanceledException ex) {
                    Logger.getInstance().error("FileTransferTab: failed to show sync results - intent cancelled", ex);
                }

                ViewStacks.dismissFragmentHost(getActivity());
                return true;
            } else
                Logger.getInstance().warn("FileTransferTab: no sync results intent found");
        }

        return false;
    }

    /**
     * Ids must match the actions added in onSelected; id 2 stops auto sync and then closes the
     * host, and unknown ids are ignored.
     */
    @Override
    public void onBottomAction(int id) {
        switch (id) {
            case 1:
                clearCompleted();
                break;
            case 2:
                ServiceLauncher.sendCommand(getActivity(), "com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC");
                ViewStacks.dismissFragmentHost(getActivity());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup viewGroup, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return li.inflate(R.layout.file_transfer_tabs, viewGroup, false);
    }

    @Override
    public void onTabChanged(int index) {
        // The guard avoids re-entering the pager when the header reports a tab the pager already
        // shows, for example after onPageSelected() forwards a page change back to the header.
        if (selectedTab != index) {
            selectedTab = index;
            tabPager.setCurrentItem(index, false);
        }
    }

    @Override
    public void onDataChanged() {
        // Removing the listener fragment destroys it, and its onDestroy then unsubscribes it from
        // the registry; the next get() builds fresh adapters from the registry.
        super.onDataChanged();
        FileTransferListenerFragment.remove(getChildFragmentManager());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selectedTab = 0;
        // Returning here skips the header and pager, so tabHeader and tabPager stay null for this
        // view.
        if (handleAutoSyncResults())
            return;

        // Attaches the listener fragment before the pages are built. Their onCreateView looks it up through
        // the parent manager and expects it to be there.
        FileTransferListenerFragment.get(getChildFragmentManager());
        setupViews(view);
        // Must come after setupViews because it selects through tabHeader.
        selectInitialTab();
    }

    /**
     * Called to create the bottom menu for the header view.
     */
    @Override
    public void onSelected(BottomMenu buttonBar) {
        // Ids 1 and 2 must stay in step with onBottomAction.
        buttonBar.addAction(1, R.string.menu_clear_completed_items,
                android.R.drawable.ic_menu_delete);

        // Action 2 appears only when the arguments carry a true auto-sync flag; missing arguments
        // or a missing key both count as false.
        Bundle args = getArguments();
        boolean autoSync = args != null
                && args.getBoolean("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false);
        if (autoSync)
            buttonBar.addAction(2, R.string.menu_stop_sync,
                    android.R.drawable.ic_menu_close_clear_cancel);

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // selectedTab is stored before the header moves, so if the header reports the change back,
        // onTabChanged finds the same index and does nothing.
        selectedTab = index;
        tabHeader.setCurrentTab(index);
    }

    /**
     * Headless fragment kept across configuration changes by setRetainInstance(true). It owns the two list
     * adapters and the registry subscription, so transfer state survives rotation. It is found by
     * a fixed tag.
     */
    public static class FileTransferListenerFragment extends Fragment implements QueueListener {

        /**
         * Returns the tagged instance if the manager already holds one. Otherwise it creates one,
         * schedules its add with commit() and returns it; its adapters are only built in onCreate,
         * once that transaction runs.
         */
        public static FileTransferListenerFragment get(FragmentManager fragmentManager) {
            FileTransferListenerFragment ret = (FileTransferListenerFragment)
                    fragmentManager.findFragmentByTag("FileTransferListenerFragment");
            if (ret != null)
                return ret;

            ret = new FileTransferListenerFragment();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.add(ret, "FileTransferListenerFragment");
            trans.commit();
            return ret;
        }

        /**
         * Does nothing when no fragment carries the tag; commitAllowingStateLoss lets the removal
         * run even after the host's state has been saved.
         */
        public static void remove(FragmentManager fragmentManager) {
            Fragment ret = fragmentManager.findFragmentByTag("FileTransferListenerFragment");
            if (ret != null) {
                FragmentTransaction trans = fragmentManager.beginTransaction();
                trans.remove(ret);
                trans.commitAllowingStateLoss();
            }
        }

        /**
         * Owned by this retained fragment and shared with the page fragments, which only display
         * them.
         */
        private TransferListAdapter uploadAdapter;
        private TransferListAdapter downloadAdapter;

        /**
         * Any type other than DOWNLOAD or UPLOAD yields null, and every caller skips null.
         */
        private TransferListAdapter adapterFor(FileTransfer trans) {
            switch (trans.getType()) {
                case DOWNLOAD:
                    return downloadAdapter;

                case UPLOAD:
                    return uploadAdapter;
            }

            return null;
        }

        /**
         * Seeds both adapters from the registry's current items through sorted inserts; it runs
         * once, from onCreate.
         */
        private void loadExistingTransfers() {
            SyncRegistry registry = SyncRegistry.getInstance();

            Vector<FileTransfer> transfers = transfersOf(FileTransfer.TransferType.DOWNLOAD);
            for (int i = 0; i < transfers.size(); ++i) {
                FileTransfer trans = transfers.get(i);
                downloadAdapter.insertSorted(trans);
            }

            transfers = transfersOf(FileTransfer.TransferType.UPLOAD);
            for (int i = 0; i < transfers.size(); ++i) {
                FileTransfer trans = transfers.get(i);
                uploadAdapter.insertSorted(trans);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            uploadAdapter = new TransferListAdapter();
            downloadAdapter = new TransferListAdapter();

            // Retention keeps this instance, with its adapters and registry subscription, when the
            // activity is recreated.
            setRetainInstance(true);

            SyncRegistry registry = SyncRegistry.getInstance();
            registry.addListener(this);

            loadExistingTransfers();
        }

        @Override
        public void onTransferCancelled(final FileTransfer trans) {
            // Each callback touches adapters that back ListViews, so the work is posted to the
            // main thread instead of running on the caller's thread.
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(trans);
                    if (adapter != null)
                        adapter.resetTransfer(trans);
                }
            });

        }

        /**
         * Unsubscribing here pairs with addListener in onCreate, so the registry does not keep a
         * destroyed fragment.
         */
        @Override
        public void onDestroy() {
            SyncRegistry registry = SyncRegistry.getInstance();
            registry.removeListener(this);
            super.onDestroy();
        }

        @Override
        public void onTransferAdded(final FileTransfer trans) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(trans);
                    if (adapter != null)
                        adapter.updateProgress(trans, trans.getStatus());
                }
            });
        }

        @Override
        public void onTransferRemoved(final FileTransfer trans) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(trans);
                    if (adapter != null)
                        adapter.updateTransfer(trans);
                }
            });
        }

        @Override
        public void onTransferUpdated(final FileTransfer transItem) {
            AndroidApp.runOnMainThread(new Runnable() {
                public void run() {
                    TransferListAdapter adapter = adapterFor(transItem);
                    if (adapter != null) {
                        // Entries are matched by file name. A new name is inserted sorted; a known
                        // one keeps its own instance, takes the failed flag, error code and status
                        // of the incoming transfer, and is re-sorted through replaceItem.
                        int index = adapter.indexOfItem(transItem);
                        if (index == -1) {
                            adapter.insertSorted(transItem);
                        } else {
                            FileTransfer item = (FileTransfer)adapter.getItem(index);
                            item.setFailed(transItem.isFailed());
                            item.setErrorCode(transItem.getErrorCode());
                            item.setStatus(transItem.getStatus());
                            adapter.replaceItem(index, item);
                        }

                        // Notified on both branches, because insertSorted and replaceItem do not
                        // notify.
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
         * 0 gives uploads, 1 downloads, anything else null.
         */
        public BaseAdapter getAdapter(int tabType) {
            if (tabType == 1)
                return downloadAdapter;
            else if (tabType == 0)
                return uploadAdapter;
            else
                return null;
        }

        /**
         * The remaining QueueListener callbacks are left empty, so only the transfer events above
         * change the lists.
         */
        public void onQueueComplete(Vector deletions, Vector additions, Vector updated) {
        }

        public void onQueueError(int msgID, String msg) {
        }

        public void onQueueMessage(String msg) {
        }

        public void onTransferCompleted(SyncState syncState) {
        }

        public void onTransferQueued(SyncState syncState) {
        }

        public void onTransferChanged(SyncState syncState) {
        }

        /**
         * Inner class so it can use the listener fragment's getActivity() and getString(). items
         * stays ordered by compare, which insertSorted's binary search depends on, and rows are
         * identified by file name.
         */
        private class TransferListAdapter extends BaseAdapter implements Comparator<FileTransfer> {
            private ArrayList<FileTransfer> items = new ArrayList<FileTransfer>();

            private void showToast(String msg) {
                FragmentActivity act = getActivity();
                if (act != null) {
                    Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
                }
            }

            void removeCanceled() {
                // Walking backwards means a removal never shifts an index still to be visited. An
                // entry goes if it is failed, or if it has error 0 and status -1, the values
                // resetTransfer sets.
                for (int ii = items.size() - 1; ii >= 0; --ii) {
                    FileTransfer trans = items.get(ii);
                    if ((trans.getErrorCode() == 0 && trans.getStatus() == -1) || trans.isFailed())
                        items.remove(ii);
                }

                notifyDataSetChanged();
            }

            /**
             * Orders first by the state FileTransferElementView reports, smaller first: states 1
             * and 3 give -2, so the first sorts earlier. Within state 3 the larger timestamp comes
             * first; in any other state the toString values are compared ignoring case.
             */
            public int compare(FileTransfer object1, FileTransfer object2) {
                int state1 = FileTransferElementView.getTransferState(object1);
                int state2 = FileTransferElementView.getTransferState(object2);

                if (state1 != state2)
                    return state1 - state2;

                if (state1 == 3) {
                    // keep pending orders by adding order

                    if (object1.getTimestamp() > object2.getTimestamp())
                        return -1;
                    else
                        return 1;
                }
                else
                    return object1.toString().compareToIgnoreCase(object2.toString());
            }

            /**
             * Linear scan by file name equality, so two transfers with the same name share one
             * row; -1 means no match.
             */
            int indexOfItem(FileTransfer trans) {
                String id = trans.getFileName();
                for (int ii = 0; ii < items.size(); ++ii) {
                    if (items.get(ii).getFileName().equals(id))
                        return ii;
                }

                return -1;
            }

            void insertSorted(FileTransfer trans) {
                // binarySearch returns -(insertion point) - 1 when no equal element exists; adding
                // 1 and negating recovers the point, e.g. -3 becomes -2, then 2. When it finds an
                // element that compares equal, only that one element's file name is checked, and
                // the new transfer is inserted unless the names match.
                int index = Collections.binarySearch(items, trans, this);
                if (index < 0) {
                    index++;
                    index = -index;
                    items.add(index, trans);
                } else if (!items.get(index).getFileName().equals(trans.getFileName())) {
                    // not exactly the matching entry
                    items.add(index, trans);
                }
            }

            /**
             * Marks a transfer as ended: status becomes 0 unless it is -1, and an error code of 0
             * is raised to 1. Only an existing entry whose error code was 0 is re-sorted. One
             * specific error code also shows the canceled toast with the transfer's name.
             */
            public void updateTransfer(FileTransfer trans) {
                boolean requiresSort = false;
                int index = indexOfItem(trans);
                FileTransfer item;
                if (index == -1) {
                    insertSorted(trans);
                    item = trans;
                } else {
                    item = items.get(index);
                    if (item.getErrorCode() == 0)
                        requiresSort = true;
                }

                if (item.getStatus() != -1)
                    item.setStatus(0);

                long error = trans.getErrorCode();
                if (error == 0)
                    error = 1;  // avoid NONE error

                item.setErrorCode(error);
                // requiresSort is only set when index is a real position, so replaceItem never
                // receives -1.
                if (requiresSort) {
                    replaceItem(index, item);
                }

                notifyDataSetChanged();

                if (error == -11692L) {
                    // show a toast
                    String msg = MessageFormat.format(getString(R.string.FileTransferStatus_toast_canceled),
                            trans.toString());
                    showToast(msg);
                }
            }

            /**
             * Sets status -1 and error 0, the values removeCanceled treats as removable. An
             * existing entry is re-sorted only if either value changes.
             */
            void resetTransfer(FileTransfer trans) {
                boolean newItem = false;
                int index = indexOfItem(trans);
                FileTransfer item;
                if (index == -1) {
                    insertSorted(trans);
                    item = trans;
                }
                else {
                    item = items.get(index);
                    if (item.getStatus() != -1 || item.getErrorCode() != 0)
                        newItem = true;
                }

                item.setStatus(-1);
                item.setErrorCode(0);
                if (newItem) {
                    replaceItem(index, item);
                }

                notifyDataSetChanged();
            }

            /**
             * Status -1 is never overwritten. An entry is re-sorted only when its status crosses
             * between zero and positive, e.g. stored 0 with percent 40, or stored 25 with percent
             * 0.
             */
            void updateProgress(FileTransfer trans, int percent) {
                boolean requiresSort = false;
                int index = indexOfItem(trans);
                FileTransfer item;
                if (index == -1) {
                    insertSorted(trans);
                    item = trans;
                } else {
                    item = items.get(index);
                    if (percent > 0 && item.getStatus() == 0 ||
                            percent == 0 && item.getStatus() > 0) {
                        requiresSort = true;
                    }
                }

                if (item.getStatus() != -1)
                    item.setStatus(percent);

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
                // A fresh binder is made for every call; it either inflates a new row or wraps the
                // recycled convertView.
                FileTransferElementView element = new FileTransferElementView();
                if (convertView == null) {
                    LayoutInflater li = LayoutInflater.from(parent.getContext());
                    convertView = element.inflate(li, parent);
                } else {
                    element.setItemView(convertView);
                }

                // do banding
                View view = convertView.findViewById(R.id.view_customBackground);
                // Odd positions show the band view and even ones hide it, e.g. position 3 visible,
                // position 2 gone.
                int vis = (position % 2 != 0) ? View.VISIBLE : View.GONE;
                view.setVisibility(vis);


                element.bind(items.get(position));
                return convertView;
            }

            /**
             * Removing first and then reinserting lets a changed entry move to its new sorted
             * place; this relies on the other entries still being in order.
             */
            void replaceItem(int index, FileTransfer trans) {
                items.remove(index);
                insertSorted(trans);
            }
        }
    }

    @Override
    protected String getSessionKey() {
        return "FileTransfer";
    }

    /**
     * Creates exactly two pages, and each page's index becomes its tab type.
     */
    public static class TransferTabsPagerAdapter extends FragmentPagerAdapter {

        TransferTabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int index) {
            return FileTransferListFragment.newInstance(index);
        }

        @Override
        public int getCount() {
            return 2;
        }

    }

    public static class FileTransferListFragment extends Fragment {
        private FileTransferListenerFragment listenerFragment;
        private int tabType;
        private DataSetObserver adapterObserver;

        /**
         * The tab type goes into the arguments so it survives when the page fragment is recreated;
         * onCreate reads it back.
         */
        public static FileTransferListFragment newInstance(int type) {
            FileTransferListFragment frag = new FileTransferListFragment();
            Bundle args = new Bundle();
            args.putInt("argument", type);
            frag.setArguments(args);

            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            tabType = getArguments().getInt("argument");
            adapterObserver = new DataSetObserver() {
                @Override
                public void onChanged() {

                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
            View content = li.inflate(R.layout.filetransfer, container, false);
            // The parent's child manager holds the listener fragment by tag, and get() adds one if
            // none is there.
            listenerFragment = FileTransferListenerFragment.get(getFragmentManager());
            ListView listView = (ListView)content.findViewById(android.R.id.list);
            TextView emptyView = (TextView)content.findViewById(R.id.emptyView);
            // Type 0 shows the empty-uploads text and type 1 the empty-downloads text.
            if (tabType == 1)
                emptyView.setText(R.string.FileTransferStatus_empty_downloads);
            else if (tabType == 0)
                emptyView.setText(R.string.FileTransferStatus_empty_uploads);
            listView.setEmptyView(emptyView);
            listView.setAdapter(listenerFragment.getAdapter(tabType));
            listenerFragment.getAdapter(tabType).registerDataSetObserver(adapterObserver);
            // A cache colour hint of 0 makes the list transparent while scrolling, and divider
            // height 0 leaves no gap between banded rows.
            listView.setCacheColorHint(0);
            listView.setDividerHeight(0);
            return content;
        }

        @Override
        public void onDestroy() {
            // Pairs with registerDataSetObserver in onCreateView. The same listener instance must still be
            // held.
            listenerFragment.getAdapter(tabType).unregisterDataSetObserver(adapterObserver);
            super.onDestroy();
        }
    }
}
