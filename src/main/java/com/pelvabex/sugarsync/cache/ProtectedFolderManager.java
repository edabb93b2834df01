/*
 * Keeps a map from folder path to ArchiveInfo for the signed-in user, fed by metadata change
 * events from the sync client. A connected broadcast subscribes to the user's data path, and
 * logout unsubscribes and empties the map. Each FolderItem change replaces the whole map and sends
 * a local update broadcast. Listeners are then told, on the main thread, which paths were added,
 * changed or removed. The public lookups and listener registration synchronize on the instance, as
 * the map swap does.
 */
package com.pelvabex.sugarsync.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.datastore.model.ArchiveInfo;
import app.datastore.model.ObjectFactory;
import app.tables.RecordException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maintains information about protected folders and archives
 */
public class ProtectedFolderManager extends BroadcastReceiver implements RemoteCallbacks.MetadataListener {

    /**
     * Called on the main thread, once per changed path.
     */
    public interface ProtectedFolderListener {
        void onArchiveChanged(String id);
    }

    private ServiceRegistry service;
    /**
     * Replaced wholesale by updateArchives and never merged in place.
     */
    private HashMap<String, ArchiveInfo> archivesByPath;
    private ArrayList<ProtectedFolderListener> listeners;
    /**
     * Makes subscribe and unsubscribe idempotent, so repeated broadcasts neither add a second
     * metadata listener nor remove one twice.
     */
    private boolean connected;
    /**
     * The path given to addMetadataListener, kept so that unsubscribe removes exactly that
     * registration.
     */
    private String dataPath;

    ProtectedFolderManager(ServiceRegistry service) {
        this.service = service;
        archivesByPath = new HashMap<String, ArchiveInfo>();
        listeners = new ArrayList<ProtectedFolderListener>();
        // One receiver is registered under two filters, and onReceive tells the actions apart.
        service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.connected"));
        service.localBroadcast.registerReceiver(this, new IntentFilter("SugarSyncService.logout"));
    }

    /**
     * Diffs the new map against the old one. Example: old {A:a1, B:b}, new {A:a2, C:c} gives
     * changes [A, C, B]: A because a1 does not equal a2, C as new, and B as left over. The
     * incoming map is stored as it is, not copied.
     */
    synchronized private void updateArchives(HashMap<String, ArchiveInfo> archives) {

        HashMap<String, ArchiveInfo> oldMap = archivesByPath;
        archivesByPath =  archives;

        final ArrayList<String> changes = new ArrayList<String>();
        for (String key : archivesByPath.keySet()) {
            if (oldMap.containsKey(key)) {
                ArchiveInfo oldarch = oldMap.get(key);
                ArchiveInfo narch = archivesByPath.get(key);
                if (!oldarch.equals(narch)) {
                    changes.add(key);
                }
                // Removing matched keys leaves the old map holding only paths that disappeared,
                // which are then appended as changes.
                oldMap.remove(key);
            } else {
                changes.add(key);
            }
        }
        changes.addAll(oldMap.keySet());

        // The broadcast is sent on every update, even an empty diff; listeners are called only
        // when something changed.
        service.localBroadcast.sendBroadcast(new Intent("ProtectedFolderManager.update"));

        if (changes.size() > 0 && listeners.size() > 0) {
            notifyListeners(changes);
        }
    }

    /**
     * Runs later on the main thread, outside the lock; every listener receives every path in diff
     * order.
     */
    private void notifyListeners(final ArrayList<String> paths) {
        AndroidApp.runOnMainThread(new Runnable() {
            public void run() {
                for (ProtectedFolderListener listener : listeners) {
                    for (String path : paths) {
                        listener.onArchiveChanged(path);
                    }
                }
            }
        });
    }

    private void subscribe() {
        if (!connected) {
            connected = true;
            // The path comes from the current session's user id, so this needs a signed-in session
            // when the connected broadcast arrives.
            dataPath = ObjectFactory.getDataPath(AppSession.getUserId());
            service.syncClient.addMetadataListener(dataPath, this);
        }
    }

    private void unsubscribe() {
        if (connected) {
            connected = false;
            // the path subscribed to: by the logout broadcast the session's user id is cleared
            service.syncClient.removeMetadataListener(dataPath, this);
            // The map is emptied without a broadcast or listener calls.
            archivesByPath.clear();
        }
    }

    synchronized public void addListener(ProtectedFolderListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Linear scan that compares name with each archive id and returns the first match or null;
     * name must not be null.
     */
    synchronized public ArchiveInfo findArchiveByName(String name) {
        for (String key : archivesByPath.keySet()) {
            ArchiveInfo archive = archivesByPath.get(key);
            if (name.equals(archive.getArchiveId())) {
                return archive;
            }
        }
        return null;
    }

    synchronized public ArchiveInfo getArchive(String path) {
        return archivesByPath.get(path);
    }

    /**
     * Returns a drawable resource id, the active or disabled mark, for an archive at openPath; it
     * returns 0 when openPath is null or not an archive.
     */
    synchronized public int buildOpenIntent(String openPath) {
        if (openPath != null) {
            ArchiveInfo archive = getArchive(openPath);
            if (archive != null) {
                return (archive.isActive()) ? R.drawable.mark_protect_active : R.drawable.mark_protect_disabled;
            }
        }
        return 0;
    }

    synchronized public void removeListener(ProtectedFolderListener listener) {
        listeners.remove(listener);
    }

    public static int getProtectedType() {
        return 7;
    }

    public static int getArchiveType() {
        return 3;
    }

    @Override
    public void onChanged(ChangeEvent changeEvent) {
        if (changeEvent instanceof FolderItem) {
            try {
                updateArchives(((FolderItem)changeEvent).getFolderNode().getArchives());
            } catch (RecordException e) {
                service.logger.exception("Fail to obtain archives:", e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) return;
        if (intent.getAction().equals("SugarSyncService.connected")) {
            subscribe();
        } else if (intent.getAction().equals("SugarSyncService.logout")) {
            unsubscribe();
        }
    }
}
