/*
 * Logs in once through Connected and checks the stored username, then records every
 * connection-state broadcast and sends the second login action without credentials. The recorded
 * states must start at 1 and end at 2, so signing in from the stored data passes through
 * connecting to connected.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvabex.sugarsync.tools.Phone;
import com.pelvabex.util.AppData;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * The service signs in with the user's credentials and keeps them; signing in again from the
 * stored ones (the saved session), it reports connecting, then connected.
 * (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest
{
	@Test
	public void logsInWithTheStoredCredentials() throws Exception
	{
		CloudServer server = Connected.server();
		Phone phone = new Phone();
		assertEquals(2, Connected.logIn(phone, Connected.PASSWORD));
		assertEquals(Connected.USER, AppData.getInstance().get("username"));

		final ArrayList<Integer> states = new ArrayList<Integer>();
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getIntExtra(SugarSyncService.EXTRA_CONNECTION_STATE, -1));
			}
		}, new IntentFilter(SugarSyncService.ACTION_CONNECTION_STATE_CHANGED));
		// Cleared after registering, so the first recorded state comes from the new login and not
		// from an earlier broadcast.
		states.clear();
		app.startService(new Intent(SugarSyncService.ACTION_LOGIN_2FA).setClass(app, SugarSyncService.class));
		// Stops once 2 has been seen or after 30 settles; get(0) below throws if no state arrived
		// at all.
		for (int i = 0; i < 30 && !states.contains(2); i++)
			phone.settle();
		assertEquals(Integer.valueOf(1), states.get(0));
		assertEquals(Integer.valueOf(2), states.get(states.size() - 1));
		server.stop();
	}
}
