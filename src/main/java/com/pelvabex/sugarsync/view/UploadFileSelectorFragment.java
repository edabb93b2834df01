/*
 * A dialog for browsing local storage and picking a folder or file. refreshList works out what to
 * show from currentPath: when it is null and there are several mount points it lists them
 * (localMode), otherwise it lists the sorted, non-hidden children of currentPath. One adapter
 * reads either MountInspector or the files list, depending on localMode. Row taps move into
 * readable directories, the up arrow goes to the parent or back to the mount list, and a row's
 * select button sends the absolute path through FragmentCallbackController and closes the dialog.
 */
package com.pelvabex.sugarsync.view;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import app.mobile.sync.MobileDeviceManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * This is a dialog with title for requesting file name to upload.
 */
public class UploadFileSelectorFragment extends DialogFragment 
implements View.OnClickListener, FileFilter, AdapterView.OnItemClickListener, Comparator<File> {

    /**
     * Filled only outside localMode; in localMode the adapter reads the mount points instead.
     */
    private ArrayList<File> files;
    private BaseAdapter adapter;
	private boolean foldersOnly;
	
	private boolean localMode;
	/**
	 * When true the up arrow is hidden; this is the mount list, or the only mount's root.
	 */
	private boolean atTopLevel;

	private String currentPath;
	private String title;

    private ViewGroup container;

	public UploadFileSelectorFragment() {
	}

	/**
	 * A null topPath is left out of the arguments, so the dialog starts at the top level.
	 */
	public static UploadFileSelectorFragment newInstance(String topPath, boolean foldersOnly) {
		UploadFileSelectorFragment frag = new UploadFileSelectorFragment();
		Bundle args = new Bundle();
		if (topPath != null) {
			args.putString("top_path", topPath);
		}
		args.putBoolean("folders_only", foldersOnly);
		frag.setArguments(args);
		return frag;
	}

	private View getItemView(int position, String main, File file,
            View convertView, ViewGroup parent) {
		if (getActivity() == null) {
			return new View(parent.getContext());
		}
        // A recycled view is reused only when it is a selector row; anything else is inflated
        // again.
        View v = (convertView != null && convertView.getId() == R.id.upload_selector_element) ? 
        		convertView :
        		getActivity().getLayoutInflater().inflate(R.layout.upload_selector_element, parent, false);
		((TextView) v.findViewById(R.id.text_main)).setText(main);
		((ImageView) v.findViewById(R.id.icon_main)).setImageResource(R.drawable.ic_filetype_folder);
		View s = v.findViewById(R.id.btn_select);
		// Mount-point rows have no select button; a mount is chosen by tapping the row.
		if (localMode) {
			s.setVisibility(View.GONE);
		} else {
			s.setVisibility(View.VISIBLE);
			s.setTag(file);
			s.setOnClickListener(this);			
		}
		View view = v.findViewById(R.id.view_customBackground);
		// The custom background is shown on odd positions only, which gives alternating rows.
		view.setVisibility(position % 2 == 1 ? View.VISIBLE : View.GONE);
		return v;
	}
	
	private void navigateUp() {
		MountInspector mi = MountInspector.getInstance();
		boolean isRoot = false;
		for (int i = 0; i < mi.getCount(); i++) {
			// A path equal to a mount path is a root, and going up from it leads to the mount
			// list.
			if (this.currentPath.equals(mi.getMountPath(i))) {
				isRoot = true;
				break;
			}
		}
		if (isRoot) {
			// upper level - select mount point
			this.currentPath = null;
			refreshList();
			return;
		}
    	// Otherwise the parent directory becomes the current path, and refreshList rebuilds the
    	// list for it.
    	this.currentPath = new java.io.File(this.currentPath).getParent();
		refreshList();
	}
	
	private void selectFile(File file) {
        FragmentCallbackController fragmentCallbackController = FragmentCallbackController.getOrCreate(getFragmentManager());
        // The path is put into the controller's pending results bundle before dispatch, so the
        // receiver of the select key can read it under selected_path.
        Bundle result = fragmentCallbackController.getPendingResults();
        result.putString("selected_path", file.getAbsolutePath());
        fragmentCallbackController.dispatchResult("LocalFileSelectorDialog_select");
        dismiss();
	}
    
	private void refreshList() {
		MountInspector mi = MountInspector.getInstanceRefreshed(false);

		if (this.currentPath == null) {
			// only root folders are here
			this.atTopLevel = true;
			// With a single mount the list is skipped and its root opens at once, titled with its
			// label.
			if (mi.getCount() == 1) {
				this.localMode = false;
				this.currentPath = mi.getMountPath(0);
				this.title = mi.getLabel(0);
			} else {
				this.localMode = true;
				this.title = MobileDeviceManager.getInstance().getDeviceName(false);
			}
		} else {
			// not top level - so we have absolute path here
			this.localMode = false;
			this.atTopLevel = false;
			this.title = null;
			for (int i = 0; i < mi.getCount(); i++) {
				if (this.currentPath.equals(mi.getMountPath(i))) {
					this.title = mi.getLabel(i);
					// A single mount's root counts as top level, so there is no up arrow.
					if (mi.getCount() == 1) {
						this.atTopLevel = true;
					}
				}
			}
		}
		if (!this.localMode) {
			File file = new File(this.currentPath);
			// For paths that are not a mount root, the folder's own name becomes the title.
			if (this.title == null) {
				this.title = file.getName();
			}
			File[] children = file.listFiles(this);
            this.files.clear();
            // listFiles returns null for unreadable paths and plain files
            if (children != null) {
				for (File tmp : children) {
					this.files.add(tmp);
				}
            }
            // Sorted with this class's compare, so names are in case-insensitive order.
            Collections.sort(this.files, this);
		}
		// refreshList first runs from onCreate, so the adapter exists before onCreateView gives it
		// to the ListView.
		if (this.adapter == null) {
			this.createAdapter();
		} else {
		    this.adapter.notifyDataSetChanged();
		}
		this.updateHeader();
	}

	private void createAdapter() {
        // setup list - mount points or files under current directory.
        this.adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return localMode ? MountInspector.getInstance().getCount() : files.size();
            }

            @Override
            public Object getItem(int location) {
                return localMode ? 
						MountInspector.getInstance().getLabel(location) :
						files.get(location);
            }

            @Override
            public long getItemId(int position) {
                // Every row has id 0; rows are looked up by position.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String main;
                File file = null;
                
				if (localMode) {
					main = (String) getItem(position);
				} else {
					file = (File) getItem(position);
					main = file.getName();
				}
				return getItemView(position, main, file, convertView, parent);
            }
        };
	}

	private void updateHeader() {
		// This method also runs from onCreate, before any view exists, and then does nothing.
		if (this.container == null) {
			return;
		}
        this.container.findViewById(R.id.progress).setVisibility(View.GONE);
		this.container.findViewById(R.id.UpArrow).setVisibility(this.atTopLevel ? View.INVISIBLE : View.VISIBLE);
		this.container.findViewById(R.id.btn_add_folder).setVisibility(View.INVISIBLE);
		((TextView)this.container.findViewById(R.id.titlestrip)).setText(this.title);		
	}

	@Override
	public int compare(File a, File b) {
		return a.getName().compareToIgnoreCase(b.getName());
	}

	@Override
	public boolean accept(File pathname) {
		// Hidden entries are never listed; when foldersOnly is set, plain files are left out too.
		if (pathname.isHidden()) return false;
		if (this.foldersOnly) {
			return pathname.isDirectory();
		}
		return true;
	}

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        this.container = (ViewGroup) inflater.inflate(R.layout.upload_selector, container, false);
        this.container.findViewById(R.id.UpArrow).setOnClickListener(this);
        this.container.findViewById(R.id.btn_add_folder).setOnClickListener(this);
        ListView lv = (ListView)this.container.findViewById(R.id.list);
		Drawable divider = ImageUtil.createDividerDrawable();
        lv.setDivider(divider);
        lv.setDividerHeight(1);
        lv.setAdapter(this.adapter);
        lv.setCacheColorHint(0);
        lv.setOnItemClickListener(this);
        getDialog().setTitle(R.string.UploadHandler_FilesTitle);
        this.updateHeader();
        return this.container;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    	lp.copyFrom(window.getAttributes());
        Display display = AndroidApp.getDisplay();
    	int width = display.getWidth();
    	int height = display.getHeight();
    	// For example, a 720x1280 display gives a width of 700 and a height of 1280 minus two
    	// panel heights.
    	lp.width = width - 20; // within 10 pix from both horizontal borders
    	if(width > height) {
    		// wider than tall: use the full height
    		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
    	} else {
    		// leave room for two panels and center vertically
    		lp.height = height - AndroidApp.getDimensionPixelSize(R.dimen.panel_height) * 2; 
    		lp.gravity = Gravity.CENTER_VERTICAL;
    	}
    	window.setAttributes(lp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.container = null;
		MountInspector.getInstanceRefreshed(true);
		Bundle bag = getArguments();
		// A saved path takes priority over the argument, so the dialog reopens where it was;
		// onSaveInstanceState writes it under the same key.
		if (savedInstanceState != null) {
			this.currentPath = savedInstanceState.getString("top_path");
		} else {
			this.currentPath = bag.getString("top_path");
		}
		this.foldersOnly = bag.getBoolean("folders_only");
		this.files = new ArrayList<File>();
		refreshList();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	    FragmentCallbackController fragmentCallbackController = FragmentCallbackController.getOrCreate(getFragmentManager());
	    // Dispatched without putting a path into the pending results.
	    fragmentCallbackController.dispatchResult("LocalFileSelectorDialog_cancel");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select:
			// The tag is the File that getItemView set on this button.
			File file = (File)v.getTag();
			selectFile(file);
			break;
		case R.id.UpArrow:
			navigateUp();
			break;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		if (this.localMode) {
			this.currentPath = MountInspector.getInstance().getMountPath(pos);
		} else {
			// Only readable directories can be entered; a tap on a file or an unreadable folder
			// does nothing.
			String path = ((java.io.File)this.adapter.getItem(pos)).getPath();
			if(!(new java.io.File(path)).canRead() || !(new java.io.File(path)).isDirectory()) {
				return;
			}
			this.currentPath = path;
		}
		refreshList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.currentPath != null) {
			outState.putString("top_path", this.currentPath);
		}
	}
}
