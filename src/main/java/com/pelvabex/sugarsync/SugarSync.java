/*
 * Entry activity that decides where a launch goes. A launch whose intent action matches
 * INTENT_ACTION_SUGARSYNC and whose third-party extra is true, made while a user is logged in,
 * gets only an alert that names the calling app; its OK button closes this activity. Every other
 * launch forwards the third-party flag and name extras to MainActivity and finishes at once, so
 * this activity never stays on the back stack.
 */
package com.pelvabex.sugarsync;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.util.MiscUtil;
import com.pelvabex.sugarsync.activity.MainActivity;

import java.text.MessageFormat;

public class SugarSync extends Activity
{
    public static final String APP_NAME = "androidiris";
    public static final String INTENT_ACTION_SUGARSYNC = "com.sugarsync.sugarsync.SugarSync";


    private boolean thirdPartyLaunch = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startApp();
    }



    private void startApp()
    {
        String action = getIntent().getAction();
        // Only this action can set thirdPartyLaunch; a launch with any other action always takes
        // the forwarding branch.
        if (INTENT_ACTION_SUGARSYNC.equals(action))
        {
            thirdPartyLaunch = getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.third_party", false);

        }

        // if the user is already logged in, prompt them to return to the third party app
        if (thirdPartyLaunch && SugarSyncDataExchange.getInstance().getUserLoggedIn())
        {
            String msg = getString(R.string.SugarSync_return_app);
            // MessageFormat places the caller's name into the resource text.
            msg = MessageFormat.format(msg, getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.third_party_name"));
            MiscUtil.showSimpleOKAlertDialog(this, msg, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finish();
                }
            });
        }
        else
        {
            Intent i = new Intent(this, MainActivity.class);
            // Both extras are copied whatever the action was, so MainActivity sees the same
            // third-party values the launching intent carried.
            i.putExtra("com.sugarsync.sugarsync.intentparams.third_party", getIntent().getBooleanExtra("com.sugarsync.sugarsync.intentparams.third_party", false));
            i.putExtra("com.sugarsync.sugarsync.intentparams.third_party_name", getIntent().getStringExtra("com.sugarsync.sugarsync.intentparams.third_party_name"));
            startActivity(i);
            finish();
        }

    }
}
