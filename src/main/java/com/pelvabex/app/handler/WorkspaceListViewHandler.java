/*
 * A caching list handler whose single query joins three specs. One matches workspace collections
 * except those at /sc/<id>/0 and /sc/<id>/8, and the other two match the root folders at exactly
 * /sc/<id>/1 and /sc/<id>/2. The query is resolved against the session working directory.
 */
package com.pelvabex.app.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class WorkspaceListViewHandler extends SugarSyncListViewHandler
{
    public WorkspaceListViewHandler(BBRecord rec)
    {
        super(rec);
    }

    protected boolean shouldCacheQuery()
    {
        return true;
    }

    protected String getQueryName()
    {
        // This prefix differs from "workspaces_cache" in WorkspaceCache, so the two handlers use
        // distinct query names for the same user.
        return "workspaces" + SessionManager.getUsername();
    }

    protected Record getCachedQueryRecord() throws RecordException
    {
        return getQueryRecord();
    }

    protected Record getQueryRecord() throws RecordException
    {
         QueryParser queryParser = new QueryParser();
         long userID = SessionManager.getUserId();
         String[] specs = new String[] 
            {
                 "ScWorkspace.ScCollection.ScDatastoreObject " +
                 "[p != '/sc/" + userID + "/0'p]" +
                 "[p != '/sc/" + userID + "/8'p]",
                 
                 "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p == '/sc/"+userID+"/1'p]",
                 "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p == '/sc/"+userID+"/2'p]",
            };
         Record queryRec = queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), 
                 SessionManager.getInstance().getSession().getWorkingDirectory() );
         return queryRec;
    }


    /* (non-Javadoc)
     * @see com.pelvabex.app.handler.SugarSyncListViewHandler#startQuery()
     */
    public void startQuery()
    {
        // Only delegates; query start behaviour is entirely the superclass's.
        super.startQuery();
    }
    

}
