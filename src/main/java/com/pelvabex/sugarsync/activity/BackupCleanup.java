package com.pelvabex.sugarsync.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.UriPermission;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentTransaction;

import app.config.AppSession;
import app.core.PlatformProvider;
import app.datastore.model.FileGroup;
import app.log.Logger;
import app.net.session.AbstractMessageFilter;
import app.net.session.QueryCursor;
import app.tables.ByteTable;
import app.tables.LongValue;
import app.tables.Record;
import app.tables.RecordException;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MediaScanner;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Finds local camera media that is already backed up on the server and offers
 * to delete it from the device.
 */
public class BackupCleanup extends BaseActivity implements View.OnClickListener, FragmentCallbackController.FragmentCallback
	{
	/**
	 * Request code for the SD card permission screen. The API 30 delete request in
	 * CleanupTaskFragment reuses it, and its result goes to onActivityResult.
	 */
	private static final int PERMISSION_REQUEST_CODE = 1000;
	/**
	 * Dialog id for confirming a delete that needs no SD card permission.
	 */
	private static final int PERMISSION_DELETION_REQUEST = 2001;
	/**
	 * Dialog id for confirming a delete through an already persisted tree permission.
	 */
	private static final int DELETE_FROM_PERMITTED_TREE = 2002;
	
	private CleanupTaskFragment retainedFragment;
	private Button actionButton;
	private TextView detailsText;
	private View progressGroup;
	private ProgressBar progressBar;
	private TextView deleteCountText;
	private TextView freeSpaceText;
	private Uri permittedUri;
	
	/**
	 * Updates the item count text string, filling in the number of items.
	 */
	private void updateItemCountText()
		{
		Resources r = getResources();
		int count = retainedFragment.itemCount;
		String message = r.getQuantityString(R.plurals.BackupCleanup_itemsTemplate, count, count);
		deleteCountText.setText(message);
		}

	/**
	 * Updates the visibilities of the various view elements.
	 */
	private void updateViewVisibility()
		{
		int state = retainedFragment.state;
		// NEW shows the start button, ACTIVE shows only the progress bar, COMPLETE relabels the
		// button and shows the count and size, and ERROR shows only the details text with the
		// error message. Clicks can only arrive in NEW or COMPLETE because the button is hidden
		// otherwise.
		actionButton.setVisibility(state == CleanupTaskFragment.STATE_ACTIVE || state == CleanupTaskFragment.STATE_ERROR ? View.INVISIBLE : View.VISIBLE);
		if (state == CleanupTaskFragment.STATE_COMPLETE)
			actionButton.setText(R.string.BackupCleanup_button_removeItems);
		detailsText.setVisibility(state == CleanupTaskFragment.STATE_NEW || state == CleanupTaskFragment.STATE_ERROR ? View.VISIBLE : View.INVISIBLE);
		if (state == CleanupTaskFragment.STATE_ERROR)
			detailsText.setText(retainedFragment.errorMessage);
		progressGroup.setVisibility(state == CleanupTaskFragment.STATE_NEW || state == CleanupTaskFragment.STATE_ERROR ? View.INVISIBLE : View.VISIBLE);
		progressBar.setVisibility(state == CleanupTaskFragment.STATE_ACTIVE ? View.VISIBLE : View.INVISIBLE);
		}
	
	/**
	 * Updates the position and maximum value of the progress bar.
	 */
	private void updateProgress()
		{
		// The maximum is the number of queued media entries and the position is how many have been
		// checked. For example, 40 scanned and 10 processed shows a quarter.
		progressBar.setMax(retainedFragment.scannedCount);
		progressBar.setProgress(retainedFragment.processedCount);
		}
	
	/**
	 * Updates the free space text item.
	 */
	private void updateFreeSpaceText()
		{
		String[] sizes = getResources().getStringArray(R.array.byte_sizes);
		freeSpaceText.setText(playbackState.getAccount().formatSize(retainedFragment.totalBytes, sizes));
		}
	
	/**
	 * Requests the user to provide write permission on an SD card which contains
	 * files we want to delete, if we don't already have the permission.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void requestSdCardPermission()
		{
		// Check for already-granted URIs
		boolean needNewPermission = true;
		// Only the first persisted permission is considered. A write grant is reused without
		// asking the user again. A grant without write access is released, and a new one is
		// requested.
		List<UriPermission> uris = getContentResolver().getPersistedUriPermissions();
		if (uris.size() > 0)
			{
			// Check permission and validity
			UriPermission first = uris.get(0);
			if (first.isWritePermission())
				{
				needNewPermission = false;
				permittedUri = first.getUri();
				showConfirmationDialog(DELETE_FROM_PERMITTED_TREE);
				}
			else
				{
				// Release obsolete permission
				getContentResolver().releasePersistableUriPermission(first.getUri(),
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			}
		
		// Launch activity to request permission
		if (needNewPermission)
			{
			Resources r = getResources();
			int count = retainedFragment.itemCount;
			String reason = AndroidApp.getFormattedString(R.string.BackupCleanup_confirmationMessageTemplate,
					r.getQuantityString(R.plurals.BackupCleanup_itemsTemplate, count, count),
					SystemPreferencesFragment.getBackupDestinationName()) +
					getString(R.string.BackupCleanup_providePermissionMessage);
			Intent intent = new Intent(this, GetSDPermissions.class);
			intent.putExtra("reason", reason);
			// The result comes back in onActivityResult under PERMISSION_REQUEST_CODE.
			startActivityForResult(intent, PERMISSION_REQUEST_CODE);
			}
		}
	
	/**
	 * Shows the confirmation dialog.
	 * 
	 * @param dialogId the dialog id
	 */
	private void showConfirmationDialog(int dialogId)
		{
		GeneralDialogFragment dlg = new GeneralDialogFragment();
		dlg.setTitle(AndroidApp.getString(R.string.BackupCleanup_confirmationTitle));
		Resources r = getResources();
		int count = retainedFragment.itemCount;
		dlg.setHtmlMessage(AndroidApp.getFormattedString(R.string.BackupCleanup_confirmationMessageTemplate,
				r.getQuantityString(R.plurals.BackupCleanup_itemsTemplate, count, count),
				SystemPreferencesFragment.getBackupDestinationName()));
		
		dlg.setPosButton(R.string.JavaApp_yes);
		dlg.setNegButton(R.string.JavaApp_no);
		
		dlg.setDialogId(dialogId);
		dlg.show(getSupportFragmentManager(), "delete_confirmation");
		}

	/**
	 * Handles callbacks from fragments used for interactions with the user.
	 * 
	 * @param tag the tag that identifies the fragment
	 * @param cb the callback object to handle the fragment's result
	 * @return true if the fragment's event was consumed
	 */
	@Override
	@SuppressLint("InlinedApi")
	public boolean onDialogResult(String tag, FragmentCallbackController cb)
		{
		if (tag.equals("GeneralDialogFragment.Positive_action"))
			{
			// Both branches delete filesToDelete and close the activity. The tree branch first
			// deletes the files that need SD card permission.
			if (GeneralDialogFragment.handleResult(cb, tag, PERMISSION_DELETION_REQUEST))
				{
				// Do deletion
				retainedFragment.deleteFiles();
				finish();
				return true;
				}
			else if (GeneralDialogFragment.handleResult(cb, tag, DELETE_FROM_PERMITTED_TREE))
				{
				// Do deletion
				if (!retainedFragment.deleteFromPermittedTree(permittedUri))
					{
					// Incorrect permission
					getContentResolver().releasePersistableUriPermission(permittedUri,
							Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					}
				retainedFragment.deleteFiles();
				finish();
				}
			}
		return false;
		}

	/**
	 * Initializes the activity content.
	 * 
	 * @param savedInstanceState the data saved from a previous instantiation
	 */
	@Override
	protected void initContent(Bundle savedInstanceState)
		{
		setContentView(R.layout.backup_cleanup);
		
		// Register for fragment callbacks
		FragmentCallbackController.getOrCreate(getSupportFragmentManager());
		
		// Obtain the retained fragment
		retainedFragment = (CleanupTaskFragment)getSupportFragmentManager().findFragmentByTag("retained");
		// The fragment is looked up by the "retained" tag, so a recreated activity reuses the
		// existing scan state and results instead of scanning again.
		if (retainedFragment == null)
			{
			retainedFragment = new CleanupTaskFragment();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(retainedFragment, "retained");
			transaction.commit();
			}
		
		// Get view widgets
		actionButton = (Button)findViewById(R.id.btn_action);
		actionButton.setOnClickListener(this);
		detailsText = (TextView)findViewById(R.id.text_details);
		progressGroup = findViewById(R.id.group_progress);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		deleteCountText = (TextView)findViewById(R.id.text_itemDelete);
		freeSpaceText = (TextView)findViewById(R.id.text_itemFree);
		
		// Register navigation button listener
		findViewById(R.id.button_navigation).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
				{
				finish();
				}});
		
		// Initialize the views
		updateViewVisibility();
		updateFreeSpaceText();
		updateItemCountText();
		updateProgress();
		}
	
	/**
	 * Handles the result of the permission request activity.
	 * 
	 * @param requestCode the requestCode of the activity that is finishing
	 * @param resultCode the resultCode or result of the activity that is finishing
	 * @param intent the intent that is finishing
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
		{
		if (requestCode == PERMISSION_REQUEST_CODE)
			{
			// Result from the permissions activity
			if (resultCode == Activity.RESULT_OK)
				{
				// Do deletion
				Uri data = intent.getData();
				// On failure the activity stays open in COMPLETE, so the button can be pressed
				// again to retry. Any other result code is ignored.
				if (!retainedFragment.deleteFromPermittedTree(data))
					{
					// The message is shown after a 100 ms delay.
					PlatformProvider.getPlatform().runDelayed(new Runnable(){
						@Override
						public void run()
							{
							MiscUtil.showMessage(BackupCleanup.this, getString(R.string.BackupCleanup_incorrectPermissions));
							}}, 100);
					}
				else
					{
					// Success, done
					retainedFragment.deleteFiles();
					finish();
					}
				}
			}
		else super.onActivityResult(requestCode, resultCode, intent);
		}

	/**
	 * Handles button clicks.
	 * 
	 * @param view the view that was selected
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view)
		{
		int state = retainedFragment.state;
		if (state == CleanupTaskFragment.STATE_NEW)
			{
			// Start work
			retainedFragment.setState(CleanupTaskFragment.STATE_ACTIVE);
			retainedFragment.runDeferred();
			}
		else if (state == CleanupTaskFragment.STATE_COMPLETE)
			{
			// Delete requested
			if (Build.VERSION.SDK_INT >= 30)
				{
				// Use new MediaStore API
				retainedFragment.requestDeleteApproval();
				}
			else if (retainedFragment.filesNeedingPermission.size() > 0)
				{
				requestSdCardPermission();
				}
			else
				{
				// Confirm deletion
				showConfirmationDialog(PERMISSION_DELETION_REQUEST);
				}
			}
		}

	/**
	 * Always returns false for this activity.
	 * 
	 * @return false
	 */
	@Override
	public boolean isActive()
		{
		return false;
		}
	
	/**
	 * The retained fragment that holds the file information across orientation
	 * changes. It handles scanning the images and gathering up information
	 * about them.
	 */
	public static class CleanupTaskFragment extends androidx.fragment.app.Fragment implements Runnable, AppSession.SessionListener
		{
		public static final int STATE_NEW = 0;
		public static final int STATE_ACTIVE = 1;
		public static final int STATE_COMPLETE = 2;
		public static final int STATE_ERROR = 3;
		
		// Queue for pending work items
		private final LinkedBlockingQueue<ScanItem> pendingQueue = new LinkedBlockingQueue<>();
		
		// Files on the server in the backup folder, keyed by path. A local file
		// whose name and size match one of these is a candidate for deletion.
		private final Hashtable<String, CachedFileInfo> filesByKey = new Hashtable<>();
		private int scannedCount;
		private int processedCount;
		
		// Flag to avoid duplicate scheduled work
		private boolean updatePending;
		
		// Collections to track delete work
		private final ArrayList<String> filesToDelete = new ArrayList<>();
		private final ArrayList<String> filesNeedingPermission = new ArrayList<>();
		
		// Persistent results
		public int itemCount;
		public long totalBytes;
		public int state = STATE_NEW;
		public String errorMessage;
		
		/**
		 * Creates an instance.
		 */
		public CleanupTaskFragment()
			{
			}
		
		/**
		 * Creates the task that scans for matching items.
		 * 
		 * @return the runnable for scanning
		 */
		private Runnable createScanTask()
			{
			// Create the existing images matcher
			return new Runnable()
				{
				@Override
				public void run()
					{
					ScanItem item;
					// Every queued item counts as processed, even when the file no longer exists,
					// so the progress bar can reach its maximum.
					while ((item = pendingQueue.poll()) != null)
						{
						String path = item.path;
						File file = new File(path);
						if (file.exists())
							{
							// Check size
							long size = file.length();
							String filename = file.getName();
							
							// Look for a match
							boolean foundCard = MountInspector.getInstance().findMountIndex(file) == -1;
							boolean found = false;
							Iterator<CachedFileInfo> iter = filesByKey.values().iterator();
							// Each local file is compared against every server entry and stops at
							// the first one with the same name and byte size. The path is not
							// compared.
							while (!found && iter.hasNext())
								{
								CachedFileInfo cfi = iter.next();
								if (cfi.name.equals(filename) && cfi.size == size)
									{
									// Add it to the set
									found = true;
									if (Build.VERSION.SDK_INT >= 30)
										{
										// The content URI is stored rather than the path because
										// requestDeleteApproval parses these entries back into
										// URIs.
										filesToDelete.add(item.uri.toString());
										}
									else if (foundCard)
										{
										if (Build.VERSION.SDK_INT >= 21)
											filesNeedingPermission.add(path);
										}
									else filesToDelete.add(path);

									// Update counts
									itemCount++;
									totalBytes += size;
									}
								}
							}
						processedCount++;
						
						scheduleUiUpdate();
						}
					
					// See if we're done
					if (itemCount == 0)
						{
						showError(AndroidApp.getString(R.string.BackupCleanup_noItemsFoundMessage));
						}
					else AndroidApp.runOnMainThread(new Runnable() {
						@Override public void run()
							{
							setState(STATE_COMPLETE);
							refreshActivity();
							}});
					}};
			}
		
		/**
		 * Creates a query that obtains some information about all the files on
		 * the server in a particular location.
		 * 
		 * @return the query
		 */
		private Record createMediaQuery()
			{
			// The backup destination path is inserted directly between the quotes of the query
			// text.
			String query = "ScFileGroup.ScDatastoreObject [vm{*}#[vn == 'filefolder'][vp == '" +
					SystemPreferencesFragment.getBackupDestinationPath() + "'p][rm == false (true)]]";
			return new ByteTable().buildQuery(new String[]{query}, 1, new LongValue(291L), AppSession.getBaseUrl());
			}
		
		/**
		 * Handles a client object query result item. If files have been added or
		 * removed from the location, then updates the table that tracks them.
		 * 
		 * @param change the change object
		 */
		private void handleQueryItem(QueryCursor.ChangeEntry change)
			{
			FileGroup group = new FileGroup(change.record);
			try
				{
				if (group.getPath() != null)
					{
					String key = group.getPath().toString();
					// The old entry is removed for every change. Only change type 1 puts a fresh
					// name and size back, so any other change type leaves the key out of the
					// table.
					filesByKey.remove(key);
					// Only entries of type 1 are kept in the table
					if (change.type == 1)
						{
						CachedFileInfo cfi = new CachedFileInfo();
						cfi.name = group.getDisplayName();
						cfi.size = group.getLastTotalSize();
						filesByKey.put(key, cfi);
						}
					}
				}
			catch (RecordException e)
				{
				}
			}
		
		/**
		 * Schedules an update on the main thread.
		 */
		private void scheduleUiUpdate()
			{
			// At most one refresh is posted at a time. Items processed while one is pending are
			// picked up by that refresh, because it reads the counters when it runs.
			if (!updatePending)
				{
				updatePending = true;
				AndroidApp.runOnMainThread(new Runnable(){
					@Override
					public void run()
						{
						refreshActivity();
						updatePending = false;
						}});
				}
			}
		
		/**
		 * Shows an error message.
		 * 
		 * @param message the message to show
		 */
		private void showError(String message)
			{
			errorMessage = message;
			AndroidApp.runOnMainThread(new Runnable(){
				@Override
				public void run()
					{
					setState(STATE_ERROR);
					}});
			}
		
		/**
		 * Queries for MediaStore items.
		 * 
		 * @param store the store to query
		 * @return a media Cursor
		 */
		private Cursor queryMediaCursor(Uri store)
			{
			// The doubled quotes are MessageFormat escapes for single quotes. The selection
			// becomes LOWER(_data) LIKE '%/dcim/%' AND NOT (LOWER(_data) LIKE '%.thumbnails%').
			// For example, .../DCIM/Camera/a.jpg matches in any letter case, and
			// .../DCIM/.thumbnails/b.jpg is excluded.
			String query = MessageFormat.format(
					"LOWER({0}) LIKE ''%/dcim/%'' AND NOT (LOWER({0}) LIKE ''%.thumbnails%'')",
					ImageColumns.DATA);
			return AndroidApp.getContext().getContentResolver().query(store,
            		new String[]{ImageColumns._ID, ImageColumns.DATA},
            		query,
            		null,
            		null);
			}
		
		/**
		 * Wake up the activity and tell it to refresh.
		 */
		private void refreshActivity()
			{
			BackupCleanup task = (BackupCleanup)getActivity();
			// Does nothing when getActivity() yields null. The counters stay in the fragment and are shown
			// by initContent later.
			if (task != null)
				{
				task.updateProgress();
				task.updateItemCountText();
				task.updateFreeSpaceText();
				}
			}
		
		/**
		 * Performs the deletion of items that we've identified as backups
		 * created from this device.
		 */
		public void deleteFiles()
			{
			for (String path: filesToDelete)
				{
				File file = new File(path);
				// Media entries are removed only for files that were actually deleted from disk.
				if (file.delete())
					MediaScanner.getInstance().deleteMediaEntries(path, true);
				}
			}
		
		/**
		 * Requests approval for deleting items that we've identified as backups
		 * created from this device. These delete requests are new in API 30,
		 * designed for removing items from the MediaStore.
		 */
		public void requestDeleteApproval()
			{
			List<Uri> uris = new ArrayList<>();
			for (String s: filesToDelete)
				{
				uris.add(Uri.parse(s));
				}
			PendingIntent pi = MediaStore.createDeleteRequest(getContext().getContentResolver(), uris);
			try
				{
				// onActivityResult receives the outcome and closes the activity whether or not the user
				// approved.
				startIntentSenderForResult(pi.getIntentSender(), PERMISSION_REQUEST_CODE, null, 0, 0, 0, null);
				}
			catch (IntentSender.SendIntentException e)
				{
				e.printStackTrace();
				}
			}
		
		/**
		 * Sets the task state and notifies the activity of the new state.
		 * 
		 * @param state the state to set
		 */
		public void setState(int state)
			{
			this.state = state;
			BackupCleanup task = (BackupCleanup)getActivity();
			if (task != null)
				task.updateViewVisibility();
			}
		
		/**
		 * Runs the task on a work thread.
		 */
		public void runDeferred()
			{
			AndroidApp.runOnWorkThread(this);
			}

		/**
		 * Deletes the files that need SD card permission through the given
		 * document tree and, on success, persists write permission on it.
		 * 
		 * @param treeUri the uri that we want to try and gain permission for
		 * @return true if we succeeded
		 */
		@TargetApi(Build.VERSION_CODES.KITKAT)
		public boolean deleteFromPermittedTree(Uri treeUri)
			{
			// Create a document mapping to the tree
			DocumentFile tree = DocumentFile.fromTreeUri(getContext(), treeUri);
			
			// Walk the tree along the path of the first file, starting at its
			// DCIM folder. The other files are looked up by name in the folder
			// that contains the first one.
			String path = filesNeedingPermission.get(0);
			String lowerCase = path.toLowerCase();
			int offset = lowerCase.indexOf("dcim");
			if (offset >= 0)
				{
				path = path.substring(offset);
				// For example, /storage/card/DCIM/Camera/a.jpg gives DCIM, Camera and a.jpg. After
				// the walk, root is the document for a.jpg and parent is the Camera folder.
				String[] parts = path.split(File.separator);
				DocumentFile parent = tree;
				DocumentFile root = tree;
				for (String s: parts)
					{
					DocumentFile child = root.findFile(s);
					// If any step is missing, the tree does not contain this path. The method
					// returns without deleting anything or persisting the permission.
					if (child == null)
						return false;
					parent = root;
					root = child;
					}
				
				// Delete every item found in that folder
				for (int i=0;i<filesNeedingPermission.size();i++)
					{
					// Find the file
					path = filesNeedingPermission.get(i);
					File file = new File(path);
					// Files are looked up by name in the first file's folder only. Files in other
					// folders are not found and are skipped.
					DocumentFile doc = parent.findFile(file.getName());
					// Media entries are removed only when a document is found and delete() returns
					// true.
					if (doc != null && doc.delete())
						MediaScanner.getInstance().deleteMediaEntries(path, true);
					}

				// Persist permission
				getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				return true;
				}
			
			// No DCIM folder in the path
			return false;
			}

		/**
		 * Closes the activity once the delete request has returned.
		 * 
		 * @param requestCode the activity code
		 * @param resultCode the result code
		 * @param data the data
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
			{
			if (requestCode == PERMISSION_REQUEST_CODE)
				getActivity().finish();
			}

		/**
		 * Retains this fragment across configuration changes.
		 * 
		 * @param savedInstanceState If the fragment is being re-created from a
		 * previous saved state, this is the state.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
			}

		/**
		 * The session has been resumed. Issues the query to the server for all
		 * of the objects of interest.
		 */
		@Override
		public void onSessionResumed()
			{
			try
				{
				Record query = createMediaQuery();
				final QueryCursor cursor = ServiceRegistry.instance.account.openCursor("backup_cleanup", query);
				// Add listener for query response
				cursor.setListener(new AbstractMessageFilter(){

					@Override
					public void onUpdatesAvailable()
						{
						while (cursor.hasNext())
							{
							QueryCursor.ChangeEntry entry = cursor.nextRecord();
							handleQueryItem(entry);
							}
						
						// See if we've got the complete list from the server
						if (cursor.isUpdatesComplete())
							{
							cursor.close();
							// The local scan starts only after the server listing is complete, so
							// matching sees the whole server table.
							AndroidApp.runOnWorkThread(createScanTask());
							}
						}

					@Override
					public void onQueryError()
						{
						Logger.getInstance().error("BackupCleanup error in query for obtain server items.");
						showError(AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
						}});
				}
			catch (RecordException e)
				{
				Logger.getInstance().error("BackupCleanup exception:", e);
				showError(AndroidApp.getString(R.string.MiscUtil_errorGeneral_message));
				}
			}

		/**
		 * Scans through the media stores and generates the initial matched set.
		 */
		@Override
		public void run()
			{
			if (ServiceRegistry.getInstance().getAccount().isOnline())
				{
				// Register for updates and get the full set of images
				AppSession.getInstance().addListener(this);

				// Assemble the data stores
				Uri[] stores = {
						MediaStore.Images.Media.INTERNAL_CONTENT_URI,
		            	MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Video.Media.INTERNAL_CONTENT_URI,
		            	MediaStore.Video.Media.EXTERNAL_CONTENT_URI
				};
				
				// Iterate over all of the data stores for image information
				Cursor cursor;
				for (int j=0;j<stores.length;j++)
					{
					Uri targetUri = stores[j];
					cursor = queryMediaCursor(targetUri);
					if (cursor != null)
						{
						if (cursor.moveToFirst())
							{
							do
								{
								String mediaPath = cursor.getString(1);
								// Entries without a file path are skipped and not counted as
								// scanned.
								if (mediaPath != null && mediaPath.length() != 0)
									{
									long id = cursor.getLong(0);
									ScanItem item = new ScanItem();
									item.path = mediaPath;
									item.uri = Uri.withAppendedPath(targetUri, Long.toString(id));
									pendingQueue.offer(item);
									scannedCount++;
									}
								}
							while (cursor.moveToNext());
							}
						cursor.close();
						}
					}
				}
			else showError(AndroidApp.getString(R.string.MiscUtil_errorNetwork_message));
			}
		
		/**
		 * Name and size of a file on the server.
		 */
		private static final class CachedFileInfo
			{
			public String name;
			public long size;
			
			/**
			 * Creates an instance.
			 */
			public CachedFileInfo()
				{
				}
			}
		
		/**
		 * A media store entry waiting to be matched against the server files.
		 */
		private static class ScanItem
			{
			private String path;
			private Uri uri;
			}
		}
	}
