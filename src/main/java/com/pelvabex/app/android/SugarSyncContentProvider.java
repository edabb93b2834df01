/*
 * Content provider that maps URIs through a static UriMatcher to folder listing and folder
 * actions. query() on "folders" returns a cursor at once and fills it later from a QueryCursor
 * listener. insert() runs an action and encodes a status string in the Uri it returns. For
 * asynchronous actions, "ok" only means the action started. The outcome arrives later as a change
 * notification on the request Uri with "status_ok" or "status_failure" appended. Every action
 * first needs a session from AppSession and an initialized cache from SessionState.
 */
package com.pelvabex.app.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.config.AppSession;
import app.storage.uri.UriFile;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.mobile.sync.QueueListenerAdapter;
import app.mobile.sync.SyncRegistry;
import app.net.session.AbstractMessageFilter;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor;
import app.net.session.QueryCursor.ChangeEntry;
import app.net.session.UserAccount;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;
import com.pelvabex.app.android.http.FileTransfer;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.sync.SyncUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class SugarSyncContentProvider extends ContentProvider {

	/**
	 * Rows are ChangeEntry objects appended from the query listener while clients may read, so
	 * count and contents grow over time. Only getString returns real data.
	 */
	class SyncStatusCursor extends AbstractCursor {

        /**
         * The order of these names must match the column indices in getString's switch and the
         * count of 6 from getColumnCount.
         */
        private final String[] columnNames = { "name", "type", "id", "update", "file_size", "file_lastmod" };
        protected Vector<ChangeEntry> entries;
        protected boolean complete;
        private Bundle extras;
        
		public SyncStatusCursor() {
			entries = new Vector<ChangeEntry>();
			complete = false;
			extras = new Bundle();
		}
		
		/**
		 * The first match wins: workspace, then root folder, then any container as "folder".
		 * Everything else is reported as "file".
		 */
		private String getEntryType() {
			ChangeEvent change = ChangeEvent.createRecord(entries.get(mPos).record);
			if(change.isWorkspace())
				return "workspace";
			if(change.isRootFolder())
				return "rootfolder";
			if(change.isContainer())
				return "folder";
			return "file";
		}

		@Override
		public String[] getColumnNames() {
			return columnNames;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Bundle getExtras() {
			// The flag is written on every call, so the Bundle reflects the current state rather
			// than the state when the cursor was created.
			extras.putBoolean("complete", complete);
			return extras;
		}

		@Override
		public String getString(int column) {
			// mPos is AbstractCursor's current row and starts at -1, so the caller must move to a
			// valid row first or Vector.get throws.
			ChangeEvent change = ChangeEvent.createRecord(entries.get(mPos).record);
			switch(column) {
			case 0: // name
				return change.toString();
			case 1: // type
				return getEntryType();
			case 2: // id
				return change.getPath();
			case 3: // update
				// An entry type of 1 is reported as "update"; every other value is reported as
				// "delete".
				return entries.get(mPos).type == 1 ? "update" : "delete";
			case 4: // file_size
				// Size and last-modified apply only to FileItem records; other records yield an
				// empty string, as do unknown column indices.
				if(change instanceof FileItem)
					return String.valueOf(((FileItem)change).getTotalSize());
				return "";
			case 5: // file_lastmod
				if(change instanceof FileItem)
					return String.valueOf(((FileItem)change).getLastModified());
				return "";
			}
			
			return "";
		}

		/**
		 * The non-string getters ignore the column and return null, 0 or false, so callers must
		 * read every column with getString.
		 */
		@Override
		public byte[] getBlob(int columnIndex) {
			return null;
		}

		@Override
		public int getColumnCount() {
			return 6;
		}

		@Override
		public double getDouble(int columnIndex) {
			return 0;
		}

		@Override
		public float getFloat(int columnIndex) {
			return 0;
		}

		@Override
		public int getInt(int columnIndex) {
			return 0;
		}

		@Override
		public long getLong(int columnIndex) {
			return 0;
		}

		@Override
		public short getShort(int columnIndex) {
			return 0;
		}

		@Override
		public boolean isNull(int columnIndex) {
			return false;
		}
	}

	/**
	 * Succeeds only if the offline database maps the item's path to the requested path, compared
	 * without regard to case. For example, a stored "/Sync/Docs" matches a requested "/sync/docs".
	 * A missing mapping or a DatabaseException reports failure.
	 */
	private void monitorFolder(FileItem item, final Uri uri, final String path) {
		try {
			String key = OfflineDatabase.getInstance().getFilePathByDsid(item.getPath());
			if(key == null || !key.equalsIgnoreCase(path)) // if not expected key
				notifyStatusFailure(uri);
			else
				notifyStatusOk(uri);
		} catch (DatabaseException e) {
			notifyStatusFailure(uri);
		}
	}
	
	/**
	 * The downloaded file is moved from its cached location to the requested path. A failed move
	 * is reported as failure just like a failed transfer, and progress is ignored.
	 */
	private void downloadFolder(FileItem item, final Uri uri, final String path) {
		new HttpFileDownloader(item, null, new FileTransfer.TransferListenerAdapter() {

				public void onProgress(long bytesDone) {					
				}

				public void onSuccess(String cachedPath) {
					if(new UriFile(path, true).moveToFile(cachedPath, false))
						notifyStatusOk(uri);
					else
						notifyStatusFailure(uri);
				}

				public void onFailed(long errorCode) {
					notifyStatusFailure(uri);
				}
				
			}).startTransfer();
	}
	
	/**
	 * Checks session, cache, path and id in that order and returns the first error code. After
	 * that it returns "ok" right away, while the real result comes later as a notification.
	 */
	private String startMonitoring(final Uri uri) {
		UserAccount account = AppSession.getInstance().getService();
		if(account == null)
			return "err_invalid_session";
		if(!SessionState.getInstance().isCacheInitialized())
			return "err_not_logged_in";

		final String path = uri.getQueryParameter("path");
		if(path == null || path.length() == 0)
			return "err_invalid_path";
		
		String id = uri.getQueryParameter("id");
		if(id == null || id.length() == 0)
			return "err_invalid_id";
		
		account.loadQuery(id, new NoOpResultListener() {
			
			public void onProgress(long step) {
			}
			
			public void onComplete() {
			}
			
			public void onFailure(long errorStatus) {
				notifyStatusFailure(uri);
			}
			
			public void onObjectLoaded(Record record) {
				ChangeEvent event = ChangeEvent.createRecord(record);
				// Only FileItem records can be checked against the offline database; any other
				// record type fails at once.
				if((event instanceof FileItem) == false)
					notifyStatusFailure(uri);
				else
					monitorFolder((FileItem)event, uri, path);
			}
			
			public void onRecordUpdated(Record record) {
			}
		});
		
		return "ok";
	}
	/**
	 * FOLDER_LIST is used only by query(); the other codes are dispatched by insert().
	 */
	private static final int SYNCED_FOLDER = 101;
	private static final int DOWNLOAD_FOLDER = 103;
	private static final int ADD_SYNCED_FOLDER = 201;
	private static final int FOLDER_STATUS = 202;
	private static final int MOVE_FOLDER = 102;
	private static final int FOLDER_LIST = 1;
	private static UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	
	/**
	 * Also used to build the status Uri returned from insert().
	 */
	private static String authority = "com.sugarsync.sugarsync";

	static {
		uriMatcher.addURI(authority, "folders", FOLDER_LIST);
		uriMatcher.addURI(authority, "synced_folder", SYNCED_FOLDER);
		uriMatcher.addURI(authority, "move_folder", MOVE_FOLDER);
		uriMatcher.addURI(authority, "download_folder", DOWNLOAD_FOLDER);
		uriMatcher.addURI(authority, "add_synced_folder", ADD_SYNCED_FOLDER);
		uriMatcher.addURI(authority, "folder_status", FOLDER_STATUS);
	}
	
	private Record buildFolderQuery(String parent) {
		ByteTable query = new ByteTable();
		String[] selects = new String[2];
		// File groups are sorted newest-modified first and capped at 3500 results. Folders are
		// capped at 1500. The count of 2 passed to buildQuery must equal the number of selects.
		selects[0] = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder'][vp == '" + parent + "'p][rm == false (true)]][global_map{last_key}#[present_on_server : true]]&orderby=last_modified&ascending=false&max-results=3500";
		selects[1] =
			"ScFolder.ScCollection.ScDatastoreObject[vm{*}#[vn == 'filefolder'][vp == '" + parent + "'p][rm == false (true)]]&max-results=1500";
		return query.buildQuery(selects, 2, new LongValue(getAppId()), AppSession.getInstance().getService().getBaseUrl());
	}
	
	private Record buildRootFolderQuery(String parent) {
		ByteTable query = new ByteTable();
		String[] selects = new String[1];
		long userId = AppSession.getInstance().getService().getUserId();
		// With a user id of 42, this excludes the paths '/sc/42/2' and '/sc/42/3' from the
		// listing.
		selects[0] = 
			"ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p != '/sc/" + userId + "/2'p][p != '/sc/" + userId + "/3'p][vm{*}#[vn == 'rootfolder'][vp == '" + parent + "'p][rm == false (true)]]&max-results=2500";
		return query.buildQuery(selects, 1, new LongValue(getAppId()), AppSession.getInstance().getService().getBaseUrl());
	}
	
	private Record buildWorkspaceQuery() {
		ByteTable query = new ByteTable();
		String[] selects = new String[4];
		// Lists the workspaces except those with display names 'Web' and 'Recycle Bin', plus the
		// three root folders at /sc/<userId>/1, /2 and /3.
		selects[0] = 
			"ScWorkspace.ScCollection.ScDatastoreObject [dn != 'Web'][dn != 'Recycle Bin']";
		long userId = AppSession.getInstance().getService().getUserId();
		selects[1] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p == '/sc/" + userId + "/1'p]";
		selects[2] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p == '/sc/" + userId + "/2'p]";
		selects[3] = "ScRootFolder.ScFolder.ScCollection.ScDatastoreObject [p == '/sc/" + userId + "/3'p]";
		return query.buildQuery(selects, 4, new LongValue(getAppId()), AppSession.getInstance().getService().getBaseUrl());		
	}
	
	/**
	 * A null or empty parent always selects the workspace query, whatever the type. For example,
	 * parent "/sc/42/1" with type "RootFolder" matches without regard to case and gives the root
	 * folder query. Any other type gives the folder query.
	 */
	private Record buildQuery(String parent, String type) {
		if(parent == null || parent.length() == 0)
			return buildWorkspaceQuery();
		if(type != null && type.equalsIgnoreCase("rootfolder"))
			return buildRootFolderQuery(parent);
		return buildFolderQuery(parent);		
	}
	
	/**
	 * Overwritten by each queryFolders call, so it holds only the most recent request.
	 */
	private QueryCursor activeRequest;
	
	private void notifyStatusFailure(Uri uri) {
		// Observers tell outcomes apart by this last path segment on the original request Uri.
		uri = uri.buildUpon().appendPath("status_failure").build();
		getContext().getContentResolver().notifyChange(uri, null);
	}
	
	private void notifyStatusOk(Uri uri) {
		uri = uri.buildUpon().appendPath("status_ok").build();
		getContext().getContentResolver().notifyChange(uri, null);
	}
	
	/**
	 * Returns null when there is no session or the cache is not ready. Otherwise it returns an
	 * empty cursor at once. If a RecordException occurs, that cursor stays empty with complete
	 * false and no notification is sent.
	 */
	private Cursor queryFolders(final Uri uri, String refType, String refPath) {
		UserAccount account = AppSession.getInstance().getService();
		if(account == null)
			return null;
		if(!SessionState.getInstance().isCacheInitialized())
			return null;		
		
		final SyncStatusCursor cursor = new SyncStatusCursor();
		
		try {
			
			String workspacePath = resolveWorkspace(refPath);
			final QueryCursor request = account.openCursorWithPolicy(workspacePath, buildQuery(refPath, refType), true);
			activeRequest = request;
			
			request.setListener(new AbstractMessageFilter() {
				
				@Override
				public void onUpdatesAvailable() {
					// Drains every available entry before testing completion. Complete is set only
					// when the server has finished and nothing is left to read. A notification
					// follows each batch, so the client can read the larger count.
					while(request.hasNext()) {
						ChangeEntry entry = request.nextRecord();
						cursor.entries.add(entry);
					}
					if(request.isUpdatesComplete() && !request.hasNext())
						cursor.complete = true;
					
					notifyStatusOk(uri);
				}
				
				@Override
				public void onQueryError() {
					notifyStatusFailure(uri);
				}
			});
			
		}catch(RecordException rec) {
			rec.printStackTrace();
		}
		
		return cursor;
	}
	
	/**
	 * Passed as a LongValue to every buildQuery call; subclasses can override it.
	 */
	protected long getAppId() {
		return 291L;
	}
	
	/**
	 * Follows the same validation and asynchronous reporting as startMonitoring, but downloads the
	 * loaded item instead of checking it.
	 */
	private String startDownload(final Uri uri) {
		UserAccount account = AppSession.getInstance().getService();
		if(account == null)
			return "err_invalid_session";
		if(!SessionState.getInstance().isCacheInitialized())
			return "err_not_logged_in";

		final String path = uri.getQueryParameter("path");
		if(path == null || path.length() == 0)
			return "err_invalid_path";
		
		String id = uri.getQueryParameter("id");
		if(id == null || id.length() == 0)
			return "err_invalid_id";
		
		account.loadQuery(id, new NoOpResultListener() {
			
			public void onProgress(long step) {
			}
			
			public void onComplete() {
			}
			
			public void onFailure(long errorStatus) {
				notifyStatusFailure(uri);
			}
			
			public void onObjectLoaded(Record record) {
				ChangeEvent event = ChangeEvent.createRecord(record);
				if((event instanceof FileItem) == false)
					notifyStatusFailure(uri);
				else
					downloadFolder((FileItem)event, uri, path);
			}
			
			public void onRecordUpdated(Record record) {
			}
		});
		
		return "ok";		
	}
	
	/**
	 * A non-empty reference path is used as the workspace path itself. Otherwise the path is
	 * "workspaces" with the service's base URL appended.
	 */
	private String resolveWorkspace(String refPath) {
		if(refPath != null && refPath.length() != 0)
			return refPath;
		return "workspaces" + AppSession.getInstance().getService().getBaseUrl();
	}
	
	/**
	 * Runs synchronously without the session checks, so the whole result is in the returned
	 * string. The path is looked up exactly as given, with no trailing slash added.
	 */
	private String getSyncedFolderStatus(Uri uri) {
		String path = uri.getQueryParameter("path");
		if(path == null || path.length() == 0)
			return "err_invalid_path";
		try {
			ChangeEvent event = OfflineDatabase.getInstance().getRecordByPath(path);
			if(event != null)
				return "synced_folder";
			return "non_synced_folder";
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
		return "err_database_exception";
	}
	
	/**
	 * Dispatched for "add_synced_folder"; it relaunches sync for the folder at the path. Returns
	 * "ok" once sync is started, and the outcome is notified later.
	 */
	private String removeSyncedFolder(final Uri uri) {
		UserAccount account = AppSession.getInstance().getService();
		if(account == null)
			return "err_invalid_session";
		if(!SessionState.getInstance().isCacheInitialized())
			return "err_not_logged_in";
		String path = uri.getQueryParameter("path");
		if(path == null || path.length() == 0)
			return "err_invalid_path";
		try {
			// Normalizes the path to end in a slash, so "/a/b" becomes "/a/b/" before the lookup
			// and before building the UriFile.
			if(!path.endsWith("/"))
				path += "/";
			ChangeEvent event = OfflineDatabase.getInstance().getRecordByPath(path);
			if(event != null) {
				// Refuses while a transfer for this record is registered. The lookup result is
				// passed on whether or not a record was found.
				if(SyncRegistry.getInstance().findTransferByItem(event) != null)
					return "err_folder_currently_syncing";
			}
			SyncUtil.relaunchSync(event, new QueueListenerAdapter() {

				public void onQueueMessage(String message) {
					notifyStatusFailure(uri);
				}

				public void onQueueComplete(Vector createdFiles,
						Vector updatedFiles, Vector failedFiles) {
					// Any failed file makes the whole run a failure, even if other files were
					// created or updated.
					if(failedFiles != null && failedFiles.size() > 0) {
						notifyStatusFailure(uri);
					}
					else
						notifyStatusOk(uri);
				}
				
			}, new UriFile(path, true), false);
		} catch (DatabaseException e) {
			e.printStackTrace();
			return "err_database_exception";
		}
		return "ok";
	}
	
	private String startMove(final Uri uri) {
		UserAccount account = AppSession.getInstance().getService();
		if(account == null)
			return "err_invalid_session";
		if(!SessionState.getInstance().isCacheInitialized())
			return "err_not_logged_in";

		String path = uri.getQueryParameter("path");
		if(path == null || path.length() == 0)
			return "err_invalid_path";
		String target = uri.getQueryParameter("target");
		if(target == null || target.length() == 0)
			return "err_invalid_target";
		// With user id 42 and target "7", the destination is "/sc/42/7".
		final String newTarget = "/sc/" + account.getUserId() + "/" + target;
		String result = "ok";
		account.loadQuery(path, new NoOpResultListener() {

				public void onObjectLoaded(Record record) {
					final ChangeEvent item = ChangeEvent.createRecord(record);
					// The move runs on a new thread rather than inside the load callback. Its
					// result is still reported only by notification.
					new Thread() {
						public void run() {
							// A null return from moveItem counts as success; any non-null value
							// counts as failure.
							if(ResponseCodes.moveItem(item.toString(), item.getPath(), item.isContainer(), newTarget) == null)
								notifyStatusOk(uri);
							else
								notifyStatusFailure(uri);
						}
					}.start();
				}

				public void onFailure(long errorCode) {
					notifyStatusFailure(uri);
				}
				
			});
		// Always "ok" once the parameters pass, whatever the later move result.
		return result;
	}

	/**
	 * Deletion is not supported; this always reports zero rows.
	 */
	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);
		String result = "err_invalid_uri";
		switch (match) {
		case SYNCED_FOLDER:
			result = startMonitoring(uri);
			break;
		case ADD_SYNCED_FOLDER:
			result = removeSyncedFolder(uri);
			break;
		case MOVE_FOLDER:
			result = startMove(uri);
			break;
		case DOWNLOAD_FOLDER:
			result = startDownload(uri);
			break;
		case FOLDER_STATUS:
			result = getSyncedFolderStatus(uri);
			break;
		}
		return Uri.parse("content://" + SugarSyncContentProvider.authority + "/status/" + result);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// The requested mode is ignored and the file is always opened read-only from the Uri's
		// path; a missing file throws FileNotFoundException.
		return ParcelFileDescriptor.open(new File(uri.getPath()),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int match = uriMatcher.match(url);
		switch (match) {
		case FOLDER_LIST:
			String refPath = null;
			String refType = null;
			
			// selectionArgs[0] is the parent path, and [1] is the type only when exactly two args
			// are given. Projection, selection and sort order are ignored.
			if (selectionArgs != null && selectionArgs.length >= 1) {
				refPath = selectionArgs[0];

				if (selectionArgs.length == 2) 
					refType = selectionArgs[1];
			}
			
			return queryFolders(url, refType, refPath);
		default:
		}
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Updates are not supported; this always reports zero rows.
		return 0;
	}

}
