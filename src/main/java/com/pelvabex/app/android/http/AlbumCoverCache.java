/*
 * Keeps an in-memory map from folder id to cover image path, fetches a cover for folders that lack
 * one and writes that cover onto the server's folder record. fetchCover starts a
 * CoverImageRequest, which queries the server for one image in the folder. That request stores the
 * first result's path and then starts an AlbumCoverUpdater. The updater loads the folder record
 * and either gives it the cached cover or, if the folder already has one, replaces the cached
 * value with it. storeCover lets a caller supply the path directly and then follows the same
 * updater step. The covers and pending sets are shared by all of these and guarded by the cache
 * instance's monitor.
 */
package com.pelvabex.app.android.http;

import app.net.session.AbstractMessageFilter;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.net.session.UserAccount;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import app.tables.StringValue;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.log.Logger;
import app.datastore.model.Folder;

import java.util.HashSet;
import java.util.Hashtable;

public class AlbumCoverCache
{
    private static AlbumCoverCache instance;

    private Hashtable<String,StringValue> covers;
    /**
     * Folder ids whose image query is still open; it keeps a second cursor from opening for the
     * same folder.
     */
    private HashSet<String> pending;

    private AlbumCoverCache()
    {
        covers = new Hashtable<String,StringValue>();
        pending = new HashSet<String>();
    }

    public static AlbumCoverCache getInstance()
    {
        if (instance == null)
        {
            instance = new AlbumCoverCache();
        }
        return instance;
    }

    public synchronized void fetchCover(String folderId)
    {
        // Null ids, folders already cached and folders with a query in flight are all skipped, so
        // repeated calls open at most one cursor per folder at a time.
        if (folderId != null && covers.get(folderId) == null && !pending.contains(folderId))
        {
            new CoverImageRequest(folderId).execute();
        }
    }

    public synchronized void storeCover(String folderId, String path)
    {
        // The first stored value wins: a later call for a folder that is already cached changes
        // nothing and starts no second updater.
        if (folderId != null && covers.get(folderId) == null)
        {
            covers.put(folderId, new StringValue(path));
            new AlbumCoverUpdater(folderId).start();
        }
    }

    private class CoverImageRequest extends AbstractMessageFilter
    {
        private String folderId;
        private QueryCursor request;

        private CoverImageRequest(String folderId)
        {
            this.folderId = folderId;
        }

        private void removePending()
        {
            // The cursor callbacks run outside fetchCover's lock, so removal synchronizes on the
            // outer cache explicitly.
            synchronized (AlbumCoverCache.this) { pending.remove(folderId); }
        }

        private void execute()
        {
            // Marked pending before the cursor opens; if opening throws, the catch clears the mark
            // so a later fetchCover can retry.
            pending.add(folderId);
            try
            {
                String queryName = folderId + "#one_image";
                ByteTable table = new ByteTable();
                String[] q = new String[1];
                q[0] = "ScImg.ScFileGroup.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '" + folderId + "'p][rm == false (true)]]"
                        + "[global_map{last_key}#[present_on_server : true]]&max-results=1";
                // With no top-level folder, the query is scoped to the account's username instead.
                String ownerPath = ChangeEvent.getTopLevelFolder(folderId);
                UserAccount account = AppSession.getInstance().getService();
                request = account.openCursor(queryName, table.buildQuery(q, 1, new LongValue(3L), (ownerPath == null) ? account.getUsername() : ownerPath));
                request.setListener(this);
            }
            catch (RecordException ex)
            {
                Logger.getInstance().error("ImageRequester exception:", ex);
                removePending();
            }
        }

        @Override
        public void onUpdatesAvailable()
        {
            String coverId = null;
            // An empty result leaves coverId null, so nothing is cached, but the pending mark is
            // still cleared below.
            if (request.hasNext())
            {
                coverId = ChangeEvent.createRecord(request.nextRecord().record).getPath();
            }
            request.close();
            synchronized (AlbumCoverCache.this)
            {
                // Rechecked under the lock because storeCover may have filled this folder while
                // the query ran; the existing entry is kept.
                if (coverId != null && covers.get(folderId) == null)
                {
                    covers.put(folderId, new StringValue(coverId));
                    new AlbumCoverUpdater(folderId).start();
                }
                removePending();
            }
        }

        @Override
        public void onQueryError()
        {
            Logger.getInstance().warn("Query error during get cover image for the folder:" + folderId);
            request.close();
            removePending();
        }
    }

    private class AlbumCoverUpdater extends NoOpResultListener
    {
        private String folderId;

        private AlbumCoverUpdater(String folderId)
        {
            this.folderId = folderId;
        }

        /**
         * Only requests the folder record; the work continues in onObjectLoaded when the record
         * arrives.
         */
        public void start()
        {
            AppSession.getInstance().getService().loadQuery(folderId, this);
        }

        @Override
        public void onObjectSaved(Record record)
        {
            Logger.getInstance().debug("Setup cover for album:" + folderId);
        }

        @Override
        public void onObjectLoaded(Record record)
        {
            // Records of any other type are ignored.
            if (record.getName().endsWith("ScFolder.ScCollection.ScDatastoreObject"))
            {
                Folder folderObj = new Folder(record);
                try
                {
                    // A cover already on the server takes precedence and overwrites the cache;
                    // otherwise the cached path is set on the folder and passed to handleMessage
                    // with this listener.
                    if (folderObj.getCoverImg() == null)
                    {
                        StringValue cover = covers.get(folderId);
                        if (cover != null)
                        {
                            folderObj.setCoverImg(cover);
                        }
                        AppSession.getInstance().getService().handleMessage(folderObj, this);
                    }
                    else
                    {
                        synchronized (AlbumCoverCache.this) { covers.put(folderId, folderObj.getCoverImg()); }
                    }
                }
                catch (RecordException ex)
                {
                    Logger.getInstance().error("AlbumCoverUpdater exception:", ex);
                }
            }
        }

        /**
         * Failures are only logged; the cached entry stays in place.
         */
        @Override
        public void onFailure(long error)
        {
            Logger.getInstance().warn("AlbumCoverUpdater fail to handler record related to " + folderId + " folder.");
        }
    }
}
