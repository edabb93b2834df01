package com.pelvabex.sugarsync.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.service.ServiceLauncher;
import com.pelvabex.sugarsync.service.SyncServiceBinder;

public class WipeScreen extends BaseActivity implements Runnable {

	/**
	 * Wipes the data once the service is connected. Nothing here finishes the screen; only run()
	 * does, which the wipe's controller calls when the wipe ends.
	 */
	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.wipe_screen);

		ServiceLauncher.connect(new ServiceLauncher.ServiceCallback() {
			@Override
			public void onServiceReady(SyncServiceBinder serviceBinder) {
				serviceBinder.getController().requestWipeFlow();
			}
		});
	}

	/**
	 * Back is consumed so the screen cannot be left while the wipe runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Override back key.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void run() {
		finish();
	}
}
