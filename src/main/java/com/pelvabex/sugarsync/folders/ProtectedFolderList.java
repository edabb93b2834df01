/*
 * Lists protected folders with each one's archive status: last copy, backup frequency and number
 * of archives kept. entries tracks every folder passed in through handleItemAction by path,
 * together with the ArchiveInfo the transport returns for it; only folders whose status is
 * non-null appear as rows in the adapter. A local update broadcast makes reloadStatuses query
 * every status again, inserting or removing rows as folders gain or lose one. Opening a row pushes
 * an ArchiveFolderList for that folder.
 */
package com.pelvabex.sugarsync.folders;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.AppSession;
import app.folderlist.FolderLoader;
import app.config.records.ChangeEvent;
import app.config.records.VersionRecord;
import app.datastore.model.ArchiveInfo;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ImageUtil;
import com.pelvabex.sugarsync.view.SortModel;
import com.pelvabex.sugarsync.view.ViewStacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public class ProtectedFolderList extends SugarSyncListView implements SortModel.SortModeListener {

    /**
     * Keyed by folder path and holding every tracked folder, listed or not, so createView and
     * reloadStatuses can look up its status.
     */
    private ConcurrentHashMap<String, ProtectedFolderEntry> entries = new ConcurrentHashMap<String, ProtectedFolderList.ProtectedFolderEntry>();
    /**
     * Parses the last-run strings in formatLastCopy; created once in the constructor.
     */
    private SimpleDateFormat dateFormat;

    @SuppressLint("SimpleDateFormat")
    public ProtectedFolderList() {
        super(null);
        titleResId = R.string.Nav_protected_folders;
        dateFormat = new SimpleDateFormat("yyy-MM-dd");
        // The root is a VersionRecord titled with the section name, and the loader's refresh
        // resets its path to the current base URL before each load, so the root follows the
        // session's base URL.
        VersionRecord root = new VersionRecord(AndroidApp.getString(titleResId), true);
        adapter.clearAll();
        folderLoader = new FolderLoader(root) {
            @Override
            public void refresh() {
                ((VersionRecord) account).setPath(AppSession.getBaseUrl());
                super.refresh();
            }
        };
        canEditContent = true;
        
        // listen for protected folders status updates
        serviceRegistry.localBroadcast.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadStatuses();
            }
        }, new IntentFilter("ProtectedFolderManager.update"));
    }

    /**
     * Maps scheme index 0 to 5 to the six frequency strings in order, e.g. index 2 gives
     * frScheme3; any other index, negatives included, gives a dash.
     */
    private String describeFrequency(ArchiveInfo status) {
        int resId = 0;
        int freq = status.getSchemeIndex();
        switch(freq) {
        case 0: resId = R.string.ProtectSettings_frScheme1; break;
        case 1: resId = R.string.ProtectSettings_frScheme2; break;
        case 2: resId = R.string.ProtectSettings_frScheme3; break;
        case 3: resId = R.string.ProtectSettings_frScheme4; break;
        case 4: resId = R.string.ProtectSettings_frScheme5; break;
        case 5: resId = R.string.ProtectSettings_frScheme6; break;
        }
        if (resId != 0) {
            return AndroidApp.getString(resId);
        }
        return "-";
    }
    
    private String formatLastCopy(ArchiveInfo status) {
        String res = status.getLastRun();
        // Values of two characters or fewer, such as a dash, are shown as they are; longer ones
        // are parsed as year-month-day and shown with year, date and abbreviated month for the
        // device locale, and a value that fails to parse is also shown raw.
        if (res.length() > 2) {
            try {
                Date date = dateFormat.parse(res);
                Context context = AndroidApp.getContext();
                res = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_YEAR
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            } catch (ParseException e) {
                // ignore
            }
        }
        return res;
    }

    private void reloadStatuses() {
        // Iterating the keys of a ConcurrentHashMap tolerates entries being added or removed while
        // the loop runs.
        for (String path : ((AbstractMap<String, ProtectedFolderEntry>) entries).keySet()) {
            ProtectedFolderEntry entry = entries.get(path);
            ArchiveInfo ps = serviceRegistry.transport.findArchiveByName(path);
            // A folder that just gained a status is inserted. One that just lost it is removed
            // instead. Otherwise only the stored status changes.
            if (entry.protectStatus == null && ps != null) {
                entry.protectStatus = ps;
                insertSorted(entry.folder);
            } else if (entry.protectStatus != null && ps == null) {
                entry.protectStatus = ps;
                clearExisting(entry.folder);
            } else {
                entry.protectStatus = ps;
            }
        }
        // The adapter is refreshed once, after every status has been updated.
        refreshAdapter();
    }
    
    @Override
    protected void handleItemAction(ChangeEvent item, int action) {
        // The old row and entry are always dropped first, so handling the same folder twice leaves
        // a single entry; action 1 then re-adds it and every other action leaves it removed.
        clearExisting(item);
        entries.remove(item.getPath());
        if (action == 1) {
            ProtectedFolderEntry pfe = new ProtectedFolderEntry();
            pfe.folder = item;
            pfe.protectStatus = serviceRegistry.transport.findArchiveByName(item.getPath());
            entries.put(item.getPath(), pfe);
            // Folders that already have a protection status are listed as soon as they are added.
            if (pfe.protectStatus != null) {
                insertSorted(item);
            }
        }
    }

    @Override
    protected void fillEmptyState(ViewStacks.EmptyState es) {
        es.configure(R.drawable.empty_protected_folders, R.string.EmptyState_titleProtectedFolders, R.string.EmptyState_protected_folders);
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        refreshMode();
        View view;
        
        if (convertView != null) {
            view = convertView;
        } else {
            view = activity.getLayoutInflater().inflate(R.layout.list_protected_folder, parent, false);
        }
        
        View customView = view.findViewById(R.id.view_customBackground);
        // Alternate rows are shaded: the custom background shows on odd positions only.
        customView.setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);
        
        ChangeEvent item = adapter.getItem(position);
        
        ImageView icon = (ImageView) view.findViewById(R.id.icon_main);
        icon.setImageResource(getIconRes(item));
        
        View shareState = view.findViewById(R.id.group_right);
        bindShareState(item, shareState);
        
        ImageUtil.bindWithTag((ViewGroup) view, item.toString(), null);
        
        // A folder with no status gets no mark icon (0) and a dash in each of the three value
        // fields.
        ProtectedFolderEntry pfm = entries.get(item.getPath());
        ArchiveInfo status = pfm.protectStatus;

        int icon2 = 0;
        if (status != null) {
            // Active and disabled protection get different marks.
            icon2 = status.isActive() ? R.drawable.mark_protect_active : R.drawable.mark_protect_disabled;
        }

        {
            View protectMark = view.findViewById(R.id.group_left);
            ImageUtil.setSyncIcons(protectMark, icon2, 1);
        }

        TextView text = (TextView) view.findViewById(R.id.text_last_copy_value);
        text.setText(status != null ? formatLastCopy(status) : "-");

        text = (TextView) view.findViewById(R.id.text_frequency_value);
        text.setText(status != null ? describeFrequency(status) : "-");

        text = (TextView) view.findViewById(R.id.text_archives_value);
        text.setText(status != null ? Integer.toString(status.getMaxArchives()) : "-");

        return view;
    }

    @Override
    public void detach(DataSetObserver obs, boolean replacement) {
        // Undoes the pushItems from attach before the inherited detach.
        host.getAdapter().restorePrevious();
        super.detach(obs, replacement);
    }
    
    @Override
    protected void openItem(ChangeEvent item) {
        // The archive list starts from the same startPath as this list.
        ArchiveFolderList archives = new ArchiveFolderList(item);
        archives.setStartPath(startPath);
        host.pushView(archives);
        Analytics.logEvent("OpenFolder");
    }
    
    @Override
    public void attach(MainActivity activity, DataSetObserver obs) {
        super.attach(activity, obs);
        
        // A single list action 175, not tied to any folder, is pushed onto the host adapter;
        // detach removes it with restorePrevious.
        ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
        
        ListAction action = new ListAction(175, null, true);
        actions.add(action);
        
        host.getAdapter().pushItems(actions);
    }

    @Override
    protected HandlerFactory.ActionHandler createActionFor(int action, ChangeEvent item) {
        HandlerFactory.ActionHandler actionHandler = null;
        // Action 180 maps to handler 500 and action 175 to handler 490 with use_archives set; 175
        // is the action offered both in attach and per folder in loadChildren, and any other
        // action uses the inherited mapping.
        switch(action) {
        case 180:
            actionHandler = HandlerFactory.createHandler(activity, 500);
            break;
        case 175:
            actionHandler = HandlerFactory.createHandler(activity, 490);
            actionHandler.setParameter("use_archives", Boolean.TRUE);
            break;
        default:
            actionHandler = super.createActionFor(action, item);
        }
        return actionHandler;
    }
    
    @Override
    protected void populateMenuBar(BottomMenu menu) {
        // Both 201 and 202 are removed after the inherited menu is built, so this list offers
        // neither.
        super.populateMenuBar(menu);
        menu.removeAction(202);
        menu.removeAction(201);
    }
    
    @Override
    public ArrayList<MenuItem2> loadChildren(String path) {
        // Per-folder actions are offered only for paths already in the adapter; an unknown path
        // gets an empty list.
        ChangeEvent item = adapter.findItem(path);
        ArrayList<MenuItem2> actions = new ArrayList<MenuItem2>();
        if (item == null) {
            return actions;
        }
        actions.add(new ListAction(175, item));
        actions.add(new ListAction(180, item));
        return actions;
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.list_header_protected;
    }

    /**
     * A null protectStatus means the folder is tracked but has no row in the list.
     */
    private static class ProtectedFolderEntry {
        public ChangeEvent folder;
        public ArchiveInfo protectStatus;
    }
}
