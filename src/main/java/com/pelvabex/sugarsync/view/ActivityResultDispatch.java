/*
 * Launches an activity for a result through a headless fragment kept under the tag
 * "ActivityResultDispatch", then forwards the request code, result code and returned intent to
 * FragmentCallbackController under the action "AcitivtyResultDispatch.Result_Provided". A newly
 * added fragment holds the intent until onActivityCreated, because commit only schedules the add.
 * A fragment that already exists launches the intent right away.
 */
package com.pelvabex.sugarsync.view;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

public class ActivityResultDispatch extends Fragment {
    private Intent pendingIntent;
    private int requestCode;
    /**
     * One dispatch fragment is kept per manager under a fixed tag. If it already exists, the
     * intent starts at once. Otherwise it is held until onActivityCreated runs on the new fragment.
     */
    public static void startForResult(FragmentManager manager, Intent intent, int requestCode) {
        Fragment cb = manager.findFragmentByTag("ActivityResultDispatch");
        if (cb == null) {
            cb = new ActivityResultDispatch();
            ((ActivityResultDispatch) cb).pendingIntent = intent;
            ((ActivityResultDispatch) cb).requestCode = requestCode;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(cb, "ActivityResultDispatch");
            transaction.commit();
        } else {
            cb.startActivityForResult(intent, requestCode);
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pendingIntent != null) {
            startActivityForResult(pendingIntent, requestCode);
            // Clearing the intent keeps a later onActivityCreated call on this same instance from
            // launching the activity a second time.
            pendingIntent = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        FragmentCallbackController cb = FragmentCallbackController.getOrCreate(getFragmentManager());
        // Receivers read these values back under the keys "request_code", "result_code" and
        // "intent" once the action is dispatched.
        Bundle results = cb.getPendingResults();
        results.putInt("request_code", requestCode);
        results.putInt("result_code", result);
        results.putParcelable("intent", data);
        cb.dispatchResult("AcitivtyResultDispatch.Result_Provided");
    }
}
