/*
 * Runs a setup screen with five toggles for automatic photo and video backup, each backed by a
 * boolean preference or held only in memory, plus a picker for the backup destination folder. The
 * options array holds them by fixed index: 0 photos, 1 Wi-Fi, 2 existing photos, 3 videos, 4
 * existing videos, and saveAndFinish relies on that order. Pressing continue logs analytics
 * events, writes the toggles to preferences and asks the sync service to change photo and video
 * autosync. It then finishes, returning a navigation extra when existing media will be backed up.
 * Choosing a folder in the selector dialog stores its name and path and refreshes the location
 * label.
 */
package com.pelvabex.sugarsync.contentsync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.SessionState;
import app.log.Logger;
import app.config.records.ChangeEvent;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.activity.BaseActivity;
import com.pelvabex.sugarsync.activity.SystemPreferencesFragment;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.UploadSelectorFragment;

public class BackupMedia extends BaseActivity implements View.OnClickListener,
                                                         FragmentCallbackController.FragmentCallback

{
    /**
     * One toggle row: a title, an optional subtext and a checkbox. Its state lives in checked,
     * which starts from the stored preference, or false when prefKey is null. The outer prefs
     * field must be assigned before construction.
     */
    private class BackupOption implements CompoundButton.OnCheckedChangeListener,
                                          View.OnClickListener
    {
        private TextView subText;
        private int titleRes;
        private String prefKey;
        private boolean checked;
        private CompoundButton checkBox;
        /**
         * Optional child settings group that is shown while the box is checked and hidden while it
         * is not.
         */
        private ViewGroup container;
        private String subtext;
        
        BackupOption(int titleRes, String prefKey)
        {
            this.titleRes = titleRes;
            this.subtext = null;
            this.prefKey = prefKey;
            this.checked = (prefKey != null) && prefs.getBoolean(prefKey, false);
        }

        /**
         * No-op until bindViews has looked up the subtext view, which it does only when setSubtext
         * was called first.
         */
        void setSubTextHidden(boolean hidden)
        {
            if (subText != null)
            {
                subText.setVisibility(hidden ? View.GONE : View.VISIBLE);
            }
        }

        public boolean isChecked()
        {
            return checked;
        }

        void setContainer(ViewGroup container)
        {
            this.container = container;
        }

        void setSubtext(String subtext)
        {
            this.subtext = subtext;
        }
        
        void setSubTextColor(int color)
        {
            if (subText != null)
            {
                subText.setTextColor(color);
            }
        }

        /**
         * setSubtext must be called before this, or the subtext view is never looked up. The
         * listener is registered before setChecked, so if the state changes the container and
         * subtext are updated too.
         */
        void bindViews(ViewGroup container)
        {
            ((TextView)container.findViewById(R.id.backupSettingText)).setText(titleRes);
            if (subtext != null)
            {
                subText = (TextView)container.findViewById(R.id.backupSettingSubText);
                subText.setText(subtext);
                subText.setVisibility(View.VISIBLE);
            }
            checkBox = (CompoundButton)container.findViewById(R.id.backupSettingControl);
            checkBox.setOnCheckedChangeListener(this);
            container.setOnClickListener(this);
            checkBox.setChecked(checked);
        }
        
        /**
         * Rows with no key, the two backup-existing rows, are never persisted.
         */
        void saveToPrefs()
        {
            // save change in user preferences
            if (prefKey != null)
            {
                savePref(prefKey, checked);
            }
        }

        /**
         * The two keys show their subtext in opposite cases. The video note appears while videos
         * are on, and the Wi-Fi note appears while Wi-Fi-only is off.
         */
        @Override
        public void onCheckedChanged(CompoundButton button, boolean b)
        {
            if (container != null)
            {
                container.setVisibility(b ? View.VISIBLE : View.GONE);
            }
            checked = b;
            if (prefKey != null)
            {
                if (prefKey.equals("autosync_videos"))
                {
                    setSubTextHidden(!b);
                }
                else if (prefKey.equals("autosync_wifi"))
                {
                    setSubTextHidden(b);
                }
            }
        }

        /**
         * Tapping anywhere on the row flips the state. setChecked then fires onCheckedChanged,
         * which stores the same value again and updates the visibility.
         */
        @Override
        public void onClick(View view) 
        {
            checked = !checked;
            checkBox.setChecked(checked);
        }
    }

    private SharedPreferences prefs;
    private BackupOption[] options;
    private int existingPhotoCount;
    private int existingVideoCount;

    /**
     * Writes only when the value differs from the stored one. An absent key reads as false, so
     * saving false for an unset key writes nothing. apply() saves in the background.
     */
    private void savePref(String key, boolean value)
    {
        // save change in user preferences
        if (prefs.getBoolean(key, false) != value)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    private void showDestinationSelector()
    {
        UploadSelectorFragment folderDialog = UploadSelectorFragment.newInstance(null);
        folderDialog.show(getSupportFragmentManager(), "BackupMedia.BackupDestSelector");
    }

    private void saveAndFinish()
    {
        // The indices follow the fixed layout set up in setupViews, not the order in which the
        // rows were created there.
        Logger.getInstance().debug("BackupMedia: photo:" + options[0].isChecked() + " wifi:" + options[1].isChecked() + " existing:" + options[2].isChecked()
                +                                " video:" + options[3].isChecked() + " existing:" + options[4].isChecked());
        if (options[0].isChecked())
        {
            Analytics.logEvent("AUPV_FTUE_PhotosOn");
            if (options[2].isChecked())
            {
                Analytics.logEvent("AUPV_FTUE_BackupExistingOn");
            }
            if (!options[1].isChecked())
            {
                Analytics.logEvent("AUPV_FTUE_WiFiOnlyNo");
            }
        }
        if (options[3].isChecked())
        {
            Analytics.logEvent("AUPV_FTUE_VideosOn");
        }

        // Saving happens after the analytics and before the service calls. Rows 2 and 4 have no
        // key and so store nothing.
        for (BackupOption option : options)
        {
            option.saveToPrefs();
        }

        boolean savedDestination = false;
        if (options[0].isChecked())
        {
            boolean backupExisting = options[2].isChecked();
            // The backup-existing choice, not the photos toggle itself, is the flag passed on
            // here.
            applyPhotoSync(backupExisting);

            // The flag is set only when there are existing items to upload. For example, photos
            // on, existing on and 12 pending photos gives true, but with 0 pending it stays false.
            if (backupExisting && existingPhotoCount > 0)
            {
                savedDestination = true;
            }
        }
        if (options[3].isChecked())
        {
            boolean backupExisting = options[4].isChecked();
            applyVideoSync(backupExisting);

            savedDestination = savedDestination || (backupExisting && existingVideoCount > 0);
        }
        // With no flag, setResult is never called, so the caller gets Android's default cancelled
        // result.
        if (savedDestination)
        {
            Intent checkIntent = getIntent();
            checkIntent.putExtra("com.sugarsync.sugarsync.intentparams.show_navigation", 1);
            setResult(Activity.RESULT_OK, checkIntent);
        }

        finish();
    }

    /**
     * Rows are built in layout order (photos, videos, Wi-Fi, then the two existing rows) while
     * their array slots differ. setSubtext comes before bindViews so that the subtext views exist.
     */
    private void setupViews()
    {
        findViewById(R.id.continueBtn).setOnClickListener(this);
        findViewById(R.id.locationClick).setOnClickListener(this);

        refreshLocationText();        
        options[0] = new BackupOption(R.string.BackupMedia_pSetting_text, "autosync_photos");
        options[0].setContainer((ViewGroup)findViewById(R.id.photoSettingGroup));
        options[0].bindViews((ViewGroup)findViewById(R.id.photoSetting));
        
        options[3] = new BackupOption(R.string.BackupMedia_vSetting_text, "autosync_videos");
        options[3].setSubtext(getString(R.string.BackupMedia_vSetting_subtext));
        options[3].setContainer((ViewGroup)findViewById(R.id.videoSettingGroup));
        options[3].bindViews((ViewGroup)findViewById(R.id.videoSetting));
        // Sets the subtext visibility explicitly, because bindViews fires onCheckedChanged only
        // when the checkbox state changes.
        options[3].setSubTextHidden(! options[3].isChecked());

        options[1] = new BackupOption(R.string.BackupMedia_pSubSetting_text_1, "autosync_wifi");
        options[1].setSubtext(getString(R.string.BackupMedia_pSubSetting_subtext_1));
        options[1].bindViews((ViewGroup)findViewById(R.id.backupThrough));
        // Opaque red in ARGB, for the Wi-Fi warning text.
        options[1].setSubTextColor(0xffff0000);
        options[1].setSubTextHidden(options[1].isChecked()); // hide subtext if box is checked

        options[2] = new BackupOption(R.string.BackupMedia_pSubSetting_text_2, null);

        existingPhotoCount = LocalContentManager.getInstance().getPendingPhotoCount();

        // The pending photo count is formatted into the subtext and kept for the result decision
        // in saveAndFinish.
        options[2].setSubtext(getString(R.string.BackupMedia_pSubSetting_subtext_2, existingPhotoCount));
        options[2].bindViews((ViewGroup)findViewById(R.id.backupExist));

        options[4] = new BackupOption(R.string.BackupMedia_pSubSetting_text_3, null);

        existingVideoCount = LocalContentManager.getInstance().getPendingVideoCount();

        options[4].setSubtext(getString(R.string.BackupMedia_pSubSetting_subtext_3, existingVideoCount));
        options[4].bindViews((ViewGroup)findViewById(R.id.backupExistVideo));
    }

    private void refreshLocationText()
    {
        TextView textView = ((TextView)findViewById(R.id.locationSubText));
        String destinationName = SystemPreferencesFragment.getBackupDestinationName();
        textView.setText(destinationName);
    }

    /**
     * Connects to the sync service and applies the flag once the binder is ready, so the change
     * may land after the activity has finished.
     */
    private void applyPhotoSync(final boolean enabled)
    {
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback()
        {
            @Override
            public void onServiceReady(SyncServiceBinder binder)
            {
                binder.getContentSync().setPhotoAutoSync(enabled);
            }
        });
    }

    private void applyVideoSync(final boolean enabled)
    {
        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback()
        {
            @Override
            public void onServiceReady(SyncServiceBinder binder)
            {
                binder.getContentSync().setVideoAutoSync(enabled);
            }
        });
    }


    // ========== FragmentCallback methods ==================
    @Override
    public boolean onDialogResult(String action, FragmentCallbackController controller)
    {
        if (action.equals("FolderSelectorDialog_select"))
        {
            // The folder chosen in the dialog is read from the shared session state. The name is
            // stored as the item's toString and the path as getPath.
            ChangeEvent uploadDestination = SessionState.getInstance().getCurrentItem();
            if (uploadDestination != null)
            {
                String tag = uploadDestination.toString();
                SharedPreferences.Editor editor = prefs.edit();
                (editor).putString("backup_destination_name", tag);
                (editor).putString("backup_destination_path", uploadDestination.getPath());
                editor.apply();
                refreshLocationText();
            }
            // Selection results count as handled even when no current item exists.
            return true;
        }
        return false;
    }

    @Override
    public boolean isActive()
    {
        return false;
    }

    // ======== Activity methods ============
    @Override
    protected void initContent(Bundle savedInstanceState)
    {
        setContentView(R.layout.backup_media);

        // prefs must be set before setupViews, because the BackupOption constructor reads it.
        prefs = AndroidApp.getInstance().getPreferences();
        // Five slots, matching the indices used in saveAndFinish.
        options = new BackupOption[5];
        setupViews();

        FragmentCallbackController.getOrCreate(getSupportFragmentManager());
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
        case R.id.continueBtn:
            saveAndFinish();
            break;
        case R.id.locationClick:
            showDestinationSelector();
            break;
        }
    }
}
