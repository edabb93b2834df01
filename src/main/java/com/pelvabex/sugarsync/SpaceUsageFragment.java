/*
 * Keeps the account's storage total and used values, caches them in preferences, and turns them
 * into summary text. A headless fragment, found or added under the tag "SpaceChecker", listens for
 * "/quota" metadata changes and for a local broadcast. A metadata change recomputes the values
 * from the quota entity. Both that path and the broadcast path save the values and then dispatch
 * "SpaceChecker.Update" through FragmentCallbackController. getSummary and getHtmlSummary format
 * the current values for display.
 */
package com.pelvabex.sugarsync;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;


import app.config.records.ChangeEvent;
import app.log.Logger;
import app.datastore.model.ResourceMetrics;
import app.datastore.model.ResourceMetrics.ResourceMap;
import app.datastore.model.ResourceMetrics.ResourceRecord;
import app.tables.RecordException;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.cache.RemoteCallbacks.MetadataListener;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;

import java.text.MessageFormat;

public class SpaceUsageFragment extends Fragment implements MetadataListener {

	/**
	 * spaceUsedTotal of 0 means no quota has been read yet, and -1 means reading the quota failed.
	 * spaceUsedUsed holds committed plus pending usage.
	 */
	private long spaceUsedTotal, spaceUsedUsed;
	private final ServiceRegistry serviceHub;
	private BroadcastReceiver quotaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
			// This action string must match the filter registered in onCreate.
			if ("7076d496-483b-4aa8-af7e-78e160916d97".equals(action)) {
				persistAndNotify();
			}
		}
	};

	/**
	 * The cached values are loaded here, so summaries show the last known numbers before the first
	 * quota update arrives. getServiceLocator is protected, so a subclass can return another
	 * registry, but it is called during construction.
	 */
	public SpaceUsageFragment() {
		serviceHub = getServiceLocator();
		final SharedPreferences preferences = AndroidApp.getInstance().getPreferences();
		spaceUsedTotal = preferences.getLong("space_used_total", 0);
		spaceUsedUsed = preferences.getLong("space_used_used", 0);
	}

	/**
	 * Reusing the tagged fragment keeps one listener per FragmentManager. commit only schedules
	 * the add, so a lookup before the transaction runs can still miss it.
	 */
	public static SpaceUsageFragment obtain(FragmentManager fragmentManager) {
		SpaceUsageFragment fragment = (SpaceUsageFragment) fragmentManager.findFragmentByTag("SpaceChecker");
		if (fragment == null) {
			fragment = new SpaceUsageFragment();
			fragmentManager.beginTransaction().add(fragment, "SpaceChecker").commit();
		}
		return fragment;
	}

	private void persistAndNotify() {
		// The values are saved before listeners are told, so a listener reading them sees the
		// update. The dispatch is skipped when getFragmentManager() returns null.
		SharedPreferences.Editor editor = AndroidApp.getInstance().getPreferences().edit();
		editor.putLong("space_used_total", spaceUsedTotal);
		editor.putLong("space_used_used", spaceUsedUsed);
		editor.apply();
		final FragmentManager fm = getFragmentManager();
		if (fm != null) {
			FragmentCallbackController.getOrCreate(fm).dispatchResult("SpaceChecker.Update");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both registrations are removed again in onDestroy.
		serviceHub.syncClient.addUserMetadataListener("/quota", this);
		serviceHub.localBroadcast.registerReceiver(quotaReceiver, new IntentFilter("7076d496-483b-4aa8-af7e-78e160916d97"));
	}

	@Override
	public void onDestroy() {
		serviceHub.syncClient.removeUserMetadataListener("/quota", this);
		serviceHub.localBroadcast.unregisterReceiver(quotaReceiver);
		super.onDestroy();
	}

	/**
	 * Example: committed usage 300 and pending usage 50 give spaceUsedUsed 350, and the default
	 * storage quota becomes spaceUsedTotal. A null usage counts as 0. persistAndNotify runs
	 * whether parsing succeeded or threw.
	 */
	@Override
	public void onChanged(ChangeEvent entity) {
		try {
            final ResourceMetrics resourceMetrics = new ResourceMetrics(entity.getEntity());
            final ResourceMap resourceMap = resourceMetrics.getResourceMap();
            if (resourceMap != null) {
                final ResourceRecord committedRecord = resourceMap.getCommittedStorage();
                if (committedRecord != null) {
                    final Long committedUsage = committedRecord.getResourceUsage();
                    // Only assigned when a committed record exists; without one, the pending
                    // amount below is added onto the previous value.
                    spaceUsedUsed = committedUsage == null ? 0 : committedUsage;
                }
                final ResourceRecord pendingRecord = resourceMap.getPendingStorage();
                if (pendingRecord != null) {
                    final Long pendingUsage = pendingRecord.getResourceUsage();
                    spaceUsedUsed += (pendingUsage == null ? 0 : pendingUsage);
                }
                final ResourceRecord defaultRecord = resourceMap.getDefaultStorage();
                if (defaultRecord != null) {
                    spaceUsedTotal = defaultRecord.getQuota();
                }
            }
        } catch (RecordException e) {
			// An earlier known total is kept on failure; only a still-unknown total of 0 is marked
			// -1.
			if (spaceUsedTotal == 0) {
				/*
					 -1 means we were unable to get quota information
				 */
				spaceUsedTotal = -1;
            }
            Logger.getInstance().error("Fail to get storage metrics from quota object, e =" + e);
		}
		persistAndNotify();
	}

	protected ServiceRegistry getServiceLocator() {
		return ServiceRegistry.instance;
	}

	/**
	 * With gotDetails, a total of 0 or -1 returns a status string. Otherwise those totals fall
	 * through and are clamped to 0, giving "0%". Used is capped at total, so the percentage never
	 * exceeds 100. Example: used 250, total 1000 gives "25%".
	 */
	public String getSummary(boolean gotDetails) {
        long spaceTotal = spaceUsedTotal;
        long spaceUsed;
        if (gotDetails && spaceTotal == 0) {
				return getString(R.string.Preferences_space_used_summary_collecting);
            } else if (gotDetails && spaceTotal == -1) {
				return getString(R.string.Preferences_space_used_summary_unknown);
		}
        // A negative total (the -1 marker when gotDetails is false) becomes 0, so it is formatted
        // as a size of zero.
        spaceTotal = spaceTotal <= 0 ? 0 : spaceTotal;
        spaceUsed = Math.min(spaceUsedUsed, spaceTotal);
        long usage = 0;
        // Skipped for a zero total, which avoids dividing by zero; usage then stays 0.
        if (spaceTotal > 0) {
            final long percent = 100 * spaceUsed;
            // Double division then rounding: used 1 of total 3 is 33.33, which rounds to 33.
            usage = Math.round(percent / (double) spaceTotal);
        }
        final String[] byteSizes = AndroidApp.getContext().getResources().
                    getStringArray(R.array.byte_sizes);
        final String total = serviceHub.getAccount().formatSize(spaceTotal, byteSizes);
        final String sum = AndroidApp.getResourceString(R.string.Preferences_space_used_summary_template);
        // The template receives the percentage string first and the formatted total second.
        return MessageFormat.format(sum, usage + "%", total);
	}

	/**
	 * Applies the same status checks and clamping as getSummary, but formats used and total sizes
	 * and parses the template result as HTML.
	 */
	public CharSequence getHtmlSummary(boolean gotDetails) {
        long spaceTotal = spaceUsedTotal;
        long spaceUsed;
        if (gotDetails && spaceTotal == 0) {
				return getString(R.string.Preferences_space_used_summary_collecting);
            } else if (gotDetails && spaceTotal == -1) {
				return getString(R.string.Preferences_space_used_summary_unknown);
            }
        spaceTotal = spaceTotal > 0 ? spaceTotal : 0;
        // Capping keeps used from being shown larger than the total when pending usage pushes the
        // sum past the quota.
        spaceUsed = Math.min(spaceUsedUsed, spaceTotal);
        final String[] byteSizes = AndroidApp.getContext().getResources().
                    getStringArray(R.array.byte_sizes);
        final String total = serviceHub.getAccount().formatSize(spaceTotal, byteSizes);
        final String used = serviceHub.getAccount().formatSize(spaceUsed, byteSizes);
        final String sum = AndroidApp.getResourceString(R.string.AccountChecker_used_template);
        return Html.fromHtml(MessageFormat.format(sum, used, total));
	}
}
