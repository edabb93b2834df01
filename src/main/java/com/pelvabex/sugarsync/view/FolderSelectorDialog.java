/*
 * Shows a dialog for browsing folders and picking one, taking its list from an ElementListFragment
 * without a view that sits in the fragment manager under a fixed tag, so it can be found again
 * when the dialog is recreated. The dialog acts as the list's UI bridge: it supplies row views,
 * refreshes the title strip, up arrow and add-folder button when the state changes, and forwards
 * row taps to open deeper folders. A row's select button stores the record in the shared
 * SugarSyncDataExchange, then either opens a file-name input dialog or dispatches SELECT_ACTION
 * and closes. Cancelling dispatches CANCEL_ACTION; results reach listeners through
 * FragmentCallbackController.
 */
package com.pelvabex.sugarsync.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.recordwrapper.BBFolderRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.sugarsync.R;

public class FolderSelectorDialog extends DialogFragment implements ElementListFragment.UIBridge, AdapterView.OnItemClickListener, View.OnClickListener,FragmentCallbackController.FragmentCallback {
	private ViewGroup container;

	private ElementListFragment retained;

	public static final String TOP_PATH_ARG = "top_path";

	public static final String SHOW_CREATE_FILE_ARG = "show_create_file";
	
	public static final String ENABLE_CHANGE_DISTINATION = "enable_change_destination";
	
	public static final String CREATE_FILE_DIALOG = "create_file_dialog";

	public static final String CANCEL_ACTION = "FolderSelectorDialog_cancel";
	public static final String SELECT_ACTION = "FolderSelectorDialog_select";

	public FolderSelectorDialog() {
	}

	/**
	 * Same as passing false, so no file-name prompt follows a selection.
	 */
	public static FolderSelectorDialog getInstance(String topPath) {
		return getInstance(topPath, false);
	}
	public static FolderSelectorDialog getInstance(String topPath,
			boolean newFile) {
		FolderSelectorDialog f = new FolderSelectorDialog();

		Bundle args = new Bundle();
		args.putString(TOP_PATH_ARG, topPath);
		args.putBoolean(SHOW_CREATE_FILE_ARG, newFile);
		f.setArguments(args);
		return f;
	}

	/**
	 * Has an effect only once arguments exist; it writes into the live argument bundle that
	 * selectRecord reads.
	 */
	public void enableChangeDestionationFlag() {
		Bundle b = getArguments();
		if(b!=null) {
			b.putBoolean(ENABLE_CHANGE_DISTINATION, true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared file name is cleared only on a fresh start and survives a state restore.
		if (savedInstanceState == null) {
			SugarSyncDataExchange.getInstance().setStringData(null);
		}
		if (getArguments().getBoolean(SHOW_CREATE_FILE_ARG, false)) {
			// Registration happens only when the create-file dialog can appear, because only that
			// path calls onDialogResult.
			FragmentCallbackController.register(this, getActivity()
					.getSupportFragmentManager());
		}
		container = null;
		// A missing top path falls back to "root".
		String topPath = getArguments().getString(TOP_PATH_ARG);
		topPath = (topPath == null) ? "root" : topPath;
		// The list fragment is looked up by tag so a restored one is reused and only rebound to
		// this dialog; otherwise a folder-only one is created and added without a view.
		FragmentManager fm = getFragmentManager();
		retained = (ElementListFragment) fm
				.findFragmentByTag("ElementListFragment");

		if (retained == null) {
			retained = new ElementListFragment();
			retained.setTopPath(topPath);

			retained.setBridge(this);
			retained.setFolderOnly();
			fm.beginTransaction().add(retained, "ElementListFragment").commit();
		} else {
			// Update callback
			retained.setBridge(this);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling notifies listeners first, then removes the list fragment and dismisses.
		FragmentCallbackController.getOrCreate(getFragmentManager())
				.dispatchResult(CANCEL_ACTION);
		onClose();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		container = (ViewGroup) inflater.inflate(R.layout.upload_selector,
				parent, false);

		// The list fragment handles up-arrow taps itself.
		container.findViewById(R.id.UpArrow).setOnClickListener(retained);

		container.findViewById(R.id.btn_add_folder).setOnClickListener(this);

		ListView list = (ListView) container.findViewById(R.id.list);
		list.setAdapter(retained.getAdapter());
		list.setDivider(LayoutUtils.getPadLineDrawable());
		list.setDividerHeight(1);
		list.setCacheColorHint(Color.TRANSPARENT);
		// Row taps go to onItemClick, which opens the tapped folder.
		list.setOnItemClickListener(this);

		getDialog().setTitle(R.string.UploadHandler_FilesTitle);

		// Force to update the state
		onStateUpdated();

		return container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// here the dimension of dialog will be calculated
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Width is the screen width minus 20 px; landscape uses full height, and portrait
		// subtracts two panel heights and centers vertically. For example, a 1080x1920 portrait
		// screen with 150 px panels gives 1060x1620.
		Dialog d = getDialog();
		// Copying the current attributes first leaves everything except size and gravity
		// unchanged.
		lp.copyFrom(d.getWindow().getAttributes());

		Display display = AndroidApp.getDisplay();

		int width, height;

		width = display.getWidth();
		height = display.getHeight();

		lp.width = width - 20;

		if (width > height) {
			// Landscape : full height
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		} else {
			// Portrait : dialog height is screen height - panel_height*2
			lp.height = height
					- AndroidApp.getDimensionPixelSize(R.dimen.panel_height) * 2;
			lp.gravity = Gravity.CENTER_VERTICAL;
		}
		d.getWindow().setAttributes(lp);
	}

	@Override
	public void onDestroy() {
		// Unregistering happens unconditionally, and the bridge is cleared so the list fragment
		// stops calling into the destroyed dialog.
		FragmentCallbackController.unregister(this, getActivity()
				.getSupportFragmentManager());

		retained.setBridge(null);
		super.onDestroy();
	}

	@Override
	public void onStateUpdated() {
		if (container != null) {
			// The UI could be not ready yet !
			View progress = container.findViewById(R.id.progress);
			retained.configureLayoutElements(
					(TextView) container.findViewById(R.id.titlestrip),
					container.findViewById(R.id.UpArrow), progress);
			// While the progress view is visible, folder creation is blocked by removing the click
			// listener and hiding its icon; otherwise both are restored.
			if (progress.getVisibility() == View.VISIBLE) {
				container.findViewById(R.id.btn_add_folder)
						.setOnClickListener(null);
				container.findViewById(R.id.image_add_folder).setVisibility(
						View.INVISIBLE);
			} else {
				container.findViewById(R.id.btn_add_folder).setOnClickListener(
						this);
				container.findViewById(R.id.image_add_folder).setVisibility(
						View.VISIBLE);
			}
		}
	}

	@Override
	public void onClose() {
		FragmentManager manager = getFragmentManager();
		// Removing the list fragment ties its life to this dialog, so the next dialog creates a
		// new one.
		manager.beginTransaction().remove(retained).commit();

		dismiss();
	}

	public View getViewForOneRow(BBRecord rec, View convertView,
			ViewGroup parent) {
		/* Adapter creation */
		View v;

		// A recycled view is reused only when its id shows it is this row layout.
		if ((convertView != null)
				&& (convertView.getId() == R.id.upload_selector_element)) {
			// Reuse given layout
			v = convertView;
		} else {
			v = getActivity().getLayoutInflater().inflate(
					R.layout.upload_selector_element, parent, false);
		}

		String tag = null;

		// Only folder records carry a tag label; other records show none.
		if (rec instanceof BBFolderRecord) {
			BBFolderRecord fr = (BBFolderRecord) rec;
			tag = fr.getTagLabel();
		}
		LayoutUtils.organizeTextAndTag(v, rec.toString(), tag);

		TextView tvMain = (TextView) v.findViewById(R.id.text_main);
		tvMain.setText(rec.toString());

		ImageView iconMain = (ImageView) v
				.findViewById(R.id.icon_main);

		iconMain.setImageResource(LayoutUtils.getIconResID(rec,
				R.drawable.ic_filetype_folder, false));

		// The select button carries the record in its tag so onClick can pass it to selectRecord.
		View right = v.findViewById(R.id.btn_select);
		right.setTag(rec);
		right.setOnClickListener(this);

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Tapping the row itself opens that folder instead of selecting it.
		retained.goToDeep(pos);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_folder:
			retained.addFolderAction();
			break;
		case R.id.btn_select:
			selectRecord((BBRecord) v.getTag());
			break;
		default:
			break;
		}

	}

	private void selectRecord(BBRecord rec) {
		SugarSyncDataExchange ex = SugarSyncDataExchange.getInstance();
		Bundle args = getArguments();
		// With destination change enabled, flag 1 is raised when no record was stored before or
		// the new path differs from the stored one; this code only ever sets it to true.
		if(args.getBoolean(ENABLE_CHANGE_DISTINATION,false)) {
			if(ex.getRecord() == null || !rec.getPath().equals(ex.getRecord().getPath())) {
				SugarSyncDataExchange.setFlag(1L, true);
			}
		}
		// The record is stored before either branch, so both the file-name dialog and the select
		// listeners can see it.
		SugarSyncDataExchange.getInstance().setRecord(rec);

		if (args.getBoolean(SHOW_CREATE_FILE_ARG, false)) {
			showCreateFileDialog();
		} else {
			FragmentCallbackController.getOrCreate(getFragmentManager())
					.dispatchResult(SELECT_ACTION);
			onClose();
		}

	}

	private void showCreateFileDialog() {
		FragmentManager fm = getFragmentManager();

		InputDialogFragment mCreateFileDialog = (InputDialogFragment) fm
				.findFragmentByTag(CREATE_FILE_DIALOG);
		// A dialog already under this tag is reused, otherwise a new one is made; either way it is
		// shown under the tag that onDialogResult checks.
		if (mCreateFileDialog == null) {
			mCreateFileDialog = InputDialogFragment
					.newInstance(R.string.ForeignUpload_create_file_title);
		}
		mCreateFileDialog.show(fm, CREATE_FILE_DIALOG);

	}

	@Override
	public boolean onDialogResult(String action, FragmentCallbackController caller) {
		boolean handled = true;

		// Only create-file results are handled: positive stores the entered name, dispatches
		// SELECT_ACTION and closes; negative clears the stored record and keeps this dialog open;
		// any other action or tag returns false.
		if (CREATE_FILE_DIALOG.equals(caller.getRequestTag())) {

			if (action.equals("InputDialogFragment_Positive")) {
				String fileName = caller.getResults().getString("text");
				SugarSyncDataExchange.getInstance().setStringData(fileName);
				caller.dispatchResult(SELECT_ACTION);
				onClose();
				return handled;
			} else if (action.equals("InputDialogFragment_Negative")) {
				SugarSyncDataExchange.getInstance().setRecord(null);
				return handled;
			}
		}

		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}
}
