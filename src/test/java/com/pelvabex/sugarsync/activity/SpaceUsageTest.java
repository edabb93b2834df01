/*
 * Checks that the settings screen shows the quota set on the server, formatted the way the app
 * formats sizes. The expected text is built with the app's own template and formatSize, so the
 * check does not depend on locale or unit wording.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertTrue;

import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.SubscriptionStatus;
import com.pelvabex.sugarsync.cache.ServiceRegistry;
import com.pelvabex.sugarsync.tools.Phone;

import java.text.MessageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.CloudServer;

/**
 * The settings screen shows the account's quota as the server reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceUsageTest
{
	@Test
	public void settingsShowTheQuotaFromTheServer() throws Exception
	{
		CloudServer server = CloudServer.startForTest("space@example.com", "secret123");
		server.store.setSubscriptionStatus("space@example.com", SubscriptionStatus.STATUS_ACCOUNT_OK);
		// 7L << 30 is 7,516,192,768 bytes. The L suffix keeps it long, because 7 << 30 in int
		// arithmetic exceeds 2,147,483,647 and would wrap.
		server.store.setQuota("space@example.com", 7L << 30);
		Phone phone = Phone.loggedIn(server.address(), "space@example.com", "secret123");

		phone.tap("nav_settings_extra");
		String[] sizes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.byte_sizes);
		// The first argument is "0%" since the test stores no files. The size comes from the
		// account's own formatter with the byte_sizes unit names.
		String quota = MessageFormat.format(text(R.string.Preferences_space_used_summary_template), "0%",
			ServiceRegistry.instance.getAccount().formatSize(7L << 30, sizes));
		assertTrue(phone.waitFor(quota, 30));
		server.stop();
	}

	/**
	 * Looks up a string resource through the test application.
	 */
	private static String text(int id)
	{
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
