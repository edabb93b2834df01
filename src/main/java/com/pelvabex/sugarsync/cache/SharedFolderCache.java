/*
 * Tracks shared folders received by the user and reports them to EventListeners as batches of
 * ChangeEntry. A top-level cursor over received-share records keeps one SharedFolderState per
 * local folder id, with shared and pending flags. publishState turns a change in those flags into
 * a type 1 or type 9 entry. Each share that is shared and not pending gets a
 * SharedFolderListQuery, which opens a second cursor under that folder and reports its folder
 * records. The connected broadcast opens or refreshes the top cursor; logout closes every cursor
 * and drops all states. folderStates is guarded by its own monitor, and listeners sit in a
 * copy-on-write list so they can change during notification.
 */
package com.pelvabex.sugarsync.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.android.AndroidApp;

import app.folderlist.EventListener;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.datastore.model.DatastoreObject;
import app.datastore.model.ReceivedShareInfo;
import app.net.session.CursorListener;
import app.net.session.QueryCursor;
import app.net.session.QueryCursor.ChangeEntry;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedFolderCache extends BroadcastReceiver implements CacheCallbacks, CursorListener {

    /**
     * One instance per folder path, kept in folderQueries across refreshes. start does nothing
     * while a cursor is open, so close followed by start reopens it.
     */
    private class SharedFolderListQuery implements CursorListener {

        private QueryCursor query;
        private String folderPath;

        public void close() {
            if (query != null) {
                query.close();
                query = null;
            }
        }

        public void start() {

            if (query == null) {

                ByteTable user = new ByteTable();

                String [] items = { "ScFolder.ScCollection.ScDatastoreObject [permset_map{'sharefolder_perms'}#[col_perms != 0u]][vm{*}#[vn == 'filefolder']]",
                        "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [permset_map{'sharefolder_perms'}#[col_perms != 0u]]" };

                Record qryRec;
                try {
                    // Builds a two-pattern query rooted at folderPath with flags 295.
                    qryRec = user.buildQuery(items, 2, new LongValue(295L), folderPath);
                } catch (RecordException e) {
                    service.logger.exception("SharedFolderRefCache exception:", e);
                    return;
                }

                // The cursor name includes the folder path, so each shared folder has its own
                // cursor.
                query = service.account.openCursorWithPolicy("show_all:shared_folder_list_" + folderPath, qryRec, false);
                query.setListener(this);
            }
        }

        @Override
        public boolean accepts(Record record) {
            return true;
        }

        @Override
        public void onUpdatesAvailable() {

            // Updates can arrive after close has cleared the cursor, and are ignored then.
            if (query == null) return;

            Vector<ChangeEntry> results = new Vector<ChangeEntry>();

            while (query.hasNext()) {

                ChangeEntry chg = query.nextRecord();

                // Every record from this cursor is expected to yield a FolderItem.
                FolderItem sharedFolderInfo = (FolderItem)ChangeEvent.createRecord(chg.record);

                synchronized (folderStates) {
                    SharedFolderState state = folderStates.get(sharedFolderInfo.getPath());
                    // A path not yet known gets a placeholder that is pending and seen. Its
                    // entries are then reported as type 9, and isFolderShared and sendInitialState
                    // ignore it.
                    if (state == null) {
                        state = new SharedFolderState();
                        state.isPending = true;
                        state.isSeen = true;
                        folderStates.put(sharedFolderInfo.getPath(), state);
                    }
                    // A record without a permission set is always reported as type 9.
                    if (checkPermissions(chg.record)) {
                        chg.type = 9;
                    }
                    // A type 1 entry stores the folder item that publishState and sendInitialState
                    // later turn into entries; any other type, including one changed to 9 just
                    // above, marks the state deleted.
                    if (chg.type == 1) {
                        state.shareInfo = sharedFolderInfo;
                    } else {
                        state.isDeleted = true;
                    }

                    // Only accepted, still existing shares are reported as added
                    if (chg.type == 1 &&
                            (state.isPending || state.isDeleted || !state.isShared)) {
                        chg.type = 9;
                    }
                    results.add(chg);
                }
            }

            // Listeners get the whole batch first, then onCompleted once this cursor reports that
            // its updates are complete.
            notifyChanges(results);

            if (query.isUpdatesComplete()) {
                notifyCacheDone();
            }
        }

        @Override
        public void onQueryError() {
            // Errors from any folder cursor reach the same listeners through onFailed.
            notifyCacheError();
        }

        private SharedFolderListQuery(String folderPath) {
            this.folderPath = folderPath;
        }

    }

    /**
     * isSeen records whether the top cursor delivered the state since the last refresh, and
     * isDeleted is set by a removal or by the stale sweep. shareInfo is the folder item used to
     * build entries.
     */
    private static class SharedFolderState {
        public boolean isDeleted;
        public boolean isSeen;
        private FolderItem shareInfo;

        public boolean isPending;
        public boolean isShared;
    }

    private ServiceRegistry service;
    private CopyOnWriteArrayList<EventListener> listeners;
    /**
     * The top-level received-share cursor; non-null means connected.
     */
    private QueryCursor query;
    /**
     * Keyed by the local id from received-share records and by folder path from the list queries.
     * Every access synchronizes on the map itself.
     */
    private final HashMap<String,SharedFolderState> folderStates;
    /**
     * One list query per shared folder path; the queries are reused across refreshes and closed by
     * reset.
     */
    private HashMap<String, SharedFolderListQuery> folderQueries;
    /**
     * Queries collected during a top-cursor batch, restarted on the main thread once that cursor
     * completes.
     */
    private ArrayList<SharedFolderListQuery> pendingQueries;

    public SharedFolderCache(ServiceRegistry service) {
        this.service = service;
        listeners = new CopyOnWriteArrayList<EventListener>();
        service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
        service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
        folderStates = new HashMap<String, SharedFolderState>();
        folderQueries = new HashMap<String, SharedFolderListQuery>();
        pendingQueries = new ArrayList<SharedFolderListQuery>();
    }

    /**
     * Does nothing unless connected; listeners are not told that the states were dropped.
     */
    private void reset() {

        if (query != null) {
            query.close();
            query = null;
            synchronized (folderStates) {
                folderStates.clear();
            }
            for (SharedFolderListQuery qry : folderQueries.values()) {
                qry.close();
            }
            folderQueries.clear();
        }
    }

    private void notifyCacheDone() {
        for (EventListener listener : listeners) {
            listener.onCompleted();
        }
    }

    private void notifyCacheError() {
        for (EventListener listener : listeners) {
            listener.onFailed();
        }
    }

    private void notifyChanges(Vector<ChangeEntry> changes) {
        for (EventListener listener : listeners) {
            listener.onLoaded(changes);
        }
    }

    /**
     * Returns true when the record has no permission set.
     */
    private boolean checkPermissions(Record record) {

        DatastoreObject roxyRec = new DatastoreObject(record);

        return roxyRec.getPermSet() == null;
    }

    /**
     * Sends a snapshot, taken under the lock, of states that are live, shared, not pending and
     * have a folder item, all as type 1 entries. It runs on the caller's thread, and onLoaded is
     * called even with an empty vector.
     */
    private void sendInitialState(EventListener listener) {

        synchronized (folderStates) {

            Vector<ChangeEntry> current = new Vector<ChangeEntry>();

            for (SharedFolderState state : folderStates.values()) {
                if (state.isDeleted || !state.isShared || state.isPending) continue;
                if (state.shareInfo != null) {
                    ChangeEntry ce = new ChangeEntry();
                    ce.type = 1;
                    ce.record = state.shareInfo.getEntity();
                    current.add(ce);
                }
            }

            listener.onLoaded(current);
        }
    }

    /**
     * Compares the stored flags with the new isShared and isPending, so it must run before the
     * caller stores them. At most one entry is emitted, and nothing while shareInfo is null.
     * Example: stored shared and pending, new shared and not pending: the last branch emits type
     * 1.
     */
    private void publishState(SharedFolderState state, boolean isShared, boolean isPending) {

        if (state.shareInfo != null) {

            ChangeEntry ce = null;

            // A deleted state always yields type 9, even if it was never visible.
            if (state.isDeleted) {
                ce = new ChangeEntry();
                ce.type = 9;
            } else if (!state.isPending && state.isShared) {
                if (!isShared || isPending) {
                    ce = new ChangeEntry();
                    ce.type = 9;
                }
            } else
                if (isShared && !isPending) {
                    ce = new ChangeEntry();
                    ce.type = 1;
            }

            if (ce != null) {
                ce.record = state.shareInfo.getEntity();
                Vector<ChangeEntry> current = new Vector<ChangeEntry>();
                current.add(ce);
                notifyChanges(current);
            }
        }

    }

    /**
     * After a refresh every state is unseen. Any state the new top cursor has not delivered by
     * completion is published as deleted and removed from the map.
     */
    private void removeStaleStates() {

        synchronized (folderStates) {
            ArrayList<String> junk = new ArrayList<String>();

            Iterator<String> keys = folderStates.keySet().iterator();
            while(keys.hasNext()) {
                String key = keys.next();
                SharedFolderState state = folderStates.get(key);
                if (!state.isSeen) {
                    state.isDeleted = true;
                    // Passing its own flags means only the deleted branch of publishState applies,
                    // giving type 9 when shareInfo is set.
                    publishState(state, state.isShared, state.isPending);
                    junk.add(key);
                }
            }

            // Keys are removed in a second loop so the map is not changed while its key set is
            // being iterated.
            for (String key : junk) {
                folderStates.remove(key);
            }
        }
    }

    private void refreshQuery() {

        if (query == null) {

            ByteTable user = new ByteTable();

            String [] items = { "ScReceivedShareInfo.ScDatastoreObject [permset{*}#[share_list_sharefolder_perms == 1u]]" };

            Record qryRec;
            try {
                // Not NOTIFY_EXCLUDE_LOCAL (32): the app's own answer to a share (notified) is the
                // change that moves a folder from pending to shared.
                qryRec = user.buildQuery(items, 1, new LongValue(263L), service.account.getBaseUrl());
            } catch (RecordException e) {
                service.logger.exception("SharedFolderRefCache exception:", e);
                return;
            }

            query = service.account.openCursorWithPolicy("sharedfolder_cache", qryRec, false);
            query.setListener(this);

        } else {

            synchronized (folderStates) {
                for (String key : folderStates.keySet()) {
                    SharedFolderState state = folderStates.get(key);
                    state.isSeen = false;
                }
            }

            // The old query is closed later so that it does not deliver into the new one
            final QueryCursor oldquery = query;
            // Detaching at once means late updates from the old cursor are not processed; the
            // close itself is deferred 1000 ms on the main thread.
            query.setListener(null);
            AndroidApp.postDelayedOnMainThread(new Runnable() {
                public void run() {
                    oldquery.close();
                }
            }, 1000L);
            query = null;
            // query is null now, so the nested call takes the opening branch and does not recurse
            // further.
            refreshQuery();
        }
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isFolderShared(String folderId) {

        synchronized (folderStates) {

            SharedFolderState state = folderStates.get(folderId);
            if (state != null) {
                return ((!state.isDeleted) &&
                        state.isShared && (!state.isPending));
            }
        }

        return false;
    }

    @Override
    public void addListener(EventListener listener) {

        // Null and already registered listeners are ignored. The snapshot is sent before the
        // listener joins the list.
        if (listener == null || listeners.contains(listener)) return;

        sendInitialState(listener);
        // addIfAbsent covers a concurrent add between the contains check and this line.
        listeners.addIfAbsent(listener);
    }

    @Override
    public boolean accepts(Record record) {
        return true;
    }

    @Override
    public void onUpdatesAvailable() {

        if (query == null) return;

        while (query.hasNext()) {

            ChangeEntry ce = query.nextRecord();

            ReceivedShareInfo sharedFolderRef = new ReceivedShareInfo(ce.record);
            try {
                // The received-share info gives the local id; hidden means not shared, and not yet
                // notified means pending.
                String localId = sharedFolderRef.getShareRecvInfo();
                boolean isShared = !sharedFolderRef.isHidden();
                boolean isPending = !sharedFolderRef.isNotified();

                // Records without a local id are skipped.
                if (localId != null) {
                    synchronized (folderStates) {
                        SharedFolderState state = folderStates.get(localId);
                        if (state == null) {
                            state = new SharedFolderState();
                            folderStates.put(localId, state);
                        }
                        state.isSeen = true;
                        if (ce.type == 1) {
                            state.isDeleted = false;
                            // publishState runs before the flags are stored because it compares
                            // the old flags with the new ones.
                            publishState(state, isShared, isPending);
                            state.isShared = isShared;
                            state.isPending = isPending;
                            // Every visible share queues its list query again, even one already
                            // open, because queued queries are closed and restarted.
                            if (isShared && !isPending) {
                                String folderPath = localId;
                                SharedFolderListQuery qry = folderQueries.get(folderPath);
                                if (qry == null) {
                                    qry = new SharedFolderListQuery(folderPath);
                                    folderQueries.put(folderPath, qry);
                                }
                                if (!pendingQueries.contains(qry)) {
                                    pendingQueries.add(qry);
                                }
                            }
                        } else {
                            // Publishes type 9 if a folder item is known, then drops it so that no
                            // later entry is built from it. The state itself stays in the map.
                            state.isDeleted = true;
                            publishState(state, isShared, isPending);
                            state.shareInfo = null;
                        }
                    }
                }
            } catch (RecordException e) {
                service.logger.exception("Fail to parse received share info:", e);
            }
        }

        if (query.isUpdatesComplete()) {
            if (!pendingQueries.isEmpty()) {
                // The queue is copied and cleared before posting, so queries queued by a later
                // batch are not lost.
                final ArrayList<SharedFolderListQuery> pending = new ArrayList<SharedFolderListQuery>(pendingQueries);
                pendingQueries.clear();
                AndroidApp.runOnMainThread(new Runnable() {
                    public void run() {
                        for (SharedFolderListQuery qry : pending) {
                            qry.close();
                            qry.start();
                        }
                    }
                });
            }
            // The stale sweep runs after the batch, and listeners then get onCompleted.
            removeStaleStates();
            notifyCacheDone();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        if (intent.getAction().equals("SugarSyncService.connected")) {
            // A connected broadcast while a cursor is open refreshes it instead of opening a
            // second one.
            refreshQuery();
        } else if (intent.getAction().equals("SugarSyncService.logout")) {
            reset();
        }
    }

    @Override
    public void onQueryError() {
        service.logger.error("Error while listen shared folder cache query");
        this.notifyCacheError();
    }
}
