/*
 * Lists the apps that can handle a send intent, plus optional built-in actions, and reports the
 * user's pick back to the activity. showFor and showFiltered fill the list, then showChooser picks
 * the outcome: no targets, a forced intent, an automatic single choice, or a dialog. The dialog is
 * a ShareDialogFragment that rebuilds its own adapter from bundle arguments. Every outcome reaches
 * deliverResult, which puts an int "selection" and an optional "intent" into the
 * FragmentCallbackController's pending results and dispatches them under ACTION_KEY.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.handlers.OptionsDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Special adapter for selecting application intent for send operation. This selector
 * works like a dialog. Fragment and bundle based interface used to get the result from the selector. 
 */
public class ShareTargetAdapter extends ArrayAdapter<Object> implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Dialog host for the chooser; it keeps its state in arguments only, so the dialog can be
	 * recreated from them.
	 */
	public static class ShareDialogFragment extends DialogFragment {
		
		private ShareTargetAdapter adapter;
		
		/**
		 * Linear scan of the adapter's items for a SpecialOption of the given kind; an empty
		 * adapter yields false.
		 */
		private boolean hasOption(ShareTargetAdapter adapter, int kind) {
			for (int i = 0; i < adapter.getCount(); i++) {
				Object o = adapter.getItem(i);
				if (o instanceof SpecialOption) {
					SpecialOption option = (SpecialOption)o;
					if (option.kind == kind) {
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * Only the intent, the listed targets and the flags go into the arguments; onCreateDialog builds a new
		 * adapter from them, so the dialog can be recreated.
		 */
		static void show(FragmentManager fragmentManager, String title, Intent intent, 
				ShareTargetAdapter adapter) {
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putParcelable("intent", intent);
			// Only ResolveInfo items are parcelable, so SpecialOption entries are left out here
			// and passed as the boolean flags below.
			ArrayList<ResolveInfo> targets = new ArrayList<ResolveInfo>();
			for (int i = 0; i < adapter.getCount(); i++) {
				Object o = adapter.getItem(i);
				if (o instanceof ResolveInfo) {
					targets.add((ResolveInfo)o);
				}
			}
			args.putParcelableArrayList("targets", targets);
			args.putBoolean("remember_choice", adapter.rememberChoice);
			ShareDialogFragment frag = new ShareDialogFragment();
			// hasOption reads only the adapter passed in, so calling it on the new fragment before
			// its arguments are set is enough.
			if (frag.hasOption(adapter, SPECIAL_PASTE_TO_CLIPBOARD)) {
				args.putBoolean("paste_to_clipboard", true);
			}
			if (frag.hasOption(adapter, SPECIAL_SAVE_TO_SD)) {
				args.putBoolean("save_to_sd", true);
			}
			if (frag.hasOption(adapter, SPECIAL_SAVE_IN_SAF)) {
				args.putBoolean("save_in_saf", true);
			}
			frag.setArguments(args);
			frag.show(fragmentManager, "ExternalAppSelector.AppDialog");
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		
		@Override
		public void onStart() {
			super.onStart();
    		OptionsDialog.tintTitleDivider(getDialog());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle state) {
			Bundle args = getArguments();
			Intent intent = (Intent) args.getParcelable("intent");
			// The adapter built here starts empty, because this constructor loads no targets; only
			// the intent and rememberChoice are restored, and forceIntent keeps its default.
			adapter = new ShareTargetAdapter(getActivity());
			adapter.intent = intent;
			adapter.rememberChoice = args.getBoolean("remember_choice");
			ArrayList<ResolveInfo> targets = args.getParcelableArrayList("targets");
			if (targets != null) {
				adapter.addAll(targets);
			}
			// Each addSpecialOption inserts at position 0, so the last one added ends up on top:
			// save to SD, then SAF save, then copy link, then the app targets.
			if (args.getBoolean("paste_to_clipboard")) {
				adapter.addSpecialOption(SPECIAL_PASTE_TO_CLIPBOARD);
			}
			if (args.getBoolean("save_in_saf")) {
				adapter.addSpecialOption(SPECIAL_SAVE_IN_SAF);
			}
			if (args.getBoolean("save_to_sd")) {
				adapter.addSpecialOption(SPECIAL_SAVE_TO_SD);
			}
			AlertDialog.Builder build = OptionsDialog.createBuilder(getContext());
			build.setTitle(args.getString("title"));
			build.setCancelable(true);
			// The adapter is also the click listener, so tapping row n calls onClick(dialog, n),
			// which resolves item n through onTargetChosen.
			build.setAdapter(adapter, adapter);
			build.setOnCancelListener(adapter);
			AlertDialog result = build.create();
			// Rows draw their own striped background in getView, so the list divider is turned
			// off.
			result.getListView().setDividerHeight(0);
			return result;
		}
	}
	
	/**
	 * kind is both the option's identity and the selection value delivered for it (1 to 3), which
	 * does not collide with the RESULT_ codes 0, 100, 101 and 200.
	 */
	private static class SpecialOption {
		int labelRes;
		int iconRes;
		public int kind;
	}
	
	public static String ACTION_KEY = "ExternalAppSelector.action";
	public static final int SPECIAL_PASTE_TO_CLIPBOARD = 1;
	public static final int SPECIAL_SAVE_TO_SD = 2;
	public static final int SPECIAL_SAVE_IN_SAF = 3;
	public static final int RESULT_EXTERNAL_APP = 100;
	public static final int RESULT_STANDARD_APP = 101;
	public static final int RESULT_CANCELLED = 0;
	public static final int RESULT_NO_TARGETS = 200;
	private PackageManager packageManager;
	private Intent intent;
	private LayoutInflater inflater;
	private boolean forceIntent;
	private boolean rememberChoice = false;
	
	/**
	 * An unknown kind returns without adding anything; known kinds are inserted ahead of all app
	 * targets.
	 */
	public void addSpecialOption(int kind) {
		SpecialOption option = new SpecialOption();
		option.kind = kind;
		switch (kind) {
		case SPECIAL_PASTE_TO_CLIPBOARD: {
			option.iconRes = R.drawable.ic_paste_to_clipboard;
			option.labelRes = R.string.SendHandler_CopyLink;
		} break;
		case SPECIAL_SAVE_TO_SD: {
			option.iconRes = R.drawable.ic_filetype_generic;
			option.labelRes = R.string.option_save_to_sd;
		} break;
		case SPECIAL_SAVE_IN_SAF: {
			option.iconRes = R.drawable.ic_filetype_generic;
			option.labelRes = R.string.option_saf_save;
		} break;
		default: return;
		}
		insert(option, 0);
	}
	
	/**
	 * Posts the selection to the callback controller on the main thread.
	 */
	private void deliverResult(final int selection, final Intent result) {
		// The result is posted to the main thread instead of run inline, so a dialog click
		// finishes, and dismiss is called, before the controller dispatches.
		AndroidApp.postOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The cast holds because the public constructor only accepts a FragmentActivity as
				// context.
				FragmentActivity activity = (FragmentActivity)getContext();
				FragmentCallbackController cb = FragmentCallbackController.getOrCreate(activity.getSupportFragmentManager());
				Bundle args = cb.getPendingResults();
				args.putInt("selection", selection);
				if (result != null) {
					args.putParcelable("intent", result);
				}
				cb.dispatchResult(ACTION_KEY);
			}
		});
	}

	public ShareTargetAdapter(FragmentActivity context) {
		super(context, R.layout.send_dialog_element);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		packageManager = context.getPackageManager();
	}

	/**
	 * This mailto intent is only a probe: querying it finds the packages that handle email, which
	 * sorts targets and marks a choice as RESULT_STANDARD_APP.
	 */
	private static Intent createEmailIntent() {
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:someone@example.com"+
				"?subject=" + Uri.encode("my subject") +
				"&body=" + Uri.encode("My big long body with spaces, new lines, and all sorts of invalid URI characters")));
	}
	
	private boolean sharesPackageWith(ResolveInfo ri, List<ResolveInfo> list) {
		for (ResolveInfo ee : list) {
			if (ee.activityInfo.packageName.equals(ri.activityInfo.packageName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * With a null intent, noEmail picks the mailto probe intent and otherwise a text/plain
	 * ACTION_SEND. Results are sorted with email-capable packages first and then by label,
	 * ignoring case; for example, a mail app labelled "Zeta" comes before "alpha". This app's own
	 * package is left out.
	 */
	private void loadTargets(boolean noEmail, Intent in) {
		if (in == null) {
			if (noEmail) {
				in = ShareTargetAdapter.createEmailIntent();
			}
			else {
				in = new Intent(Intent.ACTION_SEND);
				in.setType("text/plain");
			}
		}
		List<ResolveInfo> list = packageManager.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
		final List<ResolveInfo> internalMailApps = packageManager.queryIntentActivities(
				ShareTargetAdapter.createEmailIntent(), PackageManager.MATCH_DEFAULT_ONLY);
		Collections.sort(list, new Comparator<ResolveInfo>() {
			@Override
			public int compare(ResolveInfo a, ResolveInfo b) {
				boolean ok1 = sharesPackageWith(a, internalMailApps);
				boolean ok2 = sharesPackageWith(b, internalMailApps);
				if (ok1 && !ok2) {
					return -1;
				}
				else if (!ok1 & ok2) {
					return 1;
				}
				return a.loadLabel(packageManager).toString().compareToIgnoreCase(b.loadLabel(packageManager).toString());
			}
		});
		String myPackageName = AndroidApp.getInstance().getAppPackageName();
		for (ResolveInfo ri : list) {
			if (!myPackageName.equals(ri.activityInfo.packageName)) {
				add(ri);
			}
		}
	}
	
	void loadDefaultTargets(boolean noEmail) {
		loadTargets(noEmail, null);
	}
	
	private ShareTargetAdapter(FragmentActivity context, Intent in) {
		this(context);
		loadTargets(false, in);
		intent = in;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Object object = getItem(position);
		if (view == null) {
			view = inflater.inflate(R.layout.send_dialog_list_element, parent, false);
		}
		// Even rows hide the custom background and odd rows show it, which gives alternating
		// stripes.
		view.findViewById(R.id.view_customBackground).setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		TextView text = (TextView)view.findViewById(R.id.text);
		if (object instanceof ResolveInfo) {
			ResolveInfo ri = (ResolveInfo)object;
			icon.setImageDrawable(ri.loadIcon(packageManager));
			text.setText(ri.loadLabel(packageManager));
		}
		else if (object instanceof SpecialOption) {
			SpecialOption option = (SpecialOption)object;
			icon.setImageResource(option.iconRes);
			text.setText(option.labelRes);
		}
		return view;
	}
	
	/**
	 * Targets are appended to whatever the adapter already holds before the chooser runs.
	 */
	public void showFor(String title, Intent in) {
		loadTargets(false, in);
		intent = in;
		showChooser(title);
	}

	/**
	 * Shows the applications that handle the intent.
	 * @param title
	 * @param in
	 * @param filter pattern of package names to leave out
	 */
	public void showFiltered(String title, Intent in, String filter) {
		intent = in;
		List<ResolveInfo> list = packageManager.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
		Pattern pattern = filter == null ? null : Pattern.compile(filter);
		// The stored preference is an activity class name keyed by MIME type; when one is found,
		// that activity sorts first and the rest sort by label.
		if (rememberChoice) {
			final String preffered = OfflineDatabase.getInstance()
				.getSetting("PrefferedPackageForMime:"+in.getType());
			if (preffered != null) {
				Collections.sort(list, new Comparator<ResolveInfo>() {
					@Override
					public int compare(ResolveInfo a, ResolveInfo b) {
						if (a.activityInfo.name.equals(preffered)) {
							return -1;
						}
						if (b.activityInfo.name.equals(preffered)) {
							return 1;
						}
						return a.loadLabel(packageManager).toString()
								.compareToIgnoreCase(b.loadLabel(packageManager).toString());
					}
				});
			}
		}
		for (ResolveInfo ri : list) {
			if (pattern != null) {
				Matcher matcher = pattern.matcher(ri.activityInfo.packageName);
				if (matcher.matches()) {
					continue;
				}
			}
			add(ri);
		}
		showChooser(title);
	}
	
	public void setForceIntent() {
		forceIntent = true;
	}
	
	public void setRememberChoice() {
		rememberChoice = true;
	}
	
	/**
	 * Item kinds map to results as follows. An app target gets the stored intent, or a new
	 * text/plain ACTION_SEND when none is set, restricted to its package. That is reported as
	 * RESULT_STANDARD_APP if the package also handles mailto, and RESULT_EXTERNAL_APP otherwise. A
	 * special option reports only its kind.
	 */
	private void onTargetChosen(int index) {
		Object obj = getItem(index);
		if (obj instanceof ResolveInfo) {
			ResolveInfo ri = (ResolveInfo)obj;
			Intent targetIntent = this.intent != null ? this.intent : new Intent(Intent.ACTION_SEND);
			if (this.intent == null) {
				targetIntent.setType("text/plain");
			}
			// setPackage changes the adapter's own intent object, so a later choice overwrites the
			// package set here.
			targetIntent.setPackage(ri.activityInfo.packageName);
			int choice = ShareTargetAdapter.RESULT_EXTERNAL_APP;
			List<ResolveInfo> l = packageManager.queryIntentActivities(ShareTargetAdapter
					.createEmailIntent(), PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo ee : l) {
				if (ee.activityInfo.packageName.equals(ri.activityInfo.packageName)) {
					choice = ShareTargetAdapter.RESULT_STANDARD_APP;
					break;
				}
			}
			// The preference key uses the intent's type; for the default intent that is
			// text/plain, which matches the lookup done in showFiltered.
			if (rememberChoice) {
				OfflineDatabase.getInstance().putSetting("PrefferedPackageForMime:"+targetIntent.getType(),
						ri.activityInfo.name);
			}
			deliverResult(choice, targetIntent);
		}
		else if (obj instanceof SpecialOption) {
			SpecialOption option = (SpecialOption)obj;
			deliverResult(option.kind, null);
		}
	}
	
	/**
	 * Checked in order: zero items gives RESULT_NO_TARGETS, and forceIntent delivers the intent
	 * without a package. With exactly one item and rememberChoice off, item 0 is chosen with no
	 * dialog. With rememberChoice on, even a single target is shown in the dialog.
	 */
	private void showChooser(String title) {
		if (getCount() == 0) {
			deliverResult(RESULT_NO_TARGETS, null);
		}
		else if (forceIntent) {
			deliverResult(RESULT_EXTERNAL_APP, intent);
		}
		else if (getCount() == 1 && !rememberChoice) {
			onTargetChosen(0);
		}
		else {
			ShareDialogFragment.show(((FragmentActivity)getContext()).getSupportFragmentManager(), title, intent, this);
		}
	}
	
	/**
	 * Cancelling by back press or an outside touch reports RESULT_CANCELLED with no intent.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		deliverResult(RESULT_CANCELLED, null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The result is only posted at this point, so dismissing right after does not block
		// delivery.
		onTargetChosen(which);
		dialog.dismiss();
	}

	@Override
	public void onItemClick(AdapterView<?> view, View parent, int position, long id) {
		onTargetChosen(position);
	}
	
}
