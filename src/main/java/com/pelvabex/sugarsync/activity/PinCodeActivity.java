/*
 * Runs a PIN prompt as a small step machine chosen by the mode extra, with the PIN and the lock
 * flag kept in the app's shared preferences under PIN_LOCK_CODE and PIN_LOCK. Each OK press reads
 * the field once and either finishes or moves to another step through showStep, which also clears
 * the field. A new PIN is saved, and the lock turned on, only after the same text is typed at step
 * 1 and again at step 2.
 */
package com.pelvabex.sugarsync.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.sugarsync.R;

/**
 * PIN screen. The mode extra says what it is for: 0 sets a new PIN and turns the lock on, 2
 * unlocks the app, 3 changes the PIN, 4 turns the lock off. Ends with RESULT_OK when done.
 */
public class PinCodeActivity extends BaseActivity implements View.OnClickListener {

    private static final String PIN_LOCK = "pin_lock_mode";
    private static final String PIN_LOCK_CODE = "pin_lock_code";

    private int mode;
    /** 0 asks for the current PIN, 1 for a new one, 2 for the new one again */
    private int step;
    private String newPin;
    private TextView promptView;
    private EditText pinField;

    /**
     * A PIN stored by earlier versions in another type is stored again as text.
     */
    public static void checkAndFixPreviousPin() {
        SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
        // The raw map is read instead of getString because SharedPreferences.getString throws
        // ClassCastException when the stored value is not a String.
        Object pin = prefs.getAll().get(PIN_LOCK_CODE);
        if (pin != null && !(pin instanceof String))
            prefs.edit().putString(PIN_LOCK_CODE, pin.toString()).apply();
    }

    @Override
    protected boolean requiresCache() {
        // the lock shows whatever the cache's state
        return false;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.pincode);
        // A missing extra gives mode 2, the unlock screen.
        mode = getIntent().getIntExtra("com.sugarsync.sugarsync.intentparams.pincode.activity.mode", 2);
        promptView = (TextView) findViewById(R.id.text_pinPrompt);
        pinField = (EditText) findViewById(R.id.PinField);
        findViewById(R.id.button_pinOk).setOnClickListener(this);
        // Only mode 0 starts at step 1 and never asks for the current PIN; every other mode starts
        // at step 0.
        showStep(mode == 0 ? 1 : 0, mode == 0 ? R.string.PinCode_enter_new : R.string.PinCode_enter);
    }

    private void showStep(int newStep, int promptId) {
        step = newStep;
        promptView.setText(promptId);
        pinField.setText("");
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs = AndroidApp.getInstance().getPreferences();
        String pin = pinField.getText().toString();
        if (step == 0) {
            // With no stored PIN getString returns null, so no entry ever matches and the prompt
            // keeps showing the wrong-PIN text.
            if (!pin.equals(prefs.getString(PIN_LOCK_CODE, null))) {
                showStep(0, R.string.PinCode_wrong);
            } else if (mode == 3) {
                showStep(1, R.string.PinCode_enter_new);
            } else {
                // Every mode except 3 ends here once the PIN matches; only mode 4 also clears the
                // lock flag and the stored PIN.
                if (mode == 4)
                    prefs.edit().putBoolean(PIN_LOCK, false).remove(PIN_LOCK_CODE).apply();
                setResult(RESULT_OK);
                finish();
            }
        } else if (step == 1) {
            newPin = pin;
            showStep(2, R.string.PinCode_confirm);
        } else if (!pin.equals(newPin)) {
            // A mismatch returns to step 1, so both entries are typed again.
            showStep(1, R.string.PinCode_mismatch);
        } else {
            prefs.edit().putString(PIN_LOCK_CODE, newPin).putBoolean(PIN_LOCK, true).apply();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back on the lock screen leaves the app locked in the background
        if (keyCode == KeyEvent.KEYCODE_BACK && mode == 2) {
            moveTaskToBack(true);
            return true;
        }
        // In the other modes back keeps its usual handling and no RESULT_OK is set.
        return super.onKeyDown(keyCode, event);
    }
}
