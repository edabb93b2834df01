/*
 * Lets the user browse local storage and pick a folder or file path, sending the result through
 * FragmentCallbackController as SELECT_ACTION with the path, or as CANCEL_ACTION. topPath is the
 * navigation state. When it is null, a single mount is opened directly, and several mounts are
 * listed by label as a virtual list. Otherwise it names a directory whose non-hidden entries are
 * shown sorted by name. Taps on rows and on the up arrow change topPath and call updateHierarchy,
 * which rebuilds the content, title and flags and then refreshes the adapter and header. The class
 * also acts as click listener, file filter and name comparator.
 */
package com.pelvabex.sugarsync.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.sync.MobileDeviceFactory;
import com.pelvabex.sugarsync.MountInspector;
import com.pelvabex.sugarsync.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalFileSelectorDialog extends DialogFragment implements View.OnClickListener, FileFilter, AdapterView.OnItemClickListener, Comparator<File>
{
	/**
	 * Action names and result key for FragmentCallbackController; SELECTED_PATH_PARAM holds the
	 * absolute path in the pending results.
	 */
	public static final String CANCEL_ACTION = "LocalFileSelectorDialog_cancel";
	public static final String SELECT_ACTION = "LocalFileSelectorDialog_select";
	public static final String SELECTED_PATH_PARAM = "selected_path";
	
	private static final String TOP_PATH_ARG = "top_path";
	private static final String FOLDERS_ONLY_ARG = "folders_only";
	
	/**
	 * The directory being shown, or null for the top level; it is saved across recreation so
	 * browsing resumes where it was.
	 */
	private String topPath;
	/**
	 * topLevel hides the up arrow; virtual means the list shows mount labels instead of files.
	 */
	private boolean topLevel;
	private boolean virtual;
	private String parentName;

	private ViewGroup container;

	private boolean foldersOnly;

	private BaseAdapter adapter;

	private ArrayList<File> content;

	public LocalFileSelectorDialog()
	{
	}

	/**
	 * A null topPath is not stored, so the dialog opens at the top level.
	 */
	public static LocalFileSelectorDialog getInstance(String topPath, boolean foldersOnly)
	{
		LocalFileSelectorDialog f = new LocalFileSelectorDialog();
		Bundle args = new Bundle();
		if (topPath != null)
		{
			args.putString(TOP_PATH_ARG, topPath);
		}
		args.putBoolean(FOLDERS_ONLY_ARG, foldersOnly);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		container = null;
		// Called with true here so the later getInstanceRefreshed(false) and getInstance() calls find an
		// instance.
		MountInspector.getInstanceRefreshed(true);
		Bundle b = getArguments();
		// A saved path takes precedence over the argument, so recreation keeps the folder the user
		// reached; foldersOnly always comes from the arguments.
		if (savedInstanceState != null)
		{
			topPath = savedInstanceState.getString(TOP_PATH_ARG);
		} else
		{
			topPath = b.getString(TOP_PATH_ARG);
		}
		foldersOnly = b.getBoolean(FOLDERS_ONLY_ARG);
		content = new ArrayList<File>();
		updateHierarchy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (topPath != null)
		{
			outState.putString(TOP_PATH_ARG, topPath);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancelling the dialog reports CANCEL_ACTION; a selection goes through selectFile
		// instead.
		FragmentCallbackController.getOrCreate(getFragmentManager()).dispatchResult(CANCEL_ACTION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		container = (ViewGroup) inflater.inflate(R.layout.upload_selector, parent, false);
		// Back arrow
		container.findViewById(R.id.UpArrow).setOnClickListener(this);
		container.findViewById(R.id.btn_add_folder).setOnClickListener(this);		
		ListView list = (ListView) container.findViewById(R.id.list);
		list.setDivider(LayoutUtils.getPadLineDrawable());
		list.setDividerHeight(1);
		// The adapter already exists here because onCreate ran updateHierarchy, which created it.
		list.setAdapter(adapter);
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setOnItemClickListener(this);
		getDialog().setTitle(R.string.UploadHandler_FilesTitle);
		// The header is filled here because the updateHierarchy call in onCreate ran before
		// container existed.
		onStateUpdated();
		return container;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Sizes the window to the display width less 20 pixels. In landscape the height is -1
		// (match parent); in portrait it is the display height less two panel heights, centred
		// vertically. For example, a 1080x1920 display with a 100 px panel gives 1060x1720.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Dialog d = getDialog();
		lp.copyFrom(d.getWindow().getAttributes());
		Display display = AndroidApp.getDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		lp.width = width - 20;
		if (width > height) // landscape
		{
			lp.height = -1;
		} else
		{
			lp.height = height - AndroidApp.getDimensionPixelSize(R.dimen.panel_height) * 2;
			lp.gravity = Gravity.CENTER_VERTICAL;
		}
		d.getWindow().setAttributes(lp);
	}

	/**
	 * Hides the progress indicator, shows the up arrow only below the top level and writes
	 * parentName into the title strip; it does nothing until onCreateView has set container.
	 */
	private void onStateUpdated()
	{
		if (container != null)
		{
			container.findViewById(R.id.progress).setVisibility(View.GONE);
			container.findViewById(R.id.UpArrow).setVisibility(topLevel ? View.INVISIBLE : View.VISIBLE);
			container.findViewById(R.id.btn_add_folder).setVisibility(View.INVISIBLE);
			TextView title = (TextView) container.findViewById(R.id.titlestrip);
			title.setText(parentName);
		}
	}

	/**
	 * Derives the view state from topPath. With no path and exactly one mount, it opens that mount
	 * directly as the top level; with zero or several mounts, the list is virtual and titled with
	 * the device name. With a path, the title is the matching mount label if there is one,
	 * otherwise the folder name, and the path counts as the top level only when it is the only
	 * mount.
	 */
	private void updateHierarchy()
	{
		MountInspector inspector = MountInspector.getInstanceRefreshed(false);
		if (topPath == null)
		{
			topLevel = true;
			if (inspector.getCount() == 1)
			{
				virtual = false;
				topPath = inspector.getMountPath(0);
				parentName = inspector.getLabel(0);
			} else
			{
				virtual = true;
				parentName = MobileDeviceFactory.getInstance().getDeviceName(false);
			}
		} else
		{
			virtual = false;
			topLevel = false;
			parentName = null;
			for (int i = 0; i < inspector.getCount(); i++)
			{
				if (topPath.equals(inspector.getMountPath(i)))
				{
					parentName = inspector.getLabel(i);
					if (inspector.getCount() == 1)
					{
						topLevel = true;
					}
				}
			}
		}
		
		if (!virtual)
		{
    		File parent = new File(topPath);
    		if (parentName == null)
    		{
    			parentName = parent.getName();
    		}
    		// listFiles applies accept as the filter and returns null when the folder cannot be
    		// listed, which leaves the list empty; entries are then sorted by compare.
    		File[] list = parent.listFiles(this);
    		content.clear();
    		if (list != null)
    		{
    			for (File f : list)
    			{
    				content.add(f);
    			}
    		}
    		Collections.sort(content, this);
		}
		// The adapter reads virtual and content each time it is asked, so after it is first built
		// a change notice is enough.
		if (adapter == null)
		{
			createAdapter();
		} else
		{
			adapter.notifyDataSetChanged();
		}
		onStateUpdated();
	}

	/**
	 * A row is reused only when convertView has the row layout's id, and every row shows the
	 * folder icon. Virtual rows (mount labels) get no select button because they have no File;
	 * other rows carry their File in the button's tag for onClick.
	 */
	private View getViewForOneRow(String name, File f, View convertView, ViewGroup parent)
	{
		View v;
		if (getActivity() == null)
		{
			// Without an activity there is no inflater, so an empty placeholder view is returned.
			v = new View(parent.getContext());
		} else
		{
			if (convertView != null && convertView.getId() == R.id.upload_selector_element)
			{
				v = convertView;
			} else
			{
				v = getActivity().getLayoutInflater().inflate(R.layout.upload_selector_element, parent, false);
			}
			TextView tvMain = (TextView) v.findViewById(R.id.text_main);			
			tvMain.setText(name);
			((ImageView) v.findViewById(R.id.icon_main)).setImageResource(R.drawable.localfile_folder);
			View right = v.findViewById(R.id.btn_select);
			
			if (virtual)
			{
				right.setVisibility(View.GONE);
			} else
			{
				right.setVisibility(View.VISIBLE);
				right.setTag(f);
				right.setOnClickListener(this);
			}
		}
		return v;
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.UpArrow:
				goUp();
				break;
				
			case R.id.btn_select:
				selectFile((File) v.getTag());
				break;
		}
	}

	private void createAdapter()
	{
		adapter = new BaseAdapter()
		{
			@Override
			public int getCount()
			{
				// In virtual mode the count comes from the mounts in MountInspector; otherwise it
				// is the size of the sorted content list.
				return virtual ? MountInspector.getInstance().getCount() : content.size();
			}

			@Override
			public Object getItem(int position)
			{
				return virtual ? MountInspector.getInstance().getLabel(position) : content.get(position);
			}

			@Override
			public long getItemId(int position)
			{
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				File f = null;
				String name;
				if (virtual)
				{
					name = (String) getItem(position);
				} else
				{
					f = (File) getItem(position);
					name = f.getName();
				}
				return getViewForOneRow(name, f, convertView, parent);
			}
		};
	}

	/**
	 * Going up from a mount root returns to the top level (topPath null) rather than to the
	 * mount's parent directory; any other folder moves to its parent.
	 */
	private void goUp()
	{
		MountInspector inspector = MountInspector.getInstance();
		for (int i = 0; i < inspector.getCount(); i++)
		{
			if (topPath.equals(inspector.getMountPath(i)))
			{
				topPath = null;
				updateHierarchy();
				return;
			}
		}
		topPath = new File(topPath).getParent();
		updateHierarchy();
	}
	
	/**
	 * Puts the absolute path into the controller's pending results before dispatching, so the
	 * receiver finds it together with the action, then closes the dialog.
	 */
	private void selectFile(File f)
	{
		FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
		controller.getPendingResults().putString(SELECTED_PATH_PARAM, f.getAbsolutePath());
		controller.dispatchResult(SELECT_ACTION);
		dismiss();
	}
	
	/**
	 * Hidden entries are always dropped; with foldersOnly set, only directories pass.
	 */
	public boolean accept(File pathname)
	{
		if (pathname.isHidden())
		{
			return false;
		} else if (foldersOnly)
		{
			return pathname.isDirectory();
		}
		return true;
	}

	/**
	 * In the virtual list the row position indexes the mounts directly. In a folder, taps on plain
	 * files or unreadable entries are ignored, and only readable directories are entered.
	 * Selection happens through each row's select button instead.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
	{
		if (virtual)
		{
			topPath = MountInspector.getInstance().getMountPath(pos);
		} else
		{
    		String path = ((File) adapter.getItem(pos)).getPath();
    		File f = new File(path);
    		if (!f.canRead() || !f.isDirectory())
    		{
    			return;
    		}
    		topPath = path;
		}
		updateHierarchy();
	}

	/**
	 * Orders by name, ignoring case; for example, "alpha" comes before "Beta", which comes before
	 * "gamma".
	 */
	public int compare(File lhs, File rhs)
	{
		return lhs.getName().compareToIgnoreCase(rhs.getName());
	}

}
