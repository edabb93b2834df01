/*
 * Checks that a resume run is carried on one step per resume signal, in both resume-watcher
 * classes. Handlers, and then actions, are registered and a resume is triggered. Two more signals
 * follow, and the recorded names must read A, B, C each time.
 */
package com.pelvabex.sugarsync.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.pelvabex.sugarsync.cache.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * When one resume handler (or action) after another stops the run, each resume signal goes on
 * to the next one, in both generations of the resume watcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeChainTest
{
	@Test
	public void eachSignalGoesOnToTheNextHandler() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> ran = new ArrayList<String>();

		ResumeWatcher watcher = ResumeWatcher.INSTANCE;
		for (final String name : new String[] { "A", "B", "C" }) {
			watcher.addHandler(new ActivityHelper.ActivityChecker() {
				public boolean handleActivity(Activity a, boolean force) {
					ran.add(name);
					return !name.equals("C");
				}
				public int getPriority() {
					// A gets priority 3 and B and C get 2, yet the assertion expects A first even
					// though it was added first anyway; B and C keep the order they were added in.
					return name.equals("A") ? 3 : 2;
				}
			});
		}
		// A and B return true and C returns false. One resume plus two signals yields exactly
		// three entries, so each true ends that step and the next signal picks up at the next
		// handler.
		watcher.onActivityResumed(activity);
		watcher.onResumeSignal();
		watcher.onResumeSignal();
		assertEquals("[A, B, C]", ran.toString());

		// Clearing keeps the second assertion about the older watcher alone.
		ran.clear();
		com.pelvabex.sugarsync.ResumeWatcher older = com.pelvabex.sugarsync.ResumeWatcher.getInstance();
		// These are added as C, B, A, all of the same type, but the expected order is A, B, C, so
		// the older watcher runs its actions in reverse of the order they were added.
		for (final String name : new String[] { "C", "B", "A" }) {
			older.addAction(new com.pelvabex.sugarsync.ResumeWatcher.ResumeAction() {
				public boolean runActionAndStopIfNeeded(Activity a, boolean unknown) {
					ran.add(name);
					return !name.equals("C");
				}
				public int getActionType() {
					return RUN_EVERYTIME_TYPE;
				}
			});
		}
		older.handleResume(activity);
		older.continueProcessActions();
		older.continueProcessActions();
		assertEquals("[A, B, C]", ran.toString());
	}
}
