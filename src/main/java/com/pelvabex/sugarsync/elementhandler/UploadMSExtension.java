package com.pelvabex.sugarsync.elementhandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.SystemPreferences;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.BottomMenu;
import com.pelvabex.sugarsync.view.FolderSelectorDialog;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.LayoutUtils;

public class UploadMSExtension implements MultiSelectionControl.Extension, View.OnClickListener {
	public static final int UPLOAD_ACTION_ID = 1000; 
	
	private static final String UPLOAD_FOLDER_DIALOG = "upload_ms_extension_upload_dialog";	
	private static final String DEST_FOLDER_DIALOG = "upload_ms_extension_dest_folder_dialog";
	private static final String SELECTED_EXCHANGE = "upload_ms_extension_selected";

	private ViewGroup mainView;	// view that represents destination folder (initialized with button's container)
	private FragmentActivity parent;
	
	private String defaultPath;	// destination folder as it was initialized (can be virtual)
	
	private MultiSelectionControl ctr;
	
	private String selectedRepresentation;
	
	public UploadMSExtension(FragmentActivity activity) {
		parent=activity;
		defaultPath = null;
		ctr = null;
		selectedRepresentation = null;
	}
	
	public void setDefaultPath(String value) {
		defaultPath = value;
	}
	
	public void setSelected(String fileName) {
		selectedRepresentation = fileName;
		// Each selection opens a new upload dialog; the chosen name is sent with the upload action
		// when the dialog's Upload button is pressed.
		showUploadDialog();
	}
	
	public String getUploadPath() {
		return getUploadPath(defaultPath);
	}
	/**
	 * Static method for common upload path extracting
	 * @param defaultPath - default destination folder path
	 * @return resulting path (including virtual cases). <code>null</code> means that user doesn't select destination
	 */
	private static String getUploadPath(String defaultPath) {
		String path = defaultPath;
		// A record chosen in the folder selector takes priority over defaultPath, so the result
		// can differ from defaultPath after the user picks a folder.
		BBRecord target = SugarSyncDataExchange.getInstance().getRecord();
		
		if (target != null) {
			path = target.getPath();
		}
		else {
			// The exchange flag is raised only when no record has been chosen, and the default
			// path is returned unchanged, possibly null.
			SugarSyncDataExchange.setFlag(1L, true);
		}
		
		return path;
	}
	
	@Override
	public void enableExtension(BottomMenu bMenu) {
		mainView = (ViewGroup) parent.getLayoutInflater().inflate(R.layout.upload_bottom_panel, null);
		mainView.findViewById(R.id.button_upload).setOnClickListener(this);
		mainView.findViewById(R.id.dest_folder_chooser).setOnClickListener(this);
		
		mainView.findViewById(R.id.tap_indicator).setVisibility(canChangeDestFolder() ? View.VISIBLE : View.INVISIBLE);
		// Enabling the panel clears any selection left from a previous use.
		selectedRepresentation = null;
		updateFolderName();
		// The panel must be filled in before it is pushed, so the menu shows the current
		// destination at once.
		bMenu.pushNewSet(mainView);
		bMenu.setTheme(3);
		bMenu.updateLayout();
	}

	@Override
	public void onAttached(MultiSelectionControl ctr) {
		this.ctr = ctr;
	}
	
	@Override
	public void onActivityResume() {
		UploadDialogFragment d = (UploadDialogFragment) parent.getSupportFragmentManager().
				findFragmentByTag(UPLOAD_FOLDER_DIALOG);
		// After the activity is recreated the restored dialog has no upload callback, because
		// Runnables are not saved with the fragment; it is attached again here.
		if (d != null) { // we got this dialog before the activity was stopped
			d.setUploadCallback(createUploadCallback());
		}
	}
	
	@Override
	public void exchangeParameters(Bundle b, boolean store) {
		if (store) {
			// Nothing is stored when there is no selection, so restoring then yields null,
			// matching the initial state.
			if (selectedRepresentation != null) {
				b.putString(SELECTED_EXCHANGE, selectedRepresentation);
			}
		}
		else {
			selectedRepresentation = b.getString(SELECTED_EXCHANGE);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dest_folder_chooser:
			selectAnotherDestFolder();
			break;
		case R.id.button_upload:
			ctr.onBottomAction(UPLOAD_ACTION_ID);
		default:
			break;
		}
	}

	/**
	 * Shows folder selector which changes destination folder
	 */
	private void selectAnotherDestFolder() {
		if (canChangeDestFolder()) {
			FragmentCallbackController.register(createOnCloseCallback(), parent.getSupportFragmentManager());
			FolderSelectorDialog newFragment = FolderSelectorDialog.getInstance(getUploadPath());
			newFragment.enableChangeDestionationFlag();
			newFragment.show(parent.getSupportFragmentManager(), DEST_FOLDER_DIALOG );
		}
	}

	/**
	 * Updates folder's name after changing destination directory
	 */
	private void updateFolderName() {
		LayoutUtils.organizeTextAndTag(mainView, getElementName(defaultPath), getElementTag());
		
		ImageView iv = (ImageView) mainView.findViewById(R.id.image);
		iv.setImageResource(getElementIconResId(defaultPath));
	}
	
	/**
	 * Static definition is needed for common determination for ext-owned dialog or special
	 * @return can user change destination folder
	 */
	private static boolean canChangeDestFolder() {
		BBRecord target = SugarSyncDataExchange.getInstance().getRecord();
		// With no selected record the destination may always be changed; with one, only when the
		// record belongs to the current working directory.
		return target != null ? SessionManager.getWorkingDirectory().equals(target.getUserDirectory()) : true;
	}
	/**
	 * Static determination is needed for calling from inner DialogFragment class
	 * @param defaultPath - default destination folder path
	 * @return folder's name aware of specific cases (virtual - Mobile Photos, Magic Briefcase etc.)
	 */
	private static String getElementName(String defaultPath) {
		BBRecord target = SugarSyncDataExchange.getInstance().getRecord();
		String result = "";
		Single root = Single.getSingleForCurrentContext();
		if (target == null) {
			if (defaultPath != null) {
				// Paths ending in "/2" or "/3" name virtual folders; the cached record's name is
				// used when it exists, otherwise a fixed string.
				if (defaultPath.endsWith("/2")) {
					BBRecord rec = root.workspaceCache.getMagicBriefcase();
					if (rec == null) {
						result = AndroidApp.getString(R.string.FileBrowser_magic_briefcase);
					}
					else {
						result = rec.toString();
					}
				}
				else if (defaultPath.endsWith("/3")) {
					BBRecord rec = root.workspaceCache.getMobilePhotos();
					if (rec == null) {
						result = AndroidApp.getString(R.string.mobile_photos);
					}
					else {
						result = rec.toString();
					}
				}
				else if(defaultPath.equals(SystemPreferences.getBackupPath())){
					result = SystemPreferences.getBackupName();
				}
			}
		}
		else {
			result = target.toString();
		}
		return result;
	}
	
	private static String getElementTag() {
		BBRecord target = SugarSyncDataExchange.getInstance().getRecord();
		// A tag is shown only for folder records; any other record type, or no record, yields
		// null.
		return (target != null && target instanceof BBFolderRecord) ? ((BBFolderRecord) target).getTagLabel() : null;
	}
	
	/**
	 * Static determination is needed for calling from inner DialogFragment class
	 * @param defaultPath - default destination folder path
	 * @return icon destination directory's icon (used defPath if <code>SugarSyncDataExchange</code> is empty)
	 */
	private static int getElementIconResId(String defaultPath) {
		BBRecord target = SugarSyncDataExchange.getInstance().getRecord();
		int result = R.drawable.ic_filetype_folder;
		if (target == null) {
			if (defaultPath != null) {
				// Only the "/2" and "/3" virtual paths get special icons; any other default path
				// keeps the plain folder icon.
				if (defaultPath.endsWith("/2")) {
					result = R.drawable.ic_filetype_folder_mysugarsync;
				}
				else if (defaultPath.endsWith("/3")) {
					result = R.drawable.ic_filetype_folder_mobilephotos;
				}
			}
		}
		else {
			result = LayoutUtils.getIconResID(target); 
		}
		return result;
	}

	/**
	 * Creates upload dialog instance, sets its callback and shows
	 */
	private void showUploadDialog() {
		UploadDialogFragment dialog = UploadDialogFragment.createInstance(defaultPath);
		dialog.setUploadCallback(createUploadCallback());
		dialog.show(parent.getSupportFragmentManager(), UPLOAD_FOLDER_DIALOG);
	}

	/** Callback for destination folder choosing dialog */
	private FragmentCallbackController.FragmentCallback createOnCloseCallback() {
		return new FragmentCallbackController.FragmentCallback() {
			
			@Override
			public boolean onDialogResult(String action, FragmentCallbackController controller) {
				boolean handled = false;
				if (action.equals("FolderSelectorDialog_select") || action.equals("FolderSelectorDialog_cancel")) {
					// The selector can report back after the panel is gone, so the view is touched
					// only while it exists.
					if (mainView != null) { // panel view may not exist at this moment
						updateFolderName();
					}
					// The callback removes itself after one select or cancel, so each selector
					// opening registers a fresh one in selectAnotherDestFolder.
					controller.removeCallback(this);
					handled = true;
				}
				return handled;
			}
			
			@Override
			public boolean isActive() {
				// This callback is context independent, unlike the dialog's own, so it stays
				// registered when the activity is recreated.
				return true;
			}
		};
	}

	/** 
	 * Creates 'proxy' Runnable for 'Upload' menu button 
	 */
	private Runnable createUploadCallback() {
		return new Runnable() {
			
			@Override
			public void run() {
				// The selection is read when the callback runs, not when it is created, so a later
				// setSelected is still seen.
				ctr.onExtensionAction(UPLOAD_ACTION_ID, selectedRepresentation);
			}
		};
	}
	
	/** Encapsulated file upload dialog */
	public static class UploadDialogFragment extends DialogFragment 
			implements View.OnClickListener, DialogInterface.OnClickListener, FragmentCallbackController.FragmentCallback {

		private static final String DEFAULT_PAHT_ARG = "default_path";
		
		private String defaultPath;	// virtual destination directory description - appropriate arg is required
		private ViewGroup container;	// container where dest folder and its view are located
		private Runnable uploadCallback;	// Called when upload button is clicked (after dismissing this dialog)
	
		/**
		 * This dialog fragments can be created only by this method
		 * @param defaultPath - path to destination folder (can be virtual - ends with "/2" etc.)
		 * @return instance of UploadDialogFragment with arguments passed
		 */
		public static UploadDialogFragment createInstance(String defaultPath) {
			UploadDialogFragment f = new UploadDialogFragment();
			Bundle args = new Bundle();
			args.putString(DEFAULT_PAHT_ARG, defaultPath);
			f.setArguments(args);
			return f;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Registered once the activity exists so folder selector results refresh this dialog;
			// it is unregistered in onDestroy.
			FragmentCallbackController.register(this, getFragmentManager());
		}
		
		/** Sets callback which will be called after dialog dismissing atop Upload button click */
		public void setUploadCallback(Runnable callback) {
			uploadCallback = callback;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The default path comes from the arguments so it survives recreation, which is why
			// createInstance is the only way to build this dialog.
			defaultPath = getArguments().getString(DEFAULT_PAHT_ARG);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.UploadHandler_DestFolder);
			container = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.upload_dialog_fragment, null);
			updateViews();
			container.findViewById(R.id.dest_folder_chooser).setOnClickListener(this);
			
			builder.setInverseBackgroundForced(true);
			builder.setView(container);
			builder.setPositiveButton(R.string.menu_small_upload, this);
			builder.setNegativeButton(R.string.cancel, this);
			return builder.create();
		}

		/**
		 * Updates container contents after changing destination folder
		 */
		private void updateViews() {
			LayoutUtils.organizeTextAndTag(container, getElementName(defaultPath), getElementTag());
			ImageView iv = (ImageView) container.findViewById(R.id.image);
			iv.setImageResource(getElementIconResId(defaultPath));
			
			container.findViewById(R.id.tap_indicator).setVisibility(canChangeDestFolder() ? View.VISIBLE : View.INVISIBLE);
		}
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dest_folder_chooser:
				if (canChangeDestFolder()) {
					// The dialog uses its own default path, kept in its arguments, because the
					// static helpers cannot reach the outer instance.
					FolderSelectorDialog newFragment = FolderSelectorDialog.getInstance(getUploadPath(defaultPath));
					newFragment.enableChangeDestionationFlag();
					// The same tag as the panel's selector is used, so both routes show the same
					// selector fragment.
					newFragment.show(getFragmentManager(), DEST_FOLDER_DIALOG );
				}
				break;

			default:
				break;
			}
		}
		
		@Override
		public void onDestroy() {
			FragmentCallbackController.unregister(this, getFragmentManager());
			super.onDestroy();
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// The dialog is dismissed before the upload runs, so the upload action starts
				// after the dialog is gone.
				dismiss();
				// The callback can be null after recreation until onActivityResume sets it again;
				// pressing Upload then only closes the dialog.
				if (uploadCallback != null) {
					uploadCallback.run();
				}
			}
			else if (which == DialogInterface.BUTTON_NEGATIVE) {
				dismiss();
			}
		}

		@Override
		public boolean onDialogResult(String action, FragmentCallbackController controller) {
			boolean handled = false;
			if (action.equals("FolderSelectorDialog_select") || action.equals("FolderSelectorDialog_cancel")) {
				// Both select and cancel refresh the views, since the chosen record may have
				// changed either way.
				updateViews();
				handled = true;
			}
			return handled;
		}

		@Override
		public boolean isActive() {
			// Unlike the panel callback, this one is tied to the fragment's lifetime and is
			// unregistered in onDestroy.
			return false;
		}
		
	}
}
