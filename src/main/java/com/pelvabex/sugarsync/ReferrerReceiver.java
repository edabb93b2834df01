/*
 * Handles the Play Store install-referrer broadcast. It looks for a transaction id in the referrer
 * string, saves it under the "TapItTransactionId" setting, and then sends the stop-service intent.
 * Nothing happens for other actions or for a null referrer.
 */
package com.pelvabex.sugarsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.log.Logger;

public class ReferrerReceiver extends BroadcastReceiver {
    /**
     * The three prefixes are tried in this order: "=" encoded twice (%253D), then encoded once
     * (%3D), then plain.
     */
    public static final String TAP_IT_REF_BEGIN1 = "transaction_id%253D";
    public static final String TAP_IT_REF_BEGIN2 = "transaction_id%3D";
    public static final String TAP_IT_REF_BEGIN3 = "transaction_id=";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            if (referrer != null) {
                Logger.getInstance().info("Receive INSTALL_REFERRER intent, Referrer is: " + referrer);
                // beginTransaction always holds the length of whichever prefix matched, so the
                // substring starts just after it.
                int beginTransaction = TAP_IT_REF_BEGIN1.length();
                int index1 = referrer.indexOf(TAP_IT_REF_BEGIN1);
                if (index1 == -1) {
                    beginTransaction = TAP_IT_REF_BEGIN2.length();
                    index1 = referrer.indexOf(TAP_IT_REF_BEGIN2);
                }
                if (index1 == -1) {
                    beginTransaction = TAP_IT_REF_BEGIN3.length();
                    index1 = referrer.indexOf(TAP_IT_REF_BEGIN3);
                }
                if (index1 != -1) {
                    // Example: in "utm_source=x&transaction_id%3Dabc123&foo=1", the first prefix
                    // is missing and the second is found at 13. Its length is 17, so this gives
                    // "abc123&foo=1", and the '&' cut below leaves "abc123". The id is stored
                    // without URL decoding.
                    String transactionId = referrer.substring(index1 + beginTransaction);
                    // If there is no '&', the id runs to the end of the referrer.
                    int index2 = transactionId.indexOf('&');
                    if (index2 != -1) {
                        transactionId = transactionId.substring(0, index2);
                    }
                    Logger.getInstance().info("Found TapIt transactionId = " + transactionId);
                    DBManager.getInstance().setSetting("TapItTransactionId", transactionId);
                }

                // This runs for every non-null referrer, whether or not an id was found.
                Context context2 = AndroidApp.getApplicationContext();
                if (context2 != null) {
                    Intent serviceIntent = new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_STOP_SERVICE");
                    context2.startService(serviceIntent);
                }
            }
        }

    }
}
