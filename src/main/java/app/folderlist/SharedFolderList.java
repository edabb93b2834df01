/*
 * Lists shared folders: folders with a filefolder vm entry that is not removed and a non-zero
 * col_perms under sharefolder_perms, plus root folders with non-zero col_perms. Caching is off, so
 * chooseQuery always builds the remote query. A subclass must also override useCache to cache,
 * since the inherited buildLocalQuery would filter by the account path instead.
 */
package app.folderlist;

import app.config.records.ChangeEvent;
import app.config.AppSession;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;

public class SharedFolderList extends FolderLoader {
	
	public SharedFolderList(ChangeEvent account) {
		super(account);
	}
	
	@Override
	protected String getKey() {
		// parentKey is part of the key and is not checked for null, so an unset parentKey gives a
		// key ending in "null".
		return "show_all:shared_folder_list_"+parentKey;
	}
	
	
	@Override
	protected Record buildRemoteQuery() {
		ByteTable reply = new ByteTable();
		
		String uriStr = "ScFolder.ScCollection.ScDatastoreObject" +
				" [permset_map{'sharefolder_perms'}#[col_perms != 0u]]"
				+ "[vm{*}#[vn == 'filefolder'][rm == false (true)]]" + "&max-results=2500";
		
		String uriStr2 = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject"
				+ " [permset_map{'sharefolder_perms'}#[col_perms != 0u]]&max-results=2500";
		
		// Both parts are capped at 2500 results, and the count 2 matches the array.
		Record rec = reply.buildQuery(new String[]{uriStr, uriStr2}, 2, new LongValue(
				getCacheDuration()), 
				parentKey!=null? parentKey:AppSession.getBaseUrl());
		
		return rec;
	}
	
	
	/**
	 * Returning false also keeps chooseQuery from ever calling the inherited buildLocalQuery.
	 */
	@Override
	protected boolean useCache() {
		// Always fetched fresh, so getCacheDuration gives 4*60+19 = 259.
		return false;
	}
}
