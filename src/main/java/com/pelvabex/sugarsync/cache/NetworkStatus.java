/*
 * Formats byte counts with 1024-based units and answers connectivity questions from the platform
 * ConnectivityManager. formatSize picks a unit index from 0 to 4 into the caller's units array, so
 * terabyte-sized input needs five entries. Each network check asks for the active network afresh,
 * and no active network means false. A shared instance is kept in INSTANCE.
 */
package com.pelvabex.sugarsync.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvabex.app.android.AndroidApp;

public class NetworkStatus implements StatusProvider {
    static final NetworkStatus INSTANCE = new NetworkStatus();

    @SuppressLint("DefaultLocale")
    @Override
    public String formatSize(long diff, String[] units) {
        final double kb = 1024d;
        final double mb = kb * kb;
        final double gb = mb * kb;
        final double tb = gb * kb;

        int unit;
        double dvalue;
        boolean hasFraction = false;
        // Values below 1024 keep unit 0 and are printed as a plain integer without rounding.
        if (diff < kb) {
            unit = 0;
            dvalue = diff;
        } else {
            hasFraction = true;
            if (diff < mb) {
                dvalue = diff / kb;
                unit = 1;
            } else if (diff < gb) {
                dvalue = diff / mb;
                unit = 2;
            } else if (diff < tb) {
                dvalue = diff / gb;
                unit = 3;
            } else {
                dvalue = diff / tb;
                unit = 4;
            }
        }
        if (hasFraction) {
            // Rounds to two decimals, then drops the fraction when it is zero: 2048 gives 2.0,
            // which equals its long value, so "2 " plus units[1]; 1536 gives 1.5 and prints as
            // "1.50 " plus units[1].
            dvalue = Math.round(dvalue * 100) / 100d;
            long lvalue = (long) dvalue;
            if (lvalue == dvalue) {
                return String.format("%d %s", lvalue, units[unit]);
            }
            // Uses the default locale, so the decimal separator follows the device settings.
            return String.format("%.2f %s", dvalue, units[unit]);
        }
        return (int) dvalue + " " + units[unit];
    }

    @Override
    public boolean isOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) AndroidApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();

        // Only a Wi-Fi type of active network counts; other transports return false even when
        // connected.
        return active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) AndroidApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null;

    }

    @Override
    public boolean isRoaming() {
        ConnectivityManager cm = (ConnectivityManager) AndroidApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        return active != null && active.isRoaming();
    }
}
