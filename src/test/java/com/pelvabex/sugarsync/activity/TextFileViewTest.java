/*
 * Installs a fake text viewer in the package manager, opens a text file from its folder, and
 * checks that the viewer gets an intent whose data uri yields the exact bytes uploaded. An
 * activity monitor captures the app's implicit VIEW intent into a one-element array. The test
 * settles the app until that array is filled, then reads the uri through the content resolver.
 */
package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * A text file opened from its folder is downloaded and handed to the phone's text viewer app,
 * which reads the server's bytes. (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class TextFileViewTest
{
	/** Installs a text viewer app on the phone and returns the intents that start it. */
	private static Intent[] installTextViewer(Application app) throws Exception
	{
		// The package, activity and VIEW filter for text/plain with CATEGORY_DEFAULT together let
		// an implicit view intent for a text file resolve to this activity.
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = "org.example.textviewer";
		ActivityInfo viewer = new ActivityInfo();
		viewer.packageName = pkg.packageName;
		viewer.name = pkg.packageName + ".View";
		viewer.nonLocalizedLabel = "Text Viewer";
		shadowOf(app.getPackageManager()).installPackage(pkg);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg.packageName, viewer.name), filter);
		// A one-element array so the anonymous monitor can store the intent the caller later
		// reads.
		final Intent[] started = new Intent[1];
		ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor()
		{
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent)
			{
				// Only implicit VIEW intents are recorded, so the app's own explicit activity
				// starts leave the slot alone. Returning null lets each start go on normally.
				if (intent.getComponent() == null && Intent.ACTION_VIEW.equals(intent.getAction()))
					started[0] = intent;
				return null;
			}
		});
		return started;
	}

	@Test
	public void textFileIsDownloadedAndHandedToTheViewer() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent[] viewer = installTextViewer(app);
		// "twelve bytes" is 12 bytes. The same array is uploaded and later compared byte for byte.
		byte[] text = "twelve bytes".getBytes();
		Viewing v = new Viewing();
		v.upload("notes.txt", text);
		v.open("Magic Briefcase", "notes.txt");
		// Settles at most 100 times, stopping as soon as the monitor has caught the intent.
		for (int i = 0; i < 100 && viewer[0] == null; i++)
			v.phone.settle();
		assertNotNull(v.phone.texts().toString(), viewer[0]);
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// Reads through the uri the viewer got, which proves another app can open it and that it
		// holds the downloaded file.
		try (InputStream in = app.getContentResolver().openInputStream(viewer[0].getData()))
		{
			in.transferTo(shown);
		}
		assertArrayEquals(text, shown.toByteArray());
		v.server.stop();
	}
}
