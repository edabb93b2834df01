/*
 * Shows the outcome of a file sync or a photo upload as an expandable list with a succeeded group
 * and a failed group, filled from string lists carried in the launching intent. ResultsAdapter
 * owns both lists and maps visible group positions to group types, hiding empty groups. The
 * activity is also a TransferListener: resyncing a failed photo starts an upload that reports back
 * here, and each callback updates the activeUploads map on the UI thread, so rows for files still
 * uploading are drawn with a transfer view. activeUploads survives configuration changes through
 * the non-configuration instance, with observers detached before the handover and reattached
 * after.
 */
package com.pelvabex.sugarsync.activity;

import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.Logger;
import app.storage.uri.UriFile;
import app.mobile.sync.FileTransfer;
import app.mobile.sync.SyncState;
import app.mobile.sync.TransferListener;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.MimeTypeResolver;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.contentsync.ContentItem;
import com.pelvabex.sugarsync.contentsync.PhotoUploadHandler;
import com.pelvabex.sugarsync.contentsync.UriUploadRequest;
import com.pelvabex.sugarsync.folders.SugarSyncListView;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.view.FileTransferElementView;
import com.pelvabex.sugarsync.view.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SyncResultList extends ExpandableListActivity implements TransferListener {

	/**
	 * Backs the list with two string lists keyed by SYNC_SUCCESS_GROUP and SYNC_FAILED_GROUP; both
	 * are created in the constructor and only cleared, never replaced, so lookups by those two
	 * keys always find a list.
	 */
	private class ResultsAdapter extends BaseExpandableListAdapter {

		/**
		 * Holds a group type, one of the two group constants; groupFor builds a fresh one for each
		 * call.
		 */
		class GroupKey {
			private int type;
		}

		private HashMap<Integer, ArrayList<String>> itemsByGroup;

		private int groupSize(GroupKey group) {
			ArrayList<String> items = itemsByGroup.get(group.type);
			return items.size();
		}

		private String itemAt(GroupKey group, int childPosition) {
			ArrayList<String> items = itemsByGroup.get(group.type);
			return items.get(childPosition);
		}

		/**
		 * Builds a fresh row view on each call with no reuse; directory entries get only the name
		 * bound, while files also get their last-modified time and size.
		 */
		private View createItemView(UriFile file) {
			ViewGroup view = (ViewGroup) getLayoutInflater().inflate(R.layout.sync_result_list_element, null);
			ImageView imageView = (ImageView) view.findViewById(R.id.icon_main);
			imageView.setImageResource(ImageUtil.getItemIconByFolder(file));

			// Name
			if (file.isDirectoryEntry()) {
				ImageUtil.bindWithTag(view, file.getName(), null);
			} else {
				ImageUtil.setModifiedAndSize(view, file.getName(), file.getLastModified(), file.getSize());
			}

			return view;
		}

		/**
		 * Picks the plural resource by group type and, for failures, by photoMode, then lets the
		 * group's item count select the plural form, e.g. a count of 1 picks the singular form in
		 * English.
		 */
		private String groupTitle(GroupKey group) {
			int msgId = -1;

			if (group.type == SYNC_SUCCESS_GROUP)
				msgId = R.plurals.Service_autosync_successfully_synced;
			else {
				if (photoMode)
					msgId = R.plurals.Service_autosync_failed_to_sync_photos;
				else
					msgId = R.plurals.Service_autosync_failed_to_sync_files;
			}

			return getResources().getQuantityString(msgId, groupSize(group));

		}

		/**
		 * True only for rows of the failed group whose index lies inside the failed list, e.g.
		 * positions 0 to 2 when three files failed.
		 */
		private boolean canResync(GroupKey group, int childPosition) {
			return (group.type == SYNC_FAILED_GROUP && (childPosition >= 0)
					&& (childPosition < failedCount()));
		}

		/**
		 * A row counts as active when its stored string is a key in activeUploads, which the
		 * transfer callbacks fill by transfer file name, so the two strings must match exactly.
		 */
		private boolean isActiveUpload(GroupKey group, int pos) {

			String st = itemAt(group, pos);
			return	activeUploads.containsKey(st);
		}

		/**
		 * Only succeeded rows are openable; onChildClick uses this to ignore taps on failed rows.
		 */
		private boolean isOpenable(GroupKey group, int childPosition) {
			return (group.type == SYNC_SUCCESS_GROUP)
					&& (childPosition >= 0)
					&& (childPosition < succeededCount());
		}

		/**
		 * Skips names already present, so a file appears at most once in the failed list; unlike
		 * addSucceeded it does not notify the list, so callers notify afterwards.
		 */
		void addFailed(String filename) {
			ArrayList<String> failed = itemsByGroup.get(SYNC_FAILED_GROUP);

			if (!failed.contains(filename)) {
				failed.add(filename);
			}
		}

		void addAllFailed(ArrayList<String> list) {

			for (String syncItem : list) {
				addFailed(syncItem);
			}
		}

		/**
		 * Also skips duplicates, and notifies the list on every call, so addAllSucceeded triggers
		 * one notification per name.
		 */
		void addSucceeded(String filename) {
			ArrayList<String> succeeded = itemsByGroup.get(SYNC_SUCCESS_GROUP);

			if (!succeeded.contains(filename)) {
				succeeded.add(filename);
			}

			notifyDataSetChanged();
		}

		void addAllSucceeded(ArrayList<String> list) {

			for (String syncItem : list) {
				addSucceeded(syncItem);
			}
		}

		/**
		 * Empties both lists in place without notifying; loadIntentState refills them and notifies
		 * afterwards.
		 */
		void clearLists() {
			itemsByGroup.get(SYNC_SUCCESS_GROUP).clear();
			itemsByGroup.get(SYNC_FAILED_GROUP).clear();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return itemAt(groupFor(groupPosition), childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are plain positions within the group, which is why hasStableIds reports
			// false.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View view, ViewGroup parent) {
			ImageView button = null;
			RelativeLayout root = null;

			// Rows for uploads in progress reuse a recycled view only if it is a transfer element
			// view; otherwise a new one is inflated.
			if (isActiveUpload(groupFor(groupPosition), childPosition)) {
				FileTransferElementView viewTool = new FileTransferElementView();
				if (view != null && view.getId() == R.id.filetransfer_list_element) {
					viewTool.setItemView(view);
				} else {
					view = viewTool.inflate(getLayoutInflater(), parent);
				}
				FileTransfer ft = activeUploads.get(getChild(groupPosition, childPosition));
				viewTool.bind(ft);
			} else {
				// Plain rows are rebuilt from scratch each time, so recycled views are never
				// reused on this path.
				root = new RelativeLayout(SyncResultList.this);
				view = root;

				// Resync button for failed photo uploads
				boolean syncNow = false;
			    // The resync button is added only in photo mode and only for in-range rows of the
			    // failed group.
			    if (this.getOuter().photoMode && canResync(groupFor(groupPosition), childPosition))
			    	syncNow = true;

				if (syncNow) {
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams
						(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					rlp.addRule(RelativeLayout.CENTER_VERTICAL);

					button = new ImageView(SyncResultList.this);
					button.setImageResource(R.drawable.sync);
					button.setPadding(0, 4, 12, 0);
					button.setLayoutParams(rlp);
					// The fixed id lets the item view below be laid out LEFT_OF the button.
					button.setId(1);

					root.addView(button);

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Looks the file name up again at click time using the captured
							// positions, then hands it to resyncItem.
							getOuter().resyncItem(itemAt(groupFor(groupPosition), childPosition));
						}
					});
				}

				String filename = itemAt(groupFor(groupPosition), childPosition);
				// The flag passed to UriFile is true only when the string is neither a file string
				// nor a content string.
				boolean isFile = UriFile.isFileString(filename) || UriFile.isContentString(filename);
				UriFile uri = new UriFile(filename, !isFile);
				View element = createItemView(uri);

				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams
					(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

				if (button != null) {
					rlp.addRule(RelativeLayout.LEFT_OF, button.getId());
				}
				element.setLayoutParams(rlp);

				root.addView(element);
			}

			// Alternates rows: even positions hide the custom background view and odd ones show
			// it, e.g. child 0 plain, child 1 shaded; both row layouts are relied on to contain
			// view_customBackground.
			int rowColor = childPosition%2;
			View imgBackground = view.findViewById(R.id.view_customBackground);
			imgBackground.setVisibility(rowColor==0?View.GONE:View.VISIBLE);

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupSize(groupFor(groupPosition));
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupTitle(groupFor(groupPosition));
		}

		@Override
		public int getGroupCount() {
			// Counts only non-empty groups, so the list shows 0, 1 or 2 groups; groupFor relies on
			// this when the succeeded group is empty.
			int groupCount = 0;
			if (succeededCount() > 0) groupCount++;
			if (failedCount() > 0) groupCount++;
			return groupCount;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Returns the group type, so the failed group keeps id 1 even when it is the only
			// visible group, at position 0.
			GroupKey gk =  groupFor(groupPosition);
			return gk.type;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
			TextView textView = null;

			// Fresh group views get 10 pixels of top and bottom padding while keeping their side
			// padding; recycled views are cast straight to TextView and keep the padding they
			// already have.
			if (view == null) {
				view = getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, null);
				if (view instanceof TextView) {
					textView = (TextView) view;
				} else {
					textView = new TextView(SyncResultList.this);
				}

				int padding = 10;
				int left = textView.getPaddingLeft();
				int right = textView.getPaddingRight();
				textView.setPadding(left, padding, right, padding);

			} else {
				textView = (TextView) view;
			}

			int aqua = getResources().getColor(R.color.transfer_completed);
			int red = getResources().getColor(R.color.transfer_failed);
			GroupKey gk = groupFor(groupPosition);
			// Succeeded headers use the transfer_completed color and failed ones transfer_failed;
			// the background is a mostly transparent dark tint.
			textView.setTextColor((gk.type == SYNC_SUCCESS_GROUP) ? aqua : red);
			textView.setText(groupTitle(gk));
			textView.setBackgroundColor(Color.argb(23, 35, 31, 32));
			return textView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		int failedCount() {
			return itemsByGroup.get(SYNC_FAILED_GROUP).size();
		}

		ArrayList<String> failedList() {
			return itemsByGroup.get(SYNC_FAILED_GROUP);
		}

		int succeededCount() {
			return itemsByGroup.get(SYNC_SUCCESS_GROUP).size();
		}

		ArrayList<String> succeededList() {
			return itemsByGroup.get(SYNC_SUCCESS_GROUP);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		void removeFailed(String filename) {
			ArrayList<String> failed = itemsByGroup.get(SYNC_FAILED_GROUP);
			failed.remove(filename);
		}

		/**
		 * Maps a visible position to a group type by shifting positions up one when the succeeded
		 * list is empty, e.g. a lone failed group at position 0 yields type 1, while with both
		 * groups position 0 is type 0 and position 1 is type 1.
		 */
		final GroupKey groupFor(int groupPosition) {
			// Without succeeded items the first visible group is the failed one
			int group = (succeededCount() == 0) ? groupPosition + 1 : groupPosition;
			GroupKey gk = new GroupKey();
			gk.type = group;
			return gk;
		}

		private ResultsAdapter() {
			itemsByGroup = new HashMap<Integer, ArrayList<String>>(2);
			itemsByGroup.put(SYNC_SUCCESS_GROUP, new ArrayList<String>());
			itemsByGroup.put(SYNC_FAILED_GROUP, new ArrayList<String>());
		}

		final SyncResultList getOuter() {
			return SyncResultList.this;
		}
	}

	/**
	 * Uploads in progress keyed by file name; after onCreate it is changed only inside runnables
	 * posted with runOnUiThread.
	 */
	private HashMap<String, FileTransfer> activeUploads;

	/**
	 * Whether the AutoSyncTips screen may still be shown; set true on each create, overridden by
	 * the saved value on recreation and cleared once the tips start.
	 */
	private boolean autoUploadRequested;

	/**
	 * Set when the intent action is the photo upload results action; it switches titles, resync
	 * buttons and how tapped items are opened.
	 */
	private boolean photoMode;

	private static final int SYNC_SUCCESS_GROUP = 0;
	private static final int SYNC_FAILED_GROUP = 1;

	private ServiceRegistry services;
	private ResultsAdapter resultsAdapter;
	/**
	 * Read from the upload_photos_mode extra; it shows the destination folder link and gates the
	 * tips screen.
	 */
	private boolean uploadPhotosMode;

	/**
	 * getServiceLocator is overridable and runs from the constructor, so an override runs
	 * before onCreate and before any subclass field initializers.
	 */
	public SyncResultList() {
		services = getServiceLocator();
	}

	/**
	 * Walks from the last group position down to the first, and must run after the adapter is
	 * filled because it reads the current group count.
	 */
	private void expandAllGroups() {
		final ExpandableListView listView = getExpandableListView();
		int groupCount = resultsAdapter.getGroupCount();
		for (int pos = groupCount - 1; pos >= 0; --pos) {
			listView.expandGroup(pos);
		}

		//Hack for SDK 10(gingerbread) & mdpi display devices
		if (AndroidApp.getSdkVersion() == 10) {
			// The Runnable is run directly, not posted, so the density check happens synchronously
			// on the calling thread.
			new Runnable() {

				@Override
				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
						listView.setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));
					}
				}

			}.run();
		}
	}

	private boolean isNullOrEmpty(Collection<?> list) {
		return ( list == null || list.isEmpty() );
	}

	/**
	 * Reads the mode flags and result lists from the current intent and resets the adapter from
	 * them; photo mode and sync mode each make their own session calls and set their own title.
	 */
	private void loadIntentState() {
		Intent intent = getIntent();

		photoMode = "com.sugarsync.sugarsync.SHOW_PHOTO_UPLOAD_RESULTS"
			.equals(intent.getAction());
		uploadPhotosMode = intent.getBooleanExtra("com.sugarsync.sugarsync.intentparams.upload_photos_mode", false);


		TextView tv = (TextView) findViewById(R.id.text_title);

		if (photoMode) {
			services.getSession().showUploadResults(
				false, 0, null, null);
			services.getSession().showUploadResults(
				false, 1, null, null);
			tv.setText(R.string.SyncResultList_photoTitle);
		} else {
			services.getSession().showSyncResults(
				false, null, null);
			services.getSession().setSyncState(
				1);
			tv.setText(R.string.SyncResultList_syncTitle);
		}

		View v = findViewById(R.id.mobile_photos_link);
		if( uploadPhotosMode ) {
			v.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.text_destFolderName)).setText(
					SystemPreferencesFragment.getBackupDestinationName());
		} else
			v.setVisibility(View.GONE);

		ArrayList<String> succeeded = intent.getStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list");
		ArrayList<String> failed = intent.getStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list");

		// Finishes only when both the intent lists and the adapter are empty; if the adapter
		// already holds items the method carries on, clearing the adapter and refilling it from
		// whatever the intent has.
		if (isNullOrEmpty(succeeded) && resultsAdapter.succeededCount() == 0
				&& isNullOrEmpty(failed) && resultsAdapter.failedCount() == 0) {
				Logger.getInstance().info("No sync results. SyncResultList activity exits.");
			finish();
			return;
		}

		resultsAdapter.clearLists();
		// Missing lists become empty ones so the addAll loops can iterate them.
		succeeded = (succeeded == null) ? new ArrayList<String>() : succeeded;
		resultsAdapter.addAllSucceeded(succeeded);
		failed = (failed == null) ? new ArrayList<String>() : failed;
		resultsAdapter.addAllFailed(failed);

		resultsAdapter.notifyDataSetChanged();
		expandAllGroups();
	}

	private void restoreState(Bundle inState) {
		if (inState == null) return;
		// The current value is passed as the default, so it is kept when the bundle lacks the key.
		autoUploadRequested = inState.getBoolean(AUTO_UPLOAD_REQUESTED,
			autoUploadRequested);
	}

	/**
	 * Starts an upload for the failed entry with this activity as observer, so its transfer
	 * callbacks fill activeUploads and redraw the row.
	 */
	private void resyncItem(String filename) {

		String fullPath = filename;

		PhotoUploadHandler request = new PhotoUploadHandler(fullPath);
		request.setObserver(this);
		request.syncPending();
	}

	/**
	 * Shows the AutoSyncTips screen once for photo upload results.
	 */
	private void showAutoSyncTips() {
		// Needs all three flags; clearing autoUploadRequested afterwards, and saving it in
		// onSaveInstanceState, keeps a recreated activity from showing the tips again.
		if (photoMode && uploadPhotosMode && autoUploadRequested) {
			Intent intent = new Intent(this, AutoSyncTips.class);
			intent.putExtra("com.sugarsync.sugarsync.intentparams.autosync_tips_mode", 1);
			startActivity(intent);

			autoUploadRequested = false;
		}
	}

	/**
	 * Opens MainActivity with the show_navigation extra, then closes this screen.
	 */
	private void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 1);
		startActivity(intent);
		finish();
	}

	/**
	 * Reattaches this activity as observer of each retained upload; every entry must be a
	 * UriUploadRequest, or the cast throws.
	 */
	private void registerResultListeners() {
		Collection<FileTransfer> coll = activeUploads.values();
		Iterator<FileTransfer> iter = coll.iterator();
		while (iter.hasNext()) {
			FileTransfer task = iter.next();
			UriUploadRequest request = (UriUploadRequest) task;
			request.getListener().setObserver(this);
		}
	}

	private static final String AUTO_UPLOAD_REQUESTED = "request_auto_upload";

	/**
	 * Moves the cancelled file from failed to succeeded and drops it from activeUploads, then
	 * writes both lists back into the activity's intent so getIntent() reflects the new split.
	 */
	@Override
	public void onTransferCancelled(FileTransfer transfer) {
		final String fileName = transfer.getFileName();
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				activeUploads.remove(fileName);
				resultsAdapter.removeFailed(fileName);
				resultsAdapter.addSucceeded(fileName);
				Intent intent = new Intent(getIntent());
				intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_success_list",
						resultsAdapter.succeededList());
				intent.putStringArrayListExtra("com.sugarsync.sugarsync.intentparams.sync_fail_list",
						resultsAdapter.failedList());
				setIntent(intent);
				resultsAdapter.notifyDataSetChanged();
				expandAllGroups();
			}
		};

		// Posts the change so activeUploads and the adapter are only changed on the UI thread,
		// whatever thread delivers the callback.
		runOnUiThread(runnable);
	}

	@Override
	public void onTransferAdded(FileTransfer transfer) {
		final FileTransfer task = transfer;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Keyed by file name, so a second transfer with the same name replaces the first.
				activeUploads.put(task.getFileName(), task);
				resultsAdapter.notifyDataSetChanged();
			}
		};

		runOnUiThread(runnable);
	}

	@Override
	public void onTransferRemoved(FileTransfer transfer) {
		final FileTransfer task = transfer;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				activeUploads.remove(task.getFileName());
				resultsAdapter.notifyDataSetChanged();
			}
		};

		runOnUiThread(runnable);
	}

	/**
	 * Hook called from the constructor; the default returns the shared registry instance.
	 */
	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent,
			View v, int groupPosition, int childPosition, long id) {
		// Taps on failed rows fall through to return false.
		if (resultsAdapter.isOpenable(resultsAdapter.groupFor(groupPosition), childPosition)) {

			String filePath = (String) getExpandableListAdapter().getChild(groupPosition, childPosition);
			File f= null;
            String fileName = null;
			// In photo mode the stored string is treated as a local file path and resolved through
			// ContentItem to a URI; otherwise the string is used as the URI itself and UriFile
			// only supplies the name for the MIME lookup.
			if(photoMode) {
				f = new File(filePath);
	            fileName = f.getName();
	            ContentItem contentItem = new ContentItem(f, 0L, 0);
	            contentItem.resolveUri();
	            filePath = contentItem.getUri();
			} else {
				UriFile uri = new UriFile(filePath, false);
				fileName = uri.getName();
			}

            // When resolution yields no URI nothing is launched, but the click is still reported
            // as handled.
            if (filePath != null) {
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	String mimeType = MimeTypeResolver.getInstance().getString(fileName);
            	if (mimeType == null) {
            		mimeType = "*/*";
            	}
            	intent.setDataAndType(Uri.parse(filePath),mimeType);
            	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            	PackageManager packageManager = getPackageManager();
            	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            	// With no matching default handler, a chooser is shown instead of launching
            	// directly.
            	if (list.isEmpty()) {
            		intent = Intent.createChooser(intent, null);
            	}
            	startActivity(intent);
            }
            return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: activeUploads must exist before listeners are reattached, the adapter
		// before loadIntentState fills it, and restoreState runs after autoUploadRequested is set
		// true so that a saved value overrides it.
		super.onCreate(savedInstanceState);

		autoUploadRequested = true;

		setContentView(R.layout.autosyncresult);

		// Gets the upload map handed over by onRetainNonConfigurationInstance after a
		// configuration change; it is null on a fresh start.
		activeUploads = (HashMap<String, FileTransfer>) getLastNonConfigurationInstance();
		if (activeUploads == null) {
			activeUploads = new HashMap<String, FileTransfer>();
		}

		registerResultListeners();

		resultsAdapter = new ResultsAdapter();
		setListAdapter(resultsAdapter);

		restoreState(savedInstanceState);

		final View buttonView = findViewById(R.id.button_view);
		buttonView.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openMainActivity();
			}
		});

		final View buttonDone = findViewById(R.id.button_navigation);
		buttonDone.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadIntentState();

		// Runs even if loadIntentState has already finished the activity.
		showAutoSyncTips();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so loadIntentState reads the new results.
		setIntent(intent);
		loadIntentState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sent on every resume, not just the first.
		ServiceLauncher.sendCommand(this, "com.sugarsync.sugarsync.service.HANDLE_SYNC_RESULTS_SHOWN");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		 //Unregister listeners for active uploads
		Collection<FileTransfer> coll = activeUploads.values();
		Iterator<FileTransfer> iter = coll.iterator();
		while (iter.hasNext()) {
			FileTransfer task = iter.next();
			UriUploadRequest request = (UriUploadRequest) task;
			request.getListener().setObserver(null);
		}
		// The same map becomes the next instance's activeUploads through
		// getLastNonConfigurationInstance in onCreate.
		return activeUploads;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Persists whether the tips may still be shown, read back by restoreState.
		outState.putBoolean(AUTO_UPLOAD_REQUESTED, autoUploadRequested);
	}

	@Override
	public void onTransferChanged(SyncState status) {}

	@Override
	public void onTransferUpdated(FileTransfer transfer) {
		final FileTransfer task = transfer;

		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Updates replace the stored transfer under its file name, so the row binds the
				// latest object on its next redraw.
				activeUploads.put(task.getFileName(), task);
				resultsAdapter.notifyDataSetChanged();
			}
		};

		runOnUiThread(runnable);
	}

}
