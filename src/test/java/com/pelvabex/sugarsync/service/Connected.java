package com.pelvabex.sugarsync.service;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.tools.Phone;

import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * Test helper: the stand-in server with a paid account, and the app's service logging in to it
 * the way the login screen asks it to.
 */
class Connected
{
	static final String USER = "user@example.com";
	static final String PASSWORD = "secret1";

	static CloudServer server() throws Exception
	{
		CloudServer server = CloudServer.startForTest(USER, PASSWORD);
		server.store.setSubscriptionStatus(USER, SubscriptionStatus.STATUS_ACCOUNT_OK);
		Phone.useServer(server.address());
		// the Firebase project values a release build gets from its google-services file
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
			.setApplicationId("1:1:android:1").setProjectId("test").setApiKey("test").build());
		return server;
	}

	/**
	 * Sends the service ACTION_LOGIN and runs the phone until the service reports a final
	 * connection state (2 connected, 3 sign-in refused, 4 no connection); returns it, or -1.
	 */
	static int logIn(Phone phone, String password)
	{
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(SugarSyncService.ACTION_LOGIN).setClass(app, SugarSyncService.class)
			.putExtra(SugarSyncService.EXTRA_UN, USER).putExtra(SugarSyncService.EXTRA_PW, password));
		long end = System.currentTimeMillis() + 30000;
		while (state() < 2 && System.currentTimeMillis() < end)
			phone.settle();
		return state();
	}

	static int state()
	{
		Intent sticky = RuntimeEnvironment.getApplication().registerReceiver(null,
			new IntentFilter(SugarSyncService.ACTION_CONNECTION_STATE_CHANGED));
		return sticky == null ? -1 : sticky.getIntExtra(SugarSyncService.EXTRA_CONNECTION_STATE, -1);
	}
}
