/*
 * Authenticates a carrier-linked account over mobile data and then enables or disables a partner
 * account with form POSTs. The authenticating GET yields the ise2 id, the offer id and, when the
 * account status is not "0", an existing partner account id. Progress is kept in the integer
 * state. It starts at 0, becomes 2 while authenticating, 1 when mobile data is off, 3 after a
 * successful authentication, and 4 when a run ends still at 2. notifyState writes the state on the
 * calling thread and then posts onStateChanged to every listener on the main thread.
 * startAuthentication starts run on a worker thread and setPolling starts it on a timer thread,
 * while enableAccountAsync and disableAccount act only once state is 3.
 */
package com.pelvabex.sugarsync.cache;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;
import com.pelvabex.sugarsync.NetworkUtil;

import app.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * run is the authentication body; it is started from startAuthentication on a new thread or from
 * the polling timer task on the timer thread.
 */
class OrangeAccountManager implements ActionCallbacks, Runnable {

    /**
     * Callbacks are invoked on the main thread by notifyState; addListener ignores a callback that
     * is already registered.
     */
    private final ArrayList<Callback> listeners;
    /**
     * Non-null only while a polling timer is scheduled; both setPolling and the timer task change
     * it while holding this instance's monitor.
     */
    private Timer pollTimer;

    private final ServiceRegistry service;
    private final NetworkUtil connectivity;

    // Orange account information
    private int state = 0;
    /**
     * Assigned only by a successful authentication in run, and sent as the ise2 form field in both
     * the enable and the disable request.
     */
    private String ise2Id;
    /**
     * Taken from the "option" field of the authentication response; it is sent with enable
     * requests and returned by getOfferId.
     */
    private String offerId;
    /**
     * Non-null means a partner account is linked. It is set from the authentication response when
     * accountStatus is not "0", set by a successful enable and cleared by a successful disable.
     */
    private String partnerAccountId;

    /**
     * Gates startAuthentication and setPolling(true); it starts false.
     */
    private boolean enabled = false;

    /**
     * Creates the connectivity helper from the same registry and logs the SIM operator once; no
     * network request is made here.
     */
    OrangeAccountManager(ServiceRegistry service) {
        this.service = service;
        this.connectivity = new NetworkUtil(service);
        this.listeners = new ArrayList<Callback>();
        checkSimOperator();
    }

    /**
     * Only logs: the operator code is read when the SIM state is READY, otherwise a warning is
     * written, and nothing is stored or sent.
     */
    private void checkSimOperator() {
        TelephonyManager telephonyManager =
            (TelephonyManager)AndroidApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String operator = telephonyManager.getSimOperator();
            service.logger.info("SIM operator = " + operator);
        } else {
            service.logger.warn("Could not check Orange status - sim card is not ready");
        }
    }

    /**
     * Blocking POST on the caller's thread. If the endpoint is not reachable the method returns
     * without logging or changing anything. On a 2xx status the body is read for the log and
     * accountId becomes partnerAccountId. A non-2xx status, a null response or an IOException
     * leaves partnerAccountId unchanged.
     */
    private void enableAccount(String accountId) {

        if (connectivity.isReachable("https://orange-connect.orange.fr/amp/connect/sugarsync/private/enableAccount")) {
            // '+' would be decoded as a space in form data
            String id = accountId.replace("+", "%2B");
            // Example: accountId "+4412" gives
            // "ise2=<ise2Id>&partnerAccountId=%2B4412&offerId=<offerId>"; only '+' is escaped.
            String body = "ise2=" + ise2Id + "&partnerAccountId=" + id + "&offerId=" + offerId;
            HttpResponse response = HttpUtil.postBody("https://orange-connect.orange.fr/amp/connect/sugarsync/private/enableAccount", body, "application/x-www-form-urlencoded");
            if (response != null) {
                try {
                    if (ResponseCodes.isSuccessStatus(response.getStatusLine().getStatusCode())) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        // The whole body is buffered in memory; ByteArrayOutputStream.toString
                        // decodes it with the platform default charset.
                        response.getEntity().writeTo(bo);
                        String data = bo.toString();
                        bo.close();
                        service.logger.info("Obtain response from Orange enable account = " + data);

                        // The unescaped accountId is stored, so a later disable escapes it again
                        // when it builds its own body.
                        partnerAccountId = accountId;

                    } else {
                        // Closing the content stream releases the connection when the body is not
                        // read.
                        response.getEntity().getContent().close();
                        service.logger.error("Obtain error http code from Orange enable account request = " + response.getStatusLine().getStatusCode());
                    }
                } catch (IOException ex) {
                    service.logger.exception("Exception while handle Orange enable account request", ex);
                }
            } else {
                service.logger.error("Fail to get response from Orange enable account request");
            }
        }
    }

    /**
     * The field is written before posting, so getState and the guards in the other methods see the
     * new value at once. Each posted callback reads getState when it runs, which may already hold
     * a later value.
     */
    private void notifyState(final int state) {
        this.state = state;
        AndroidApp.runOnMainThread(new Runnable() {
            public void run() {
                for (Callback callback : listeners) {
                    callback.onStateChanged();
                }
            }
        });
    }

    @Override
    public void addListener(Callback callback) {
        // contains is used so that a callback is notified only once per change.
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    @Override
    public String getPartnerAccountId() {
        return partnerAccountId;
    }

    @Override
    public String getOfferId() {
        return offerId;
    }

    @Override
    public void disableAccount(String accountId) {

        if (state == 3 && partnerAccountId != null && connectivity.isReachable("https://orange-connect.orange.fr/amp/connect/sugarsync/private/disableAccount")) {
            String id = partnerAccountId.replace("+", "%2B");
            String body = "ise2=" + ise2Id + "&partnerAccountId=" + id;
            HttpResponse response = HttpUtil.postBody("https://orange-connect.orange.fr/amp/connect/sugarsync/private/disableAccount", body, "application/x-www-form-urlencoded");
            if (response != null) {
                try {
                    if (ResponseCodes.isSuccessStatus(response.getStatusLine().getStatusCode())) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        response.getEntity().writeTo(bo);
                        String data = bo.toString();
                        bo.close();
                        service.logger.info("Obtain response from Orange disable account = " + data);

                        partnerAccountId = null;

                    } else {
                        response.getEntity().getContent().close();
                        service.logger.error("Obtain error http code from Orange disable account request = " + response.getStatusLine().getStatusCode());
                    }
                } catch (IOException ex) {
                    service.logger.exception("Exception while handle Orange disable account request", ex);
                }
            } else {
                service.logger.error("Fail to get response from Orange disable account request");
            }

            // partnerAccountId was non-null on entry, so null here means the disable succeeded. A
            // failed disable keeps the old id and skips the enable.
            if (partnerAccountId == null) {
                enableAccount(accountId);
            }
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void removeListener(Callback callback) {
        listeners.remove(callback);
    }

    @Override
    public synchronized void setPolling(boolean poll) {

        if (enabled && poll) {

            pollTimer = new Timer();

            // Waits for mobile data to come up, then authenticates once
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The task acts only after run has stopped at state 1 because mobile data was
                    // off, and only once mobile data is on again. Example: run sees no data and
                    // sets 1; data returns; within about a second the next tick cancels the timer,
                    // sets 2 and authenticates on the timer thread.
                    if (connectivity.isMobileDataEnabled() && state == 1) {
                        // Locks the outer instance, the same monitor as setPolling, so the cancel
                        // and the null assignment do not interleave with a setPolling call.
                        synchronized (OrangeAccountManager.this) {
                            if (pollTimer != null) {
                                pollTimer.cancel();
                                pollTimer = null;
                            }
                        }
                        // State 2 is set before run so that run's final check turns a failed
                        // attempt into 4. Cancelling from inside the task still lets this
                        // execution finish.
                        notifyState(2);
                        OrangeAccountManager.this.run();
                    }
                }
            };

            // Each tick comes 1000 ms after the previous one, starting 1000 ms after scheduling.
            pollTimer.scheduleAtFixedRate(task, 1000L, 1000L);

        } else if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    public void startAuthentication() {

        // Only a fresh manager at state 0 starts a run. Setting 2 before the thread starts makes a
        // second call a no-op, and states 1 and 4 are not restarted here.
        if (enabled && state == 0) {
            notifyState(2);
            new Thread(this).start();
        }
    }

    @Override
    public void enableAccountAsync(final String accountId) {

        // Allowed only after authentication and while no partner account is linked; the request
        // runs on its own thread and the method returns at once.
        if (state == 3 && partnerAccountId == null) {

            Thread trd = new Thread() {
                public void run() {
                    enableAccount(accountId);
                }
            };
            trd.start();
        }
    }

    @Override
    public void run() {

        // Returns before the final check, so the state stays 1 rather than 4, which is the state
        // the polling task waits for.
        if (!connectivity.isMobileDataEnabled()) {
            service.logger.debug("Mobile data connection is disabled");
            notifyState(1);
            return;
        }

        // The return value of pingHost is not used; reachability is decided by the isReachable
        // call that follows.
        connectivity.pingHost("http://orange-connect.orange.fr/amp/connect/sugarsync/public/orangeAuth");

        if (connectivity.isReachable("http://orange-connect.orange.fr/amp/connect/sugarsync/public/orangeAuth")) {

            // A new client is made for each run and closed at the end whatever the outcome.
            CloseableHttpClient client = HttpUtil.createHttpClient();
            HttpGet method = new HttpGet("http://orange-connect.orange.fr/amp/connect/sugarsync/public/orangeAuth");
            method.addHeader(new BasicHeader("Accept", "application/json"));

            HttpResponse response = null;
            HttpUtil.setTimeouts(method);

            try {
                // A protocol or I/O failure leaves response null, and that path logs "Fail to get
                // response".
                response = client.execute(method);
            } catch (ClientProtocolException e) {
                Logger.getInstance().exception("HTTPUtil exception", e);
            } catch (IOException e) {
                Logger.getInstance().exception("HTTPUtil exception", e);
            }

            if (response != null) {
                try {
                    if (ResponseCodes.isSuccessStatus(response.getStatusLine().getStatusCode())) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        response.getEntity().writeTo(bo);
                        String data = bo.toString();
                        bo.close();
                        service.logger.info("Obtain response from Orange Auth = " + data);

                        // The expected body has the form
                        // {"status":{"code":200},"userInfos":{"ise2":…,"accountStatus":…,"option":…,"partnerAccountId":…}}.
                        // A missing key throws a JSONException, which is caught below, and the
                        // state then ends at 4.
                        JSONObject jsonObj = new JSONObject(data);
                        JSONObject status = jsonObj.getJSONObject("status");
                        // The code inside the body is checked separately from the HTTP status: a
                        // 2xx reply whose body holds any other code counts as a failure.
                        if (status.getInt("code") == 200) {
                            JSONObject userInfos = jsonObj.getJSONObject("userInfos");
                            ise2Id = userInfos.getString("ise2");
                            String accountStatus = userInfos.getString("accountStatus");
                            offerId = userInfos.getString("option");
                            // With accountStatus "0", partnerAccountId keeps its value, which is
                            // null on a first run, so enableAccountAsync is allowed later;
                            // otherwise the id must be present in the response.
                            if (!accountStatus.equals("0")) {
                                partnerAccountId = userInfos.getString("partnerAccountId");
                            }
                            // The fields are assigned before the state changes, so listeners that
                            // read the getters see the new values.
                            notifyState(3);

                        } else {
                            service.logger.error("Invalid response code from Orange Auth request = " + status.getInt("code"));
                        }
                    } else {
                        // A non-2xx status closes the stream without logging, and the run ends at
                        // 4.
                        response.getEntity().getContent().close();
                    }
                } catch (IOException ex) {
                    service.logger.exception("Exception while handle Orange Auth request", ex);
                } catch (JSONException ex) {
                    service.logger.exception("Exception while handle Orange Auth request", ex);
                }
            } else {
                service.logger.error("Fail to get response from Orange Auth request");
            }

            try {
                client.close();
            } catch (IOException ex) {
                // ignore
            }
        }

        // Any path that did not reach 3 ends here at 4: an unreachable endpoint, a null response,
        // a bad status or code, or a parse error.
        if (state == 2) {
            notifyState(4);
        }
    }
}
