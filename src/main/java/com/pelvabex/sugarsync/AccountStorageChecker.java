/*
 * A headless fragment that keeps the account's used and total storage up to date from the "/quota"
 * metadata while it is alive. It starts tracking in onCreate and stops in onDestroy. On each
 * metadata change, onMetadataChange works out used space as committed plus pending usage and total
 * as the quota. It then saves both to user shared preferences and dispatches UPDATE_ACTION so
 * listeners can refresh. The constructor restores the saved figures, so getSpaceText has values
 * before the first update. init looks the fragment up by tag and adds one only when none is found.
 */
package com.pelvabex.sugarsync;

import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.recordwrapper.BBRecord;
import com.pelvabex.datastore.recordwrapper.ResourceMetricsRecord;
import com.pelvabex.log.Logger;
import com.pelvabex.record.RecordException;
import com.pelvabex.sugarsync.single.IObjectTrackerFactory;
import com.pelvabex.sugarsync.single.Single;
import com.pelvabex.sugarsync.view.FragmentCallbackController;

import java.text.MessageFormat;

public class AccountStorageChecker extends Fragment implements IObjectTrackerFactory.MetadataStateObserver {

    private static final String NAME = "SpaceChecker";
    private Single root;

    public static final String UPDATE_ACTION = NAME + ".Update";

    /**
     * Lookup by the NAME tag makes repeated calls on the same FragmentManager return the fragment
     * that was already added.
     */
    public static AccountStorageChecker init(FragmentManager fm) {
        Fragment result = fm.findFragmentByTag(NAME);
        if(result == null) {
            result = new AccountStorageChecker();
            fm.beginTransaction().add(result, NAME).commit();
        } else {
            result = (AccountStorageChecker)result;
        }
        return (AccountStorageChecker)result;
    }

    // Synced variables
    private long space_total;
    private long space_capacity;

    public AccountStorageChecker() {
        // getRoot is protected, so a subclass can supply a different Single. It is called from the
        // constructor.
        this.root = getRoot();

        SharedPreferences preferences = AndroidApp.getInstance().getUserSharedPreferences();
        // Both values default to 0 when nothing has been saved yet. space_capacity holds used
        // space and space_total holds the quota.
        space_total = preferences.getLong("space_used_total", 0);
        space_capacity = preferences.getLong("space_used_used", 0);
    }
    
    protected Single getRoot() {
        return Single.single;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root.objectTrackerFactory.startUserMetadataTracking("/quota", this);
    }

    @Override
    public void onDestroy() {
        root.objectTrackerFactory.stopUserMetadataTracking("/quota", this);
        super.onDestroy();
    }

    public String getSpaceText() {
        // A negative total, such as the -1 set after a parse failure, is treated as 0, and used
        // space is capped at the total. For example, a total of 1000 and 250 used gives 25, and a
        // total of 0 gives 0.
        long total = (space_total > 0) ? space_total : 0;
        long used = (space_capacity > total) ? total : space_capacity;

        // percentage
        long usedPercent = (total > 0) ? Math.round(100.0 * used / total) : 0;
        // space
        String[] suffixes = AndroidApp.getApplicationContext().getResources().getStringArray(R.array.byte_sizes);
        String totalSpace = root.getFileTransferUtil().getReadableFileSize(total, suffixes);

        String template = AndroidApp.getString(R.string.Preferences_space_used_summary_template);
        // The percentage with "%" appended and the readable total are passed as the first and
        // second format arguments.
        return MessageFormat.format(template, usedPercent + "%", totalSpace);
    }
    
    // Update Android controls
    private void updateControls() {
        SharedPreferences preferences = AndroidApp.getInstance().getUserSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Saving here lets a later instance start from the last figures through the constructor.
        editor.putLong("space_used_total", space_total);
        editor.putLong("space_used_used", space_capacity);
        editor.commit();

        FragmentManager fm = getFragmentManager();
        // The fragment manager is null when the fragment is not attached. In that case the values
        // are saved but no update is dispatched.
        if(fm != null) {
            // Do an update
            FragmentCallbackController.getOrCreate(fm).dispatchResult(AccountStorageChecker.UPDATE_ACTION);
        }
    }

    @Override
    public void onMetadataChange(BBRecord updatedRecord) {
        try {
            ResourceMetricsRecord rmr = new ResourceMetricsRecord(updatedRecord.getRec());
            ResourceMetricsRecord.ResourceMapRecord rmap = rmr.getResourceMap();
            if(rmap != null) {
                ResourceMetricsRecord.ResourceRecord rr = rmap.getCommittedFileStorage();
                if(rr != null) {
                    Long rUsage = rr.getRusage();
                    // Committed usage replaces the stored used value and pending usage is then
                    // added, so 700 committed and 50 pending give 750. A null usage counts as 0.
                    space_capacity = (rUsage == null) ? 0 : rUsage;
                }
                
                rr = rmap.getPendingFileStorage();
                if(rr != null) {
                    Long rUsage = rr.getRusage();
                    space_capacity += (rUsage == null) ? 0 : rUsage;
                }
                
                rr = rmap.getDefaultFileStorage();
                if(rr != null) {
                    space_total = rr.getQuota();
                }
            }
        } catch(RecordException e) {
            // On a parse failure a known total is left as it is. Only an unset total becomes -1,
            // which getSpaceText shows as 0.
            if(space_total == 0) space_total = -1;

            Logger.getInstance().error("Fail to get storage metrics from quota object, e =" + e);
        }
        // Runs after both success and failure, so the saved values and the update always follow a
        // metadata change.
        updateControls();
    }
}
