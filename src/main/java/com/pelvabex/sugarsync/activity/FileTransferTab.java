/*
 * Shows pending and finished uploads and downloads in two tabs, each holding a list that follows
 * the transfer queue as it changes. A tab strip from LayoutUtils sits above a ViewPager whose
 * swiping is turned off, and curTab keeps the strip and the pager on the same page. A retained,
 * view-less FileTransferListenerFragment registers with DownloadQueueManager and owns one sorted
 * adapter per direction, updating them from queue callbacks. Each page is a FileTransferUIFragment
 * that finds that fragment by tag and binds its ListView to the adapter for its own tab id. The
 * activity instantiates the listener fragment before it builds the pager.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.DownloadQueueManager;
import com.pelvabex.app.sync.DownloadQueueManagerListener;
import com.pelvabex.app.sync.ManagedDownloader;
import com.pelvabex.app.sync.TransferStatus;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.contentsync.ContentUploadTransferStatus;
import com.pelvabex.sugarsync.view.FileTransferViewWrapper;
import com.pelvabex.sugarsync.view.LayoutUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Tab with file transfer items.
 */
public class FileTransferTab extends SugarActivity
                            implements LayoutUtils.TabChangeListener, ViewPager.OnPageChangeListener {

    /**
     * Bundle key under which onSaveInstanceState stores curTab.
     */
    private static final String CUR_TAB_KEY = "file.transfer.tab.cur.tab.key";

    /**
     * Tab indices: they follow the order of the labels given to the tab controller, match the
     * pager positions, and also choose the adapter in getAdapter(int).
     */
    private static final int UPLOAD_TAB = 0;
    private static final int DOWNLOAD_TAB = 1;

    private LayoutUtils.TabController controller;
    private ViewPager pager; // pages for the tabs
    /**
     * Index of the selected tab, shared by the tab strip and the pager; onTabChanged and
     * onPageSelected both write it.
     */
    private int curTab;

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Every create starts on uploads; setupTabs may then move the strip to downloads based on
        // the queues.
        curTab = UPLOAD_TAB;
        // When the activity has switched to the sync results and finished, no layout, fragment or
        // tabs are set up.
        if (!trySwitchToResults()) {
            // Registers the shared listener fragment before any page fragment asks for it; after a
            // recreation the retained instance is found by its tag and reused.
            FileTransferListenerFragment.instantiate(getSupportFragmentManager());
            setupLayout(savedInstanceState);
            setupTabs();
        }
    }

    @Override
    protected boolean shouldCheckRestart() {
        return false;
    }

    // This activity is used to show file transfer view when transfer event intent is received.
    // Also this activity can be invoked from the auto sync mechanism to show downloads/uploads progress.
    // In the second case if no items for transfer then switch to auto sync results activity.
    private boolean trySwitchToResults() {
        boolean switched = false;
        DownloadQueueManager dqm = DownloadQueueManager.getInstance();
        // Switches only when the auto-sync extra is true and both the download and upload queues
        // are empty; a plain launch always shows the tabs.
        if (getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false) &&
                dqm.getAllPendingDownloads().isEmpty() && dqm.getAllPendingUploads().isEmpty()) {
            // no downloads and uploads, need to show results
            Intent intent = new Intent("com.sugarsync.sugarsync.SHOW_SYNC_RESULTS");
            // FLAG_NO_CREATE makes getActivity return null instead of creating a new
            // PendingIntent, so a send happens only when a matching one already exists.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            if (pi != null) {
                try {
                    pi.send();
                } catch (PendingIntent.CanceledException ce) {
                    Logger.getInstance().error("FileTransferTab: failed to show sync results - intent cancelled", ce);
                }
                // The activity finishes even when send threw CanceledException, because the catch
                // only logs and execution falls through.
                finish();
                switched = true;
            } else {
                // With no results intent found the method returns false and the normal tab layout
                // is built.
                Logger.getInstance().warn("FileTransferTab: no sync results intent found");
            }
        }
        return switched;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CUR_TAB_KEY, curTab);
    }

    private void setupLayout(Bundle savedInstanceState) {

        // The layout's content container receives the tab strip first and the pager second, in the
        // order they are added.
        setContentView(R.layout.file_transfer_tabs);

        ViewGroup mainList = (ViewGroup) findViewById(R.id.content);

        // The labels are given in UPLOAD_TAB, DOWNLOAD_TAB order, and the strip starts on curTab.
        controller = LayoutUtils.createTabController(
                new int[] { R.string.uploads, R.string.downloads}, curTab);
        controller.setListener(this);
        mainList.addView(controller.getTabs());

        pager = new ViewPager(this) {

            // prevent swipe detection interception, so ListView inside will get those events
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Returning false from both touch methods means the pager never handles gestures,
                // so pages change only through the tab strip.
                return false;
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent event) {
                return false;
            }
        };

        // FragmentPagerAdapter builds its fragment tags from the container's view id, so the pager
        // gets an id before its adapter is set.
        pager.setId(R.id.intro_pager);
        pager.setAdapter(new ShareTabsAdapter(getSupportFragmentManager()));
        // Shows the page for curTab right away, matching the strip's starting selection.
        pager.setCurrentItem(curTab);

        // Page selections go to onPageSelected, which keeps the tab strip in step with the pager.
        pager.setOnPageChangeListener(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pager.setLayoutParams(params);

        mainList.addView(pager);
    }

    /**
     * Setup tab state depending on download and upload queues.
     */
    private void setupTabs() {
        final String action = getIntent().getAction();
        boolean filesAction;
        // Only an intent whose action is exactly FILE_TRANSFER_STATUS_FILES takes the files
        // branch; a null action counts as not matching.
        if (action != null && action.equals("com.sugarsync.sugarsync.FILE_TRANSFER_STATUS_FILES")) {
            filesAction = true;
        } else {
            filesAction = false;
        }

        DownloadQueueManager dqm = DownloadQueueManager.getInstance();

        // For the files action, uploads win only when one of them is not a content-sync upload.
        // For example, two ContentUploadTransferStatus uploads and one download select the
        // download tab; with no downloads either, the tab is left as it was.
        if (filesAction) {
            // show uploads if any of them is not a content sync upload
            Vector uploads = dqm.getAllPendingUploads();
            for (int k = 0; k < uploads.size() ; k++) {
                if (!(uploads.get(k) instanceof ContentUploadTransferStatus)) {
                    controller.setCurrentTab(UPLOAD_TAB);
                    return;
                }
            }
            // only content uploads
            if (dqm.getAllPendingDownloads().size() > 0) {
                controller.setCurrentTab(DOWNLOAD_TAB);
            }
        } else  {
            // Otherwise any pending upload selects uploads, downloads are chosen only when there
            // are no uploads, and empty queues leave the starting tab.
            if (dqm.getAllPendingUploads().size() > 0) {
                controller.setCurrentTab(UPLOAD_TAB);
            } else if (dqm.getAllPendingDownloads().size() > 0) {
                controller.setCurrentTab(DOWNLOAD_TAB);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Both menu items use item id 0; each one is handled by its own click listener rather than
        // by id.
        menu.add(0, 0, 0, R.string.menu_clear_completed_items).setIcon(android.R.drawable.ic_menu_delete)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        clearCompletedItems();
                        return true;
                    }
                });

        // The stop-sync item is offered only when the activity was started for auto sync, the same
        // extra that trySwitchToResults checks.
        if (getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.invoked_for_auto_sync", false)) {
            menu.add(0, 0, 0, R.string.menu_stop_sync).setIcon(android.R.drawable.ic_menu_close_clear_cancel)
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Sends the stop-autosync intent to the service and then closes this
                        // screen.
                        startService(new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_STOP_AUTOSYNC"));
                        finish();
                        return true;
                    }
                });
        }

        return true;
    }

    private void clearCompletedItems() {
        // Looks up the fragment by tag, or creates and adds one, and then clears finished rows in
        // both adapters.
        FileTransferListenerFragment listener = FileTransferListenerFragment.instantiate(getSupportFragmentManager());
        listener.clearCompletedItems();
    }

    /**
     * Pager adapter whose page position is also the tab id passed to each page fragment.
     */
    public class ShareTabsAdapter extends FragmentPagerAdapter {

        public ShareTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public int getCount() {
            // Two pages, one for uploads and one for downloads.
            return 2;
        }

        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment for that position already
            // exists in the manager.
            return FileTransferUIFragment.instantiate(position);
        }
    }

    // implements tab changing listener for tabs on the top of activity
    public void onTabChanged(int newId) {
        // Skips the pager update when the tab already equals curTab, for example when
        // onPageSelected has just set it.
        if (curTab != newId) {
            curTab = newId;
            // swipe to the selected tab without animation
            pager.setCurrentItem(curTab, false);
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // swipe from one page to another, should change the selection of tab
    public void onPageSelected(int position) {
        // Pages change from code here, because touch is off, and the strip is moved to match.
        curTab = position;
        controller.setCurrentTab(curTab);
    }

    /** listener for download/upload status + uploads and downloads adapters */
    public static class FileTransferListenerFragment extends Fragment implements DownloadQueueManagerListener {

        /**
         * Attached activity, set only between onActivityCreated and onDetach; while it is null,
         * toasts are skipped and getView builds no rows.
         */
        private Activity activity;

        private FileTransferAdapter downloadAdapter;
        private FileTransferAdapter uploadAdapter;

        /**
         * Returns the fragment already registered under NAME, or adds a new one with a commit; in
         * both cases the caller receives the instance to use.
         */
        public static FileTransferListenerFragment instantiate(FragmentManager fm) {
            Fragment f = fm.findFragmentByTag(NAME);
            if (f != null) {
                f = (FileTransferListenerFragment) f;
            } else {
                FileTransferListenerFragment tmp = new FileTransferListenerFragment();
                fm.beginTransaction().add(tmp, FileTransferListenerFragment.NAME).commit();
                f = tmp;
            }
            return (FileTransferListenerFragment) f;
        }

        /**
         * Maps a tab id to its adapter; any id other than the two tab constants gives null.
         */
        public BaseAdapter getAdapter(int id) {
            if (id == DOWNLOAD_TAB) {
                return downloadAdapter;
            } else if (id == UPLOAD_TAB) {
                return uploadAdapter;
            }
            return null;
        }

        /**
         * Both adapters are created in onCreate, so this relies on onCreate having already run.
         */
        public void clearCompletedItems() {
            uploadAdapter.clearCompletedItems();
            downloadAdapter.clearCompletedItems();
        }

        /**
         * Fragment tag used both to add this fragment and to find it again.
         */
        public static final String NAME = "FileTransferListenerFragment";

        @Override
        public void onCreate(Bundle savedBundle) {
            super.onCreate(savedBundle);

            // The activity reference stays null until onActivityCreated.
            activity = null;

            uploadAdapter = new FileTransferAdapter();
            downloadAdapter = new FileTransferAdapter();

            // A retained instance keeps its adapters and its one queue registration across
            // activity recreation; onDestroy removes that registration.
            setRetainInstance(true);
            DownloadQueueManager.getInstance().addListener(this);
            // Seeds both adapters from the queues as they are now, so transfers that began earlier
            // also appear.
            setupAdapters();
        }

        @Override
        public void onActivityCreated(Bundle savedBundle) {
            super.onActivityCreated(savedBundle);
            activity = getActivity();
        }

        @Override
        public void onDetach() {
            activity = null;
            super.onDetach();
        }

        @Override
        public void onDestroy() {
            DownloadQueueManager.getInstance().removeListener(this);
            super.onDestroy();
        }

        private void setupAdapters() {
            Vector<TransferStatus> transfers = DownloadQueueManager.getInstance().getAllPendingDownloads();
            for ( final TransferStatus ts : transfers ) {
                downloadAdapter.insertSorted(ts);
            }

            // The uploads Vector is raw, so it is cast to iterate it as TransferStatus.
            for ( final TransferStatus ts : (Vector<TransferStatus>) DownloadQueueManager.getInstance().getAllPendingUploads()) {
                uploadAdapter.insertSorted(ts);
            }
        }

        /**
         * Routes a status to an adapter by its type; any other type gives null, and every callback
         * then ignores the event.
         */
        private FileTransferAdapter getAdapter(TransferStatus status) {
            FileTransferAdapter adapter;
            switch (status.getType()) {
                case DOWNLOAD:
                    adapter = downloadAdapter;
                    break;
                case UPLOAD:
                    adapter = uploadAdapter;
                    break;
                default:
                    adapter = null;
            }
            return adapter;
        }

        public void transferStarted(final TransferStatus status) {
            // Each queue callback runs its adapter work inside AndroidApp.runOnUi, and so does
            // notifyDataSetChanged.
            AndroidApp.runOnUi(new Runnable() {
                public void run() {
                    FileTransferAdapter adapter = getAdapter(status);
                    if (adapter != null) {
                        // Rows are matched by ID. A new ID is inserted in sorted order; a known
                        // one has its canceled flag, error code and progress copied onto the
                        // list's own object and is re-sorted, since these fields can change its
                        // sort position.
                        int oldPos = adapter.getTransferInList(status);
                        if (oldPos == -1) {
                            adapter.insertSorted(status);
                        } else {
                            TransferStatus listStatus = (TransferStatus)adapter.getItem(oldPos);
                            listStatus.setCanceled(status.getCanceled());
                            listStatus.setErrorCode(status.getErrorCode());
                            listStatus.setProgress(status.getProgress());
                            adapter.updateSortPos(oldPos, listStatus);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }

        /**
         * Sync errors are not shown in this screen.
         */
        public void syncError(String err) { }

        public void currentTransferStatus(final TransferStatus status) {
            AndroidApp.runOnUi(new Runnable() {
                public void run() {
                    FileTransferAdapter adapter = getAdapter(status);
                    if (adapter != null) {
                        // Progress is applied to the list's entry, or the status is inserted if
                        // the list has no entry with that ID yet.
                        adapter.setStatusProgress(status, status.getProgress());
                    }
                }
            });
        }

        public void transferCompleted(final TransferStatus status) {
            AndroidApp.runOnUi(new Runnable() {
                public void run() {
                    FileTransferAdapter adapter = getAdapter(status);
                    if (adapter != null) {
                        adapter.setStatusComplete(status);
                    }
                }
            });
        }

        public void transferError(final TransferStatus status) {
            AndroidApp.runOnUi(new Runnable() {
                public void run() {
                    FileTransferAdapter adapter = getAdapter(status);
                    if (adapter != null) {
                        adapter.onError(status);
                    }
                }
            });
        }

        public void transferManagerWorkStateChanged(ManagedDownloader manager) {
        }

        // no-op
        public void downloadsComplete(Vector successfulDownloads, Vector successfulUploads, Vector failedTransfers) {
        }

        public void downloadsAdded(ManagedDownloader downloader) {
        }

        public void downloadComplete(ManagedDownloader downloader) {
        }

        public void onSyncEvent(int eventReason, String event) {
        }

        /** Sorted adapter with list of transfers */
        private class FileTransferAdapter extends BaseAdapter implements Comparator<TransferStatus> {
            /**
             * Kept in compare() order at all times, because insertSorted's binary search depends
             * on it.
             */
            private ArrayList<TransferStatus> list = new ArrayList<TransferStatus>();

            public void clearCompletedItems() {
                // Walks backwards so that removing index i does not shift the entries still to be
                // checked.
                for (int i = list.size() - 1; i >= 0 ; i--) {
                    TransferStatus ts = list.get(i);
                    // Removes rows that completed cleanly (error 0 and progress -1) and canceled
                    // rows; failed or running rows stay.
                    if ((ts.getErrorCode() == 0 && ts.getProgress() == -1) || ts.getCanceled()) {
                        list.remove(i);
                    }
                }
                notifyDataSetChanged();
            }

            /**
             * Linear search by ID, since the list is sorted by state and name rather than by ID;
             * returns the first match, or -1.
             */
            public int getTransferInList(TransferStatus newTS) {
                int pos = -1;
                String id = newTS.getID();
                for(int i = 0;i < list.size();i++) {
                    TransferStatus st = list.get(i);
                    if(st.getID().equals(id)) {
                        pos = i;
                        break;
                    }
                }

                return pos;
            }

            public void insertSorted(TransferStatus newTS) {
                // binarySearch returns -(insertion point) - 1 when nothing compares equal; for
                // example -3 becomes index 2.
                int index = Collections.binarySearch(list, newTS, this);
                if (index < 0) {
                    index = -(index + 1);
                    list.add(index, newTS);
                } else {
                    // A compare() result of 0 with a different ID inserts the new entry before the
                    // equal one; the same ID is not added twice.
                    TransferStatus existing = list.get(index);
                    if (!existing.getID().equals(newTS.getID()))
                        list.add(index, newTS);
                }
            }

            /**
             * compare() reads mutable fields, so after a change the entry is removed and
             * re-inserted rather than left where it was.
             */
            public void updateSortPos(int oldPos, TransferStatus transferStatus) {
                list.remove(oldPos);
                insertSorted(transferStatus);
            }

            /**
             * Re-sorts only when progress crosses zero: 0 to 35 moves the row and 35 to 60 does
             * not. An entry inserted here because it was not found keeps needUpdatePos false.
             */
            public void setStatusProgress(TransferStatus target, int progress) {
                boolean needUpdatePos = false;
                int oldPos = getTransferInList(target);
                TransferStatus listStatus = target;
                if(oldPos == -1) {
                    insertSorted(target);
                } else {
                    listStatus = list.get(oldPos);

                    if(progress > 0 && listStatus.getProgress() == 0 ||
                       progress == 0 && listStatus.getProgress() > 0) {
                        needUpdatePos = true;
                    }
                }
                if (listStatus.getProgress() != -1) // don't overwrite completed status
                    listStatus.setProgress(progress);

                if (needUpdatePos) {
                    updateSortPos(oldPos, listStatus);
                }

                notifyDataSetChanged();
            }

            /**
             * Marks a transfer done with progress -1 and error 0, re-sorting only when either
             * value differs from the entry's current values.
             */
            public void setStatusComplete(TransferStatus target) {
                boolean needUpdatePos = false;
                int oldPos = getTransferInList(target);
                TransferStatus listStatus = target;
                if(oldPos == -1) {
                    insertSorted(target);
                } else {
                    listStatus = list.get(oldPos);
                    if(listStatus.getProgress() != -1 || listStatus.getErrorCode() != 0) {
                        needUpdatePos = true;
                    }
                }
                listStatus.setProgress(-1);
                listStatus.setErrorCode(0);

                if (needUpdatePos) {
                    updateSortPos(oldPos, listStatus);
                }

                notifyDataSetChanged();
            }

            /**
             * Re-sorts only when the entry had no error before; its progress drops to 0 unless it
             * had already completed.
             */
            public void onError(TransferStatus target) {
                boolean needUpdatePos = false;
                int oldPos = getTransferInList(target);
                TransferStatus listStatus = target;
                if(oldPos == -1) {
                    insertSorted(target);
                } else {
                    listStatus = list.get(oldPos);
                    if(listStatus.getErrorCode() == 0) {
                        needUpdatePos = true;
                    }
                }
                if (listStatus.getProgress() != -1) // don't overwrite completed status
                    listStatus.setProgress(0);
                // An error status carrying code 0 is stored as 1, so a row that errored always has
                // a nonzero code; for example a status with code 0 leaves the entry at 1.
                long errCode = (target.getErrorCode() != 0) ? target.getErrorCode() : 1;
                listStatus.setErrorCode(errCode);

                if (needUpdatePos) {
                    updateSortPos(oldPos, listStatus);
                }

                notifyDataSetChanged();

                // error code of a canceled transfer
                if (errCode == -11692L) {
                    String template = getString(R.string.FileTransferStatus_toast_canceled);
                    // The toast text is the canceled-transfer template formatted with the
                    // transfer's toString as its first argument.
                    String msg = MessageFormat.format(template, target.toString());
                    showToast(msg, Toast.LENGTH_SHORT);
                }
            }

            private void showToast(String message, int duration) {
                // Toasts need a Context, so nothing is shown while the fragment is detached.
                if (activity != null) {
                    Toast tst = Toast.makeText(activity, message, duration);
                    tst.show();
                }
            }

            @Override
            public int getCount() {
                return list.size();
            }

            @Override
            public Object getItem(int position) {
                return list.get(position);
            }

            @Override
            public long getItemId(int position) {
                // All rows report id 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Without an attached activity no wrapper is made and row stays null.
                FileTransferViewWrapper w = null;
                View row = null;
                if (activity != null) {
                    w = new FileTransferViewWrapper();
                    if (convertView == null) {
                        row = w.createView(getLayoutInflater(null), parent);
                    } else {
                        // A recycled row is rebound through a fresh wrapper instead of being
                        // inflated again.
                        w.setView(convertView);
                        row = convertView;
                    }
                    w.setStatus(list.get(position));
                }
                return row;
            }

            @Override
            public int compare(TransferStatus ts1, TransferStatus ts2) {
                // Rows are ordered first by the numeric state from FileTransferViewWrapper, lower
                // states first.
                int diff_state = FileTransferViewWrapper.getTransferState(ts1) - FileTransferViewWrapper.getTransferState(ts2);
                if (diff_state != 0) {
                    return diff_state;
                } else if (FileTransferViewWrapper.getTransferState(ts1) == 3) {
                    // most recently completed first
                    return ts1.getCompleteTime() > ts2.getCompleteTime() ? -1 : 1;
                } else {
                    // get list with same states in alphabetical order
                    return ts1.toString().compareToIgnoreCase(ts2.toString());
                }
            }

        } // transfer adapter
    }

    /** View UI fragment attached to one of tabs, uses adapter from other fragment */
    public static class FileTransferUIFragment extends Fragment {

        /**
         * Resolved in onCreateView from the same fragment manager that holds the page fragments.
         */
        private FileTransferListenerFragment listener;

        // tab id
        private int id;

        /**
         * Observer with an empty onChanged, registered in onCreateView and unregistered in
         * onDestroy.
         */
        private DataSetObserver observer;

        private static final String ID_ARG = "argument";

        /**
         * The tab id is stored in the arguments Bundle, which the fragment manager restores when
         * it recreates the fragment.
         */
        public static FileTransferUIFragment instantiate(int id) {
            FileTransferUIFragment f = new FileTransferUIFragment();
            Bundle args = new Bundle();
            args.putInt(ID_ARG, id);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle saved) {
            super.onCreate(saved);

            // Reads the tab id back from the arguments, so id is also correct after recreation.
            id = getArguments().getInt(ID_ARG);

            observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.filetransfer, container, false);

            listener = FileTransferListenerFragment.instantiate(getFragmentManager());

            ListView list = (ListView)v.findViewById(android.R.id.list);

            TextView emptyTextView = (TextView)v.findViewById(R.id.emptyView);
            // Picks the empty-list text for the tab; other ids keep the layout's own text.
            if (id == DOWNLOAD_TAB) {
                emptyTextView.setText(R.string.FileTransferStatus_empty_downloads);
            } else if (id == UPLOAD_TAB) {
                emptyTextView.setText(R.string.FileTransferStatus_empty_uploads);
            }
            list.setEmptyView(emptyTextView);

            // The ListView shows the listener fragment's adapter, which is shared and retained, so
            // the same list contents come back after recreation.
            list.setAdapter(listener.getAdapter(id));
            listener.getAdapter(id).registerDataSetObserver(observer);
            list.setCacheColorHint(Color.TRANSPARENT);
            list.setDivider(LayoutUtils.getPadLineDrawable());
            list.setDividerHeight(1);

            return v;
        }

        @Override
        public void onDestroy() {
            // Unregisters from the adapter that onCreateView registered with; this uses the
            // listener set there.
            listener.getAdapter(id).unregisterDataSetObserver(observer);
            super.onDestroy();
        }
    }
}
