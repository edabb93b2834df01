/*
 * Asks first-run auto-sync questions in managed dialogs and writes the answers to the app's shared
 * preferences. onResume reads a start mode from the Intent. Mode 1 goes from the photo question
 * (dialog 0) to the Wi-Fi question (dialog 1) and skips any question already answered or
 * suppressed. Mode 2 shows one of the video dialogs (2 or 3), chosen by whether photo auto-sync is
 * on. onCreateDialog maps each id to its builder, and each answer path ends in finishTips, which
 * closes the activity.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.sugarsync.R;

public class AutoSyncTips extends BaseActivity {

	/**
	 * Reusable yes/no dialog with a don't-show-again checkbox. dontShowKey suppresses it for good
	 * and noAnswerKey counts No answers. setPreference must be called before the user can press
	 * Yes, because Yes writes that key and value.
	 */
	class AutoSyncDialog implements View.OnClickListener
	{
		public AutoSyncDialog(int dialogId, String preferenceName, String cancelCountedPreferenceName) {
			dontShowKey = preferenceName;
			noAnswerKey = cancelCountedPreferenceName;
			this.dialogId = dialogId;
		}
		
		public Dialog buildDialog(int messageId) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AutoSyncTips.this);
			builder.setCancelable(false);
			dialogView = getLayoutInflater().inflate(R.layout.yesnodontshow_dialog, null);
			builder.setView(dialogView);
			((TextView)dialogView.findViewById(R.id.txtMessage)).setText(messageId);
			dialogView.findViewById(R.id.btnYes).setOnClickListener(this);
			dialogView.findViewById(R.id.btnNo).setOnClickListener(this);
			android.app.AlertDialog dialog = builder.create();
            Analytics.dismissDialog(dialog);
            Analytics.showView(dialogView);
            Analytics.logCodeWithText(3,
                AutoSyncTips.class.getSimpleName());
			return dialog; 
		}
		
		/**
		 * Runs only after Yes. Subclasses override it to chain to another dialog.
		 */
		protected void onFinished() {
            finishTips();
		}
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if ((id == R.id.btnYes) || (id == R.id.btnNo)) {
				// The checkbox counts for either button, so ticking it and answering Yes or No
				// both suppress the dialog.
				if (((CheckBox)dialogView.findViewById(R.id.chkDontShow)).isChecked()) {
					SharedPreferences.Editor editor = AndroidApp.getInstance().getPreferences().edit();
					editor.putBoolean(dontShowKey, true);
					editor.commit();
				}
			}
			if (id == R.id.btnYes) {
				SharedPreferences.Editor editor = AndroidApp.getInstance().getPreferences().edit();
				editor.putBoolean(prefKey, prefValue);
				editor.commit();
				dismissDialog(dialogId);
                onFinished();
			}
			else if (id == R.id.btnNo) {
				SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
				int noAnswers = prefs.getInt(noAnswerKey, 0);
				SharedPreferences.Editor editor = prefs.edit();
				// The third No suppresses the dialog instead of storing the count. With 2 stored,
				// ++ makes 3, so dontShowKey is set and the counter stays at 2.
				if (++noAnswers >= 3) {
					editor.putBoolean(dontShowKey, true);
				} 
				else {
					editor.putInt(noAnswerKey, noAnswers);
				}
				editor.commit();
				dismissDialog(dialogId);
				// No ends the activity directly and skips onFinished, so declining the photo
				// question never leads to the Wi-Fi question.
				finishTips();
			}
		}
		
		public void setPreference(String key, boolean value) {
			prefKey = key;
			prefValue = value;
		}
				
		private int dialogId;
		private String dontShowKey;
		private String noAnswerKey;
		private View dialogView;
		
		private String prefKey;
		private boolean prefValue;
	}

	/**
	 * Holds the last dialog returned by onCreateDialog, which onPause hides.
	 */
	private Dialog currentDialog;

    private void finishTips()
    {
        Analytics.logCodeWithText(7,
            AutoSyncTips.class.getSimpleName());
        finish();
    }

    /**
     * Package-visible so AutoSyncPhotosDialog can continue here. Dialog 1 appears only while
     * Wi-Fi-only sync is on and the user has not suppressed it, and its Yes turns autosync_wifi
     * off.
     */
    final void showWifiDialog()
    {
        SharedPreferences prefs = AndroidApp.getInstance().getPreferences();

        boolean dontShow = prefs.getBoolean("autosync_3g_dlg_shown", false);
        if (!dontShow && prefs.getBoolean("autosync_wifi", false))
        {
            showDialog(1);
        }
        else
        {
            finishTips();
        }
    }
	
	private void handleStartMode(int startMode) {
        if (startMode == 1)
        {
            // initial syncing - ask Wi-Fi only / cellular, if Wi-Fi only is set
            SharedPreferences prefs = AndroidApp.getInstance().getPreferences();

            // Once the photo question is suppressed, mode 1 ends without asking about Wi-Fi
            // either.
            boolean autosyncDialogShown = prefs.getBoolean("autoupload_dlg_shown", false);
            if (!autosyncDialogShown)
            {
                // With photo auto-sync already on there is nothing to ask about photos, so the
                // flow goes straight to the Wi-Fi question.
                if (prefs.getBoolean("autosync_photos", false))
                {
                    showWifiDialog();
                }
                else
                {
                    showDialog(0);
                }
            }
            else
            {
                finishTips();
            }
        }
        else if (startMode == 2)
        {
            // first video capture - ask if user wants to enable video autosync
            SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
            boolean autosyncPhotos = prefs.getBoolean("autosync_photos", false);
            // Dialog 3 is shown when photos already sync, and dialog 2 otherwise.
            int dialogId = autosyncPhotos ? 3 : 2;
            showDialog(dialogId);
            // These preferences are written as the dialog is shown, before any answer. Video sync
            // follows the photo setting, and a Yes in dialog 2 later turns both on.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("autosync_videos_dialog_shown", true);
            editor.putBoolean("autosync_videos", autosyncPhotos);
            editor.commit();
        }
	}
	
	private Dialog createVideoOnDialog()
    {
        DialogInterface.OnClickListener posClick =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    SystemPreferencesFragment.addSettingsMenuEntry(AutoSyncTips.this);
                    finishTips();
                }
            };
        DialogInterface.OnClickListener negClick =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    finishTips();
                }
            };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.FirstVideoOn_title);
        builder.setMessage(R.string.FirstVideoOn_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.menu_settings, posClick);
        builder.setNegativeButton(R.string.JavaApp_ok, negClick);
        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(AutoSyncTips.this);
        Analytics.dismissDialog(dlg);
        Analytics.showDialog(posClick, negClick, null);
        Analytics.logCodeWithText(3,
            getString(R.string.FirstVideoOn_title));
        return dlg;
    }

    private Dialog createVideoOffDialog()
    {
        DialogInterface.OnClickListener cancelClick =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finishTips();
                }
            };
        DialogInterface.OnClickListener okClick =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss();
                    SharedPreferences.Editor editor =
                        AndroidApp.getInstance().getPreferences().edit();
                    editor.putBoolean("autosync_photos", true);
                    editor.putBoolean("autosync_videos", true);
                    editor.commit();
                    finishTips();
                }
            };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.FirstVideoOff_title);
        builder.setMessage(R.string.FirstVideoOff_message);
        builder.setCancelable(false);
        // The button slots are swapped relative to their labels. The positive slot declines with
        // No thanks, and the negative slot holds Yes, which turns on photo and video auto-sync.
        builder.setPositiveButton(R.string.No_thanks, cancelClick);
        builder.setNegativeButton(R.string.JavaApp_yes, okClick);
        AlertDialog dlg = builder.create();
        dlg.setOwnerActivity(this);
        Analytics.dismissDialog(dlg);
        Analytics.showDialog(cancelClick, okClick, null);
        Analytics.logCodeWithText(3,
            getString(R.string.FirstVideoOff_title));
        return dlg;
    }

	@Override
	protected void initContent(Bundle icicle) {
		Intent intent = getIntent();
		// The exit_mode extra lets a caller close this activity at once.
		if (intent != null)
			if (intent.getBooleanExtra("exit_mode", false))
				finish();
		
		currentDialog = null;
	}

	@Override
	protected boolean requiresCache() {
		return false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		// The start mode defaults to 1, the photo and Wi-Fi flow, when the extra is absent. This
		// runs on every resume.
		int startMode = intent.getIntExtra("com.sugarsync.sugarsync.intentparams.autosync_tips_mode", 1);
		handleStartMode(startMode);
	}
	
	@Override 
	protected void onPause() {
		super.onPause();
		// The dialog is hidden here, not dismissed, so the same dialog object can be shown again.
		if (currentDialog != null)
			currentDialog.hide();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AutoSyncDialog dialog;
		// Id 0 is the photo question: Yes sets autosync_photos to true and then chains to the
		// Wi-Fi question. Id 1 is the Wi-Fi question: Yes sets autosync_wifi to false. Ids 2 and 3
		// are the video dialogs. Each dialog is also kept in currentDialog.
		switch(id) {
			case 0:
				dialog = new AutoSyncPhotosDialog(this, id, "autoupload_dlg_shown", "autoupload_dlg_no_answer"); 
				dialog.setPreference("autosync_photos", true);
				return currentDialog = dialog.buildDialog(R.string.LocalCameraUploadManager_autobackup_photos);
			case 1:
				dialog = new AutoSyncDialog(id, "autosync_3g_dlg_shown", "autosync_3g_dlg_no_answer"); 
				dialog.setPreference("autosync_wifi", false);
				return currentDialog = dialog.buildDialog(R.string.LocalCameraUploadManager_3g_autosync);
			case 2:
			    return currentDialog = createVideoOffDialog();
			case 3:
			    return currentDialog = createVideoOnDialog();
			default:
				return currentDialog = super.onCreateDialog(id);
		}
	}
}
