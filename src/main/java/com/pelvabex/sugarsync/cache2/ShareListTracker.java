/*
 * Keeps the share list of one shared folder. A session cursor query returns its share elements,
 * which are stored by path in sharesById. Once the cursor reports its updates complete, loaded is
 * set and rebuildShares copies the map into a new list, attaches each share's contact from the
 * data store, and notifies. After loading, a contact-cache broadcast triggers the same rebuild,
 * and removeShare drops one entry and rebuilds. dispatch sends the list to ShareListListeners only
 * when it is both loaded and built. onReleased unregisters the receiver, leaves the session and
 * closes the cursor.
 */
package com.pelvabex.sugarsync.cache2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.config.AppSession;
import app.config.records.ShareListRecord;
import app.datastore.model.ObjectFactory;
import app.net.session.QueryCursor;
import app.net.session.CursorListener;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.sugarsync.cache.RemoteCallbacks;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareListTracker extends ObjectTracker
    implements CursorListener,
    AppSession.SessionListener {
    /**
     * Keyed by share path: a later added entry with the same path replaces the earlier share.
     */
    private ConcurrentHashMap<String, ShareListRecord> sharesById;
    /**
     * Each rebuild assigns a new list instead of changing this one, so a list already handed to
     * listeners is not altered by a later rebuild.
     */
    private ArrayList<ShareListRecord> shares;
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Before the first complete update the map may still be partial, so a contact change
            // does not publish it.
            if (loaded) {
                rebuildShares();
            }
        }
    };

    private boolean loaded;
    private QueryCursor shareListQuery;

    public ShareListTracker(String trackId) {
        super(trackId);
        services.localBroadcast.registerReceiver(this.updateReceiver, new IntentFilter("IContactCache.updated"));
        this.sharesById = new ConcurrentHashMap<String, ShareListRecord>();
        AppSession.getInstance().addListener(this);
    }

    private void rebuildShares() {
        ArrayList rebuilt = new ArrayList();
        Enumeration elements = this.sharesById.elements();
        while (elements.hasMoreElements()) {
            ShareListRecord share = (ShareListRecord) elements.nextElement();
            // The contact is looked up under "/sc/" followed by the share's getShareSize value.
            share.setUserData(this.services.dataStore.findContact("/sc/" + share.getShareSize()));
            rebuilt.add(share);
        }
        this.shares = rebuilt;
        notifyListeners();
    }

    protected void dispatch(CopyOnWriteArrayList<RemoteCallbacks.ObjectListener> list) {
        if ((this.loaded) && (this.shares != null)) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                RemoteCallbacks.ObjectListener listener = (RemoteCallbacks.ObjectListener) iterator.next();
                ((RemoteCallbacks.ShareListListener) listener).onSharesChanged(this.shares);
            }
        }
    }

    protected void onReleased() {
        this.services.localBroadcast.unregisterReceiver(this.updateReceiver);
        AppSession.getInstance().removeListener(this);
        if (this.shareListQuery != null) {
            this.shareListQuery.close();
            this.shareListQuery = null;
        }
    }

    public void onSessionResumed() {
        String path = "/sc/" + ObjectFactory.parseObjectId(this.trackId);
        String[] recordNames = new String[1];
        recordNames[0] = ("ScShareListElem.ScDatastoreObject [vm{*}#[vn == 'share_list_sharefolder_perms'][vp == '" + this.trackId + "'p][rm == false (true)]]");

        Record marker = null;
        try {
            marker = new ByteTable().buildQuery(recordNames, 1, new LongValue(163L), path);
        } catch (RecordException e) {
            services.logger.logException("ShareListObjectTracker exception ", e);
        }

        if (marker != null) {
            this.shareListQuery = services.account.openCursorWithPolicy("sharelist_object_tracker_observe", marker,
                false);
            this.shareListQuery.setListener(this);
        }
    }

    /**
     * This rebuilds even before loading, but dispatch still holds the list back until loaded is
     * set.
     */
    public void removeShare(String dsid) {
        this.sharesById.remove(dsid);
        rebuildShares();
    }

    public void onUpdatesAvailable() {
        while (this.shareListQuery.hasNext()) {
            QueryCursor.ChangeEntry entry = this.shareListQuery.nextRecord();
            ShareListRecord share = new ShareListRecord(entry.record);
            // A share without a path cannot be keyed, so it is dropped.
            if (share.getPath() == null)
                continue;
            // Type 1 adds or replaces the share; any other type removes it by path.
            if (entry.type == 1) {
                this.sharesById.put(share.getPath(), share);
                continue;
            }
            this.sharesById.remove(share.getPath());
        }
        // A batch that ends before the updates are complete only fills the map, and listeners hear
        // nothing. Once the cursor reports completion, every later batch also rebuilds and
        // notifies.
        if (this.shareListQuery.isUpdatesComplete()) {
            this.loaded = true;
            rebuildShares();
        }
    }

    public void onQueryError() {
        this.services.logger.error(new StringBuilder().append("Error in query for track shared folders for ").append(this.trackId).toString());
    }

    public boolean accepts(Record record) {
        return true;
    }
}
