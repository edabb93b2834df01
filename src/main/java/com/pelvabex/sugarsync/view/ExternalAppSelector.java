/*
 * Builds a chooser list of activities that can handle a send or open intent, plus optional
 * built-in actions, and reports the user's pick through the Callback as one of the selection
 * constants together with the intent to launch. Callers first set options (mime type, file-open
 * mode, sync-changes checkbox, skip-dialog mode), then call a makeChoice method, which fills this
 * adapter and hands off to showSelectionDialog. That method reports NOTHING_MATCHES for an empty
 * list, picks a lone entry at once, or shows an AlertDialog backed by this adapter. A pick reaches
 * onAppSelected, which aims the intent at the chosen package and spots mail apps by querying a
 * mailto intent.
 */
package com.pelvabex.sugarsync.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.sugarsync.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adapter items are either ResolveInfo for external activities or SelectionItem for built-in
 * actions; getView and onAppSelected both branch on that type, so any other item shows as an empty
 * row and does nothing when clicked.
 */
public class ExternalAppSelector extends ArrayAdapter<Object> implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener, AdapterView.OnItemClickListener {
	private Callback callback;
	private LayoutInflater inflater;
	private boolean showSyncChangesCheckbox;
	/**
	 * Set only when showSelectionDialog inflates the checkbox layout; if it is checked when a pick
	 * is made, an app selection becomes SYNC_CHANGES_SELECTION.
	 */
	private CheckBox box;
	private PackageManager manager;
	private String mimeType;
	private boolean forFileOpen;
	/**
	 * Set by makeChoice(String, Intent) and makeChoiceAndExclude; when it is null, onAppSelected
	 * builds an ACTION_SEND intent from mimeType instead.
	 */
	private Intent intent;
	
	/**
	 * Codes below 100 are built-in actions, 100 and 101 are external app picks, and 200 means
	 * nothing matched; SelectionItem ids reuse these same codes.
	 */
	public static final int DISMISS_SELECTION     = 0;
	public static final int COPY_TO_CLIPBOARD_SELECTION = 1;
	public static final int SAVE_TO_SD_SELECTION  = 2;
	public static final int SYNC_CHANGES_SELECTION  = 3;
	public static final int EXTERNAL_APP_SELECTION = 100;
	public static final int EXTERNAL_MAIL_SELECTION  = 101;
	public static final int NOTHING_MATCHES  = 200;
	
	public interface Callback {
		public void onExternalAppSelected(int id,Intent intent);
	}
	
	private static class SelectionItem {
		public int id;
		public int iconId;
		/**
		 * String resource used as the row label.
		 */
		public int titileId;
	}
	
	/**
	 * The activity is the adapter context and supplies the inflater and the PackageManager; the
	 * layout passed to super goes unused because getView inflates its own row.
	 */
	public ExternalAppSelector(FragmentActivity activity,Callback callback) {
		super(activity,R.layout.send_dialog_element);
		this.callback = callback;
		this.showSyncChangesCheckbox = false;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		manager = activity.getPackageManager();
		box = null;
		mimeType = null;
		forFileOpen = false;
	}
	
	/**
	 * It's used to set "preffered" application for some mime types only
	 */
	public void setForFileOpen() {
		// Makes showSelectionDialog show the dialog even for a single entry, and makes
		// makeChoiceAndExclude and onAppSelected read and store a preferred activity for each mime
		// type.
		forFileOpen = true;
	}
	
	/**
	 * Read only by showSelectionDialog, which tests it before the single-entry shortcut.
	 */
	private boolean checkForNothing;
	
	/**
	 * When set, a non-empty list is reported as EXTERNAL_APP_SELECTION
	 * without showing the dialog to select an application
	 */
	public void setCheckFoNothing() {
		checkForNothing = true;
	}
	
	public void showSyncChangesCheckbox() {
		showSyncChangesCheckbox = true;
	}
	
	public void makeChoice(String title,boolean forMailOnly) {
		// The list is filled even in mail-only mode, but that branch reports
		// EXTERNAL_MAIL_SELECTION with a message/rfc822 ACTION_SEND intent directly, without a
		// dialog.
		fillSendList(false);
		if(forMailOnly) {
			Intent newIntent = new Intent(Intent.ACTION_SEND);
			newIntent.setType("message/rfc822");
			callback.onExternalAppSelected(EXTERNAL_MAIL_SELECTION, newIntent);
		} else {
			showSelectionDialog(title);
		}
	}
	
	public void makeChoice(String title,Intent intent) {
		// Storing the intent makes onAppSelected aim this intent rather than a fresh ACTION_SEND;
		// rows added earlier, such as special items, stay in the list.
		fillSendList(false,intent);
		this.intent = intent;
		showSelectionDialog(title);
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	/**
	 * Only COPY_TO_CLIPBOARD_SELECTION and SAVE_TO_SD_SELECTION produce a row, both with the same
	 * icon; any other id returns without adding. Call it before makeChoice so the row counts
	 * toward the dialog decision.
	 */
	public void addSpecialItem(int id) {
		SelectionItem item = new SelectionItem();
		item.id = id;
		switch(id) {
		case COPY_TO_CLIPBOARD_SELECTION :
			item.iconId = R.drawable.ic_paste_to_clipboard;
			item.titileId = R.string.SendHandler_CopyLink;
			break;
		case SAVE_TO_SD_SELECTION :
			item.iconId = R.drawable.ic_paste_to_clipboard;
			item.titileId = R.string.option_save_to_sd;
			break;
		default :
			return;
		}
		add(item);
	}
	
	public void fillSendList(boolean forMailOnly) {
		fillSendList(forMailOnly, null);
	}
	
	public void fillSendList(boolean forMailOnly,Intent intent) {
		Intent mainIntent;
		// The query intent is the given one if present, otherwise a mailto intent for mail-only,
		// otherwise ACTION_SEND typed with mimeType, or text/plain when mimeType is unset.
		if(intent == null) {
			if(forMailOnly) {
				mainIntent = getEmailIntent();
			} else {
				mainIntent = new Intent(Intent.ACTION_SEND);
				mainIntent.setType((mimeType == null) ? "text/plain" : mimeType);
			}
		} else {
			mainIntent = intent;
		}

		final List<ResolveInfo> lst = manager.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// Mail-capable packages are found with a mailto query so they can be sorted to the top.
		final Intent mailIntent = getEmailIntent();
		
		final List<ResolveInfo> mailLst = manager.queryIntentActivities(mailIntent, PackageManager.MATCH_DEFAULT_ONLY);
		// Packages that also appear in the mail list come first, and ties are broken by label
		// ignoring case; for example, a mail app labelled Zmail sorts before a non-mail app
		// labelled Alpha.
		Collections.sort(lst, new Comparator<ResolveInfo>() {

			@Override
			public int compare(ResolveInfo lhs, ResolveInfo rhs) {
				boolean lhsContain = listContainsResolve(lhs,mailLst);
				boolean rhsContain = listContainsResolve(rhs,mailLst);
				if(lhsContain && !rhsContain) {
					return -1;
				}
				if(!lhsContain && rhsContain) {
					return 1;
				}
				String lhsTitle = lhs.loadLabel(manager).toString();
				String rhsTitle = rhs.loadLabel(manager).toString();
				return lhsTitle.compareToIgnoreCase(rhsTitle);
			}
	    });
		
		// Activities from this app's own package are skipped, so it is never offered as a target
		// of itself.
		String ssPackageName = AndroidApp.getInstance().getAppPackage();
		for (ResolveInfo info : lst) {
			if(!ssPackageName.equals(info.activityInfo.packageName)) {
				add(info);
			}
		}
	}

	/**
	 * Returns an ACTION_SENDTO intent on a mailto URI with fixed, URI-encoded subject and body;
	 * here it serves only as a query to find packages that handle mail.
	 */
	public static Intent getEmailIntent() {
		String uriText = "mailto:someone@example.com"
			       + "?subject=" + Uri.encode("my subject")
			       + "&body=" + Uri.encode("My big long body with spaces, new lines, and all sorts of invalid URI characters");
		Uri uri = Uri.parse(uriText);
		return new Intent(Intent.ACTION_SENDTO,uri);
	}

	/**
	 * Matches on package name alone, so any activity of a mail-capable package counts as mail.
	 */
	private boolean listContainsResolve(ResolveInfo info, List<ResolveInfo> mailLst) {
		for(ResolveInfo listElement : mailLst) {
			if(listElement.activityInfo.packageName.equals(info.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The list is not sorted by mail apps here. exclude is a regex that must match the whole
	 * package name, and matching packages are dropped; for example, exclude "a\\.b.*" drops a.bc
	 * but keeps x.a.b.
	 */
	public void makeChoiceAndExclude(String title, Intent intent,String exclude) {
		this.intent = intent;
		final List<ResolveInfo> lst = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		final Pattern p = (exclude==null) ? null : Pattern.compile(exclude);
		if(forFileOpen) {
			// The setting key is the prefix plus the intent type, and its value is an activity
			// class name written by onAppSelected; a null type gives the key suffix "null".
			final String storedActivityForMime = DBManager.getInstance().getSetting("PrefferedPackageForMime:" + intent.getType());
			if(storedActivityForMime != null) {
				// The stored activity sorts first so it heads the dialog; the others follow by
				// label ignoring case.
				Collections.sort(lst, new Comparator<ResolveInfo>() {

					@Override
					public int compare(ResolveInfo lhs, ResolveInfo rhs) {
						if(lhs.activityInfo.name.equals(storedActivityForMime)) {
							return -1;
						}
						if(rhs.activityInfo.name.equals(storedActivityForMime)) {
							return 1;
						}
						String lhsTitle = lhs.loadLabel(manager).toString();
						String rhsTitle = rhs.loadLabel(manager).toString();
						return lhsTitle.compareToIgnoreCase(rhsTitle);
					}
			    });
			}
		}
		for (ResolveInfo info : lst) {
			if((p==null) || !p.matcher(info.activityInfo.packageName).matches()) {
				add(info);
			}
		}
		showSelectionDialog(title);
	}
	private void showSelectionDialog(String title) {
		// Checks run in order: an empty list reports NOTHING_MATCHES with no intent; skip-dialog
		// mode reports EXTERNAL_APP_SELECTION with the intent field, which is null unless an
		// intent-taking overload set it; a single entry outside file-open mode is picked at once;
		// otherwise the dialog is shown.
		if(getCount() == 0) {
			callback.onExternalAppSelected(NOTHING_MATCHES, null);
			return;
		}
		if(checkForNothing) {
			callback.onExternalAppSelected(EXTERNAL_APP_SELECTION, intent);
		} else if((getCount() == 1) && !forFileOpen) {
			onAppSelected(0);
		} else {
			AlertDialog.Builder b = new AlertDialog.Builder(getContext());
			b.setTitle(title);
			b.setCancelable(true);
			// This adapter provides both the rows and the click handling, so a tap reaches onClick
			// with the row position.
			b.setAdapter(this, this);
			b.setOnCancelListener(this);
			if(showSyncChangesCheckbox) {
				View v = inflater.inflate(R.layout.send_dialog_checkbox, null);
				// The checkbox row is full width and one workspace grid row tall; box keeps a
				// reference so onAppSelected can read it.
				ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						AndroidApp.getDimensionPixelSize(R.dimen.workspace_grid_row));
				v.setLayoutParams(p);
				box = (CheckBox)v.findViewById(R.id.checkbox);
				b.setView(v);
			}
			b.create().show();
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object content = getItem(position);
		// A new row is inflated on every call; convertView is never reused.
		ViewGroup group = (ViewGroup)inflater.inflate(R.layout.send_dialog_list_element, parent,false);
		ImageView icon = (ImageView)group.findViewById(R.id.icon);
		TextView text = (TextView)group.findViewById(R.id.text);
		
		if(content instanceof ResolveInfo) {
			ResolveInfo info = (ResolveInfo)content;
			icon.setImageDrawable(info.loadIcon(manager));
			text.setText(info.loadLabel(manager));
		} else if (content instanceof SelectionItem) {
			SelectionItem item = (SelectionItem)content;
			icon.setImageResource(item.iconId);
			text.setText(item.titileId);
		}
		return group;
	}
	/**
	 * AlertDialog callbacks
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The selection is reported before the dialog is dismissed.
		onAppSelected(which);
		dialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		onAppSelected(position);
	}

	private void onAppSelected(int which) {
		// Without a callback, a pick does nothing.
		if(callback != null) {
			Object content = getItem(which);
			if(content instanceof ResolveInfo) {
				ResolveInfo info = (ResolveInfo)content;
				int selection = EXTERNAL_APP_SELECTION;
				Intent mainIntent = intent;
				if(mainIntent == null) {
					mainIntent = new Intent(Intent.ACTION_SEND);
					mainIntent.setType((mimeType == null) ? "text/plain" : mimeType);
				}
				// Setting the package sends the intent only to the chosen app.
				mainIntent.setPackage(info.activityInfo.packageName);
				// The chosen package is compared by name against a fresh mailto query, and a match
				// turns the result into EXTERNAL_MAIL_SELECTION.
				Intent i = getEmailIntent();
				List<ResolveInfo> lst = manager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
				//If this is mail application
				for (ResolveInfo matchedInfo : lst) {
					if(matchedInfo.activityInfo.packageName.equals(info.activityInfo.packageName)) {
						selection = EXTERNAL_MAIL_SELECTION;
						break;
					}
				}
				if(forFileOpen) {
					// Saves the chosen activity class for this mime type so makeChoiceAndExclude
					// puts it first next time.
					DBManager.getInstance().setSetting("PrefferedPackageForMime:"+mainIntent.getType(), info.activityInfo.name);
				}
				// A checked sync-changes box overrides both the app code and the mail code.
				if((box != null)&&box.isChecked()) {
					selection = SYNC_CHANGES_SELECTION;
				}
				callback.onExternalAppSelected(selection, mainIntent);
			} else if(content instanceof SelectionItem) {
				// Built-in actions report their own id and no intent.
				int selection = ((SelectionItem)content).id;
				callback.onExternalAppSelected(selection, null);
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(callback != null) {
			// Cancelling reports DISMISS_SELECTION with no intent.
			callback.onExternalAppSelected(DISMISS_SELECTION, null);
		}
	}
}
