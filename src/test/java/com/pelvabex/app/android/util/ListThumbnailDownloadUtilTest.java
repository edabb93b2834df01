package com.pelvabex.app.android.util;

import static org.junit.Assert.assertTrue;

import com.pelvabex.app.recordwrapper.BBImageFileRecord;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A thumbnail queued and started just as the idle worker has found the queue empty, but before it
 * waits, is still downloaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ListThumbnailDownloadUtilTest {
	@Test
	public void recordQueuedBeforeTheWorkerWaitsIsTaken() throws Exception {
		final CountDownLatch taken = new CountDownLatch(1);
		BBImageFileRecord rec = new BBImageFileRecord() {
			@Override
			public String getPath() {
				return "/sc/1/a.jpg";
			}

			@Override
			public long getImageRotation() {
				taken.countDown();
				return 0;
			}
		};
		ListThumbnailDownloadUtil util = new ListThumbnailDownloadUtil(null);
		util.startDownload();
		Thread worker = ReflectionHelpers.getField(util, "downloadThread");
		Object queue = ReflectionHelpers.getField(util, "downloadList");
		for (int i = 0; i < 500 && worker.getState() != Thread.State.WAITING; i++)
			Thread.sleep(10);
		synchronized (worker) {
			worker.notify();
			synchronized (queue) {
				// the woken worker leaves its wait and stops at the queue check
				for (int i = 0; i < 500 && !blockedOn(worker, "Vector"); i++)
					worker.wait(10);
				assertTrue(blockedOn(worker, "Vector"));
			}
			// it finds the queue empty and stops before the wait on its monitor
			for (int i = 0; i < 500 && !blockedOn(worker, "ListThumbnailDownloadUtil"); i++)
				Thread.sleep(10);
			assertTrue(blockedOn(worker, "ListThumbnailDownloadUtil"));
			util.addThumbDownload(rec);
			util.startDownload();
		}
		assertTrue(taken.await(10, TimeUnit.SECONDS));
		util.stopThumbDownloads();
	}

	private static boolean blockedOn(Thread t, String lock) {
		return t.getState() == Thread.State.BLOCKED
			&& String.valueOf(ManagementFactory.getThreadMXBean().getThreadInfo(t.getId()).getLockName()).contains(lock);
	}
}
