package com.pelvabex.sugarsync.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A text file opened from its folder is downloaded and handed to the text viewer the user picks;
 * the viewer reads the server's bytes. (One test a class: the app's singletons outlive a test.)
 */
@RunWith(RobolectricTestRunner.class)
public class TextFileViewTest
{
	/** The phone's text viewer app. */
	public static class TextViewer extends Activity
	{
	}

	@Test
	public void textFileIsDownloadedAndHandedToTheViewer() throws Exception
	{
		ActivityInfo viewer = new ActivityInfo();
		viewer.packageName = RuntimeEnvironment.getApplication().getPackageName();
		viewer.name = TextViewer.class.getName();
		viewer.nonLocalizedLabel = "Text Viewer";
		ComponentName component = new ComponentName(viewer.packageName, viewer.name);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);

		Intent probe = new Intent(Intent.ACTION_VIEW);
		probe.setDataAndType(android.net.Uri.parse("content://com.pelvabex.sugarsync.service.ExportContentProvider/x/notes.txt"), "text/plain");
		System.out.println("PROBE " + RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(probe, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY));
		byte[] text = "twelve bytes".getBytes();
		Viewing v = new Viewing();
		v.upload("notes.txt", text);
		v.open("Magic Briefcase", "notes.txt", "Text Viewer");
		for (int i = 0; i < 100 && !(v.phone.top() instanceof TextViewer); i++)
			v.phone.settle();
		assertTrue(String.valueOf(v.phone.top()), v.phone.top() instanceof TextViewer);
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		try (InputStream in = v.phone.top().getContentResolver().openInputStream(v.phone.top().getIntent().getData()))
		{
			in.transferTo(shown);
		}
		assertArrayEquals(text, shown.toByteArray());
		v.server.stop();
	}
}
