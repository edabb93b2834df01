/*
 * Runs as a dialog-only activity that asks whether photos should upload automatically and, once
 * they do with a Wi-Fi-only setting, whether mobile-network uploads may be allowed too. The
 * answers and the "don't show" choices are kept as booleans in the user's shared preferences, and
 * afterOnCreate reads them to pick the first step. The first dialog's Yes leads into
 * request3GIfNeeded, which either shows the second dialog or closes the activity. Both dialogs
 * close the activity with finish() once the user has chosen.
 */
package com.pelvabex.sugarsync.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

public class AutouploadPhotosDialog extends SugarActivity {
	/**
	 * Dialog ids passed to showDialog and matched again in onCreateDialog.
	 */
	private static final int REQUEST_AUTO_UPLOAD = 0;
	private static final int REQUEST_UPLOAD_OVER_3G_DIALOG = 1;
	
	@Override
	protected void afterOnCreate(Bundle savedInstanceState) {
		// Only on a fresh start; on recreation the managed dialog that was open is restored by the
		// platform, and showing it again here would stack a second copy.
		if (savedInstanceState == null)
		{
			// This flag is set only when the user ticks the "don't show" box, so without it the
			// question is asked on every launch.
			boolean bAutoUploadDlgDone = AndroidApp.getInstance().getUserSharedPreferences().getBoolean("autoupload_dlg_shown", false);
			if (bAutoUploadDlgDone)
			{
				// With the question suppressed, the stored answer decides: auto-upload on moves to
				// the network question, off closes at once.
				boolean bAutoupload =AndroidApp.getInstance().getUserSharedPreferences().getBoolean("autosync_photos", false);
				if (bAutoupload)
				{
					request3GIfNeeded();
				}
				else
					finish();
			}
			else
				showDialog(REQUEST_AUTO_UPLOAD);
		}
	}
	
	private void request3GIfNeeded()
	{
		SharedPreferences userPrefs = AndroidApp.getInstance().getUserSharedPreferences();
		// The network question appears only when it was not suppressed and Wi-Fi-only is on; for
		// example autosync_wifi true with no suppression flag shows it, any other case just
		// finishes.
		boolean bShowDlg = !userPrefs.getBoolean("autosync_3g_dlg_shown", false);
		boolean bWifi = userPrefs.getBoolean("autosync_wifi", false);
		if (bShowDlg && bWifi)
			showDialog(REQUEST_UPLOAD_OVER_3G_DIALOG);
		else
			finish();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;

		if (id == REQUEST_UPLOAD_OVER_3G_DIALOG)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			// Not cancelable, so Back cannot close the dialog without going through a button
			// handler, which is where the activity is finished.
			adb.setCancelable(false);
			final View contentView = getLayoutInflater().inflate(R.layout.yesnodontshow_dialog, null);
			adb.setView(contentView);
			((TextView) contentView.findViewById(R.id.txtMessage)).setText(R.string.LocalCameraUploadManager_3g_autosync);
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.btnYes || id == R.id.btnNo)
					{
						CheckBox chkDontShow = (CheckBox) contentView.findViewById(R.id.chkDontShow);
						// The suppression flag is saved whichever button is pressed, as long as
						// the box is ticked.
						if (chkDontShow.isChecked())
						{
							SharedPreferences userPrefs = AndroidApp.getInstance().getUserSharedPreferences();
							SharedPreferences.Editor editor = userPrefs.edit();
							editor.putBoolean("autosync_3g_dlg_shown", true);
							editor.commit();
						}
						// Yes clears the Wi-Fi-only setting so uploads may use the mobile network;
						// No leaves it as it was.
						if (id == R.id.btnYes)
						{
							SharedPreferences.Editor editor = AndroidApp.getInstance().getUserSharedPreferences().edit();
							editor.putBoolean("autosync_wifi", false);
							editor.commit();
						}
						dismissDialog(REQUEST_UPLOAD_OVER_3G_DIALOG);
						finish();
					}
				}
			};
			contentView.findViewById(R.id.btnYes).setOnClickListener(clickListener);
			contentView.findViewById(R.id.btnNo).setOnClickListener(clickListener);
			dlg = adb.create();
		}
		else if (id == REQUEST_AUTO_UPLOAD)
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setCancelable(false);
			final View contentView = getLayoutInflater().inflate(R.layout.yesnodontshow_dialog, null);
			adb.setView(contentView);
			((TextView) contentView.findViewById(R.id.txtMessage)).setText(R.string.LocalCameraUploadManager_autobackup_photos);
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.btnYes || id == R.id.btnNo)
					{
						CheckBox chkDontShow = (CheckBox) contentView.findViewById(R.id.chkDontShow);
						if (chkDontShow.isChecked())
						{
							SharedPreferences userPrefs = AndroidApp.getInstance().getUserSharedPreferences();
							SharedPreferences.Editor editor = userPrefs.edit();
							editor.putBoolean("autoupload_dlg_shown", true);
							editor.commit();
						}
						if (id == R.id.btnYes)
						{
							// enable photo auto upload
							SharedPreferences.Editor editor = AndroidApp.getInstance().getUserSharedPreferences().edit();
							editor.putBoolean("autosync_photos", true);
							editor.commit();
							// Dismissed before request3GIfNeeded because that call may show the
							// second dialog in this same activity.
							dismissDialog(REQUEST_AUTO_UPLOAD);
							// No ends the activity at once, since with auto-upload off there is no
							// network question to ask.
							request3GIfNeeded();
						}
						else
							finish();
					}
				}
			};
			contentView.findViewById(R.id.btnYes).setOnClickListener(clickListener);
			contentView.findViewById(R.id.btnNo).setOnClickListener(clickListener);
			dlg = adb.create();
		}
		else
			dlg = super.onCreateDialog(id);
		return dlg;
	}
	
}
