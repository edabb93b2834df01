/*
 * Shows one scrolling list of account, PIN, auto-sync, notification and advanced settings, and
 * exposes static helpers that other code uses to read some of these preferences. SettingsAdapter
 * holds a flat list that mixes header strings with SettingsItem rows; each row reads its state
 * from the user SharedPreferences when it is drawn. The activity listens for preference changes,
 * so a commit made from a row, from a dialog or from elsewhere is passed to every row, and each
 * row then redraws the list or adds or removes a dependent row. Dialog fragments and the
 * SpaceCheckerNew fragment report back by sending string actions through
 * FragmentCallbackController, and onDialogResult receives them. prefs and adapter must both exist
 * before the preference listener is registered, which sets the order of steps in afterOnCreate.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvabex.app.SessionManager;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Constants;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.app.sync.MobileDevice;
import com.pelvabex.app.sync.MobileDeviceFactory;
import com.pelvabex.datastore.recordwrapper.Metadata;
import com.pelvabex.datastore.recordwrapper.ResourceMetricsRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.net.VolumeListener;
import com.pelvabex.record.Record;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.contentsync.LocalContentManager;
import com.pelvabex.sugarsync.service.ISugarSyncService;
import com.pelvabex.sugarsync.service.ServiceAccessor;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.FolderSelectorDialog;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.LayoutUtils;
import com.pelvabex.util.AppData;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Acts as the listener for three things: device-name changes from MobileDeviceFactory, results
 * from fragments through FragmentCallbackController, and edits to the user SharedPreferences.
 */
public class SystemPreferences extends SugarActivity implements MobileDeviceFactory.DeviceNameListener, FragmentCallbackController.FragmentCallback, SharedPreferences.OnSharedPreferenceChangeListener  {

	/**
	 * Keys and marker values for the user SharedPreferences; the settings rows below read and
	 * write the keys under these same names.
	 */
	public static final String UPLOADED_VIDEO_SIZE = "uploaded_video_size";
	public static final String KONTAGENT_DEVICE_INFO = "kontagent_device_info";
	public static final String WATCH_VIDEO_KEY = "general_watch_video";
    public static final String APP_VERSION_KEY = "app_version";
    public static final String FIX_NAVIGATION = "advanced_fix_navigation";
    public static final String AUTOSYNC_INTERVAL_KEY = "autosync_interval";
    public static final String AUTOSYNC_WIFI_KEY = "autosync_wifi";
    public static final String AUTOSYNC_PLUGGED_IN_KEY = "autosync_plugged_in";
    public static final String AUTOSYNC_ROAM_KEY = "autosync_roam";
    public static final String AUTOSYNC_FOLDERS = "autosync_folders";
    public static final String AUTOSYNC_PHOTOS = "autosync_photos";
    public static final String AUTOSYNC_VIDEOS = "autosync_videos";
    public static final String AUTOSYNC_3G_DIALOG_NO_ANSWERS = "autosync_3g_dlg_no_answer";
    public static final String AUTOSYCN_VIDEO_DIALOG_SHOWN = "autosync_videos_dialog_shown";
    public static final String AUTOSYNC_3G_DIALOG_SHOWN = "autosync_3g_dlg_shown";
    public static final String SHARED_NOTIFICATION_KEY = "shared_folder_notification";
    public static final String NOTIFICATION_SHARED_FOLDER_NOTIFICATION_ID = "notification_shared_folder_id";
    public static final String PIN_LOCK = "pin_lock_mode";
    public static final String PIN_LOCK_CODE = "pin_lock_code";
    public static final String PIN_LOCK_RETRY_COUNT = "pin_lock_retry_count";
	public static final String MOBILE_DEVICE_STORED_PATH = "mobile_device_stored_path";
	public static final String BACKUP_DEST_NAME = "backup_destination_name";
	public static final String BACKUP_DEST_PATH = "backup_destination_path";
	public static final String BACKUP_CONTENT_SHOW = "backup_content_show";
	public static final String UPGRADE_351 = "upgrade_351";
	public static final String MY_SUGARSYNC_FOLDERS = "my_sugarsync_folders";
	public static final String CONTACTS_SYNC_ENABLED_KEY = "contacts_sync_enable";
	public static final String CONTACTS_ACCOUNT_KEY = "contacts_account";
    public static final String DEVICE_NAME_KEY = "advanced_device_name";
    public static final String SPACE_USED_KEY = "general_space_used";
    public static final String SPACE_USED_TOTAL = "space_used_total";
    public static final String SPACE_USED_USED = "space_used_used";
    public static final String AUTOUPLOAD_DIALOG_NO_ANSWER = "autoupload_dlg_no_answer";
    public static final String AUTOUPLOAD_DIALOG_SHOWN = "autoupload_dlg_shown";
	public static final String PREF_PLUGGED_IN_STATE_KEY = "pref_plugged_in_state";
	public static final int SDK_VERSION_1_5 = android.os.Build.VERSION_CODES.CUPCAKE;
    public static final int MIN_SDK_VERSION_FOR_CONTACT_SYNC  = 5;
    public static final String SHOW_MENU_AT_START_UP = "show_menu_at_start";
    public static final String PENDING_STATE = "peding";
    public static final String PENDING_STATE2 = "pending2";
    public static final String SYNC_TARGET_FOLDER = "sync_target_folder";
    public static final String COMPLETE_STATE = "complete";
    public static final String NOTIFICATION_SYNC_STATE = "notification_sync_state";
    public static final String LOCAL_KEY_KEY = "local_key";
	public static final String PREFERENCE_CONTACTS_DEVICE = "Device";
	public static final String PREFERENCE_CONTACTS_OFF = "Off";
    /**
     * Longest device name the rename dialog accepts; its LengthFilter cuts off anything typed past
     * 200 characters.
     */
    public static final int MAX_FILENAME_CHARS = 200;
    
    public static final int AUTOUPLOAD_DIALOG_MAX_NO_ANSWERS = 3;
	public static final int MAX_SYNC_CHANGES_DIALOG_SHOW = 2;

    /**
     * Request codes passed to startActivityForResult when PinCodeActivity is launched, so a result
     * can be told apart by the kind of launch.
     */
    private static final int REQUEST_NEW_PIN_CODE = 1000;
    private static final int REQUEST_SWITCH_OFF_PIN_CODE = 1001;

	/**
	 * Set in afterOnCreate and null before that; onDestroy checks for null because the activity
	 * can be destroyed before afterOnCreate has run.
	 */
	private SharedPreferences prefs;
    /**
     * Built in configureLayout. Both the preference callback and the device-name callback use it,
     * so they must not fire until configureLayout has run.
     */
    private SettingsAdapter adapter;

	/**
	 * Returns the stored destination path. If no path is stored, it falls back to the default
	 * mobile photos path for the current user, so callers always get a path.
	 */
	public static String getBackupPath() {
	    SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
	    String path = prefs.getString(BACKUP_DEST_PATH, null);
	    if(path == null) {
	        path = Metadata.getMobilePhotosPath(SessionManager.getUserId());
	    }
	    return path;
	}

	/**
	 * Goes through three fallbacks: the stored name first, then the display text of the mobile
	 * photos record in the workspace cache, then a localized default when that record is not
	 * cached yet.
	 */
	public static String getBackupName() {
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        String name = prefs.getString(BACKUP_DEST_NAME, null);
        if(name == null) {
            BBRecord mobilePhotos = Single.getSingleForCurrentContext().workspaceCache.getMobilePhotos();
            if(mobilePhotos == null) {
                name = AndroidApp.getString(R.string.mobile_photos);
            } else {
                name = mobilePhotos.toString();
            }
        }
        return name;
	}

	/**
	 * Defaults to true, so the menu is shown at start until the user turns it off.
	 */
	public static boolean isShowMenuAtStart() {
		return AndroidApp.getInstance().getUserSharedPreferences().getBoolean(SHOW_MENU_AT_START_UP, true);
	}

    /**
     * True when photo or video auto-sync is on; folder auto-sync does not count toward camera
     * backup.
     */
    public static boolean isCameraBackupEnabled () {
        SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
        return prefs.getBoolean(SystemPreferences.AUTOSYNC_PHOTOS, false) || prefs.getBoolean(SystemPreferences.AUTOSYNC_VIDEOS, false);
    }

    @Override
    protected void afterOnCreate (Bundle savedBundle) {
        // Must be set before configureLayout, because building the rows and setupAutosyncValues
        // read prefs.
        prefs = AndroidApp.getInstance().getUserSharedPreferences();
        setContentView(R.layout.system_preferences);
        // Creating the controller early lets dialog callbacks find this activity through onDialogResult.
        FragmentCallbackController.getOrCreate(getSupportFragmentManager());
        configureLayout();
        // Registered last, because onSharedPreferenceChanged calls adapter and adapter only exists
        // after configureLayout.
        prefs.registerOnSharedPreferenceChangeListener(this);
    } 

    @Override
    protected void onResume () {
		super.onResume();
        // The device-name listener is attached only while the activity is in the foreground and
        // removed again in onPause, so name changes are not delivered to a paused screen.
        MobileDeviceFactory.getInstance().addDeviceNameListener(this);
    }

    @Override
    protected void onPause () {
        super.onPause();
        MobileDeviceFactory.getInstance().removeDeviceNameListener(this);
    }
	// Callback from MobileDeviceFactory
	public void onDeviceNameChanged() {
        // The factory can call back on any thread, so the redraw is posted to the UI thread, where
        // adapter changes have to happen.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
                adapter.notifyDataSetChanged();
			}
		});
	}
    @Override
    protected void onDestroy () {
        // Skipped when afterOnCreate never ran, because then nothing was registered.
        if(prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    // Handle changes in settings
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Each committed key goes to every row. The row whose settingName matches redraws, and
        // some rows also show or hide dependent rows.
        adapter.handleSettingsChange(key);
    }
    
    /**
     * Rows appear in the order they are added here. Headers are plain strings, and SettingsAdapter
     * treats them as rows that cannot be clicked.
     */
    private void configureLayout() {
        ListView list = (ListView)findViewById(R.id.settings_list);
        LayoutUtils.configureList(list);

        adapter = new SettingsAdapter();
        // Account settings
        adapter.addHeader(R.string.Preferences_Account);
        adapter.addItem(new EmailSetting());
        adapter.addItem(new SpaceSetting());
        adapter.addItem(new LogoutSetting());
        // Pin settings
        adapter.addHeader(R.string.Preferences_pin_mode_title);
        UsePinSetting usePinSetting = new UsePinSetting();
        adapter.addItem(usePinSetting);
        // Runs right after usePinSetting is added, so a ChangePinSetting it appends ends up
        // directly below it, in the same place hideShow later inserts it.
        usePinSetting.configure(adapter);
        adapter.addItem(new ShowMenuSetting());
        adapter.addItem(new DeviceNameSetting());
        // Autosync settings
        adapter.addHeader(R.string.Preferences_autosync_title);
        adapter.addItem(new FolderSyncSetting());
        // The photo, video and backup-destination rows exist only on devices with a camera;
        // setupAutosyncValues picks its anchor row to match.
        if(AndroidApp.getInstance().hasCamera()) {
            adapter.addItem(new PhotoSyncSetting());
            adapter.addItem(new VideoSyncSetting());
            adapter.addItem(new BackupDestSetting());
        }
        adapter.addItem(new IntervalSyncSetting());
        adapter.addItem(new WifiSyncSetting());
        adapter.addItem(new RoamSyncSetting());
        adapter.addItem(new PlugSyncSetting());
        // Runs after all auto-sync rows are in the list, so it can remove the interval, wifi,
        // roaming and plugged-in rows when every auto-sync option is off.
        setupAutosyncValues();
        // Notification settings
        adapter.addHeader(R.string.Preferences_notifications_title);
        adapter.addItem(new ShareNotifySetting());
        // Advanced settings
		adapter.addHeader(R.string.Preferences_andvanced_category_title);
		
        adapter.addItem(new AppVersionSetting());
        adapter.addItem(new ClearCacheSetting());
        adapter.addItem(new CopyLogSetting());
		adapter.addItem(new PrivacyPolicySetting());
		adapter.addItem(new TermsOfServiceSetting());
		adapter.addItem(new LicenseInformationSetting());
        list.setAdapter(adapter);
        list.setOnItemClickListener(adapter);
	}
    
    /**
     * Adds or removes the four conditional auto-sync rows. Rows are found by settingName equality,
     * so the new instances made here match rows that are already in the list.
     */
    private void setupAutosyncValues() {
        // All three flags are read and ORed together, so the conditional rows stay visible while
        // any one of folder, photo or video auto-sync is on.
        boolean autoSyncEnabled = prefs.getBoolean(SystemPreferences.AUTOSYNC_FOLDERS, false)
            | prefs.getBoolean(SystemPreferences.AUTOSYNC_PHOTOS, false)
            | prefs.getBoolean(SystemPreferences.AUTOSYNC_VIDEOS, false);
        SettingsItem item;
        // The anchor is the last row that is always present before the conditional ones:
        // BackupDestSetting with a camera, FolderSyncSetting without one.
        if(AndroidApp.getInstance().hasCamera()) {
            item = new BackupDestSetting();
        } else {
            item = new FolderSyncSetting();
        }
        // Hide show settings based on current values of autosync settings
        adapter.hideShow(item, autoSyncEnabled, new PlugSyncSetting());
        adapter.hideShow(item, autoSyncEnabled, new RoamSyncSetting());
        adapter.hideShow(item, autoSyncEnabled, new WifiSyncSetting());
        adapter.hideShow(item, autoSyncEnabled, new IntervalSyncSetting());
        adapter.notifyDataSetChanged();
    }


    /**
     * Fetches the local device record asynchronously and copies the combined photo-or-video flag
     * into it. If the device cannot be obtained, the error is only logged and the flag is not
     * updated.
     */
    private void updateCameraBackupField() {
        MobileDeviceFactory.getInstance().requestLocalMobileDevice(new MobileDevice.DeviceListener() {
            @Override
            public void onError() {
                Logger.getInstance().error("Fail to get mobile device for update of camera backup field");
            }
            @Override
            public void onDeviceAvailable (MobileDevice device) {
                device.setCameraBackupEnabled(isCameraBackupEnabled(), true);
            }
        });
    }
    
    /**
     * Receives actions sent through FragmentCallbackController and returns true for the ones it
     * handles. For SpaceCheckerNew.UPDATE_ACTION it still refreshes the list but returns false, as
     * it does for unknown actions.
     */
    public boolean onDialogResult (String action, FragmentCallbackController controller) {
        boolean handled = true;
        if(action.equals(IntervalListDialog.CHANGE_VALUE_EVENT)) {
            // The interval row's summary is computed each time it is drawn, so redrawing is enough
            // to show the new value.
            adapter.notifyDataSetChanged();
        } else if(action.equals("FolderSelectorDialog_select")) {
            // The folder selector leaves its choice in SugarSyncDataExchange rather than in the
            // action string; a null record means nothing was picked, and nothing is stored.
            BBRecord selectedRecord = SugarSyncDataExchange.getInstance().getRecord();
            if(selectedRecord != null) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString(SystemPreferences.BACKUP_DEST_NAME, selectedRecord.toString());
                ed.putString(SystemPreferences.BACKUP_DEST_PATH, selectedRecord.getPath());
                // Name and path are written in one commit. The commit also fires
                // onSharedPreferenceChanged for BACKUP_DEST_NAME, which redraws BackupDestSetting
                // as well.
                ed.commit();
                adapter.notifyDataSetChanged();
                // Flurry
    			String mobilePhotosPath = Metadata.getMobilePhotosPath(SessionManager.getUserId());
    			// Reports one of two events, depending on whether the chosen path equals the
    			// default mobile photos path for this user.
    			if (mobilePhotosPath.equals(selectedRecord.getPath())) {
    				TestBridge.onFlurryEvent("PhotoVideoBackuptoMobilePhotos");
    			} else {
    				TestBridge.onFlurryEvent("PhotoVideoBackuptoOtherLocation");
    			}
                
            }
        } else if(action == WifiDisableDialog.OK_ACTION) {
            // The write that WifiSyncSetting postponed until the user confirmed; the commit fires
            // the preference listener, which redraws the wifi row.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(SystemPreferences.AUTOSYNC_WIFI_KEY, false);
            ed.commit();
        } else {
            if(action == SpaceCheckerNew.UPDATE_ACTION) {
                // Posted to the UI thread so the redraw runs there whatever thread sent the space
                // update.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            handled = false;
        }
        return handled;
    };

    public boolean isActive () {
        return false;
    }    

    /**
     * Mode goes into the intent extra under the key shown, and requestCode tells the result apart;
     * PIN preferences are not written here.
     */
    private void startPinLockActivity(int mode, int requestCode) {
        Intent i = new Intent(this, PinCodeActivity.class);
        i.putExtra("com.sugarsync.sugarsync.intentparams.pincode.activity.mode", mode);
        startActivityForResult(i, requestCode);
    }

    /**
     * Base list row. A non-null settingName makes the row a boolean toggle with an indicator icon.
     * A null settingName means the row only shows text, clicking it does nothing, and it equals no
     * other row. Setting canAction to false disables the row and shows its separator.
     */
    private class SettingsItem {
        protected String mainText;
        protected String secondText;
        protected String settingName;
        protected boolean canAction;
        
        public SettingsItem(String settingName, int mainTextResId, int secondTextResId) {
            this.canAction = true;
            this.settingName = settingName;
            // -1 means the row has no text for that line, and configureControls hides that
            // TextView.
            this.mainText = (mainTextResId == -1) ? null : AndroidApp.getString(mainTextResId);
            this.secondText =((secondTextResId != -1) ? AndroidApp.getString(secondTextResId) : null);
        }

        /**
         * Two rows are equal when their settingName matches. This lets indexOf and hideShow find
         * an existing row with a fresh instance. Rows with a null name never match, not even
         * themselves, which is why ChangePinSetting supplies its own equals.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof SettingsItem) {
                SettingsItem item = (SettingsItem)o;
                if(settingName != null && settingName.equals(item.settingName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Redraws the whole list only when the committed key is this row's own key; keys of other
         * rows are ignored.
         */
        public void handleChange(String key) {
            if(key.equals(settingName)) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Default behaviour for toggles: flips the boolean stored under settingName, starting from
         * the value isToggled reports. The commit fires onSharedPreferenceChanged, which redraws
         * the list.
         */
        public void onClick() {
            if(settingName != null) {
                boolean value = !isToggled();
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean(settingName, value);
                ed.commit();
            }
        }
        
        /**
         * A recycled view is reused only when its id is settings_element. The same ListView also
         * recycles header TextViews, which lack the child views looked up here.
         */
        public View getView(View convertView, ViewGroup parent) {
            ViewGroup group;
            if(convertView != null && convertView.getId() == R.id.settings_element) {
                group = (ViewGroup)convertView;
            } else {
                group = (ViewGroup)getLayoutInflater().inflate(R.layout.settings_element, parent, false);
            }
            configureGroup(group);
            return group;
        }

        /**
         * The adapter consults this for each row. Rows that set canAction to false cannot be
         * clicked, but they are still drawn.
         */
        public boolean isEnabled() {
            return canAction;
        }

        protected void configureGroup(ViewGroup group) {
            TextView main = (TextView)group.findViewById(R.id.settings_main);
            TextView second = (TextView)group.findViewById(R.id.settings_second);
            ImageView check = (ImageView)group.findViewById(R.id.settings_indicator);
            View separator = group.findViewById(R.id.settings_separator);
            configureControls(main, second, check, separator);
        }

        /**
         * The separator shows only on rows that cannot act. The indicator shows the enabled or
         * disabled icon from isToggled, and it appears only for rows that have a settingName.
         */
        protected void configureControls(TextView main, TextView second, ImageView check, View separator) {
            separator.setVisibility(canAction ? View.GONE : View.VISIBLE);
            if(mainText != null) {
                main.setVisibility(View.VISIBLE);
                main.setText(mainText);
            } else {
                main.setVisibility(View.GONE);
            }
            if(secondText != null) {
                second.setVisibility(View.VISIBLE);
                second.setText(secondText);
            } else {
                second.setVisibility(View.GONE);
            }
            if(settingName != null) {
                check.setVisibility(View.VISIBLE);
                check.setImageResource(isToggled() ? R.drawable.ic_settings_enabled : R.drawable.ic_settings_disabled);
            } else {
                check.setVisibility(View.GONE);
            }
        }

        /**
         * Stored boolean under settingName, false when it was never set. Subclasses with a
         * different default or a non-boolean key override this or never reach it.
         */
        protected boolean isToggled() {
            return prefs.getBoolean(settingName, false);
        }
        
    }

    // List adapter holding section headers and setting items
    private class SettingsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * Holds a mix of header Strings and SettingsItem objects. Each method checks with
         * instanceof which kind is at a position, and the list order is the display order.
         */
        private ArrayList<Object> elements = new ArrayList<Object>();

        public SettingsAdapter() {
                
        }

        public void handleSettingsChange(String key) {
            // Iterates over a copy because an item's handleChange can call hideShow, which adds to
            // or removes from elements during the loop.
            ArrayList<Object> clone = new ArrayList<Object>(elements);
            for(Iterator<Object> it = clone.iterator(); it.hasNext(); ) {
                Object o = it.next();
                if(o instanceof SettingsItem) {
                    ((SettingsItem)o).handleChange(key);
                }
            }
        }

        public void addHeader(int headerResId) {
            elements.add(AndroidApp.getString(headerResId));
        }

        public void addItem(SettingsItem item) {
            elements.add(item);
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public Object getItem(int pos) {
            return elements.get(pos);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // False because header rows are disabled, which makes ListView ask isEnabled for each
            // position.
            return false;
        }

        @Override
        public boolean isEnabled(int pos) {
            Object element = elements.get(pos);
            // Headers are never clickable; item rows report their own canAction.
            return (element instanceof String) ? false : ((SettingsItem)element).isEnabled();
        }
        
        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Object element = elements.get(pos);
            View view;
            if(element instanceof String) {
                TextView textView;
                // Header views are bare TextViews, and settings_element roots are ViewGroups, so
                // this check keeps a recycled item row from being reused as a header.
                if(convertView != null && convertView instanceof TextView) {
                    textView = (TextView)convertView;
                } else {
                    textView = (TextView)getLayoutInflater().inflate(R.layout.settings_header, parent, false);
                }
                textView.setText((String)element);
                view = textView;
            } else { 
                view = ((SettingsItem)element).getView(convertView, parent);
            }
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> list, View view, int pos,
                long id) {
            // Clicks on header positions are ignored; item rows get their own onClick.
            Object element = elements.get(pos);
            if(element instanceof SettingsItem) {
                ((SettingsItem)element).onClick();
            }
        }

        /**
         * Shows or hides what relative to from, matching rows by equals. When showing, what is
         * inserted right after from only if it is absent and from is present. When hiding, the
         * first match is removed. Callers call notifyDataSetChanged themselves; for example,
         * setupAutosyncValues does so once after four calls.
         */
        public void hideShow(SettingsItem from, boolean show, SettingsItem what) {            
            if(show) {
                if(elements.indexOf(what) == -1) {
                    int index = elements.indexOf(from);
                    if(index != -1) {
                        elements.add(index + 1, what);
                    }
                }
            } else {
                int index = elements.indexOf(what);
                if(index != -1) {
                    elements.remove(index);
                }
            }
        }
    }

    // First email section
    private class EmailSetting extends SettingsItem {

        public EmailSetting() {
            super(null, R.string.Preferences_Email, -1);
            this.canAction = false;
        }

        @Override
        protected void configureControls(TextView main, TextView second,
                ImageView check, View separator) {
            // Read again each time the row is drawn, so it shows the current value of the username
            // property.
            secondText = AppData.getInstance().getProperty("username");
            super.configureControls(main, second, check, separator);
        }
    }

    // Space setting
    private class SpaceSetting extends SettingsItem {
        private SpaceCheckerNew checker;
        public SpaceSetting() {
            super(null, R.string.Preferences_space_used_title, -1);
            this.canAction = false;
            // Finds or adds the single space-checking fragment. Through that fragment the quota
            // request starts and later results come back to onDialogResult.
            checker = SpaceCheckerNew.init(getSupportFragmentManager());
        }

        @Override
        protected void configureControls(TextView main, TextView second,
                ImageView check, View separator) {
            // Recomputed on each draw from the checker's latest totals, so an UPDATE_ACTION redraw
            // picks up new figures.
            secondText = checker.getSpaceText();
            super.configureControls(main, second, check, separator);
        }
    }
    
    // Logout
    private class LogoutSetting extends SettingsItem {

        public LogoutSetting() {
            super(null, R.string.menu_logout, -1);
        }

        @Override
        public void onClick() {
            // Closes settings first, then asks the main activity, if one is registered, to close
            // with code 2.
            finish();
            MainActivity act = SugarSyncDataExchange.getInstance().getMainActivity();
            if(act != null) {
                act.closeActivity(2);
            }
        }
    }

    // Main screen pin mode
    private class UsePinSetting extends SettingsItem {

        public UsePinSetting() {
            // Uses the PIN_LOCK key so the indicator shows the stored lock state, but onClick
            // below never writes that key directly.
            super(SystemPreferences.PIN_LOCK, R.string.Preferences_pin_lock, -1);
        }

        /**
         * Called once while the list is built, to add the change-PIN row when the lock is already
         * on; later changes go through handleChange.
         */
        public void configure(SettingsAdapter adapter) {
            if(isToggled()) {
                adapter.addItem(new ChangePinSetting());
            }
        }

        @Override
        public void onClick() {
            // onOff is the requested new state, the opposite of the stored one; each direction
            // launches PinCodeActivity with its own mode and request code.
            boolean onOff = prefs.getBoolean(SystemPreferences.PIN_LOCK, false) ? false : true;
            if (onOff) {
                startPinLockActivity(0, REQUEST_NEW_PIN_CODE);
            } else {
                startPinLockActivity(4, REQUEST_SWITCH_OFF_PIN_CODE);
            }

        }
        
        @Override
        public void handleChange(String key) {
            if (key.equals(settingName)) {
                // Inserts ChangePinSetting directly below this row when the lock turns on and
                // removes it when the lock turns off. super.handleChange then redraws the list.
                adapter.hideShow(this, isToggled(), new ChangePinSetting());
            }
            super.handleChange(key);
        }

    }

    // Change pin dependent setting
    private class ChangePinSetting extends SettingsItem {
        public ChangePinSetting() {
            super(null, R.string.Preferences_pin_code, -1);
        }

        @Override
        public boolean equals(Object o) {
            // Needed because the base equals is always false when settingName is null. Treating
            // every ChangePinSetting as equal lets hideShow find the row.
            return o instanceof ChangePinSetting;
        }
        
        @Override
        public void onClick() {
            startPinLockActivity(3, REQUEST_NEW_PIN_CODE);
        }
    }

    private class ShowMenuSetting extends SettingsItem {

        public ShowMenuSetting() {
            super(SHOW_MENU_AT_START_UP, R.string.Preferences_Show_menu, -1);
        }

        @Override
        protected boolean isToggled() {
            // Uses the shared default of true. The base onClick negates this value, so the first
            // tap on a never-set preference stores false.
            return isShowMenuAtStart();
        }
        
        @Override
        public void onClick() {
			super.onClick();
			// Flurry
			boolean toggled = isToggled();
			if (toggled) {
				TestBridge.onFlurryEvent("ShowMenuOn");
			} else {
				TestBridge.onFlurryEvent("ShowMenuOff");
			}            
        }

    }

    // Setting for device name
    private class DeviceNameSetting extends SettingsItem {

        public DeviceNameSetting() {
            super(null, R.string.Preferences_Device_name, -1);
        }

        @Override
        protected void configureControls(TextView main, TextView second,
                ImageView check, View separator) {
            // Read from the device factory on each draw. The row redraws when onDeviceNameChanged
            // fires after a rename.
            this.secondText = MobileDeviceFactory.getInstance().getDeviceName(true);
            super.configureControls(main, second, check, separator);
        }

        @Override
        public void onClick() {
            // The dialog applies the rename itself through MobileDeviceFactory, and the list is
            // refreshed through the device-name callback rather than through this row.
            DeviceNameDialog.show(getSupportFragmentManager());
        }

    }


    // Enables the given view only while the entered name is not blank
    private static class DeviceNameChecker implements TextWatcher {

        private View disabledView;
        private boolean disabled;

        public DeviceNameChecker(View disabledView) {
            this.disabledView = disabledView;
            this.disabled = false;
        }

        public void afterTextChanged (Editable s) {
            // A name is valid when it has at least one character other than whitespace; for
            // example, three spaces trim to length 0, so the view is disabled.
            boolean valid = checkName(s.toString()); 
            if(disabled && valid) {
                disabled = false;
                disabledView.setEnabled(true);
            } else if(!disabled && !valid) {
                disabled = true;
                disabledView.setEnabled(false);
            }
            
        }

        public void beforeTextChanged (CharSequence s, int start, int count, int after) {
            
        }

        public void onTextChanged (CharSequence s, int start, int before, int count) {
        }
        
        private boolean checkName (String name) {
            return name.trim().length() > 0;
        }
        
    }

    // Dialog for changing device name 
    public static class DeviceNameDialog extends DialogFragment {
        
        private static final String NAME = "SystemPreference.DeviceNameDialog";
        private static final String OLD_NAME_VALUE = "old_name";

        private String oldName;
        private View root;

        public static void show(FragmentManager manager) {
            DeviceNameDialog dlg = new DeviceNameDialog();
            dlg.show(manager, NAME);
        }
        
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After recreation the name captured when the dialog first opened is restored, so the
            // comparison on OK still uses the original name and not the current one.
            if(savedInstanceState != null) {
                oldName = savedInstanceState.getString(OLD_NAME_VALUE);
            } else {
                oldName = MobileDeviceFactory.getInstance().getDeviceName(false);
            }
        }

        public void onSaveInstanceState (Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(OLD_NAME_VALUE, oldName);
        }

        
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                root = inflater.inflate(R.layout.textinputdialog, container, false);
                EditText et = (EditText)root.findViewById(R.id.TextField);
                Button cancelButton = (Button)root.findViewById(R.id.CancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View v) {
                            dismiss();
                            // Flurry
        					TestBridge.onFlurryEvent("RenameDeviceCancel");
                        }
                    });
                Button okButton = (Button)root.findViewById(R.id.OKButton);
                okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick (View v) {
                            EditText et = (EditText)root.findViewById(R.id.TextField);
                            // Trimmed before comparing, so surrounding spaces alone never count as
                            // a new name.
                            String newName = et.getText().toString().trim();
                            dismiss();
                            // Flurry
        					TestBridge.onFlurryEvent("RenameDeviceOK");
                            // Unchanged names are skipped, so pressing OK without edits sends no
                            // rename.
                            if(!newName.equals(oldName)) {
                                MobileDeviceFactory.getInstance().changeName(newName);
                            }
                        }
                    });
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange (View v, boolean hasFocus) {
                            if(hasFocus) {
                                // Asks for the soft keyboard whenever the field gains focus.
                                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });

                InputFilter[] filters = new InputFilter[1];
                // Caps input at MAX_FILENAME_CHARS, so a longer paste is cut off at that length.
                filters[0] = new InputFilter.LengthFilter(MAX_FILENAME_CHARS);
                et.setFilters(filters);		
				et.setText(oldName, TextView.BufferType.NORMAL);
				// Added after setText, so the initial name does not run the checker and OK starts
				// enabled.
				et.addTextChangedListener(new SystemPreferences.DeviceNameChecker(okButton));
				getDialog().setTitle(R.string.DeviceName_RenameDialogTitle);
                // Only the two buttons can close the dialog; back and outside touches do not.
                getDialog().setCancelable(false);

				return root;
        }
    }
    
    /**
     * Its key BACKUP_DEST_NAME makes it redraw when a destination is chosen. Through equals it
     * also serves as the anchor row in setupAutosyncValues on devices with a camera.
     */
    private class BackupDestSetting extends SettingsItem {

        public BackupDestSetting() {
            super(BACKUP_DEST_NAME, R.string.Preferences_backup_destination, -1);
        }

        @Override
        protected void configureControls(TextView main, TextView second,
                ImageView check, View separator) {
            // Replaces the base layout entirely. The row has a string key, so the indicator is
            // hidden and the summary shows getBackupName with its fallbacks.
            main.setVisibility(View.VISIBLE);
            main.setText(mainText);
            second.setVisibility(View.VISIBLE);
            second.setText(getBackupName());
            separator.setVisibility(View.GONE);
            check.setVisibility(View.GONE);
        }

        @Override
        public void onClick() {
            // The selector reports the chosen folder as "FolderSelectorDialog_select", which
            // onDialogResult stores.
            FolderSelectorDialog selector = FolderSelectorDialog.getInstance(null);
            selector.show(getSupportFragmentManager(), "SystemPreferences.BackupDestSelector");
        }

    }

    // Interval dialog 
    public static class IntervalListDialog extends DialogFragment implements DialogInterface.OnClickListener {

        public static final String CHANGE_VALUE_EVENT = "IntervalListDialog.ChangeValueEvent";
        private static final String NAME = "SystemPreferences.IntervalListDialog";

        private String[] keys;
        private String[] values;
        private BaseAdapter adapter;
        private String curValue;

        public static void show(FragmentManager manager) {
            IntervalListDialog dlg = new IntervalListDialog();
            dlg.show(manager, NAME);
        }

        /**
         * Finds the index of the stored value in values and uses the label at the same index in
         * keys. For example, a stored value equal to values[2] gives keys[2]. If the value is
         * absent or matches nothing, interval stays null and the template receives null.
         */
        public static String getAutoSyncIntervalDescription (SharedPreferences prefs) {
            Resources res = AndroidApp.getApplicationContext().getResources();
            String keys[] = res.getStringArray(R.array.autosync_interval_keys);
            String values[] = res.getStringArray(R.array.autosync_interval_values);
            String curValue = prefs.getString(SystemPreferences.AUTOSYNC_INTERVAL_KEY, null);
            String interval = null;
            for(int i = 0; i < values.length; i++) {
                if(values[i].equals(curValue)) {
                    interval = keys[i];
                    break;
                }
            }
            String template = AndroidApp.getString(R.string.Preferences_autosync_interval_summary);
            return MessageFormat.format(template, interval);
        }
                
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Resources res = AndroidApp.getApplicationContext().getResources();
            keys = res.getStringArray(R.array.autosync_interval_keys);
            values = res.getStringArray(R.array.autosync_interval_values);
            curValue = AndroidApp.getInstance().getUserSharedPreferences().getString(SystemPreferences.AUTOSYNC_INTERVAL_KEY, null);
            // Shows each label with a check mark only on the row whose stored value equals
            // curValue, which is read once when the dialog is created.
            adapter = new BaseAdapter() {
                    
                    @Override
                    public int getCount() {
                        return values.length;
                    }
                    
                    @Override
                    public Object getItem(int position) {
                        return values[position];
                    }
                    
                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }
                    
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v;
                        if(convertView != null && convertView.getId() == R.id.simple_list_element) {
                            v = convertView;
                        } else {
                            v = getActivity().getLayoutInflater().inflate(R.layout.simple_list_element, parent, false);
                        }
                        TextView tv = (TextView)v.findViewById(R.id.text_main);
                        ImageView ivCheck = (ImageView)v.findViewById(R.id.icon_check);
                        tv.setText(keys[position]);
                        ivCheck.setVisibility(values[position].equals(curValue) ? View.VISIBLE : View.GONE);
                        return v;
                    }
                };
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            bld.setTitle(R.string.Preferences_autosync_interval);
            bld.setAdapter(adapter, this);
            return bld.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
            // which is the position of the tapped row in the adapter, and therefore indexes values
            // directly.
            String newValue = values[which];
            // Choosing the current value only closes the dialog. A new value is committed first
            // and then announced, so the receiver sees it in prefs.
            if(!newValue.equals(curValue)) { 
                SharedPreferences.Editor ed = AndroidApp.getInstance().getUserSharedPreferences().edit();
                ed.putString(SystemPreferences.AUTOSYNC_INTERVAL_KEY, newValue);
                ed.commit();
                FragmentCallbackController.getOrCreate(getFragmentManager()).dispatchResult(CHANGE_VALUE_EVENT);
            }
        }
    }

    // Setting for interval auto sync 
    private class IntervalSyncSetting extends SettingsItem {

        public IntervalSyncSetting() {
            super(SystemPreferences.AUTOSYNC_INTERVAL_KEY, R.string.Preferences_autosync_interval, -1);
        }

        /**
         * The indicator is hidden, so the base isToggled, which reads a boolean, is never called
         * for this string-valued key. The summary is rebuilt from prefs on each draw.
         */
        protected void configureControls(TextView main, TextView second, ImageView check, View separator) {
            main.setVisibility(View.VISIBLE);
            main.setText(mainText);
            second.setVisibility(View.VISIBLE);
            second.setText(IntervalListDialog.getAutoSyncIntervalDescription(prefs));
            check.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }

        @Override
        public void onClick() {
            // Overrides the base toggle, so no boolean is ever written under the interval key.
            IntervalListDialog.show(getSupportFragmentManager());
        }
    }

    // Disable wifi dialog
    public static class WifiDisableDialog extends DialogFragment implements DialogInterface.OnClickListener {

        public static final String OK_ACTION = "wifi_disable_dialog.ok";

        private static final String NAME = "WifiDisableDialog";

        public static void show(FragmentManager fm) {
            WifiDisableDialog d = new WifiDisableDialog();
            d.show(fm, NAME);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setTitle(R.string.Preferences_wifi_disable_title);
            b.setMessage(R.string.Preferences_wifi_disable_message);
            b.setNegativeButton(R.string.cancel, this);
            b.setPositiveButton(R.string.JavaApp_ok, this);
            return b.create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button sends OK_ACTION; Cancel just closes, and the setting stays
            // on.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                FragmentCallbackController.getOrCreate(getFragmentManager()).dispatchResult(OK_ACTION);
            }
        }
    }

    // setting for wifi auto sync
    private class WifiSyncSetting extends SettingsItem {

        public WifiSyncSetting() {
            super(SystemPreferences.AUTOSYNC_WIFI_KEY, R.string.Preferences_autosync_wifi, R.string.Preferences_autosync_wifi_description);
        }

        /**
         * Turning wifi-only sync off needs confirmation; the actual write happens in onDialogResult when
         * WifiDisableDialog.OK_ACTION is received, while turning it on toggles directly.
         */
        @Override
        public void onClick() {
            // Reads the stored flag directly to choose between asking for confirmation (currently
            // on) and toggling at once (currently off).
            if(prefs.getBoolean(settingName, false)) {
                // Ask for confirmation before turning the setting off
                WifiDisableDialog.show(getSupportFragmentManager());
            } else {
                super.onClick();
            }
        }
        
    }

    private class RoamSyncSetting extends SettingsItem {

        public RoamSyncSetting() {
            super(SystemPreferences.AUTOSYNC_ROAM_KEY, R.string.Preferences_autosync_roam, R.string.Preferences_autosync_roam_enabled);
        }

        @Override
        public void onClick() {
			super.onClick();
			// Flurry
			boolean roamingEnabled = isToggled();
			if (roamingEnabled) {
				TestBridge.onFlurryEvent("RoamingOn");
			} else {
				TestBridge.onFlurryEvent("RoamingOff");
			}
        }

        
    }

    /**
     * A plain boolean toggle; the base behavior covers storing, redrawing and the indicator.
     */
    private class PlugSyncSetting extends SettingsItem {
        public PlugSyncSetting() {
            super(SystemPreferences.AUTOSYNC_PLUGGED_IN_KEY, R.string.Preferences_autosync_plug, R.string.Preferences_autosync_plug_only);
        }
    }

    // Setting for upload photos auto sync
    private class PhotoSyncSetting extends SettingsItem {

        public PhotoSyncSetting() {
            super(SystemPreferences.AUTOSYNC_PHOTOS, R.string.Preferences_autosync_photos, -1);
        }

        @Override
        public void onClick() {
			// The commit happens first, so setupAutosyncValues and updateCameraBackupField read
			// the new value. The backlog dialog is offered only when photo sync has just been
			// turned on.
			super.onClick();
            setupAutosyncValues();
            updateCameraBackupField();
            if(prefs.getBoolean(settingName, false)) {
                BackupContentDialog.showPhotosBackup(getSupportFragmentManager());
            }
        }
        
    }

    // Setting for auto upload video files
    private class VideoSyncSetting extends SettingsItem {

        public VideoSyncSetting() {
            super(SystemPreferences.AUTOSYNC_VIDEOS, R.string.Preferences_autosync_videos, -1);
        }
        
        @Override
        public void onClick() {
			// Same order as the photo row: commit, update the conditional rows, push the camera
			// backup flag, then offer the video backlog dialog only when video sync was just
			// turned on.
			super.onClick();
            setupAutosyncValues();
            updateCameraBackupField();
            if(prefs.getBoolean(settingName, false)) {
                BackupContentDialog.showVideoBackup(getSupportFragmentManager());
            }
        }

    }

    // Setting for folder auto sync
    private class FolderSyncSetting extends SettingsItem {
        
        public FolderSyncSetting() {
            super(SystemPreferences.AUTOSYNC_FOLDERS,R.string.Preferences_autosync_folders, -1);
        }

        @Override
        public void onClick() {
			// Folder sync affects only whether the conditional auto-sync rows are shown; it does
			// not change the camera backup flag.
			super.onClick();
            setupAutosyncValues();
        }

    }

    /**
     * Asks whether media already on the device should be uploaded now that auto-upload is on. The
     * media type travels in the fragment arguments, so it survives recreation.
     */
    public static class BackupContentDialog extends DialogFragment implements DialogInterface.OnClickListener {

        private static final String NAME = "SystemPreferences.BackupContentDialog";

        private static final String TYPE_PARAM = "type";

        private static final int IMAGE_TYPE = 0;
        private static final int VIDEO_TYPE = 1;

        private LocalContentManager manager;

        private int count;

        public static void showVideoBackup(FragmentManager manager) {
            showBackup(manager, VIDEO_TYPE);
        }

        public static void showPhotosBackup(FragmentManager manager) {
            showBackup(manager, IMAGE_TYPE);
        }

        // Call after enable image/video backups from preferences
        private static void showBackup(FragmentManager manager, int type) {
            BackupContentDialog dlg = new BackupContentDialog();
            Bundle args = new Bundle();
            args.putInt(TYPE_PARAM, type);
            dlg.setArguments(args);
            dlg.show(manager, NAME);
        }

        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            manager = LocalContentManager.getInstance();
            int type = getArguments().getInt(TYPE_PARAM);
            // The pending count picks the plural forms of the title and message and is also
            // inserted into the message.
            count = (type == IMAGE_TYPE) ? manager.getPendingPhotoCount() : manager.getPendingVideoCount();
            // With nothing pending the dialog closes right away, so the user is not asked about an
            // empty backlog.
            if(count == 0) {
                dismiss();
            }
        }
        
        public Dialog onCreateDialog (Bundle savedInstanceState) {
            int type = getArguments().getInt(TYPE_PARAM);
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            Resources res = AndroidApp.getApplicationContext().getResources();
			bld.setTitle(res.getQuantityString((type == IMAGE_TYPE) ? R.plurals.Backup_Photo_Title : R.plurals.Backup_Video_Title, count));
			String messageTemplate = res.getQuantityString((type == IMAGE_TYPE) ? R.plurals.Backup_Photo_Message : R.plurals.Backup_Video_Message, count);
			// The backup folder name and the pending count are passed to the message template as
			// arguments 0 and 1.
			bld.setMessage(MessageFormat.format(messageTemplate, SystemPreferences.getBackupName(), count));
			bld.setPositiveButton(R.string.JavaApp_yes, this);
			bld.setNegativeButton(R.string.JavaApp_no, this);
            // Not cancelable, so the user has to answer, and the answer is always passed to the
            // content manager.
            bld.setCancelable(false);
            return bld.create();
        }

        public void onClick (DialogInterface dialog, int which) {
            int type = getArguments().getInt(TYPE_PARAM);
            // Yes sets auto-sync for existing content of this type to true; No sets it to false.
            boolean uploadExist = (which == DialogInterface.BUTTON_POSITIVE) ? true : false;
            if(type == IMAGE_TYPE) {
                manager.setPhotoAutoSync(uploadExist);
            } else {
                manager.setVideoAutoSync(uploadExist);
            }
            dismiss();
        }
    }

    // About fields
    private class AppVersionSetting extends SettingsItem {

        public AppVersionSetting() {
            super(null, R.string.Preferences_version, -1);
            // Fixed at construction, and canAction is false, so the row only shows the version
            // text.
            this.secondText = AndroidApp.getInstance().getAppVersion();
            this.canAction = false;
        }
    }
    
    private class ClearCacheSetting extends SettingsItem {

        public ClearCacheSetting() {
            super(null, R.string.menu_clear_cache, -1);
        }

        @Override
        public void onClick() {
            // Not cancelable, so the user cannot leave this screen while the cache is being
            // cleared.
            final ProgressDialog pd = new ProgressDialog(SystemPreferences.this);
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.FileListView_clear_cache_progress));
            pd.setCancelable(false);
            // Binds to the sync service first. Once it is connected, an AsyncTask runs clearCaches
            // off the UI thread, between showing and dismissing the progress dialog.
            ServiceAccessor.bindAndRun(new ServiceAccessor.ServiceAction() {
                @Override
                public void run (final ISugarSyncService service) {
                    AsyncTask<Void, Void, Void> clearTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected void onPreExecute () {
                                pd.show();
                            }
                            
                            @Override
                            protected Void doInBackground (Void... params) {
                                // The blocking call runs here, on the background thread;
                                // onPreExecute and onPostExecute run on the UI thread.
                                service.clearCaches();
                                return null;
                            }

                            @Override
                            protected void onPostExecute (Void result) {
                                pd.dismiss();
                                Toast.makeText(AndroidApp.getApplicationContext(),
                                        SystemPreferences.this.getString(R.string.FileListView_cache_cleared), 
                                        Toast.LENGTH_SHORT).show();
                            }
                            
                        };
                    clearTask.execute((Void)null);
                }
            });
        }
    }
    
    private class CopyLogSetting extends SettingsItem {

        public CopyLogSetting() {
            super(null, R.string.menu_copy_log_to_sd_card, -1);
        }
        
        @Override
        public void onClick () {
			// Flurry
			TestBridge.onFlurryEvent("CopyLogFile");
            File dirs = new File(Constants.LOG_SD_DIR);
            // Creates the log directory if needed before copying into it.
            dirs.mkdirs();
            String template = getString(R.string.FileListView_log_copy);
            // The success message is built before the copy runs and is replaced with the failure
            // text when copyLog returns anything other than 0.
            String msg = MessageFormat.format(template, getDisplayNameForLocalFile(dirs.getAbsolutePath()));
            if(Logger.getInstance().copyLog(dirs.getAbsolutePath()) != 0) {
                msg = getString(R.string.copy_failed);
            }
            MiscUtil.showSimpleOKAlertDialog(SystemPreferences.this, msg);
        }

        /**
         * Replaces a leading "/sdcard/" with the device name. For example, "/sdcard/logs" becomes
         * "/" + name + "/logs"; other paths are returned unchanged.
         */
        private String getDisplayNameForLocalFile (String filename) {
            return filename.startsWith("/sdcard/") ? "/" + MobileDeviceFactory.getInstance().getDeviceName(false) + "/" + 
                filename.substring("/sdcard/".length()) : filename;
        }
    }
    
    
	private class PrivacyPolicySetting extends SettingsItem {

		public PrivacyPolicySetting() {
            super(null, R.string.Preferences_privacyPolicy, -1);
        }
        @Override
        public void onClick() {
			// Opens the address held in the string resource through MiscUtil.goToUrl.
			MiscUtil.goToUrl(SystemPreferences.this, R.string.Values_PolicyLink);
        }
    }

	private class TermsOfServiceSetting extends SettingsItem {

		public TermsOfServiceSetting() {
            super(null, R.string.Preferences_termsOfService, -1);
        }
        @Override
        public void onClick() {
			MiscUtil.goToUrl(SystemPreferences.this, R.string.Values_TermServiceLink);
        }
    }

    private class LicenseInformationSetting extends SettingsItem {

        public LicenseInformationSetting() {
            super(null, R.string.Preferences_licenseInfo, -1);
        }
        @Override
        public void onClick() {
            MiscUtil.goToUrl(SystemPreferences.this, R.string.Values_LicenseInfoLink);
        }
    }
    
    /**
     * A fragment without a view that fetches the storage quota and caches totals in prefs. Once
     * the figures are stored, it sends UPDATE_ACTION so the space row can redraw.
     */
    public static class SpaceCheckerNew extends Fragment implements VolumeListener {
        
        private static final String NAME = "SystemPreferences.SpaceCheckerNew";
        /**
         * Bytes used: committed plus pending storage from the last response, seeded from prefs.
         */
        private long space_used;
        /**
         * Total quota in bytes. 0 means the total is not known yet, and -1 means fetching it
         * failed before any total was known.
         */
        private long space_space;
        public static final String UPDATE_ACTION = "SpaceCheckerNew.Update";

        private Single root;

        /**
         * Looks the fragment up by tag first, so when one already exists under NAME it is reused
         * and no second one is added.
         */
        public static SpaceCheckerNew init (FragmentManager manager) {
            Fragment f = manager.findFragmentByTag(NAME);
            if(f == null) {
                f = new SpaceCheckerNew();
                manager.beginTransaction().add(f, NAME).commit();
            } else {
                f = (SpaceCheckerNew)f;
            }
            return (SpaceCheckerNew)f; 
        }

        public SpaceCheckerNew() {
            // Taken at construction time from the hook below. getSpaceText uses it to format byte
            // sizes.
            this.root = getRoot();
        }

        protected Single getRoot() {
            return Single.single;
        }

        public void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
            // Cached figures are shown at once while the fresh quota request is in flight; a total
            // of 0 keeps the "collecting" text until a response arrives.
            space_space = prefs.getLong(SPACE_USED_TOTAL, 0);
            space_used = prefs.getLong(SPACE_USED_USED, 0);
            String url = Metadata.getQuotaPath(SessionManager.getUserId());
            // The reply comes back through the VolumeListener callbacks below, with this fragment
            // as the listener.
            SessionManager.getInstance().getSession().requestObject(url, this);
        }

        /**
         * Chooses the text from the total: 0 gives collecting and -1 gives unknown. Otherwise
         * usage is capped at the total before the percentage is rounded. For example, 2500 of
         * 10000 gives 25%, and 12000 of 10000 gives 100%.
         */
        public String getSpaceText () {
            String text;
            if(space_space == 0) {
                text = getString(R.string.Preferences_space_used_summary_collecting);
            } else if(space_space == -1) {
                text = getString(R.string.Preferences_space_used_summary_unknown);
            } else {
                long adoptedSpaceUsed = space_used > space_space ? space_space : space_used;
                long percent = Math.round(100.0 * adoptedSpaceUsed / space_space);
                String[] suffixes = getResources().getStringArray(R.array.byte_sizes);
                String total = root.getFileTransferUtil().getReadableFileSize(space_space, suffixes);
                String template = getString(R.string.Preferences_space_used_summary_template);
                text = MessageFormat.format(template, percent + "%", total);
            }
            return text;
        }

        /**
         * Stores the figures first, so the next onCreate can start from them. The dispatch is
         * skipped while detached, when getFragmentManager returns null.
         */
        private void updateControls () {
            SharedPreferences prefs = AndroidApp.getInstance().getUserSharedPreferences();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong(SPACE_USED_TOTAL, space_space);
            ed.putLong(SPACE_USED_USED, space_used);
            ed.commit();
            FragmentManager manager = getFragmentManager();
            if(manager != null) {
                FragmentCallbackController.getOrCreate(manager).dispatchResult(UPDATE_ACTION);
            }
        }

        @Override
        public void sendGetObjectResponse (Record record) {
            try {
                ResourceMetricsRecord mR = new ResourceMetricsRecord(record);
                ResourceMetricsRecord.ResourceMapRecord map = mR.getResourceMap();
                if(map != null) {
                    ResourceMetricsRecord.ResourceRecord res = map.getCommittedFileStorage();
                    if(res != null) {
                        // Usage is committed storage plus pending storage. The quota comes from
                        // the default storage entry, and any entry that is missing leaves its
                        // field unchanged.
                        space_used = res.getRusage();
                    }
                    res  = map.getPendingFileStorage();
                    if(res != null) {
                        space_used += res.getRusage();
                    }
                    res = map.getDefaultFileStorage();
                    if(res != null) {
                        space_space = res.getQuota();
                    }
                }
            } catch (RecordException e) {
                // A parse failure marks the total as unknown only when no total was ever known; a
                // cached total keeps being shown.
                if(space_space == 0) {
                    space_space = -1;
                }
                Logger.getInstance().error("Fail to get storage metrics from quota object, e =" + e);
            }
            // Runs whether parsing succeeded or failed, so the figures are always stored and the
            // row is asked to redraw.
            updateControls();
        }
        
        @Override
        public void sendSaveObjectResponse (Record record) {
            
        }
        
        @Override
        public void sendRemoveObjectResponse () {
            
        }
        
        @Override
        public void sendBucketChidResponse (long bucketChid) {
            
        }
        
        @Override
        public void sendError (long errorCode) {
            // Errors change the display only while no total is known, turning "collecting" into
            // "unknown". Otherwise the cached figures stay and no update is sent.
            if(space_space == 0) {
                space_space = -1;
                updateControls();
            }
            Logger.getInstance().error("Error while get quota object, errorCode = " + errorCode);
        }
    }
    
    private class ShareNotifySetting extends SettingsItem {
        
        public ShareNotifySetting() {
            super(SHARED_NOTIFICATION_KEY, R.string.Preferences_shared_folder_notification_title,  R.string.Preferences_shared_folder_notification_summary);
        }

        @Override
        public void onClick() {
            // The base toggle commits first, and the event then reports the new state read back
            // through isToggled.
            super.onClick();
			TestBridge.onFlurryEvent(isToggled() ? "SharedFolderNotificationsOn" : "SharedFolderNotificationsOff");
        }    

    }
}
