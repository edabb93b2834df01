/*
 * Builds and runs the settings screen as one list of section headers and setting rows. Each row is
 * either a boolean toggle on a SharedPreferences key or an action that opens a dialog, activity or
 * link. SettingsAdapter holds the rows in display order. Toggling writes the key with apply(); the
 * fragment is registered as a preference listener and passes every changed key back to each row,
 * which refreshes the list or adds and removes dependent rows. Dialogs declared here report back
 * through FragmentCallbackController string ids handled in onDialogResult, and static helpers
 * expose stored backup and start-up choices to other code.
 */
package com.pelvabex.sugarsync.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.SpaceUsageFragment;
import com.pelvabex.sugarsync.SubscriptionStatusMonitor;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;
import com.pelvabex.sugarsync.handlers.HandlerFactory;
import com.pelvabex.sugarsync.handlers.OptionsDialog;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.FragmentCallbackController.FragmentCallback;
import com.pelvabex.sugarsync.view.SyncBaseFragment;
import com.pelvabex.sugarsync.view.UploadSelectorFragment;
import com.pelvabex.sugarsync.view.ViewStacks;
import com.pelvabex.sugarsync.view.ViewStacks.NativeFragmentEntry;
import com.pelvabex.sugarsync.R;

import app.config.AppSession;
import com.pelvabex.app.NetworkConfig;
import app.config.records.ChangeEvent;
import app.datastore.model.ObjectFactory;
import app.log.Logger;
import app.mobile.sync.MobileDevice;
import app.mobile.sync.MobileDeviceManager;
import app.mobile.sync.MobileDeviceManager.NameChangeListener;
import com.pelvabex.util.AppData;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Device-name changes, dialog results and preference changes all come in here, and each of them
 * only refreshes or edits the list built in buildSettingsList.
 */
public class SystemPreferencesFragment extends SyncBaseFragment implements NameChangeListener, FragmentCallback, OnSharedPreferenceChangeListener {
	/**
	 * Created in buildSettingsList during onViewCreated; the callbacks that touch it assume the
	 * view has already been built.
	 */
	private SettingsAdapter settingsAdapter;
	/**
	 * Assigned in onViewCreated before the list is built, because rows read their checked state
	 * from it while binding.
	 */
	private SharedPreferences prefs;
	
	@SuppressLint("InlinedApi")
	private FingerprintManager fingerprintManager = null;
	
	/**
	 * Gate for switching an autosync option on. It returns the quota check only once the session
	 * service reports ready, and false otherwise, so enabling is refused until then. Switching an
	 * option off never consults it.
	 */
	private boolean shouldConfirmAutosync() {
		if (((SubscriptionStatusMonitor) syncState.sessionService).isReady()) {
			return syncState.sessionService.checkQuota();
		}
		return false;
	}
	
	/**
	 * Rows are appended in display order and each header raises the level by one. The Account,
	 * lock, sync, notifications and advanced headers therefore get levels 0 to 4, and rows take
	 * their header's level.
	 */
	private void buildSettingsList() {
		
		ListView listView = (ListView)getView().findViewById(R.id.settings_list);
		
		settingsAdapter = new SettingsAdapter();
		
		// Account section
		settingsAdapter.addHeader(R.string.Preferences_Account);
		
		settingsAdapter.addItem(new EmailItem());
		settingsAdapter.addItem(new SpaceUsedItem());
		settingsAdapter.addItem(new LogoutItem());
		
		// lock section
		settingsAdapter.addHeader(R.string.Preferences_pin_mode_title);
		
		// The PIN code and fingerprint sub-rows are added right after the mode row only when the
		// lock is already on. Later changes are handled by PinLockModeItem.onPreferenceChanged.
		PinLockModeItem mode = new PinLockModeItem();
		settingsAdapter.addItem(mode);
		mode.addSubItems(settingsAdapter);
		
		settingsAdapter.addItem(new ShowMenuItem());
		settingsAdapter.addItem(new DeviceNameItem());
		// Camera-dependent rows are only built on devices with a camera, and updateAutosyncItems
		// chooses its anchor row on the same test.
		if (AndroidApp.getInstance().hasCamera()) {
			settingsAdapter.addItem(new BackupCleanupItem());
		}
		
		// Synchronization
		settingsAdapter.addHeader(R.string.Preferences_autosync_title);
		settingsAdapter.addItem(new AutosyncFoldersItem());
		
		if (AndroidApp.getInstance().hasCamera() ) {
			settingsAdapter.addItem(new AutosyncPhotosItem());
			settingsAdapter.addItem(new AutosyncVideosItem());
			settingsAdapter.addItem(new BackupDestinationItem());
		}
		
		// These four rows are always added here and then removed by updateAutosyncItems when no
		// autosync option is on, so the first render already reflects the stored state.
		settingsAdapter.addItem(new AutosyncIntervalItem());
		settingsAdapter.addItem(new AutosyncWifiItem());
		settingsAdapter.addItem(new AutosyncRoamItem());
		settingsAdapter.addItem(new AutosyncPluggedInItem());
		
		updateAutosyncItems();
		
		// Notifications
		settingsAdapter.addHeader(R.string.Preferences_notifications_title);
		settingsAdapter.addItem(new SharedFolderNotificationItem());
		
		// Advanced
		settingsAdapter.addHeader(R.string.Preferences_andvanced_category_title);
		settingsAdapter.addItem(new VersionItem());
		settingsAdapter.addItem(new ClearCacheItem());
		
		settingsAdapter.addItem(new CollectLogsItem());
		
		settingsAdapter.addItem(new PrivacyPolicyItem());
		settingsAdapter.addItem(new TermsOfServiceItem());
		settingsAdapter.addItem(new LicenseInfoItem());
		
		// The adapter is both the data source and the click handler; clicks reach onItemClick,
		// which calls the row's performAction.
		listView.setAdapter(settingsAdapter);
		listView.setOnItemClickListener(settingsAdapter);
	}
	
	@SuppressLint("NewApi")
	private boolean isFingerprintAvailable() {
		// Requires both a FingerprintManager (API 23+) and sensor hardware. Enrolled fingerprints
		// are checked separately by FingerprintItem.
		return (fingerprintManager != null && fingerprintManager.isHardwareDetected());
	}
	/**
	 * Get name used to show selected backup destination
	 */
	public static String getBackupDestinationName() {
		final SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
		// A stored name wins. Without one, the name falls back to the mobile photos folder from
		// the workspace cache, and to the plain resource label when that folder is not cached
		// either.
		String name = prefs.getString("backup_destination_name", null);
		if (name == null) {
			ChangeEvent folder = ServiceRegistry.getInstance().workspaceCache.getMobilePhotos();
			if (folder == null) {
				name = AndroidApp.getString(R.string.mobile_photos);
			} else {
				name = folder.toString();
			}
		}
		return name;
	}
	
	/**
	 * Get path of selected backup destination
	 */
	public static String getBackupDestinationPath() {
		final SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
		String path = prefs.getString("backup_destination_path", null);
		if (path == null) {
			// The default is the events path for the current user, which onDialogResult also
			// compares against to choose the analytics event.
			path = ObjectFactory.getEventsPath(AppSession.getUserId());			
		}
		return path;
	}
	
	/**
	 * Is automatic sync of photo or videos enabled?
	 */
	public static boolean isAutosyncMediaEnabled() {
		final SharedPreferences prefs = AndroidApp.getInstance().getPreferences();	
		// True when either media option is on; folder autosync is not included, and both flags
		// default to false.
		return prefs.getBoolean("autosync_photos", false) || prefs.getBoolean("autosync_videos", false);
	}
	
	/**
	 * Should open menu when application start
	 */
	public static boolean shouldShowMenuAtStart() {
		final SharedPreferences prefs = AndroidApp.getInstance().getPreferences();	
		// Defaults to true, unlike toggle rows whose base isChecked defaults to false;
		// ShowMenuItem relies on this default.
		return prefs.getBoolean("show_menu_at_start", true);	
	}
	
	/**
	 * Update visibility of automatic sync items
	 */
	private void updateAutosyncItems() {
		// The non-short-circuit | evaluates all three flags and is true if any of them is on.
		boolean autosyncOn = prefs.getBoolean("autosync_folders", false) |
			prefs.getBoolean("autosync_photos", false) | prefs.getBoolean("autosync_videos", false);
		
		// The anchor is the row after which the dependent rows go: the backup destination row when
		// camera rows exist, otherwise the folder autosync row, matching the last row built before
		// them.
		SettingItem last;
		if (AndroidApp.getInstance().hasCamera()) {
			last = new BackupDestinationItem();
		} else {
			last = new AutosyncFoldersItem(); 
		}
		
		// Each shown row is inserted directly after the anchor. Inserting plugged-in, roam, Wi-Fi,
		// then interval therefore yields the order anchor, interval, Wi-Fi, roam, plugged-in.
		// Fresh instances work because SettingItem.equals compares classes only. A row already
		// present is not added twice.
		settingsAdapter.setItemVisible(last, autosyncOn, new AutosyncPluggedInItem());
		settingsAdapter.setItemVisible(last, autosyncOn, new AutosyncRoamItem());
		settingsAdapter.setItemVisible(last, autosyncOn, new AutosyncWifiItem());
		settingsAdapter.setItemVisible(last, autosyncOn, new AutosyncIntervalItem());
		// Refreshes every time, even when the row set did not change.
		settingsAdapter.notifyDataSetChanged();
	}
	
	public static void addSettingsMenuEntry(FragmentActivity activity) {
		// Launches this fragment as a native fragment entry titled with the settings menu label.
		NativeFragmentEntry entry = new NativeFragmentEntry(SystemPreferencesFragment.class, activity.getString(R.string.menu_settings));
		entry.setStackKey(10);
		entry.setPushTitle("44ba75e5-9e9e-4ddf-9380-3fa27a60e0f3");
		entry.launch(activity);
	}
	
	private void startPinCodeActivity(int phase, int requestCode) {
		// Calling startActivityForResult on the fragment routes the result back to this fragment
		// under requestCode, with the phase carried as an intent extra.
		Intent intent = new Intent(getActivity(), PinCodeActivity.class);
		intent.putExtra("com.sugarsync.sugarsync.intentparams.pincode.activity.mode", phase);
		startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Send update of camera backup field to server
	 */
	private void updateCameraBackupField() {
		// The update runs asynchronously. The callback fires once the device manager has a device,
		// and it pushes the media autosync state read at that moment, not at registration.
		MobileDeviceManager devManager = MobileDeviceManager.getInstance();
		devManager.registerCallback(new MobileDevice.DeviceCallback() {

			@Override
			public void onDeviceCleared() {
				Logger.getInstance().error("Fail to get mobile device for update of camera backup field");
			}

			@Override
			public void onDeviceSet(MobileDevice device) {
				device.setBackupEnabled(isAutosyncMediaEnabled(), true);
			}} );
	}
	
	@Override
	public void onNameChanged() {
		// The refresh is run on the UI thread because the adapter must only be notified there.
		// DeviceNameItem rereads the name on each bind, so the refresh alone shows the new name.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				settingsAdapter.notifyDataSetChanged();
			}});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.system_preferences, container, false);
	}
	
	@Override
	public void onDestroy() {
		// prefs is null if the view was never created, since it is only set in onViewCreated.
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with addNameListener in onResume, so name callbacks only arrive while the screen
		// is resumed.
		MobileDeviceManager.getInstance().removeNameListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every row sees every key and reacts only to keys it cares about.
		settingsAdapter.onPreferenceChanged(key);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobileDeviceManager.getInstance().addNameListener(this);
		// Rows that show live values, such as email, space used and device name, recompute them on
		// bind, so this refresh picks up changes made while the screen was away.
		settingsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must come before buildSettingsList, which reads prefs through updateAutosyncItems and
		// row binding.
		prefs = AndroidApp.getInstance().getPreferences();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			fingerprintManager = getContext().getSystemService(FingerprintManager.class);
		}
		// Registers this fragment so that dialogs shown from rows can report back by request id.
		FragmentCallbackController.getOrCreate(getFragmentManager()).addCallback(this);
		buildSettingsList();
		// Registered only after the adapter exists, because onSharedPreferenceChanged forwards
		// straight to settingsAdapter.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected String getSessionKey() {
		return "Settings";
	}

	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public boolean onDialogResult(String requestId, FragmentCallbackController callbackController) {
		// Callback for dialog results
		boolean callCheck = false;
		switch (requestId) {
		// Sent when a folder is picked for backups. The current item from SessionState is taken as
		// the choice, and the id counts as handled even when no item is current.
		case "FolderSelectorDialog_select":
			ChangeEvent sel = SessionState.getInstance().getCurrentItem();
			if (sel != null) {			
				Editor editor = prefs.edit();
				editor.putString("backup_destination_name", sel.toString());
				editor.putString("backup_destination_path", sel.getPath());
				// apply() updates the in-memory values at once, so the refresh below already shows
				// the new destination name.
				editor.apply();
				settingsAdapter.notifyDataSetChanged();
				
				// log analytics event
				String defaultPath = ObjectFactory.getEventsPath(AppSession.getUserId());
				if (defaultPath.equals(sel.getPath())) {
					Analytics.logEvent("PhotoVideoBackuptoMobilePhotos");
				} else {
					Analytics.logEvent("PhotoVideoBackuptoOtherLocation");
				}
			}
			return true;
			
		// AutosyncIntervalDialog sends this only after storing a different value; the interval row
		// rebuilds its summary on bind.
		case "IntervalListDialog.ChangeValueEvent":
			settingsAdapter.notifyDataSetChanged();
			return true;
			
		case "wifi_disable_dialog.ok":
			// Reset of WiFi preference if user confirms the dialog
			Editor editor = prefs.edit();
			editor.putBoolean("autosync_wifi", false);
			editor.apply();
			return true;
			
		// Falls through into default with callCheck set, so a space update posts a list refresh to
		// the main thread. The method still returns false for it.
		case "SpaceChecker.Update":
			callCheck = true;
		default:
			if (callCheck) {
				AndroidApp.postOnMainThread(new Runnable() {

					@Override
					public void run() {
						settingsAdapter.notifyDataSetChanged();
					}} );
			}
		}
		return false;
	}
	
	/**
	 * Section title row; its level is one more than the row before it and selects the background.
	 */
	private static class HeaderItem {
		String title;
		int level;
	}
	
	/**
	 * items mixes HeaderItem and SettingItem objects in display order, and list positions index
	 * directly into it.
	 */
	private class SettingsAdapter extends BaseAdapter implements OnItemClickListener  {
		private ArrayList<Object> items;
		
		SettingsAdapter() {
			items = new ArrayList<Object>();
		}
		
		/**
		 * Get level of last item in list, this is used to handle background color on rows
		 */
		private int lastLevel() {
			// Returns -1 for an empty list so that the first header gets level 0.
			if (items.size() == 0) {
				return -1;
			}
			Object item = items.get(items.size() - 1);
			if (item instanceof HeaderItem) {
				HeaderItem h = (HeaderItem)item;
				return h.level;
			} else if (item instanceof SettingItem) {
				SettingItem s = (SettingItem)item;
				return s.level;
			}
			return 0;
		}
		
		void addHeader(int resId) {
			// Each header is one level above whatever precedes it. For example, after Account rows
			// at level 0, the lock header gets level 1.
			int level = lastLevel();
			HeaderItem header = new HeaderItem();
			header.level = level + 1;
			header.title = AndroidApp.getString(resId);
			items.add(header);
		}
		
		void addItem(SettingItem item) {
			// Rows take the level of the row before them, which is their section header's level,
			// since only headers step the level up.
			item.level = lastLevel();
			items.add(item);
		}
		
		void onPreferenceChanged(String key) {
			// Iterates over a copy because a row's handler may add or remove rows (PinLockModeItem
			// does), which would break iteration over the live list.
			ArrayList<Object> tmp = new ArrayList<Object>(items); 
			for (Object item : tmp) {
				if (item instanceof SettingItem) {
					SettingItem s = (SettingItem) item;
					s.onPreferenceChanged(key);
				}
			}
		}
		
		/**
		 * Positions are found with indexOf and the rows' equals, so any instance of the same class
		 * stands for the row. If related is absent, nothing is inserted. Callers must notify the
		 * adapter afterwards.
		 */
		void setItemVisible(SettingItem related, boolean visible, SettingItem item) {
			if (visible) {
				if (items.indexOf(item) == -1) {
					int pos = items.indexOf(related);
					if (pos != -1) {
						items.add(pos + 1, item);
					}
				}
			} else {
				int pos = items.indexOf(item);
				if (pos != -1) {
					items.remove(pos);
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int index) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = items.get(position);
			if (item instanceof HeaderItem) {
				return 0;
			}
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = items.get(position);
			if (item instanceof HeaderItem) {
				HeaderItem entry = (HeaderItem)item;
				TextView tv;
				if (convertView != null) {
					tv = (TextView)convertView;
				} else {
					tv = (TextView)getLayoutInflater().inflate(R.layout.settings_header, parent, false);
				}
				tv.setText(entry.title);
				// Odd levels get the highlighted colour and even levels stay transparent; with
				// levels 0 to 4, the lock and notifications sections are highlighted.
				tv.setBackgroundColor((entry.level % 2 == 1) ? AndroidApp.getColor(R.color.background_highlightedArea) : Color.TRANSPARENT);
				return tv;
			} else {
				SettingItem entry = (SettingItem)item;
				return entry.getRowView(convertView, parent);
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Headers are never enabled, so the list does not treat them as clickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			Object item = items.get(position);
			// Disabled rows, such as email, space used and version, are not clickable; headers
			// never are.
			return item instanceof SettingItem && ((SettingItem)item).isEnabled();
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Headers are ignored; each row decides its own action.
			Object item = items.get(position);
			if (item instanceof SettingItem) {
				SettingItem entry = (SettingItem)item;
				entry.performAction();
			}
		}
	}
	
	/**
	 * Base row. A non-null prefKey makes it a boolean toggle on that key; a null prefKey makes it
	 * an action row with no switch. Subclasses override performAction, bindViews or isChecked.
	 */
	private class SettingItem implements OnCheckedChangeListener {
		int level;
		String prefKey;
		String title;
		String summary;
		/**
		 * Controls both whether the row is clickable and whether its switch is enabled.
		 */
		boolean enabled = true;
		
		/**
		 * Passing -1 for either id leaves the title or summary null; subclasses may still set
		 * summary themselves.
		 */
		SettingItem(String prefKey, int titleId, int summaryId) {
			this.prefKey = prefKey;
			if (titleId != -1) {
				this.title = AndroidApp.getString(titleId);;
			}
			if (summaryId != -1) {
				this.summary = AndroidApp.getString(summaryId);;
			}
		}
		
		/**
		 * A null title, summary or prefKey hides the matching view, so recycled rows never keep
		 * stale content.
		 */
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			if (title != null) {
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
				titleView.setTextColor(Color.parseColor("#333333"));
			} else {
				titleView.setVisibility(View.GONE);
			}
			if (summary != null) {
				summaryView.setVisibility(View.VISIBLE);
				summaryView.setText(summary);
			} else {
				summaryView.setVisibility(View.GONE);
			}
			if (prefKey != null) {
				toggle.setVisibility(View.VISIBLE);
				toggle.setChecked(isChecked());
			} else {
				toggle.setVisibility(View.GONE);
			}
		}
		
		/**
		 * The listener is attached before bindViews calls setChecked. onCheckedChanged then sees
		 * the switch matching the stored value and does nothing, so binding never toggles a
		 * preference.
		 */
		void bindRow(ViewGroup parent) {
			TextView titleView = (TextView)parent.findViewById(R.id.settings_main);
			TextView summaryView = (TextView)parent.findViewById(R.id.settings_second);
			Switch toggle = (Switch)parent.findViewById(R.id.toggle);
			toggle.setEnabled(isEnabled());
			toggle.setOnCheckedChangeListener(this);
			bindViews(titleView, summaryView, toggle);
		}
		
		public View getRowView(View convertView, ViewGroup parent) {
			ViewGroup row;
			// A recycled view is reused only if it is a settings row layout; anything else is
			// replaced by a fresh inflate.
			if (convertView != null && convertView.getId() == R.id.settings_element) {
				row = (ViewGroup)convertView;
			} else {
				row = (ViewGroup)getLayoutInflater().inflate(R.layout.settings_element, parent, false);
			}
			bindRow(row);
			View view = row.findViewById(R.id.view_customBackground);
			// Uses the same alternation as headers: the custom background shows for odd section
			// levels.
			view.setVisibility(level % 2 == 1 ? View.VISIBLE : View.GONE);
			return row;
		}
		
		public void onPreferenceChanged(String key) {
			// Only the row bound to the changed key triggers a refresh; action rows, with a null
			// prefKey, never match.
			if (key.equals(prefKey)) {
				settingsAdapter.notifyDataSetChanged();
			}
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		/**
		 * Equality is by runtime class only, so all instances of one row type are equal. This is
		 * what lets setItemVisible find rows using fresh instances.
		 */
		public boolean equals(Object o) {
			return o != null && getClass().equals(o.getClass());
		}
		
		boolean isChecked() {
			// Returns false when the key was never stored.
			return prefs.getBoolean(prefKey, false);
		}
		
		public void performAction() {
			// Flips the stored boolean; rows without a key do nothing here. apply() makes the new
			// value visible to reads right away and notifies the preference listener, which
			// refreshes the row.
			if (prefKey != null) {
				boolean pref = !isChecked();
				Editor editor = prefs.edit();
				editor.putBoolean(prefKey, pref);
				editor.apply();
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Runs the action only when the switch disagrees with the stored value. If the stored
			// value still differs afterwards, because the action opened a dialog or activity
			// instead of writing, the switch is reset to it. That reset re-enters here and is
			// ignored because the two now agree.
			if (prefKey == null || isChecked() != isChecked) {
				performAction();
				if (prefKey != null) {
					boolean current = prefs.getBoolean(prefKey, false);
					if (current != isChecked) {
						buttonView.setChecked(current);
					}
				}
			}
		}
	}
	
	private class EmailItem extends SettingItem {
		EmailItem() {
			super(null, R.string.Preferences_Email, -1);
			// Read-only row: its summary is recomputed on each bind from the stored username, plus
			// a server line when a custom server is configured.
			enabled = false;
		}
		
		@Override
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			summary = AppData.getInstance().getValue("username");
			if (NetworkConfig.isCustomServer()) {
				summary += "\n" + getString(R.string.Login_serverTemplate, NetworkConfig.getServerName());
			}
			super.bindViews(titleView, summaryView, toggle);
		}
	}
	
	private class SpaceUsedItem extends SettingItem {
		private SpaceUsageFragment spaceUsed; 
		
		SpaceUsedItem() {
			super(null, R.string.Preferences_space_used_title, -1);
			enabled = false;
			// Obtained once per row, when the list is built, and asked for a fresh summary on
			// every bind.
			spaceUsed = SpaceUsageFragment.obtain(getFragmentManager());
		}
		
		@Override
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			summary = spaceUsed.getSummary(true);
			super.bindViews(titleView, summaryView, toggle);
		}
	}
	
	private class PinLockModeItem extends SettingItem {
		
		PinLockModeItem() {
			// The switch reflects pin_lock_mode, but performAction never writes the key. The row
			// only changes when the preference listener reports the key.
			super("pin_lock_mode", R.string.Preferences_pin_lock, -1);
		}
		
		public void onPreferenceChanged(String key) {
			if (key.equals(prefKey)) {
				// we also need to remove PinCode item if lock is not enable
				PinCodeItem pin = new PinCodeItem();
				// Turning the lock on inserts the PIN row after this row, then the fingerprint row
				// after the PIN row. Turning it off removes both by class; the fingerprint row is
				// removed even though its anchor is already gone.
				settingsAdapter.setItemVisible(this, isChecked(), pin);	
				if (isFingerprintAvailable()) {
					settingsAdapter.setItemVisible(pin, isChecked(), new FingerprintItem());
				}
				settingsAdapter.notifyDataSetChanged();
			}
			// Base handling then issues a second refresh for the same key.
			super.onPreferenceChanged(key);
		}
		
		@Override
		public void performAction() {
			// Decides by the stored value rather than the switch, so the right phase is used
			// whatever the switch currently shows.
			if (!prefs.getBoolean(prefKey, false)) {
				// Turn on
				startPinCodeActivity(0, 1000);
			} else {
				// Turn off
				startPinCodeActivity(4, 1001);
			}
		}
		
		void addSubItems(SettingsAdapter adapter) {
			// Called only while the list is built; it mirrors the insertion done on later
			// preference changes.
			if (isChecked()) {
				adapter.addItem(new PinCodeItem());
				if (isFingerprintAvailable()) {
					adapter.addItem(new FingerprintItem());
				}
			}
		}
	}
	
	private class PinCodeItem extends SettingItem {
		PinCodeItem() {
			// Action row with no key, so it has no switch. Selecting it starts the PIN activity
			// with phase 3 under request code 1000.
			super(null, R.string.Preferences_pin_code, R.string.Preferences_changePinHint);
		}
		
		public boolean equals(Object o) {
			return o instanceof PinCodeItem;
		}
		
		@Override
		public void performAction() {
			startPinCodeActivity(3, 1000);
		}
	}
	
	@SuppressLint("NewApi")
	private class FingerprintItem extends SettingItem {
		private boolean hasFingerprints;
		
		/**
		 * Only constructed when isFingerprintAvailable is true, so fingerprintManager is non-null
		 * here. The summary is fixed at construction from enrollment. bindViews rechecks
		 * enrollment to grey out the title and to update isEnabled.
		 */
		FingerprintItem() {
			super("pin_use_fingerprint", R.string.Preferences_touchIDName, -1);
			hasFingerprints = fingerprintManager.hasEnrolledFingerprints();
			summary = AndroidApp.getString(hasFingerprints ? R.string.Preferences_touchIDAllowed : R.string.Preferences_touchIDDisabled);
		}
		
		@Override
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			super.bindViews(titleView, summaryView, toggle);
			hasFingerprints = fingerprintManager.hasEnrolledFingerprints();
			titleView.setTextColor(Color.parseColor(hasFingerprints ? "#333333" : "#969696"));
		}
		
		@Override
		public boolean isEnabled() {
			return hasFingerprints;
		}
		
		public boolean equals(Object o) {
			return o instanceof FingerprintItem;
		}
	}
	
	private class ShowMenuItem extends SettingItem {
		
		ShowMenuItem() {
			super("show_menu_at_start", R.string.Preferences_Show_menu, -1);
		}
		
		@Override
		boolean isChecked() {
			return shouldShowMenuAtStart();
		}
		
		@Override
		public void performAction() {
			super.performAction();
			// Read after apply(), so the event reports the new state.
			Analytics.logEvent(isChecked() ? "ShowMenuOn" : "ShowMenuOff");
		}
	}
	
	private class DeviceNameItem extends SettingItem {
		
		DeviceNameItem() {
			super(null, R.string.Preferences_Device_name, -1);
		}
		

		@Override
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			// Reread on each bind; onNameChanged triggers the refresh after a rename.
			summary = MobileDeviceManager.getInstance().getDeviceName(true);
			super.bindViews(titleView, summaryView, toggle);
		}
		
		@Override
		public void performAction() {
			DeviceNameDialog.show(getFragmentManager());
		}
	}
	
	private class VersionItem extends SettingItem {
		
		VersionItem() {
			super(null, R.string.Preferences_version, -1);
			summary = AndroidApp.getInstance().getVersionName();
			enabled = false;
		}
	}
	
	/**
	 * Enables the button while the text has non-whitespace content and disables it otherwise,
	 * acting only on transitions between the two states.
	 */
	private static class ButtonEnableWatcher implements TextWatcher {
		private View button;
		private boolean wasEmpty;
		
		ButtonEnableWatcher(View button) {
			this.button = button;
			// Starts as non-empty, so the button keeps its initial enabled state until the text
			// first becomes blank.
			wasEmpty = false;
		}
		
		private boolean isNonBlank(String string) {
			// Whitespace-only text counts as empty; for example, three spaces trim to length 0.
			return string.trim().length() > 0;
		}

		@Override
		public void afterTextChanged(Editable field) {
			boolean nonEmpty = isNonBlank(field.toString());
			if (wasEmpty && nonEmpty) {
				wasEmpty = false;
				button.setEnabled(true);
			} else if (!wasEmpty && !nonEmpty) {
				wasEmpty = true;
				button.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}
	
	public static class DeviceNameDialog extends DialogFragment {
		/**
		 * Serves as both the initial text and the value compared against to skip a rename that
		 * changes nothing.
		 */
		private String oldName;
		private View dialogView;
		
		public static void show(FragmentManager manager) {
			DeviceNameDialog dialog = new DeviceNameDialog();
			dialog.show(manager, "SystemPreference.DeviceNameDialog");
		}
		
		@Override
		public void onCreate(Bundle savedInstance) {
			super.onCreate(savedInstance);
			// On rotation of screen, need the old name
			if (savedInstance != null) {
				oldName = savedInstance.getString("old_name");
			} else {
				oldName = MobileDeviceManager.getInstance().getDeviceName(false);
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			dialogView = inflater.inflate(R.layout.textinputdialog, container, false);
			EditText textField = (EditText)dialogView.findViewById(R.id.TextField);
			Button cancel = (Button)dialogView.findViewById(R.id.CancelButton);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					Analytics.logEvent("RenameDeviceCancel");
				}});
			
			Button okBtn = (Button)dialogView.findViewById(R.id.OKButton);
			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					EditText textField = (EditText)dialogView.findViewById(R.id.TextField);
					// Trimmed before comparing, so adding spaces alone around the old name never
					// triggers a rename.
					String newName = textField.getText().toString().trim();
					dismiss();
					Analytics.logEvent("RenameDeviceOK");
					if (!newName.equals(oldName)) {
						MobileDeviceManager.getInstance().renameDevice(newName);
					}
				}});
			
			// enable soft keyboard
			textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The window is checked for null before its soft input mode is set.
					if (hasFocus && getDialog().getWindow() != null) {
						getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}});
			
			// constrain the length of name
			
			InputFilter fi[] = new InputFilter[1];
			// Caps typed input at SystemPreferences.MAX_FILENAME_CHARS characters; longer input is
			// cut by the filter.
			fi[0] = new InputFilter.LengthFilter(SystemPreferences.MAX_FILENAME_CHARS);
			textField.setFilters(fi);
			
			// The text is set before the watcher is attached, so filling in the old name does not
			// change the OK button.
			textField.setText(oldName, TextView.BufferType.NORMAL);
			textField.addTextChangedListener(new ButtonEnableWatcher(okBtn));
			
			getDialog().setTitle(R.string.DeviceName_RenameDialogTitle);
			// Rotation of screen recreates the view, so we need to prevent
			// dismiss on empty name when screen is rotated.
			getDialog().setCancelable(false);
			return dialogView;
		}
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// Keeps the pre-rename name across recreation; onCreate reads it back from the bundle.
			outState.putString("old_name", oldName);
		}
		
	}
	
	/**
	 * Single-choice list built from two parallel string arrays: keys holds the labels shown and
	 * values holds what is stored under autosync_interval.
	 */
	public static class AutosyncIntervalDialog extends DialogFragment implements DialogInterface.OnClickListener {
		private BaseAdapter adapter;
		private String keys[];
		private String values[];
		private String currentValue;
		
		public static String buildIntervalSummary(SharedPreferences prefs) {
			Resources rsrc = AndroidApp.getContext().getResources();
			String[] keys = rsrc.getStringArray(R.array.autosync_interval_keys);
			String[] values = rsrc.getStringArray(R.array.autosync_interval_values);
			
			String sel = prefs.getString("autosync_interval", null);
			String value = null;
			// Finds the label whose stored value matches. For example, if values[2] equals the
			// stored string, keys[2] is formatted into the summary. With no match, value stays
			// null and is passed as the argument.
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(sel)) {
					value = keys[i];
					break;
				}
			}
			return MessageFormat.format(AndroidApp.getString(R.string.Preferences_autosync_interval_summary), value);
		}
		
		public static void show(FragmentManager manager) {
			AutosyncIntervalDialog dialog = new AutosyncIntervalDialog();
			dialog.show(manager, "SystemPreferences.IntervalListDialog");
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Resources rsrc = AndroidApp.getContext().getResources();
			keys = rsrc.getStringArray(R.array.autosync_interval_keys);
			values = rsrc.getStringArray(R.array.autosync_interval_values);
			
			SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
			// Read once at creation; the radio marks compare each value against it.
			currentValue = prefs.getString("autosync_interval", null);
			
			adapter = new BaseAdapter() {
				
				@Override
				public long getItemId(int position) {
					return 0;
				}
				
				@Override
				public Object getItem(int position) {
					return values[position];
				}
				
				@Override
				public int getCount() {
					return values.length;
				}
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View result;
					// Reuses a row only if it has this layout's id.
					if (convertView == null || convertView.getId() != R.id.simple_list_element) {
						result = getActivity().getLayoutInflater().inflate(R.layout.simple_list_element, parent, false);
					} else {
						result = convertView;
					}
					
					TextView title = (TextView)result.findViewById(R.id.text_main);
					ImageView icon = (ImageView)result.findViewById(R.id.icon_check);
					
					title.setText(keys[position]);
					icon.setImageResource(values[position].equals(currentValue) ? R.drawable.ic_radio_on : R.drawable.ic_radio_off);
					return result;
				}
			};
		}
		
		@Override
		public void onClick(DialogInterface dialogInterface, int position) {
			// Dismisses first, then stores the value only when the choice differs, so picking the
			// current interval sends no event.
			dismiss();
			String newValue = values[position];
			if (!newValue.equals(currentValue)) {
				SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
				Editor editor = prefs.edit();
				editor.putString("autosync_interval", newValue);
				editor.apply();
				FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
				controller.dispatchResult("IntervalListDialog.ChangeValueEvent");
			}
		}
		
		@Override
		public void onStart() {
			super.onStart();
			OptionsDialog.tintTitleDivider(getDialog());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = OptionsDialog.createBuilder(getActivity());
			builder.setTitle(R.string.Preferences_autosync_interval);
			// The adapter built in onCreate supplies the rows, and taps arrive in onClick with the
			// row position.
			builder.setAdapter(adapter, this);
			return builder.create();
		}
	}
	
	private class AutosyncIntervalItem extends SettingItem {
		AutosyncIntervalItem() {
			super("autosync_interval", R.string.Preferences_autosync_interval, -1);
		}
		
		@Override
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			// Replaces the base binding: it always shows the title and computed summary and never
			// a switch. The key is set only so this row refreshes when the interval changes.
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(AutosyncIntervalDialog.buildIntervalSummary(prefs));
			toggle.setVisibility(View.GONE);
		}
		
		@Override
		public void performAction() {
			AutosyncIntervalDialog.show(getFragmentManager());
		}
	}
	
	private class AutosyncRoamItem extends SettingItem {
		AutosyncRoamItem() {
			super("autosync_roam", R.string.Preferences_autosync_roam, R.string.Preferences_autosync_roam_enabled);
		}
		
		@Override
		public void performAction() {
			super.performAction();
			// Logged after the write, so the event names the new state.
			Analytics.logEvent(isChecked() ? "RoamingOn" : "RoamingOff");
		}
	}
	
	/**
	 * Confirmation before Wi-Fi-only sync is turned off. Only the positive button reports back,
	 * and the fragment then writes autosync_wifi as false.
	 */
	public static class WifiDisableDialog extends DialogFragment implements DialogInterface.OnClickListener {
		public static void show(FragmentManager manager) {
			WifiDisableDialog dialog = new WifiDisableDialog();
			dialog.show(manager, "WifiDisableDialog");
		}

		@Override
		public void onClick(DialogInterface dialog, int buttonId) {
			// The negative button does nothing, leaving the preference on.
			switch (buttonId) {
			case Dialog.BUTTON_POSITIVE:
				FragmentCallbackController controller = FragmentCallbackController.getOrCreate(getFragmentManager());
				controller.dispatchResult("wifi_disable_dialog.ok");
				break;
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.Preferences_wifi_disable_title);
			builder.setMessage(R.string.Preferences_wifi_disable_message);
			builder.setNegativeButton(R.string.cancel, this);
			builder.setPositiveButton(R.string.JavaApp_ok, this);
			return builder.create();
		}
	}
	
	private class AutosyncWifiItem extends SettingItem {
		AutosyncWifiItem() {
			super("autosync_wifi", R.string.Preferences_autosync_wifi, R.string.Preferences_autosync_wifi_description);
		}
		
		@Override
		public void performAction() {
			// Turning off goes through WifiDisableDialog, while turning on writes directly. While
			// the dialog is open the stored value is unchanged, so onCheckedChanged flips the
			// switch back until the user confirms.
			if (prefs.getBoolean(prefKey, false)) {
				WifiDisableDialog.show(getFragmentManager());
			} else {
				super.performAction();
			}
		}
	}

	private class AutosyncPluggedInItem extends SettingItem {
		AutosyncPluggedInItem() {
			super("autosync_plugged_in", R.string.Preferences_autosync_plug, R.string.Preferences_autosync_plug_only);
		}
	}
	
	private class AutosyncFoldersItem extends SettingItem {
		AutosyncFoldersItem() {
			super("autosync_folders", R.string.Preferences_autosync_folders, -1);
		}
		
		@Override
		public void performAction() {
			// Switching off is always allowed, while switching on requires shouldConfirmAutosync.
			// After a write, the dependent rows are shown or hidden.
			boolean isChecked = prefs.getBoolean(prefKey, false);
			if (isChecked || SystemPreferencesFragment.this.shouldConfirmAutosync()) {
				super.performAction();
				updateAutosyncItems();
			}
		}
	}

	private class AutosyncPhotosItem extends SettingItem {
		AutosyncPhotosItem() {
			super("autosync_photos", R.string.Preferences_autosync_photos, -1);
		}
		
		@Override
		public void performAction() {
			boolean isChecked = prefs.getBoolean(prefKey, false);
			if (isChecked || SystemPreferencesFragment.this.shouldConfirmAutosync()) {
				super.performAction();
				updateAutosyncItems();
				// Runs after the write, so the device record receives the updated media flag.
				updateCameraBackupField();
				// Re-reads the preference after the toggle. When switched on, the user is asked
				// about pending photos; when switched off, the queued photo uploads are cancelled.
				if (prefs.getBoolean(prefKey, false)) {
					BackupContentDialog.showPhotoPrompt(getFragmentManager());
				} else {
					LocalContentManager.getInstance().startPhotoQueue();
				}
			}
		}
	}
	
	private class AutosyncVideosItem extends SettingItem {
		AutosyncVideosItem() {
			super("autosync_videos", R.string.Preferences_autosync_videos, -1);
		}
		
		@Override
		public void performAction() {
			boolean isChecked = prefs.getBoolean(prefKey, false);
			if (isChecked || SystemPreferencesFragment.this.shouldConfirmAutosync()) {
				super.performAction();
				updateAutosyncItems();
				updateCameraBackupField();
				// Follows the same sequence as photos, using the video prompt and the video queue.
				if (prefs.getBoolean(prefKey, false)) {
					BackupContentDialog.showVideoPrompt(getFragmentManager());
				} else {
					LocalContentManager.getInstance().startVideoQueue();
				}
			}
		}
	}
	
	/**
	 * Asks whether media that is already pending should be backed up. The type argument, 0 for
	 * photos and 1 for videos, lives in the fragment arguments so it survives recreation.
	 */
	public static class BackupContentDialog extends DialogFragment implements DialogInterface.OnClickListener {
		private LocalContentManager contentSync;
		private int count;
		
		/**
		 * All prompts share one tag, so only the type argument tells photo from video.
		 */
		private static void showWithType(FragmentManager manager, int type) {
			BackupContentDialog dialog = new BackupContentDialog();
			Bundle bundle = new Bundle();
			bundle.putInt("type", type);
			dialog.setArguments(bundle);
			dialog.show(manager, "SystemPreferences.BackupContentDialog");
		}
		
		public static void showPhotoPrompt(FragmentManager manager) {
			showWithType(manager, 0);
		}
		
		public static void showVideoPrompt(FragmentManager manager) {
			showWithType(manager, 1);
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			contentSync = LocalContentManager.getInstance();
			int type = getArguments().getInt("type");
			// Pending count for the chosen type; with none, there is nothing to ask and the dialog
			// dismisses itself during creation.
			count = (type == 0) ? contentSync.getPendingPhotoCount() : contentSync.getPendingVideoCount();
			if (count == 0) {
				dismiss();
			}
		}
		
		@Override
		public void onClick(DialogInterface dialog, int buttonId) {
			int type = getArguments().getInt("type");
			// Yes passes true and No passes false to the type's auto-sync setter; since the dialog
			// is not cancelable, one of the two is always chosen.
			boolean yes = buttonId == DialogInterface.BUTTON_POSITIVE;
			if (type == 0) {
				contentSync.setPhotoAutoSync(yes);
			} else {
				contentSync.setVideoAutoSync(yes);
			}
			dismiss();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int type = getArguments().getInt("type");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			Resources res = AndroidApp.getContext().getResources();
			// Plural forms are picked by count. The message receives the destination name as
			// argument 0 and the count as argument 1.
			builder.setTitle(res.getQuantityString((type == 0) ? R.plurals.Backup_Photo_Title : R.plurals.Backup_Video_Title, count));
			String template = res.getQuantityString((type == 0) ? R.plurals.Backup_Photo_Message : R.plurals.Backup_Video_Message, count);
			String message = MessageFormat.format(template, SystemPreferencesFragment.getBackupDestinationName(), count);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.JavaApp_yes, this);
			builder.setNegativeButton(R.string.JavaApp_no, this);
			builder.setCancelable(false);
			return builder.create();
		}
	}
	
	private class BackupDestinationItem extends SettingItem {
		BackupDestinationItem() {
			// Keyed on backup_destination_name so that storing a new destination refreshes this
			// row. The key is never toggled, because bindViews hides the switch and performAction
			// opens the folder picker.
			super("backup_destination_name", R.string.Preferences_backup_destination, -1);
		}
		

		@Override
		protected void bindViews(TextView titleView, TextView summaryView, Switch toggle) {
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
			summaryView.setVisibility(View.VISIBLE);
			summaryView.setText(getBackupDestinationName());
			toggle.setVisibility(View.GONE);
		}
		
		@Override
		public void performAction() {
			UploadSelectorFragment.newInstance(null).show(getFragmentManager(), "SystemPreferences.BackupDestSelector");
		}
	}
	
	private class BackupCleanupItem extends SettingItem {
		BackupCleanupItem() {
			super(null, R.string.Preferences_backup_cleanup, -1);
		}

		@Override
		public void performAction() {
			Intent intent = new Intent(getActivity(), BackupCleanup.class);
			startActivity(intent);
		}
	}
	
	private class LogoutItem extends SettingItem implements FragmentCallback {
		LogoutItem() {
			super(null, R.string.menu_logout, -1);
			// Registers itself with the callback controller when built, so it receives the
			// confirmation dialog's result.
			FragmentCallbackController.register(this, getFragmentManager());
		}
		
		@Override
		public boolean onDialogResult(String requestId, FragmentCallbackController callbackController) {
			// Acts only on the positive action for dialog id 101, the id set in performAction. The
			// fragment host is dismissed and, if a main activity exists, it navigates to
			// destination 2.
			if ("GeneralDialogFragment.Positive_action".equals(requestId)) {
				Bundle results = callbackController.getResults();
				int requestCode = results.getInt("id");
				switch (requestCode) {
				case 101:
					ViewStacks.dismissFragmentHost(getActivity());
					MainActivity mainActivity = SessionState.getInstance().getMainActivity();
					if (mainActivity != null) {
						mainActivity.navigateTo(2);
					}
					return true;
				}
			}
			return false;
		}
		
		@Override
		public void performAction() {
			GeneralDialogFragment dialog = new GeneralDialogFragment();
			dialog.setTitle(getString(R.string.menu_logout));
			dialog.setMessage(getString(R.string.SystemPreference_logoutDialogMessage));
			dialog.setPosButton(R.string.JavaApp_yes);
			dialog.setNegButton(R.string.JavaApp_no);
			dialog.setDialogId(101);
			dialog.show(getFragmentManager(), "log out confirmation dialog");
		}
		
		@Override
		public boolean isActive() {
			return false;
		}
	}
	
	private class SharedFolderNotificationItem extends SettingItem {
		
		SharedFolderNotificationItem() {
			super("shared_folder_notification", R.string.Preferences_shared_folder_notification_title, 
					R.string.Preferences_shared_folder_notification_summary);
		}
		
		@Override
		public void performAction() {
			super.performAction();
			Analytics.logEvent(isChecked() ? "SharedFolderNotificationsOn" : 
				"SharedFolderNotificationsOff");
		}
	}
	
	/**
	 * Clears caches through the sync service off the main thread. The progress dialog is shown
	 * before the work and dismissed after it, with a toast to confirm.
	 */
	private static class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private SyncServiceBinder service;
		
		private ClearCacheTask(ProgressDialog progressDialog, SyncServiceBinder service) {
			this.progressDialog = progressDialog;
			this.service = service;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; onPreExecute and onPostExecute run on the main thread
			// around it.
			service.clearCaches();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			Toast.makeText(AndroidApp.getContext(), AndroidApp.getString(R.string.FileListView_cache_cleared), 
					Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}
	}

	
	private class ClearCacheItem extends SettingItem {
		
		ClearCacheItem() {
			super(null, R.string.menu_clear_cache, -1);
		}
		
		@Override
		public void performAction() {
			// Not cancelable, so the screen stays blocked until the task finishes.
			final ProgressDialog dialog = new ProgressDialog(getContext());
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.FileListView_clear_cache_progress));
			dialog.setCancelable(false);
			
			// The task starts only once the service is connected, so the dialog appears when the
			// task begins, not on tap.
			ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {

				@Override
				public void onServiceReady(SyncServiceBinder binder) {
					new ClearCacheTask(dialog, binder).execute((Void)null);
				}});
		}
	}
	
	private class CollectLogsItem extends SettingItem {
		
		CollectLogsItem() {
			super(null, R.string.Preferences_collectLogs, -1);
		}
		
		@Override
		public void performAction() {
			// Starts the handler that HandlerFactory builds for id 460 with the current activity.
			HandlerFactory.createHandler(getActivity(), 460).start();
		}
	}
	
	private class PrivacyPolicyItem extends SettingItem {
		
		PrivacyPolicyItem() {
			super(null, R.string.Preferences_privacyPolicy, -1);
		}
		
		@Override
		public void performAction() {
			// Opens the link stored in the given string resource; the terms and licence rows do
			// the same with their own resources.
			MiscUtil.openUrlFromResource(getActivity(), R.string.Values_PolicyLink);
		}
	}
	
	private class TermsOfServiceItem extends SettingItem {
		
		TermsOfServiceItem() {
			super(null, R.string.Preferences_termsOfService, -1);
		}
		
		@Override
		public void performAction() {
			MiscUtil.openUrlFromResource(getActivity(), R.string.Values_TermServiceLink);
		}
	}
	
	private class LicenseInfoItem extends SettingItem {
		
		LicenseInfoItem() {
			super(null, R.string.Preferences_licenseInfo, -1);
		}
		
		@Override
		public void performAction() {
			MiscUtil.openUrlFromResource(getActivity(), R.string.Values_LicenseInfoLink);
		}
	}
	
}
