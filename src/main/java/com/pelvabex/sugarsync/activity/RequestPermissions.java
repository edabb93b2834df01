/*
 * Works out which permissions from the app's own manifest are dangerous and still ungranted, and
 * requests them all in one batch. A fresh onCreate either finishes at once with RESULT_OK or
 * starts the request; the result callback then decides by checking every permission again rather
 * than reading grantResults, so hasAllPermissions and the activity's result always use the same
 * test.
 */
package com.pelvabex.sugarsync.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Asks for the runtime permissions the manifest requests and ends with RESULT_OK when all of them
 * are granted.
 */
public class RequestPermissions extends Activity {

    private static String[] getMissingPermissions(Context context) {
        ArrayList<String> missing = new ArrayList<String>();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Normal and signature permissions are granted at install, so only the
                    // dangerous ones are checked and requested.
                    if (isDangerous(pm, permission)
                        && ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                        missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }
        return missing.toArray(new String[0]);
    }

    private static boolean isDangerous(PackageManager pm, String permission) {
        try {
            PermissionInfo pi = pm.getPermissionInfo(permission, 0);
            // PROTECTION_MASK_BASE drops the flag bits, so a dangerous permission with extra flags
            // still matches.
            return (pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            // a permission unknown on this system is not asked for
            return false;
        }
    }

    public static boolean hasAllPermissions(Context context) {
        return getMissingPermissions(context).length == 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation no request is sent again; the pending request still reports to
        // onRequestPermissionsResult.
        if (savedInstanceState == null) {
            String[] missing = getMissingPermissions(this);
            if (missing.length == 0) {
                setResult(RESULT_OK);
                finish();
            } else
                ActivityCompat.requestPermissions(this, missing, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Because the recheck ignores grantResults, an interrupted request with empty results
        // still ends with RESULT_CANCELED when anything is missing.
        setResult(hasAllPermissions(this) ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
