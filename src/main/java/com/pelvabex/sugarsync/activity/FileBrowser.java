/*
 * Shows a browsable list of local storage folders in either upload or sync mode, chosen from an
 * intent extra. A stack of FolderEntry levels tracks where the user is. refreshListing reads the
 * top entry, points a FileObserver at it, lists, filters and sorts its children into the adapter,
 * and updates the title, up arrow and bottom actions. Row taps open folders by pushing a level, or
 * act on files. Long presses start multi-select, and quick-action menus built by loadChildren are
 * dispatched through buildActionFor and performAction. The stack survives re-creation: the
 * retained fragment copies it in onDetach and restoreState reads it back.
 */
package com.pelvabex.sugarsync.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.DatabaseException;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.StoragePaths;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.sync.SyncUtil;
import com.pelvabex.sugarsync.MenuItem2;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.ShortcutsDatabase;
import com.pelvabex.sugarsync.SyncErrorManager;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.HandlerFactory.ActionHandler;
import com.pelvabex.sugarsync.handlers.MultiSelect;
import com.pelvabex.sugarsync.handlers.UploadSelectionHandler;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.ImageUtil;
import app.config.AppSession;
import app.config.records.ChangeEvent;
import app.config.records.FolderItem;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.SyncRegistry;
import app.storage.uri.UriFile;
import app.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Serves as the refresh target, the sync-error listener, the quick-action menu source and the
 * bottom-menu handler, so most of its public methods are callbacks from those collaborators.
 */
public class FileBrowser extends BaseActivity implements Refreshable, SyncErrorManager.ErrorListener, MenuItem2.MenuCallbacks, BottomMenu.BottomMenuHandler
{
	/**
	 * restoreState finds the retained fragment by this tag, so changing it between creations would
	 * lose the folder stack on re-creation.
	 */
	private static final String FRAG_TAG = "work";

	/**
	 * Watches one directory for create, modify, delete, move and attribute events, and turns a
	 * burst of them into a single listing reload on the UI thread.
	 */
	private class FolderWatcher extends FileObserver
	{
		private boolean busy = false;

		FolderWatcher(String path)
		{
			super(path, CREATE | MODIFY | DELETE | MOVED_FROM | MOVED_TO | ATTRIB);
		}

		@Override
		public synchronized void onEvent(int event, final String path)
		{
			// While a posted reload is pending, further events are dropped, because that reload
			// rereads the whole folder anyway. Both onEvent and the runnable lock the watcher, so
			// the observer thread and the UI thread see the flag consistently.
			if (!busy)
			{
				busy = true;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized (FolderWatcher.this)
						{
							// A null event path skips the reload, but the flag is still cleared
							// and the popup dismissed.
							if (path != null)
								refreshListing();
							// Clearing the flag inside the lock lets the next event post a new
							// reload.
							busy = false;
							selectionController.dismissPopup();
						}
					}
				});
			}
		}
	}

	/**
	 * Menu item bound to one File. Its id picks the title, icon, flags and help keys; ids with no
	 * case here, such as OPTION_MENU_IMPORT, keep the defaults of MenuItem2.
	 */
	private static class FileAction extends MenuItem2
	{
		private File file;

		FileAction(int id, File file)
		{
			this.id = id;
			this.file = file;
			switch (id)
			{
				case OPTION_MENU_SYNC:
					flags = 3;
					overrideTitleRes = R.string.menu_small_sync;
					titleRes = R.string.menu_sync_to_sugarsync;

					iconRes = R.drawable.option_sync_white;
					url = "MultiSelectSync";
					helpUrl="QuickActionsSync";
					break;
				case OPTION_MENU_RESYNC:
					// Resync is rewritten to the sync id, so onSelect and performAction dispatch
					// it exactly as sync; only the titles differ.
					this.id = OPTION_MENU_SYNC;
					flags = 3;
					overrideTitleRes = R.string.menu_small_resync;
					titleRes = R.string.menu_resync_with_sugarsync;
					iconRes = R.drawable.option_sync_white;
					break;
				case OPTION_MENU_DELETE:
					flags = 1;
					titleRes = R.string.menu_delete;
					iconRes = R.drawable.option_delete_white;
					url = "MultiSelectDelete";
					helpUrl="QuickActionsDelete";
					break;
				case OPTION_MENU_RENAME:
					flags = 2;
					iconRes = R.drawable.option_copy;
					titleRes = R.string.menu_rename;
					break;
				case OPTION_MENU_COPY:
					flags = 1;
					titleRes = R.string.menu_copy;
					iconRes = R.drawable.option_copy;
					url = "MultiSelectCopy";
					helpUrl="QuickActionsCopy";
					break;
				case OPTION_MENU_UNSYNC:
					flags = 2;
					titleRes = R.string.menu_unsync_folder;
					iconRes = R.drawable.option_unsync;
					overrideTitleRes = R.string.menu_small_unsync;
					break;
				case OPTION_MENU_EXPORT:
					iconRes = R.drawable.option_bt_upload;
					break;
				case OPTION_MENU_OPEN:
					titleRes = R.string.menu_open;
					break;
				case OPTION_MENU_SHORTCUT:
					flags = 2;
					titleRes = R.string.menu_shortcut;
					iconRes = R.drawable.ic_shortcut;
					overrideTitleRes = R.string.menu_small_shortcut;
					helpUrl="QuickActionsShortcut";
					break;
			}

		}

		public File getFile()
		{
			return file;
		}
	}

	/**
	 * File whose getName returns a supplied label, such as a mount label, while the path stays the
	 * real mount path; a null label falls back to the file name.
	 */
	static class DisplayNameFile extends File
	{
		private String displayName;

		DisplayNameFile(String display, String path)
		{
			super(path);
			this.displayName = display;
		}

		@Override
		public String getName()
		{
			String o = displayName;
			return o != null ? o : super.getName();
		}
	}

	/**
	 * One level of the navigation stack: the directory, an optional display label, the virtual
	 * flag for the mounts list, and the scroll position saved on leaving the level, where -1 means
	 * none.
	 */
	static class FolderEntry
	{
		private String label = null;
		private boolean virtual = false;
		private File dir;
		private int scrollPosition;

		FolderEntry(File dir, int scrollPosition)
		{
			this.dir = dir;
			this.scrollPosition = scrollPosition;
		}

		public String getDisplayName()
		{
			return label != null ? label : dir.getName();
		}

		boolean isVirtual()
		{
			return virtual;
		}

		/**
		 * A virtual entry ignores both the filter and dir, and yields one DisplayNameFile per
		 * mount in MountInspector order; with two mounts that is two children, each named by its
		 * label.
		 */
		public File[] listFiles(FileFilter filter)
		{
			if (virtual)
			{
				MountInspector mi = MountInspector.getInstance();
				int count = mi.getCount();
				File[] children = new File[count];
				for (int i = 0; i < count; i++)
					children[i] = new DisplayNameFile(mi.getLabel(i), mi.getMountPath(i));
				return children;
			}

			// File.listFiles returns null for an unreadable directory; refreshListing treats null
			// as "nothing to show".
			return dir.listFiles(filter);
		}

		public void setDisplayName(String label)
		{
			this.label = label;
		}

		void markVirtual()
		{
			virtual = true;
		}
	}

	// Holds the folder stack while the activity is re-created.
	public static class RetainedStateFragment extends androidx.fragment.app.Fragment
	{
		private Vector<FolderEntry> folderStack;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Keeps this instance, and with it folderStack, across configuration changes.
			setRetainInstance(true);
		}

		@Override
		public void onDetach()
		{
			// Copies the outgoing activity's stack into the fragment so the next activity's
			// restoreState can take it, and drops the outgoing activity as a sync-error listener.
			FileBrowser activity = (FileBrowser) getActivity();
			SyncErrorManager.getInstance().removeListener(activity);
			folderStack = activity.folderStack;
			super.onDetach();
		}
	}

	private ArrayAdapter<File> adapter;
	private MultiSelect selectionController;
	private BottomMenu actionPanel;
	private View.OnClickListener buttonClickListener;
	private TextView titleStrip;
	private View upArrow;
	/**
	 * Watches currentDir. refreshListing replaces it for each folder shown, and onPause stops it
	 * and sets it to null.
	 */
	private FileObserver observer;
	private ListView listView;

	/**
	 * The last element is the folder shown. With a size of 1 the user is at the root, where going
	 * up finishes the activity.
	 */
	private Vector<FolderEntry> folderStack = null;
	private File currentDir = null;
	/**
	 * True while the mounts list is shown; it hides the row buttons and disables the folder and
	 * select bottom actions.
	 */
	private boolean virtualRoot;
	/**
	 * These ids are shared by FileAction, buildActionFor and performAction, so a new option must
	 * be added consistently in all three.
	 */
	private static final int OPTION_MENU_SYNC = 205;
	private static final int OPTION_MENU_COPY = 203;
	private static final int OPTION_MENU_OPEN = 201;
	private static final int OPTION_MENU_DELETE = 208;
	private static final int OPTION_MENU_RESYNC = 206;
	private static final int OPTION_MENU_RENAME = 204;
	private static final int OPTION_MENU_UNSYNC = 207;

	private static final int OPTION_MENU_EXPORT = 210;
	private static final int OPTION_MENU_IMPORT = 1000;
	private static final int OPTION_MENU_SHORTCUT = 209;

	// Bottom menu options
	private static final int OPTION_FOLDER_ACTION = 300;
	private static final int OPTION_SELECT = 302;

	/**
	 * workMode holds one of these, read from the intent in init, with upload as the default.
	 */
	private static final int MODE_UPLOAD = 1;
	private static final int MODE_SYNC = 2;

	private int workMode;
	/**
	 * Created only in upload mode; the import handler and the export action read it.
	 */
	private UploadSelectionHandler uploader;

	/**
	 * Retrieves a unique key for this specific class.
	 */
	@Override
	protected String getSessionKey()
	{
		return "LocalFileSystem";
	}

	/**
	 * Maps an option id to a configured ActionHandler. It returns null for the options handled
	 * inline (open, shortcut, export) and for unknown ids, and performAction relies on that null
	 * to fall through to its own switch.
	 */
	private ActionHandler buildActionFor(int action)
	{
		switch (action)
		{
			case OPTION_MENU_SYNC:
				ActionHandler ah = HandlerFactory.createHandler(this, 60);
				// In sync mode the handler gets a check_existing parameter and a success callback
				// that closes this browser and shows tab 1 of the main screen.
				if (workMode == MODE_SYNC)
				{
					ah.setParameter("check_existing", null);
					ah.setParameter("success_callback", new Runnable()
					{
						@Override
						public void run()
						{
							finish();
							SessionState.getInstance().getMainScreen().showTab(1);
						}
					});
				}

				return ah;
			case OPTION_MENU_DELETE:
				ah = HandlerFactory.createHandler(this, 50);
				// Tells the delete handler whether the current folder's path ends with the app
				// folder name.
				ah.setParameter("top_dir", currentDir.getPath().endsWith(StoragePaths.APP_DIR_NAME) ? Boolean.TRUE : Boolean.FALSE);
				return ah;
			case OPTION_MENU_COPY:
				return HandlerFactory.createHandler(this, 90);
			case OPTION_MENU_RENAME:
				return HandlerFactory.createHandler(this, 100);
			case OPTION_MENU_RESYNC:
				ah = HandlerFactory.createHandler(this, 60);
				if (workMode == MODE_SYNC)
				{
					ah.setParameter("check_existing", null);
					ah.setParameter("success_callback", new Runnable()
					{
						@Override
						public void run()
						{
							finish();
							SessionState.getInstance().getMainScreen().showTab(1);
						}
					});
				}

				return ah;
			case OPTION_MENU_UNSYNC:
				ah = HandlerFactory.createHandler(this, 110);
				// After an unsync, redraws the visible rows so their sync markers update.
				ah.setParameter("listener", new Runnable()
				{
					@Override
					public void run()
					{
						listView.invalidateViews();
					}
				});
				return ah;
			case OPTION_MENU_IMPORT:
				ah = HandlerFactory.createHandler(this, 290);
				// Import uploads into the uploader's destination folder; on success it logs an
				// event and closes the browser.
				ah.setParameter("parent", uploader.getDestFolder());
				ah.setParameter("success_callback", new Runnable()
				{
					@Override
					public void run()
					{
						Analytics.logEvent("UploadFilesandFolders");
						finish();
					}
				});
				return ah;
			default:
				return null;
		}
	}

	private FileFilter visibleFilesFilter()
	{
		return new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				return !file.isHidden() && !file.getName().equals(StoragePaths.APP_DIR_NAME);
			}
		};
	}

	/**
	 * Looks up the offline record for a file; folder paths get a trailing slash to match how they
	 * are stored. A database error is logged and yields null, which callers treat as not synced.
	 */
	private ChangeEvent findSavedData(File file)
	{
		ChangeEvent dbItem = null;
		try
		{
			OfflineDatabase odb = OfflineDatabase.getInstance();

			// Find a corresponding data in the database
			// Folder paths have to have trailing slash
			String filepath = file.getAbsolutePath() + (file.isDirectory() ? "/" : "");
			// If the direct lookup fails, a path under /mnt is retried without that prefix, e.g.
			// "/mnt/sdcard/Music/" becomes "/sdcard/Music/".
			if ((dbItem = odb.getRecordByPath(filepath)) == null)
			{
				// This could be a special mount point.
				if (filepath.startsWith("/mnt"))
					dbItem = odb.getRecordByPath(filepath.substring(4));
			}
		}
		catch (DatabaseException ex)
		{
			Logger.getInstance().debug("Failed to retrieve saved data for file: " + file, ex);
		}
		return dbItem;

	}

	/**
	 * Binds one row. A convertView is reused only when it is a ViewGroup containing the file
	 * element layout; otherwise the row is inflated. The branches, in order, cover disabled files,
	 * the mounts list, multi-select, and normal mode, where the main button's text depends on
	 * workMode.
	 */
	private View bindElementView(int position, View convertView, ViewGroup parent)
	{
		File file = adapter.getItem(position);
		ViewGroup view;
		if (convertView instanceof ViewGroup && convertView.findViewById(R.id.file_browser_element) != null)
		{
			view = (ViewGroup) convertView;
		}
		else
		{
			LayoutInflater inflater = getLayoutInflater();
			view = (ViewGroup) inflater.inflate(R.layout.file_browser_element, parent, false);
		}

		ChangeEvent dbItem = findSavedData(file);
		boolean insync = dbItem != null; // folder in sync
		((ImageView) view.findViewById(R.id.icon_main)).setImageResource(dbItem == null ? ImageUtil.getFileIcon(file) : ImageUtil.getItemIcon(dbItem));
		ImageUtil.setSyncIcons(view.findViewById(R.id.group_left), 0, insync ? 2 : 1);
		ImageView upload = (ImageView) view.findViewById(R.id.image_upload);

		TextView bt = (TextView) view.findViewById(R.id.button_main);
		View inSync = view.findViewById(R.id.text_synced);

		// In sync mode isEnabled is false for every file, so file rows lose the upload toggle, the
		// main button and the synced marker. Disabled folders still fall through to the later
		// branches.
		if (!adapter.isEnabled(position) && !file.isDirectory())
		{
			upload.setVisibility(View.GONE);
			bt.setVisibility(View.GONE);
			inSync.setVisibility(View.GONE);
		}
		else if (virtualRoot)
		{
			// Mount rows only navigate, so both action controls are hidden.
			upload.setVisibility(View.GONE);
			view.findViewById(R.id.button_main).setVisibility(View.GONE);
		}
		else
		{
			boolean selectable = isSelectable(file, dbItem);
			// In multi-select, a row is made selectable by binding its upload image to the
			// controller under its path. The app folder, and already-synced entries in sync mode,
			// get no toggle.
			if (selectionController.isMultiSelect())
			{
				if (file.getName().equalsIgnoreCase(StoragePaths.APP_DIR_NAME))
				{
					upload.setVisibility(View.GONE);
					bt.setVisibility(View.GONE);
				}
				// Already synced folders don't show the upload option.
				else if (workMode == MODE_SYNC && !selectable)
				{
					bt.setVisibility(View.GONE);
					upload.setVisibility(View.GONE);
					inSync.setVisibility(dbItem != null ? View.VISIBLE : View.GONE);
				}
				else
				{
					upload.setVisibility(View.VISIBLE);
					bt.setVisibility(View.GONE);
					inSync.setVisibility(View.GONE);
					selectionController.bindItem(upload, file.getPath());
				}
			}
			else
			{
				upload.setVisibility(View.GONE);
				bt.setVisibility(View.VISIBLE);

				switch (workMode)
				{
					case MODE_UPLOAD:
						bt.setText(R.string.menu_small_upload);
						if (file.getName().equalsIgnoreCase(StoragePaths.APP_DIR_NAME))
						{
							bt.setVisibility(View.GONE);
						}
						break;
					case MODE_SYNC:
						if (selectable)
						{
							inSync.setVisibility(View.GONE);
							bt.setVisibility(View.VISIBLE);
							bt.setText(R.string.option_add);
						}
						else
						{
							bt.setVisibility(View.GONE);
							inSync.setVisibility(dbItem != null ? View.VISIBLE : View.GONE);
						}
						break;
				}

				bt.setOnClickListener(buttonClickListener);
				bt.setTag(file);
			}
		}
		if (file.isDirectory())
			ImageUtil.bindWithTag(view, file.getName(), null);
		else
			ImageUtil.bindFileDetails(view, file.getName(), file.lastModified(), file.length(), !adapter.isEnabled(position));

		// Alternate rows show the custom background: position 0 is plain, 1 shaded, 2 plain, and
		// so on.
		view.findViewById(R.id.view_customBackground).setVisibility(position % 2 == 1 ? View.VISIBLE : View.GONE);

		return view;
	}

	/**
	 * Decides whether Rename is offered. A recorded item needs an initialized cache, the parent
	 * folder's record must have no active transfer, and a folder item must itself have none;
	 * non-folder items pass once the parent check does.
	 */
	private static boolean canUpload(File path, ChangeEvent item)
	{
		SessionState ss = SessionState.getInstance();
		if (item != null && !ss.isCacheInitialized())
			return false;

		// check if parent dir is in transfer
		SyncRegistry sr = SyncRegistry.getInstance();
		// A database error while checking the parent is printed and ignored, so the decision rests
		// on the remaining checks.
		try
		{
			FolderItem parent = (FolderItem) OfflineDatabase.getInstance().getRecordByPath(path.getParentFile().getAbsolutePath() + "/");

			if (parent != null && sr.findTransferByItem(parent) != null)
				return false;
		}
		catch (DatabaseException e)
		{
			e.printStackTrace();
		}

		// a folder must not be in transfer
		return !(item instanceof FolderItem) ? true : sr.findTransferByItem(item) == null;
	}

	/**
	 * Used both to enable rows in sync mode and to choose the Add button or the synced marker.
	 */
	private boolean isSelectable(final File file, final ChangeEvent item)
	{
		boolean isSelectable;
		// To specify that a file is selectable, the following rules apply:
		// 1. The file cannot be selectable if it has been already added to Sugar Sync (item != null).
		// 2. The special storage folder is not selectable.
		if (item != null ||
			file.getName().equalsIgnoreCase(StoragePaths.APP_DIR_NAME) ||
			file.getAbsolutePath().equalsIgnoreCase(StoragePaths.APP_DIR_PATH))
			isSelectable = false;
		else
			isSelectable = true;
		return isSelectable;
	}

	/**
	 * The up arrow passes false and the back key passes true. With true, leaving multi-select
	 * consumes the press; with false, the same press also goes up one level.
	 */
	private void navigateUp(boolean supportSingleSelection)
	{
		if (selectionController.isMultiSelect())
		{
			selectionController.setMultiSelect(false, null);
			if (supportSingleSelection)
				return;
		}

		// At the root the activity unregisters from sync errors and finishes instead of popping.
		if (folderStack.size() > 1)
		{
			folderStack.removeElementAt(folderStack.size() - 1);
			refreshListing();
		}
		else
		{
			unregisterListener();
			finish();
		}
	}

	/**
	 * Runs the folder handler on the folder currently shown.
	 */
	private void startFolderAction()
	{
		ActionHandler ah = HandlerFactory.createHandler(this, 180);
		ah.addItem(folderStack.lastElement().dir);
		ah.start();
	}

	/**
	 * Prompts only when the offline database reports that no user has logged in; "yes" opens
	 * Signup, and "no" just dismisses.
	 */
	private void requireSignup()
	{
		OfflineDatabase odb = OfflineDatabase.getInstance();
		if (!odb.wasUserLoggedIn())
		{
			MiscUtil.showYesNo(this, getString(R.string.FileBrowser_signup), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					Intent intent = new Intent(FileBrowser.this, Signup.class);
					startActivity(intent);
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

		}
	}

	private void unregisterListener()
	{
		SyncErrorManager.getInstance().removeListener(this);
	}

	private void createClickListener()
	{
		buttonClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The File comes from the tag set in bindElementView, so only row buttons bound
				// there can reach this listener.
				File file = (File) v.getTag();
				switch (v.getId())
				{
					case R.id.button_main:
						switch (workMode)
						{
							case MODE_UPLOAD:
								performAction(OPTION_MENU_EXPORT, file);
								break;
							case MODE_SYNC:
								performAction(OPTION_MENU_SYNC, file);
								break;
						}
						break;
				}
			}
		};
	}

	/**
	 * Accepts a menu URL only when it names an existing local path.
	 */
	@Override
	public boolean handleUrl(String url)
	{
		File file = new File(url);
		return file.exists();
	}

	/**
	 * The id may already be the rewritten sync id for a resync item.
	 */
	@Override
	public void onSelect(MenuItem2 item)
	{
		FileAction fitem = (FileAction) item;
		performAction(fitem.getId(), fitem.getFile());
	}

	/**
	 * Builds the quick-action list for one path. Upload mode offers only Import. Otherwise Open
	 * comes first, then conditional items. For example, an unrecorded folder that is not the app
	 * folder gets Open and Sync, Rename if canUpload allows it, Delete, and Shortcut if none
	 * exists yet; it gets no Copy because it is a directory.
	 */
	@Override
	public ArrayList<MenuItem2> loadChildren(String itemId)
	{
		File file = new File(itemId);
		ArrayList<MenuItem2> rv = new ArrayList<MenuItem2>();
		if (workMode == MODE_UPLOAD)
		{
			rv.add(new FileAction(OPTION_MENU_IMPORT, file));
			return rv;
		}

		rv.add(new FileAction(OPTION_MENU_OPEN, file));
		try
		{
			OfflineDatabase odb = OfflineDatabase.getInstance();

			// Find a corresponding data in the database
			String filepath = file.getAbsolutePath();
			// Unlike findSavedData, this lookup adds no trailing slash for folders.
			ChangeEvent itemInfo = odb.getRecordByPath(filepath);

			// This could be a special mount point.
			if (itemInfo == null && filepath.startsWith("/mnt"))
				itemInfo = odb.getRecordByPath(filepath.substring(4));

			// A null parent id means the parent has no record; only then can Unsync be offered, so
			// unsync applies to top-level synced folders.
			String parentdsid = odb.getDsidByFilePath(new UriFile(file.getParent(), true).toString());

			// Sync-type items are considered for recorded, in-sync entries outside sync mode, or
			// for any unrecorded directory.
			if ((workMode != MODE_SYNC && itemInfo != null && SyncUtil.isInSync(itemInfo)) ||
				(itemInfo == null && file.isDirectory()))
			{
				boolean inTransfer = itemInfo != null && SyncRegistry.getInstance().findTransferByItem(itemInfo) != null;
				if (!inTransfer && !file.getName().equalsIgnoreCase(StoragePaths.APP_DIR_NAME) && !file.getAbsolutePath().equalsIgnoreCase(StoragePaths.APP_DIR_PATH))
				{
					if (itemInfo == null)
					{
						FileAction action = new FileAction(OPTION_MENU_SYNC, file);
						rv.add(action);
					}
					else
					{
						rv.add(new FileAction(OPTION_MENU_RESYNC, file));
					}
				}

				if (parentdsid == null && itemInfo != null && !SyncUtil.isMissingFromDb(itemInfo) &&
					SyncRegistry.getInstance().findTransferByItem(itemInfo) == null)
					rv.add(new FileAction(OPTION_MENU_UNSYNC, file));
			}

			if (!file.isDirectory())
				rv.add(new FileAction(OPTION_MENU_COPY, file));

			// Rename is gated by canUpload, which also checks transfers on the parent folder.
			if (canUpload(file, itemInfo))
				rv.add(new FileAction(OPTION_MENU_RENAME, file));

			// Delete is offered for unrecorded entries, and for recorded ones only once the cache
			// is initialized.
			if (itemInfo == null || SessionState.getInstance().isCacheInitialized())
				rv.add(new FileAction(OPTION_MENU_DELETE, file));

			// Shortcut is hidden when one already exists for the file.
			if (!ShortcutsDatabase.getInstance().hasShortcutForFile(file))
				rv.add(new FileAction(OPTION_MENU_SHORTCUT, file));
		}
		catch (DatabaseException ex)
		{
			Logger.getInstance().debug("Failed to retrieve saved data for file: " + file, ex);
		}
		// On a database error the list built so far is returned, which holds at least Open.
		return rv;
	}

	/**
	 * A non-null handler gets the file and is started; otherwise open, shortcut and export are
	 * handled directly, and other ids do nothing.
	 */
	public void performAction(int action, File file)
	{
		ActionHandler ah = buildActionFor(action);
		if (ah != null)
		{
			ah.addItem(file);
			ah.start();
			return;
		}

		switch (action)
		{
			case OPTION_MENU_OPEN:
				openEntry(file);
				break;
			case OPTION_MENU_SHORTCUT:
				ShortcutsDatabase.getInstance().addShortcut(file, this);
				// Redraws rows so a later menu reflects the new shortcut.
				listView.invalidateViews();
				break;
			case OPTION_MENU_EXPORT:
				uploader.applySelection(file.getAbsolutePath());
				break;
		}
	}

	/**
	 * Must run before the adapter is set up and before restoreState, because refreshListing uses
	 * listView, upArrow, actionPanel and selectionController. The up arrow starts hidden and
	 * becomes visible once the stack is deeper than one level.
	 */
	private void initViews()
	{
		setContentView(R.layout.filebrowser);

		TextView titleView = (TextView)findViewById(R.id.text_title);
		switch (workMode)
		{
			case MODE_UPLOAD:
				titleView.setText(R.string.menu_upload_to_sugarsync);
				break;
			case MODE_SYNC:
				titleView.setText(R.string.menu_sync_to_sugarsync);
				break;
		}

		listView = (ListView) findViewById(R.id.ListView01);
		upArrow = findViewById(R.id.UpArrow);
		upArrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				navigateUp(false);
			}
		});
		upArrow.setVisibility(View.INVISIBLE);

		titleStrip = (TextView) findViewById(R.id.titlestrip);

		findViewById(R.id.button_info).setVisibility(View.INVISIBLE);

		this.actionPanel = new BottomMenu(this);
		this.actionPanel.setHandler(this);
		addSelectOption();

		final ArrayList<MenuItem2> items = new ArrayList<MenuItem2>();
		// The multi-select bar offers only Sync. Its null file is never used, because selections
		// go through onPermissions with their URLs.
		items.add(new FileAction(OPTION_MENU_SYNC, null));
		selectionController = new MultiSelect(this, this, items, 0);
		selectionController.attachHost(actionPanel);
	}

	private void addSelectOption()
	{
		actionPanel.addAction(OPTION_SELECT, R.string.option_select, R.drawable.option_bt_select);
	}

	/**
	 * The order matters. workMode is read first because initViews and the adapter depend on it,
	 * mounts are refreshed before restoreState may list them, and the adapter exists before
	 * restoreState calls refreshListing.
	 */
	private void init(Bundle savedState)
	{
		setLoading(false);

		Intent intent = getIntent();
		workMode = intent.getIntExtra("com.sugarsync.sugarsync.intentparams.work_mode", MODE_UPLOAD);

		// Perform the mount information refresh
		MountInspector.getInstanceRefreshed(true);

		createClickListener();
		initViews();

		adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return bindElementView(position, convertView, parent);
			}

			@Override
			public boolean isEnabled(int position)
			{
				// In sync mode, only selectable directories are enabled; files and already-synced
				// folders are disabled. Each call queries the offline database.
				if (workMode == MODE_SYNC)
				{
					File file = getItem(position);
					if (file != null && file.isDirectory())
					{
						ChangeEvent dbItem = findSavedData(file);
						return isSelectable(file, dbItem);
					}
					return false;
				}
				return true;
			}
		};

		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Taps go through openEntry, which lets multi-select claim them first.
				openEntry(adapter.getItem(position));
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// A long press starts selection with the pressed path and consumes the event.
				File file = adapter.getItem(position);
				if (file != null)
					selectionController.start(actionPanel, file.getPath());
				return true;
			}
		});

		restoreState();

		requireSignup();

		SyncErrorManager.getInstance().addListener(this);

		if (workMode == MODE_UPLOAD)
		{
			uploader = new UploadSelectionHandler(this);
			uploader.setPath(AppSession.getBaseUrl() + "/2");
			selectionController.setCallback(uploader);
		}

		// Selection state is restored last, once the controller, its host and the upload callback
		// are all in place.
		selectionController.restoreInstanceState(savedState, actionPanel);
	}

	@Override
	public void onSyncErrorsChanged()
	{
		// The listener may be called off the UI thread, so the rebind is posted.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Folders push a new level; files are exported in upload mode, synced in sync mode, and opened
	 * in the viewer in any other mode.
	 */
	public void openEntry(File file)
	{
		// The multi select controller takes precedence.
		if (selectionController.toggleItem(file.getPath()))
			return;

		if (file.isDirectory())
		{
			try
			{
				ChangeEvent dbItem = OfflineDatabase.getInstance().getRecordByPath(file.getAbsolutePath() + "/");
				if (dbItem != null)
					Analytics.logEvent("OpenOfflineFolder");
			}
			catch (DatabaseException e)
			{
				Logger.getInstance().error("Failed to fetch data for " + file.getAbsolutePath() + " from DB", e);
			}

			// Saving the first visible row lets refreshListing restore the scroll when the user
			// comes back to this level.
			folderStack.lastElement().scrollPosition = listView.getFirstVisiblePosition();
			// The new level starts at -1, so it opens at the top.
			folderStack.add(new FolderEntry(file, -1));
			refreshListing();
		}
		else if (workMode != MODE_UPLOAD)
			if (workMode == MODE_SYNC)
				performAction(OPTION_MENU_SYNC, file);
			else
				openLocalFile(file);
		else
			performAction(OPTION_MENU_EXPORT, file);
	}

	private void openLocalFile(File file)
	{
		Intent intent = new Intent(FileBrowser.this, LocalFileView.class);
		intent.putExtra("com.sugarsync.sugarsync.intentparams.local_file", file.getAbsolutePath());
		startActivity(intent);
	}

	public void setTitleText(String text)
	{
		titleStrip.setText(text);
	}

	/**
	 * Reloads the top stack entry. It re-points the observer, clears and refills the adapter,
	 * updates the title, the up arrow and the bottom actions, and passes the stack's directories,
	 * root first, to the selection controller.
	 */
	private void refreshListing()
	{
		FolderEntry entry = folderStack.lastElement();
		currentDir = entry.dir;
		virtualRoot = entry.isVirtual();

		if (observer != null)
			observer.stopWatching();
		observer = new FolderWatcher(currentDir.getAbsolutePath());
		observer.startWatching();

		adapter.clear();
		setTitleText(entry.getDisplayName());
		upArrow.setVisibility(folderStack.size() > 1 ? View.VISIBLE : View.INVISIBLE);

		File[] children = entry.listFiles(visibleFilesFilter());
		// With no listing the method returns early, leaving the list empty and the bottom actions
		// as they were.
		if (children == null)
			return;

		// The mounts list keeps mount order. Real folders sort directories first, then by name
		// ignoring case: [b.txt, Music, a.jpg, docs] becomes [docs, Music, a.jpg, b.txt].
		if (!virtualRoot)
		{
			Arrays.sort(children, new Comparator<File>()
			{
				@Override
				public int compare(File f1, File f2)
				{
					if (f1.isDirectory() && !f2.isDirectory())
						return -1;
					if (!f1.isDirectory() && f2.isDirectory())
						return 1;
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			});
		}

		// The filter already removes the exact app folder name, so this catches a case variant; it
		// is held back and inserted at index 0 so it heads the list.
		int specialFolder = -1;
		for (int i = 0, L = children.length; i < L; i++)
		{
			if (children[i].getName().equalsIgnoreCase(StoragePaths.APP_DIR_NAME))
				specialFolder = i;
			else
				adapter.add(children[i]);
		}

		if (specialFolder != -1)
			adapter.insert(children[specialFolder], 0);

		// -1 leaves the list at its default position.
		int offset = folderStack.lastElement().scrollPosition;
		if (offset != -1)
			listView.setSelection(offset);

		File[] scopedPathList = new File[folderStack.size()];
		for (int i = 0, L = scopedPathList.length; i < L; i++)
			scopedPathList[i] = folderStack.get(i).dir;

		actionPanel.enableAction(OPTION_FOLDER_ACTION, !virtualRoot);
		actionPanel.enableAction(OPTION_SELECT, !virtualRoot);
		actionPanel.updateLayout();

		selectionController.getController().setSelection(scopedPathList, false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.logCodeWithText(6, FileBrowser.class.getSimpleName());
		// onPause sets the observer to null, so it is recreated here for the current folder before
		// watching resumes.
		if (observer == null)
			observer = new FolderWatcher(currentDir.getAbsolutePath());
		observer.startWatching();
		selectionController.resumeSession();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops watching while the activity is hidden, so no reloads are posted in the background.
		if (observer != null)
		{
			observer.stopWatching();
			observer = null;
		}

		selectionController.pauseSession();
		// The listener is dropped here only when finishing; onDestroy and the fragment's onDetach
		// also remove it.
		if (isFinishing())
			unregisterListener();
	}

	@Override
	public void refresh()
	{
		// Refreshable's refresh closes this browser rather than reloading it.
		finish();
	}

	private void restoreState()
	{
		androidx.fragment.app.FragmentManager f = getSupportFragmentManager();
		RetainedStateFragment retained = (RetainedStateFragment)f.findFragmentByTag(FRAG_TAG);
		// On first creation, the retained fragment is added and a one-level stack is built: from
		// the start_folder extra if present, otherwise from the mounts.
		if (retained == null)
		{
			retained = new RetainedStateFragment();
			androidx.fragment.app.FragmentTransaction trans = f.beginTransaction();
			trans.add(retained, FRAG_TAG);
			trans.commit();

			folderStack = new Vector<FolderEntry>();
			String path = (String) getIntent().getCharSequenceExtra("com.pelvabex.sugarsync.activity.FileBrowser.start_folder");
			FolderEntry entry;
			if (path == null)
			{
				MountInspector mounts = MountInspector.getInstance();
				// A single mount becomes the root, labeled with its mount label. With any other
				// count, a virtual root labeled with the device name lists the mounts.
				if (mounts.getCount() == 1)
				{
					entry = new FolderEntry(new File(mounts.getMountPath(0)), -1);
					entry.setDisplayName(mounts.getLabel(0));
				}
				else
				{
					entry = new FolderEntry(new File("root"), -1);
					MobileDeviceManager mdm = MobileDeviceManager.getInstance();
					String deviceLabel = mdm.getDeviceName(false);
					entry.setDisplayName(deviceLabel);
					entry.markVirtual();
				}
			}
			else
				entry = new FolderEntry(new File(path), -1);
			folderStack.add(entry);
			refreshListing();
		}
		else
		{
			// After re-creation, the stack kept by the fragment is reused and the top level is
			// reloaded.
			folderStack = retained.folderStack;
			refreshListing();
		}
	}

	@Override
	public boolean hasQuickActions()
	{
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SyncErrorManager.getInstance().removeListener(this);
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back is consumed: it leaves multi-select, goes up one level, or finishes at the
				// root.
				navigateUp(true);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void initContent(Bundle savedState)
	{
		init(savedState);
	}

	/**
	 * Selection state is saved so that init can restore it through restoreInstanceState.
	 */
	@Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        selectionController.saveInstanceState(state);
    }

	@Override
	public void refreshItems()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Applies a multi-select action to every selected URL through one handler. A sync of more than
	 * one item in sync mode gets its own header, message and button text. If buildActionFor has no
	 * handler for the id, a toast is shown instead.
	 */
	@Override
	public void onPermissions(MenuItem2 action, String[] urls)
    {
    	// Get an action handler for the given action identifier.
    	ActionHandler coh = this.buildActionFor(action.getId());
    	if (coh != null)
    	{
			if (workMode == MODE_SYNC && action.getId() == OPTION_MENU_SYNC && urls.length > 1)
			{
				coh.setParameter("header", getString(R.string.FileBrowser_multi_sync_title));
				coh.setParameter("message", getString(R.string.FileBrowser_multi_sync_message));
				coh.setParameter("button", R.string.menu_small_sync);
			}
    		// Add one by one the selected items to the action handler.
        	for (String url : urls)
        		coh.addItem(new File(url));

        	// Start the handler
        	coh.start();
    	} else Toast.makeText(this, "Multiple actions selected:" + getString(action.getDisplayTitle()), Toast.LENGTH_LONG).show();
    }

	/**
	 * Select enters multi-select mode on the bottom panel; the folder action runs on the current
	 * folder.
	 */
	@Override
	public void onBottomAction(int optionId)
	{
		switch (optionId)
		{
			case OPTION_FOLDER_ACTION:
				startFolderAction();
				break;
			case OPTION_SELECT:
				Analytics.logEvent("MultiSelect");
				selectionController.setMultiSelect(true, actionPanel);
				break;
		}
	}

	/**
	 * Undoes getSelectionHeader, showing the title again and hiding the selection text.
	 */
	@Override
	public void onSelectionFinished()
	{
		ViewGroup vg = (ViewGroup)findViewById(R.id.FirstHeader);
		vg.findViewById(R.id.text_title).setVisibility(View.VISIBLE);
		vg.findViewById(R.id.text_main).setVisibility(View.GONE);
	}

	/**
	 * Swaps the header to its selection text view and returns the header for the controller to use
	 * while selecting.
	 */
	@Override
	public View getSelectionHeader()
	{
		ViewGroup vg = (ViewGroup)findViewById(R.id.FirstHeader);
		vg.findViewById(R.id.text_title).setVisibility(View.GONE);
		vg.findViewById(R.id.text_main).setVisibility(View.VISIBLE);
		return vg;
	}
}
