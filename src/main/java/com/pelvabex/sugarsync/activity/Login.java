/*
 * Collects an email and password, hands them to the sync service through an explicit start-service
 * intent on a valid login, and finishes with a result code for the caller. The caller's intent can
 * carry an earlier login error code, shown once in a dialog after the service binds in onResume.
 * Every exit stores its code through setResultCode, so onPause can react when the activity
 * finishes. While resumed, the screen is registered as a media listener.
 */
package com.pelvabex.sugarsync.activity;

import androidx.fragment.app.FragmentActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvabex.app.NetworkConfig;
import app.storage.uri.NameValidator;
import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Refreshable;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.media.MiscUtil;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;
import com.pelvabex.sugarsync.view.GeneralDialogFragment;

import java.text.MessageFormat;

public class Login extends FragmentActivity implements Refreshable, TextWatcher {

    private final ServiceRegistry services;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Nonzero only until the error dialog has been shown once.
     */
    private long loginErrorCode;
    /**
     * Last code passed to setResult, kept so onPause can tell how the screen was left.
     */
    private int resultCode;
    private Button loginButton;

    public Login() {
        services = getServiceLocator();
    }

    protected ServiceRegistry getServiceLocator() {
        return ServiceRegistry.instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        resultCode = 0;
        emailField = (EditText) findViewById(R.id.EmailField);
        passwordField = (EditText) findViewById(R.id.PasswordField);
        emailField.addTextChangedListener(this);
        passwordField.addTextChangedListener(this);

        InputFilter[] filterArray = new InputFilter[1];
        // Password input is capped at 24 characters, while isInputValid requires at least 6.
        filterArray[0] = new InputFilter.LengthFilter(24);
        passwordField.setFilters(filterArray);

        SessionState cs = SessionState.getInstance();
        // SessionState's current path holds the last email submitted, so the field is refilled
        // when the screen returns.
        if (cs.getCurrentPath() != null) {
            emailField.setText(cs.getCurrentPath());
        }

        loginButton = (Button) findViewById(R.id.LoginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View xview) {
                if (isInputValid()) {
                    SessionState.getInstance().setCurrentPath(emailField.getText().toString().trim());
                    String email = emailField.getText().toString().trim();
                    String password = passwordField.getText().toString();
                    Intent intent = new Intent("com.sugarsync.sugarsync.service.SUGARSYNC_LOGIN");
                    intent.setComponent(new ComponentName("com.pelvabex.sugarsync",
                            "com.pelvabex.sugarsync.service.SugarSyncService"));
                    intent.putExtra("com.sugarsync.sugarsync.service.EXTRA_UN", email);
                    intent.putExtra("com.sugarsync.sugarsync.service.EXTRA_PW", password);
                    // The credentials travel to the service as intent extras; this screen finishes
                    // without waiting for the login outcome.
                    startService(intent);
                    setResultCode(6);
                    finish();
                } else {
                    MiscUtil.showMessage(Login.this, AndroidApp.loadString(R.string.Login_input_notValid));
                }
            }
        });
        loginButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Focusable-in-touch-mode is set only while the error dialog points at the
                    // button and is dropped once focus leaves.
                    v.setFocusableInTouchMode(false);
                }
            }
        });

        TextView recoveryButton = (TextView) findViewById(R.id.PassRecoveryButton);
        recoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetworkConfig.load();
                String url = AndroidApp.getFormattedString(R.string.Values_ForgotPasswordLink, NetworkConfig.getWebServer());
                MiscUtil.openUrl(Login.this, url);
            }
        });

        View button = findViewById(R.id.button_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        button = findViewById(R.id.button_createAccount);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResultCode(11);
                    finish();
                }
            });
        }

        // Runs once with no text so the button background matches any prefilled email.
        afterTextChanged(null);
        // Read only on first creation, so a recreated screen does not show the same error again.
        loginErrorCode = savedInstanceState == null
                ? getIntent().getLongExtra("com.sugarsync.sugarsync.intentparams.login_error_code", 0) : 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only when the screen is really closing; code 4 comes from cancelLogin and sets session
        // flag 16.
        if (isFinishing()) {
            SessionState.getInstance().setReady(false);
            if (resultCode == 4) {
                SessionState.setFlag(16L, true);
            }
        }
        AndroidApp.getInstance().removeMediaListener(this);
        services.getConnectionService().saveResumeTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An already initialized cache ends the screen with code 8, and the rest of onResume still
        // runs.
        if (SessionState.getInstance().isCacheInitialized()) {
            setResultCode(8);
            finish();
        }

        ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
            @Override
            public void onServiceReady(SyncServiceBinder binder) {
                showLoginError(binder.getSyncClient().getUserName());
            }
        });
        AndroidApp.getInstance().addMediaListener(this);
        services.getConnectionService().onActivityResumed(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        SessionState.getInstance().setReady(true);
    }

    private void cancelLogin() {
        setResultCode(4);
        finish();
    }

    private void setResultCode(int code) {
        setResult(code);
        resultCode = code;
    }

    private void showLoginError(String email) {
        if (loginErrorCode != 0) {
            String msg;
            // One specific error code selects the Login_unverified text with the service's user
            // name filled in; every other nonzero code shows Login_failed.
            if (loginErrorCode == -11392L) {
                msg = MessageFormat.format(getString(R.string.Login_unverified), email);
            } else {
                msg = getString(R.string.Login_failed);
            }
            loginErrorCode = 0;
            GeneralDialogFragment d = new GeneralDialogFragment();
            d.setMessage(msg);
            d.setNegButton(R.string.JavaApp_ok);
            d.show(getSupportFragmentManager(), "loginErrorDialog");
            View view = findViewById(R.id.LoginButton);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }

    private boolean isInputValid() {
        // A missing field counts as valid. For example, a well-formed email with a 5-character
        // password fails, while the same email with 6 characters passes.
        boolean emailAccepted = emailField == null || !NameValidator.isInvalidAddress(emailField.getText().toString());
        if (emailAccepted && passwordField != null && passwordField.getText().length() < 6) {
            return false;
        }
        return emailAccepted;
    }

    @Override
    public void refresh() {
        // Shows a no-storage-card dialog whose OK button cancels the login with code 4.
        MiscUtil.showOkDialog(this, getString(R.string.MainTab_no_sdcard),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelLogin();
                    }
                });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only the background changes; the button stays clickable and its click handler checks the
        // input again.
        if (loginButton != null) {
            boolean on = isInputValid();
            loginButton.setBackgroundResource(on ? R.drawable.button_green : R.drawable.button_green_disabled);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
