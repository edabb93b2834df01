/*
 * Drives the sync of one server record against one local file or folder as a chain of numbered
 * steps run by runStep, on one background HandlerThread shared by all instances. startSync picks
 * the entry step; the chain then refreshes or creates the server record, checks that the item
 * still belongs locally, lists the folder's server children and merges them with database rows and
 * the local listing. Each difference becomes an upload, download, delete, rename or forked child
 * SyncManager. Network and transfer callbacks re-enter the chain and share the per-run collections
 * built in startSync; completeStop and finishIfDone end the run once it and every child are idle.
 */
package com.pelvabex.app.android.sync;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import app.datastore.model.DatastoreObject;
import app.datastore.model.Folder;
import app.datastore.model.ObjectFactory;
import app.datastore.model.RootFolder;
import app.datastore.model.VectorMembership;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.MountInspector;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.OfflineDatabase.RecordEditor;
import com.pelvabex.app.android.OfflineDatabase.RowVisitor;
import com.pelvabex.app.ExtensionUtil;
import com.pelvabex.app.android.media.BatchOperation;
import com.pelvabex.app.android.media.MediaScanner;
import com.pelvabex.app.android.media.CollectionSupplier;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.media.RenameTracker;
import com.pelvabex.app.android.http.HttpFileDownloader;
import com.pelvabex.app.android.http.HttpFileUploader;
import com.pelvabex.app.android.http.HttpUriUploader;
import com.pelvabex.app.android.http.FileTransfer.TransferListener;

import app.config.AppSession;
import app.folderlist.EventListener;
import app.folderlist.FolderLoader;
import app.folderlist.AllRootFolderList;
import app.config.records.ChangeEvent;
import app.config.records.FileItem;
import app.config.records.FolderItem;
import app.config.records.LocalRecord;
import app.config.records.RecordCopy;
import app.storage.uri.UriFile;
import app.mobile.sync.DownloadTransfer;
import app.mobile.sync.FileTransfer;
import app.mobile.sync.ItemListener;
import app.mobile.sync.MobileDevice;
import app.mobile.sync.ObservableItem;
import app.mobile.sync.SyncRegistry;
import app.mobile.sync.SyncState;
import app.mobile.sync.UploadTransfer;
import app.tables.Record;
import app.tables.RecordException;
import app.log.Logger;
import app.net.session.NoOpResultListener;
import app.net.session.QueryCursor.ChangeEntry;
import app.net.session.UserAccount;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SyncManager performs all operations that are necessary to bring in sync data
 * represented by server sync record (if not null) and local uri object at the
 * path pointed by the sync uri.
 * 
 */
public class SyncManager extends ObservableItem implements SyncState, ItemListener {

	/**
	 * State machine is accepting events, idle
	 */
	private static final int IDLE = 0;

	/**
	 * Sync was resumed after a suspension
	 */
	private static final int RESUMED = 1;

	/**
	 * Sync is suspended until resume is requested
	 */
	private static final int SUSPENDED = 2;

	/**
	 * There is no server record yet
	 */
	private static final int MODE_NEW_LOCAL = 2;

	/**
	 * The server record has no local path yet
	 */
	private static final int MODE_NEW_REMOTE = 1;

	/**
	 * Step codes for runStep. Each value is distinct among the step constants, which the switch
	 * relies on; they may equal the unrelated state and mode values because those live in other
	 * fields. ENSURE_ITEM classifies the single item of a file sync.
	 */
	private static final int ENSURE_ITEM = 6;

	/**
	 * Creates the server folder; the step argument is the name chosen by resolveUniqueName.
	 */
	private static final int CREATE_FOLDER = 2;

	/**
	 * Maps the user's own record to this device; reached after folder creation, after PREPARE for
	 * unforked syncs, or after a positive share check.
	 */
	private static final int MAP_SYNCREC = 7;

	/**
	 * Carries the refreshed ChangeEvent, or null when the record is gone or no longer visible at
	 * its old location.
	 */
	private static final int RECORD_FETCHED = 4;

	/**
	 * The argument is the message string passed to SyncRegistry.
	 */
	private static final int NOTIFY_SYNC_ERROR = 19;

	/**
	 * The argument is one of the RESULT_ codes; ends the run through completeStop.
	 */
	private static final int MANAGED_DONE = 17;

	/**
	 * Entry step, scheduled by requestStart.
	 */
	private static final int MANAGE = 0;

	/**
	 * Runs after a fresh record is stored and chooses between the share check, mapping and the
	 * folder check.
	 */
	private static final int PREPARE = 5;

	/**
	 * Result codes carried by MANAGED_DONE and kept in stopReason; zero is success and every
	 * failure is negative.
	 */
	private static final int RESULT_SUCCESS = 0;

	/**
	 * Recorded by setPaused, and also used when a stop is seen as the device mapping finishes.
	 */
	private static final int RESULT_TERMINATED = -1;

	private static final int RESULT_REQUEST_FAILED = -2;

	private static final int RESULT_MAPPING_FAILED = -3;

	/**
	 * Used when runStep catches a DatabaseException or refreshRecord fails to read the database.
	 */
	private static final int RESULT_DB_ERROR = -4;

	private static final int RESULT_QUERY_FAILED = -5;

	private static final int RESULT_PREPARATION_FAILED = -6;

	/**
	 * Applies the outcome of refreshRecord. A null record means the item is gone at its location:
	 * a file loses its row and local copy, while a folder is unsynced locally and also deleted on
	 * disk unless it is an allowed top-level sync; the run then ends with success. Otherwise a
	 * changed name is first applied locally through renameRecord, the fresh record replaces
	 * syncRecord and its stored row, and PREPARE follows.
	 */
	@SuppressWarnings("unchecked")
	private void onRecordFetched(ChangeEvent freshRec) throws DatabaseException {
		if (freshRec == null) {
			Logger.getInstance().info("Sync record " + syncRecord + " does not exist at initial location.");

			if (isFile()) {
				database.editByDsid(syncRecord.getPath()).delete();
				Logger.getInstance().warn("Delete file: " + localFile + " file was removed on the server.");
				localFile.delete(true);
			} else {
				if (!isTopLevelAllowed()) {
					Logger.getInstance().debug("Delete folder: " + localFile + " folder was removed on the server.");
					localFile.delete(true);
				}
				SyncUtil.unsyncFolder(localFile, true);
			}
			// With the record cleared, finishIfDone does not stamp a sync time on the row just
			// deleted, and isFile no longer reports a file sync.
			syncRecord = null;
			scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
			return;
		}

		// Names are compared through toString, the same value local names are built from in
		// newChild calls, so a mismatch is a server-side rename.
		if (!syncRecord.toString().equals(freshRec.toString())) {
			UriFile resultFile = renameRecord(syncRecord.getPath(), freshRec.toString());
			// When the rename fails renameRecord returns null and localFile keeps its old name.
			if ((localFile != null) && (resultFile != null)) {
				localFile = resultFile;
			}
		}

		syncRecord = freshRec;
		RecordEditor editor = database.editByDsid(freshRec.getPath());
		editor.withRecord(freshRec);
		editor.update();

		scheduleStep(PREPARE);
	}

	/**
	 * Lists the folder's server children; forked child syncs start here directly.
	 */
	private static final int QUERY_SERVER = 9;

	/**
	 * First step for a new local folder that has no server record yet.
	 */
	private static final int RESOLVE_NAME = 1;

	/**
	 * Acts on the SyncItem flags gathered by ENSURE_ITEM or LIST_ITEMS.
	 */
	private static final int PROCESS_ITEMS = 12;

	/**
	 * Scheduled by isPaused when it is called on a suspended sync.
	 */
	private static final int RESUME_SYNC = 18;

	/**
	 * Runs CleanupTask over the changed records from the query, which then schedules LIST_ITEMS.
	 */
	private static final int CLEANUP = 10;

	/**
	 * Reached when the share check reports the record as not shared; unsyncs the local copy.
	 */
	private static final int DELETE = 20;

	/**
	 * Re-reads the sync record from the server; first step for files and unforked folders.
	 */
	private static final int REFRESH_SYNCREC = 3;

	/**
	 * The Boolean argument says whether the top-level check already passed; see
	 * handleFolderRemoval.
	 */
	private static final int HANDLE_TS = 8;

	/**
	 * Merges database rows, the local listing and server records into pendingItems.
	 */
	private static final int LIST_ITEMS = 11;

	/**
	 * Central switch of the step chain. Each handler casts the argument to the type it expects, so
	 * a step must be scheduled with the matching argument: String, Integer, ChangeEvent or
	 * Boolean. A DatabaseException from any handler ends the run with RESULT_DB_ERROR, posted
	 * rather than run inline so completion happens after this frame unwinds. Unknown codes are
	 * ignored.
	 */
	private void runStep(int step, Object arg) {
		try {
			switch (step) {
			case SyncManager.MANAGE:
				startSync();
				break;
			case SyncManager.QUERY_SERVER:
				startQuery();
				break;
			case SyncManager.MAP_SYNCREC:
				mapSyncRecord();
				break;
			case SyncManager.REFRESH_SYNCREC:
				refreshRecord();
				break;
			case SyncManager.CLEANUP:
				startCleanup();
				break;
			case SyncManager.ENSURE_ITEM:
				ensureItem();
				break;
			case SyncManager.NOTIFY_SYNC_ERROR:
				reportError((String) arg);
				break;
			case SyncManager.MANAGED_DONE:
				// Unboxing here means MANAGED_DONE must always carry a non-null Integer.
				completeStop((Integer) arg);
				break;
			case SyncManager.CREATE_FOLDER:
				createRemoteFolder((String) arg);
				break;
			case SyncManager.DELETE:
				deleteLocalFile();
				break;
			case SyncManager.RESOLVE_NAME:
				resolveUniqueName();
				break;
			case SyncManager.RECORD_FETCHED:
				onRecordFetched((ChangeEvent) arg);
				break;
			case SyncManager.PREPARE:
				startPreparation();
				break;
			case SyncManager.HANDLE_TS:
				// Likewise HANDLE_TS must carry a non-null Boolean.
				handleFolderRemoval((Boolean) arg);
				break;
			case SyncManager.LIST_ITEMS:
				loadExistingItems();
				break;
			case SyncManager.PROCESS_ITEMS:
				processPendingItems();
				break;
			case SyncManager.RESUME_SYNC:
				resumeSync();
				break;
			default:
				break;
			}
		} catch (DatabaseException e) {
			Logger.getInstance().logFatal("Unexpected exception during sync:", e);
			dispatch(MANAGED_DONE, RESULT_DB_ERROR, true);
		}
	}

	/**
	 * One dispatcher thread serves every SyncManager; this field and dispatchHandler are guarded
	 * by the SyncManager class lock, which startDispatcher, shutdown, dispatch and runOnSyncThread
	 * all take.
	 */
	private static HandlerThread handlerThread;

	/**
	 * A second call while the thread exists returns at once. Until this has run, dispatch and
	 * runOnSyncThread find no handler and drop their work.
	 */
	public static synchronized void startDispatcher() {
		if (handlerThread != null) {
			return;
		}
		handlerThread = new HandlerThread("UriSyncManager dispatcher thread", Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		// The handler is bound to the new thread's looper, so everything posted runs one at a time
		// on that thread.
		dispatchHandler = new Handler(handlerThread.getLooper());
	}

	private static Handler dispatchHandler;

	/**
	 * Creates the server folder for a new local one; a top-level folder is made under the user id.
	 * After a successful save the row is inserted under the parent row, -2 for root.
	 */
	private void createRemoteFolder(String name) {
		UserAccount account = AppSession.getInstance().getService();
		long userId = account.getUserId();
		Folder createRequest = null;
		try {
			// parentId stays "root" unless loadParentId or setParentId found a synced parent, so
			// this branch decides between a top-level collection and a subfolder.
			if (parentId.equals("root")) {
				RootFolder topLevelRequest = new RootFolder();
				createRequest = topLevelRequest;
				topLevelRequest.initCollection(name, userId, account.getVolumeId(), account.nextFileCounter());
			} else {
				createRequest = new Folder();
				createRequest.addFolder(name, parentId, account.getVolumeId(), account.nextFileCounter());
			}
			// A sync key, when set, tags the new folder; resolveUniqueName also skips the name
			// check in that case.
			if (syncKey != null) {
				createRequest.setFolderTag(syncKey);
			}
		} catch (RecordException e) {
			Logger.getInstance().logException("SyncManager: exception ", e);
		}
		// The success path moves onto the dispatcher thread before touching the database or any
		// field.
		account.handleMessage(createRequest, new NoOpResultListener() {
			@Override
			public void onObjectSaved(final Record record) {
				runOnSyncThread(new GuardedRunnable() {
					@Override
					protected void doWork() throws DatabaseException {
						syncRecord = ChangeEvent.createRecord(record);

						// For a non-root parent the parent's row must exist, since longValue is
						// called on the lookup result.
						long parentRowId = (parentId.equals("root")) ? -2L : database.findIdByDsid(parentId).longValue();

						RecordEditor rowEditor = database.editByDsid(syncRecord.getPath());
						rowEditor.withRecord(syncRecord);
						rowEditor.withFilePath(localFile.toString());
						rowEditor.withParentId(parentRowId);
						rowId = rowEditor.insert();
						// An insert result of -1 is treated as failure, so mapping never starts
						// for a record without a row.
						if (rowId == -1L) {
							Logger.getInstance().error("UriSyncManager - we obtain invalid row id while save new info to sync database");
							dispatch(MANAGED_DONE, RESULT_REQUEST_FAILED, true);
							return;
						}
						scheduleStep(MAP_SYNCREC);
					}
				});
			}

			@Override
			public void onFailure(long error) {
				// Both steps are scheduled from the callback thread, so they are posted and run in
				// order: the message first, then completion.
				String fmt = AndroidApp.getStringByName("JavaApp_SyncManager_save_folder_rec_fail");
				scheduleStepWith(NOTIFY_SYNC_ERROR, MessageFormat.format(fmt, localFile.getName(), Long.valueOf(error)));
				scheduleStepWith(MANAGED_DONE, RESULT_REQUEST_FAILED);
			}
		});
	}

	/**
	 * True until processPendingItems has handled the merged list of this run.
	 */
	boolean isListing() {
		return !this.listingComplete;
	}

	/**
	 * Listener for one download; it holds the target local file and the server FileItem, which
	 * also keys activeDownloads. Finished and failed downloads end in signalDone and successful
	 * ones in saveRecord, and each may schedule MANAGED_DONE once the run is idle.
	 */
	private class TransferCallback implements TransferListener {

		private UriFile file;

		private FileItem item;

		@Override
		public void onFinished() {
			HttpFileDownloader obj = activeDownloads.get(item);
			DownloadTransfer e = new DownloadTransfer(obj, item);
			SyncController.removeTransfer(SyncManager.this, obj);

			SyncManager.this.notifyRemoved(e);
			activeDownloads.remove(item);
			signalDone();
		}

		@Override
		public void onFailed(long code) {
			FileTransfer evt = new DownloadTransfer(activeDownloads.get(item), item);
			evt.setErrorCode(code);
			notifyRemoved(evt);
			// A code 404 on a single-file sync marks the synced file as deleted on the server.
			if (SyncManager.this.isFile() && (404L == code)) {
				remoteDeleted = true;
			}
			activeDownloads.remove(item);
			signalDone();
		}

		@Override
		public void onSuccess(String filePath) {
			// The downloaded path is moved over the target file; if the move fails the download is
			// reported through onFailed with code -8.
			if (file.moveToFile(filePath, true)) {
				final ExtensionUtil settings = AndroidApp.getInstance().getExtensionUtil();
				// Only images and streamable videos are handed to the media scanner.
				if (settings.isImage(file.toString()) || settings.isStreamableVideo(file.toString())) {
					MediaScanner.getInstance().scanUri(file.getUri());
				}

				// A database error while recording completion is only logged and not retried.
				try {
					completeTransfer();
				} catch (DatabaseException e) {
					Logger.getInstance().logFatal("Fail to fill info about transfer complete", e);
				}
			} else {
				this.onFailed(-8L);
			}
		}

		@Override
		public void onProgress(long transferred) {
			// Percent is transferred over total size: 512 of 2048 bytes gives 25. A total size of
			// 0 makes the double division NaN or Infinity, which the int cast turns into 0 or
			// Integer.MAX_VALUE.
			if (activeDownloads != null) {
				FileTransfer evt = new DownloadTransfer(activeDownloads.get(item), item);
				double dt = transferred;
				double ds = item.getTotalSize();
				evt.setStatus((int) ((dt / ds) * 100));
				notifyUpdated(evt);
			}
		}

		/**
		 * After a stop request only the row is saved; no completion event is sent and the entry
		 * stays in activeDownloads.
		 */
		private void completeTransfer() throws DatabaseException {
			// mark file as downloaded
			if (stopRequested) {
				saveRecord(item);
			} else {
				notifyCompleted(new DownloadTransfer(activeDownloads.get(item), item));
				activeDownloads.remove(item);

				// A file sync of the user's own record stores the fully fetched record
				if (isFile() && syncRecord.isInSyncRoot()) {
					// The full record is fetched from the device before the row is written, and
					// the save again moves onto the dispatcher thread.
					SyncController.getDevice().startSync(item.getEntity(), new MobileDevice.NullListener() {
						@Override
						public void onFinished(MobileDevice job, final Record rec) {
							runOnSyncThread(new GuardedRunnable() {
								@Override
								protected void doWork() throws DatabaseException {
									saveRecord((FileItem) ChangeEvent.createRecord(rec));
								}
							});
						}

						@Override
						public void onProgress(MobileDevice job, Record rec, long error) {
							scheduleStepWith(MANAGED_DONE, RESULT_REQUEST_FAILED);
						}
					});
				} else {
					saveRecord(item);
				}
			}
		}

		/**
		 * Writes the file's row under this sync's rowId with the fresh size and modification time,
		 * so the next hasLocalChanged sees no change. If the record was queued in pendingRecords,
		 * the name goes to skippedNames, returned by getDownloadedItems, and the file-to-dsid pair
		 * to uploadedIds, which rebuildNameList uses to leave it out of the unfinished names.
		 */
		private void saveRecord(FileItem serverRec) throws DatabaseException {
			// With syncRecord cleared by onRecordFetched, no row is written.
			if (syncRecord != null) {
				file.resetMetadata();
				RecordEditor editor = database.editByDsid(item.getPath());
				editor.withFilePath(file.toString());
				editor.withRecord(serverRec);
				editor.withLastMod(file.getLastModified());
				editor.withSyncTime(System.currentTimeMillis());
				editor.withParentId(rowId);
				editor.insert();
			}

			if (stopRequested) {
				return;
			}

			String dsid = serverRec.getPath();
			boolean found = false;
			// The loop does not stop at the first match; found only tells whether startDownload
			// queued this dsid.
			for (Iterator iterator = SyncManager.this.pendingRecords.iterator(); iterator.hasNext();) {
				ChangeEvent event = (ChangeEvent) iterator.next();
				if (event.getPath().equals(dsid)) {
					found = true;
				}
			}
			if (!found) {
				return;
			}

			skippedNames.add(file.getName());
			// An entry already present for the same file is kept.
			if (!uploadedIds.containsKey(file)) {
				uploadedIds.put(file, dsid);
			}
			if (SyncManager.this.isIdle()) {
				scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
			}
			notifyListeners();
		}

		/**
		 * Runs for both finished and failed downloads; the name goes to activeNames, which
		 * getFailedItems returns.
		 */
		private void signalDone() {
			activeNames.add(item.toString());
			SyncManager.this.notifyListeners();
			if (SyncManager.this.isIdle()) {
				scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
			}
		}

		/**
		 * The record is cast to FileItem, so only items whose record is a FileItem may be
		 * downloaded.
		 */
		private TransferCallback(SyncItem syncItem) {
			file = syncItem.file;
			item = (FileItem) syncItem.record;
		}

	}

	/**
	 * Turns the parent folder's local path into its server dsid through two database lookups. A
	 * row id of -1 means the parent is not synced, and parentId keeps its default "root", which
	 * makes createRemoteFolder build a top-level folder. Database errors are rethrown as
	 * SyncException.
	 */
	void loadParentId(UriFile parentUri) throws SyncException {
		OfflineDatabase db = OfflineDatabase.getInstance();
		try {
			long parentId = db.getParentIdByFilePath(parentUri.toString());

			if (parentId != -1L) {
				this.parentId = db.getDsidById(parentId);
			}
		} catch (DatabaseException e) {
			throw new SyncException(e);
		}
	}

	/**
	 * One candidate of the merge, collected from a database row, the local listing or the server
	 * list. flags is a bit set: a new local file gets 1|2|4 = 7, a new server file 1|2|8 = 11 and
	 * a new folder 1|2|32 = 35; processPendingItems checks missing bits first, then the upload,
	 * download and folder bits in that order.
	 */
	private static final class SyncItem {

		/** The local file exists */
		private static final int F_EXISTS = 1;

		/** The item is known on the server */
		private static final int F_MATCHES = 2;

		/**
		 * Local content differs from the stored state, so the file is uploaded.
		 */
		private static final int F_UPLOAD = 4;

		/**
		 * The server last-modified value differs from the stored one, or the file is new locally.
		 */
		private static final int F_DOWNLOAD = 8;

		/** The item is a folder that gets its own sync */
		private static final int F_SYNCNED_FOLDER = 32;

		private UriFile file;

		/**
		 * Null for entries found only in the local listing; findOrCreateFile relies on that to
		 * spot unresolved local names.
		 */
		private String dsid;

		private String name;

		/**
		 * Server last-modified value stored with the row; compared with the fresh record to decide
		 * F_DOWNLOAD.
		 */
		private long serverSeq;

		/**
		 * Local modification time stored at the last sync, or the file's own time for new local
		 * files.
		 */
		private long localTime;

		private int flags;

		/**
		 * Holds the stored server total size, which hasLocalChanged compares with the local file
		 * size.
		 */
		private long serverVersion;

		/**
		 * The server ChangeEvent when one is known, a FileItem for downloads; null for items seen
		 * only locally or in the database.
		 */
		private Object record;

	}

	/**
	 * Decides whether a local file needs uploading. A size different from the stored server size
	 * is a change at once. Otherwise stored and current modification times may differ by up to
	 * 2000 ms. A larger gap within 1000 ms of a whole multiple of 1,800,000 ms (30 minutes) is
	 * treated as a time-zone shift: the stored time is rewritten and false is returned.
	 */
	private boolean hasLocalChanged(UriFile file, SyncItem item) {
		long localTime = item.localTime;
		long fsTime = file.getLastModified();

		if (file.getSize() != item.serverVersion) {
			return true;
		}

		long td = localTime - fsTime;
		final long tmpMaxDiffMillis = 2000L;
		if (Math.abs(td) > tmpMaxDiffMillis) {
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
			String fsTs = dateFormat.format(new Date(fsTime));
			String localSyncTs = dateFormat.format(new Date(localTime));

			// Example: a gap of 3,600,500 ms gives (3,600,500 + 1000) % 1,800,000 = 1,500, within
			// 2000, so no upload; a gap of 5,000 ms gives 6,000 and the file is uploaded.
			if ((Math.abs(td) + 1000L) % 1800000L <= tmpMaxDiffMillis) {
				String message = String.format(Locale.US, "%s detect time zone issue, should not upload: %s != %s",
						file, fsTs, localSyncTs);
				Logger.getInstance().debug(message);
				// Storing the current time keeps the same shift from being seen again next run; a
				// database failure here is logged and still returns false.
				try {
					RecordEditor editor = database.editByDsid(item.dsid);
					editor.withLastMod(fsTime);
					editor.update();
				} catch (DatabaseException e) {
					Logger.getInstance().logException("UriSyncManager.checkFileContentChange exception", e);
				}
				return false;
			}

			Logger.getInstance().debug(String.format(Locale.US, "%s requires upload: %s != %s", file, fsTs, localSyncTs));
			return true;
		}

		return false;
	}

	private void reportError(String msg) {
		SyncRegistry.getInstance().notifyMessage(msg);
	}

	/**
	 * Every path that may end the run checks this before scheduling MANAGED_DONE, so several may
	 * schedule it and completeStop has to tolerate repeats.
	 */
	private boolean isIdle() {
		return listingComplete && pendingOps.get() == 0 && activeUploads.isEmpty() && activeDownloads.isEmpty();
	}

	private OfflineDatabase database;

	/**
	 * Copied to forked children and returned by isComplete.
	 */
	private boolean autoSync;

	/**
	 * Count of remote deletes still waiting for an answer.
	 */
	private AtomicInteger pendingOps;

	/**
	 * Set by a code 404 transfer failure on a file sync, or by error -11498 while mapping a
	 * folder.
	 */
	private boolean remoteDeleted;

	/**
	 * Server FileItems queued by startDownload; used for counts and, after a stop, for the
	 * unfinished names.
	 */
	private ArrayList<ChangeEvent> pendingRecords;

	/**
	 * Merge work list of the current run: filled by startSync, ensureItem or loadExistingItems and
	 * cleared by processPendingItems.
	 */
	private ArrayList<SyncItem> pendingItems;

	/**
	 * Classifies the single item of a file sync. rowId becomes -2, the same value used as the root
	 * parent id, so the file's row is stored at top level. A stored row yields the item startSync
	 * added, which is checked for local change and compared with the server last-modified value;
	 * without one the file is placed under parentFolder and marked for download.
	 */
	@SuppressWarnings("unchecked")
	private void ensureItem() {
		rowId = -2L;

		SyncItem item = null;
		if (pendingItems.size() > 0) {
			item = pendingItems.get(0);
		}

		if ((localFile != null) && (item != null)) {
			item.flags |= SyncItem.F_EXISTS;
			if (hasLocalChanged(localFile, item)) {
				item.flags |= SyncItem.F_UPLOAD;
			}
		}
		if (item == null) {
			// No database entry yet, the file comes from the server
			item = new SyncItem();
			item.dsid = syncRecord.getPath();
			// parentFolder must be set here, as for any item that exists only on the server.
			item.file = parentFolder.newChild(syncRecord.toString(), false, true);
			item.record = syncRecord;
			item.flags = SyncItem.F_EXISTS | SyncItem.F_MATCHES | SyncItem.F_DOWNLOAD;
			pendingItems.add(item);
		} else {
			item.flags |= SyncItem.F_MATCHES;
			item.record = syncRecord;
			// Should be download
			if (item.serverSeq != ((FileItem) syncRecord).getLastModified()) {
				item.flags |= SyncItem.F_DOWNLOAD;
			}
		}
		scheduleStep(PROCESS_ITEMS);
	}

	/**
	 * Optional tag for a new server folder; when set, the unique-name query is skipped.
	 */
	private String syncKey;

	private UriFile localFile;

	/**
	 * Set once startSync begins; the object is also the lock that orders startSync, forkChild,
	 * startDownload and setPaused around stopRequested and running.
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * The AsyncTask runs the orphan check off the dispatcher thread, so this step returns at once
	 * and LIST_ITEMS follows later from onPostExecute.
	 */
	@SuppressWarnings("unchecked")
	private void startCleanup() {
		final CleanupTask cleanTask = new CleanupTask(SyncManager.this);
		cleanTask.execute(new Void[0]);
	}

	/**
	 * Set by setPaused; callbacks check it so late answers neither start work nor report
	 * completion.
	 */
	private boolean stopRequested;

	/**
	 * Set when this sync was forked from the sync of a parent folder
	 */
	private SyncManager parent;

	/**
	 * Names returned by getFailedItems: transfers that finished or failed during the run, or after
	 * a stop the names that never completed, as rebuilt by rebuildNameList.
	 */
	private CopyOnWriteArrayList<String> activeNames;

	/**
	 * Set once by completeStop; afterwards no reason is recorded and the transfer getters report
	 * empty.
	 */
	private boolean stopped;

	/**
	 * Local files handed to the uploader in this run; used for counts and unfinished names.
	 */
	private ArrayList<UriFile> queuedFiles;

	private ChangeEvent syncRecord;

	/**
	 * Only a SUSPENDED sync moves on, to CLEANUP, the step startQuery skipped when it found the
	 * sync suspended.
	 */
	private void resumeSync() {
		if (state == SUSPENDED) {
			state = RESUMED;
			Logger.getInstance().debug(String.format("UriSyncManager: resumed(%s)", this));
			scheduleStep(CLEANUP);
		} else {
			Logger.getInstance().warn(String.format("UriSyncManager: called resume on not suspended sync: %s", this));
		}
	}

	/**
	 * Server dsid of the parent folder, or "root" for a top-level sync; used to build new folders
	 * and their rows.
	 */
	private String parentId;

	/**
	 * A forked child receives its parent here; rowId starts at -1 until a row is found or
	 * inserted.
	 */
	private SyncManager(ChangeEvent syncRecToSync, SyncManager parent) {
		SyncController.ensureInstance();
		parentId = "root";
		this.syncRecord = syncRecToSync;
		this.state = IDLE;
		this.mode = 0;
		database = OfflineDatabase.getInstance();
		rowId = -1L;
		this.parent = parent;
	}

	/**
	 * 0 by default, or MODE_NEW_LOCAL or MODE_NEW_REMOTE as set by startSync; returned by
	 * getProgress.
	 */
	private int mode;

	/**
	 * Local folder under which a server-only item is created; required when no localFile is given.
	 */
	private UriFile parentFolder;

	/**
	 * Runs r on the dispatcher thread: inline when the caller is already there, otherwise posted.
	 * The handler is read under the class lock but r runs after the lock is released. With no
	 * dispatcher running, r is dropped.
	 */
	public static void runOnSyncThread(Runnable r) {
		boolean doInline = false;
		synchronized (SyncManager.class) {
			if (dispatchHandler != null) {
				if (Thread.currentThread() == handlerThread) {
					doInline = true;
				} else {
					dispatchHandler.post(r);
				}
			}
		}
		if (doInline) {
			r.run();
		}
	}

	/**
	 * Uploads one local file into this folder's server record. A known dsid makes the upload
	 * target that existing server file. The first active upload triggers onTransferChanged so the
	 * bound listener learns the sync now has transfers.
	 */
	@SuppressWarnings("unchecked")
	private void startUpload(SyncItem item) {
		// The listener is created per file, matching the key used in activeUploads.
		TransferListener transferListener = createTransferListener(item.file);
		HttpFileUploader file = new HttpUriUploader(item.file, syncRecord.getPath(), transferListener);

		if (item.dsid != null) {
			file.setExistingFileId(item.dsid);
		}
		Logger.getInstance().debug("SyncManager: uploading " + String.valueOf(item.file));
		queuedFiles.add(item.file);

		notifyListeners();

		boolean firstItem = activeUploads.isEmpty();
		activeUploads.put(item.file, file);
		app.mobile.sync.TransferListener syncListener = this.listener;
		if ((syncListener != null) && firstItem) {
			syncListener.onTransferChanged(SyncManager.this);
		}
		notifyStarted(new UploadTransfer(file, item.file.toString(), item.file.getName()));
		SyncController.enqueueTransfer(file, this);
	}

	/**
	 * Handles MANAGED_DONE and does nothing unless startSync marked the run as running. The first
	 * call sets stopped, keeps a reason already recorded, releases the locks taken in startSync
	 * and, on success, drops the collected server state; later calls only notify and retry
	 * finishIfDone. Example: setPaused stores -1, then completeStop(-1) arrives and -1 stays.
	 */
	private void completeStop(int reason) {
		if (!running) {
			return;
		}

		// After a stop the failed-name list is replaced by what never finished.
		if (stopRequested) {
			rebuildNameList();
		}
		if (!stopped) {
			stopped = true;
			if (listener != null) {
				listener.onTransferChanged(SyncManager.this);
			}

			if (stopReason == 0) {
				stopReason = reason;
			}

			// Sync is completed and it is time to release the lock
			AndroidApp.getInstance().releaseWakeLock();
			AndroidApp.getInstance().releaseWifiLock();

			// After a successful sync the collected state is no longer needed
			if (stopReason == RESULT_SUCCESS) {
				serverRecords = null;
				activeDownloads.clear();
				activeUploads.clear();
				changedRecords = null;
			}

			// Tells SyncController this item is done; finishIfDone may still wait for children.
			SyncController.finishItem(SyncManager.this);
		}

		notifyListeners();
		finishIfDone();
	}

	private boolean running;

	private int state;

	SyncManager(ChangeEvent syncRecToSync) {
		this(syncRecToSync, null);
	}

	private void notifyStarted(FileTransfer evt) {
		if (listener != null) {
			listener.onTransferAdded(evt);
		}
	}

	/**
	 * Ends the run as a request failure without cancelling queries or transfers, unlike setPaused.
	 */
	void abortSync() {
		scheduleStepWith(MANAGED_DONE, RESULT_REQUEST_FAILED);
	}

	private int stopReason;

	void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	/**
	 * Passes a null argument, so it is used only for steps that ignore it.
	 */
	private void scheduleStep(int step) {
		dispatch(step, null, false);
	}

	private void scheduleStepWith(int step, Object arg) {
		dispatch(step, arg, false);
	}

	/**
	 * Runs a step inline when already on the dispatcher thread, unless forcePost asks for a post;
	 * other callers post a StepRunnable, so posted steps run in call order. Inline steps nest: a
	 * step that schedules the next one returns only after the synchronous chain behind it has run.
	 * Without a dispatcher the step is dropped.
	 */
	private void dispatch(int step, Object arg, boolean forcePost) {
		boolean doInline = false;
		synchronized (SyncManager.class) {
			if (dispatchHandler != null) {
				if (!forcePost && Thread.currentThread() == handlerThread) {
					doInline = true;
				} else {
					StepRunnable runnable = new StepRunnable();
					runnable.what = step;
					runnable.arg = arg;
					dispatchHandler.post(runnable);
				}
			}
		}
		if (doInline) {
			runStep(step, arg);
		}
	}

	// Forked syncs and disallowed top-level locations are not top-level syncs
	private boolean isTopLevelAllowed() {
		// Files and unforked folders start as allowed; only a folder whose local path fails
		// SyncUtil.canSync is refused, and a database error while checking keeps it allowed.
		boolean result = false;
		if (parent == null) {
			result = true;
			try {
				if (!isFile() && (this.localFile != null) && !SyncUtil.canSync(this.localFile)) {
					result = false;
				}
			} catch (DatabaseException e) {
				Logger.getInstance().logException("UriSyncManager.checkTopLevelSync fail to check on top level", e);
			}
		}
		return result;
	}

	/**
	 * Completion is scheduled when the last remote delete answers, listing is done and no transfer
	 * is active.
	 */
	private void decrementPending() {
		// Both callbacks of deleteRemoteRecord call this once, so each increment there is matched
		// by one decrement.
		pendingOps.addAndGet(-1);
		if (isIdle()) {
			scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
		}
	}

	/**
	 * Prefers the server name, then the local file name, for logs and error messages.
	 */
	private String getDisplayName() {
		String name;
		if (syncRecord != null) {
			name = syncRecord.toString();
		} else if (localFile != null) {
			name = localFile.getName();
		} else {
			name = "";
		}
		return name;
	}

	/**
	 * Runs or posts MANAGE; startSync ignores repeats while running.
	 */
	void requestStart() {
		scheduleStep(MANAGE);
	}

	/**
	 * Database row of the synced folder, used as parent id for child rows; -1 until a row is
	 * known, -2 in a file sync.
	 */
	private long rowId;

	/**
	 * Starts a run: builds fresh per-run collections, refuses duplicates already registered in
	 * SyncRegistry, records mode, registers itself and takes the wake and Wi-Fi locks. It then
	 * ensures a local path, creating a missing folder and its top-level row, and picks the first
	 * step: REFRESH_SYNCREC for files and unforked folders, RESOLVE_NAME without a server record,
	 * QUERY_SERVER for forked children.
	 */
	private void startSync() throws DatabaseException {

		if (running) {
			Logger.getInstance().debug("SyncManager: instance is already running: " + SyncManager.this);
			return;
		}

		pendingItems = new ArrayList<SyncItem>();
		serverRecords = new Hashtable<String, ChangeEvent>();
		activeDownloads = new ConcurrentHashMap<FileItem, HttpFileDownloader>();
		activeUploads = new ConcurrentHashMap<UriFile, HttpFileUploader>();
		pendingOps = new AtomicInteger(0);
		queuedFiles = new ArrayList<UriFile>();
		children = new CopyOnWriteArrayList<SyncManager>();
		pendingRecords = new ArrayList<ChangeEvent>();
		activeNames = new CopyOnWriteArrayList<String>();
		completedNames = new ArrayList<String>();
		skippedNames = new ArrayList<String>();
		uploadedIds = new ConcurrentHashMap<UriFile, String>();
		// started is set before the lock, so setPaused, which reads it without locking, treats the
		// sync as begun from here on.
		started.set(true);

		synchronized (started) {
			running = true;

			// Check for duplicate
			if (syncRecord != null) {
				// Check if another manager is running
				if (SyncRegistry.getInstance().findTransferByItem(syncRecord) != null) {
					Logger.getInstance().debug("Folder is already being synced: " + syncRecord + ", stopping current sync");
					// MANAGED_DONE is posted, not run inline, so completeStop runs after this lock
					// is released; running is already true, so it proceeds.
					dispatch(MANAGED_DONE, RESULT_SUCCESS, true);
					return;
				}
			} else if (localFile != null) {
				// Check if we can find record for given path
				syncRecord = database.getRecord(localFile.toString(), false);
				if (SyncRegistry.getInstance().findTransferByKey(localFile.toString()) != null) {
					Logger.getInstance().debug("Element is already being synced: " + localFile + ", stopping current sync");
					dispatch(MANAGED_DONE, RESULT_SUCCESS, true);
					return;
				}
			}

			// A stop requested before start, as setPaused records it, ends the run here.
			if (stopRequested) {
				dispatch(MANAGED_DONE, RESULT_SUCCESS, true);
				return;
			}

			// A record whose dsid has no stored path is new to this device; otherwise mode stays
			// 0.
			if (syncRecord == null) {
				mode = MODE_NEW_LOCAL;
			} else if (database.getFilePathByDsid(syncRecord.getPath()) == null) {
				mode = MODE_NEW_REMOTE;
			}
			SyncRegistry.getInstance().addTransfer(SyncManager.this);
		}

		// Start holding the lock
		AndroidApp.getInstance().acquireWakeLock();
		AndroidApp.getInstance().acquireWifiLock();

		// Without a network the run fails at once; completeStop releases the locks just taken.
		if (!AndroidApp.getInstance().isNetworkConnected()) {
			reportError(getErrorMessage());
			scheduleStepWith(MANAGED_DONE, RESULT_REQUEST_FAILED);
			return;
		}

		// Either localFile, or syncRecord together with parentFolder, must be set before start;
		// otherwise a RuntimeException is thrown.
		if (localFile == null) {
			if (syncRecord == null) {
				throw new RuntimeException("At least syncLocalPath or syncRec should be provided for new sync!");
			}
			final UriFile uFile = parentFolder;
			if (uFile == null) {
				throw new RuntimeException("For initial sync server object locally you should provide localParentPath");
			}
			// The local name is the record's name; for a folder the directory is created and a row
			// with parent -2 is inserted, whose id becomes rowId.
			localFile = uFile.newChild(syncRecord.toString(), syncRecord.isContainer(), true);
			if (syncRecord.isContainer()) {
				localFile.mkdirs();
				RecordEditor dirEditor = database.editByDsid(syncRecord.getPath());
				dirEditor.withFilePath(localFile.toString());
				dirEditor.withRecord(syncRecord);
				dirEditor.withParentId(-2L);
				rowId = dirEditor.insert();
			}
		} else if (syncRecord != null) {
			// Reuse the database row of a known record
			Long storedRowId = database.findIdByDsid(syncRecord.getPath());
			if (storedRowId != null) {
				rowId = storedRowId;
			}
		}

		// Now we have record for top level folder or file.
		if (isFile()) {
			// A stored row seeds the single SyncItem with the values ensureItem compares; without
			// one ensureItem creates a download item instead.
			ChangeEvent existingEvent = database.getRecordByDsid(syncRecord.getPath());
			if (existingEvent instanceof FileItem) {
				SyncItem item = new SyncItem();
				item.dsid = syncRecord.getPath();
				FileItem file = (FileItem) existingEvent;
				item.serverSeq = file.getLastModified();
				item.serverVersion = file.getTotalSize();
				item.name = existingEvent.toString();
				item.flags = 0;
				item.file = localFile;
				item.localTime = database.getLastModByDsid(syncRecord.getPath());
				pendingItems.add(item);
			}
			scheduleStep(REFRESH_SYNCREC);
		} else if (syncRecord == null) {
			// Case when we need to resolve unique name
			scheduleStep(RESOLVE_NAME);
		} else if (parent != null) {
			// A forked sync queries its folder directly
			scheduleStep(QUERY_SERVER);
		} else {
			scheduleStep(REFRESH_SYNCREC);
		}

		notifyListeners();
	}

	private void setParentId(String ParentDsId) {
		parentId = ParentDsId;
	}

	/**
	 * Server children by dsid from the current query; dropped by a successful completeStop.
	 */
	private Hashtable<String, ChangeEvent> serverRecords;

	void setLocalFile(UriFile file) {
		this.localFile = file;
	}

	/**
	 * Acts on each merged item, missing bits first. Flags 0 is a row with neither local file nor
	 * server match, so only the row goes; no F_MATCHES means the server no longer has it, so local
	 * copy and row go; no F_EXISTS means the local copy is gone, so the server record is moved to
	 * deleted. The rest upload, download, fork or just get a fresh sync time. Example: flags 3
	 * only updates the sync time.
	 */
	private void processPendingItems() throws DatabaseException {

		boolean frequiresListRefresh = false;
		for (final SyncItem item : pendingItems) {
			if (item.flags == 0) {
				// It is a stale record which is just waiting to be deleted
				database.editByDsid(item.dsid).delete();
			} else if ((item.flags & SyncItem.F_MATCHES) != SyncItem.F_MATCHES) {
				// Gone from the server: delete the local copy
				item.file.delete(true);
				database.editByDsid(item.dsid).delete();
			} else if ((item.flags & SyncItem.F_EXISTS) != SyncItem.F_EXISTS) {
				// Local was deleted: delete the remote record
				deleteRemoteRecord(item.dsid);
				// Deletes outside the user's own root trigger a refresh of this folder's listing
				// once the loop is done.
				if (!syncRecord.isInSyncRoot()) {
					frequiresListRefresh = true;
				}
				database.editByDsid(item.dsid).delete();
			}

			else {
				if ((item.flags & SyncItem.F_UPLOAD) == SyncItem.F_UPLOAD) {
					startUpload(item);
				} else if ((item.flags & SyncItem.F_DOWNLOAD) == SyncItem.F_DOWNLOAD) {
					startDownload(item);
				} else if ((item.flags & SyncItem.F_SYNCNED_FOLDER) == SyncItem.F_SYNCNED_FOLDER) {
					forkChild(item);
				} else {
					RecordEditor updateItem = database.editByDsid(item.dsid);
					updateItem.withSyncTime(System.currentTimeMillis());
					updateItem.update();
				}
			}
		}

		if (frequiresListRefresh && syncRecord.getPath() != null) {
			AppSession.getInstance().getService().refresh(syncRecord.getPath());
		}

		// Clearing the list and setting listingComplete lets isIdle become true; if nothing was
		// started, the run ends right here.
		pendingItems.clear();

		listingComplete = true;
		SyncController.onFolderDone();

		if (isIdle()) {
			scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
		}
	}

	/**
	 * Completes the run after completeStop, but only once every child reports isSelectionEmpty;
	 * children call back through onItemChanged, so this is retried. The double-checked finished
	 * flag under this lock makes the registry update, counts and sync-time stamp happen once;
	 * totalCount takes the queue sizes before they are cleared so getSelectedCount still has a
	 * number afterwards.
	 */
	private void finishIfDone() {
		if (!stopped) {
			return;
		}

		for (final SyncManager child : children) {
			if (!child.isSelectionEmpty()) {
				return;
			}
		}

		// The batch handler hears of completion once and is then dropped.
		if (suspendHandler != null) {
			suspendHandler.recordDone(this);
			suspendHandler = null;
		}

		if (!finished) {
			synchronized (this) {
				if (!finished) {
					SyncRegistry.getInstance().finishTransfer(SyncManager.this);
					finished = true;
					completedNames.clear();
					skippedNames.clear();
					totalCount = queuedFiles.size() + pendingRecords.size();
					running = false;
					queuedFiles.clear();
					pendingRecords.clear();
					try {
						if (syncRecord != null) {
							RecordEditor editor = database.editByDsid(syncRecord.getPath());
							editor.withSyncTime(System.currentTimeMillis());
							editor.update();
						}
					} catch (DatabaseException e) {
						Logger.getInstance().logException("SyncManager exception:", e);
					}

					// After success the name lists become null, so getUploadedItems and
					// getDownloadedItems, which lock on this too, return empty vectors.
					if (stopReason == RESULT_SUCCESS) {
						// Reset completion status, we have succesfull sync completed
						completedNames = null;
						skippedNames = null;

						if (syncRecord != null) {
							syncRecord = new RecordCopy(syncRecord);
						}
					}
				}
			}
			notifyListeners();
		}
	}

	/**
	 * Child syncs forked or adopted for subfolders; setPaused stops and clears them and
	 * finishIfDone waits for them.
	 */
	private CopyOnWriteArrayList<SyncManager> children;

	/**
	 * Running downloads keyed by their server FileItem.
	 */
	private ConcurrentHashMap<FileItem, HttpFileDownloader> activeDownloads;

	/**
	 * Local file to dsid for each file finished in this run, uploads and downloads alike; its size
	 * is this sync's share of getItemCount.
	 */
	private ConcurrentHashMap<UriFile, String> uploadedIds;

	/**
	 * Names of files whose downloads finished, returned by getDownloadedItems.
	 */
	private ArrayList<String> skippedNames;

	private boolean listingComplete;

	private void notifyUpdated(FileTransfer evt) {
		if (listener != null) {
			listener.onTransferUpdated(evt);
		}
	}

	/**
	 * Current server query; nulled once it completes, fails or is cancelled, which lets
	 * onCompleted spot late calls.
	 */
	private SyncTask query;

	private boolean finished;

	/**
	 * Chooses how to reach the folder check. A refused top-level sync goes straight to HANDLE_TS
	 * with false, so a missing local folder also moves the server record to deleted; a record
	 * outside the user's root goes there with true. Otherwise the device maps the record, the
	 * returned record replaces syncRecord and its row, and HANDLE_TS follows with true.
	 */
	private void mapSyncRecord() {

		// Here do the following actions if top-level folder is allowed.
		boolean topLevelAllowed = isTopLevelAllowed();
		if (!topLevelAllowed) {
			scheduleStepWith(HANDLE_TS, Boolean.FALSE);
			return;
		}

		// Records of other owners are not fetched
		if (!syncRecord.isInSyncRoot()) {
			scheduleStepWith(HANDLE_TS, Boolean.TRUE);
			return;
		}

		Logger.getInstance().debug("SyncManager: started mapping " + syncRecord);
		SyncController.getDevice().startSync(syncRecord.getEntity(), new MobileDevice.NullListener() {

			@Override
			public void onFinished(MobileDevice job, Record rec) {
				if (stopRequested) {
					scheduleStepWith(MANAGED_DONE, RESULT_TERMINATED);
				} else {
					syncRecord = ChangeEvent.createRecord(rec);
					try {
						RecordEditor editor = database.editByDsid(syncRecord.getPath());
						editor.withRecord(syncRecord);
						editor.update();
					} catch (DatabaseException e) {
						// Storing the mapped record is best effort
					}

					scheduleStepWith(HANDLE_TS, Boolean.TRUE);
				}
			}

			@Override
			public void onProgress(MobileDevice job, Record rec, long error) {
				scheduleStepWith(NOTIFY_SYNC_ERROR, getErrorMessage());
				if ((syncRecord != null) && syncRecord.isContainer() && (-11498L == error)) {
					remoteDeleted = true;
				}
				scheduleStepWith(MANAGED_DONE, RESULT_MAPPING_FAILED);
			}
		});
	}

	/**
	 * Lists the server children of the synced folder. onLoaded batches build serverRecords and
	 * changedRecords and may suspend the sync through suspendHandler; onCompleted moves to CLEANUP
	 * unless the sync is suspended.
	 */
	private void startQuery() {

		// Query the remote items of the synced folder
		query = new SyncTask(syncRecord);
		changedRecords = new ArrayList<Record>();
		if (syncRecord != null) {
			query.setParentKey(syncRecord.getParentPath());
		}
		query.addListener(new EventListener() {

			@Override
			public void onFailed() {
				scheduleStepWith(NOTIFY_SYNC_ERROR, AndroidApp.getStringByName("fatal_query_error"));
				if (query != null) {
					query.cancel();
					query = null;
				}
				scheduleStepWith(MANAGED_DONE, RESULT_QUERY_FAILED);
			}

			@Override
			public void onCompleted() {
				if (query != null) {
					query.cancel();
					query = null;
					if (state != SUSPENDED) {
						scheduleStep(CLEANUP);
					} else {
						Logger.getInstance().debug("SyncManager: sync of " + syncRecord + " suspended, waiting for resume");
					}
				} else {
					Logger.getInstance().warn("SyncManager: Received updates after closing query");
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onLoaded(Vector events) {
				// Each entry first removes its path and only type 1 entries add it back, so the
				// last entry for a path wins: type 1 followed by any other type leaves it absent.
				for (int i = 0; i < events.size(); i++) {
					ChangeEntry entry = (ChangeEntry) events.elementAt(i);
					ChangeEvent chRec = ChangeEvent.createRecord(entry.record);
					serverRecords.remove(chRec.getPath());
					if (entry.type == 1) {
						serverRecords.put(chRec.getPath(), chRec);
						changedRecords.add(entry.record);
					}
				}
				// The handler sees the running count; it can only suspend a sync still in IDLE, so
				// a resumed sync is not suspended again.
				if (suspendHandler != null) {
					suspendHandler.recordCount(SyncManager.this, serverRecords.size());
					if (state == IDLE && suspendHandler.shouldSuspend()) {
						Logger.getInstance().debug(String.format("SyncManager: suspending(%s)", SyncManager.this));
						state = SUSPENDED;
					}
				}
			}
		});
		query.unregister();
	}

	void setSyncKey(String key) {
		syncKey = key;
	}

	/**
	 * Checks that the synced item's stored local copy still exists before ENSURE_ITEM (files) or
	 * QUERY_SERVER (folders). No stored path, or an existing file, just continues. If it is
	 * missing and the location is reported writable, only a log line is written and the run ends
	 * with success. Otherwise the local sync is removed; with topLevelChecked false the server
	 * record is also moved to deleted and that request's callback ends the run.
	 */
	private void handleFolderRemoval(final boolean topLevelChecked) throws DatabaseException {
		int nextStep = isFile() ? ENSURE_ITEM : QUERY_SERVER;

		String folderPath = database.getFilePathByDsid(syncRecord.getPath());
		if (folderPath == null) {
			scheduleStep(nextStep);
			return;
		}

		final UriFile file = new UriFile(folderPath, false);
		if (!file.exists()) {
			if (MountInspector.getInstance().isWritable(file)) {
				Logger.getInstance().debug("SyncManager: folder unmounted:" + syncRecord);
			} else {
				if (!topLevelChecked) {
					NoOpResultListener callback = new NoOpResultListener() {
						@Override
						public void onObjectSaved(Record rec) {
							scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
						}

						@Override
						public void onFailure(long errCode) {
							Logger.getInstance().error("Failed to update record:" + String.valueOf(file) + ", dsid = "
									+ syncRecord.getPath() + ", error: " + errCode);
							scheduleStepWith(MANAGED_DONE, RESULT_REQUEST_FAILED);
						}
					};
					ResponseCodes.moveToDeleted(syncRecord, callback, false);
					SyncUtil.unsyncFolder(file, true);
					return;
				}
				Logger.getInstance().debug("SyncManager: removing top-level folder " + syncRecord);

				SyncUtil.unsyncFolder(file, true);
			}
			scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
		} else {
			scheduleStep(nextStep);
		}
	}

	/**
	 * Snapshot of queued counts taken when finishing; used by getSelectedCount once running is
	 * false.
	 */
	private int totalCount = 0;

	private app.mobile.sync.TransferListener listener;

	/**
	 * Must be called before the run starts and with a non-null handler; the handler then receives
	 * record counts during the query and may suspend the sync.
	 */
	void setSuspendHandler(final BatchListener suspendHandler) {
		Logger.getInstance().debug("UriSyncManager: suspendOnFileCount() for " + SyncManager.this);
		if (suspendHandler == null) {
			throw new IllegalArgumentException("Handler must be provided to request suspension");
		}
		if (running) {
			throw new IllegalStateException("suspendOnFileCount(): invoked after sync started");
		}
		this.suspendHandler = suspendHandler;
	}

	private BatchListener suspendHandler;

	/**
	 * Raw server records of type 1 entries from the query; consumed by CleanupTask and nulled
	 * afterwards.
	 */
	private ArrayList<Record> changedRecords;

	/**
	 * Merges three sources into pendingItems: database rows under rowId, the local listing and
	 * serverRecords, matched by file for the listing and by dsid for server records. A row whose
	 * blob does not parse is skipped. Example: a new local a.txt gets flags 7; if the server also
	 * lists a new a.txt, findOrCreateFile takes over that local item and the new item with flags
	 * 11 downloads over it instead of uploading it.
	 */
	private void loadExistingItems() throws DatabaseException {
		final Hashtable<UriFile, SyncItem> files = new Hashtable<UriFile, SyncItem>();
		final Hashtable<String, SyncItem> dsids = new Hashtable<String, SyncItem>();
		database.visitChildren(rowId, new RowVisitor<Cursor>() {
			@Override
			public boolean visit(Cursor cursor) {
				Record rec = new Record();
				ChangeEvent record = null;
				try {
					// Cursor columns used: 1 dsid, 2 local path, 3 record blob, 4 stored local
					// time.
					rec.load(cursor.getBlob(3));
					record = ChangeEvent.createRecord(rec);
				} catch (RecordException re) {
					// continue
				}

				if (record != null) {
					SyncItem item = new SyncItem();
					item.dsid = cursor.getString(1);
					if (record instanceof FileItem) {
						FileItem file = (FileItem) record;
						item.serverSeq = file.getLastModified();
						item.serverVersion = file.getTotalSize();
					}
					item.name = record.toString();
					item.flags = 0;
					item.file = new UriFile(cursor.getString(2), false);
					item.localTime = cursor.getLong(4);
					pendingItems.add(item);
					files.put(item.file, item);
					dsids.put(item.dsid, item);
				}
				return true;
			}
		});
		for (final UriFile aChildFile : localFile.listFiles()) {
			SyncItem existing = files.get(aChildFile);
			if (existing != null) {
				existing.flags |= SyncItem.F_EXISTS;
				// Known directories become child syncs; known files are checked for local change.
				if (aChildFile.isDirectoryEntry()) {
					existing.flags |= SyncItem.F_SYNCNED_FOLDER;
				} else {
					existing.flags |= hasLocalChanged(aChildFile, existing) ? SyncItem.F_UPLOAD : 0;
				}
				continue;
			}
			// If the database resolves a stored path for this unknown entry, that path is unsynced
			// before the entry is treated as new.
			String path = database.resolveFilePath(aChildFile);
			if (path != null) {
				SyncUtil.unsyncFolder(new UriFile(path, false), true);
			}
			existing = new SyncItem();
			existing.file = aChildFile;
			existing.localTime = aChildFile.getLastModified();
			pendingItems.add(existing);
			if (aChildFile.isDirectoryEntry()) {
				existing.flags = SyncItem.F_EXISTS | SyncItem.F_MATCHES | SyncItem.F_SYNCNED_FOLDER;
			} else {
				existing.flags = SyncItem.F_EXISTS | SyncItem.F_MATCHES | SyncItem.F_UPLOAD;
			}
		}
		for (final ChangeEvent chRec : serverRecords.values()) {
			SyncItem mapped = dsids.get(chRec.getPath());
			if (mapped != null) {
				mapped.flags |= SyncItem.F_MATCHES;
				// A server-side rename is applied only when the local copy exists; the row then
				// takes the new record.
				if (!mapped.name.equals(chRec.toString())) {
					if ((mapped.flags & SyncItem.F_EXISTS) == SyncItem.F_EXISTS) {
						UriFile renamed = renameRecord(mapped.dsid, chRec.toString());
						RecordEditor editor = database.editByDsid(mapped.dsid);
						editor.withRecord(chRec);
						editor.update();
						if (renamed != null) {
							mapped.file = renamed;
						}
					}
				}
				if (chRec.isContainer()) {
					mapped.record = chRec;
					mapped.flags |= SyncItem.F_SYNCNED_FOLDER;
				} else if ((chRec instanceof FileItem)) {
					// A different server last-modified value marks a download; an equal one leaves
					// the item to just get a fresh sync time.
					if (mapped.serverSeq != ((FileItem) chRec).getLastModified()) {
						mapped.flags |= SyncItem.F_DOWNLOAD;
						mapped.record = chRec;
					}
				}
				continue;
			}
			// Only folders and FileItems become items; other record kinds are ignored.
			if (chRec.isContainer() || (chRec instanceof FileItem)) {
				final SyncItem item = new SyncItem();
				item.dsid = chRec.getPath();
				item.file = findOrCreateFile(chRec.toString(), chRec.isContainer());
				item.record = chRec;
				item.flags = SyncItem.F_EXISTS | SyncItem.F_MATCHES | //
						(chRec.isContainer() ? SyncItem.F_SYNCNED_FOLDER : SyncItem.F_DOWNLOAD);
				// A new server folder is created locally with its row inserted under rowId now, so
				// the forked child's startSync finds that row by dsid; an older local mapping of
				// the same dsid is unsynced first.
				if (chRec.isContainer()) {
					final String existingEntry = database.getFilePathByDsid(chRec.getPath());
					if (existingEntry != null) {
						SyncUtil.unsyncFolder(new UriFile(existingEntry, false), true);
					}
					item.file.mkdirs();
					RecordEditor editor = database.editByDsid(item.dsid);
					editor.withFilePath(item.file.toString());
					editor.withRecord((ChangeEvent) item.record);
					editor.withParentId(rowId);
					editor.insert();
				}

				pendingItems.add(item);
			}
		}

		files.clear();
		dsids.clear();
		scheduleStep(PROCESS_ITEMS);
	}

	/**
	 * Picks the local file for a new server item. A pending local-only item (no dsid) of the same
	 * name is taken over and removed from pendingItems so it is not uploaded; if its kind differs,
	 * file versus folder, the local entry is deleted and a new child is made. The break right
	 * after remove keeps the iterator from being used on the changed list.
	 */
	private UriFile findOrCreateFile(String fileName, boolean isDirectory) {
		UriFile resultFile = null;

		// Need to take care of unresolved names
		for (Iterator<SyncItem> iterator1 = pendingItems.iterator(); iterator1.hasNext();) {
			SyncItem item = iterator1.next();

			if ((item.dsid == null) && fileName.equals(item.file.getName())) {
				if (item.file.isDirectoryEntry() == isDirectory) {
					resultFile = item.file;
				} else {
					item.file.delete(true);
				}
				pendingItems.remove(item);
				break;
			}
		}

		if (resultFile == null) {
			resultFile = localFile.newChild(fileName, isDirectory, false);
		}
		return resultFile;
	}

	private ConcurrentHashMap<UriFile, HttpFileUploader> activeUploads;

	/**
	 * Names of finished uploads, returned by getUploadedItems.
	 */
	private ArrayList<String> completedNames;

	private void notifyRemoved(FileTransfer evt) {
		if (listener != null) {
			listener.onTransferRemoved(evt);
		}
	}

	/**
	 * Finished transfers are reported through onTransferCancelled of the bound listener.
	 */
	private void notifyCompleted(FileTransfer evt) {
		if (listener != null) {
			listener.onTransferCancelled(evt);
		}
	}

	// Re-fetches the sync record and checks whether it is still visible at its location
	private void refreshRecord() {
		NoOpResultListener callback = new NoOpResultListener() {
			@Override
			public void onObjectLoaded(Record rec) {
				if (stopRequested) {
					return;
				}
				ChangeEvent event = ChangeEvent.createRecord(rec);
				boolean recVisible = true;
				// The root folder is always visible. For others the primary folder membership
				// decides: a removed membership hides the record, and a move hides it when the new
				// parent is the user's root, top-level sync is refused, or the new parent is
				// itself synced locally.
				if (!syncRecord.isRootFolder()) {
					try {
						DatastoreObject oldRecord = new DatastoreObject(syncRecord.getEntity());
						DatastoreObject freshRecord = new DatastoreObject(event.getEntity());

						VectorMembership oldPrimary = oldRecord.getFileFolderMembership();
						VectorMembership freshPrimary = freshRecord.getFileFolderMembership();
						if (oldPrimary != null && freshPrimary != null) {
							recVisible = Boolean.valueOf(freshPrimary.isRemoved()).equals(Boolean.FALSE);
							if (recVisible) {
								String freshParent = freshPrimary.getVirtualPath().toString();
								if (!oldPrimary.getVirtualPath().toString().equals(freshParent)) {
									if (freshParent.equals(ObjectFactory.getRootPath(AppSession.getUserId()))
											|| !isTopLevelAllowed()
											|| (OfflineDatabase.getInstance().getFilePathByDsid(freshParent) != null)) {
										recVisible = false;
									}
								}
							}
						}
					} catch (RecordException ex) {
						Logger.getInstance().logException("SyncManager.refreshSyncRec exception", ex);
					} catch (DatabaseException e) {
						// report error
						runStep(MANAGED_DONE, RESULT_DB_ERROR);
						return;
					}
				}
				// runStep is called directly, so onRecordFetched runs on this callback's thread
				// rather than through the dispatcher.
				runStep(RECORD_FETCHED, recVisible ? event : null);
			}

			@Override
			public void onFailure(long errCode) {
				if (stopRequested) {
					return;
				}
				// Error -11498 takes the same path as a record that is no longer visible; other
				// errors end the run as a request failure.
				if (-11498L == errCode) {
					runStep(RECORD_FETCHED, null);
				} else {
					Logger.getInstance().error("Failed to refresh sync rec, error = " + errCode);
					runStep(MANAGED_DONE, RESULT_REQUEST_FAILED);
				}
			}

		};
		AppSession.getInstance().getService().loadQuery(syncRecord.getPath(), callback);
	}

	/**
	 * The file or folder message is chosen by isFile and filled with the display name.
	 */
	String getErrorMessage() {
		int formatId = isFile() ? R.string.SyncManager_file_sync_error : R.string.SyncManager_folder_sync_error;
		String format = AndroidApp.getContext().getString(formatId);
		return String.format(format, getDisplayName());
	}

	void registerSync(boolean keepName) {
		SyncController.submitSync(SyncManager.this, keepName);
	}

	/**
	 * After a stop, replaces activeNames with the names that did not finish: queued uploads with
	 * no entry in uploadedIds, and queued downloads whose dsid is not among its values. Copies are
	 * iterated so concurrent changes cannot break the loops.
	 */
	private void rebuildNameList() {
		ArrayList<String> pending = new ArrayList<String>();
		ArrayList<UriFile> qcopy = new ArrayList<UriFile>(queuedFiles);
		for (final Iterator<UriFile> iterator = qcopy.iterator(); iterator.hasNext();) {
			UriFile acopy = iterator.next();
			if (!uploadedIds.containsKey(acopy)) {
				pending.add(acopy.getName());
			}
		}
		ArrayList<ChangeEvent> rcopy = new ArrayList<ChangeEvent>(pendingRecords);
		for (final Iterator<ChangeEvent> iterator1 = rcopy.iterator(); iterator1.hasNext();) {
			ChangeEvent rcopy1 = iterator1.next();
			if (!uploadedIds.containsValue(rcopy1.getPath())) {
				pending.add(rcopy1.toString());
			}
		}
		activeNames = new CopyOnWriteArrayList<String>(pending);
	}

	/**
	 * Starts or adopts the child sync for a subfolder. A sync already registered for the same dsid
	 * is re-parented instead of starting a second one. The lock and stop check keep a child from
	 * being added after setPaused, which stops and clears children under the same lock. This sync
	 * listens to the child so its changes reach onItemChanged.
	 */
	private void forkChild(SyncItem item) {
		final ChangeEvent chRec = (ChangeEvent) item.record;
		UriFile file = item.file;
		SyncManager obj;
		if (chRec != null) {
			obj = (SyncManager) SyncRegistry.getInstance().findTransfer(chRec.getPath(), true);
		} else {
			obj = null;
		}
		synchronized (started) {
			if (stopRequested) {
				return;
			}

			if (obj == null) {
				Logger.getInstance().debug("Forking new sync: " + chRec);
				obj = new SyncManager(chRec, SyncManager.this);
				obj.setAutoSync(autoSync);
				// The child's parent dsid is this folder's dsid, so folders it creates are placed
				// below it.
				obj.setParentId(syncRecord.getPath());
				obj.setLocalFile(file);
				SyncController.submitSync(obj, false);
			} else {
				Logger.getInstance().debug("Attaching to existing sync: " + obj);
				obj.parent = SyncManager.this;
			}

			obj.addListener(SyncManager.this);
			children.add(obj);
		}
	}

	/**
	 * Returns the renamed local file, or null when the rename fails so callers keep their old
	 * file.
	 */
	private UriFile renameRecord(String dsid, String toBeName) {
		RenameTracker lsRecReflectionCls = new RenameTracker(dsid, toBeName);
		if (!lsRecReflectionCls.renameObject()) {
			Logger.getInstance().error("Fail to rename sync object with dsid:" + dsid + " to new name:" + toBeName);
			return null;
		}
		return lsRecReflectionCls.getRoot();
	}

	/**
	 * The looper is quit on the dispatcher thread itself; from another thread the quit is posted
	 * behind work already queued. The static fields are cleared there too, so a later
	 * startDispatcher can create a new thread. The class lock held here is reentrant, so
	 * runOnSyncThread can take it again.
	 */
	public static synchronized void shutdown() {
		Logger.getInstance().info("SyncManager: shutdown()");
		if (handlerThread != null) {
			runOnSyncThread(new Runnable() {
				@Override
				public void run() {
					Looper looper = handlerThread.getLooper();
					if (looper != null) {
						looper.quit();
					}
					handlerThread = null;
					dispatchHandler = null;
				}
			});
		}
		SyncController.stopIfIdle(true);
	}

	void setParentFolder(UriFile folder) {
		parentFolder = folder;
	}

	/**
	 * Chooses the step after a fresh record. Only an unforked sync of a record outside the user's
	 * root is share-checked: not shared leads to DELETE, shared to MAP_SYNCREC, an error ends the
	 * run. Otherwise unforked syncs go to MAP_SYNCREC, which ignores the Boolean, and forked ones
	 * straight to HANDLE_TS with false.
	 */
	private void startPreparation() {
		if ((parent == null) && !syncRecord.isInSyncRoot()) {

			ShareChecker lsRecPreparation = new ShareChecker(syncRecord);
			lsRecPreparation.start(new ShareChecker.ShareCallback() {

				@Override
				public void onNotShared() {
					scheduleStep(DELETE);
				}

				@Override
				public void onShared() {
					scheduleStep(MAP_SYNCREC);
				}

				@Override
				public void onError() {
					scheduleStepWith(NOTIFY_SYNC_ERROR, getErrorMessage());
					scheduleStepWith(MANAGED_DONE, RESULT_PREPARATION_FAILED);
				}
			});
			return;
		}
		// The user's own top-level record is mapped to this device, which lists it there
		scheduleStepWith(parent == null ? MAP_SYNCREC : HANDLE_TS, Boolean.FALSE);
	}

	/**
	 * A sync without a record counts as a folder sync.
	 */
	private boolean isFile() {
		return (syncRecord != null) && !syncRecord.isContainer();
	}

	/**
	 * Listener for one upload, keyed by uploadFile in activeUploads. onSuccess fetches the server
	 * record the upload produced and stores it before the upload counts as finished; onFinished
	 * and onFailed remove the upload and add its name to activeNames through markFailed.
	 */
	private TransferListener createTransferListener(final UriFile uploadFile) {
		return new TransferListener() {
			private void markFailed(UriFile file) {
				activeNames.add(file.getName());
				if (isIdle()) {
					scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
				}
			}

			private void fetchUploadedRecord(final UriFile file) {
				HttpFileUploader uploader = activeUploads.get(file);
				// The uploader's id names the uploaded server record.
				AppSession.getInstance().getService().loadQuery(uploader.getId(), new NoOpResultListener() {
					@Override
					public void onObjectLoaded(final Record record) {
						runOnSyncThread(new GuardedRunnable() {
							@Override
							protected void doWork() throws DatabaseException {
								ChangeEvent uploaded = (FileItem) ChangeEvent.createRecord(record);
								file.resetMetadata();
								RecordEditor editor = database.editByDsid(uploaded.getPath());
								editor.withFilePath(file.toString());
								editor.withRecordBlob(record);
								editor.withLastMod(file.getLastModified());
								editor.withSyncTime(System.currentTimeMillis());
								editor.withParentId(rowId);
								// The row is written even after a stop, so the file is known next
								// run; events and counters change only while not stopping.
								editor.insert();
								if (!stopRequested) {
									notifyCompleted(new UploadTransfer(activeUploads.get(file), file.toString(), file.getName()));
									activeUploads.remove(file);
									completedNames.add(file.getName());
									uploadedIds.put(file, uploaded.getPath());
									if (isIdle()) {
										scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
									}
								}
							}
						});
					}

					@Override
					public void onFailure(long error) {
						Logger.getInstance().warn("SyncManager: failed to retrieve datastore record for " + file.toString());
						runOnSyncThread(new GuardedRunnable() {
							@Override
							protected void doWork() {
								if (!stopRequested) {
									// A failed record fetch becomes an upload failure with code
									// -1.
									onFailed(-1L);
								}
							}
						});
					}
				});
			}

			@Override
			public void onFinished() {
				if (activeUploads != null) {
					HttpFileUploader uploader = activeUploads.get(uploadFile);
					UploadTransfer evt = new UploadTransfer(uploader, uploadFile.toString(), uploadFile.getName());
					SyncController.removeTransfer(SyncManager.this, uploader);
					notifyRemoved(evt);
					activeUploads.remove(uploadFile);
					markFailed(uploadFile);
				}
			}

			@Override
			public void onFailed(long code) {
				FileTransfer evt = new UploadTransfer(activeUploads.get(uploadFile), uploadFile.toString(), uploadFile.getName());
				evt.setErrorCode(code);
				notifyRemoved(evt);
				if (isFile() && 404L == code) {
					remoteDeleted = true;
				}
				activeUploads.remove(uploadFile);
				markFailed(uploadFile);
			}

			@Override
			public void onSuccess(String filePath) {
				fetchUploadedRecord(uploadFile);
			}

			@Override
			public void onProgress(long transferred) {
				if (stopRequested) {
					return;
				}
				FileTransfer evt = new UploadTransfer(activeUploads.get(uploadFile), uploadFile.toString(), uploadFile.getName());
				double dt = transferred;
				// Percent uses the local file size; a zero size gives NaN or Infinity, which the
				// int cast makes 0 or Integer.MAX_VALUE.
				double ds = uploadFile.getSize();
				evt.setStatus((int) ((dt / ds) * 100));
				notifyUpdated(evt);
			}
		};
	}

	/**
	 * Picks a server name for a new local folder that is not already taken in its parent. Without
	 * a sync key it lists the parent folder, or all root folders including sync and backup
	 * exclusions, and appends a counter. Example: with Photos and Photos (1) taken, the loop tries
	 * Photos (1) and stops at Photos (2). With a sync key the local name is used as is.
	 */
	private void resolveUniqueName() {
		if (syncKey == null) {
			FolderLoader folderQuery;
			if (parentId.equals("root")) {
				AllRootFolderList rootQuery = new AllRootFolderList();
				folderQuery = rootQuery;
				rootQuery.skipSyncExclusion();
				rootQuery.skipBackupExclusion();
			} else {
				LocalRecord parentRecord = new LocalRecord(parentId);
				folderQuery = new FolderLoader(parentRecord);
			}
			folderQuery.setActive(false);
			final FolderLoader nameQuery = folderQuery;
			folderQuery.addListener(new EventListener() {
				String name = localFile.getName();
				Vector<String> existingNames = new Vector<>();

				@Override
				public void onCompleted() {
					nameQuery.cancel();
					int i = 1;
					// Append a counter until the name is not taken in the parent folder
					while (existingNames.contains(name)) {
						name = localFile.getName() + " (" + i + ")";
						i++;
					}
					scheduleStepWith(CREATE_FOLDER, name);
				}

				@Override
				public void onLoaded(Vector events) {
					for (int i = 0; i < events.size(); i++) {
						ChangeEntry entry = (ChangeEntry) events.elementAt(i);
						ChangeEvent chRec = ChangeEvent.createRecord(entry.record);
						// Only type 1 entries count as taken names.
						if (entry.type == 1) {
							existingNames.add(chRec.toString());
						}
					}
				}

				@Override
				public void onFailed() {
					// The failure moves onto the dispatcher thread before reporting and ending
					// with RESULT_QUERY_FAILED.
					runOnSyncThread(new GuardedRunnable() {
						@Override
						protected void doWork() {
							nameQuery.cancel();
							reportError(AndroidApp.getStringByName("fatal_query_error"));
							scheduleStepWith(MANAGED_DONE, RESULT_QUERY_FAILED);
						}
					});
				}
			});
			folderQuery.unregister();
		} else {
			scheduleStepWith(CREATE_FOLDER, this.localFile.getName());
		}
	}

	/**
	 * Removes the local sync after the share check found the record not shared; without a
	 * localFile the path stored for the record's dsid is used.
	 */
	private void deleteLocalFile() throws DatabaseException {
		UriFile target = localFile;
		SyncUtil.unsyncFolder(target == null ? new UriFile(database.getFilePathByDsid(syncRecord.getPath()), false) : target, false);
		scheduleStepWith(MANAGED_DONE, RESULT_SUCCESS);
	}

	/**
	 * Moves the stored record for dsid to deleted on the server. pendingOps rises before the
	 * request so isIdle stays false until either callback answers; failures are only logged.
	 */
	private void deleteRemoteRecord(final String dsid) throws DatabaseException {
		pendingOps.addAndGet(1);
		NoOpResultListener callback = new NoOpResultListener() {
			@Override
			public void onFailure(long error) {
				Logger.getInstance().error("Failed to remove record with dsid:" + dsid + ", error: " + error);
				decrementPending();
			}

			@Override
			public void onObjectSaved(Record rec) {
				decrementPending();
			}
		};
		ResponseCodes.moveToDeleted(database.getRecordByDsid(dsid), callback, false);
	}

	/**
	 * Queues one server file for download into the item's file. The record joins pendingRecords
	 * first so counts include it; the downloader is created only if no stop was requested, checked
	 * under the same lock setPaused uses to cancel transfers.
	 */
	private void startDownload(SyncItem item) {
		queuedFiles.remove(item.file);
		FileItem fileRecord = (FileItem) item.record;
		pendingRecords.add(fileRecord);
		notifyListeners();
		TransferCallback callback = new TransferCallback(item);
		synchronized (started) {
			if (stopRequested) {
				return;
			}
			HttpFileDownloader download = new HttpFileDownloader(fileRecord, null, callback, false);
			boolean firstItem = activeDownloads.isEmpty();
			activeDownloads.put(fileRecord, download);
			if ((listener != null) && firstItem) {
				listener.onTransferChanged(this);
			}
			notifyStarted(new DownloadTransfer(download, fileRecord));
			SyncController.enqueueTransfer(download, this);
		}
	}

	/**
	 * Called when a child sync changes; re-checks on the dispatcher thread whether this sync can
	 * finish now.
	 */
	@Override
	public void onItemChanged(ObservableItem source) {
		runOnSyncThread(new GuardedRunnable() {
			@Override
			protected void doWork() {
				notifyListeners();
				finishIfDone();
			}

		});
	}

	/**
	 * The bound listener receives transfer events; prepare unbinds it.
	 */
	@Override
	public void bindQueue(app.mobile.sync.TransferListener obj) {
		listener = obj;
	}

	@Override
	public void prepare() {
		listener = null;
	}

	@Override
	public ChangeEvent getRemoteItem() {
		return syncRecord;
	}

	@Override
	public ChangeEvent getDevice() {
		return syncRecord;
	}

	/**
	 * Returns a copy, so callers can keep it while transfers add names.
	 */
	@Override
	public Vector getFailedItems() {
		return new Vector<String>(activeNames);
	}

	/**
	 * Only uploads are reported, and none once stopped.
	 */
	@Override
	public Vector getActiveItems() {
		Vector uploads = new Vector();
		if (!stopped) {
			for (UriFile file : activeUploads.keySet()) {
				uploads.add(new UploadTransfer(activeUploads.get(file), file.toString(), file.getName()));
			}
		}
		return uploads;
	}

	@Override
	public String getKey() {
		return null;
	}

	/**
	 * Stops the sync. Before startSync it only leaves the controller queue and sets stopRequested,
	 * which startSync checks. Once started it acts once: it records RESULT_TERMINATED, cancels the
	 * query, all transfers and every child, and clears children, all under the started lock;
	 * MANAGED_DONE then follows. The immediate flag is only passed on to children.
	 */
	@Override
	public void setPaused(boolean immediate) {
		Logger.getInstance().info("stopSync(): " + this.toString());
		if (!started.get()) {
			SyncController.removeSync(SyncManager.this);
			stopRequested = true;
			return;
		}

		synchronized (started) {
			if (!running) {
				return;
			}

			if (stopRequested) {
				// Keep the reason
				return;
			}

			stopRequested = true;
			stopReason = RESULT_TERMINATED;

			if (query != null) {
				query.cancel();
				query = null;
			}
			SyncController.removeAllTransfers(SyncManager.this);

			if (!stopped) {
				for (final HttpFileDownloader download : activeDownloads.values()) {
					download.cancel();
				}
			}

			if (!stopped) {
				for (final HttpFileUploader upload : activeUploads.values()) {
					upload.cancel();
				}
			}

			for (final SyncManager child : children) {
				child.setPaused(immediate);
			}

			children.clear();
		}

		scheduleStepWith(MANAGED_DONE, RESULT_TERMINATED);
	}

	/**
	 * Returns true only for a SUSPENDED sync, and then also schedules RESUME_SYNC, so a call on a
	 * suspended sync resumes it.
	 */
	@Override
	public boolean isPaused() {
		if (state != SUSPENDED) {
			return false;
		} else {
			Logger.getInstance().debug(String.format("SyncManager: resume(%s)", this));
			scheduleStep(RESUME_SYNC);
			return true;
		}
	}

	/**
	 * Locks this because finishIfDone nulls skippedNames under the same lock.
	 */
	@Override
	public Vector getDownloadedItems() {
		Vector errors = new Vector();
		synchronized (this) {
			if (skippedNames != null) {
				errors.addAll(skippedNames);
			}
		}
		return errors;
	}

	/**
	 * Returns the mode value set by startSync.
	 */
	@Override
	public int getProgress() {
		return mode;
	}

	/**
	 * A file sync of a FileItem counts as running until stopped, even before its download starts.
	 */
	@Override
	public boolean isRunning() {
		return !stopped && ((isFile() && (syncRecord instanceof FileItem)) || !activeDownloads.isEmpty() || !activeUploads.isEmpty());
	}

	/**
	 * A file sync returns one entry for its own record, executed first when the device supports
	 * its entity; a folder sync returns one entry per active download.
	 */
	@Override
	public Vector getQueuedItems() {
		Vector downloads = new Vector();
		if (!stopped) {
			if (isFile() && (syncRecord instanceof FileItem)) {
				DownloadTransfer item = new DownloadTransfer(activeDownloads.get(syncRecord), (FileItem) syncRecord);
				MobileDevice lsRecordQueue = SyncController.getDevice();
				if ((lsRecordQueue != null) && (lsRecordQueue.isSupported(syncRecord.getEntity()))) {
					item.execute();
				}
				downloads.add(item);
				return downloads;
			}

			for (final FileItem download : activeDownloads.keySet()) {
				HttpFileDownloader managedDownload = activeDownloads.get(download);
				downloads.add(new DownloadTransfer(managedDownload, download));
			}
		}
		return downloads;
	}

	@Override
	public Vector getUploadedItems() {
		Vector completed = new Vector();
		synchronized (this) {
			if (completedNames != null) {
				completed.addAll(completedNames);
			}
		}

		return completed;
	}

	/**
	 * Returns the autoSync setting.
	 */
	@Override
	public boolean isComplete() {
		return autoSync;
	}

	/**
	 * Recursive: this sync's activeNames followed by those of every child, empty before start.
	 */
	@Override
	public Vector getItems() {
		Vector names = new Vector();
		if (started.get()) {
			names.addAll(activeNames);
			// Gather names from all children
			for (final SyncManager child : children) {
				names.addAll(child.getItems());
			}
		}
		return names;
	}

	/**
	 * Counts finished files here and in every child, recursively; uploadedIds only exists once
	 * startSync has run.
	 */
	@Override
	public int getItemCount() {

		int total = 0;
		for (final SyncManager child : children) {
			total += child.getItemCount();
		}
		total += uploadedIds.size();
		return total;
	}

	/**
	 * Recursive list of local paths of finished files, empty before start.
	 */
	@Override
	public Vector getSelectedItems() {
		Vector ids = new Vector();
		if (started.get()) {
			for (final UriFile up : uploadedIds.keySet()) {
				ids.add(up.toString());
			}
			// Gather names from all children
			for (final SyncManager child : children) {
				ids.addAll(child.getSelectedItems());
			}
		}
		return ids;
	}

	/**
	 * While running, counts the live queues; after finishing, the totalCount snapshot. Example: 3
	 * queued uploads and 2 pending downloads give 5, plus the children's counts.
	 */
	@Override
	public int getSelectedCount() {
		if (!started.get()) {
			return 0;
		}
		int total = 0;
		for (final SyncManager child : children) {
			total += child.getSelectedCount();
		}
		return total + (running ? (queuedFiles.size() + pendingRecords.size()) : totalCount);
	}

	@Override
	public String toString() {
		return "[" + getDisplayName() + "]";
	}

	/**
	 * True only after completeStop set stopped and finishIfDone cleared running; parents wait on
	 * this.
	 */
	@Override
	public boolean isSelectionEmpty() {
		return stopped && !running;
	}

	/**
	 * Base for work moved onto the dispatcher thread: a DatabaseException is logged and swallowed,
	 * so it neither ends the run nor escapes to the handler thread.
	 */
	abstract static class GuardedRunnable implements Runnable {
		@Override
		public final void run() {
			try {
				doWork();
			} catch (DatabaseException e) {
				Logger.getInstance().logException("Database error happened: " + e, e);
			}
		}

		protected abstract void doWork() throws DatabaseException;
	}

	/**
	 * Carries one posted step and its argument to runStep.
	 */
	private final class StepRunnable implements Runnable {
		public int what;
		public Object arg;

		@Override
		public void run() {
			runStep(what, arg);
		}
	}

	/**
	 * Runs the orphan check over changedRecords in the background, then hands back to the step
	 * chain with LIST_ITEMS; changedRecords is nulled afterwards.
	 */
	private static class CleanupTask extends AsyncTask<Void, Void, Void> {
		private SyncManager syncRef;

		@Override
		protected Void doInBackground(Void... params) {
			MobileDevice lsRecordQueue = SyncController.getDevice();
			OrphanCheckerFactory lsRecReflectionCls = new OrphanCheckerFactory(lsRecordQueue);
			CollectionSupplier<Record> freshCollection = new CollectionSupplier<>(syncRef.changedRecords);
			new BatchOperation<>(lsRecReflectionCls, freshCollection, null).execute();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			syncRef.changedRecords = null;
			// onPostExecute runs on the UI thread, so LIST_ITEMS is posted to the dispatcher
			// rather than run inline.
			syncRef.scheduleStep(LIST_ITEMS);
		}

		private CleanupTask(SyncManager syncRef) {
			this.syncRef = syncRef;
		}
	}
}
