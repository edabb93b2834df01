/*
 * Holds an ordered list of sort modes, each with an id, a name resource and a comparator, and
 * tracks the current one. The class itself is a Comparator<BBRecord> that delegates to that mode's
 * comparator. The chosen mode id is saved per list in DBManager settings under a key built from
 * the list name; activate restores it, and selectSortMode lets the user pick another in a dialog.
 * Modes and a listener must be set up before activate, since setMode calls the listener and
 * compare reads curMode.
 */
package com.pelvabex.sugarsync.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.recordwrapper.BBContactRecord;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ContactRecord;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;

import java.util.ArrayList;
import java.util.Comparator;

public class SortSelector implements Comparator<BBRecord> {
	
	public static final int SORT_BY_NAME_A_Z = 0;
	public static final int SORT_BY_NAME_Z_A = 1;
	public static final int SORT_BY_TIME_NEWEST = 2;
	public static final int SORT_BY_TIME_OLDEST = 3;
	
	public interface Listener {
		public void onSortModeChanged(int modeId);
	}

	private static class SortMode {
		public int id;
		public int nameResId;
		public Comparator<BBRecord> comparator;
	}
	
	/**
	 * Combined with listName to form the per-list settings key.
	 */
	private static final String SORT_SETTINGS_NAME = "sort_mode_";

	private ArrayList<SortMode> modes;
	private SortMode curMode;
	private String listName;
	/**
	 * Holds a position in modes, not a mode id; setDefaultMode converts the id.
	 */
	private int defaultMode;
	private Listener listener;
	
	public SortSelector(String list) {
		listName = list;
		modes = new ArrayList<SortSelector.SortMode>();
		curMode = null;
		defaultMode = 0;
	}
	
	public void setName(String list) {
		listName = list;
	}
	
	public void setListener(Listener l) {
		listener = l;
	}
	
	public ArrayList<String> getModeNames() {
		ArrayList<String> result = new ArrayList<String>();
		for (SortMode mode: modes) {
			result.add(AndroidApp.getString(mode.nameResId));
		}
		return result;
	}
	
	/**
	 * Name and comparator are left empty; set them with setModeName and setModeComparator before
	 * the dialog or compare uses this mode.
	 */
	public void addMode(int modeId) {
		SortMode mod = new SortMode();
		mod.id = modeId;
		mod.nameResId = 0;
		modes.add(mod);
	}
	
	public void setModeName(int modeId, int nameResId) {
		// An unknown id resolves to position 0, so it changes the first mode; with no modes, get
		// throws IndexOutOfBoundsException.
		SortMode m = modes.get(posFromId(modeId));
		m.nameResId = nameResId;
	}
	
	public void setModeComparator(int modeId, Comparator<BBRecord> comp) {
		SortMode m = modes.get(posFromId(modeId));
		m.comparator = comp;
	}
	
	public void setDefaultMode(int modeId) {
		defaultMode = posFromId(modeId);
	}

	/**
	 * Removes only the first mode with a matching id.
	 */
	public void removeMode(int modeId) {
		for (int i = 0; i < modes.size(); ++i) {
			if (modes.get(i).id == modeId) {
				modes.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Replaces any existing modes with four contact orders, ids 1 to 4. Each comparator casts
	 * records to BBContactRecord, so other record types throw ClassCastException.
	 */
	public void setupSortModesForContacts() {
		modes.clear();
		
		SortMode mode = new SortMode();
		mode.id = 1;
		mode.nameResId = R.string.sortmode_by_first_name_a_z;
		mode.comparator = new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord lhs, BBRecord rhs) {
				String f = getFirstName(lhs);
				String s = getFirstName(rhs);
				return f.compareToIgnoreCase(s);
			} 
		};
		modes.add(mode);
		
		SortMode mode1 = new SortMode();
		mode1.id = 2;
		mode1.nameResId = R.string.sortmode_by_first_name_z_a;
		mode1.comparator = new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord lhs, BBRecord rhs) {
				String f = getFirstName(lhs);
				String s = getFirstName(rhs);
				// Swapped operands give descending order.
				return s.compareToIgnoreCase(f);
			} 
		};
		modes.add(mode1);
		
		SortMode mode2 = new SortMode();
		mode2.id = 3;
		mode2.nameResId = R.string.sortmode_by_last_name_a_z;
		mode2.comparator = new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord lhs, BBRecord rhs) {
				String f = getLastName(lhs);
				String s = getLastName(rhs);
				return f.compareToIgnoreCase(s);
			} 
		};
		modes.add(mode2);
		
		SortMode mode3 = new SortMode();
		mode3.id = 4;
		mode3.nameResId = R.string.sortmode_by_last_name_z_a;
		mode3.comparator = new Comparator<BBRecord>() {
			@Override
			public int compare(BBRecord lhs, BBRecord rhs) {
				String f = getLastName(lhs);
				String s = getLastName(rhs);
				return s.compareToIgnoreCase(f);
			} 
		};
		modes.add(mode3);
	}
	
	/**
	 * Falls back to rec.toString() when the first name is null, empty or throws RecordException.
	 * For example, a contact with no first name sorts by its display string.
	 */
	private String getFirstName(BBRecord rec) {
		String res = rec.toString();
		ContactRecord cR = ((BBContactRecord)rec).getContactObject();
		try {
			res = cR.getFirstName();
			if (res == null || res.length() == 0)
				res = rec.toString();
		} catch (RecordException e) {
		}
		return res;
	}
	
	/**
	 * Uses the same fallback as getFirstName, applied to the last name.
	 */
	private String getLastName(BBRecord rec) {
		String res = rec.toString();
		ContactRecord cR = ((BBContactRecord)rec).getContactObject();
		try {
			res = cR.getLastName();
			if (res == null || res.length() == 0)
				res = rec.toString();
		} catch (RecordException e) {
		}
		return res;
	}
	
	public void selectSortMode(final Activity activity) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// Items are nulls; getView ignores them and reads modes by position, so one null per mode
		// sets the row count.
		ArrayAdapter<Object> ad = new ArrayAdapter<Object>(activity, android.R.layout.select_dialog_item) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v;
				
				// A recycled view is reused only when its id shows it came from
				// simple_list_element.
				if (convertView != null && convertView.getId() == R.id.simple_list_element)
					v = convertView;
				else 
					v = activity.getLayoutInflater().inflate(R.layout.simple_list_element, parent, false);
				
				TextView tv = (TextView)v.findViewById(R.id.text_main);
				ImageView ivCheck = (ImageView)v.findViewById(R.id.icon_check);
				
				SortMode mode = modes.get(position);
				tv.setText(mode.nameResId);
				// Needs curMode set, so call activate before opening the dialog.
				ivCheck.setVisibility((mode.id != curMode.id) ? View.GONE : View.VISIBLE);
				
				return v;
			}
		};
		for (int i = 0; i < modes.size(); ++i) {
			ad.add(null);
		}
		adb.setAdapter(ad, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is a list position, matching the position that setMode expects.
				setMode(which);
			}
		});
		adb.setTitle(R.string.list_menu_sort_mode);
		adb.create().show();
	}
	
	public void activate() {
		int id = restoreMode();
		// A saved id that matches no mode resolves to position 0.
		setMode(posFromId(id));
	}
	
	private void setMode(int pos) {
		// Listener and save run only when the id changes. The first call always runs because
		// curMode starts null.
		if (curMode == null || curMode.id != modes.get(pos).id) {
			curMode = modes.get(pos);
			listener.onSortModeChanged(curMode.id);
			saveMode(curMode.id);
		}
	}
	
	private int restoreMode() {
		String settingName = SORT_SETTINGS_NAME + listName;
		String saved = DBManager.getInstance().getSetting(settingName);
		// Without a saved value, the default position's id is used; a non-numeric saved value
		// makes parseInt throw NumberFormatException.
		return (saved != null) ? Integer.parseInt(saved) : modes.get(defaultMode).id;
	}
	
	private void saveMode(int id) {
		String settingName = SORT_SETTINGS_NAME + listName;
		DBManager.getInstance().setSetting(settingName, Integer.toString(id));
	}
	
	private int posFromId(int id) {
		for (int i = 0; i < modes.size(); ++i) {
			if (modes.get(i).id == id) {
				return i;
			}
		}
		// Unknown ids fall back to the first position.
		return 0;
	}

	@Override
	public int compare(BBRecord lhs, BBRecord rhs) {
		// Requires activate to have set curMode and that mode to have a comparator.
		return curMode.comparator.compare(lhs, rhs);
	}
}
