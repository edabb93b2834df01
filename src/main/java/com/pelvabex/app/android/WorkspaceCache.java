/*
 * Keeps one shared, static map from path to wrapped record, filled by a live query for workspace
 * collection objects, plus two records fetched once. init clears the state and builds a caching
 * query handler. Its listener adds an entry when an update has type 1 and removes it otherwise.
 * init then starts the query and requests the magic briefcase and mobile photos records. When the
 * query completes or fails, finishQuery marks the cache ready and runs the callbacks queued by
 * isReadyForWork, and the init callback is posted to the UI handler. reset closes the query and
 * drops the map, so isInit is false until init runs again.
 */
package com.pelvabex.app.android;

import android.os.Handler;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.QueryResultListener;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.WorkspaceRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.BasicVolumeListener;
import com.pelvabex.net.Cursor;
import com.pelvabex.net.Session;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class WorkspaceCache
{
    /**
     * Keyed by each record's path. It is null before init and after reset, which is what isInit
     * and getInfo test.
     */
    private static Hashtable<String,BBRecord> map = null;
    /**
     * Set only by finishQuery and cleared by init. isReadyForWork reads it to decide whether to
     * queue a callback.
     */
    private static boolean queryCompleted = false;
    /**
     * Assigned asynchronously by the object request in init. It stays null if that request fails
     * or returns no record.
     */
    private static BBRecord magicBrefcase = null;
    private static BBRecord mobilePhotos = null;
    /**
     * Also serves as the lock in isReadyForWork and finishQuery, so both need init to have run
     * with no reset since.
     */
    private static SugarSyncListViewHandler handler;
    /** the handlers, which were added when query is not complete yet. 
     * They are invoked once the query has finished*/
    private static ArrayList<Runnable> completeHandlers;

    public static boolean isInit()
    {
        return map != null;
    }
    
    /**
     * 
     * @param uiHandler  use for displaying error
     * @param callback the method that will be invoked, when initialization finished
     */
    public static void init(final Handler uiHandler, final Runnable callback)
    {
        // Stops the previous query before the static fields are reset, because its listener writes
        // to the same static map.
        if (handler != null)
            handler.closeQuery();
        map = new Hashtable<String, BBRecord>();
        queryCompleted = false;
        magicBrefcase = null;
        mobilePhotos = null;
        handler = new SugarSyncListViewHandler(null) {
            @Override
            protected boolean shouldCacheQuery()
            {
                return true;
            }

            @Override
            protected String getQueryName()
            {
                // The username in the name gives each user a distinct query name, as caching is
                // enabled above.
                return "workspaces_cache" + SessionManager.getUsername();
            }

            @Override
            protected Record getCachedQueryRecord() throws RecordException
            {
                return getQueryRecord();
            }

            @Override
            protected Record getQueryRecord() throws RecordException
            {
                 QueryParser queryParser = new QueryParser();
                 long userID = SessionManager.getUserId();
                 // Excludes two paths under the user's root; for user 42 the filters compare
                 // against '/sc/42/0' and '/sc/42/8'.
                 String[] specs = new String[] 
                    {
                         "ScWorkspace.ScCollection.ScDatastoreObject " +
                         "[p != '/sc/" + userID + "/0'p]" +
                         "[p != '/sc/" + userID + "/8'p]"
                    };
                 return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), SessionManager.getInstance().getSession().getWorkingDirectory());
            }
        };
        handler.addQueryListener(new QueryResultListener() {

            @Override
            public void updateAvailable(Vector updates)
            {
                for (int i = 0; i < updates.size(); i++)
                {
                    Cursor.CursorEntry entry = (Cursor.CursorEntry) updates.elementAt(i);
                    BBRecord newRec = BBRecord.getWrapperForRecord(entry.record);
                    // Type 1 puts the record by path, replacing any entry with the same path.
                    // Every other type removes that path.
                    if (entry.type == 1)
                    {
                        map.put(newRec.getPath(), newRec);
                    } 
                    else
                    {
                        map.remove(newRec.getPath());
                    }
                }
                
            }
            public void updatesComplete() {
                // The init callback is posted only on the first completion. Later completions
                // still run finishQuery, which then finds no queued handlers.
                if (!queryCompleted)
                    uiHandler.post(callback);
                finishQuery();
            }
            // On error the cache is still marked finished and the callback still runs, so waiters
            // are released with whatever the map holds, unless the cache was reset first.
            public void queryError() {
                uiHandler.post(new Runnable() {
                    public void run()
                    {
                        Logger.getInstance().error("Workspace cache: query error");
                        // reset may have cleared handler before this runnable runs. finishQuery
                        // locks on handler, so it returns here and the callback is not posted.
                        if (handler == null)
                            return;
                        finishQuery();
                        Toast.makeText(		
                                AndroidApp.getApplicationContext(),
                                AndroidApp.getString("fatal_query_error"),
                                Toast.LENGTH_LONG
                                ).show();
                        handler.closeQuery();
                        uiHandler.post(callback); // Still let it run
                        }
                });
                }
                });
        // Started only after the listener is attached, so updates reach the map from the first
        // batch.
        handler.startQuery();
        
        Session s = SessionManager.getInstance().getSession();
        long userId = s.getUserId();
        // This request and the one below run independently of the query, so the getters may still
        // return null after the init callback fires.
        s.getObjectRequest(Metadata.getMagicBriefcasePath(userId), new BasicVolumeListener() {
            @Override
            public void sendGetObjectResponse(Record record)
            {
                if(record !=null )
                    magicBrefcase = BBRecord.getWrapperForRecord(record);
                else
                    Logger.getInstance().error("WorkspaceCache get null while request magic briefcase");
            }
            public void sendError(long errorCode) {
                Logger.getInstance().error("WorkspaceCache get error = " + errorCode + " while request magic briefcase");
            }
        });
        
        s.getObjectRequest(Metadata.getMobilePhotosPath(userId), new BasicVolumeListener() {
            @Override
            public void sendGetObjectResponse(Record record)
            {
                if(record !=null )
                    mobilePhotos = BBRecord.getWrapperForRecord(record);
                else
                    Logger.getInstance().error("WorkspaceCache get null while request mobile photos");
            }
            public void sendError(long errorCode) {
                Logger.getInstance().error("WorkspaceCache get error = " + errorCode + " while request mobile photos");
            }
        });
    }
    
    /**
     * Checks, whether WorkspaceCache is ready for work (query finished). If not, save callback, which will be invoked
     * when the query finishes.
     */
    public static boolean isReadyForWork(Runnable complete) 
    {
        // Checking and queuing under the same lock that finishQuery holds means a callback is
        // either queued before completion or sees true here.
        synchronized (handler)
            {
            if (!queryCompleted)
            {
                if (completeHandlers == null)
                    completeHandlers = new ArrayList<Runnable>();
                // The same Runnable is queued at most once, however often it is passed in.
                if (!completeHandlers.contains(complete))
                    completeHandlers.add(complete);
            }
            // false means complete was queued to run later. true means the caller may proceed at
            // once, and complete is not stored.
            return queryCompleted;
        }
            }
    

    public static void reset()
    {
        if (handler != null)
        {
            handler.closeQuery();
            handler = null;
        }
        // With map null, getInfo returns null for every path and isInit reports false.
        map = null; 
    }
    
    public static BBRecord getInfo(String path)
    {
        if(map != null)
            return map.get(path);
        return null;
    }

    public static Vector<String> listDevices(BBRecord rec) 
    {
        // Parents with no cache entry are removed by index from the end, so removals do not shift
        // entries not yet visited.
        Vector<String> devices = rec.getDatastoreObject().listParents();
        // Remove removed devices
        for (int i = devices.size() - 1; i >= 0; --i) {
            if (WorkspaceCache.getInfo(devices.get(i)) == null)
                devices.remove(i);
        }
        return devices;
    }

    public static int getIcon(String path) {
        int icon = 0;
        UnsignedLong iconValue = null;
        // The path must be cached and its datastore object must be a WorkspaceRecord for this cast
        // and lookup to succeed.
        WorkspaceRecord workspaceRecord = (WorkspaceRecord) WorkspaceCache.getInfo(path).getDatastoreObject();        
        try
        {
            // A RecordException is ignored and leaves icon at 0.
            iconValue = workspaceRecord.getIcon();
        } catch (RecordException e)
        {
        }
        
        if (iconValue != null)
            icon = iconValue.intValue();

        // The drawable name is the stored value plus one. A value of 3 gives "c_4", and a missing
        // value gives "c_1".
        return AndroidApp.getDrawableID("c_" + (icon + 1));
    }

    /**
     * This object can be null if the request has failed or not finished yet
     */
    public static BBRecord getMobilePhotos()
    {
        return mobilePhotos;
    }

    /**
     * This object can be null if the request has failed or not finished yet
     */
    public static BBRecord getMagicBriefcase()
    {
        return magicBrefcase;
    }
    
    /**
     * fires the complete handlers
     */
    private static void finishQuery()
    {
        // Callbacks run synchronously inside the lock. A callback that calls isReadyForWork
        // therefore sees queryCompleted true and is not queued again.
        synchronized (handler)
        {
            queryCompleted = true;
            if (completeHandlers != null)
            {
                for (Runnable completeHandler : completeHandlers)
                {
                    completeHandler.run();
                }
            }
            // Cleared so that each queued callback runs once.
            completeHandlers = null;
        }
        
    }
}
