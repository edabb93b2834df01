package com.pelvabex.sugarsync.view;

import android.content.Intent;
import android.os.Bundle;

public class ActivityResultDispatch extends b.h.a.d_2 {
    private Intent pendingIntent;
    private int requestCode;
    /**
     * One dispatch fragment is kept per manager under a fixed tag. If it already exists, the
     * intent starts at once. Otherwise it is held until P0 runs on the new fragment.
     */
    public static void startForResult(b.h.a.i manager, Intent intent, int requestCode) {
        b.h.a.d_2 cb = manager.c("ActivityResultDispatch");
        if (cb == null) {
            cb = new ActivityResultDispatch();
            ((ActivityResultDispatch) cb).pendingIntent = intent;
            ((ActivityResultDispatch) cb).requestCode = requestCode;
            b.h.a.p transaction = manager.a();
            transaction.d(cb, "ActivityResultDispatch");
            transaction.f();
        } else {
            cb.m2(intent, requestCode);
        }
    }
    @Override
    public void P0(Bundle savedInstanceState) {
        super.P0(savedInstanceState);
        // Cleared after launching so the held intent starts only once. It is set only when the
        // fragment is first created.
        if (pendingIntent != null) {
            m2(pendingIntent, requestCode);
            pendingIntent = null;
        }
    }

    @Override
    public void Q0(int requestCode, int result, Intent data) {
        super.Q0(requestCode, result, data);
        FragmentCallbackController cb = FragmentCallbackController.getOrCreate(n0());
        Bundle results = cb.getPendingResults();
        results.putInt("request_code", requestCode);
        results.putInt("result_code", result);
        results.putParcelable("intent", data);
        // Listeners must compare against this action string exactly as spelled.
        cb.dispatchResult("AcitivtyResultDispatch.Result_Provided");
    }
}
