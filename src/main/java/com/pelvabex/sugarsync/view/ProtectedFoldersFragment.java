/*
 * Settings screen for protecting one or more folders, whose paths arrive as a "paths" string list
 * in the fragment arguments or the activity intent extras. When the view is created, loadSelection
 * reads the stored settings for a single folder, or the manager defaults for several, and starts a
 * static FolderContentScanner whose results come back through onScanFinished. The toggle, six
 * scheme radio buttons and copy-count seek bar update active, schemeIndex and copyCount.
 * saveProtection passes those three values and the paths to action handler 495. The scanner is
 * released when the fragment is destroyed outside a configuration change, or when onDataChanged
 * fires.
 */
package com.pelvabex.sugarsync.view;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ProtectedFolderManager;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.service.FolderContentScanner;

import app.config.records.ChangeEvent;
import app.datastore.model.ArchiveInfo;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Archive setting fragment.
 */
public class ProtectedFoldersFragment extends SyncBaseFragment 
	implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, FolderContentScanner.ScanCallback {
	
	/**
	 * Position in this array is the value kept in schemeIndex, which is saved and sent to the
	 * handler, so the order must match the scheme numbering; index 0 also disables the copy bar.
	 */
	private static final int[] radioButtonIds = 
		{ R.id.radioButton_fr1, R.id.radioButton_fr2, R.id.radioButton_fr3, R.id.radioButton_fr4, 
		  R.id.radioButton_fr5, R.id.radioButton_fr6 };

	private ServiceRegistry services = ServiceRegistry.getInstance();
	
	private RadioButton selectedRadio;
	private boolean active = true;
	/**
	 * copyCount is 1-based while seek bar progress is 0-based; initialCopyCount is the folder's
	 * existing count, or 0 when no archive exists, and serves as the baseline for the reduce
	 * warning.
	 */
	private int copyCount, initialCopyCount, schemeIndex;
	private TextView folderSizeText, spaceWarnText;
	private boolean multipleFolders;
	
	/**
	 * Static, so a scan started by one instance outlives recreation; loadSelection creates a
	 * scanner only when none exists.
	 */
	private static FolderContentScanner sizeCalculator;
	
	/**
	 * The callback is cleared before markDone so no later result reaches this fragment, and the
	 * reference is dropped so the next loadSelection starts a new scan.
	 */
	private void releaseCalculator() {
		if (sizeCalculator != null) {
			sizeCalculator.setCallback(null);
			sizeCalculator.markDone();
			sizeCalculator = null;
		}
	}
	
	/**
	 * Fragment arguments take precedence, with the activity intent extras as a fallback; returns
	 * null when neither holds a bundle.
	 */
	private ArrayList<String> getPaths() {
		Bundle bundle = getArguments();
		if (bundle == null && getActivity() != null && getActivity().getIntent() != null) {
			bundle = getActivity().getIntent().getExtras();
		}
		return bundle == null ? null : bundle.getStringArrayList("paths");
	}
	
	// Current item name, shortened in the middle when longer than 20 characters
	private String getFolderLabel() {
		ChangeEvent item = SessionState.getInstance().getCurrentItem();
		if (item != null) {
			String tex = item.toString();
			if (tex.length() > 20) {
				int len = tex.length();
				// For a 25-character name: start = ceil(12.5) = 13, len becomes 5, end = ceil(2.5)
				// = 3, so chars 0–9, "..." and chars 15–24 give 20 original characters plus the
				// ellipsis.
				int start = (int) Math.ceil(len / 2.f);
				len -= 20;
				int end = (int) Math.ceil(len / 2.f);
				tex = tex.substring(0, start - end) + "..." + tex.substring(start + (len - end));
			}
			return tex;
		}
		return null;
	}
	
	private void setupCopyBar(View view) {
		SeekBar seekbar = (SeekBar) view.findViewById(R.id.seek_numberCopies);
		// Scheme 0 disables the bar and resets it to 0; once the listener is attached and the
		// progress actually changes, onProgressChanged then sets copyCount to 1.
		if (schemeIndex == 0) {
			seekbar.setEnabled(false);
			seekbar.setProgress(0);
		} else {
			seekbar.setEnabled(true);
		}
	}
	
	private boolean loadSelection() {
		ArrayList<String> paths = getPaths();
		// A false return makes onViewCreated dismiss the host.
		if (paths == null || paths.size() <= 0) {
			return false;
		}
		
		multipleFolders = paths.size() > 1;
		if (!multipleFolders) {
			ArchiveInfo info = services.transport.getArchive(paths.get(0));
			if (info != null) {
				active = info.isActive();
				// initialCopyCount is set only here, from an existing archive; in every other
				// branch it is 0, so the reduce warning never shows.
				copyCount = initialCopyCount = info.getMaxArchives();
				schemeIndex = info.getSchemeIndex();
			} else {
				// Default
				copyCount = ProtectedFolderManager.getProtectedType();
				schemeIndex = ProtectedFolderManager.getArchiveType();
				initialCopyCount = 0;
			}
		} else {
			copyCount = ProtectedFolderManager.getProtectedType();
			schemeIndex = ProtectedFolderManager.getArchiveType();
			initialCopyCount = 0;
		}
		
		// Start size calculator
		if (sizeCalculator == null) {
			// A scanner that survived recreation is reused rather than restarted.
			sizeCalculator = new FolderContentScanner();
			for (String path : paths) {
				sizeCalculator.addFolder(path);
			}
			sizeCalculator.setCallback(ProtectedFoldersFragment.this);
			sizeCalculator.startWorkers();
		}
		
		return true;
	}
	
	/**
	 * Launches the screen through a ViewStacks entry whose arguments carry the paths under
	 * "paths", the first place getPaths looks.
	 */
	public static void open(final androidx.fragment.app.FragmentActivity activity, ArrayList<String> paths) {
		ViewStacks.NativeFragmentEntry fe = new ViewStacks.NativeFragmentEntry(
			ProtectedFoldersFragment.class, 
			activity.getString(R.string.ProtectSettings_title));

		Bundle args = fe.getArguments();
		args.putStringArrayList("paths", paths);
			
		fe.launch(activity);
	}
	
	private void saveProtection() {
		HandlerFactory.ActionHandler activity = HandlerFactory.createHandler(getActivity(), 495);
		// The done button gets its listener only after loadSelection found a non-empty path list,
		// so getPaths is expected to return one here.
		for (String path : getPaths()) {
			activity.addItem(path);
		}
		
		// Close window when done
		activity.setParameter("success_callback", new Runnable() {
			@Override
			public void run() {
				ViewStacks.dismissFragmentHost(ProtectedFoldersFragment.this.getActivity());
			}
		});
        
		// All parameters are set before start, so the handler sees the values current at the
		// moment the user tapped done.
		activity.setParameter("active", active);
		activity.setParameter("scheme", schemeIndex);
        activity.setParameter("num_archives", copyCount);
        activity.start();
	}
	
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_protected_folders, container, false);
	}	
 	
 	@Override
 	public void onDetach() {
 		super.onDetach();
 		// With these cleared, a scan callback arriving after detach finds folderSizeText null and
 		// changes nothing.
 		folderSizeText = spaceWarnText = null;
 	}
 	
 	@Override
 	public void onDestroy() {
 		super.onDestroy();
 		// The scan is kept across recreation only; leaving the screen ends it.
 		if (getActivity() == null || !getActivity().isChangingConfigurations()) {
 			releaseCalculator();
 		}
 	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// onViewCreated also calls this directly so the visibility and text match the initial
		// state.
		active = isChecked;
		
		View view = getView();
		if (view != null) {
			// Show edit details only while active
			view.findViewById(R.id.group_editDetails).setVisibility(active ? View.VISIBLE : View.INVISIBLE);
			
			TextView toggleText = (TextView) view.findViewById(R.id.text_toggleText);
			toggleText.setText(getString(active ? R.string.ProtectSettings_active : R.string.ProtectSettings_disable));
		}
	}
	
	@Override
	public void onClick(View v) {
		// The done button saves; any other clicked view is treated as one of the scheme radios.
		if (v.getId() == R.id.button_done) {
			saveProtection();
			return;
		}

		// The previous radio is unchecked by hand, and clicking the radio that is already selected
		// does nothing.
		if (selectedRadio != null) {
			if (selectedRadio.getId() == v.getId()) {
				return;
			}
			selectedRadio.setChecked(false);
		}

		// The clicked id is mapped to its array position, which becomes the new scheme index.
		for (int index = 0; index < radioButtonIds.length; index++) {
			if (v.getId() == radioButtonIds[index]) {
				schemeIndex = index;
				selectedRadio = (RadioButton) v;
				break;
			}
		}
		
		setupCopyBar(getView());
	}

	// Copy Count changed
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 means one copy; with an existing count of 5, moving to progress 2 gives 3
		// copies and shows the reduce warning.
		copyCount = progress+1;
		
		View view = getView();
		if (view != null) {
			TextView warning = (TextView) view.findViewById(R.id.text_reduceCopyWarning); 
			warning.setVisibility(copyCount < initialCopyCount ? View.VISIBLE : View.INVISIBLE);
			
			TextView copies = (TextView) view.findViewById(R.id.text_copyCount); 
			copies.setText(AndroidApp.getQuantityText(R.plurals.CopyCount, copyCount));
		}
		
		// Refreshes the space warning for the new copyCount using whatever the scan has totalled
		// so far.
		if (sizeCalculator != null) {
			onScanFinished(sizeCalculator.isDone(), sizeCalculator.getTotal());
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the scheme is saved; onViewCreated restores it before choosing the radio to check.
		outState.putInt("scheme_key", schemeIndex);
	}
	
	@Override
	public void onDataChanged() {
		// Dropping the scanner means later seek bar changes skip the size refresh.
		releaseCalculator();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// An empty or missing path list closes the host without building the screen.
		if (!loadSelection()) {
			ViewStacks.dismissFragmentHost(getActivity());
			return;
		}
		
		// Multiple folders show a warning instead of the folder details
		view.findViewById(R.id.text_multiWarn).setVisibility(multipleFolders ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.group_folderContent).setVisibility(multipleFolders ? View.GONE : View.VISIBLE);
		
		if (!multipleFolders) {
			// Single-folder details come from the session's current item, not from the path.
			ChangeEvent item = SessionState.getInstance().getCurrentItem();
			int iconResource = ImageUtil.getItemIcon(item);
			
			((ImageView) view.findViewById(R.id.icon_main)).setImageResource(iconResource);
			((TextView) view.findViewById(R.id.text_main)).setText(item.toString());
		}
		
		Switch toggle = (Switch) view.findViewById(R.id.toggle);
		toggle.setOnCheckedChangeListener(this);
		toggle.setChecked(active);
		// setChecked may not notify when the state is unchanged, so the listener is called
		// directly to sync the UI.
		onCheckedChanged(toggle, active);
		
		// Setup scheme radio buttons
		for (int id : radioButtonIds) {
			view.findViewById(id).setOnClickListener(this);
		}
		
		// Load default state
		if (savedInstanceState != null) {
			// A saved scheme overrides the one loaded from the archive or defaults.
			schemeIndex = savedInstanceState.getInt("scheme_key");
		}
		selectedRadio = (RadioButton)view.findViewById(radioButtonIds[schemeIndex]);
		selectedRadio.setChecked(true);
		
		// Setup copy progress bar
		setupCopyBar(view);
		SeekBar seekbar = (SeekBar) view.findViewById(R.id.seek_numberCopies);
		seekbar.setOnSeekBarChangeListener(this);
		// The listener is attached first, so when progress changes this also updates the copy text
		// and the warning.
		seekbar.setProgress(copyCount-1);
		
		// Done Button
		view.findViewById(R.id.button_done).setOnClickListener(this);
		
		folderSizeText = (TextView) view.findViewById(R.id.text_calculateFolderSize);
		spaceWarnText = (TextView) view.findViewById(R.id.text_spaceWarning);
		
		// Earlier scan callbacks found folderSizeText null, so the size texts are filled once here
		// from the current scan state.
		onScanFinished(sizeCalculator.isDone(), sizeCalculator.getTotal());
	}
	
	@Override
	public void onScanFinished(boolean finished, long total) {
		// Does nothing until the views exist, and again after detach.
		if (folderSizeText != null) {
			ArrayList<String> paths = getPaths();
			if (paths == null) {
				return;
			}
			
			String[] sizeUnits = getResources().getStringArray(R.array.byte_sizes);
			String ssize = services.getAccount().formatSize(total, sizeUnits);
			
			ChangeEvent item = SessionState.getInstance().getCurrentItem();
			String name = item == null ? "" : item.toString(); 
			String branchName = getFolderLabel();
			
			String text = null;
			// While the scan runs, a "calculating" text replaces the size; a finished scan shows
			// the formatted total.
			if (finished) {
				if (paths.size() > 1) {
					text = MessageFormat.format(getString(R.string.ProtectSettings_foldersSize), ssize);
				} else {
					text = MessageFormat.format(getString(R.string.ProtectSettings_folderSize), name, ssize);
				}
			} else {
				text = paths.size() > 1 ? 
						getString(R.string.ProtectSettings_calculateSizeMany) : 
						MessageFormat.format(getString(R.string.ProtectSettings_calculateSize1), name);
			}
			
			folderSizeText.setText(text);
		
			// The warning shows the total multiplied by the copy count, for example 200 bytes and
			// 3 copies formatted as 600 bytes, in red markup.
			ssize = services.getAccount().formatSize(total * copyCount, sizeUnits);
			ssize = "<font color=\"red\">" + ssize + "</font>";
			
			if (multipleFolders) {
				spaceWarnText.setText(Html.fromHtml(MessageFormat.format(getResources().getQuantityString(R.plurals.Protect_spaceWarnMulti, copyCount),
						paths.size(), copyCount, ssize)));
			} else {
				// Folder names are escaped so they are not read as markup
				spaceWarnText.setText(Html.fromHtml(MessageFormat.format(getResources().getQuantityString(R.plurals.Protect_spaceWarn1, copyCount),
						branchName == null ? null : TextUtils.htmlEncode(branchName), copyCount, ssize)));
			}
		}
	}
	
}
