/*
 * Shows the workspace screen as a six-row list in which each of three sections (recent documents
 * and shortcuts, predefined folders, devices) has a title row followed by a grid row. Records that
 * arrive through updateAvailable are routed by addToGrid into one of three RecordAdapters. On the
 * first delivery, the recent-documents, shortcuts and phone items are added once, guarded by a
 * flag on filesAdapter. setupGridLayoutParams stores each grid's column count in numColumnsArr and
 * getRowHeight reads it, so a grid must be set up before its height is asked for. A tap on any
 * grid goes to makeSelection, which opens the matching next view.
 */
package com.pelvabex.sugarsync.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.handler.WorkspaceListViewHandler;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileBrowser;

import java.text.MessageFormat;
import java.util.Vector;

public class Android15WorkspaceListView extends SugarSyncListView {		
	/**
	 * Pixels taken off the display width so that titles and grids are narrower than the screen and
	 * centred.
	 */
	private static final int TOTAL_SIDE_MARGIN = 40;
	private static final int RECENT_DOCS_ROW_HEIGHT = 84;
	private static final int ICON_SIZE = 65;
	private static final int FOLDERS_ONE_ROW_HEIGHT = RECENT_DOCS_ROW_HEIGHT; 
	/**
	 * Height of one device row; in landscape it is also the width per column, because
	 * setupGridLayoutParams divides the display width by it.
	 */
	private static final int DEVICES_ONE_ROW_HEIGHT = 120; 
	private static final int SECTION_VERTICAL_MARGIN = 18;		
	private static final int SECTION_BG_COLOR = Color.WHITE;
	private static final int ICON_NO_LABEL_HEIGHT = 68;
	private static final int ICON_LABEL_HEIGHT = 88;	
	
	/**
	 * Indices into numColumnsArr and cases of getRowHeight; they are not the list positions of the
	 * rows.
	 */
	private static final int RECENT_DOCS_INDEX = 0;
	private static final int DEVICES_INDEX = 1;
	private static final int PREDEFINED_FOLDERS_INDEX = 2;
	
	/**
	 * Grid adapter over a Vector of records that callers edit directly and must then notify, as
	 * notifyUI does. Every item id is 0, and getView builds a fresh cell instead of reusing
	 * convertView.
	 */
	class RecordAdapter extends BaseAdapter {
		
		Vector<BBRecord> records;
		boolean showText;
		
		RecordAdapter() {
			this.showText = true;
			records = new Vector<BBRecord>();
		}
		
		public int getCount() {
			return records.size();  
		}
	
		/**
		 * Removes only the first record whose path matches; breaking right after remove stops the
		 * for-each loop from stepping over the changed Vector, which would throw
		 * ConcurrentModificationException.
		 */
		public void deleteRecord(BBRecord toBeDeleted) {
			for (BBRecord bbr : records) {
				if (bbr.getPath().equals(toBeDeleted.getPath())) {
					records.remove(bbr);
					break;
				}				
			}
		}
		

		public Object getItem(int position) {
			return records.elementAt(position);
		}

		
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			return getIconTextView((BBRecord)getItem(position), showText);
		}
		
	}	
	
	private ArrayAdapter<String> workspaceAdapter;
	
	private RecordAdapter recentDocsAdapter;
	private RecordAdapter devicesAdapter;
	private RecordAdapter foldersAdapter;
	/**
	 * Column count per section, indexed by the *_INDEX constants, written by setupGridLayoutParams
	 * and read by getRowHeight.
	 */
	private int[] numColumnsArr;
	
	/**
	 * Path endings that mark special folders; addToGrid, makeSelection and getIconResID each test
	 * them with endsWith.
	 */
	public static final String WEB_ARCHIVE_SUFFIX = "/1";
	public static final String MAGIC_BRIEFCASE_SUFFIX = "/2";
	public static final String MOBILE_PHOTOS_SUFFIX = "/3";	
	
	public static final String LOCAL_ITEM_NAME = 
			AndroidApp.getApplicationContext().getString(R.string.Workspace_sd_card);
	public static final String SHARED_FOLDER_ITEM_NAME = 
			AndroidApp.getApplicationContext().getString(R.string.Workspace_shared_folders);	
	public static final String GALLERY_ITEM_NAME = 
		AndroidApp.getApplicationContext().getString(R.string.Workspace_photo_gallery);
	public static final String OFFLINE_ITEM_NAME = 
			AndroidApp.getApplicationContext().getString(R.string.Workspace_offline_folders);	
	public static final String RECENT_DOCS_ITEM_NAME = 
			AndroidApp.getApplicationContext().getString(R.string.Workspace_recent_documents);	
	public static final String SHORTCUTS_ITEM_NAME = 
			AndroidApp.getApplicationContext().getString(R.string.Workspace_shortcuts);	
	

	public Android15WorkspaceListView(Context context, BBRecord rec) {
		super(context, rec);
		handler = new WorkspaceListViewHandler(rec);	
		
	}


	/**
	 * Refills the grids from records already held in filesAdapter. Recent-documents and shortcuts
	 * items go straight into recentDocsAdapter, and every other record goes through addToGrid as
	 * type 1, so it lands in the folders or devices grid.
	 */
	public Android15WorkspaceListView(Context context, SugarSyncListView oldView) {
		super(context, oldView);
		
		for (int i = 0; i < filesAdapter.getCount(); i++) {
			BBRecord bbr = (BBRecord) filesAdapter.getItem(i);
			if (bbr.toString().equals(RECENT_DOCS_ITEM_NAME)) {
				recentDocsAdapter.records.add(bbr);
				recentDocsAdapter.notifyDataSetChanged();
			} else if (bbr.toString().equals(SHORTCUTS_ITEM_NAME)) {
				recentDocsAdapter.records.add(bbr);
				recentDocsAdapter.notifyDataSetChanged();
			} else {
				addToGrid(bbr, 1);
			}
		}
	}	
	
	
	/**
	 * Adds six entries because getViewForOneRow uses each even position as a section title and the
	 * next odd position as that section's grid. The repeated string at the odd position is built
	 * into a title and then replaced by the grid.
	 */
	protected void setup(Context context, BBRecord rec) {
		super.setup(context, rec);	
		setBackgroundColor(SECTION_BG_COLOR);
		setDivider(new ColorDrawable(SECTION_BG_COLOR));
		setDividerHeight(SECTION_VERTICAL_MARGIN);
		setSelector(new ColorDrawable(0)); // Make the highlight transparent in this view	
		numColumnsArr = new int[3];
		allowsSharing = false;
		
		workspaceAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1) {
			public View getView(int position, View convertView, ViewGroup parent) {
				return getViewForOneRow(position, convertView);
			}
		};
		
		this.setAdapter(workspaceAdapter);
		
		workspaceAdapter.add(this.getContext().getString(R.string.Workspace_recent_docs_section));
		workspaceAdapter.add(this.getContext().getString(R.string.Workspace_recent_docs_section));
		workspaceAdapter.add(this.getContext().getString(R.string.Workspace_predefined_folders_section));
		workspaceAdapter.add(this.getContext().getString(R.string.Workspace_predefined_folders_section));
		workspaceAdapter.add(this.getContext().getString(R.string.Workspace_devices_section));
		workspaceAdapter.add(this.getContext().getString(R.string.Workspace_devices_section));
		recentDocsAdapter = new RecordAdapter();
		devicesAdapter = new RecordAdapter();
		foldersAdapter = new RecordAdapter();
	}


	/**
	 * Builds a centred section header pinned to the top of a RelativeLayout parent, sized to the
	 * display width minus totalSideMargin: 480 - 40 gives 440 pixels.
	 */
	public static TextView getRowTitle(Activity act, String title, int totalSideMargin) {
		Display d = act.getWindowManager().getDefaultDisplay();
		int displayWidth = d.getWidth();
		
		TextView rowTitle = new TextView(act);
		GradientDrawable bg = (GradientDrawable) act.getResources().getDrawable(R.drawable.tab_selected_gradient);
		rowTitle.setBackgroundDrawable(bg); 
		rowTitle.setText(title);
		rowTitle.setTextSize(18.0f);
		rowTitle.setTextColor(Color.WHITE);
		rowTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth-totalSideMargin, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rowTitle.setLayoutParams(params);
		return rowTitle;
	}
	
	
	@Override
	public void willBeVisible() {
		super.willBeVisible();
		parentActivity.setTitleBarVisibility(View.GONE);
	}
	

	@Override
	public void willBeInvisible() {
		super.willBeInvisible();
		parentActivity.setTitleBarVisibility(View.VISIBLE);
	}
	

	/**
	 * Recent-documents grid with two columns in portrait; getRowHeight gives this section
	 * FOLDERS_ONE_ROW_HEIGHT whatever its item count.
	 */
	private View getRecentDocsView() {
		final GridView recentDocsView = new GridView(getContext());		
		recentDocsView.setAdapter(recentDocsAdapter);
		recentDocsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				makeSelection((BBRecord)recentDocsAdapter.getItem(position));				
			}			
		});	
		setupGridLayoutParams(recentDocsView, recentDocsAdapter.getCount(), 2, RECENT_DOCS_INDEX);	
		RelativeLayout recentDocsLayout = new RelativeLayout(getContext());
		recentDocsLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getRowHeight(RECENT_DOCS_INDEX)));		
		return recentDocsView;
	}

	
	/**
	 * Device grid whose height grows with the number of devices. setupGridLayoutParams must run
	 * before getRowHeight(DEVICES_INDEX), because it stores the column count that getRowHeight
	 * divides by.
	 */
	private View getDevicesView() {
		final GridView devicesView = new GridView(getContext());		
		devicesView.setAdapter(devicesAdapter);
		devicesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				makeSelection((BBRecord)devicesAdapter.getItem(position));				
			}			
		});		
		setupGridLayoutParams(devicesView, devicesAdapter.getCount(), 2, DEVICES_INDEX);
		RelativeLayout devicesLayout = new RelativeLayout(getContext());
		devicesLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getRowHeight(DEVICES_INDEX)));
		devicesView.setMinimumHeight(getRowHeight(DEVICES_INDEX));
		return devicesView;
	}


	/**
	 * Folder grid set up like the recent-documents grid, with a fixed single-row height.
	 */
	private View getFoldersView() {
		final GridView foldersView = new GridView(getContext());		
		foldersView.setAdapter(foldersAdapter);
		foldersView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				makeSelection((BBRecord)foldersAdapter.getItem(position));				
			}			
		});			
		setupGridLayoutParams(foldersView, foldersAdapter.getCount(), 2, PREDEFINED_FOLDERS_INDEX);
		RelativeLayout foldersLayout = new RelativeLayout(getContext());
		foldersLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getRowHeight(PREDEFINED_FOLDERS_INDEX)));
		return foldersView;
	}
	
	
	/**
	 * Sizes a grid to the display width minus TOTAL_SIDE_MARGIN and leaves 46 pixels at its top.
	 * It uses numPortraitColumns in portrait and display width / DEVICES_ONE_ROW_HEIGHT in
	 * landscape, capped by numItems. Example: an 800 x 480 display gives 800 / 120 = 6 columns,
	 * cut to 4 when there are four items; with no items the count becomes 0.
	 */
	private void setupGridLayoutParams(GridView gridView, int numItems, int numPortraitColumns, int row) {
		Display d = parentActivity.getWindowManager().getDefaultDisplay();
		int displayWidth = d.getWidth();
		int displayHeight = d.getHeight();
		gridView.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth-TOTAL_SIDE_MARGIN, RelativeLayout.LayoutParams.FILL_PARENT);		
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);	
		params.setMargins(0, 46, 0, 0);
		gridView.setLayoutParams(params);
		gridView.setGravity(Gravity.CENTER);
		gridView.setVerticalSpacing(8);
		// In landscape the column count follows the screen width
		if (displayWidth > displayHeight) {
			numPortraitColumns = displayWidth / DEVICES_ONE_ROW_HEIGHT;
		}
		if (numPortraitColumns > numItems) {
			numPortraitColumns = numItems;
		}
		gridView.setNumColumns(numPortraitColumns);			
		numColumnsArr[row] = numPortraitColumns;
	}
		
	
	/**
	 * Builds new views on every call and ignores convertView. Even positions return the section
	 * title, while odd positions swap in the grid: 1 is recent documents, 3 is folders and 5 is
	 * devices. Any position past 5 returns an empty white RelativeLayout.
	 */
	public View getViewForOneRow(int position, View convertView) {
		Display d = parentActivity.getWindowManager().getDefaultDisplay();
		int displayWidth = d.getWidth();
		RelativeLayout innerSection = new RelativeLayout(getContext());
		innerSection.setBackgroundColor(SECTION_BG_COLOR);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth-TOTAL_SIDE_MARGIN, RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);	
		View title = getRowTitle(parentActivity, workspaceAdapter.getItem(position), TOTAL_SIDE_MARGIN);
		title.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		
		// Each section takes two rows: its title row followed by its grid row
		switch (position) {
			case 0:
				break;
			case 1:
				View rdView = getRecentDocsView();
				rdView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getRowHeight(RECENT_DOCS_INDEX)));			
				title = rdView;
				break;
			case 2:
				break;
			case 3:
				View foView = getFoldersView();
				foView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getRowHeight(PREDEFINED_FOLDERS_INDEX)));			
				title = foView;
				break;
			case 4:
				break;
			case 5:
				View dView = getDevicesView();	
				dView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, getRowHeight(DEVICES_INDEX)));			
				title = dView;
				break;
			default:
				innerSection.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
				title = innerSection;
				break;
		}
		return title;
	}
	

	/**
	 * Only the devices row varies: the item count divided by the stored column count, rounded up,
	 * times 120, plus 20 for a single row. So 5 devices in 2 columns give ceil(2.5) = 3 rows and
	 * 360 pixels, and 2 devices give 120 + 20 = 140. With 0 devices the column count is also 0,
	 * 0.0 / 0 is NaN, and the int cast makes the height 0.
	 */
	private int getRowHeight(int row) {
		int result = FOLDERS_ONE_ROW_HEIGHT;
		switch (row) {
		case RECENT_DOCS_INDEX:
			break;
		case DEVICES_INDEX:
			int numRows = (int) Math.ceil((double)devicesAdapter.getCount() / numColumnsArr[row]);
			result = numRows * DEVICES_ONE_ROW_HEIGHT;
			if (numRows == 1) {
				result += 20;
			}
			break;
		case PREDEFINED_FOLDERS_INDEX:
			break;
		}
		return result;
	}
	

	/**
	 * Places the icon at the top and, when showText is set, a single-line label ellipsized at the
	 * end along the bottom. A null record yields an empty cell of the same height. View ids 0 and
	 * 1 are local to this layout.
	 */
	private View getIconTextView(BBRecord oneRec, boolean showText) {
		RelativeLayout layout = new RelativeLayout(getContext());				
		int height;		
		if (showText) {
			height = ICON_LABEL_HEIGHT;
		} else {
			height = ICON_NO_LABEL_HEIGHT;
		}		
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, height));		
		int viewID = 0;
		
		if (oneRec != null) {				
			ImageView icon = new ImageView(getContext());
			icon.setId(viewID++);
			icon.setImageResource(getIconResID(oneRec));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ICON_SIZE, ICON_SIZE);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			icon.setLayoutParams(params);
			layout.addView(icon);		
			
			if (showText) {
				TextView tv = new TextView(getContext());
				tv.setId(viewID++);
				tv.setTextColor(Color.BLACK);
				tv.setSingleLine();				
				tv.setText(oneRec.toString());			
				tv.setEllipsize(TextUtils.TruncateAt.END);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params1.addRule(RelativeLayout.CENTER_HORIZONTAL);				
				tv.setLayoutParams(params1);
				layout.addView(tv);
			}		
		}	
	
		return layout;
	}
	
	
	/**
	 * Refreshes one grid's adapter and then redraws this list's rows, whose grid heights come from
	 * the adapters' counts.
	 */
	private void notifyUI(final RecordAdapter adapter) {
		adapter.notifyDataSetChanged();
		invalidateViews();
	}
	

	/**
	 * Removes any record with the same path first, so a repeated update never duplicates a cell.
	 * For type 1 the record is put back at position, or appended when position is -1; for any
	 * other type it is only removed.
	 */
	private void updateAdapter(RecordAdapter adapter, BBRecord newRec, int type, int position) {
		adapter.deleteRecord(newRec);
		if (type == 1) {
			if (position != -1) {				
				adapter.records.insertElementAt(newRec, position);
			} else {
				adapter.records.add(newRec);
			}		
		}				
		notifyUI(adapter);
	}
	

	/**
	 * Routes by path ending: "/2" goes first in the folders grid and "/1" goes to its end.
	 * Everything else counts as a device, and the record named getPhoneName() is kept first.
	 */
	private void addToGrid(BBRecord newRec, int type) {		
		if (newRec.getPath().endsWith(MAGIC_BRIEFCASE_SUFFIX)) {
			updateAdapter(foldersAdapter, newRec, type, 0);
		} else if (newRec.getPath().endsWith(WEB_ARCHIVE_SUFFIX)) {
			updateAdapter(foldersAdapter, newRec, type, -1);
		} else {
			if (newRec.toString().equals(getPhoneName())) {
				updateAdapter(devicesAdapter, newRec, type, 0);			
			} else {
				updateAdapter(devicesAdapter, newRec, type, -1);			
			}
		}
	}
	
	
	@Override
	protected void updateAvailable(final BBRecord newRec, final int type, boolean updatePageLabel) {
		super.updateAvailable(newRec, type, updatePageLabel);
		
		parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				addToGrid(newRec, type);			
				
				if (!filesAdapter.getCustomItemsAdded()) {
					BBRecord recentRec = new BBCustomNonDSRecord(RECENT_DOCS_ITEM_NAME, true);
					insertSorted(recentRec);
					recentDocsAdapter.records.add(recentRec);
					BBRecord shortcutRec = new BBCustomNonDSRecord(SHORTCUTS_ITEM_NAME, true);
					insertSorted(shortcutRec);
					recentDocsAdapter.records.add(shortcutRec);
					notifyUI(recentDocsAdapter);

					BBRecord sdRec = new BBCustomNonDSRecord(getPhoneName(), true);
					insertSorted(sdRec);
					devicesAdapter.records.insertElementAt(sdRec, 0);
					notifyUI(devicesAdapter);
					filesAdapter.setCustomItemsAdded(true);
				}	
			}
		});
	}	

	
	/**
	 * Runs the checks in order, so the fixed names win over isWorkspace and over the path
	 * suffixes. The phone item clears the shared record in SugarSyncDataExchange before starting
	 * FileBrowser; the other choices push a new list view onto parentActivity. Every branch logs
	 * an analytics event except a plain folder with neither suffix.
	 */
	public void makeSelection(BBRecord selected) {		
		if (selected.toString().equals(RECENT_DOCS_ITEM_NAME)) {		
			FlurryAgent.onEvent("OpenRecentDocs");
			parentActivity.pushNewFolderList(new RecentDocsListView(parentActivity, selected), true);
		} else if (selected.toString().equals(SHORTCUTS_ITEM_NAME)) {
			parentActivity.pushNewFolderList(new ShortcutsListView(parentActivity, selected), true);
			FlurryAgent.onEvent("OpenShortcuts");
		} else if (selected.toString().equals(getPhoneName())) {	
			Intent i = new Intent(getContext(), FileBrowser.class);
			SugarSyncDataExchange.getInstance().setRecord(null);
			getContext().startActivity(i);
			FlurryAgent.onEvent("OpenWorkspace");
		} else if (selected.isWorkspace()) {
			parentActivity.pushNewFolderList(new RootFolderListView(parentActivity, selected), true);
			FlurryAgent.onEvent("OpenWorkspace");
		} else {
			if (selected.getPath().endsWith(MAGIC_BRIEFCASE_SUFFIX)) {
				FlurryAgent.onEvent("OpenMagicBriefcase");
			} else if (selected.getPath().endsWith(WEB_ARCHIVE_SUFFIX)) {
				FlurryAgent.onEvent("OpenWebArchive");
			}
			parentActivity.pushNewFolderList(new SugarSyncListView(parentActivity, selected), true);
		}
	}

	
	/**
	 * Formats the Workspace_sd_card template with MessageFormat, substituting Build.MODEL, whereas
	 * LOCAL_ITEM_NAME keeps that template unformatted.
	 */
	public static String getPhoneName() {	
		String template = AndroidApp.getApplicationContext().getString(R.string.Workspace_sd_card);
		return MessageFormat.format(template, Build.MODEL);		
	}	

	
	public void makeSelection(int position) {
	}

	
	/**
	 * Checks named items and path suffixes first. Other records use their numeric "icon" field as
	 * drawable "c_" + (value + 1), so icon 4 gives c_5. A null value or a RecordException falls
	 * back to c_1, and a name with no matching drawable makes getIdentifier return 0.
	 */
	protected int getIconResID(BBRecord rec) {
		int TID;
		if (rec.toString().equals(RECENT_DOCS_ITEM_NAME)) {
			TID = R.drawable.recent_docs; 
		} else if (rec.toString().equals(SHORTCUTS_ITEM_NAME)) {
			TID = R.drawable.shortcuts;
		} else if (rec.toString().equals(OFFLINE_ITEM_NAME)) {
			TID = R.drawable.c_1;
		} else if (rec.toString().equals(getPhoneName())) {
			TID = R.drawable.my_phone;
		} else if (rec.getPath().endsWith(MAGIC_BRIEFCASE_SUFFIX)) {
			TID = R.drawable.c_65;
		} else if (rec.getPath().endsWith(WEB_ARCHIVE_SUFFIX)) {
			TID = R.drawable.web_archive;
		} else {
			UnsignedLong ul = null;
			try {
				ul = rec.getRec().getUIntValue("icon");
			} catch (RecordException e) {
			}		
			if (ul != null) {
				TID = getResources().getIdentifier("c_"+(ul.intValue()+1), "drawable", "com.pelvabex.sugarsync");
			} else {
				TID = R.drawable.c_1;
			}
		}
		return TID;
	}
	
}
