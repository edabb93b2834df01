/*
 * Runs the app from a script of steps: main hands the server address to the Session test through a
 * system property, sends System.out to stderr and runs Session with JUnitCore. Session starts a
 * daemon thread that queues stdin lines, launches the app, then loops: apply one step, then print
 * the screen texts, the step's news and the notifications to the real stdout. Between steps next
 * keeps settling the phone, so the app runs on while input is awaited.
 */
package com.pelvabex.sugarsync.tools;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Test tooling, not part of the app: starts the app from its manifest's launcher under
 * Robolectric, with the server address ("host:port", first argument) in the app's settings.
 * Steps come one a line on standard input:
 *   tap TEXT_OR_ID        taps the view with that text or id name ("ROWTEXT/ID": that id in
 *                         the row that shows that text)
 *   type FIELD TEXT       types TEXT into the field with that id name or hint
 *   hold TEXT_OR_ID       holds a finger on it (a long press)
 *   slide ID VALUE        moves the slider with that id name to that value
 *   menu TITLE            picks the item with that title from the options menu
 *   enter FIELD           presses the keyboard's action key (search, done, ...) for that field
 *   swipe left|right      swipes the pager on the screen (left: next page)
 *   notification TEXT     taps the posted notification with that title or text
 *   put NAME TEXT         writes a file with that text into the phone's shared storage
 *   send PATH             another app shares that file of the shared storage with the app
 *   sendfiles PATH...     another app shares these files at once (SEND_MULTIPLE)
 *   sendtext TEXT         another app shares that text with the app
 *   camera                the user takes a picture with the phone's camera app
 *   getcontent            another app asks the app for a file (shows what it got back)
 *   back                  presses back
 *   home                  leaves the app with Home and comes back to it from the recent apps
 * Tap and hold look in the popup windows and dialogs first, and scroll lists to a row with the text;
 * like a finger, they reach nothing behind a dialog.
 * The phone's other app, camera, documents and mail apps, contacts and media store are stand-ins
 * in Phone. After the start and after each step it prints the texts the screen shows, one a line,
 * the pages of its web views ("web page: ADDRESS"), the toasts, clipboard and documents the step
 * brought ("toast: TEXT", "clipboard: TEXT", "document: PATH (N bytes)"), then the posted
 * notifications ("notification: TITLE | TEXT"), and an empty line. An empty line or the end of
 * input ends the run. While it waits for the next step the phone runs on, as a phone does
 * between a person's taps. Everything else goes to stderr.
 */
public class Launcher
{
	public static void main(String[] args)
	{
		// A system property, because JUnitCore creates Session itself and passes no arguments;
		// main needs args[0] and fails without one.
		System.setProperty("launcher.server", args[0]);
		// The real stdout is kept so it can be flushed before halting; the screen output reaches
		// it only through Session's own stream on FileDescriptor.out.
		PrintStream screen = System.out;
		System.setOut(System.err);
		// Runs the single test method; the failures' stack traces go to stderr, and success
		// decides the exit code, 0 or 1.
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		boolean ok = result.wasSuccessful();
		screen.flush();
		// halt: the app's threads never end, and Maven's exit hooks would print to stdout
		Runtime.getRuntime().halt(ok ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@LazyApplication(LazyLoad.ON)
	public static class Session
	{
		@Test
		public void run() throws Exception
		{
			// Opened on the process's stdout descriptor directly, past the System.out redirect,
			// with autoflush so each line goes out at once.
			PrintStream screen = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
			BufferedReader steps = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			// Lines pass from the blocking reader thread to the loop through this queue, so the
			// loop can poll without blocking and keep settling the phone.
			BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
			Thread reader = new Thread(() -> {
				try
				{
					for (String line; (line = steps.readLine()) != null; )
						lines.add(line);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// An empty line is queued at end of input or after a read error; the loop takes it
				// as the end of the run.
				lines.add("");
			});
			// Daemon, so a reader still blocked on stdin does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
			// the app starts on a phone with a camera
			Phone.hardware();
			// With lazy application loading the application is created at this call, after
			// Phone.hardware has set up the phone and before the server address is set and the app
			// launched.
			RuntimeEnvironment.getApplication();
			Phone.useServer(System.getProperty("launcher.server"));
			Phone phone = new Phone();
			phone.launch();
			// Starts empty, so the first pass performs no step and prints the screen as launched.
			String step = "";
			do
			{
				try
				{
					// Prefixes are tested with their trailing space, so "send " does not catch the
					// longer commands: "sendfiles a b" has f, not a space, at its fifth character.
					if (step.equals("back"))
						phone.back();
					else if (step.equals("home"))
						phone.home();
					else if (step.startsWith("tap "))
						phone.tap(step.substring(4));
					else if (step.startsWith("hold "))
						phone.hold(step.substring(5));
					else if (step.startsWith("menu "))
						phone.menu(step.substring(5));
					else if (step.startsWith("enter "))
						phone.enter(step.substring(6));
					else if (step.startsWith("swipe "))
						phone.swipe(step.substring(6));
					else if (step.startsWith("notification "))
						phone.notification(step.substring(13));
					else if (step.startsWith("send "))
						phone.send(step.substring(5));
					else if (step.startsWith("sendfiles "))
						phone.sendFiles(step.substring(10).split(" "));
					else if (step.startsWith("sendtext "))
						phone.sendText(step.substring(9));
					else if (step.equals("camera"))
						phone.camera();
					else if (step.equals("getcontent"))
						phone.getContent();
					else if (step.startsWith("type ") || step.startsWith("put ") || step.startsWith("slide "))
					{
						// At most three parts, so the text may contain spaces: "type query my
						// notes" gives field query and text "my notes"; a missing text becomes
						// empty.
						String[] parts = step.split(" ", 3);
						if (parts[0].equals("put"))
							phone.put(parts[1], parts.length > 2 ? parts[2] : "");
						else if (parts[0].equals("slide"))
							phone.slide(parts[1], Integer.parseInt(parts.length > 2 ? parts[2] : ""));
						else
							phone.type(parts[1], parts.length > 2 ? parts[2] : "");
					}
					else if (step.length() != 0)
						System.err.println("unknown step: " + step);
				}
				catch (IllegalArgumentException e)
				{
					// Catches IllegalArgumentException, which includes the NumberFormatException
					// from a slide without a number ("slide volume" parses ""), prints it to
					// stderr and goes on to print the screen.
					System.err.println(e.getMessage());
				}
				// The output is printed after every step, failed or unknown ones too, and ends
				// with an empty line so each step's output can be told apart.
				for (String text : phone.texts())
					screen.println(text);
				for (String news : phone.news())
					screen.println(news);
				for (String notification : phone.notifications())
					screen.println("notification: " + notification);
				screen.println();
			}
			while ((step = next(lines, phone)).length() != 0);
		}

		/** The next step (empty at the end of input); the phone runs on while it is awaited. */
		private static String next(BlockingQueue<String> lines, Phone phone)
		{
			String line;
			// Polls without blocking and settles the phone while no line has come; the empty line
			// queued at end of input is returned as the end signal.
			while ((line = lines.poll()) == null)
				phone.settle();
			return line;
		}
	}
}
