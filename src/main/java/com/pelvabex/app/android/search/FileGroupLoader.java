/*
 * Loads the current user's public-files listing through one combined query of three sub-queries:
 * file groups, folders and root-folder collections, each limited to objects whose vp equals the
 * user's public files path. The local query and the remote query are the same record. The cache
 * key is that same path, so each user gets their own cache entry.
 */
package com.pelvabex.app.android.search;

import app.config.AppSession;
import app.datastore.model.ObjectFactory;
import app.folderlist.FolderLoader;
import app.config.records.ChangeEvent;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;

public class FileGroupLoader extends FolderLoader {
    public FileGroupLoader(ChangeEvent folder) {
        super(folder);
    }

    /**
     * Reuses the remote query so that local and server loads ask for the same three sub-queries.
     */
    protected Record buildLocalQuery() {
        return this.buildRemoteQuery();
    }

    protected String getKey() {
        long ownerId = AppSession.getUserId();
        return ObjectFactory.getPublicFilesPath(ownerId);
    }

    protected Record buildRemoteQuery() {
        long ownerId = AppSession.getUserId();
        String publicFilesPath = ObjectFactory.getPublicFilesPath(ownerId);
        ByteTable table = new ByteTable();
        // File groups must also be present on the server, and they come back newest first by
        // last_modified.
        String fileGroupURI = "ScFileGroup.ScDatastoreObject [vm{*}#[vp == \'"
                + publicFilesPath + "\'p]][global_map{last_key}#[present_on_server : true]]"
                + "&orderby=last_modified&ascending=false&max-results=3500";
        String folderURI = "ScFolder.ScCollection.ScDatastoreObject [vm{*}#[vp == \'"
                + publicFilesPath + "\'p]]&max-results=1500";
        // Root-folder collections whose p equals the user's sync path are left out of this
        // sub-query.
        String collectionURI = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p != \'"
                + ObjectFactory.getSyncPath(ownerId)
                + "\'p][vm{*}#[vp == \'"
                + publicFilesPath + "\'p]]" + "&max-results=1500";
        return table.buildQuery(new String[]{fileGroupURI, folderURI,
                collectionURI}, 3, new LongValue(
                getCacheDuration()), "/sc/" + ownerId);
    }
}
