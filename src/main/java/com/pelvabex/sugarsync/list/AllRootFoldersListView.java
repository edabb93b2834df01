/*
 * Shows the top-level folder list, mixing folders the user owns with folders others share, and
 * adds a device filter and three sort modes. As records enter or leave the paged adapter,
 * fillParents keeps workspaceCounters, a count of folders per device path plus a cloud-only key,
 * and the device dialog's DevicesAdapter builds its rows from those counts. Picking a row calls
 * setFilterPath, which installs this view as the adapter's filter so that isValid decides which
 * folders show. Broadcasts from the contact, shared-folder-ref and workspace caches are registered
 * in addQueryListener and removed in closeQuery; they rebuild the counters and refresh both lists.
 */
package com.pelvabex.sugarsync.list;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.handler.PagedAdapter;
import com.pelvabex.app.handler.AllRootFoldersListViewHandler;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.recordwrapper.BBSharedFolderRefRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.elementhandler.ElementHandlerFactory;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.sugarsync.view.SortSelector;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AllRootFoldersListView extends SugarSyncListView implements PagedAdapter.Filter {

    /**
     * Sort mode ids registered in createSortSelector, where each id is paired with a name resource
     * and a comparator.
     */
    private static final int OWNER_SORT_MODE = 0;
    private static final int NAME_SORT_MODE = 1;
    private static final int DATE_SORT_MODE = 2;

    /**
     * Sentinel keys stored in filterPath and in workspaceCounters beside real device paths:
     * ALL_FOLDERS_PATH turns filtering off, and CLOUD_ONLY_PATH stands for folders mapped to no
     * device.
     */
    private static final String ALL_FOLDERS_PATH = "ALL_FOLDERS";
    private static final String CLOUD_ONLY_PATH = "CLOUND_ONLY";

    private View buttonPoint;
    private QueryResultListener queryListener;
    /**
     * Maps each device path, or CLOUD_ONLY_PATH, to the number of adapter folders under it. Only
     * fillParents changes the values, by +1 on add and -1 on remove, so a count can fall to 0
     * while its key stays.
     */
    private Hashtable<String, Integer> workspaceCounters = new Hashtable<String, Integer>();
    /**
     * Starts at the all-folders key, so nothing is hidden until the user picks an entry in the
     * device dialog.
     */
    private String filterPath = ALL_FOLDERS_PATH;
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Contact names feed only the owner labels and the owner sort, so a contact change
            // just redraws the rows.
            if (action.equals("IContactCache.updated")) {
                filesAdapter.notifyDataSetChanged();
            } else if (action.equals("ISharedFolderRefCache.update") || action.equals("IWorkspaceCache.update")) {
                // Re-applies the current filter, because new shared-folder refs or device mappings
                // can change which folders pass isValid.
                setFilterPath(filterPath, false);
                // The counters are rebuilt from scratch: clearing them and then adding +1 for
                // every record yields counts that match the new mappings.
                workspaceCounters.clear();
                final boolean workspacesUpdate = action.equals("IWorkspaceCache.update");
                filesAdapter.handleAllRecords(new PagedAdapter.RecordHandler() {
                    @Override
                    public boolean handleRecord(BBRecord rec) {
                        fillParents(rec, 1);
                        if (workspacesUpdate && rec instanceof BBFolderRecord &&
                                ((BBFolderRecord) rec).getWorkspacePath() != null) {
                            // force=true re-reads the device even for folders that already have a
                            // workspace path, so a folder now on another single device picks up
                            // the new path; folders whose path is null are skipped by the check
                            // above.
                            updateWorkspacePath((BBFolderRecord) rec, true);
                        }
                        return true;
                    }
                });
                // Non-null only while the device dialog is open; setNotify queues a refresh of its
                // rows with the new counts.
                if (devicesAdapter != null)
                    devicesAdapter.setNotify();
                // Only the workspace case can have set new workspace paths on records, so only
                // then is the folder list redrawn.
                if (workspacesUpdate) {
                    filesAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Adapter of the device-filter dialog. It is set in showDeviceSelector, cleared on dismiss,
     * and checked for null at each use.
     */
    private DevicesAdapter devicesAdapter;

    {
        // Runs after the superclass constructor returns and before the constructor body, giving
        // the fields their values for this list.
        handler = new AllRootFoldersListViewHandler().allowMobilePhotos();
        canEditContent = true;
        titleResId = R.string.Nav_content;
        devicesAdapter = null;
    }

    public AllRootFoldersListView() {
        // The cast picks the superclass constructor that takes a BBRecord, passing no record.
        super((BBRecord) null);
    }

    /**
     * Builds the owner label for a shared record from the contact matching its user directory, and
     * falls back to the unknown-contact string when the contact cache has no entry.
     */
    public static String getOwnedLabel(Single root, BBRecord record) {
        BBContactRecord contact = root.contactCache.getContact(record.getUserDirectory());
        return AndroidApp.getString(R.string.FolderList_OwnedByTemplate,
                contact == null ? AndroidApp.getString(R.string.FolderList_UnknownContact) : contact.toString());
    }

    @Override
    protected QueryResultListener addQueryListener() {
        // The superclass listener is also added to the shared-folder cache, so shared folders
        // arrive in the same adapter as owned ones; all three broadcast actions go to the one
        // updateReceiver.
        queryListener = super.addQueryListener();
        root.sharedFolderCache.addQueryListener(queryListener);
        root.localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("IContactCache.updated"));
        root.localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("ISharedFolderRefCache.update"));
        root.localBroadcastManager.registerReceiver(updateReceiver, new IntentFilter("IWorkspaceCache.update"));
        return queryListener;
    }

    @Override
    public void closeQuery() {
        // Undoes addQueryListener before the superclass closes its own query; one unregister call
        // removes the receiver for all three filters.
        root.localBroadcastManager.unregisterReceiver(updateReceiver);
        root.sharedFolderCache.removeQueryListener(queryListener);
        super.closeQuery();
    }

    @Override
    protected boolean acceptRecord(BBRecord newRec) {
        // Only folder records are admitted, which the casts in the adapter callbacks and the owner
        // comparator depend on.
        return newRec instanceof BBFolderRecord;
    }

    @Override
    public void fillTitle(ViewStacks.TitleState model) {
        model.title = title == null ? AndroidApp.getString(titleResId) : title;
        // The subtitle names the active filter, a device name or the cloud-only label, and is null
        // for the all-folders key.
        model.subtitle = (filterPath == ALL_FOLDERS_PATH ? null : getFilterTitle(filterPath));
    }

    @Override
    protected void setupBottomMenu(BottomMenu menu) {
        super.setupBottomMenu(menu);
        // The filter action opens the device selector through onBottomAction.
        menu.addAction(FILTER_BOTTOM_ID, R.string.option_filter, R.drawable.option_bt_filter);
        menu.setActionLabel(UPLOAD_BOTTOM_ID, R.string.option_add);
    }

    @Override
    protected void makeSelection(BBRecord selected) {
        // Owned folders open through the superclass. A shared folder opens in a new list view
        // bound to the sharer's user directory, with edit rights set by setupCanEditContent, and
        // an "OpenFolder" event is reported through TestBridge.
        if (selected.isOwned()) {
            super.makeSelection(selected);
        } else {
            SugarSyncListView sslv = new SugarSyncListView(selected, true);
            sslv.setUserPath(selected.getUserDirectory());
            setupCanEditContent(sslv, selected);
            stacksManager.pushView(sslv);
            TestBridge.onFlurryEvent("OpenFolder");
        }
    }

    @Override
    public void onBottomAction(int id) {
        switch (id) {
            case UPLOAD_BOTTOM_ID: {
                // Both handlers receive filesAdapter as the "adapter" extra.
                ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.SYNC_TO_ROOT_FOLDER_CONTROL);
                h.addExtra("adapter", filesAdapter);
                h.execute();
                break;
            }
            case NEW_BOTTOM_ID: {
                ElementHandlerFactory.ElementHandler h = ElementHandlerFactory.createImpl(parentActivity, ElementHandlerFactory.NEW_ROOT_FOLDER_CONTROL);
                h.addExtra("adapter", filesAdapter);
                h.execute();
                break;
            }
            case FILTER_BOTTOM_ID: {
                showDeviceSelector();
                break;
            }
            default:
                super.onBottomAction(id);
                break;
        }
    }

    @Override
    protected SortSelector createSortSelector(BBRecord rec) {
        SortSelector s = new SortSelector("root_folders");
        s.addMode(OWNER_SORT_MODE);
        s.setModeName(OWNER_SORT_MODE, R.string.sortmode_by_owner);
        // The casts rely on acceptRecord admitting only BBFolderRecord, and azSort=true keeps
        // names in ascending order.
        s.setModeComparator(OWNER_SORT_MODE, new Comparator<BBRecord>() {
            @Override
            public int compare(BBRecord lhs, BBRecord rhs) {
                return compareRootFolders((BBFolderRecord) lhs, (BBFolderRecord) rhs, true);
            }
        });

        s.addMode(NAME_SORT_MODE);
        s.setModeName(NAME_SORT_MODE, R.string.sortmode_by_folder_name);
        s.setModeComparator(NAME_SORT_MODE, new Comparator<BBRecord>() {
            @Override
            public int compare(BBRecord lhs, BBRecord rhs) {
                return lhs.toString().compareToIgnoreCase(rhs.toString());
            }
        });

        s.addMode(DATE_SORT_MODE);
        s.setModeName(DATE_SORT_MODE, R.string.sortmode_by_date_added);
        s.setModeComparator(DATE_SORT_MODE, new Comparator<BBRecord>() {
            @Override
            public int compare(BBRecord lhs, BBRecord rhs) {
                return lhs.compareTime(rhs);
            }
        });

        return s;
    }

    /**
     * Owned folders sort before shared ones. Shared folders of different users are grouped by
     * contact name, with known contacts before unknown ones, then by user directory. Folders of
     * the same owner, or two owned folders, compare by name ignoring case, reversed when azSort is
     * false; equal names fall back to the tag label, with a null tag first. Example: owned "Docs"
     * against shared "Music" gives -1, and two owned "Docs" tagged null and "Laptop" give -1.
     */
    public int compareRootFolders(BBFolderRecord one, BBFolderRecord two, boolean azSort) {
        // The -1 default is the result when only one is owned, and it is also returned when only
        // the first contact is known.
        int res = -1;
        if (one.isOwned() && !two.isOwned()) {
            // owned folders sort before shared ones
        } else if (!one.isOwned() && two.isOwned()) {
            res = 1;
        } else {
            if (!one.isOwned() && !two.isOwned()) {
                String firstUserPath = one.getUserDirectory();
                String secondUserPath = two.getUserDirectory();
                // Folders with the same user directory skip the owner comparison and fall through
                // to the name comparison below.
                if (!firstUserPath.equals(secondUserPath)) {
                    BBContactRecord firstContact = root.contactCache.getContact(firstUserPath);
                    BBContactRecord secondContact = root.contactCache.getContact(secondUserPath);
                    if (firstContact != null && secondContact == null) {
                        return res;
                    } else if (firstContact == null && secondContact != null) {
                        return 1;
                    } else if (firstContact != null && secondContact != null) {
                        res = firstContact.toString().compareToIgnoreCase(secondContact.toString());
                        if (res != 0) {
                            return res;
                        }
                    }
                    // Reached when neither contact is known or both names tie ignoring case; the
                    // directories differ here, so two different owners never compare as equal.
                    res = firstUserPath.compareTo(secondUserPath);
                    return res;
                }
            }
            res = one.toString().compareToIgnoreCase(two.toString());
            // The name result is negated before the tie check, so the tag tie-break below is never
            // reversed.
            if (!azSort)
                res = -res;
            if (res == 0) {
                String tag1 = one.getTagLabel();
                String tag2 = two.getTagLabel();
                if (tag1 == null && tag2 != null)
                    res = -1;
                else if (tag1 != null && tag2 == null)
                    res = 1;
                else if (tag1 != null && tag2 != null)
                    res = tag1.compareToIgnoreCase(tag2);
            }
        }
        return res;
    }

    @Override
    public void attach(MainActivity mainActivity, DataSetObserver actionsChangedObserver) {
        super.attach(mainActivity, actionsChangedObserver);
        // Registers share, sync and shortcut as the predefined multiselect actions once the
        // superclass has attached the view.
        pushPredefMultiselActions(new int[]{SUGAR_SHARE_ID, SUGAR_SYNC_ID, SUGAR_SHORTCUT_ID});
    }

    @Override
    public void detach(DataSetObserver actionsChangedObserver, boolean pushDialog) {
        stacksManager.getAdapter().restorePrevious();
        super.detach(actionsChangedObserver, pushDialog);
    }

    @Override
    protected PagedAdapter createPagedAdapter() {
        // The subclass keeps workspaceCounters in step with the adapter contents: +1 for every
        // record added and -1 for every record removed.
        return new PagedAdapter(this) {
            @Override
            protected void onElementAdded(BBRecord rec, boolean filtered, int pos) {
                super.onElementAdded(rec, filtered, pos);
                fillParents(rec, 1);
                // pos is where rec was inserted, so the neighbours at pos-1 and pos+1 are the ones
                // compared for the same name.
                checkSameFolderNames((BBFolderRecord) rec, pos);
            }

            @Override
            protected void onElementRemoved(BBRecord old) {
                super.onElementRemoved(old);
                fillParents(old, -1);
            }
        };
    }

    @Override
    protected void handleUpdatesComplete() {
        super.handleUpdatesComplete();
        // After a batch of updates, an open device dialog refreshes its counts.
        if (devicesAdapter != null)
            devicesAdapter.setNotify();
    }

    /**
     * Filter callback, installed only while filterPath holds a device or the cloud-only key. Owned
     * folders take their devices from the workspace cache and shared folders take the mapped paths
     * of their refs; cloud-only passes folders with no device, and any other key passes folders
     * whose devices include it.
     */
    @Override
    public boolean isValid(BBRecord rec) {
        Vector<String> parents;
        if (rec.isOwned()) {
            parents = root.workspaceCache.listDevices(rec);
        } else {
            parents = getParentsForSharedFolder(rec);
        }
        return (filterPath.equals(CLOUD_ONLY_PATH) ? parents.size() == 0 : parents.contains(filterPath));
    }

    @Override
    public View getViewForOneRow(int position, View convertView, ViewGroup parent) {
        ViewGroup result = (ViewGroup) super.getViewForOneRow(position, convertView, parent);
        BBRecord oneRec = filesAdapter.getItem(position);
        // Shared rows get an extra label naming their owner.
        if (oneRec.isOwned() == false) {
            LayoutUtils.organizeLabelLayout(result, oneRec.toString(), null, getOwnedLabel(root, oneRec));
        }
        return result;
    }

    @Override
    public void onMultiSelActivated(boolean activate) {
        // Hides buttonPoint while multiselect is active; the null check covers a view that was
        // never set.
        if (buttonPoint != null)
            buttonPoint.setVisibility(activate ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * The all-folders key clears the adapter filter, and any other key installs this view so
     * isValid is consulted. A "FilterByDevice" event is reported when userUpdate is false, and the
     * title is refreshed so the subtitle follows the filter.
     */
    private void setFilterPath(String path, boolean userUpdate) {
        filterPath = path;
        if (filterPath.equals(ALL_FOLDERS_PATH)) {
            filesAdapter.setFilter(null);
        } else {
            if (!userUpdate)
                TestBridge.onFlurryEvent("FilterByDevice");
            filesAdapter.setFilter(this);
        }
        if (stacksManager != null)
            stacksManager.updateTitleFor(this);
    }

    /**
     * Gathers the mapped workspace paths of every shared-folder ref for the record's path; a ref
     * without mappings adds nothing, and a path mapped by two refs appears twice.
     */
    private Vector<String> getParentsForSharedFolder(BBRecord rec) {
        Vector<String> result = new Vector<String>();
        ArrayList<BBSharedFolderRefRecord> refs = root.sharedFolderRefCache.getSharedFolderRefsForPath(rec.getPath());
        for (BBSharedFolderRefRecord ref : refs) {
            ArrayList<String> parents = ref.getMappedWorkspacePaths();
            if (parents != null)
                result.addAll(parents);
        }
        return result;
    }

    /**
     * Adds add, +1 or -1, to the counter of each device the folder maps to, or to CLOUD_ONLY_PATH
     * when it maps to none. Example: an owned folder on devices A and B that is added and then
     * removed leaves A at 0 and B at 0.
     */
    private void fillParents(BBRecord rec, int add) {
        Vector<String> parents;
        if (rec.isOwned()) {
            parents = root.workspaceCache.listDevices(rec);
        } else {
            parents = getParentsForSharedFolder(rec);
        }
        if (parents.size() == 0)
            parents.add(CLOUD_ONLY_PATH);
        for (String parent : parents) {
            Integer r = workspaceCounters.get(parent);
            // A key not yet present starts from add itself.
            if (r == null) {
                r = add;
            } else {
                r = r + add;
            }
            workspaceCounters.put(parent, r);
        }
    }

    /**
     * Only owned folders are checked, and only against the entries at insertPos-1 and insertPos+1,
     * bounds-checked against the full record list. A neighbour that is owned and has the same name
     * gets a workspace path, as does the new record.
     */
    private void checkSameFolderNames(BBFolderRecord rec, int insertPos) {
        if (rec.isOwned()) {
            int[] checkAddons = new int[]{-1, 1};
            Vector<? extends BBRecord> items = filesAdapter.getAllRecords();
            for (int checkAdd : checkAddons) {
                int checkPos = insertPos + checkAdd;
                if (checkPos >= 0 && checkPos < items.size()) {
                    BBFolderRecord checkItem = (BBFolderRecord) items.elementAt(checkPos);
                    if (checkItem.isOwned() && checkItem.toString().equals(rec.toString())) {
                        updateWorkspacePath(rec, false);
                        updateWorkspacePath(checkItem, false);
                    }
                }
            }
        }
    }

    /**
     * Without force, a folder that already has a workspace path keeps it. The path is set only
     * when the folder maps to exactly one device; zero or several devices leave it unchanged.
     */
    private void updateWorkspacePath(BBFolderRecord rec, boolean force) {
        if (force || rec.getWorkspacePath() == null) {
            Vector<String> parents = root.workspaceCache.listDevices(rec);
            if (parents.size() == 1)
                rec.setWorkspacePath(parents.elementAt(0));
        }
    }

    /**
     * A new DevicesAdapter is built from the current counters every time the dialog opens, and it
     * serves as both list adapter and click listener. Clearing devicesAdapter on dismiss stops
     * broadcasts and update completion from notifying it.
     */
    private void showDeviceSelector() {
        AlertDialog.Builder b = new AlertDialog.Builder(parentActivity);
        b.setTitle(R.string.DeviceFilter_DialogTitle);
        devicesAdapter = new DevicesAdapter();
        b.setAdapter(devicesAdapter, devicesAdapter);
        b.setCancelable(true);
        AlertDialog dlg = b.create();
        devicesAdapter.setDialog(dlg);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                devicesAdapter = null;
            }
        });
        dlg.setOwnerActivity(parentActivity);
        dlg.show();
    }

    /**
     * The two sentinel keys map to string resources, and any other key is a device path looked up
     * in the workspace cache.
     */
    private String getFilterTitle(String path) {
        String string;
        if (path.equals(ALL_FOLDERS_PATH))
            string = AndroidApp.getString(R.string.DeviceFilter_AllFolders);
        else if (path.equals(CLOUD_ONLY_PATH))
            string = AndroidApp.getString(R.string.DeviceFilter_CloudOnly);
        else {
            BBRecord device = root.workspaceCache.getInfo(path);
            string = device.toString();
        }
        return string;
    }

    private int getFilterIcon(String path) {
        return (path.equals(ALL_FOLDERS_PATH) ? R.drawable.devices_all_folders :
                        (path.equals(CLOUD_ONLY_PATH) ? R.drawable.devices_cloud_only : R.drawable.devices_computer)
        );
    }

    /**
     * Rows are ALL_FOLDERS_PATH first, then devices the workspace cache knows, sorted by name
     * ignoring case, then CLOUD_ONLY_PATH when it has a counter. The notification flag coalesces
     * refresh requests so that only one run is queued on the UI thread at a time.
     */
    private class DevicesAdapter extends BaseAdapter implements Runnable, DialogInterface.OnClickListener {

        private ArrayList<String> items;
        private AlertDialog dlg;
        private boolean notification;


        public DevicesAdapter() {
            // refresh(false) skips notifyDataSetChanged, since the list has no observers yet.
            refresh(false);
            notification = false;
        }

        public void setDialog(AlertDialog dialog) {
            dlg = dialog;
        }

        public void setNotify() {
            // While a run is pending, further calls do nothing; run clears the flag before
            // refreshing.
            if (!notification) {
                notification = true;
                AndroidApp.runOnUi(DevicesAdapter.this);
            }
        }

        private void refresh(boolean refreshLayout) {
            items = new ArrayList<String>();
            Enumeration<String> en = workspaceCounters.keys();
            while (en.hasMoreElements()) {
                String key = en.nextElement();
                // Keys whose device the workspace cache no longer knows are left out, so the
                // comparator below only looks up known devices.
                if (!key.equals(CLOUD_ONLY_PATH) && root.workspaceCache.getInfo(key) != null)
                    items.add(key);
            }
            Collections.sort(items, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    BBRecord f = root.workspaceCache.getInfo(lhs);
                    BBRecord s = root.workspaceCache.getInfo(rhs);
                    return f.toString().compareToIgnoreCase(s.toString());
                }
            });
            if (workspaceCounters.containsKey(CLOUD_ONLY_PATH)) {
                items.add(CLOUD_ONLY_PATH);
            }
            // Added at index 0 after sorting, so the all-folders entry always stays on top.
            items.add(0, ALL_FOLDERS_PATH);
            if (refreshLayout)
                notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup gr = (ViewGroup) (convertView == null ?
                    parentActivity.getLayoutInflater().inflate(R.layout.device_filter_item, parent, false) : convertView);
            String path = items.get(position);
            TextView tvText = (TextView) gr.findViewById(R.id.text);
            tvText.setText(getFilterTitle(path) + getFoldersCount(path));
            ImageView ivIcon = (ImageView) gr.findViewById(R.id.image);
            ivIcon.setImageResource(getFilterIcon(path));
            // The mark shows on the row whose key equals the active filter.
            gr.findViewById(R.id.image_mark).setVisibility(path.equals(filterPath) ? View.VISIBLE : View.INVISIBLE);
            return gr;
        }

        private String getFoldersCount(String path) {
            String s;
            // The all-folders row shows no count; any other row appends its counter, giving for
            // example " (3)".
            if (path.equals(ALL_FOLDERS_PATH)) {
                s = "";
            } else {
                int count = workspaceCounters.get(path);
                s = " (" + count + ")";
            }
            return s;
        }

        @Override
        public void run() {
            // A run queued before the dialog was dismissed finds devicesAdapter null and does
            // nothing.
            if (devicesAdapter != null) {
                notification = false;
                refresh(true);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the row index into items, so the chosen key becomes the filter before the
            // dialog closes.
            setFilterPath(items.get(which), true);
            dlg.dismiss();
        }

    }

}
