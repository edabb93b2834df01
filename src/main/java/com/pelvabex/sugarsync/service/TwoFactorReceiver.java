/*
 * Runs one two-factor approval request against the server and reports its progress to a listener
 * that may attach at any time. All work is driven by integer codes posted back to onEvent: 0
 * starts the request, 1 polls the status every 3 seconds, and 2, 3 and 4 record accept, deny or
 * failure on the main thread. Code 5 dismisses, 6 finalizes an accepted request and 7 marks a
 * timeout. Local broadcasts about automatic verification update the message or trigger an early
 * poll. stop unregisters the receiver and turns every code still posted into a no-op.
 */
package com.pelvabex.sugarsync.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.app.android.sync.MobileDevice;
import com.pelvabex.sugarsync.R;

import app.log.Logger;
import app.base.util.Listener;
import com.pelvabex.util.AppData;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Drives a two factor authentication request and reports its state to a listener
 */
public final class TwoFactorReceiver extends BroadcastReceiver implements Listener<Integer> {

    // Interface defines how state is shown
    public interface TwoFactorListener {
        /**
         * Receives the full state on every change: the status code, whether 30 seconds passed
         * while pending, whether automatic verification started, and the message text. The message
         * stays null until a state or auto message is set.
         */
        void onStateChanged(int newState, boolean timedOut, boolean autoFlag, String messageText);
        /**
         * Called once the delay after a final state has passed, or at once by setListener if that
         * dismissal already happened.
         */
        void onDismiss();
    }

    // Logger for this class
    private final Logger log;

    // Whether the pending timeout and the delayed dismissal are used
    private final boolean useTimeout;

    // Current state 0 pending, 1 accepted, 2 denied, 3 failed
    private int status = 0;

    // Text message that describes current state
    private String message;

    // State was triggered by auto verification
    private boolean autoVerify;

    // Waiting time elapsed while the request was still pending
    private boolean timedOut;

    // Primary key of this request
    private String uniqueId;

    // Secondary key to authorize requests
    private String token;

    // User name sent as identity
    private String identity;

    // If set to true stop is called and no more operation is allowed
    private boolean stopped;

    // Dismissal has been scheduled
    private boolean notified;

    // Listener for state changes
    private TwoFactorListener listener;

    // Dismissal was requested
    private boolean finishRequested;

    // Starts the request and registers for auto verification broadcasts
    public TwoFactorReceiver(boolean showTimeout) {
        useTimeout = showTimeout;
        log = Logger.getInstance();

        // Start authentication
        AndroidApp.postCallbackOnWorkThread(this, 0);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(AndroidApp.getContext());
        // Both actions are registered on the same receiver object, and the single unregister in
        // stop removes both.
        manager.registerReceiver(this, new IntentFilter("com.pelvabex.sugarsync.2fa_verify_started"));
        manager.registerReceiver(this, new IntentFilter("com.pelvabex.sugarsync.2fa_verify_finished"));
    }

    // Polls the server for the request status
    private void checkStatus(boolean repeat) {
        // A stopped request makes no more server calls, even if a poll was already queued.
        if (stopped) {
            return;
        }

        JSONObject request = new JSONObject();
        try {
            String serverTime = ResponseCodes.currentServerTime(repeat);
            // Each poll carries the current server time, encrypted with the shared AES key, plus
            // the token received from authenticate.
            request.put("code", encrypt(serverTime));
            request.put("token", token);
            request.put("identity", identity);
            String serverResponse = HttpUtil.postJsonForError(14, request.toString());
            if (serverResponse.startsWith("error.")) {
                // 'error.expired' on a first attempt retries once with repeat set to true. Any
                // other error, or a second expiry, fails with code 4.
                if (repeat || !"error.expired".equals(serverResponse)) {
                    AndroidApp.runCallbackOnMainThread(this, 4);
                } else {
                    checkStatus(true);
                }
            } else {
                JSONObject response = new JSONObject(serverResponse);
                String status = response.getString("status");
                switch (status) {
                    case "pending":
                        // Still pending, so poll again in 3 seconds through code 1.
                        AndroidApp.postCallbackDelayedOnWorkThread(this, 1, 3000L);
                        break;

                    case "allow":
                        AndroidApp.runCallbackOnMainThread(this, 2);
                        // Acceptance is recorded on the main thread, then finalizeAuth runs for
                        // this request on the work thread.
                        AndroidApp.postCallbackOnWorkThread(this, 6);
                        break;

                    case "deny":
                        AndroidApp.runCallbackOnMainThread(this, 3);
                        break;

                    default:
                        log.warn("status2fa returns unknown status:" + status);
                        AndroidApp.runCallbackOnMainThread(this, 4);
                        break;
                }
            }
        } catch (Exception exc) {
            log.fatal("status2fa handling exception:", exc);
            AndroidApp.runCallbackOnMainThread(this, 4);
        }
    }

    /**
     * Encrypts with AES in ECB mode with PKCS5 padding over the default-charset bytes of data, and
     * returns Base64 without line breaks. Any crypto failure propagates to the caller's catch.
     */
    private static String encrypt(String data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKey key = ResponseCodes.buildAesKey();
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encodedBytes = cipher.doFinal(data.getBytes());
        return Base64.encodeToString(encodedBytes, Base64.NO_WRAP);
    }


    // Requests authentication from the server
    private void authenticate(String from, boolean repeat) {
        JSONObject request = new JSONObject();
        try {
            String serverTime = ResponseCodes.currentServerTime(repeat);
            request.put("code", encrypt(serverTime));
            // Binds this request's random id to the same server time, joined with '|'.
            request.put("unique_2fa_id", encrypt(uniqueId + "|" + serverTime));
            request.put("identity", identity);
            // Joins the localized initiator label and the random id from startAuth with '|'.
            request.put("from", AndroidApp.getResourceString(R.string.Notification_initiator) + "|" + from);
            String serverResponse = HttpUtil.postJsonForError(13, request.toString());
            if (serverResponse.startsWith("error.")) {
                if (repeat || !"error.expired".equals(serverResponse)) {
                    log.warn("Fail to obtain response from authenticate2fa");
                    AndroidApp.runCallbackOnMainThread(this, 4);
                } else {
                    authenticate(from, true);
                }
            } else {
                JSONObject response = new JSONObject(serverResponse);
                // Every later checkStatus call needs this token. Polling starts 3 seconds later.
                token = response.getString("token");
                AndroidApp.postCallbackDelayedOnWorkThread(this, 1, 3000L);
            }
        } catch (Exception exc) {
            log.fatal("Authenticate2fa handling exception:", exc);
            AndroidApp.runCallbackOnMainThread(this, 4);
        }
    }

    /**
     * Reports to the server that request id was accepted on this device, sending the device id
     * along. It is static so it can run without an instance. fetchJson(9) must return non-null for
     * the call to go ahead, but its contents are not read. A successful reply is not inspected,
     * and failures are only logged.
     */
    public static void finalizeAuth(String id, boolean repeat) {
        Logger log = Logger.getInstance();
        String identity = AppData.getInstance().getString("username");
        JSONObject serverCode = HttpUtil.fetchJson(9);
        if (serverCode != null) {
            JSONObject request = new JSONObject();
            try {
                String serverTime = ResponseCodes.currentServerTime(repeat);
                request.put("code", encrypt(serverTime));
                request.put("unique_2fa_id", encrypt(id + "|" + serverTime));
                request.put("comp_id", MobileDevice.getDeviceId());
                request.put("identity", identity);
                String serverResponse = HttpUtil.postJsonForError(15, request.toString());
                if (serverResponse.startsWith("error.")) {
                    if (repeat || !"error.expired".equals(serverResponse)) {
                        log.warn("Finalize: Fail to obtain response from finalize2fa");
                    } else {
                        // Retries once on an expired code, as authenticate and checkStatus do.
                        finalizeAuth(id, true);
                    }
                }
            } catch (Exception exc) {
                log.fatal("Finalize2fa handling exception:", exc);
            }
        } else {
            log.warn("Finalize2fa: Fail to obtain code from the server");
        }
    }

    // Starts a new authentication request
    private void startAuth() {
        identity = AppData.getInstance().getString("username");

        // Random id sent as the origin of the request
        String from = UUID.randomUUID().toString();
        // The initiator id is published to TwoFactorManager here and cleared again in stop.
        TwoFactorManager.setInitiatorId(from);

        // Mark as timed out if still pending after 30 seconds
        if (useTimeout) {
            AndroidApp.postCallbackDelayedOnMainThread(this, 7, 30000L);
        }

        // Set before authenticate runs, so the accept path and finalizeAuth use the same id that
        // was sent.
        uniqueId = UUID.randomUUID().toString();
        authenticate(from, false);
    }

    // Notify connected listener
    private void notifyListener() {
        if (listener != null) {
            listener.onStateChanged(status, timedOut, autoVerify, message);

            // Schedule dismissal once a final state is reached
            if (status != 0 && !notified) {
                // notified ensures dismissal is posted only once, though later changes or
                // setListener calls notify again. With the timeout enabled it waits 2 seconds;
                // otherwise it is posted without delay.
                notified = true;
                AndroidApp.postCallbackDelayedOnMainThread(this, 5, useTimeout ? 2000L : 0L);
            }
        }
    }

    // Clean resources and stop processing
    public void stop() {
        // Posted callbacks are not removed; the stopped flag makes onEvent and checkStatus ignore
        // them.
        TwoFactorManager.setInitiatorId(null);
        LocalBroadcastManager.getInstance(AndroidApp.getContext()).unregisterReceiver(this);
        stopped = true;
    }

    // Current state is allowed
    public boolean isAllowed() {
        return status == 1;
    }

    // Handles posted callback codes
    @Override
    public void onEvent(Integer code) {
        if (stopped) {
            return;
        }

        switch (code) {
            case 0:
                startAuth();
                break;

            case 1:
                // Without a listener the server is not asked, but a pending request keeps
                // re-posting code 1 every 3 seconds. Polling therefore resumes once setListener
                // supplies a listener.
                if (listener != null) {
                    checkStatus(false);
                } else if (status == 0) {
                    AndroidApp.postCallbackDelayedOnWorkThread(this, 1, 3000L);
                }
                break;

            case 2:
                status = 1;
                message = AndroidApp.getResourceString(R.string.twofa_auth_messageAccept);

                // Remember the accepted request id
                AppData.getInstance().setString("unique_2fa_id", uniqueId);
                notifyListener();
                break;

            case 3:
                status = 2;
                message = AndroidApp.getResourceString(R.string.twofa_auth_messageDeny);
                notifyListener();
                break;

            case 4:
                status = 3;
                message = AndroidApp.getResourceString(R.string.twofa_auth_messageError);
                notifyListener();
                break;

            case 5:
                // Recorded before the callback, so a listener set later through setListener is
                // dismissed at once.
                finishRequested = true;
                TwoFactorListener current = listener;
                if (current != null) {
                    current.onDismiss();
                }
                break;

            case 6:
                finalizeAuth(uniqueId, false);
                break;

            case 7:
                // Once a final state is reached, the timeout is ignored.
                if (status == 0) {
                    timedOut = true;
                    notifyListener();
                }
                break;
        }
    }

    // Sets the listener and brings it up to date
    public void setListener(TwoFactorListener value) {
        listener = value;
        if (listener != null) {
            // A late listener gets either the dismissal it missed or the current state. The state
            // call also schedules dismissal if a final state was reached before the listener
            // attached.
            if (finishRequested) {
                listener.onDismiss();
            } else {
                notifyListener();
            }
        }
    }

    // Receives auto verification broadcasts
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if ("com.pelvabex.sugarsync.2fa_verify_started".equals(intent.getAction())) {
            // Only the message and the auto flag change here; status stays as it was until the
            // next poll.
            autoVerify = true;
            message = AndroidApp.getResourceString(R.string.twofa_auth_messageAuto);
            notifyListener();
        } else if ("com.pelvabex.sugarsync.2fa_verify_finished".equals(intent.getAction())) {
            // Polls at once instead of waiting for the next 3-second cycle.
            AndroidApp.postCallbackOnWorkThread(this, 1);
        }
    }
}
