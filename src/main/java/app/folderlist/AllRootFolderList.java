package app.folderlist;

import app.config.AppSession;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;

/**
 * This class loads the whole root folder row list from the server. 
 * 
 * May optionally exclude the sync or backup root folders as well. 
 * 
 */
public class AllRootFolderList extends FolderLoader {

	
	/**
	 * Both roots are left out by default; the skip methods clear these flags and must run before
	 * the query is built.
	 */
	private boolean excludeSyncFolder = true;
	private boolean excludeBackupFolder = true;

	public AllRootFolderList() {
		super(null);
	}

	@Override
	protected String getKey() {
		return "all_root_folder";
	}
	
	@Override
	protected Record buildLocalQuery() {
		// The local query is the remote one, so cached and fresh results use the same exclusions.
		return buildRemoteQuery();
	}
	
	@Override
	protected Record buildRemoteQuery() {
		long ownerId = AppSession.getUserId();
		// Each excluded root adds one path filter built from the user id.
		String uriStr = 
			"ScRootFolder.ScFolder.ScCollection.ScDatastoreObject" + 
				(excludeSyncFolder ? (" [p != '/sc/"+ownerId+"/3'p]") : "") +
				(excludeBackupFolder ? ("[p != '/sc/"+ownerId+"/9'p]") : "") + 
			"&max-results=2500";
		
		ByteTable reply = new ByteTable();
		Record rec = reply.buildQuery(new String[]{uriStr}, 1,
			new LongValue(getCacheDuration()), AppSession.getBaseUrl());
		
		return rec;
	}
	
	@Override
	protected boolean useCache() {
		return true;
	}

	
	
	/**
	 * The backup root folder will no longer be excluded.
	 */
	public AllRootFolderList skipBackupExclusion() {
		this.excludeBackupFolder = false;
		return this;
	}

	/**
	 *  By default the sync root folder is excluded; this keeps it in the list.
	 */
	public AllRootFolderList skipSyncExclusion() {
		this.excludeSyncFolder = false;
		return this;
	}
}
