/*
 * Shows the synced-files screen as one list: the root view lists records whose parent has no
 * stored path, and a folder view lists the records whose parent is the opened folder. A background
 * thread reads the rows from the offline database, and transfer-listener callbacks add more rows.
 * Every source hands its rows to the same pending queue, guarded by that queue's lock. A runnable
 * posted 100 ms later merges the queue into the sorted list and updates the headers, counters,
 * bottom-menu actions and empty state. attach and detach bind and unbind the list view, the bottom
 * menu and the listeners, and the folder stack drives back navigation.
 */
package com.pelvabex.sugarsync.folders;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.search.ItemSource;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.app.android.sync.SyncManager;
import com.pelvabex.app.android.sync.SyncController;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.handlers.ShareButtonController;
import com.pelvabex.sugarsync.handlers.UnsyncHandler;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.SortModel;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.ViewStacks;

import app.config.AppSession;
import app.storage.uri.UriFile;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.mobile.sync.FileTransfer;
import app.mobile.sync.QueueListener;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.FailureCallback;
import app.mobile.sync.SyncState;
import app.log.Logger;
import app.config.records.FileVersionRecord;
import app.core.PlatformProvider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Acts as the list entry, the bottom-menu handler, the per-item menu provider, the back handler
 * and the migration listener all at once, so the view stack and the database call into this one
 * object.
 */
public class SyncedList implements
        ViewStacks.ViewEntry, BottomMenu.BottomMenuHandler, MenuItem2.MenuCallbacks,
        ViewStacks.BackHandler, ViewStacks.Truncatable, HandlerFactory.RecordListener,
        OfflineDatabase.MigrationListener {

    // UI Thread
    private MainActivity activity;

    /**
     * Holds the view stack between attach and detach; detach sets it to null, which is why several
     * helpers test it before touching the UI.
     */
    private ViewStacks fragment;
    /**
     * Last mode handed to updateViewMode: 0 while loading, 1 for the empty state, 2 when rows are
     * shown.
     */
    private int viewMode;
    private int thumbSize;
    /**
     * Set when the rows were discarded (at construction or by truncate), so the next attach
     * reloads instead of reusing them.
     */
    private boolean needsReload;

    /**
     * Restored into the list view on attach when it is not -1; this class only ever sets it to -1.
     */
    private int selectedIndex;
    private AbsListView listView;
    private SyncedAdapter adapter;
    /**
     * Folder being browsed, or null for the root view; the title, row filtering, empty state and
     * resync scope all branch on it.
     */
    private ChangeEvent currentFolder;
    /**
     * Parent folders opened above currentFolder. The root is never pushed because it is
     * represented by null, so popping an empty stack returns to the root.
     */
    private Stack<ChangeEvent> folderStack;
    /**
     * Sort selector offering two modes, name A–Z and name Z–A; its choice reaches the adapter
     * through onModeSelected.
     */
    private SortModel actionSheet;
    /**
     * Identifies the one repaint runnable allowed to reschedule itself; replacing it or setting it
     * to null ends the chain.
     */
    private Runnable refreshTask;
    private ServiceRegistry session;

    /**
     * One list entry, either a header row (section 0 or 1 with no file) or a file row (section
     * -1). marked means the file has an active or queued transfer, state holds its progress code,
     * and origin tells the merge step whether to add, remove or recheck it.
     */
    private static class Row {
        private int origin;
        private boolean marked;
        private int state;
        private ChangeEvent file;
        private int section;

        private Row() {
            super();
            origin = 0;
            marked = false;
            state = -1;
            file = null;
            section = -1;
        }
    }

    private class SyncedAdapter extends BaseAdapter implements Runnable, Comparator<Row>,
            AdapterView.OnItemClickListener, SortModel.SortModeListener, QueueListener,
            ItemSource {
        /**
         * Displayed rows, kept in the order given by compare so binarySearch can find insertion
         * points.
         */
        private ArrayList<Row> items;
        /**
         * Rows waiting to be merged. It is final because it also serves as the lock for the merge,
         * the queueing and sort changes.
         */
        private final ArrayList<Row> pending;
        /**
         * Maps a dsid, or "header:0"/"header:1" for headers, to its row in items; a row must be
         * removed from both collections together.
         */
        private Hashtable<String, Row> itemsByKey;
        /**
         * True while a merge run is already posted, so further queued rows join that batch instead
         * of posting again.
         */
        private boolean dirty;
        /**
         * 0 sorts names ascending and 1 descending; a negative value (mode minus 10) marks a sort
         * change that the next merge applies.
         */
        private int sortDirection;
        /**
         * Current loading thread. A finished thread only reports its count if it is still this
         * reference, so nulling it here orphans the old thread.
         */
        private SyncThread syncThread;
        /**
         * Number of marked rows in items; a change between zero and non-zero adds or removes the
         * two headers.
         */
        private int syncedCount;
        /**
         * Number of folder rows in items; it is consulted when deciding whether the select action
         * is enabled inside a folder.
         */
        private int folderCount;
        /**
         * Prefix checked against the current folder's path in updateEmptyState; it is refreshed
         * each time loading starts.
         */
        private String userRootPath;

        /**
         * Loads the rows for the current view off the main thread by visiting database cursors,
         * and then adds rows for live transfers and active syncs.
         */
        private class SyncThread extends Thread implements OfflineDatabase.RowVisitor<Cursor> {
            /**
             * Volatile because cancel is called from the UI thread while run checks the flag on
             * this thread.
             */
            private volatile boolean cancelled;
            /**
             * Counts the records turned into rows during one run; the count is handed to
             * applyCount to choose between the empty state and the list.
             */
            private int retryCount;

            private SyncThread() {
                cancelled = false;
            }

            private void cancel() {
                cancelled = true;
            }

            /**
             * Called once per cursor row. Returning false stops the visit, so cancelling stops at
             * the next row. Rows that do not convert to a record are skipped and not counted.
             */
            @Override
            public boolean visit(Cursor cursor) {
                if (cancelled)
                    return false;
                final ChangeEvent file = OfflineDatabase.recordFromCursor(cursor);

                if (file != null) {
                    retryCount++;
                    addSyncedFile(file);
                }

                return !cancelled;
            }

            /**
             * Adds rows for every registered transfer (with its progress as state) and for every
             * active sync (state 3). addRow drops items that do not belong to the current view.
             */
            private void watchChanges() {
                SyncRegistry.getInstance().forEachTransfer(
                    new SyncRegistry.TransferVisitor() {
                        @Override
                        public void visit(SyncState state) {
                            addRow(state, state.getProgress());
                        }
                    }
                );

                SyncController.forEachActive(
                    new SyncController.SyncItemVisitor() {
                        @Override
                        public void onItem(SyncManager manager) {
                            addRow(manager, 3);
                        }
                    }
                );
            }

            /**
             * Visits the children only when the open folder still has a stored path; otherwise the
             * view stays empty and the count is 0.
             */
            private void loadFolder() throws DatabaseException {
                final String rootPath = OfflineDatabase.getInstance().getFilePathByDsid(currentFolder.getDsid());

                if (rootPath != null) {
                    OfflineDatabase.getInstance().visitChildrenOf(currentFolder.getDsid(), this);
                }
            }

            /**
             * The root view lists orphan records, matching the rule in isSyncedFile that a root
             * item's parent has no stored path.
             */
            private void loadRoot() throws DatabaseException {
                OfflineDatabase.getInstance().visitOrphans(this);
            }

            @Override
            public void run() {
                // Reset because the count is reported for this run only.
                retryCount = 0;

                try {
                    if (currentFolder == null) {
                        loadRoot();
                    } else {
                        loadFolder();
                    }

                    watchChanges();
                } catch (DatabaseException exception) {
                    Logger.getInstance().error("Fail to get all root folder list", exception);
                }

                // The UI work is posted to the main thread. The identity check drops the result of
                // a thread that stopSync or a newer refresh has replaced.
                AndroidApp.runOnMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (syncThread == SyncThread.this) {
                                applyCount(retryCount);
                                syncThread = null;
                            }
                        }
                    }
                );
            }
        }

        /**
         * clearAll also resets the counters and dirty, and sends one change notification for the
         * empty list.
         */
        private SyncedAdapter() {
            super();
            items = new ArrayList();
            itemsByKey = new Hashtable();
            pending = new ArrayList();
            clearAll();
        }

        /**
         * Maps rows to sort bands: header 0 → 0, marked rows → 1, header 1 → 2, unmarked rows → 3.
         * The list therefore reads "currently syncing" header, syncing rows, "synced" header,
         * synced rows.
         */
        private int sectionOf(Row row) {
            if (row.section != -1) {
                return (row.section == 0) ? 0 : 2;
            }

            return row.marked ? 1 : 3;
        }

        /**
         * Compares display names ignoring case. When two folders share a name, their labels break
         * the tie, and a null label sorts before a non-null one.
         */
        private int compareFiles(ChangeEvent file1, ChangeEvent file2) {
            int result = file1.toString().compareToIgnoreCase(file2.toString());

            if (result == 0 && (file1 instanceof FolderItem) && (file2 instanceof FolderItem)) {
                String parent1 = ((FolderItem) file1).getLabel();
                String parent2 = ((FolderItem) file2).getLabel();

                if (parent1 == null && parent2 != null) {
                    return -1;
                }

                if (parent1 != null && parent2 == null) {
                    return 1;
                }

                if (parent1 != null) {
                    result = parent1.compareToIgnoreCase(parent2);
                }
            }

            return result;
        }

        /**
         * Comparator behind the sorted list. The identity check makes a row equal to itself. Other
         * rows order by band first, then by compareByKind, then by name, with the arguments
         * swapped for descending order. For example, in descending mode "b.txt" comes before
         * "a.txt".
         */
        @Override
        public int compare(Row row1, Row row2) {
            if (row1.equals(row2)) {
                return 0;
            }

            int section1 = sectionOf(row1);
            int section2 = sectionOf(row2);

            if (section1 != section2) {
                return section1 - section2;
            }

            // Only reached for two file rows in the same band, because header rows are alone in
            // bands 0 and 2 and their file is null.
            int result = row1.file.compareByKind(row2.file);

            if (result == 0) {
                result = (sortDirection == 0)
                    ? compareFiles(row1.file, row2.file)
                    : compareFiles(row2.file, row1.file);
            }

            return result;
        }

        /**
         * With no session service, the prefix is built from "/sc/" plus the stored user_id
         * preference (empty if absent); otherwise the session base URL is used.
         */
        private void updateRootPath() {
            if (AppSession.getInstance().getService() == null) {
                userRootPath = "/sc/"
                        + AndroidApp.getInstance().getCurrentUserPreferences().getString("user_id", "");
            } else {
                userRootPath = AppSession.getBaseUrl();
            }
        }

        // Context: UI
        private String lastSyncText(ChangeEvent file) {
            // Builds the last-sync caption. Today: "just now" under a minute, relative minutes
            // under an hour, relative hours after that. Yesterday, tested by whether syncTime plus
            // one day falls today, gets its own string. Within a week the weekday template is
            // used, and older times get a numeric date. A stored time of 0, also the value left
            // after a database error, gives the no-info string.
            long syncTime = 0;

            try {
                syncTime = OfflineDatabase.getInstance().getSyncTimeByDsid(file.getDsid());
            } catch (DatabaseException exception) {
                Logger.getInstance().error("SyncedList exception:", exception);
            }

            int resId = R.string.SyncedList_sync_def_template;
            CharSequence dateString = null;

            if (syncTime == 0) {
                resId = R.string.SyncedList_sync_no_info;
            } else {
                long currentTime = System.currentTimeMillis();
                long differnce = currentTime - syncTime;

                if (DateUtils.isToday(syncTime)) {
                    if (differnce < DateUtils.MINUTE_IN_MILLIS) {
                        dateString = AndroidApp.getString(R.string.SyncedList_sync_just_now);
                    } else if (differnce < DateUtils.HOUR_IN_MILLIS) {
                        dateString = DateUtils.getRelativeTimeSpanString(syncTime, currentTime,
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                    } else {
                        dateString = DateUtils.getRelativeTimeSpanString(syncTime, currentTime,
                            DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
                    }
                } else {
                    // For example, a sync 30 hours ago at 23:00 yesterday is matched here rather
                    // than by the weekday branch.
                    if (DateUtils.isToday(syncTime + DateUtils.DAY_IN_MILLIS)) {
                        dateString = AndroidApp.getString(R.string.SyncedList_sync_yesterday);
                    } else if (differnce < DateUtils.WEEK_IN_MILLIS) {
                        resId = R.string.SyncedList_sync_weekday_template;
                        dateString = DateUtils.formatDateTime(AndroidApp.getContext(), syncTime,
                                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR);
                    } else {
                        dateString = DateUtils.formatDateTime(AndroidApp.getContext(), syncTime,
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
                    }
                }
            }

            // The chosen template gets the date text as argument {0}; in the no-info case that
            // argument is null.
            return MessageFormat.format(AndroidApp.getString(resId), dateString);
        }

        // Context: UI
        private View createHeaderView(Row row, ViewGroup root) {
            // Header rows are inflated fresh each time and never reuse convertView, so a recycled
            // header view cannot show up as a file row.
            final LayoutInflater inflater = activity.getLayoutInflater();
            final View view = inflater.inflate(R.layout.label_list_element, root, false);
            final TextView caption = (TextView) view.findViewById(R.id.text_main);

            // Section 0 gets the currently-syncing caption and section 1 the synced caption.
            caption.setText((row.section == 0) ? R.string.sync_currently : R.string.sync_synced);

            return view;
        }

        // Context: UI
        public View getView(int position, View convertView, ViewGroup root) {
            // Builds a file row, reusing convertView only when it is a RelativeLayout holding the
            // list_element id. This excludes the header layout.
            final Row row = items.get(position);
            final ChangeEvent file = row.file;
            ViewGroup view;

            if (row.section != -1) {
                return createHeaderView(row, root);
            }

            if (convertView instanceof RelativeLayout && convertView.findViewById(R.id.list_element) != null) {
                view = (RelativeLayout) convertView;
            } else {
                final LayoutInflater inflater = activity.getLayoutInflater();
                view = (ViewGroup) inflater.inflate(R.layout.list_element, root, false);
            }

            // Custom Background
            view.findViewById(R.id.view_customBackground).setVisibility(((position % 2) != 0) ? View.VISIBLE : View.GONE);

            // Thumbnail
            final ImageView iconView = (ImageView) view.findViewById(R.id.icon_main);
            // Overlay icon for the left group. It stays 0 except for a video whose thumbnail
            // loaded. The left group also gets status 3 for a marked row in state 3, 4 for other
            // marked rows and 2 for unmarked rows.
            int iconResID = 0;

            // Only these records try a thumbnail. The adapter is passed as the load callback, and
            // when no bitmap is available yet the generic icon is shown.
            if (file instanceof FileVersionRecord) {
                final Bitmap bitmap = AndroidApp.getInstance().loadImage((FileItem) file, thumbSize, this);

                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);

                    if (file.isVideo()) {
                        iconResID = R.drawable.ic_overlay_video;
                    }
                } else {
                    iconView.setImageResource(ImageUtil.getItemIcon(file));
                }
            } else {
                iconView.setImageResource(ImageUtil.getItemIcon(file));
            }

            // Left Group
            ImageUtil.setSyncIcons(view.findViewById(R.id.group_left), iconResID,
                row.marked ? ((row.state == 3) ? 3 : 4) : 2);

            // Public link
            view.findViewById(R.id.image_public_link).setVisibility((file.isWebLinked()) ? View.VISIBLE : View.INVISIBLE);

            // Right Group
            final View rightGroup = view.findViewById(R.id.group_right);
            // The multi-select controller binds the right group in both modes; outside
            // multi-select it first draws the tap indicator, highlighted when this row's popup is
            // open.
            final MultiSelect adapter = fragment.getAdapter();

            if (adapter.isMultiSelect()) {
                adapter.bindItem(rightGroup, file.getDsid());
            } else {
                ImageUtil.getTapIndicator(rightGroup, false, adapter.isPopupFor(file.getDsid()));
                adapter.bindItem(rightGroup, file.getDsid());
            }

            // Title and description
            String parentName = null;

            if (file instanceof FolderItem) {
                parentName = ((FolderItem) file).getLabel();
            }

            // Marked rows show their transfer state, while synced rows show the last-sync caption,
            // which depends on the current time and is why the list is repainted every minute.
            if (row.marked) {
                ImageUtil.bindSyncStatus(view, file.toString(), parentName, row.state);
            } else {
                ImageUtil.bindWithStatus(view, file.toString(), parentName, lastSyncText(file));
            }

            return view;
        }

        // Context: UI
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // When the controller says the tap was not consumed by selection toggling, a file
            // opens through handler 350 with this adapter and the parent's title, and a folder is
            // entered.
            final ChangeEvent item = items.get(position).file;

            if (fragment.getAdapter().toggleItem(item.getDsid()) == false) {
                if (item instanceof FileItem) {
                    final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 350);

                    action.addItem(item);
                    action.setParameter("adapter", this);
                    action.setParameter("parent", (currentFolder != null)  ? currentFolder.toString()
                            : AndroidApp.getString(R.string.Nav_synced));
                    action.start();
                } else {
                    // The root is not pushed, because null stands for it and canDismiss maps an
                    // empty stack back to null.
                    if (currentFolder != null) {
                        folderStack.push(currentFolder);
                    }

                    // The folder becomes the view before the menu is rebuilt and the rows are
                    // reloaded, since both read currentFolder.
                    currentFolder = item;
                    reloadList(true);
                    refreshAll();
                }
            }
        }

        // Context: UI and background
        public int getCount() {
            return items.size();
        }

        // Context: UI
        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be clicked; only file rows (section -1) are enabled.
            return items.get(position).section == -1;
        }

        // Context: UI
        @Override
        public boolean areAllItemsEnabled() {
            // Returns false because header rows are mixed in and report themselves disabled.
            return false;
        }

        /**
         * Every row reports id 0; rows are identified by position and dsid instead.
         */
        public long getItemId(int position) {
            return 0;
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        // Context: UI
        @Override
        public void onModeSelected(int order) {
            // Mode 0 or 1 becomes -10 or -9; the posted merge adds 10 back and re-sorts the list.
            // Taking the pending lock keeps the change from interleaving with a running merge.
            synchronized (pending) {
                sortDirection = order - 10;
                AndroidApp.runOnMainThread(this);
            }
        }

        /**
         * Finds a row's file by dsid through the key map; it returns null for headers and for
         * unknown dsids.
         */
        private ChangeEvent findFile(String dsid) {
            final Row row = itemsByKey.get(dsid);

            if (row != null) {
                return row.file;
            }

            return null;
        }

        /**
         * Decides whether a record belongs to the current view. At the root it must have no parent
         * or a parent without a stored path; a database error counts the parent as having a path,
         * so the item is excluded. Inside a folder the parent id must equal the folder's dsid.
         */
        private boolean isSyncedFile(ChangeEvent file) {
            final String parentId = file.getItem().getParentFolderPath();

            if (currentFolder == null) {
                String rootPath = null;

                if (parentId != null) {
                    try {
                        rootPath = OfflineDatabase.getInstance().getFilePathByDsid(parentId);
                    } catch (DatabaseException exception) {
                        Logger.getInstance().error("SyncedList exception:", exception);
                        rootPath = "Error";
                    }
                }

                return rootPath == null; // Item is at root of User
            }

            return currentFolder.getDsid().equals(parentId);
        }

        /**
         * Queues a record as an add. It is marked with the transfer progress when a transfer
         * exists, or with state 3 when its path is actively syncing; otherwise it stays an
         * unmarked synced row.
         */
        private void addSyncedFile(ChangeEvent file) {
            // Switches to list mode without forcing a redraw; this also runs on the loading
            // thread, which is why updateViewMode is synchronized.
            updateViewMode(2, false);

            final SyncState state = SyncRegistry.getInstance().findTransferByItem(file);
            final Row row = new Row();

            if (state != null) {
                row.marked = true;
                row.state = state.getProgress();
            } else if (SyncController.isPathActive(file.getDsid())) {
                row.marked = true;
                row.state = 3;
            }

            queueRow(file, row, 0);
        }

        // Context: UI
        private boolean isMarked(String dsid) {
            // Reports false for unknown dsids, so the item menu then offers the unmarked actions.
            final Row row = itemsByKey.get(dsid);

            if (row != null) {
                return row.marked;
            }

            return false;
        }

        // Context: UI
        private void refreshAll() {
            // Full reload: the old thread is cancelled first so its late result is ignored, then
            // the rows are cleared, the title is updated and a new load starts.
            stopSync();
            clearAll();
            fragment.updateTitleFor(SyncedList.this);
            startLoading();
        }

        /**
         * Drops a row from both the key map and the list; it does not touch the counters, so it is
         * only used for header rows.
         */
        private void removeKey(String dsid) {
            final Row row = itemsByKey.get(dsid);

            if (row != null) {
                itemsByKey.remove(dsid);
                items.remove(row);
            }
        }

        // Context: UI
        private void startLoading() {
            // During a database migration no thread starts; the forced empty state shows the
            // migration message, and onMigrated later calls refreshAll.
            if (OfflineDatabase.getInstance().isMigrating()) {
                updateViewMode(1, true);
            } else {
                updateRootPath();
                updateViewMode(0, false);
                fragment.setProgressVisible(true);

                // At the root the resync-all action is disabled until the load reports whether
                // there are rows.
                if (currentFolder == null) {
                    updateResyncItem(false);
                }

                syncThread = new SyncThread();
                syncThread.start();
            }
        }

        /**
         * Only flags the thread; it keeps running until its next visit check and then stops.
         */
        private void stopSync() {
            if (syncThread != null) {
                syncThread.cancel();
                syncThread = null;
            }
        }

        /**
         * On re-attach without a reload, the UI state is recomputed from the rows already held;
         * while a load runs, its own completion does this.
         */
        private void refreshIfIdle() {
            if (syncThread == null) {
                applyCount(items.size() + pending.size());
            }
        }

        // Context: UI
        private void applyCount(int count) {
            // A count of 0 shows the empty state; anything else shows the list. unlock forces the
            // view update even if the mode is unchanged.
            updateViewMode((count == 0) ? 1 : 2, true);

            if (fragment != null) {
                fragment.setProgressVisible(false);
            }

            // Resync-all is disabled only for an empty root view; inside a folder it stays enabled
            // because it resyncs the folder itself.
            updateResyncItem(!(currentFolder == null && items.size() <= 0 && pending.size() <= 0));
            updateEmptyState();
        }

        private void updateEmptyState() {
            if (fragment != null) {
                boolean enable = false;

                if ((items.size() != 0) || (pending.size() != 0)) {
                    // Select is offered when rows exist and the view is the root, or a folder
                    // under the user's root path, or a folder view that lists at least one folder.
                    enable = currentFolder == null || currentFolder.getPath().startsWith(userRootPath) || folderCount != 0;
                }

                // The layout is refreshed only when enableAction returns something other than the
                // requested value.
                if (fragment.getContentView().enableAction(3, enable) != enable) {
                    fragment.getContentView().updateLayout();
                }
            }
        }

        // Context: UI
        private void updateHeaders(boolean hadSynced) {
            // Headers exist only while at least one row is marked. They are added or removed when
            // the marked count crosses zero between merges.
            boolean hasSynced = (syncedCount > 0);

            if (hadSynced && !hasSynced) {
                removeKey("header:0");
                removeKey("header:1");
            } else if (!hadSynced && hasSynced) {
                addHeader(0);
                addHeader(1);
            }
        }

        // Context: UI and Background
        private void addRow(SyncState state, int listOrigin) {
            // Queues a transfer's item as a marked add with listOrigin as its state; items that
            // are missing or outside the current view are ignored.
            final ChangeEvent file = state.getRemoteItem();
            Row row;

            // The name listOrigin is used as the row state here, and queueRow is always given
            // origin 0.
            if (file != null && isSyncedFile(file)) {
                row = new Row();
                row.marked = true;
                row.state = listOrigin;
                queueRow(file, row, 0);
            }
        }

        /**
         * Inserts a header directly into items under its "header:n" key, without going through the
         * pending queue; it is called from the merge with the lock held.
         */
        private void addHeader(int section) {
            final String dsid = "header:" + section;
            final Row row = new Row();
            row.section = section;

            itemsByKey.put(dsid, row);

            // The new row is its own object, so for a header, whose band no other row shares, the
            // search comes back negative and this converts it to the insertion point.
            int insertInto = -(Collections.binarySearch(items, row, this) + 1);
            items.add(insertInto, row);
        }

        // Context: UI and Background
        private void queueRow(ChangeEvent file, Row row, int origin) {
            // Origin 0 adds or replaces, 1 removes, and 2 rechecks an already listed row against
            // the database; the merge in run acts on it.
            row.origin = origin;
            row.file = file;

            synchronized (pending) {
                pending.add(row);

                // The first row of a batch posts the merge 100 ms ahead, so rows arriving in that
                // window are merged and redrawn together.
                if (dirty == false) {
                    dirty = true;

                    // Give it a chance to quickly gather more information
                    PlatformProvider.getPlatform().postDelayed(this, 100L);
                }
            }
        }

        /**
         * Resets every collection and counter together, so the headers and counts cannot outlive
         * the rows they describe.
         */
        private void clearAll() {
            items.clear();
            itemsByKey.clear();
            pending.clear();
            syncedCount = 0;
            folderCount = 0;
            dirty = false;
            notifyDataSetChanged();
        }

        // Context: UI and Background
        @Override
        public void run() {
            // Merges queued rows into the sorted list under the pending lock, then updates the
            // headers and bottom menu and notifies observers only if rows changed.
            boolean changed = false;

            synchronized (pending) {
                // A pending sort change re-sorts the existing rows before any new row is inserted,
                // so binarySearch below works on a list sorted by the new order.
                if (sortDirection < 0) {
                    sortDirection += 10;
                    Collections.sort(items, this);
                    changed = true;
                }

                // Captured before merging so updateHeaders can see whether the marked count
                // crossed zero.
                boolean hadSynced = (syncedCount > 0);

                for (Row row : pending) {
                    final ChangeEvent file = row.file;
                    final Row oldRow = itemsByKey.get(file.getDsid());

                    // A recheck only applies to listed rows. A stored path turns it into a replace
                    // with a fresh unmarked row, and no path turns it into a removal. An unlisted
                    // recheck keeps origin 2 and is dropped.
                    if (row.origin == 2 && itemsByKey.get(row.file.getDsid()) != null) {
                        String path = null;

                        try {
                            path = OfflineDatabase.getInstance().getFilePathByDsid(row.file.getDsid());
                        } catch (DatabaseException exception) {
                            Logger.getInstance().error("SyncedList exception:", exception);
                        }

                        if (path != null) {
                            row.origin = 0;
                        } else {
                            row.origin = 1;
                        }
                    }

                    // Removal adjusts the counters from the old row, since it was the one counted.
                    if (row.origin == 1 && oldRow != null) {
                        itemsByKey.remove(file.getDsid());
                        items.remove(oldRow);

                        if (oldRow.marked) {
                            syncedCount--;
                        }

                        if (oldRow.file != null && oldRow.section == -1 && oldRow.file.isFolder()) {
                            folderCount--;
                        }

                        changed = true;
                    }


                    // Add or replace. A replaced row adjusts syncedCount only when its marked flag
                    // changes, and folderCount only changes for rows that were not listed before.
                    if (row.origin == 0) {
                        itemsByKey.put(file.getDsid(), row);

                        if (oldRow != null) {
                            items.remove(oldRow);

                            if (oldRow.marked && !row.marked) {
                                syncedCount--;
                            } else if (!oldRow.marked && row.marked) {
                                syncedCount++;
                            }
                        } else {
                            if (row.marked) {
                                syncedCount++;
                            }

                            if (row.file != null && row.section == -1 && row.file.isFolder()) {
                                folderCount++;
                            }
                        }

                        // binarySearch returns -(insertion point) - 1 when no row compares equal,
                        // so this gives the insertion point. When an equal-sorting row is found,
                        // the row is inserted at that row's index.
                        int found = Collections.binarySearch(items, row, this);
                        int insert = (found >= 0) ? found : -(found + 1);

                        items.add(insert, row);

                        changed = true;
                    }
                }

                // Empty the queue and reset dirty flag
                pending.clear();
                dirty = false;
                // Headers are added with the lock still held, so they are inserted into the same
                // list state the rows were merged into.
                updateHeaders(hadSynced);

                if (currentFolder == null) {
                    // At the root, resync-all needs an unmarked row: with marked rows present the
                    // list must exceed marked rows plus two headers. For example, 3 marked rows in
                    // 5 items leaves none, so the action is disabled.
                    updateResyncItem((syncedCount > 0) ? (items.size() > (syncedCount + 2)) : (items.size() != 0));
                }

                updateEmptyState();
                // This does not force a redraw, so an unchanged mode is not shown again.
                updateViewMode((items.size() != 0) ? 2 : 1, false);
            }

            // The notify happens outside the lock, and only when a row was added, removed or
            // re-sorted.
            if (changed) {
                notifyDataSetChanged();
            }
        }

        // Context: UI
        private void copyLink(String dsid) {
            // Resolves the item's stored path and passes it as a UriFile to handler 430; nothing
            // happens when the dsid is unknown or has no path.
            final ChangeEvent file = findFile(dsid);
            String filePath = null;

            if (file != null) {
                try {
                    filePath = OfflineDatabase.getInstance().getFilePathByDsid(file.getDsid());
                } catch (DatabaseException exception) {
                    Logger.getInstance().error("SyncedList: exception", exception);
                }
            }

            if (filePath != null) {
                final UriFile target = new UriFile(filePath, false);
                final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 430);

                action.addItem(target);
                action.start();
            }
        }

        /**
         * Queues an empty row with origin 1, which removes the dsid's row on the next merge if it
         * is listed.
         */
        public void queueFile(ChangeEvent file) {
            final Row row = new Row();

            queueRow(file, row, 1);
        }

        /**
         * When the changed item is the folder being shown, the whole view reloads on the main
         * thread. Any other item is queued for a recheck against the database.
         */
        @Override
        public void onTransferChanged(SyncState state) {
            final ChangeEvent file = state.getRemoteItem();

            if (currentFolder != null && file != null && currentFolder.getDsid().equals(file.getDsid())) {
                AndroidApp.runOnMainThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            refreshAll();
                        }
                    }
                );
            } else if (file != null) {
                final Row row = new Row();

                queueRow(file, row, 2);
            }
        }

        /**
         * A newly queued transfer appears as a marked row carrying its progress, if the item
         * belongs to this view.
         */
        @Override
        public void onTransferQueued(SyncState state) {
            addRow(state, state.getProgress());
        }

        @Override
        public void onTransferAdded(FileTransfer event) {
        }

        /**
         * A finished sync is what the registry reports (it does not pass onTransferChanged on to
         * its listeners), so it is handled as that change: the shown folder reloads, any other
         * row is re-checked and, still synced, shows its last sync time instead of a sync state.
         */
        @Override
        public void onTransferCompleted(SyncState state) {
            onTransferChanged(state);
        }


        @Override
        public void onTransferCancelled(FileTransfer event) {
        }

        @Override
        public void onTransferUpdated(FileTransfer event) {
        }

        public void onSyncDone(SyncState state) {
        }

        @Override
        public void onQueueMessage(String dsid) {
           // Not needed
        }

        /**
         * When a download is removed, its file is re-added if it belongs here. addSyncedFile then
         * marks it only if another transfer or active sync still covers it.
         */
        @Override
        public void onTransferRemoved(FileTransfer event) {
            final FailureCallback source = event.getOwner();

            if (source instanceof HttpFileDownloader) {
                final FileItem file = ((HttpFileDownloader) source).getItem();

                if (file != null) {
                    if (isSyncedFile(file)) {
                        addSyncedFile(file);
                    }
                }
            }
        }

        @Override
        public void onQueueComplete(Vector added, Vector updated, Vector deleted) {
           // Not needed here
        }

        @Override
        public void onQueueError(int type, String dsid) {
            // Type 1 removes a listed row. Type 2 re-reads a listed record from the database and
            // re-adds it, so it drops back to its unmarked or current state. Dsids that are not
            // listed are ignored.
            if (1 == type) {
                final ChangeEvent file = SyncedList.this.adapter.findFile(dsid);

                if (file != null) {
                    SyncedList.this.adapter.queueFile(file);
                }
            } else if (2 == type) {
                final ChangeEvent file = SyncedList.this.adapter.findFile(dsid);

                if (file != null) {
                    try {
                        final ChangeEvent record = OfflineDatabase.getInstance().getRecordByDsid(dsid);

                        if (record != null) {
                            SyncedList.this.adapter.addSyncedFile(record);
                        }
                    } catch (DatabaseException exception) {
                        Logger.getInstance().error("SyncedList exception", exception);
                    }
                }
            }
        }

        /**
         * Returns file rows whose name resolves to a MIME type through the resolver. Header rows
         * are skipped because their file is null.
         */
        @Override
        public Vector<ChangeEvent> getPinnedItems() {
            final Vector<ChangeEvent> files = new Vector();

            for (Row row : items) {
                if (row.file != null && row.file instanceof FileItem
                        && MimeTypeResolver.getInstance().getString(row.file.toString()) != null) {
                    files.add(row.file);
                }
            }

            return files;
        }

        /**
         * Returns rows that are FileVersionRecord or video records, and any other FileItem only
         * when imagesOnly is false; folders and headers are never included.
         */
        @Override
        public Vector<ChangeEvent> getVisibleItems(boolean imagesOnly) {
            final Vector<ChangeEvent> files = new Vector();

            for (Row row : items) {
                if (row.file != null) {
                   if (row.file instanceof FileVersionRecord || row.file.isVideo()) {
                        files.add(row.file);
                   } else if (imagesOnly != true && row.file instanceof FileItem) {
                        files.add(row.file);
                   }
                }
            }

            return files;
        }
    }

    //region Constructor
    public SyncedList(ServiceRegistry session) {
        // The session supplies the grace-period check used to restrict the resync and refresh
        // actions.
        super();
        this.session = session;
        initState();
        thumbSize = AndroidApp.getDimensionPixelSize(R.dimen.thumb_size);
    }
    //endregion

    //region Initialization
    private void initState() {
        // The adapter is created before the sort menu because setupSortMenu registers it as the
        // sort listener.
        needsReload = true;
        adapter = new SyncedAdapter();
        currentFolder = null;
        folderStack = new Stack();
        setupSortMenu();
        selectedIndex = -1;
    }

    /**
     * Mode ids 0 and 1 match the sortDirection values the adapter uses after subtracting and
     * re-adding 10.
     */
    private void setupSortMenu() {
        actionSheet = new SortModel("synced_list");
        actionSheet.addMode(0);
        actionSheet.setModeLabel(0, R.string.sortmode_by_name_a_z);
        actionSheet.addMode(1);
        actionSheet.setModeLabel(1, R.string.sortmode_by_name_z_a);
        actionSheet.setListener(adapter);
        actionSheet.reapplySortMode();
    }

    /**
     * Action ids 1, 2 and 3 are the ones handled in onBottomAction and toggled by updateResyncItem
     * and updateEmptyState.
     */
    private void addMenuItems(BottomMenu menu) {
        menu.addAction(1, R.string.SyncedList_resync_all, R.drawable.ic_resync_all);
        menu.addAction(2, R.string.list_menu_sort_mode, R.drawable.option_bt_sort);
        menu.addAction(3, R.string.option_select, R.drawable.option_bt_select);
    }
    //endregion

    private void reloadList(boolean dropFlag) {
        // Rebuilds the option set pushed to the multi-select controller. With dropFlag the
        // previous set is restored first, so entering a folder replaces the set instead of
        // stacking another.
        if (fragment != null) {
            if (dropFlag == true) {
                fragment.getAdapter().restorePrevious();
            }

            ArrayList<MenuItem2> items = new ArrayList();
            // Option 1 (resync) is always included; option 2 (send) is only offered at the root,
            // and inside a folder the resync option gets flag 64 instead.
            MenuItem2 option = new MenuOption(1, null, true);

            if (currentFolder == null) {
                items.add(new MenuOption(2, null, true));
            } else {
                option.addFlags(64);
            }

            items.add(option);
            items.add(new MenuOption(0, null, true));
            fragment.getAdapter().pushItems(items);
        }
    }

    /**
     * Repaints the rows every minute so the relative last-sync captions stay current. The identity
     * check stops the chain once detach sets refreshTask to null or a later call replaces it.
     */
    private void scheduleRefresh() {
        // Repaint the list every 60 seconds while this runnable is the current refresh task
        AndroidApp.postDelayedOnMainThread(
                refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();

                        if (refreshTask == this) {
                            AndroidApp.postDelayedOnMainThread(this, 60 * 1000);
                        }
                    }
                },
                60 * 1000);
    }

    @Override
    public void refreshItems() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Drops all rows and cancels loading, so the next attach performs a full reload.
     */
    @Override
    public void truncate(int level) {
        adapter.stopSync();
        adapter.clearAll();
        needsReload = true;
    }

    // Context: UI
    @Override
    public void onMigrated() {
        // The database may report the end of migration from another thread, so the reload is
        // posted to the main thread.
        AndroidApp.runOnMainThread(
            new Runnable() {
                @Override
                public void run() {
                    adapter.refreshAll();
                }
            }
        );
    }

    /**
     * 2 opens the sort selector, 1 resyncs everything in scope and 3 turns on multi-select for the
     * list.
     */
    @Override
    public void onBottomAction(int itemId) {
        switch (itemId) {
            case 2:
                actionSheet.showSelector(activity);
                break;

            case 1:
                resyncAll();
                break;

            case 3:
                final MultiSelect menu = fragment.getAdapter();

                menu.setMultiSelect(true, fragment.getContentView());
                break;
        }
    }

    /**
     * Uses handler 60. In a folder the folder itself is resynced; at the root every unmarked file
     * row with a stored path is added, and a confirmation title and message are set.
     */
    private void resyncAll() {
        final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 60);

        if (currentFolder != null) {
            action.addItem(currentFolder);
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                final Row row = (Row) adapter.getItem(i);

                // Headers and marked rows are skipped; marked rows already have a transfer or an
                // active sync.
                if (row.section == -1 && row.marked == false) {
                    final String dsid = ((Row) adapter.getItem(i)).file.getDsid();
                    String filePath = null;

                    try {
                        filePath = OfflineDatabase.getInstance().getFilePathByDsid(dsid);
                    } catch (DatabaseException exception) {
                        Logger.getInstance().error("SyncedList exception:", exception);
                    }

                    if (filePath != null) {
                        action.addItem(filePath);
                    }
                }
            }
            action.setParameter("header", AndroidApp.getString(R.string.SyncHandler_Dialog_all_title));
            action.setParameter("message", AndroidApp.getString(R.string.SyncHandler_Dialog_all_body));
        }

        // Analytics is logged only when the handler reports success.
        action.setParameter("success_callback", new Runnable() {
            @Override
            public void run() {
                Analytics.logEvent("ResyncAll");
            }
        });
        action.start();
    }

    @Override
    public void onSelectionFinished() {
        // NOP
    }

    @Override
    public void onShow() {
        // NOP
    }

    @Override
    public void setPrevious(ViewStacks.ViewEntry previous) {
        HandlerFactory.applyAction(0, this, "global", true);
    }

    /**
     * Unbinds everything attach set up, in reverse. Observer removal errors are ignored. Nulling
     * the fields ends the repaint chain and makes the posted UI runnables skip their work.
     */
    @Override
    public void detach(DataSetObserver observer, boolean destroyView) {
        try {
            adapter.unregisterDataSetObserver(observer);
        } catch (Exception exception) {
            // Ignore
        }

        // Releases images loaded with the adapter as callback in getView.
        AndroidApp.getInstance().recycleImage(adapter);
        fragment.getAdapter().setMultiSelect(false, null);

        SyncRegistry.getInstance().removeListener(adapter);
        HandlerFactory.applyAction(2, adapter, null, false);
        fragment.getAdapter().restorePrevious();

        activity = null;
        fragment = null;
        listView = null;
        refreshTask = null;

        OfflineDatabase.getInstance().removeListener(this);
    }

    // Context: UI
    private synchronized void updateViewMode(int mode, boolean unlock) {
        // Synchronized because both the loading thread and the UI thread call it. The actual view
        // change is posted to the main thread and skipped after detach.
        boolean update = (viewMode != mode);

        if (update || unlock) {
            viewMode = mode;

            AndroidApp.runOnMainThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (fragment != null) {
                            // Mode 1 shows the empty state: a migration message during migration,
                            // the synced empty page at the root, or the general view-only message
                            // in a folder.
                            if (mode != 1) {
                                fragment.showEmptyState(false, null);
                            } else {
                                ViewStacks.EmptyState state = new ViewStacks.EmptyState();

                                state.messageText = AndroidApp.getString(R.string.EmptyState_general_view_only);

                                if (OfflineDatabase.getInstance().isMigrating()) {
                                    state.messageText = AndroidApp.getString(R.string.SyncHandler_migrationMessage);
                                } else if (currentFolder == null) {
                                    state.configure(R.drawable.empty_offline, R.string.EmptyState_titleSynced, R.string.EmptyState_synced);
                                }

                                fragment.showEmptyState(true, state);
                            }
                        }
                    }
                });
        }
    }

    /**
     * Resync-all stays disabled whenever the grace-period check is true, whatever the caller asked
     * for.
     */
    private void updateResyncItem(boolean enable) {
        if (fragment != null) {
            enable = !session.sessionService.checkGracePeriod(false) && enable;

            final BottomMenu menu = fragment.getContentView();

            menu.enableAction(1, enable);
            menu.updateLayout();
        }
    }

    //region Listener
    @Override
    public void attach(MainActivity activity, DataSetObserver observer) {
        // The activity and view stack are bound first, because every later step and the menu
        // callbacks read them.
        this.activity = activity;
        fragment = activity.getViewStacks();
        adapter.registerDataSetObserver(observer);

        OfflineDatabase.getInstance().addListener(this);
        listView = fragment.getListView(false);
        AndroidApp.setListAdapter(listView, adapter);
        listView.setOnItemClickListener(adapter);
        // A long press on a file row starts multi-select on that dsid; the press is always
        // consumed, even on headers.
        listView.setOnItemLongClickListener(
            new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final Row row = (Row) adapter.getItem(position);

                    if (row.file != null) {
                        fragment.getAdapter().start(fragment.getContentView(), row.file.getDsid());
                    }

                    return true;
                }
            });

        if (selectedIndex != -1) {
            listView.setSelection(selectedIndex);
        }

        // The bottom menu is rebuilt from scratch because other list entries share it.
        final BottomMenu menu = fragment.getContentView();

        menu.setHandler(this);
        menu.resetSet();
        addMenuItems(menu);
        menu.updateLayout();
        reloadList(false);

        // A full reload runs after truncation or on first attach; otherwise the held rows are kept
        // and only the UI state is recomputed.
        if (needsReload) {
            adapter.refreshAll();
            needsReload = false;
        } else {
            adapter.refreshIfIdle();
        }

        // The adapter starts receiving transfer events only after loading was started, and the
        // repaint timer starts last.
        SyncRegistry.getInstance().addListener(adapter);
        HandlerFactory.applyAction(2, adapter, null, true);
        scheduleRefresh();
    }
    //endregion

    @Override
    public void onPermissions(MenuItem2 option, String[] dsids) {
        // Runs a bulk action on the selected dsids: 1 resync, 0 refresh, 2 send.
        switch (option.getId()) {
            case 1:
                resyncFiles(dsids);
                break;

            case 0:
                refreshFiles(dsids);
                break;

            case 2:
                sendSelected(dsids);
                break;
        }
    }

    /**
     * Resyncs the stored paths of the given dsids through handler 60, skipping dsids without a
     * path.
     */
    private void resyncFiles(String[] selection) {
        final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 60);

        for (String dsid : selection) {
            String filePath = null;

            try {
                filePath = OfflineDatabase.getInstance().getFilePathByDsid(dsid);
            } catch (DatabaseException exception) {
                Logger.getInstance().error("SyncedList exception:", exception);
            }

            if (filePath != null) {
                action.addItem(filePath);
            }
        }
        action.start();
    }

    /**
     * Passes each dsid's listed record to handler 10 with update_content set, including the null
     * returned for dsids that are not listed.
     */
    private void refreshFiles(String[] selection) {
        final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 10);

        for (String dsid : selection) {
            action.addItem(adapter.findFile(dsid));
        }
        action.setParameter("update_content", Boolean.TRUE);
        action.start();
    }

    /**
     * Sends the listed records through handler 110, skipping dsids that are not listed.
     */
    private void sendSelected(String[] selection) {
        final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 110);

        for (String dsid : selection) {
            final ChangeEvent item = adapter.findFile(dsid);

            if (item != null) {
                action.addItem(item);
            }
        }
        action.start();
    }

    /**
     * While the path is not actively syncing, the row is refreshed from its stored record, or
     * removed when no record exists. While it is syncing, the transfer is paused instead.
     */
    private void openItem(ChangeEvent file) {
        if (!SyncController.isPathActive(file.getDsid())) {
            ChangeEvent item = null;

            try {
                item = OfflineDatabase.getInstance().getRecordByDsid(file.getDsid());
            } catch (DatabaseException exception) {
                // NOP
            }

            if (item != null) {
                adapter.addSyncedFile(item);
            } else {
                adapter.queueFile(file);
            }
        } else {
            SyncRegistry.getInstance().setPausedFor(file, true);
        }
    }

    public void onItemClick2Handled() {
    }

    /**
     * Back inside a folder goes to the parent, or to the root when the stack is empty, and reports
     * the event as handled; at the root back is left to the caller.
     */
    @Override
    public boolean canDismiss() {
        // Check if the user is navigating through folder
        if (currentFolder != null) {
            currentFolder = folderStack.isEmpty() ? null : folderStack.pop();
            adapter.refreshAll();
            reloadList(true);

            return true;
        }

        return false;
    }

    @Override
    public void populate(ShareButtonController control) {
        control.setSelection(new ChangeEvent[] {}, true);
    }

    /**
     * Code 500 makes the stored version of the record be rechecked, so a listed row is replaced or
     * removed on the next merge.
     */
    @Override
    public void onRecordResult(ChangeEvent record, int code) {
        if (code == 500) {
            try {
                final ChangeEvent stored = OfflineDatabase.getInstance().getRecordByDsid(record.getDsid());

                if (stored != null) {
                    final Row row = new Row();

                    adapter.queueRow(stored, row, 2);
                }
            } catch (DatabaseException exception) {
                Logger.getInstance().error("SyncedList exception:", exception);
            }
        }
    }

    /**
     * The folder name is the title inside a folder; the root uses the synced-files title and is
     * marked as root.
     */
    @Override
    public void fillTitle(ViewStacks.TitleState state) {
        if (currentFolder != null) {
            state.isRoot = false;
            state.title = currentFolder.toString();
        } else {
            state.title = AndroidApp.getString(R.string.Nav_synced);
            state.isRoot = true;
        }
    }

    @Override
    public void destroy(boolean isReady) {
        HandlerFactory.applyAction(0, this, "global", false);
    }

    /**
     * Per-item menu options carry the dsid as their label. Each id runs the matching single-item
     * action: 4 via handler 340, 3 opens or pauses, 5 copies the link.
     */
    @Override
    public void onSelect(MenuItem2 option) {
        final String dsid = ((MenuOption) option).getLabel();

        switch (option.getId()) {
            case 4: {
                final HandlerFactory.ActionHandler action = HandlerFactory.createHandler(activity, 340);

                action.addItem(adapter.findFile(dsid));
                action.start();
                break;
            }

            case 1:
                resyncFiles(new String[]{dsid});
                break;

            case 0:
                refreshFiles(new String[]{dsid});
                break;

            case 2:
                sendSelected(new String[]{dsid});
                break;

            case 3:
                openItem(adapter.findFile(dsid));
                break;

            case 5:
                adapter.copyLink(dsid);
                break;
        }
    }

    /**
     * Builds the option list for one row, and returns it empty for unknown dsids. A marked row
     * offers open/pause (3). An unmarked row offers resync (1) for folders or any root item, and
     * send (2) when there is no conflict. Resync and refresh get flag 16 during the grace period.
     */
    @Override
    public ArrayList<MenuItem2> loadChildren(String dsid) {
        final ArrayList<MenuItem2> children = new ArrayList();
        final ChangeEvent file = adapter.findFile(dsid);

        if (file == null) {
            return children;
        }

        boolean restricted = session.sessionService.checkGracePeriod(false);
        MenuItem2 option;

        if (adapter.isMarked(dsid)) {
            children.add(new MenuOption(3, dsid));
        } else {
            if (file.isFolder() || currentFolder == null) {
                option = new MenuOption(1, dsid);

                if (restricted) {
                    option.addFlags(16);
                }

                children.add(option);
            }

            if (UnsyncHandler.checkConflict(file) == 0) {
                option = new MenuOption(2, dsid);
                children.add(option); // share
            }
        }

        // Copy link, refresh and the handler-340 option are added for marked and unmarked rows
        // alike, under their own conditions.
        if (file instanceof FileItem) {
            option = new MenuOption(5, dsid);
            children.add(option); // copy link
        }

        // Refresh needs an initialized cache and a record inside the sync root.
        if (SessionState.getInstance().isCacheInitialized() && file.isInSyncRoot()) {
            option = new MenuOption(0, dsid);

            if (restricted) {
                option.addFlags(16);
            }

            children.add(option);  //refresh
        }

        if (!file.isFolder()) {
            option = new MenuOption(4, dsid);
            children.add(option);
        }

        return children;
    }

    @Override
    public boolean hasQuickActions() {
        return true;
    }

    @Override
    public String getContextKey(ContextMenu.ContextMenuInfo info) {
        return null;
    }

    @Override
    public View getSelectionHeader() {
        return null;
    }

    /**
     * Returns true for every link without inspecting it.
     */
    @Override
    public boolean handleUrl(String link) {
        return true;
    }
}
