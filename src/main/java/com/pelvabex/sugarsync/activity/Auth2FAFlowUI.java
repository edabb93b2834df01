/*
 * Runs a two-factor check through a TwoFactorReceiver session and shows its state changes with a
 * progress bar, a result icon and a message. The session is kept across configuration changes and
 * receives this activity as listener only between onResume and onPause. It is stopped when the
 * activity finishes. The result stays RESULT_CANCELED unless the session reports state 1, and all
 * app data is cleared if the session ends without access.
 */
package com.pelvabex.sugarsync.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvabex.util.AppData;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.TwoFactorReceiver;

public class Auth2FAFlowUI extends BaseActivity implements View.OnClickListener, TwoFactorReceiver.TwoFactorListener
{

	@Override
	protected boolean requiresCache()
	{
		return false;
	}

	@Override
	protected void initContent(Bundle icicle) 
	{
		setContentView(R.layout.activity_2fa_check);
		// This is the default, so backing out or any ending other than success reports
		// cancellation to the caller.
		setResult(RESULT_CANCELED);
		
		findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.text_resetLink).setOnClickListener(this);

		// A session retained through onRetainCustomNonConfigurationInstance survives recreation.
		// A new one is started only when none was kept.
		authSession = (TwoFactorReceiver)getLastCustomNonConfigurationInstance();
		if(authSession == null)
		{
			authSession = new TwoFactorReceiver(true);
		}
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        authSession.setListener(this);
    }

	@Override
	protected void onPause()
	{
		// Detaching the listener first keeps state callbacks away from the views of a paused or
		// finishing activity.
		authSession.setListener(null);
		if(isFinishing())
		{
			authSession.stop();
			
			if(!authSession.isAllowed()) {
				// no access, clear all data in app
				AppData.getInstance().clear();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v.getId() == R.id.button_back)
	    	finish();
		else if(v.getId() == R.id.text_resetLink) {
		    // The reset link drops the running session and starts a fresh one. The listener must
		    // be set here because onResume will not run again for this click.
		    authSession.stop();
		    authSession = new TwoFactorReceiver(true);
		    authSession.setListener(this);
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		return authSession;
	}

	@Override
	public void onDismiss() 
	{
		finish();
	}

	@Override
	public void onStateChanged(int state, boolean canControl, boolean showStateMessage, String stateMessage)
	{
		ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		ImageView resultImage = (ImageView)findViewById(R.id.image_action);
		TextView detailText = (TextView)findViewById(R.id.text_details);
		progress.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
		resultImage.setVisibility(state != 0 ? View.VISIBLE : View.GONE);
		
		// The reset link and its description are offered only while the check is pending (state 0)
		// and the session allows control. INVISIBLE keeps their space in the layout.
		boolean enableReset = canControl && state == 0;
		findViewById(R.id.text_resetLink).setVisibility(enableReset ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.text_resetLinkDesc).setVisibility(enableReset ? View.VISIBLE : View.INVISIBLE);
		
		// While the check is pending, the message is left as it is unless the session asks for it
		// to be shown.
		if(state == 0 && !showStateMessage)
			return;
		detailText.setText(stateMessage);
	
		if(state == 1)
		{
			setResult(RESULT_OK);
			resultImage.setImageResource(R.drawable.ic_2fa_success);
		}
		else if(state == 2 || state == 3)
		{
			resultImage.setImageResource(R.drawable.ic_2fa_fail);
		}
	}
	
	private TwoFactorReceiver authSession;
	
}
