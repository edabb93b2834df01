/*
 * Runs the account signup screen. It checks the form fields and, on the signup button, starts a
 * SignupTask worker thread. For each attempt the worker fetches a suggested nickname, then sends
 * either a SOAP createAccount request (partner mode, sync state 3) or a form POST to the web
 * server's /signup. It maps the reply to a message dialog, and a nickname-taken reply is retried.
 * The task is kept across recreation through onRetainCustomNonConfigurationInstance: onPause
 * detaches the activity and onResume reattaches it, and the worker blocks in awaitActivity while
 * it is detached. A success dialog carries id 333, and its positive button makes onDialogResult
 * return the email and password to the caller.
 */
package com.pelvabex.sugarsync.activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;


import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.app.android.media.PasswordHasher;
import com.pelvabex.app.android.media.ResponseCodes;
import com.pelvabex.app.android.http.HttpUtil;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import com.pelvabex.app.NetworkConfig;
import app.storage.uri.NameValidator;
import app.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.view.FragmentCallbackController;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//User Management Signup
public class Signup extends BaseActivity implements
		Refreshable,
                FragmentCallbackController.FragmentCallback, TextWatcher {

    /**
     * Dialog shown to user while waiting for signup response
     */
    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * The task notified when the dialog is cancelled. It is set by showDialog when the
         * fragment is created, or by SignupTask.setActivity when a recreated activity finds the
         * fragment again by tag.
         */
        private SignupTask owner;

        /**
         * Reachable only once the delayed runnable below has made the dialog cancelable. It
         * forwards to the task, which flags cancellation and aborts any request in flight.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            owner.cancel();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The dialog starts non-cancelable. The runnable scheduled below turns on back-button
            // and outside-touch cancelling after 5000 ms, but only if the dialog is still showing.
            // A dialog rebuilt from saved state skips the scheduling, so it keeps the
            // non-cancelable settings.
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(
                    AndroidApp.getString(R.string.Signup_signup_progress));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setOnCancelListener(this);
            if (savedInstanceState == null) {
                AndroidApp.postDelayedOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(true);
                        }
                    }
                }, 5000);
            }
            return progressDialog;
        }

        public void setOwner(SignupTask ownerTask) {
            this.owner = ownerTask;
        }

        /**
         * Adds the fragment through a transaction under the tag that SignupTask.setActivity looks
         * up after recreation. Because commit is asynchronous, the dialog appears on a later
         * main-thread pass, so callers must be on the main thread.
         */
        public static ProgressDialogFragment createAndShow(
                final FragmentManager manager) {
            final ProgressDialogFragment dialog = new ProgressDialogFragment();
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(dialog, "ProgressDialogSignupFragment");
            transaction.commit();
            return dialog;
        }

    }

    /**
     * Thread class handling signup requests
     */
    private static class SignupTask extends Thread {
        /**
         * Copied from partnerMode by startSignup before start. It selects the SOAP request over
         * the form POST, and after a SOAP success it triggers cancelAccount.
         */
        boolean createAccount;
        /**
         * Set only by cancel(), and never reset. The run loop checks it after the nickname fetch
         * and after each request to stop attempting.
         */
        private boolean cancelled;
        /**
         * The request in flight, guarded by this task's monitor so that cancel() can abort it. It
         * is cleared between attempts.
         */
        private HttpUtil.Control request;
        private ProgressDialogFragment dialog;
        /**
         * Null while the activity is paused. Every UI access in run goes through awaitActivity so
         * the worker waits for a live screen.
         */
        private Signup activity;

        /**
         * Blocks the worker with wait() until setActivity supplies a non-null activity and calls
         * notify(). It waits once, and on interrupt it logs and returns the current field, which
         * may still be null.
         */
        private synchronized Signup awaitActivity() {
            if (activity != null) {
                return activity;
            }
            try {
                this.wait();
            } catch (final InterruptedException e) {
                Logger.getInstance().error("Fail to wait activity for signup", e);
            }
            return activity;
        }

        /**
         * Makes sure an activity is attached, then posts the dismissal to the main thread, where
         * fragment operations must run. The dialog field is read when the runnable executes, so a
         * fragment reattached by setActivity in the meantime is the one dismissed.
         */
        private synchronized void dismissDialog() {
            if (activity == null) {
                awaitActivity();
            }
            AndroidApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * Must run on the main thread; it is called from start and from a runOnMainThread runnable
         * in run. It replaces the dialog field with a new fragment and registers this task as its
         * owner.
         */
        private void showDialog() {
            dialog = ProgressDialogFragment.createAndShow(awaitActivity().getSupportFragmentManager());
            dialog.setOwner(this);
        }

        /**
         * Synchronized with the block in run that publishes the request. Either cancel sees the
         * request and aborts it, or run sees the flag after execute returns and leaves the loop.
         */
        public synchronized void cancel() {
            cancelled = true;
            if (request != null) {
                request.cancel();
            }
        }

        /**
         * Called with this from startSignup and onResume, and with null from onPause. On reattach
         * it disables the button again, because a recreated activity starts with it enabled. It
         * also adopts the surviving progress fragment so that dismissDialog and cancel reach the
         * visible dialog. The notify() wakes a worker blocked in awaitActivity.
         */
        public synchronized void setActivity(final Signup activity) {
            this.activity = activity;
            if (activity != null) {

                activity.signupButton.setEnabled(false);
                activity.signupButton.setBackgroundResource(R.drawable.button_green_disabled);

                final ProgressDialogFragment f = (ProgressDialogFragment)
                        activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogSignupFragment");
                dialog = f;
                if (f != null) {
                    f.setOwner(this);
                }
                this.notify();
            }
        }

        /**
         * Each pass fetches a nickname, builds and executes a request, dismisses the dialog and
         * hands the reply to handleSignupResponse. A true result (nickname taken, retry under 5)
         * shows the dialog again and loops. The retry values passed are 0, 1, 2, 3 and 4, which
         * retry, and 5, which gives up, so at most six requests are sent.
         */
        @Override
        public void run() {
            int retry = 0;
            while (true) {
                awaitActivity().fetchSuggestedNickname();
                if (cancelled) {
                    break;
                }
                HttpUtil.Control ctr;
                // Publishing the request under the task's lock lets cancel() abort it while
                // execute blocks on the network.
                synchronized (this) {
                    if (createAccount) {
                        ctr = awaitActivity().new SignupRequest(true);
                    } else {
                        ctr = awaitActivity().buildSignupParams();
                    }
                    request = ctr;
                }
                // Blocks this worker thread on the network round trip. A null result means failure
                // or cancellation.
                final String message = ctr.execute();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs before the cancel check, so the progress dialog is hidden even when the
                // loop stops because of cancellation.
                dismissDialog();
                if (cancelled) {
                    break;
                }
                synchronized (this) {
                    request = null;
                }
                // Only the SOAP path ever produces the literal "success" and follows it with the
                // account switch in cancelAccount. handleSignupResponse then shows the success
                // dialog.
                if (createAccount && "success".equals(message)) {
                    awaitActivity().cancelAccount();
                }
                if (!awaitActivity().handleSignupResponse(message, retry++)) {
                    break;
                }
                // dismissDialog hid the progress dialog, so a retry shows a fresh one on the main
                // thread before the next pass.
                AndroidApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showDialog();
                    }
                });
            }
            // Waits for an attached activity so the reset targets a live screen. Clearing
            // signupTask lets the next button press create a new task.
            awaitActivity();
            AndroidApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    activity.signupTask = null;
                    activity.signupButton.setEnabled(true);
                    activity.signupButton.setBackgroundResource(R.drawable.button_green);
                }
            });
        }

        /**
         * Must be called on the main thread with an activity already set; startSignup calls
         * setActivity first. It disables the button, shows the progress dialog and hides the
         * keyboard, then launches the worker.
         */
        @Override
        public synchronized void start() {
            activity.signupButton.setEnabled(false);
            activity.signupButton.setBackgroundResource(R.drawable.button_green_disabled);

            showDialog();
            activity.getWindow().setSoftInputMode
                    (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            super.start();
        }

    }

    /**
     * Request to create/cancel an account
     */
    private class SignupRequest extends HttpUtil.AbstractControl {
        /**
         * Used only by cancel requests. cancelAccount fills it with the stored partner account id,
         * not with the form's email.
         */
        private String email;
        private boolean createAccount;

        SignupRequest(boolean createAccount) {
            this.createAccount = createAccount;
        }

        /**
         * Walks pull-parser events, nesting flags for Fault, Code, Subcode and Value. Namespace
         * processing is off, so tags are matched by their literal "S:" prefix. Text inside Value
         * becomes the result with a leading "S:" removed, and the last such text wins. For
         * example, the value "S:EmailAddressExists" becomes "EmailAddressExists", which maps to
         * signup.error.email_already_exists. Unknown codes are logged and returned as null, which
         * handleSignupResponse shows as the unknown error.
         */
        private String parseFault(final InputStream es) throws IOException {
            final String SOAP_FAULT_TAG = "S:Fault";
            final String SOAP_VALUE_TAG = "S:Value";
            final String SOAP_SUBCODE_TAG = "S:Subcode";
            final String SOAP_CODE_TAG = "S:Code";
            String result = null;
            boolean inCode = false;
            boolean inFault = false;
            boolean inValue = false;
            boolean inSubCode = false;
            final XmlPullParser parser = Xml.newPullParser();
            try {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(es, null);
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    int eventType = parser.getEventType();
                    if (eventType == XmlPullParser.START_TAG) {
                        final String name = parser.getName();
                        if (name.equals(SOAP_FAULT_TAG)) {
                            inFault = true;
                        } else if (name.equals(SOAP_CODE_TAG) && inFault) {
                            inCode = true;
                        } else if (name.equals(SOAP_SUBCODE_TAG) && inCode) {
                            inSubCode = true;
                        } else if (name.equals(SOAP_VALUE_TAG) & inSubCode) {
                            inValue = true;
                        }
                    } else if (eventType == XmlPullParser.TEXT && inValue) {
                        final String str = parser.getText();
                        if (str.startsWith("S:")) {
                            result = str.substring(2);
                        } else {
                            result = str;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        final String name = parser.getName();
                        if (name.equals(SOAP_FAULT_TAG)) {
                            inFault = false;
                        } else if (name.equals(SOAP_CODE_TAG)) {
                            inCode = false;
                        } else if (name.equals(SOAP_SUBCODE_TAG)) {
                            inSubCode = false;
                        } else if (name.equals(SOAP_VALUE_TAG)) {
                            inValue = false;
                        }
                    }
                    parser.next();
                }
            } catch (final XmlPullParserException e) {
                // A malformed document is logged and whatever value was read before the error is
                // still mapped below.
                Logger.getInstance().error("Fail to parse signup fail response", e);
            }
            if (result != null) {
                switch (result) {
                    case "InvalidEmailAddress":
                        result = "signup.error.email_invalid";
                        break;
                    case "EmailAddressExists":
                        result = "signup.error.email_already_exists";
                        break;
                    default:
                        Logger.getInstance().warn("Unknown signup fail response:" + result);
                        result = null;
                }
            }
            return result;
        }

        /**
         * Decodes an embedded Base64 template and uses the decoded text as a MessageFormat
         * pattern. A create request receives five arguments in order: the escaped email, nickname,
         * plan code, salt and hash. A cancel request receives only the escaped email field.
         */
        @SuppressLint("NewApi")
        private String buildRequestBody() {
            String formatBody;
            if (createAccount) {
                formatBody = "PHNvYXA6RW52ZWxvcGUgeG1sbnM6c29hcD0iaHR0cDovL3d3dy53My5vcmcvMjAwMy8wNS9zb2"
                        + "FwLWVudmVsb3BlIiB4bWxuczpwYXI9Imh0dHBzOi8vcHJvdmlzaW9uaW5nLnN1Z2Fyc3luYy5j"
                        + "b20vcGFydG5lcnMvIj4KICAgIDxzb2FwOkhlYWRlcj4KICAgICAgICA8cGFyOnJlcXVlc3RIZW"
                        + "FkZXI+CiAgICAgICAgICAgIDxwYXJ0bmVyQ29kZT5PcmFuZ2UtTGVDbG91ZDwvcGFydG5lckNv"
                        + "ZGU+CiAgICAgICAgICAgIDxwYXJ0bmVyU2VjcmV0PlFhWldzVGszTWpNeFpESTVYNEl3VWpnYl"
                        + "o4QmxNamcwUlR1YlpXSzFOdDY8L3BhcnRuZXJTZWNyZXQ+CiAgICAgICAgPC9wYXI6cmVxdWVz"
                        + "dEhlYWRlcj4KICAgIDwvc29hcDpIZWFkZXI+CiAgICA8c29hcDpCb2R5PgogICAgICAgIDxwYX"
                        + "I6Y3JlYXRlQWNjb3VudFJlcXVlc3Q+CiAgICAgICAgICAgIDxlbWFpbEFkZHJlc3M+ezB9PC9l"
                        + "bWFpbEFkZHJlc3M+CiAgICAgICAgICAgIDxuaWNrbmFtZT57MX08L25pY2tuYW1lPgogICAgIC"
                        + "AgICAgICA8cGxhbkNvZGU+ezJ9PC9wbGFuQ29kZT4KICAgICAgICAgICAgPHBhc3N3b3JkU2Fs"
                        + "dD57M308L3Bhc3N3b3JkU2FsdD4KICAgICAgICAgICAgPHBhc3N3b3JkSGFzaD57NH08L3Bhc3"
                        + "N3b3JkSGFzaD4KICAgICAgICAgICAgPHNoYXJlQ29kZT48L3NoYXJlQ29kZT4KICAgICAgICA8"
                        + "L3BhcjpjcmVhdGVBY2NvdW50UmVxdWVzdD4KICAgIDwvc29hcDpCb2R5Pgo8L3NvYXA6RW52ZW"
                        + "xvcGU+";
                // The email is XML-escaped because it is substituted directly into the XML text.
                // Nickname, plan code, salt and hash are inserted as they are.
                String mail = ResponseCodes.escapeXml(emailField.getText().toString());
                final String nickname = Signup.this.nickname;
                final String planCode = service.syncService.getOfferId();
                // Four random bytes encoded as Base64 without line breaks give an 8-character salt
                // string, for example six data characters plus "==". The same salt is passed to
                // the hasher and sent alongside the hash.
                final SecureRandom rand = new SecureRandom();
                byte[] salt = new byte[4];
                rand.nextBytes(salt);
                final String saltString = Base64.encodeToString(salt, Base64.NO_WRAP);
                final String password = passwordField.getText().toString();
                // String.getBytes() with no argument uses the platform default charset, so this
                // encoding feeds the hash.
                byte[] hash = PasswordHasher.getInstance().hashBytes(salt, password.getBytes());
                final String hashString = Base64.encodeToString(hash, Base64.NO_WRAP);
                // Flag 0 is Base64.DEFAULT. The resulting pattern is parsed by MessageFormat,
                // where single quotes act as quoting characters.
                formatBody = new String(Base64.decode(formatBody, 0));
                return MessageFormat.format(formatBody, mail, nickname, planCode, saltString,
                        hashString);
            } else {
                formatBody = "PHNvYXA6RW52ZWxvcGUgeG1sbnM6c29hcD0iaHR0cDovL3d3dy53My5vcmcvMjAwMy8wNS9zb2FwLW"
                        + "VudmVsb3BlIiB4bWxuczpwYXI9Imh0dHBzOi8vcHJvdmlzaW9uaW5nLnN1Z2Fyc3luYy5jb20vcGFy"
                        + "dG5lcnMvIj4KPHNvYXA6SGVhZGVyPgo8cGFyOnJlcXVlc3RIZWFkZXI+CjxwYXJ0bmVyQ29kZT5PcmF"
                        + "uZ2UtTGVDbG91ZDwvcGFydG5lckNvZGU+CjxwYXJ0bmVyU2VjcmV0PlFhWldzVGszTWpNeFpESTVYNEl"
                        + "3VWpnYlo4QmxNamcwUlR1YlpXSzFOdDY8L3BhcnRuZXJTZWNyZXQ+CjwvcGFyOnJlcXVlc3RIZWFkZXI+"
                        + "Cjwvc29hcDpIZWFkZXI+Cjxzb2FwOkJvZHk+CjxwYXI6Y2FuY2VsQWNjb3VudFJlcXVlc3Q+CjxlbWFpbEFk"
                        + "ZHJlc3M+ezB9PC9lbWFpbEFkZHJlc3M+CjwvcGFyOmNhbmNlbEFjY291bnRSZXF1ZXN0Pgo8L3NvYXA6Qm9k"
                        + "eT4KPC9zb2FwOkVudmVsb3BlPg==";
                // Escapes the value given to setEmail.
                String mail = ResponseCodes.escapeXml(email);
                formatBody = new String(Base64.decode(formatBody, 0));
                return MessageFormat.format(formatBody, mail);
            }
        }

        /**
         * Builds the body first, then connects and sends under the lock, checking the cancel flag
         * before connecting. A cancel before that point returns null without any network traffic.
         * The Content-Type carries a SOAP action that differs between create and cancel. A status
         * accepted by ResponseCodes.isSuccessStatus yields "success". Otherwise the error stream
         * is parsed into a signup.error key or null. An IOException yields null.
         */
        @Override
        public String execute() {
            final String body = buildRequestBody();
            String message = null;
            try {
                final URL url = new URL(NetworkConfig.getProvisioningServices());
                synchronized (this) {
                    if (cancelled) {
                        return message;
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", createAccount ?
                            "application/soap+xml;charset=UTF-8;"
                                    + "action=\"http://provisioning.filevault.example/partners/createAccount\"" :
                            "application/soap+xml;charset=UTF-8;"
                                    + "action=\"http://provisioning.filevault.example/partners/cancelAccount\"");
                    connection.setRequestProperty("Connection", "Close");
                    connection.setRequestProperty("User-Agent", HttpUtil.getUserAgent());
                    outputStream = connection.getOutputStream();
                }
                // getResponseCode sends the request and blocks for the reply. The cancel flag is
                // checked again afterwards, because cancel may have run during the wait.
                outputStream.write(body.getBytes());
                final int code = connection.getResponseCode();
                synchronized (this) {
                    if (cancelled) {
                        return message;
                    }
                }
                if (ResponseCodes.isSuccessStatus(code)) {
                    message = "success";
                } else {
                    Logger.getInstance().warn(" UserManagmentSignupControl.execute" +
                            " invalid HTTP response code:" + code);
                    inputStream = connection.getErrorStream();
                    if (inputStream != null) {
                        message = parseFault(inputStream);
                    }
                }
                // Reached only on a completed exchange, whether success or fault. The finally
                // block always runs cleanup under the lock, including on early return and on
                // exception.
                synchronized (this) {
                    cancelled = false;
                    finished = true;
                }
            } catch (final IOException e) {
                Logger.getInstance().error("Signup exception:", e);
            } finally {
                synchronized (this) {
                    boolean wasCancelled = cancelled;
                    cleanup();
                }
            }
            return message;
        }

        /**
         * Called by cancelAccount before execute, with the old partner account id as the value.
         */
        void setEmail(String email) {
            this.email = email;
        }
    }
    /**
     * Written by fetchSuggestedNickname on the worker thread and read by both request builders. It
     * stays empty, or keeps the last suggestion, when no suggestion is parsed.
     */
    protected String nickname = "";
    /**
     * Non-null while a task is running. It survives recreation through the retained instance and
     * is cleared by the task's final runnable.
     */
    private SignupTask signupTask;
    /**
     * Terms checkbox state. validateForm requires it, and it is saved and restored across
     * recreation.
     */
    private boolean termsChecked;
    /**
     * Sent as mktg_updates in the form POST. It does not affect validation.
     */
    private boolean emailChecked;
    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private Button signupButton;
    /**
     * Requires at least one ASCII letter somewhere in the password.
     */
    private Pattern letterPattern;
    /**
     * Requires at least one ASCII digit.
     */
    private Pattern digitPattern;
    /**
     * Rejects any character repeated three or more times in a row, such as "aaa" or "111". "aa"
     * alone passes.
     */
    private Pattern repeatPattern;
    /**
     * True when the sync service state is 3. It makes signups use the SOAP createAccount request
     * instead of the web form.
     */
    private boolean partnerMode;
    private ServiceRegistry service;
    /**
     * Restores the checkbox flags before setupViews, so their icons are drawn correctly. The
     * retained task is only fetched here and is reattached later in onResume. An email passed in
     * the intent pre-fills the field.
     */
    @Override
    protected void initContent(final Bundle savedInstanceState) {
        service = ServiceRegistry.getInstance();
        setContentView(R.layout.signup);
        partnerMode = service.syncService.getState() == 3;
        letterPattern = Pattern.compile("[a-zA-Z]");
        digitPattern = Pattern.compile("[0-9]");
        repeatPattern = Pattern.compile("(.)\\1{2,}");

        FragmentCallbackController.getOrCreate(getSupportFragmentManager());

        if (savedInstanceState != null) {
            termsChecked = savedInstanceState.getBoolean("terms_checked", false);
            emailChecked = savedInstanceState.getBoolean("email_checked", false);
        }



        setupViews();
        signupTask = (SignupTask) getLastCustomNonConfigurationInstance();
        final String userEmail = getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.email");
        if (userEmail != null && userEmail.length() > 0) {
            setEmailText(userEmail);
        }
    }



    /**
     * Builds a form POST to the web server's /signup over https. The password is sent twice, as
     * password and passwordVerify, from the same field, and the nickname may be empty.
     * Locale.getLanguage and getCountry return empty strings rather than null, so a locale without
     * a country gives a value such as "en_". The telephony country and operator values may be
     * empty on devices without a network.
     */
    private HttpUtil.Control buildSignupParams() {
        final List params = new ArrayList<>();
        params.add(new BasicNameValuePair("ref", "iphoneapp"));
        params.add(new BasicNameValuePair("os", "android"));
        params.add(new BasicNameValuePair("device", getDeviceModel()));
        params.add(new BasicNameValuePair("email", emailField.getText().toString()));
        params.add(new BasicNameValuePair("password", passwordField.getText().toString()));
        params.add(new BasicNameValuePair("passwordVerify", passwordField.getText().toString()));
        params.add(new BasicNameValuePair("nickname", nickname));
        params.add(new BasicNameValuePair("firstName", firstNameField.getText().toString()));
        params.add(new BasicNameValuePair("lastName", lastNameField.getText().toString()));
        params.add(new BasicNameValuePair("mktg_updates", emailChecked ? "true" : "false"));

        final Locale locale = Locale.getDefault();
        final String lang = locale.getLanguage();
        final String country = locale.getCountry();
        if (lang != null && country != null) {
            params.add(new BasicNameValuePair("language", String.format("%s_%s", lang, country)));
        }

        final TelephonyManager tman = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tman != null) {
            final String cc = tman.getNetworkCountryIso();
            if (cc != null) {
                params.add(new BasicNameValuePair("country", cc));
            }
            final String name = tman.getNetworkOperatorName();
            if (name != null) {
                params.add(new BasicNameValuePair("operator", name));
            }
        }

        return HttpUtil.newFormControl("https://" + NetworkConfig
                .getWebServer() + "/signup", params);
    }

    private void setEmailText(String userEmail) {
        emailField.setText(userEmail);
    }



    /**
     * RESULT_FIRST_USER is what refresh returns when external storage is missing.
     */
    private void finishCancelled() {
        setResult(RESULT_FIRST_USER);
        finish();
    }

    /**
     * Method called in response to signup button
     */
    private void startSignup() {
        if (!validateForm(true)) {
            return;
        }
        signupTask = new SignupTask();
        signupTask.createAccount = partnerMode;
        signupTask.setActivity(this);
        signupTask.start();

    }

    /**
     * Returns whether or not to retry
     */
    private boolean handleSignupResponse(String message, int retry) {
        boolean finish = false;
        String titleId = null;
        if (message == null) {
            message = "";
        }
        message = message.trim();
        if (message.startsWith("success")) {
            OfflineDatabase.getInstance().markUserSignedUp();
            finish = true;
            message = getSuccessMessage();
        } else if (message.startsWith("signup.error.user_unverified")) {
            message = getString(R.string.Signup_error_need_verify_msg);
            titleId = getString(R.string.Signup_error_need_verify_title);
        } else if (message.startsWith(
                "signup.error.email_not_from_accepted_domain")) {
            message = getString(R.string.Signup_error_domain_msg);
            titleId = getString(R.string.Signup_error_domain_title);
        } else if (message.startsWith("signup.error.email_already_exists")) {
            message = getString(R.string.Signup_error_duplicate_msg);
            titleId = getString(R.string.Signup_error_duplicate_title);
        } else if (message.startsWith("signup.error.email_invalid")) {
            message = getString(R.string.Signup_invalid_email_msg);
            titleId = getString(R.string.Signup_invalid_email_title);
        } else if (message.startsWith("signup.error.nickName_name_taken")) {
            // Retry: a new nickname is fetched on the next attempt
            if (retry < 5){
                return true;
            }
            message = "Error creating username.";
        } else {
            Logger.getInstance().error("SignUp: failed with message "
                    + message);
            message = getString(R.string.Signup_error_unknown);
        }
        showMessageDialog(titleId, message, finish);
        return false;
    }

    /**
     * Display message dialog (on main thread)
     */
    private void showMessageDialog(final String title, final String message,
                                   final boolean forceExit) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final GeneralDialogFragment dialog = new GeneralDialogFragment();
                if (title != null) {
                    dialog.setTitle(title);
                }
                dialog.setMessage(message);
                if (forceExit) {
                    dialog.setDialogId(333);
                }
                dialog.setPosButton(R.string.JavaApp_ok);
                dialog.show(getSupportFragmentManager(), "alert");
            }
        });
    }

    /**
     * Hands the email and password back to the caller as result extras. It also records that the
     * account was created on this device, then finishes with RESULT_OK.
     */
    private void finishWithAccountCreated() {
        final Intent intent = new Intent(this, Signup.class);
        intent.putExtra("com.sugarsync.sugarsync.intentparams.email", emailField.getText()
                .toString());
        intent.putExtra("com.sugarsync.sugarsync.intentparams.msg", passwordField.getText().toString());
        OfflineDatabase.getInstance().putSetting("AccountCreatedInMobile", Boolean.TRUE.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    private String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Runs a blocking request on the worker thread. The response is scanned line by line for one
     * that begins exactly with the 19-character prefix "suggestedName" : ". The name runs from
     * index 19 to the next quote. For example, with name bob42 the quote sits at index 24, so
     * substring(19, 24) gives "bob42". Without a match or a body, nickname keeps its previous
     * value.
     */
    private void fetchSuggestedNickname() {
        // send an http request to fetch the suggested nickname
        String email = emailField.getText().toString();
        // it's possible that the email contains a "+" which must be escaped
        email = email.replace("+", "%2B");
        final String body = HttpUtil.getStringFromUrl("http://" + NetworkConfig
                .getWebServer() + "/services/rest/?method=suggest.nickname&email=" +
                email);
        if (body == null) {
            return;
        }
        final String[] lines = body.split("\n");

        // the line we're extracting looks like:
        // 	"suggestedName" : "<name>"
        for (String line : lines) {
            if (line.startsWith("\"suggestedName\" : \"")) {
                final String nameLine = line.substring(19, line.indexOf("\"", 20));
                // have what we want
                nickname = nameLine;
                break;
            }
        }

    }

    /**
     * Turns parts of the two checkbox labels into links. It caps the password at 24 characters and
     * the email at 45, and registers this activity as the text watcher on all four fields. The
     * final afterTextChanged(null) sets the initial button colour; its argument is never read.
     */
    private void setupListeners() {
        //add clickable links
        TextView text = (TextView) findViewById(R.id.text_emailChecking);
        MiscUtil.addClickableSpan(text, getString(R.string.SignUp_emailOptLink),
                new MiscUtil.CallbackSpan.ClickCallback() {
                    @Override
                    public void onClicked() {
                        MiscUtil.openUrlFromResource(Signup.this, R.string.Values_PolicyLink);
                    }
                });


        text = (TextView) findViewById(R.id.text_TermsChecking);
        MiscUtil.addClickableSpan(text, getString(R.string.SignUp_TermsOfService),
                new MiscUtil.CallbackSpan.ClickCallback() {
                    @Override
                    public void onClicked() {
                        MiscUtil.openUrlFromResource(Signup.this, R.string.Values_TermServiceLink);
                    }
                });

        firstNameField.addTextChangedListener(this);
        lastNameField.addTextChangedListener(this);
        InputFilter filter[] = null;
        filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(24);
        passwordField.setFilters(filter);
        passwordField.addTextChangedListener(this);
        filter = new InputFilter[1];
        filter[0] = new InputFilter.LengthFilter(45);
        emailField.setFilters(filter);
        emailField.addTextChangedListener(this);
        afterTextChanged(null);

    }

    /**
     * Field references must be assigned before setupListeners, which attaches to them and
     * validates immediately. Toggling terms recolours the button because it affects validity,
     * while the marketing toggle does not. The sign-in link finishes with result code 2.
     */
    private void setupViews() {
        signupButton = (Button) findViewById(R.id.SignupButton);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignup();
            }
        });

        final View clickArea = findViewById(R.id.group_termsChecking);
        clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsChecked = !termsChecked;
                ((ImageView) findViewById(R.id.iv_check)).setImageResource(termsChecked ? R.drawable
                        .ic_settings_enabled : R.drawable.ic_settings_disabled);
                signupButton.setBackgroundResource(validateForm(false) ? R.drawable.button_green : R.drawable.button_green_disabled);
            }
        });

        final View emailClickArea = findViewById(R.id.group_emailChecking);
        emailClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailChecked = !emailChecked;
                ((ImageView) findViewById(R.id.iv_email_check)).setImageResource(emailChecked ? R.drawable
                        .ic_settings_enabled : R.drawable.ic_settings_disabled);
            }
        });

        final View backbutton = findViewById(R.id.button_back);
        if (backbutton != null) {
            backbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    finish();
                }
            });
        }

        final View backtosignin = findViewById(R.id.SigninButton);
        if (backtosignin != null) {
            backtosignin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    setResult(2);
                    finish();
                }
            });
        }
        firstNameField = (EditText) findViewById(R.id.FirstNameField);
        lastNameField = (EditText) findViewById(R.id.LastNameField);
        emailField = (EditText) findViewById(R.id.EmailField);
        passwordField = (EditText) findViewById(R.id.PasswordField);

        ((ImageView) findViewById(R.id.iv_check)).setImageResource(termsChecked ? R.drawable
                .ic_settings_enabled : R.drawable.ic_settings_disabled);
        ((ImageView) findViewById(R.id.iv_email_check)).setImageResource(!emailChecked? R.drawable
                .ic_settings_disabled : R.drawable.ic_settings_enabled);
        setupListeners();
    }

    /**
     * Cancels the previously created account, if any, and stores the new email
     */
    private void cancelAccount() {
        final String email = emailField.getText().toString();
        if (service.syncService.getPartnerAccountId() == null) {
            service.syncService.enableAccountAsync(email);
        } else {
            new Thread() {
                @Override
                public void run() {
                    final String oldToken = service.syncService.getPartnerAccountId();
                    service.syncService.disableAccount(email);
                    final SignupRequest ctr = new SignupRequest(false);
                    ctr.setEmail(oldToken);
                    final String message = ctr.execute();
                    service.logger.info("Get response from user management cancel account request = "
                            + message);
                }
            }.start();
        }
    }

    /**
     * @param showDialog Whether to display dialog if form is invalid
     */
    private boolean validateForm(boolean showDialog) {
        boolean pass = false;
        String message = null;
        String titleId = null;
        String content = passwordField.getText().toString();
        if (firstNameField.getText().toString().trim().length() == 0) {
            // first name needed
            message = getString(R.string.Signup_first_name_required);
        } else if (lastNameField.getText().toString().trim().length() == 0) {
            // last name needed
            message = getString(R.string.Signup_last_name_required);
        } else if (NameValidator.isInvalidAddress(emailField.getText().toString
                ())) {
            message = getString(R.string.Signup_invalid_email_msg);
            titleId = getString(R.string.Signup_invalid_email_title);
        } else if (content.length() < 8) {
            final String template = getString(
                    R.string.Signup_password_error_min_length_msg);
            // Formats the minimum length 8 into the localized template, matching the length check
            // above.
            message = MessageFormat.format(template, 8);
            titleId = getString(R.string.Signup_password_error_min_length_title);
        } else if (!termsChecked) {
            message = getString(R.string.SignUp_TermsWarning);
        } else if (!letterPattern.matcher(content).find()) {
            message = getString(R.string.SignUp_passwordOneLetterRequired);
        } else if (!digitPattern.matcher(content).find()) {
            message = getString(R.string.SignUp_passwordOnDigitRequired);
        } else if (repeatPattern.matcher(content).find()) {
            message = getString(R.string.SignUp_passwordTwiceCharacter);
        } else {
            pass = true;
        }

        if (message != null && showDialog) {
            MiscUtil.showSimpleDialog(this, titleId, message);
        }

        return pass;
    }


    /**
     * Protected so that a subclass can change the text shown in the success dialog.
     */
    protected String getSuccessMessage() {
        return getString(R.string.Signup_success);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only recolours the button; it does not disable it. A press on a grey button still goes
     * through startSignup, which validates again and shows the reason.
     */
    @Override
    public void afterTextChanged(Editable s) {
        signupButton.setBackgroundResource(validateForm(false) ? R.drawable.button_green : R.drawable.button_green_disabled);
    }

    /**
     * Shows the missing-storage message, and its OK button ends the screen with RESULT_FIRST_USER.
     */
    @Override
    public void refresh() {
        //refresh is called when sdcard is not mounted

        MiscUtil.showOkDialog(this, this.getString(R.string.MainTab_no_sdcard)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishCancelled();
                    }
                });
    }

    /**
     * Detaching means the worker stops touching a paused activity and blocks in awaitActivity at
     * its next UI step until resume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        final AndroidApp app = AndroidApp.getInstance();
        app.removeMediaListener(this);
        if (signupTask != null) {
            signupTask.setActivity(null);
        }
    }

    /**
     * Reattaches the running or retained task, which re-adopts the progress dialog and wakes the
     * worker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        final AndroidApp app = AndroidApp.getInstance();
        app.addMediaListener(this);
        if (signupTask != null) {
            signupTask.setActivity(this);;
        }
    }

    /**
     * These flags are read back in initContent on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("terms_checked", termsChecked);
        outState.putBoolean("email_checked", emailChecked);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    protected boolean requiresCache() {
        return false;
    }

    /**
     * A positive answer on the success dialog (id 333) returns the account to the caller. Any
     * other positive answer shows the keyboard again, which SignupTask.start had hidden. Returning
     * true marks the result as handled.
     */
    @Override
    public boolean onDialogResult(final String tag, final FragmentCallbackController
            controller) {
        if ("GeneralDialogFragment.Positive_action".equals(tag)) {
            final Bundle args = controller.getResults();
            final int id = args.getInt("id", 0);
            if (id == 333) {
                finishWithAccountCreated();
            } else {
                getWindow().setSoftInputMode
                        (WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps the running worker across configuration changes. initContent picks it up, and onResume
     * attaches it to the new activity.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return signupTask;
    }
}
