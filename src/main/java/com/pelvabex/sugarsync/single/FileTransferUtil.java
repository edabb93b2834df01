/*
 * Answers network questions and formats byte counts for display. Each network method asks
 * ConnectivityManager for the active network every time and returns false when there is none.
 * getReadableFileSize picks the largest binary unit that the size reaches. The caller's suffix
 * array gives the unit names in the order GB, MB, KB, bytes.
 */
package com.pelvabex.sugarsync.single;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvabex.app.android.AndroidApp;

public class FileTransferUtil implements IFileTransferUtil {

    /**
     * Binary units: 1024, 1048576 and 1073741824 bytes.
     */
    private final static  long ONE_KB = 1024;
    private final static  long ONE_MB = ONE_KB * ONE_KB;
    private final static  long ONE_GB = ONE_KB * ONE_MB;

    /**
     * Shared instance used instead of constructing new ones.
     */
    final static FileTransferUtil single = new FileTransferUtil();

    @Override
    public boolean dataNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AndroidApp.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curInfo = cm.getActiveNetworkInfo();
        // True whenever any active network is reported; its connected state is not checked.
        return curInfo != null;
    }

    @Override
    public boolean onRoam() {
        ConnectivityManager cm = (ConnectivityManager) AndroidApp.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curInfo = cm.getActiveNetworkInfo();
        if (curInfo != null) {
            return curInfo.isRoaming();
        }
        return false;
    }

    @Override
    public boolean onWIFI() {
        ConnectivityManager cm = (ConnectivityManager) AndroidApp.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo curInfo = cm.getActiveNetworkInfo();
        if (curInfo != null) {
            return curInfo.getType() == ConnectivityManager.TYPE_WIFI;
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String getReadableFileSize(long size, String[] sizeNameSuffixes) {
        boolean roundTo2;
        double resultVal;
        String resultSizeName;
        // The suffix array needs four entries, largest unit first. For example, 1536 bytes falls
        // through to the KB branch: 1536/1024 = 1.5, which gives "1.50 " + sizeNameSuffixes[2].
        if (size >= ONE_GB) {
            resultVal = ((double) size) / ONE_GB;
            resultSizeName = sizeNameSuffixes[0];
            roundTo2 = true;
        } else
            if (size >= ONE_MB) {
                resultVal = ((double) size) / ONE_MB;
                resultSizeName = sizeNameSuffixes[1];
                roundTo2 = true;
            } else
                if (size >= ONE_KB) {
                    resultVal = ((double) size) / ONE_KB;
                    resultSizeName = sizeNameSuffixes[2];
                    roundTo2 = true;
                } else {
                    resultVal = size;
                    roundTo2 = false;
                    resultSizeName = sizeNameSuffixes[3];
                }

        if (roundTo2) {
            // Rounds to two decimals before formatting. String.format then uses the default
            // locale, so the decimal separator can be a comma.
            resultVal = Math.round(resultVal * 100) / (double) 100;
            return String.format("%.2f %s", resultVal, resultSizeName);
        } else {
            // Sizes below 1024 print as whole numbers; 512 gives "512 " + sizeNameSuffixes[3].
            return ((int) resultVal) + " " + resultSizeName;
        }
    }
}
