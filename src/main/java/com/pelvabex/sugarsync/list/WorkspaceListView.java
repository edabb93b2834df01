/*
 * Builds the workspace home screen as a list of three sections: recent documents and shortcuts,
 * predefined folders, and devices. Each section row holds a GridView backed by its own
 * RecordAdapter. Records from updateAvailable are sent to the folders or devices grid by path
 * suffix and kept sorted there. Those two grids save name, path and icon to the current user's
 * preferences, so placeholder records show until handleUpdatesComplete drops them. Connection
 * callbacks set `enabled`, which greys out cells and, on connect, starts a new query;
 * willBeVisible registers the listeners and willBeInvisible removes them.
 */
package com.pelvabex.sugarsync.list;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.handler.WorkspaceListViewHandler;
import com.pelvabex.app.recordwrapper.BBCustomNonDSRecord;
import com.pelvabex.app.recordwrapper.BBMobileDeviceRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.MobileDeviceFactory;
import com.pelvabex.datastore.recordwrapper.WorkspaceRecord;
import com.pelvabex.record.RecordException;
import com.pelvabex.record.UnsignedLong;
import com.pelvabex.sugarsync.ConnectionStateTracker;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.FileBrowser;
import com.pelvabex.sugarsync.activity.MainActivity;
import com.pelvabex.sugarsync.service.IConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WorkspaceListView extends SugarSyncListView implements
					MobileDeviceFactory.DeviceNameListener, IConnectionListener{

	/**
	 * Ids of the three local entries made in insertCustomRecords; makeSelection and getIconResID
	 * switch on them, and BBLocalEntryRecord.compareTo uses RECENT_DOCS_ID to sort that entry
	 * first.
	 */
	private static final int RECENT_DOCS_ID = 0;
	private static final int SHORTCUTS_ID = 1;
	private static final int LOCAL_DEVICE_ID = 2;
	private ArrayAdapter<String> workspaceAdapter;
	private RecordAdapter devicesAdapter;
	private RecordAdapter foldersAdapter;
	private RecordAdapter recentDocsAdapter;
	/**
	 * True only from connected() until the next connecting() or connectionFailed(); it drives cell
	 * enablement, text colour and which title bar controls are visible.
	 */
	private boolean enabled = false;
	private boolean customPanelAdded = false;
	/**
	 * Set from tracker state 4 when shown and by connectionFailed, cleared by connecting; together
	 * with enabled it picks the progress indicator or the offline button.
	 */
	private boolean connectFailed;

	/**
	 * Maps a type code to a grid adapter: 1 gives recent docs, 3 gives devices, and 2 or any other
	 * value gives folders. These codes differ from the 0..2 section positions used in
	 * getViewForOneRow.
	 */
	public BaseAdapter getRecordAdapter(int adapterType)
	{
		RecordAdapter adapter;
		switch (adapterType)
		{
		case 1:
			adapter = recentDocsAdapter; 
			break;
		case 3:
			adapter = devicesAdapter;
			break;
		case 2:
		default:
			adapter =  foldersAdapter;
		}
		return adapter;
	}
	
	public WorkspaceListView(BBRecord rec) 
	{
		super(rec);
		// insertCustomRecords writes into recentDocsAdapter and devicesAdapter, which are created
		// in setup, so both must already exist when it runs.
		insertCustomRecords();
	}
	
	@Override
	protected void setup (BBRecord rec) {
		super.setup(rec);
		// getView is overridden so each of the three positions renders a whole section through
		// getViewForOneRow instead of the plain list item layout. The order of the adds fixes
		// positions 0, 1 and 2, which getViewForOneRow switches on.
		workspaceAdapter = new ArrayAdapter<String>(
				AndroidApp.getApplicationContext(),
				android.R.layout.simple_list_item_1) {
			@Override
			public View getView (int position, View convertView, ViewGroup parent){
				return getViewForOneRow(position, convertView);
			}
		};
		workspaceAdapter.add(AndroidApp.getString(R.string.Workspace_recent_docs_section));
		workspaceAdapter.add(AndroidApp.getString(R.string.Workspace_predefined_folders_section));
		workspaceAdapter.add(AndroidApp.getString(R.string.Workspace_devices_section));
		// Each RecordAdapter constructor calls restoreRecordsSet. The base getPrefName returns
		// null, so recent docs start empty while folders and devices reload their saved
		// placeholders.
		recentDocsAdapter = new RecordAdapter();
		devicesAdapter = new DevicesAdapter();
		foldersAdapter = new FoldersAdapter();
	}
	
	/**
	 * The title is as wide as the display minus the given total side margin and sits centred at
	 * the top of a RelativeLayout parent. For example, a 480 px display with a 20 px margin gives
	 * a 460 px wide title.
	 */
	public static TextView getRowTitle(Activity act, String title, int totalSideMargin) {
		Display d = act.getWindowManager().getDefaultDisplay();
		int displayWidth = d.getWidth();
		TextView rowTitle = new TextView(act);
		GradientDrawable bg = (GradientDrawable)act.getResources().getDrawable(R.drawable.tab_selected_gradient);
		rowTitle.setBackgroundDrawable(bg);
		rowTitle.setText(title);
		rowTitle.setTextSize(18);
		rowTitle.setTextColor(Color.WHITE);
		rowTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(displayWidth - totalSideMargin, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rowTitle.setLayoutParams(params);
		return rowTitle;
	}
	
	@Override
	public void onDeviceNameChanged() {
		// Posted to the UI thread because adapter change notifications must run there.
		AndroidApp.runOnUi(new Runnable() {
			@Override
			public void run() {
		    	// devices adapter is the only one with phone in it.
		        notifyUI(devicesAdapter);
			}
		});
	}

	@Override
	public void willBeVisible(MainActivity mainActivity, DataSetObserver observer) {
		super.willBeVisible(mainActivity, observer);
		AndroidApp.correctSetAdapter(container, workspaceAdapter);
		ConnectionStateTracker tracker = parentActivity.getConnectionTracker();
		tracker.addListener(this);
		// Reads the current state once so the screen reflects a connection that was already up (2)
		// or had already failed (4) before this listener was added.
		connectFailed = tracker.getConnectionState() == 4;
		if (tracker.getConnectionState() == 2)
			connected();
		ViewGroup header = (ViewGroup)parentActivity.getLayoutInflater().inflate(R.layout.second_header_main, null);
		setupCustomTitleBar(header);
		// Marks the header as set up; updateSecondPanel checks this flag, and willBeInvisible
		// clears it.
		customPanelAdded = true;
		// Paired with removeDeviceNameListener in willBeInvisible, so each show needs a matching
		// hide.
		MobileDeviceFactory.getInstance().addDeviceNameListener(this);
	}

	private void setupCustomTitleBar(ViewGroup header)
	{
		View v = header.findViewById(R.id.btn_settings);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TestBridge.onFlurryEvent("HomeScreenSettings");
			}
		});
		// Settings and gift appear only while enabled. Progress shows while neither enabled nor
		// failed, and the offline button shows only when not enabled and failed.
		v.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
		v = header.findViewById(R.id.btn_gift);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		v.setVisibility(enabled? View.VISIBLE: View.INVISIBLE);
		v = header.findViewById(R.id.progress);
		v.setVisibility(enabled || connectFailed? View.INVISIBLE: View.VISIBLE);
		v = header.findViewById(R.id.btn_offline);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		v.setVisibility(enabled || !connectFailed? View.INVISIBLE: View.VISIBLE);
		if (parentActivity.getBranding().isLenovoUser()) {
			ImageView iv = (ImageView)header.findViewById(R.id.brand);
			iv.setImageResource(R.drawable.header_lenovo_logo);
		}
	}
	
	@Override
	public void willBeInvisible(DataSetObserver observer) {
		ConnectionStateTracker tracker = parentActivity.getConnectionTracker();
		tracker.removeListener(this);
		super.willBeInvisible(observer);
		customPanelAdded = false;
		MobileDeviceFactory.getInstance().removeDeviceNameListener(this);
	}
	
	/**
	 * After the base handling, both persisted grids drop their placeholders and save their
	 * now-real records. recentDocsAdapter has no preference name, so it is left out.
	 */
	@Override
	protected void handleUpdatesComplete()
	{
		super.handleUpdatesComplete();
		foldersAdapter.onUpdatesComplete();
		devicesAdapter.onUpdatesComplete();
	}
	
	private void insertCustomRecords()
	{
		// The filesAdapter flag makes sure the three local entries are added once per filesAdapter
		// and never duplicated.
		if (!filesAdapter.getCustomItemsAdded())
		{
			BBRecord recentRec = new BBLocalEntryRecord(RECENT_DOCS_ID) {
				@Override
				public String toString()
				{
					return AndroidApp.getString(R.string.Workspace_recent_documents);
				}
			};
			// Each local entry goes both into the main sorted list through insertSorted and into
			// its section grid.
			insertSorted(recentRec);
			recentDocsAdapter.records.add(recentRec);
			
			BBRecord shortcutRec = new BBLocalEntryRecord(SHORTCUTS_ID) {
				@Override
				public String toString()
				{
					return AndroidApp.getString(R.string.Workspace_shortcuts);
				}
			};
			insertSorted(shortcutRec);
			recentDocsAdapter.records.add(shortcutRec);
			notifyUI(recentDocsAdapter);
			
			// The label is recomputed on every toString from the device name, passing enabled so
			// the name is requested again only while connected.
			BBRecord sdRec = new BBLocalEntryRecord(LOCAL_DEVICE_ID) {
				@Override
				public String toString()
				{
					return getPhoneName(WorkspaceListView.this.enabled);
				}
			};
			insertSorted(sdRec);
			// Index 0 keeps the local device first. storeRecordsSet skips index 0 for
			// DevicesAdapter, and DevicesAdapter.isEnabled keeps position 0 clickable while
			// offline.
			devicesAdapter.records.add(0, sdRec);
			notifyUI(devicesAdapter);
			filesAdapter.setCustomItemsAdded(true);
		}
	}
	
	public static String getPhoneName(boolean requestIfOld)
	{
		return MobileDeviceFactory.getInstance().getDeviceName(requestIfOld);
	}
	
	public View getViewForOneRow(int position, View convertView)
	{
		// A new row is inflated on every call and convertView is not reused.
		RelativeLayout row = (RelativeLayout)parentActivity.getLayoutInflater().inflate(
				R.layout.workspace_section, null);
		TextView tv = (TextView)row.findViewById(R.id.text);
		tv.setText(workspaceAdapter.getItem(position));
		GridView grid = (GridView)row.findViewById(R.id.grid);
		// The section position picks both the grid adapter and a click handler that looks up the
		// tapped record in that same adapter.
		switch (position)
		{
		case 0:
			grid.setAdapter(recentDocsAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						makeSelection((BBRecord)recentDocsAdapter.getItem(position));
					}
				});
			break;
		case 1:
			grid.setAdapter(foldersAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						makeSelection((BBRecord)foldersAdapter.getItem(position));
					}
				});
			break;
		case 2:
			grid.setAdapter(devicesAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						makeSelection((BBRecord)devicesAdapter.getItem(position));
					}
				});
			// Calculates both how many columns it can fit 
			// and resulting number of rows.
			Display d = AndroidApp.getDisplay();
			int displayWidth = d.getWidth();
			int displayHeight = d.getHeight();
			int margin = AndroidApp.getDimensionPixelSize(R.dimen.workspace_section_margin) << 1;
			int rowWidth = AndroidApp.getDimensionPixelSize(R.dimen.workspace_grid_column_width);
			int columns;
			// In landscape, as many columns fit as the column width allows within the display
			// width minus both side margins (the margin is doubled by <<1). Portrait always uses
			// 2, and the value is capped at the device count. For example, 800 px wide with 2×10
			// margin and 150 px columns gives 780/150 = 5, and with 3 devices that becomes 3.
			if (displayWidth > displayHeight)
				columns = (displayWidth - margin) / rowWidth;
			else
				columns = 2;
			if (columns > devicesAdapter.getCount())
				columns = devicesAdapter.getCount();
			grid.setNumColumns(columns);
			// Ceiling division; for example, 5 devices in 2 columns gives 2 rows plus 1 for the
			// remainder, which is 3 rows. The grid height is set to (rowSize + rowSpace) per row
			// so all rows fit.
			int numRows = devicesAdapter.getCount() / columns;
			if (devicesAdapter.getCount() % columns != 0)
				numRows++;
			int rowSize = AndroidApp.getDimensionPixelSize(R.dimen.workspace_grid_row);
			int rowSpace = AndroidApp.getDimensionPixelSize(R.dimen.workspace_grid_space);
			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 
							(rowSize + rowSpace) * numRows);
			params.setMargins(0, rowSpace, 0, rowSpace);
			grid.setLayoutParams(params);
			break;
		}
		return row;
	}
	
	/**
	 * Backs one section grid. updateAdapter keeps the records in this comparator's order, and
	 * getPrefName decides whether the list is saved to preferences.
	 */
	class RecordAdapter extends BaseAdapter implements Comparator<BBRecord> {
		ArrayList<BBRecord> records;
		
		public RecordAdapter ()
		{
			records = new ArrayList<BBRecord>();
			restoreRecordsSet();
		}
		
		@Override
		public int getCount() {
			return records.size();
		}
		
		public void onUpdatesComplete() {
			// remove fake records restored from preferences
			for (int i = records.size() - 1; i >= 0; i--)
			{
				if (records.get(i) instanceof BBFakeRecord) 
					records.remove(i);
			}
			storeRecordsSet();
			notifyUI(this);
		}
		
		/**
		 * Matches by path rather than identity, so a fresh record replaces a placeholder or an
		 * older copy with the same path. The break is required: removing inside the for-each and
		 * then continuing would throw ConcurrentModificationException, and it also means at most
		 * the first match is removed.
		 */
		public void deleteRecord(BBRecord toBeDeleted) {
			for (BBRecord bbr: records)
			{
				if (bbr.getPath().equals(toBeDeleted.getPath()))
				{
					records.remove(bbr);
					break;
				}
			}
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every item reports id 0.
			return 0;
		}
		
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			return getIconTextView((BBRecord)getItem(position), isEnabled(position), parent);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return enabled;
		}

		/**
		 * Removes any record with the same path. Only type 1 reinserts it, at the binary-search
		 * insertion point; other types leave it removed. For example, if binarySearch returns -3,
		 * the insert position is -(-3+1) = 2.
		 */
		public void updateAdapter (BBRecord newRec, int type)
		{
			deleteRecord(newRec);
			if (type == 1) {
				int pos = Collections.binarySearch(records, newRec, this);
			    if(pos<0)  {
			        pos = -(pos + 1);        
			    }
				records.add(pos, newRec);
			}
			notifyUI(this);
		}
		
		@Override
		public int compare(BBRecord lhs, BBRecord rhs)
		{
			return lhs.compareTo(rhs);
		}
		
		protected String getPrefName()
		{
			return null;
		}
		
		/**
		 * Writes prefName_count plus _nameN, _pathN and _iconN for each record. DevicesAdapter
		 * skips its local entry at index 0, so records[1] is saved as index 0. The icon is saved
		 * as 0 when no datastore icon is read or a RecordException occurs.
		 */
		private void storeRecordsSet()
		{
			String prefName = getPrefName();
			if (prefName != null)
			{
				SharedPreferences.Editor editor = 
						AndroidApp.getInstance().getCurUserPreferences().edit();
				boolean isDevices = this instanceof DevicesAdapter;
				int offset = isDevices? 1: 0;
				editor.putInt(prefName + "_count", records.size()-offset);
				for (int i = offset; i < records.size(); i++)
				{
					BBRecord br = records.get(i);
					UnsignedLong ul = null;
					try 
					{
						WorkspaceRecord wR = (WorkspaceRecord)br.getDatastoreObject();
						ul = wR.getIcon();
					} 
					catch(RecordException ex){}
					editor.putString(prefName + "_name" + (i-offset), br.toString());
					editor.putString(prefName + "_path" + (i-offset), br.getPath());
					editor.putInt(prefName + "_icon" + (i-offset), ul==null? 0: ul.intValue());
				}
				// commit writes all keys in one batch.
				editor.commit();
			}
		}
		
		/**
		 * Rebuilds placeholders in the saved order. With nothing saved, the count is 0; a missing
		 * key gives an empty name or path and icon 0.
		 */
		private void restoreRecordsSet()
		{
			String prefName = getPrefName();
			if (prefName != null)
			{
				SharedPreferences prefs = AndroidApp.getInstance().getCurUserPreferences();
				int count = prefs.getInt(prefName + "_count", 0);
				for (int i = 0; i < count; i++)
				{
					String name = prefs.getString(prefName + "_name" + i, "");
					String path = prefs.getString(prefName + "_path" + i, "");
					int icon = prefs.getInt(prefName + "_icon" + i, 0);
					BBFakeRecord record = new BBFakeRecord(name, path, icon);
					records.add(record);
				}
			}
		}
	}
	
    /**
     * Inflated against the parent without attaching to it; a null record yields a blank cell.
     */
    private View getIconTextView(BBRecord oneRec, boolean enabled, ViewGroup parent)
    {
    	RelativeLayout layout = (RelativeLayout)parentActivity.getLayoutInflater().
    			inflate(R.layout.workspace_grid_element, parent, false);
    	if (oneRec != null)
    	{
	    	ImageView icon = (ImageView)layout.findViewById(R.id.image);
	    	icon.setImageResource(getIconResID(oneRec));
	    	TextView tv = (TextView)layout.findViewById(R.id.text);
	    	// Disabled cells are drawn in light gray.
	    	tv.setTextColor(enabled? Color.BLACK: Color.LTGRAY);
	    	tv.setText(oneRec.toString());
    	}
    	
    	return layout;
    }
   
    class FoldersAdapter extends RecordAdapter {
		public static final String STORAGE_FILENAME = "offline_folders";
    	
	    @Override
		protected String getPrefName() { return STORAGE_FILENAME; };
    }
    
    class DevicesAdapter extends RecordAdapter {
		public static final String STORAGE_FILENAME = "offline_workspaces";

		@Override
		public boolean isEnabled(int position) 
		{
			// Position 0 is the local device entry, which stays usable even when not connected.
			return enabled || position == 0;
		}

		@Override
		public int compare(BBRecord lhs, BBRecord rhs)
		{
    		// Any local entry sorts before everything else, so a binary-search insert can never
    		// land in front of the local device at index 0.
    		if (lhs instanceof BBLocalEntryRecord) return -1;
    		if (rhs instanceof BBLocalEntryRecord) return +1;
    		return super.compare(lhs, rhs);
		}
		
	    
	    @Override
		protected String getPrefName() { return STORAGE_FILENAME; };
    }
    	
	private void notifyUI(RecordAdapter adapter)
	{
		adapter.notifyDataSetChanged();
	}
	
	private void addToGrid(BBRecord newRec, int type)
	{
		// Paths ending in /2 or /1 go to the folders grid and all others to the devices grid;
		// makeSelection and getIconResID test the same suffixes.
		if (newRec.getPath().endsWith("/2") || newRec.getPath().endsWith("/1"))
		    foldersAdapter.updateAdapter(newRec, type);
		else
		    devicesAdapter.updateAdapter(newRec, type);
	}
	
	@Override
	protected void updateAvailable(final BBRecord newRec, final int type) {
		// The base handling runs first, then the grid is updated on the UI thread with the same
		// record and type.
		super.updateAvailable(newRec, type);
		AndroidApp.runOnUi(new Runnable() {
			@Override
			public void run() {
				addToGrid(newRec, type);
			}
		});
	}

	@Override
	public void makeSelection(BBRecord selected)
	{
		// Checked in order: local entries by id, then workspaces, then mobile devices, and
		// otherwise a generic folder list.
		if (selected instanceof BBLocalEntryRecord) {
			BBLocalEntryRecord ler = (BBLocalEntryRecord)selected;
			Intent i;
			switch (ler.getId())
			{
			case RECENT_DOCS_ID:
				TestBridge.onFlurryEvent("OpenRecentDocs");
				stacksManager.pushNewFragment(new RecentDocsListView(selected));
				break;
			case SHORTCUTS_ID:	
				stacksManager.pushNewFragment(new ShortcutsListView(selected));
				TestBridge.onFlurryEvent("OpenShortcuts");
				break;
			case LOCAL_DEVICE_ID:
				i = new Intent(parentActivity, FileBrowser.class);
				// The shared record is cleared before the file browser is launched.
				SugarSyncDataExchange.getInstance().setRecord(null);
				parentActivity.startActivity(i);
				TestBridge.onFlurryEvent("OpenWorkspace");
				break;
			}
		}
		else if (selected.isWorkspace())
		{
			stacksManager.pushNewFragment(new RootFolderListView(selected));
			TestBridge.onFlurryEvent("OpenWorkspace");
		}
		else if (selected instanceof BBMobileDeviceRecord)
			stacksManager.pushNewFragment(new MobileDeviceListView(selected));
		else
		{
			if (selected.getPath().endsWith("/2"))
				TestBridge.onFlurryEvent("OpenMagicBriefcase");
			else if (selected.getPath().endsWith("/1"))
				TestBridge.onFlurryEvent("OpenWebArchive");
			stacksManager.pushNewFragment(new SugarSyncListView(selected));
		}
		
	}
	
	@Override
	public void makeSelection(int position){
	}
	
	/**
	 * Local entries map by id (c_1 when the id is unknown), and the /2 and /1 suffixes have fixed
	 * icons. Otherwise the stored icon number plus one names a drawable, so icon 4 gives "c_5".
	 * Placeholders use their saved icon, so they look like the records saved by storeRecordsSet.
	 */
	@Override
	public int getIconResID(BBRecord rec)
	{
		int resId;
		if (rec instanceof BBLocalEntryRecord)
		{
			BBLocalEntryRecord ler = (BBLocalEntryRecord)rec;
			switch (ler.getId())
			{
			case RECENT_DOCS_ID: resId = R.drawable.recent_docs;break;
			case SHORTCUTS_ID: resId = R.drawable.shortcuts;break;
			case LOCAL_DEVICE_ID: resId = R.drawable.my_phone;break;
			default: resId = R.drawable.c_1;
			}
		}
		else if (rec.getPath().endsWith("/2"))
			resId =R.drawable.c_65;
		else if (rec.getPath().endsWith("/1"))
			resId = R.drawable.web_archive;
		else
		{
			int icon = 0;
			if (rec instanceof BBFakeRecord)
				icon = ((BBFakeRecord)rec).getIcon();
			else
			{
	    		WorkspaceRecord wR = 
	        			(WorkspaceRecord)rec.getDatastoreObject();
	    		UnsignedLong ul = null;
				try { ul = wR.getIcon(); }
				catch(RecordException ex){}
				if (ul != null)
					icon = ul.intValue();
			}
			resId = AndroidApp.getDrawableID("c_" + (icon + 1));
		}
		return resId;
	}
	
    /**
     * Placeholder built from preferences. The path is set directly on the inherited field, and the
     * name is passed to the superclass.
     */
    private class BBFakeRecord extends BBCustomNonDSRecord {
    	private int icon;
    	public BBFakeRecord(String name, String path, int icon) {
			super(name, true);
			this.path = path;
			this.icon = icon;
		}
    	public int getIcon(){ return icon; };
    }
	
    /**
     * Local entry with an empty base name; each anonymous subclass supplies its label through
     * toString.
     */
    private abstract class BBLocalEntryRecord extends BBCustomNonDSRecord {

    	private int id;
    	public BBLocalEntryRecord(int id) {
			super("", true);
			this.id = id;
		}
    	
    	int getId() {return id;}
    	@Override
    	public int compareTo(BBRecord another)
    	{
    		// Recent documents sort before any other local entry; every other case falls back to
    		// the superclass order.
    		if (another instanceof BBLocalEntryRecord)
    		{
    			BBLocalEntryRecord ler = (BBLocalEntryRecord)another;
    			// put Recent Documents first
    			if (id == RECENT_DOCS_ID && ler.id != RECENT_DOCS_ID) return -1;
    			if (id != RECENT_DOCS_ID && ler.id == RECENT_DOCS_ID) return +1;
    		}
    		return super.compareTo(another);
    	}

    	@Override
    	public abstract String toString();
    }

    public void updateSecondPanel()
    {
    	AndroidApp.runOnUi(new Runnable() {
			@Override
			public void run() {
				if (customPanelAdded && stacksManager != null)
				{
				}
			}
		});
    
    }
    
	@Override
	public void connecting() {
		// Starting a new attempt clears any earlier failure and disables cells until connected()
		// runs.
		if (connectFailed)
			connectFailed = false;
		enabled = false;
		updateSecondPanel();
	}

	@Override
	public void connected() {
		enabled = true;
		updateSecondPanel();
		// A new handler is created on each connect before startQuery runs.
		handler = new WorkspaceListViewHandler(null);
		startQuery();
	}

	@Override
	public void connectionFailed() {
		// Disables cells and marks the failure so the offline button, not the progress indicator,
		// applies.
		enabled = false;
		connectFailed = true;
		updateSecondPanel();
	}

	@Override
	public void authFailed(long errorCode) {
	}
}
