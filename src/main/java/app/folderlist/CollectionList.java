/*
 * Loads the user's shortcut entries: file groups and folders whose vm entry is named 'shortcut'
 * and points at the user's shortcuts path, sent as one two-part query. Caching is always on, and
 * the local and remote queries are identical, so a cached result is filtered the same way as a
 * fresh one.
 */
package app.folderlist;

import com.pelvabex.app.android.AndroidApp;
import app.config.AppSession;
import app.datastore.model.ObjectFactory;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;

/**
 * Loads collection list from the server.
 * 
 */
public class CollectionList extends FolderLoader {

	public CollectionList() {
		super(null);
	}

	@Override
	protected String getKey() {
		// The key comes from AndroidApp's user id parsed as a long, while buildRemoteQuery takes
		// AppSession's id. Both must name the same user for the cache key to match the query.
		return ObjectFactory.getShortcutsPath(Long.parseLong(AndroidApp.
									   getUserId())) + ":collection";  
	}
	
	@Override
	protected Record buildLocalQuery() {
		return buildRemoteQuery();
	}
	
	@Override
	protected Record buildRemoteQuery() {
		ByteTable reply = new ByteTable();
		String shortcutsPath = ObjectFactory.getShortcutsPath(AppSession.getUserId());
		
		// Only file groups marked present_on_server are listed, newest first, up to 3500.
		String uriStr1 = 
			"ScFileGroup.ScDatastoreObject [vm{*}#" +
				"[vn == 'shortcut'][vp == '"+shortcutsPath+
				"'p]][global_map{last_key}#[present_on_server : true]]" + 
				"&orderby=last_modified&ascending=false&max-results=3500";
		
		String uriStr2 = 
			"ScFolder.ScCollection.ScDatastoreObject"+
				"[vm{*}#[vn == 'shortcut'][vp == '"+
				shortcutsPath+"'p]]"+
				"&max-results=1500";
		
		// The count 2 matches the two query strings. Folder shortcuts are capped at 1500.
		Record rec = reply.buildQuery(new String[]{uriStr1, uriStr2}, 2,
				new LongValue(getCacheDuration()), 
				AppSession.getInstance().getService().getBaseUrl());
		
		return rec;
	}
	
	  
	@Override
	protected boolean useCache() {
		return true;
	}
	
}
