/*
 * Static helpers for file handling, file names and alert dialogs. moveFile tries a plain rename
 * first. If that fails, MountPointRenameHandler tries a rename into a Trash folder under a known
 * or newly probed mount point, and as a last resort the code copies, verifies with isCompleteCopy,
 * then deletes the origin through deleteFolder or deleteFile. Name helpers avoid collisions by
 * adding " (n)" before the extension. Mount points are kept in the settings store as one string
 * joined by POINT_DELIMITER, read when each handler is built and written back when a new point is
 * found.
 */
package com.pelvabex.app.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Constants;
import com.pelvabex.app.android.DBManager;
import com.pelvabex.app.android.SugarSyncDataExchange;
import com.pelvabex.app.android.TestBridge;
import com.pelvabex.log.Logger;
import com.pelvabex.sugarsync.R;
import com.pelvabex.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

public class MiscUtil
{
	/**
	 * 32 * 1024 = 32768 bytes per read in copyFile.
	 */
	private static final int BUFFER_SIZE = 32 * 1024;
	/**
	 * Settings key whose value holds the known mount points joined by POINT_DELIMITER;
	 * MountPointRenameHandler reads it in its constructor and rewrites it in storeMountPoints.
	 */
	public static final String MOUNT_POINTS = "com.pelvabex.app.android.util.MiskUtil.mount_points";
	private static final String POINT_DELIMITER = ":";

	/**
	 * Shows an alert for the first problem found and returns false; returns true with no dialog
	 * otherwise. For example "a b.txt" passes, "notes." fails the first check and " a" fails the
	 * loop, while a trailing space is allowed.
	 */
	public static boolean validateFilename(Activity act, String newName)
	{
		// Checking the length first also keeps charAt from being called with index -1 on an empty
		// name.
		if(newName.length() == 0 || newName.charAt(newName.length()-1) == '.')
		{
			MiscUtil.showSimpleOKAlertDialog(act, AndroidApp.getString(R.string.JavaApp_MiscUtil_valid_filename));
			return false;
		}

		for(int i=0; i<newName.length(); i++)
		{
			char c = newName.charAt(i);
			if(c == '*' || c == '|' || c == '/' || c == '\\' || c == ':' ||
					c == '"' || c == '<' || c == '>' || c == '?' || (i == 0 && c == ' '))
			{
				MiscUtil.showSimpleOKAlertDialog(act, AndroidApp.getString(R.string.JavaApp_MiscUtil_invalid_char));
				return false;
			}
		}
		return true;
	}

	/**
	 * The delete queue works depth first. A folder is deleted once listFiles reports it empty,
	 * or on its second visit, after its subfolders have been handled. listFiles
	 * returns null for a non-directory or on an I/O error, and such an entry is deleted and
	 * dropped from the queue.
	 */
	public static void deleteFolder(File folder, boolean moveToTrash)
	{
		// The trash target keeps only the folder's own name, so the parent path of the origin is
		// not kept.
		if(moveToTrash)
		{ 
			MiscUtil.moveFile(folder, new File(Constants.TRASH_DIR + "/" + folder.getName()));
		}
		else
		{
			// The queue is used as a stack: addFirst and peek work on the same end, so a subfolder
			// is handled before its parent is looked at again. The expanded set records folders
			// whose children were already queued.
			LinkedList<File> deleteQueue = new LinkedList<File>();
			HashSet<File> expanded = new HashSet<File>();
			deleteQueue.addFirst(folder);
			while(deleteQueue.size() != 0)
			{
				File f = deleteQueue.peek();
				File[] files = f.listFiles();
				// Example: folder A holds file x and empty folder B. On A's first visit x is
				// deleted and B is pushed. B lists as empty and is deleted. A is then visited
				// again, lists as empty, and is deleted. If a child could not be deleted, the
				// failed add still sends A down this branch, so the loop always ends.
				if(files == null || files.length == 0 || !expanded.add(f))
				{
					MiscUtil.deleteFile(f, false);
					deleteQueue.removeFirst();
				}
				else
				{
					for(int i=0; i<files.length; i++)
					{
						// Plain files are deleted at once and only non-files are queued. A queued
						// entry that is not a directory gets null from listFiles and is deleted on
						// its first visit.
						if(files[i].isFile())
							MiscUtil.deleteFile(files[i], false);
						else
							deleteQueue.addFirst(files[i]);
					}
				}
			}
		}
	}

	/**
	 * The result of file.delete() is ignored, so a failed delete leaves no trace beyond the
	 * warning log written just before it.
	 */
	public static void deleteFile(File file, boolean moveToTrash)
	{
		if(moveToTrash)
		{ 
			moveFile(file, new File(Constants.TRASH_DIR + "/" + file.getName()));
		}
		else
		{
			String filePath = file.getAbsolutePath();
			// Audio files are removed from the media library first, so the library does not keep
			// an entry for a file that no longer exists.
			if(AndroidExtensionUtil.getInstance().isAudio(filePath))
				MediaRegister.getInstance().removeFileFromLibrary(filePath, false);

			Logger.getInstance().warn("Delete file:" + file + " general delete.");
			file.delete();
		}
	}

	/**
	 * The OK button only dismisses the dialog. The dialog stays cancelable and gets an owner
	 * activity only when the context is an Activity.
	 */
	public static void showSimpleOKAlertDialog(Context context, String title, String msg)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(title);
		adb.setMessage(msg);
		adb.setPositiveButton(AndroidApp.getString(R.string.JavaApp_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		AlertDialog dlg = adb.create();
		if(context instanceof Activity)
		{
			dlg.setOwnerActivity((Activity)context);
		}
		dlg.show();
	}

	public static void moveFile(File origin, File dist)
	{
		if(origin.renameTo(dist) == false)
		{
			// On RENAME_SUCCESS the origin ends up in the Trash folder of a mount point under a
			// unique name, not at dist.
			MountPointRenameHandler handler = new MountPointRenameHandler(origin);
			int check = handler.doRename();
			switch(check)
			{
				case MountPointRenameHandler.RENAME_FAILED:
					Logger.getInstance().error("MiscUtil.moveFile could not rename the file:" + origin + " use copy instead");
					// dist is made unique here because the copy must not land on an existing
					// entry.
					File target = MiscUtil.generateUniqueFile(dist);
					MiscUtil.copyFileOrFolder(origin, target);
					// The origin is deleted only after every file is found in the copy with the
					// same length, so a partial copy leaves the origin in place.
					if(!isCompleteCopy(origin, target))
					{
						Logger.getInstance().error("MiscUtil.moveFile could not copy the file:" + origin);
						break;
					}
					if(origin.isDirectory())
						MiscUtil.deleteFolder(origin, false);
					else
						MiscUtil.deleteFile(origin, false);
					break;
				case MountPointRenameHandler.COULD_NOT_RENAME_MOUNT_POINT:
					Logger.getInstance().error("MiscUtil.moveFile coult not rename mount point " + origin);
					break;
				// Success needs no further work.
				case MountPointRenameHandler.RENAME_SUCCESS:
			}
		}
	}

	/**
	 * Compares by structure and byte length only, not by content. Every entry under a source
	 * folder must exist in the copy, but extra entries in the copy are ignored. An unreadable
	 * source folder counts as incomplete.
	 */
	public static boolean isCompleteCopy(File origin, File copy)
	{
		if(!origin.isDirectory())
			return copy.isFile() && copy.length() == origin.length();
		File[] files = origin.listFiles();
		if(files == null || !copy.isDirectory())
			return false;
		for(File f : files)
		{
			if(!isCompleteCopy(f, new File(copy, f.getName())))
				return false;
		}
		return true;
	}

	/**
	 * Copies breadth-first, rebuilding the folder tree under a unique root. Example: origin /a/b
	 * with dist /c/b already present gives root /c/b (1), and /a/b/d/f becomes /c/b (1)/d/f.
	 */
	public static void copyFileOrFolder(File origin, File dist)
	{
		File file = MiscUtil.generateUniqueFile(dist);
		if(origin.isDirectory() == false)
		{
			copyFile(origin, file);
			return;
		}
		String toCopyDir = file.getPath();
		LinkedList<File> queue = new LinkedList<File>();
		queue.add(origin);
		while(!queue.isEmpty())
		{
			File copyDir = queue.poll(); 
			// Removing the origin's path prefix leaves the relative part, for example "/d" for
			// /a/b/d, which is appended to the new root.
			String addPath = copyDir.getPath().substring(origin.getPath().length()); 
			String copyDirPath = toCopyDir + addPath;
			// Each folder is created before it is listed, so empty source folders are recreated
			// too.
			new File(copyDirPath).mkdirs();
			File[] files = copyDir.listFiles();
			// listFiles can return null for an unreadable folder, which is then skipped.
			if(files == null)
				continue;
			for(File f : files)
			{
				if(f.isDirectory())
					queue.add(f);
				else
					copyFile(f, new File(copyDirPath + File.separator + f.getName()));
			}
		}
	}

	/**
	 * Returns dist itself when it does not exist; generateUniquePath relies on that identity.
	 * Otherwise tries "name (1).ext", "name (2).ext" and so on in the same parent until a free one
	 * is found. Example: if report.pdf and report (1).pdf exist, the result is report (2).pdf.
	 */
	public static File generateUniqueFile(File dist)
	{
		if(dist.exists() == false)
		{
			return dist;
		}
		else
		{
			String fileName;
			String ext;
			String parentPath = dist.getParent();
			String fullName = dist.getName();
			// Directories are never split at a dot, so a folder named v1.2 becomes "v1.2 (1)". A
			// file with no dot gets no extension part.
			int i = (dist.isDirectory()) ? -1 : fullName.lastIndexOf('.');
			if(i != -1)
			{
				ext = fullName.substring(i+1);
				fileName = fullName.substring(0, i);
			}
			else
			{
				ext = "";
				fileName = fullName;
			}
			int index = 1;

			File file;
			do
			{
				String actualFileName = parentPath + File.separator + fileName + " (" + index + ")";  
				if(i != -1) 
					actualFileName += ("." + ext);
				file = new File(actualFileName);
				index++;
			}
			while(file != null && file.exists() == true);
			return file; 
		}
	}

	/**
	 * Returns the input string unchanged when nothing exists there. Otherwise it returns the
	 * absolute path of the new name.
	 */
	public static String generateUniquePath(String initialPath)
	{		
		File f = new File(initialPath);
		File result = generateUniqueFile(f);
		
		// A reference comparison is enough because generateUniqueFile hands back the same object
		// when no new name was needed.
		if ( result != f ){
			String path = result.getAbsolutePath();
			// File drops a trailing slash, so it is added back; for example an existing "/x/dir/"
			// becomes "/x/dir (1)/".
			if (initialPath.endsWith("/") && !path.endsWith("/"))
				path += "/";
			initialPath = path;
		}
		return initialPath;		
	}

	/**
	 * Builds parent + name, with the parent ending in a slash and a trailing slash added for
	 * directories. When unique is set, an existing path gets a " (n)" suffix.
	 */
	public static String generateValidPath(String parentPath, String fileName, boolean directory, boolean unique)
	{
		// Make sure parent path ends with /
		if ( !parentPath.endsWith("/") )
			parentPath += "/";

		// check for bad characters
		if (FileUtil.nameContainsInvalidCharacters(fileName))
			fileName = FileUtil.encodeNameWithInvalidCharacters(fileName);

		// make sure the name is not too long
		int remainder = 249 - parentPath.length();
		// The end of the name is kept, so an extension survives the cut. Example: a 49-character
		// parent gives remainder 200, and a 250-character name keeps its last 200 characters. The
		// slash for a directory is added after this cut.
		if (fileName.length() > remainder ){
			fileName = fileName.substring(fileName.length() - remainder);
		}
		
		// If a directory add trailing slash
		if ( directory )
			fileName += "/";
		
		// generate path
		String validPath;
		if ( unique )
			validPath = generateUniquePath(parentPath + fileName);
		else
			validPath = parentPath + fileName;
		return validPath;
	}
	
	/**
	 * A counter of 0 returns the name unchanged.
	 */
	public static String generateNameWithCounter(String initial, int counter, boolean directory)
	{
		if ( counter != 0 )
		{
			//
			// Check for extension, if exists, insert paranthesis with counter before the extension.
			// 
			
			int extStart = initial.lastIndexOf('.');
			String name = initial;
			String ext = null;
			// An extension is split off only for files, and only when the dot is neither the first
			// nor the last character. So "photo.jpg" with 2 gives "photo (2).jpg", while ".hidden"
			// with 1 gives ".hidden (1)" and "a." with 1 gives "a. (1)".
			if ( directory == false && extStart > 0 && extStart < initial.length()-1 )
			{
				name = initial.substring(0, extStart); 
				ext = initial.substring(extStart+1);
			}
			if ( ext != null )
				initial = String.format(Locale.US, "%s (%d).%s", name, counter, ext);
			else
				initial = String.format(Locale.US, "%s (%d)", name, counter);
		}
		return initial;
	}

	/**
	 * Errors are only logged; callers such as moveFile check the result separately through
	 * isCompleteCopy.
	 */
	public static void copyFile(File origin, File dist)
	{
		// length() is also 0 for a source that does not exist, which then gives an empty
		// destination. createNewFile leaves an existing destination as it is.
		if(origin.length() == 0)
		{
			try
			{
				dist.createNewFile();
			}
			catch (IOException e)
			{
				Logger.getInstance().error("MiscUtil.copyFile exception", e);
			}
		}
		else
		{
			try
			{
				FileInputStream in = new FileInputStream(origin);
				// FileOutputStream replaces any existing content of dist.
				FileOutputStream out = new FileOutputStream(dist); 
				byte[] buffer = new byte[BUFFER_SIZE];
				int size = in.read(buffer);
				// Each read may return fewer bytes than the buffer holds, so only size bytes are
				// written; -1 marks end of input.
				while (size != -1)
				{
					out.write(buffer, 0, size);
					size = in.read(buffer);
				}
				in.close();
				out.close();
			}
			catch(IOException e)
			{
				Logger.getInstance().error("MiscUtil.copyFile exception", e);
			}
		}
	}

	public static void showTransferErrorDialog(final Context context, long errorCode)
	{
		// Code 9 selects the network title and message; every other code gets the general pair.
		boolean noConnectivity = (errorCode == 9L);
		
		int title = noConnectivity ? 
				R.string.MiscUtil_errorNetwork_title : R.string.MiscUtil_errorGeneral_title;

		int message = noConnectivity ? 
				R.string.MiscUtil_errorNetwork_message : R.string.MiscUtil_errorGeneral_message;
		
		showSimpleOKAlertDialog(context, AndroidApp.getString(title), AndroidApp.getString(message));
	}
	
	public static void showSimpleOKAlertDialog(Context context, String msg)
	{
		// A null context falls back to the main activity held by the data-exchange singleton. The
		// dialog has no title.
		showSimpleOKAlertDialog(context == null ? 
				SugarSyncDataExchange.getInstance().getMainActivity() : context, null, msg);
	}

	public static void showSimpleOKAlertDialog(Activity activity, String title, String msg, final DialogInterface.OnClickListener okListener)
	{
		createSimpleOKAlertDialog(activity, title, msg, okListener).show();
	}

	public static void showSimpleOKAlertDialog(Activity activity, String msg, final DialogInterface.OnClickListener okListener)
	{
		showSimpleOKAlertDialog(activity, null, msg, okListener);
	}

	/**
	 * Unlike the Context version, this dialog cannot be cancelled, so only the OK button closes it
	 * and okListener decides what follows. The caller must show it.
	 */
	public static AlertDialog createSimpleOKAlertDialog(Activity activity, String title, String msg, final DialogInterface.OnClickListener okListener)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(title);
		adb.setMessage(msg);
		adb.setCancelable(false);
		adb.setPositiveButton(AndroidApp.getString(R.string.JavaApp_ok), okListener);

		AlertDialog dlg = adb.create();
		dlg.setOwnerActivity(activity);
		return dlg;
	}

	/**
	 * Returns the dialog without showing it. It is also registered with TestBridge as the last
	 * dialog, along with its two listeners.
	 */
	public static AlertDialog createYesNoAlertDialog(Activity activity, String title, String msg, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(title);
		adb.setMessage(msg);
		adb.setCancelable(false);
		adb.setPositiveButton(AndroidApp.getString(R.string.JavaApp_yes), yesListener);
		adb.setNegativeButton(AndroidApp.getString(R.string.JavaApp_no), noListener);

		AlertDialog dlg = adb.create();
		dlg.setOwnerActivity(activity);

		TestBridge.setLastDialog(dlg);
		// No third handler is given here.
		TestBridge.setDialogHandlers(yesListener, noListener, null);
		TestBridge.sendTestEvent(3, title);

		return dlg;
	}
	
	public static AlertDialog createYesNoAlertDialog(Activity activity, String title, String msg, String yesTitle, final DialogInterface.OnClickListener yesListener, String noTitle, final DialogInterface.OnClickListener noListener)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(title);
		adb.setMessage(msg);
		adb.setCancelable(false);

		// A null button title falls back to the default yes or no string.
		yesTitle = ( yesTitle == null ) ? AndroidApp.getString(R.string.JavaApp_yes) : yesTitle;
		adb.setPositiveButton(yesTitle, yesListener);

		noTitle = ( noTitle == null ) ? AndroidApp.getString(R.string.JavaApp_no) : noTitle;
		adb.setNegativeButton(noTitle, noListener);

		AlertDialog dlg = adb.create();
		dlg.setOwnerActivity(activity);

		TestBridge.setLastDialog(dlg);
		TestBridge.setDialogHandlers(yesListener, noListener, null);
		TestBridge.sendTestEvent(3, title);

		return dlg;
	}
	
	public static void showYesNoAlertDialog(Activity activity, String title, String msg, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener)
	{
		// Passing null titles sends this through the overload with custom titles, so the default
		// strings are used.
		AlertDialog dlg = createYesNoAlertDialog(activity, title, msg, null, yesListener, null, noListener);
		dlg.show();
	}
	
	public static void showYesNoAlertDialog(Activity activity, String title, String msg, String yesTitle, final DialogInterface.OnClickListener yesListener, String noTitle, final DialogInterface.OnClickListener noListener)
	{
		AlertDialog dlg = createYesNoAlertDialog(activity, title, msg, yesTitle, yesListener, noTitle, noListener);
		dlg.show();
	}
	
	public static void showYesNoAlertDialog(Activity activity, String msg, final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener)
	{
		showYesNoAlertDialog(activity, null, msg, yesListener, noListener);
	}

	/**
	 * No title is set, and the button titles are used exactly as given.
	 */
	public static AlertDialog createYesNeutralNoAlertDialog(Activity activity, String msg, String yesTitle, final DialogInterface.OnClickListener yesListener, String neutralTitle, final DialogInterface.OnClickListener neutralListener, String noTitle, final DialogInterface.OnClickListener noListener)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setMessage(msg);
		adb.setCancelable(false);
		adb.setPositiveButton(yesTitle, yesListener);
		adb.setNeutralButton(neutralTitle, neutralListener);
		adb.setNegativeButton(noTitle, noListener);

		AlertDialog dlg = adb.create();
		dlg.setOwnerActivity(activity);

		TestBridge.setLastDialog(dlg);
		// The neutral listener is not passed to TestBridge; only the yes and no listeners are.
		TestBridge.setDialogHandlers(yesListener, noListener, null);
		TestBridge.sendTestEvent(3, null);

		return dlg;
	}
	
	public static void showYesNeutralNoAlertDialog(Activity activity, String msg, String yesTitle, final DialogInterface.OnClickListener yesListener, String neutralTitle, final DialogInterface.OnClickListener neutralListener, String noTitle, final DialogInterface.OnClickListener noListener)
	{
		createYesNeutralNoAlertDialog(activity, msg, yesTitle, yesListener, neutralTitle, neutralListener, noTitle, noListener).show();
	}

	/**
	 * id names a string resource holding the address. An ACTION_VIEW intent lets the system choose
	 * the activity that opens it.
	 */
	public static void goToUrl(Activity act, int id)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(act.getString(id));
		i.setData(uri);
		act.startActivity(i);
	}

	/**
	 * Only the first occurrence of clickableText gets a span.
	 */
	public static void clickify(TextView view, String clickableText, final ClickSpan.OnClickListener listener)
	{
		CharSequence text = view.getText();
		String string = text.toString();
		ClickSpan span = new ClickSpan(listener);

		int start = string.indexOf(clickableText);
		int end = start + clickableText.length();
		// If the text is not found, the view is left unchanged.
		if( start == -1 )
			return;

		// A Spannable text is changed in place. Any other text is copied into a SpannableString,
		// which must be set back on the view.
		if( text instanceof Spannable )
		{
			((Spannable)text).setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else
		{
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		MovementMethod m = view.getMovementMethod();
		// ClickableSpan only receives clicks when the view uses LinkMovementMethod, so it is set
		// unless one is already there.
		if((m == null) || !(m instanceof LinkMovementMethod))
		{
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Runs task on a new thread and blocks the caller until it finishes. A null syncObj returns at
	 * once without running the task.
	 */
	public static void runAndWaitInSeparateThread(final Object syncObj, final Runnable task)
	{
		if(syncObj == null)
		{
			return;
		}
		// The caller holds the lock while starting the thread, and wait releases it. So the
		// worker's notify cannot run before the caller is waiting.
		synchronized(syncObj)
		{
			Thread t = new Thread()
			{
				@Override
				public void run()
				{
					task.run();
					synchronized(syncObj)
					{
						syncObj.notify();
					}
				}
			};
			t.start();
			try
			{
				// If interrupted, the wait ends after logging, while the task may still be
				// running.
				syncObj.wait();
			}
			catch (InterruptedException e)
			{
				Logger.getInstance().error("MiscUtil exception:", e);
			}
		}
	}

	/**
	 * Picks the text to show for a given number of objects.
	 */
	public static interface PluralForm
	{
		String getCorrectString(int objectsCount);
	}

	/**
	 * Texts for 0, 1 and more objects from one ChoiceFormat template.
	 */
	public static PluralForm getPluralForm(String choiceTemplate)
	{
		return new EnglishPlurarForm(choiceTemplate);
	}

	/**
	 * Forwards a click to a listener that takes no arguments, ignoring the clicked view. A null
	 * listener makes the click do nothing.
	 */
	public static class ClickSpan extends ClickableSpan
	{
		private ClickSpan.OnClickListener mListener;

		public ClickSpan(ClickSpan.OnClickListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onClick(View widget)
		{
			if( mListener != null )
			{
				mListener.onClick();
			}
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			// Every span is drawn in this one fixed color and underlined, whatever the TextView's
			// own text color is.
			ds.setColor(-12339638);
			ds.setUnderlineText(true);
		}

		public static interface OnClickListener
		{
			void onClick();
		}
	}

	/**
	 * Moves a file that the plain rename could not move into a Trash folder under a mount point
	 * that contains it.
	 */
	static class MountPointRenameHandler
	{
		public static final int RENAME_FAILED = 0;
		public static final int RENAME_SUCCESS = 1;
		public static final int COULD_NOT_RENAME_MOUNT_POINT = 2;

		File origin;
		/**
		 * Filled in the constructor from the setting. When the setting is empty there is one
		 * default entry, "/sdcard", because File removes the trailing slash.
		 */
		Vector<String> mountPoints;

		public MountPointRenameHandler(File origin)
		{
			this.origin = origin;
			mountPoints = new Vector<String>();
			String mountPointPackage = DBManager.getInstance().getSetting(MOUNT_POINTS);
			if(mountPointPackage != null && mountPointPackage.length() != 0)
			{
				String[] points = mountPointPackage.split(POINT_DELIMITER);
				for(String point : points)
				{
					mountPoints.add(point);
				}
			}
			else
			{
				mountPoints.add(new File("/sdcard/").getPath());
			}
		}

		/**
		 * Tries the known points first. If that fails, it probes for a new point, stores it and
		 * tries once more, but only if the point is not already known.
		 */
		public int doRename()
		{
			int check = renameUsingExisting();
			if(check == RENAME_FAILED)
			{
				String newPoint = generateNewMountPoint();
				if(newPoint != null)
				{
					if(!mountPoints.contains(newPoint))
					{
						mountPoints.add(newPoint);
						storeMountPoints();
						check = renameUsingExisting();
					}
					else
					{
						check = RENAME_FAILED;
					}
				}
				else
				{
					check = RENAME_FAILED;
				}
			}
			return check;
		}

		/**
		 * Points are tried in list order, and the first rename that succeeds ends the loop. A
		 * prefix match creates "<point>/Trash" and renames the origin into it under a unique name.
		 */
		private int renameUsingExisting()
		{
			int result = RENAME_FAILED;
			for(String point : mountPoints)
			{
				// An origin that is the mount point itself is never moved.
				if(origin.getPath().equals(point))
				{
					result = COULD_NOT_RENAME_MOUNT_POINT;
					break;
				}
				if(origin.getPath().startsWith(point) == false)
				{
					continue;
				}
				new File(point + File.separator + "Trash").mkdirs();
				if(true == origin.renameTo(generateUniqueFile(new File(point + File.separator + "Trash" + File.separator + origin.getName()))))
				{
					result = RENAME_SUCCESS;
					break;
				}
			}
			return result;
		}

		/**
		 * Finds the highest folder reachable by rename from the origin's folder. It creates a
		 * probe file there and renames it into each parent in turn. Example: for /mnt/sd/a/f.txt,
		 * renames into /mnt/sd/a and /mnt/sd succeed but the one into /mnt fails, so the result is
		 * "/mnt" plus "/sd", which is "/mnt/sd".
		 */
		private String generateNewMountPoint()
		{
			File probe = generateUniqueFile(new File((origin.isDirectory() ? origin.getPath() : origin.getParent()) + File.separator + "probe"));
			File pointProbe = origin.isDirectory() ? origin : origin.getParentFile();
			String result = null;
			String add = null;
			while(pointProbe != null && result == null)
			{
				try
				{
					// The probe is created again on each pass because the cleanup at the end of
					// the previous pass deleted it.
					if(false == probe.createNewFile())
					{
						Logger.getInstance().error("MountPointRenameHandler.generateNewMountPoint could not create new file");
						return null;
					}
				}
				catch (IOException e)
				{
					Logger.getInstance().error("MountPointRenameHandler.generateNewMountPoint could not create new file", e);
					return null;
				}
				result = pointProbe.getPath();
				File renameTo = generateUniqueFile(new File(pointProbe.getPath() + File.separator + "probe2"));
				if(true == probe.renameTo(renameTo))
				{
					result = null;
					add = pointProbe.getName();
					pointProbe = pointProbe.getParentFile();
				}
				else
				{
					// If the very first rename failed, there is no lower folder to report, so the
					// result is null.
					if(add != null)
					{
						result += (File.separator + add);
					}
					else
					{
						pointProbe = null;
						result = null;
					}
				}
				// Both files are deleted each pass. Only one of them exists at this point,
				// depending on whether the rename succeeded.
				renameTo.delete();
				probe.delete();
			}
			return result;
		}

		/**
		 * Rewrites the whole setting from the current list, in list order.
		 */
		private void storeMountPoints()
		{
			String res = "";
			for(String point : mountPoints)
			{
				if(res.length() > 0)
				{
					res += POINT_DELIMITER;
				}
				res += point;
			}
			DBManager.getInstance().setSetting(MOUNT_POINTS, res);
		}
	}
}
