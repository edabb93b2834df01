/*
 * Keeps an in-memory map from path to SharedFolderRefRecord, filled by a cursor opened on the
 * connected broadcast and closed on logout, when the map is emptied. Each completed batch of
 * cursor updates sends an update broadcast, and getSyncMappings filters the current map by ref id.
 */
package com.pelvabex.sugarsync.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.config.records.SharedFolderRefRecord;
import app.net.session.CursorListener;
import app.net.session.QueryCursor;
import app.net.session.QueryCursor.ChangeEntry;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class SharedFolderRefCache extends BroadcastReceiver implements ItemLister, CursorListener {

    private QueryCursor query;
    /**
     * A ConcurrentHashMap lets getSyncMappings read while cursor updates write; because it is
     * keyed by path, a later record with the same path replaces the earlier one.
     */
    private ConcurrentHashMap<String, SharedFolderRefRecord> sharedFolders;
    private ServiceRegistry service;

    public SharedFolderRefCache(ServiceRegistry service) {
        this.service = service;
        this.service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
        this.service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
        sharedFolders = new ConcurrentHashMap<String, SharedFolderRefRecord>();
    }

    private void closeQuery() {
        if (query != null) {
            query.close();
            query = null;
            // The map is emptied only when a cursor was open.
            sharedFolders.clear();
        }
    }

    private void openQuery() {

        if (query == null) {

            ByteTable user = new ByteTable();

            String [] items = { "ScSharedFolderRef.ScDatastoreObject" };

            Record qryRec;
            try {
                // Unlike the 263 in SharedFolderCache, 295 includes the 32 bit that the comment
                // there names NOTIFY_EXCLUDE_LOCAL.
                qryRec = user.buildQuery(items, 1, new LongValue(295L), service.account.getBaseUrl());
            } catch (RecordException e) {
                service.logger.exception("SharedFolderRefCache exception:", e);
                return;
            }

            query = service.account.openCursorWithPolicy("sharedfolderref_cache", qryRec, true);
            query.setListener(this);
        }
    }

    @Override
    public ArrayList<SharedFolderRefRecord> getSyncMappings(String email) {

        ArrayList<SharedFolderRefRecord> ret = new ArrayList<SharedFolderRefRecord>();

        Enumeration<SharedFolderRefRecord> folders = sharedFolders.elements();
        while (folders.hasMoreElements()) {

            SharedFolderRefRecord ref = folders.nextElement();
            if (ref.getRefId().equals(email)) {
                ret.add(ref);
            }
        }
        return ret;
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

            SharedFolderRefRecord sharedFolderRef = new SharedFolderRefRecord(ce.record);
            // Records without a ref id are neither stored nor removed.
            if (sharedFolderRef.getRefId() != null) {
                // A type 1 entry puts or replaces the record by path; any other type removes that
                // path.
                if (ce.type == 1) {
                    sharedFolders.put(sharedFolderRef.getPath(), sharedFolderRef);
                } else {
                    sharedFolders.remove(sharedFolderRef.getPath());
                }
            }
        }

        // The broadcast goes out once per completed batch, not per record.
        if (query.isUpdatesComplete()) {
            service.localBroadcast.sendBroadcast(new Intent("ISharedFolderRefCache.update"));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("SugarSyncService.connected")) {
            openQuery();
        } else if (intent.getAction().equals("SugarSyncService.logout")) {
            closeQuery();
        }
    }

    @Override
    public void onQueryError() {
        service.logger.error("Error while listen shared folder ref cache query");
    }
}
