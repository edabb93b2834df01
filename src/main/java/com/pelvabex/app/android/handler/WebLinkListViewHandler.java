/*
 * Builds the list query for objects whose vm map has an entry with vp equal to the user's public
 * files path. It matches three kinds of object: file groups that also require present_on_server on
 * the last global_map key, folders, and root folders other than the deleted-files path. Each spec
 * is capped at 2500 results, and the query is rooted at "/sc/<userId>" rather than the session
 * working directory.
 */
package com.pelvabex.app.android.handler;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.handler.SugarSyncListViewHandler;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.record.QueryParser;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;

public class WebLinkListViewHandler extends SugarSyncListViewHandler
{

    public WebLinkListViewHandler(BBRecord rec)
    {
        super(rec);
    }


    protected Record getQueryRecord() throws RecordException {
        long userId = SessionManager.getUserId();
        String parentPath = Metadata.getPublicFilesPath(userId);
        QueryParser queryParser = new QueryParser();
        String[] specs = new String[] {
            "ScFileGroup.ScDatastoreObject " +
                "[vm{*}#[vp == '" + parentPath + "'p]]" +
                "[global_map{last_key}#[present_on_server : true]]&max-results=2500",
                
            "ScFolder.ScCollection.ScDatastoreObject " +
                "[vm{*}#[vp == '" + parentPath + "'p]]&max-results=2500",

            "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject " +
                "[p != '" + Metadata.getDeletedFilesPath(userId) + "'p]" +
                "[vm{*}#[vp == '" + parentPath + "'p]]&max-results=2500"
        };
        Record queryRec = queryParser.createQuery(specs,
                specs.length, new UnsignedLong(getQueryFlags()),
                "/sc/" + userId);
        return queryRec;
    }


    protected Record getCachedQueryRecord() throws RecordException
    {
        // The cached form of the query is identical to the live one.
        return getQueryRecord();
    }


    protected String getQueryName()
    {
        // The public files path doubles as the query's name, so the name is unique per user.
        return Metadata.getPublicFilesPath(SessionManager.getUserId());
    }

}
