/*
 * Lists the user's public links by building a datastore query rooted at the public files path and
 * naming the query after that path.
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

public class PublicLinksListViewHandler extends SugarSyncListViewHandler {

    public PublicLinksListViewHandler(BBRecord parentFolder) {
        super(parentFolder);
    }

    protected Record getQueryRecord() throws RecordException {
        long userId = SessionManager.getUserId();
        String parentPath = Metadata.getPublicFilesPath(userId);
        QueryParser queryParser = new QueryParser();

        // Three specs, one each for file groups, folders and root folders, all matching entries
        // whose vp equals the public files path; the root folder spec also excludes the deleted
        // files path, and each caps results at 2500.
        String[] specs = new String[] { "ScFileGroup.ScDatastoreObject [vm{*}#[vp == '" + parentPath + "'p]][global_map{last_key}#[present_on_server : true]]" +
        		"&max-results=2500", 
        		"ScFolder.ScCollection.ScDatastoreObject [vm{*}#[vp == '" + parentPath + "'p]]&max-results=2500",
                "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p != '" + Metadata.getDeletedFilesPath(userId) + "'p][vm{*}#[vp == '" + parentPath + "'p]]&max-results=2500"
        };
        // The query is scoped to "/sc/" plus the user id and carries the subclass's query flags.
        return queryParser.createQuery(specs, specs.length, new UnsignedLong(getQueryFlags()), "/sc/" + userId);
    }

    protected Record getCachedQueryRecord() throws RecordException {
        // There is no separate cached form; the same live query is rebuilt.
        return getQueryRecord();
    }

    @Override
    protected String getQueryName() {
        return Metadata.getPublicFilesPath(SessionManager.getUserId());
    }
}
