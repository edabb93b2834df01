package com.pelvabex.app.android.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.Analytics;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.SessionState;
import com.pelvabex.app.android.StoragePaths;
import com.pelvabex.sugarsync.R;
import com.pelvabex.sugarsync.view.AlertDialogFragment;

import app.log.Logger;
import app.util.Android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Vector;

public class MiscUtil {

	/**
	 * This span runs the callback on click and draws underlined, coloured text; a null callback
	 * makes clicks do nothing.
	 */
	public static class CallbackSpan extends ClickableSpan {

        public interface ClickCallback {
            void onClicked();
        };

        private ClickCallback callback;

        CallbackSpan(ClickCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onClick(View widget) {
            if (callback != null) callback.onClicked();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xff43b64a);
            ds.setUnderlineText(true);
        }
    }

    /**
     * Adds a clickable link to a TextView
     * @param textView
     *  the TextView with the string to contain the clickable region
     * @param linkString
     *  the substring region to become clickable
     * @param cb
     *  the implementation that a listener can handle a clicked on event
     */
    
    public static void addClickableSpan(TextView textView, String linkString, CallbackSpan.ClickCallback cb) {
        CharSequence text = textView.getText();
        String string = text.toString();
        CallbackSpan span = new CallbackSpan(cb);
        // Only the first occurrence of linkString becomes clickable. If it is absent, the text is
        // left unchanged.
        int start = string.indexOf(linkString);
        if (start == -1) return;
        int end = start + linkString.length();
        // Spannable text is changed in place. Other text is wrapped in a new SpannableString and
        // set back on the view.
        if (text instanceof Spannable) {
            ((Spannable)text).setSpan(span, start, end,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }
        MovementMethod m = textView.getMovementMethod();
        // Spans only get click events under LinkMovementMethod, so it is installed unless one is
        // already set.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

	public static void copyFile(File srcFile, File dstFile) {
        // For an empty source, createNewFile makes the target file but leaves an existing target
        // untouched.
        if (srcFile.length() == 0) {
            try {
				dstFile.createNewFile();
			} catch (IOException e) {
				Logger.getInstance().error("MiscUtil.copyFile exception", e);
			}
        } else {
            try {
                FileInputStream in = new FileInputStream(srcFile);
                FileOutputStream out = new FileOutputStream(dstFile);
                int bytesRead;
                // The file is copied in 32 KB chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[32768];
                bytesRead = in.read(buffer);
                while (bytesRead != -1) {
                    out.write(buffer, 0, bytesRead);
                    bytesRead = in.read(buffer);
                }
                in.close();
                out.close();
            } catch (IOException e) {
    			Logger.getInstance().error("MiscUtil.copyFile exception", e);
            }
        }
	}
	
	// Copy source file or directory to the destination.
	// Some of the source directories may not be present on destination
	public static void copyFileOrDirectory(File sourceLocation, File targetLocation) {
		// Never overwrite an existing target
		targetLocation = getUniqueFile(targetLocation);
		if (!sourceLocation.isDirectory()) {
			copyFile(sourceLocation, targetLocation);
			return;
		}
		
		// For a directory we must replace source's root part of its path
		// with target path.
		String srcPath = sourceLocation.getPath();
		String dstPath = targetLocation.getPath();
		
		LinkedList<File> sources = new LinkedList<File>();
		sources.add(sourceLocation);
		
		while (!sources.isEmpty()) {
			File f = sources.poll();
			
			String path = f.getPath();
			// This swaps the source root prefix for the target root. For example, source /a/b,
			// target /c/d (1) and child dir /a/b/x give /c/d (1)/x.
			path = dstPath + path.substring(srcPath.length());
			// Every directory is created, including empty ones, before any of its files are copied
			// into it.
			new File(path).mkdirs();
			File[] children = f.listFiles();
			// An unreadable folder gives null and is skipped.
			if (children == null) continue;
			for(File ff: children){
				if(ff.isDirectory()){
					sources.add(ff);
				}
				else{
					String filePath = path+File.separator+ff.getName();
					copyFile(ff, new File(filePath));
				}
			}
		}
	}
    
    public static AlertDialog createOkDialog(Activity activity, 
    		String title, String message, OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be cancelled with Back or outside taps, so the only way out is the
        // button.
        builder.setCancelable(false);
        builder.setPositiveButton(AndroidApp.getString(R.string.JavaApp_ok), onClickListener);
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        return dialog;
    }
    
    public static AlertDialog createYesNoDialog(Activity activity, 
    		String title, String message, 
    		OnClickListener yesOnClickListener,  OnClickListener noOnClickListener){
         
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be cancelled, so it is dismissed only through yes or no.
        builder.setCancelable(false);
        builder.setPositiveButton(AndroidApp.getString(R.string.JavaApp_yes), yesOnClickListener);
        builder.setNegativeButton(AndroidApp.getString(R.string.JavaApp_no),  noOnClickListener);
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        
		Analytics.dismissDialog(dialog);
		Analytics.showDialog(yesOnClickListener, noOnClickListener, null);
		Analytics.logCodeWithText(3, title);
		
        return dialog;
    }
    
    public static AlertDialog createCustomYesNoDialog(Activity activity, 
    		String title, String message,
    		String posButtonTitle, OnClickListener yesOnClickListener, 
    		String negButtonTitle, OnClickListener noOnClickListener){
         
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
		// A null button title falls back to the localized yes or no text.
		String posButtonTitle0 = 
			posButtonTitle != null ? posButtonTitle : AndroidApp.getString(R.string.JavaApp_yes);
		builder.setPositiveButton(posButtonTitle0, yesOnClickListener);
		String negButtonTitle0 = 
			negButtonTitle != null ? negButtonTitle : AndroidApp.getString(R.string.JavaApp_no);
		builder.setNegativeButton(negButtonTitle0,  noOnClickListener);
        
        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(activity);
        
		Analytics.dismissDialog(dialog);
		Analytics.showDialog(yesOnClickListener, noOnClickListener, null);
		Analytics.logCodeWithText(3, title);
		
        return dialog;
    }
	
    
	public static void deleteFile(File file0, boolean isTrash){
		if(isTrash){ // move either plain directory or file to trash can
			// The trash target keeps only the file's name, so the source's directory structure is
			// not carried over.
			moveFile(file0, new File(StoragePaths.trashDirPath + "/" + file0.getName()));
		}

		else{
			String path = file0.getAbsolutePath();
			// Media entries under a mount path are cleared before the file itself disappears.
			if(AndroidApp.getInstance().getExtensionUtil().isAudio(path)){
				MediaScanner.getInstance().deleteMediaEntries(path, false);
			}
			boolean isSuccess = file0.delete();
			Logger.getInstance().debug("Delete file:" + file0 + " general delete. Result = " + isSuccess);
		}
	}
	
	public static void deleteFileOrDirectory(File file0, boolean isTrash){
		if(isTrash){ // move either plain directory or file to trash can
			moveFile(file0, new File(StoragePaths.trashDirPath + "/" + file0.getName()));
		}

		else{
			// depth-first: a directory is deleted once it has no children left
			LinkedList<File> list = new LinkedList<File>();
			list.addFirst(file0);
			while (list.size() != 0) {
				// peek leaves the directory on the list. It is listed again after its children are
				// handled and removed only once it is empty.
				File file = list.peek();
				File[] children = file.listFiles();
				if (children == null || children.length == 0) {
					deleteFile(file, false);
					if (file.exists()) return;
					list.removeFirst();
				} else {
					for (int i = 0; i < children.length; i++) {
						if (children[i].isFile()) {
							deleteFile(children[i], false);
							if (children[i].exists()) return;
						} else {
							// Subdirectories are pushed in front, so they are emptied and removed
							// before their parent is checked again.
							list.addFirst(children[i]);
						}
					}
				}
			}
		}
	}
	
    public static String getIndexedFileName(String fileName, int index, boolean isDir) {
    	
        // Index 0 means the name is used as is.
        if (index == 0) return fileName;
		
		int startExtension = fileName.lastIndexOf('.');
		String name = fileName;
		String extension = null;
		
		// A leading dot, a trailing dot or a directory means no extension is split off. For
		// example, "photo.jpg" with 2 gives "photo (2).jpg", and ".profile" with 1 gives ".profile
		// (1)".
		if (!isDir && (startExtension > 0 && startExtension < (fileName.length()-1))) {
			name = fileName.substring(0, startExtension);
			extension = fileName.substring(startExtension+1);
		}
		return (extension!=null) ?
			   String.format(Locale.US, "%s (%d).%s", name, index, extension) :
			   String.format(Locale.US, "%s (%d)", name, index);
    }

	public static File getUniqueFile(File file) {

		if (!file.exists()) {
			return file;
		}
		String dirPath = file.getParent();
		String fileName = file.getName();
		// Directories never get an extension split, so "my.dir" becomes "my.dir (1)".
		int iStartEx = file.isDirectory() ? -1 : fileName.lastIndexOf('.');
		String name = fileName;
		String extension = "";
		if (iStartEx != -1) {
			extension = fileName.substring(iStartEx + 1);
			name = fileName.substring(0, iStartEx);
		}

		int index = 1;
		// This counts up from 1 until a free name appears. For example, "report.txt" becomes
		// "report (1).txt", then "report (2).txt".
		for (;;) {
			String childStr = dirPath + File.separator + name + " (" + index
					+ ")";
			if (iStartEx != -1) {
				childStr += ("." + extension);
			}
			File child = new File(childStr);
			if (!child.exists())
				return child;
			index++;
		}
	}

	public static String getUniquePath(String path) {
		File file = new File(path);
		File uniqueFile = getUniqueFile(file);
		// The same instance comes back only when the path was free, so the caller's original
		// string is returned unchanged.
		if (uniqueFile == file) {
			return path;
		}
		String uniquePath = uniqueFile.getAbsolutePath();
		// File drops a trailing slash, so it is added back to keep marking a directory path.
		if(path.endsWith("/")){
			if(!uniquePath.endsWith("/")){
				uniquePath = uniquePath+"/";
			}
		}
		return uniquePath;
	}
	
	public static String joinPath(String path, String childPath, boolean isDir, boolean unique){
		String sep = "/";
		
		if (!path.endsWith(sep)) {
			path = path + sep;
		}
		
		if(Android.isInvalidFileName(childPath)) {
			childPath = Android.fixPathName(childPath);
		}
		
		// The length is checked after normalizing and before the directory slash is added. Paths
		// over 4000 characters return null.
		int length = path.length()+ childPath.length();
		if(length > 4000){
			return null;
		}
		
		if(isDir){
			childPath += sep; 
		}
		path += childPath;
		// When unique is set, the result may get a " (n)" suffix if the path already exists.
		return unique ? getUniquePath(path) : path;
	}
	
    public static void openUrlFromResource(Activity activity, int resId){
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(activity.getString(resId)));
    	activity.startActivity(i);
    }

    public static void openUrl(Activity activity, String urlString){
    	Intent i = new Intent(Intent.ACTION_VIEW);
    	i.setData(Uri.parse(urlString));
    	activity.startActivity(i);
    }
    
	/**
	 * Moves a file or directory. When renaming fails, the source is either moved
	 * into the Trash folder of its mount point or copied to the target and deleted.
	 * @param sourceFile
	 *  file or directory to move away
	 * @param targetFile
	 *  the new location
	 */
	public static void moveFile(File sourceFile, File targetFile) {
		// renameTo fails across filesystems, so the fallback first tries a same-filesystem Trash
		// move, then copy and delete.
		if (!sourceFile.renameTo(targetFile)) {
			MountPointRenamer mp = new MountPointRenamer(sourceFile);
			int isMountPoint = mp.moveOrRelocate(); 
			switch(isMountPoint) {
			case 0: // not a mount point 
				Logger.getInstance().warn("MiscUtil.moveFile could not rename the file:" + sourceFile + " use copy instead");
				// The copy may land at a "name (n)" path if targetFile already exists, because
				// copyFileOrDirectory never overwrites.
				File copyTarget = getUniqueFile(targetFile);
				copyFileOrDirectory(sourceFile, copyTarget);
				if (!com.pelvabex.app.android.util.MiscUtil.isCompleteCopy(sourceFile, copyTarget)) {
					Logger.getInstance().warn("MiscUtil.moveFile could not copy the file:" + sourceFile + ", source kept");
					break;
				}
				if (sourceFile.isDirectory()) {
					deleteFileOrDirectory(sourceFile, false);
				} else {
					deleteFile(sourceFile, false);
				}
				break;
			case 2: // source is a mount point itself
				Logger.getInstance().warn("MiscUtil.moveFile coult not rename mount point " + sourceFile);
				break;
			case 1: // moved into the Trash of its mount point
				break;
			default:
				// never happens
				break;
			}
		}
	}
	
	/**
	 * Makes onRun runnable method to run in the separate thread and
	 * waits for it correct completion to return back to the caller.
	 * 
	 * @param lock
	 *  the object to wait on; nothing is run if it is null
	 * @param onRun
	 *  the runnable is going to run in separate thread
	 */
	public static void runAndWait(Object lock, final Runnable onRun) {
		// Nothing is run when lock is null, so the caller does not block and onRun never executes.
		if (lock == null) return; 
		// The lock is taken before the worker starts, so its notify cannot run until wait below
		// releases the lock; that keeps the wake-up from arriving before the caller waits.
		synchronized(lock) {
			new Thread() {
				@Override
				public void run() {
					onRun.run();
					// The worker must own the lock's monitor to call notify, and it can only get
					// it once the caller is inside wait.
					synchronized(lock) {
						lock.notify();
					}
				}
			}.start();
			try {
				// wait releases the lock while blocked. An interrupt is logged and the method
				// returns, whether or not onRun has finished.
				lock.wait();
			} catch (InterruptedException e) {
				Logger.getInstance().error("MiscUtil exception:", e);
			}
		}
	}
	
	/**
	 * Shows simple dialog with one button. Custom defined callback
	 * could be added to process button click on ok. 
	 * @param activity
	 *  the owner activity
	 * @param message
	 *  the dialog message waiting for ok button
 	 * @param onOkCallback
	 *  the callback function
	 */
	public static void showOkDialog(Activity activity, String message,
			OnClickListener onOkCallback) {
		
		showDialog(activity, null, message, onOkCallback);
	}

	/**
	 * Shows simple dialog with one button. Custom defined callback
	 * could be added to process button click on ok. 
	 * @param activity
	 *  the owner activity
	 * @param title
	 *  the dialog title
	 * @param message
	 *  the dialog message waiting for ok button
 	 * @param onOkCallback
	 *  the callback function
	 */
	public static void showDialog(Activity activity, String title, String message,
			OnClickListener onOkCallback) {
		
		AlertDialog dlg = createOkDialog(activity, title, message, onOkCallback);
		dlg.show();
	}

	/**
	 * Creates minimal dialog informing user about info message.
	 * Falls back to the main activity when no context is given.
	 */
	public static void showMessage(Context context, String message) {
		// With no context, the dialog is shown on the session's main activity.
		showSimpleDialog(context == null ? SessionState.getInstance().getMainActivity() : context,
				null, message);
	}
	
	/**
	 * Shows a dialog with a single ok button that just closes it.
	 * @param context
	 *  the context
	 * @param title
	 *  the dialog title
	 * @param message
	 *  the dialog message
	 */
	public static void showSimpleDialog(Context context, 
			String title, String message) {

		// A FragmentActivity gets a dialog fragment, which its fragment manager controls. Other
		// contexts get a plain AlertDialog.
		if (context instanceof FragmentActivity) {
			FragmentManager fm = 
				((FragmentActivity)context).getSupportFragmentManager();
			AlertDialogFragment dlgFrag = new AlertDialogFragment();
			dlgFrag.setTitle(title);
			dlgFrag.setMessage(message);
			dlgFrag.setPositiveButton(R.string.JavaApp_ok);
			dlgFrag.show(fm, "simple_ok_dialog");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(AndroidApp.getString(R.string.JavaApp_ok), 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
		}});

		AlertDialog dialog = builder.create();
        // An owner activity is set only when the context actually is an Activity.
        if (context instanceof Activity) {
			dialog.setOwnerActivity((Activity)context);
        }
        dialog.show();
	} 
	
	/**
	 * Shows dialog with two button. Custom defined callback
	 * could be added to process button click on yes. 
	 * @param activity
	 *  the owner activity
	 * @param message
	 *  the dialog message waiting for reply
	 * @param onYesCallback
	 *  the callback function
	 * @param onNoCallback
	 *  the callback function
	 */
	public static void showYesNo(Activity activity, String message,
			OnClickListener onYesCallback,
			OnClickListener onNoCallback) {
		
		showTitledYesNo(activity, null, message, onYesCallback, onNoCallback);
	}

	/**
	 * Shows dialog with two button. Custom defined callback
	 * could be added to process button click on yes. 
	 * @param activity
	 *  the owner activity
	 * @param title
	 *  the dialog title
	 * @param message
	 *  the dialog message waiting for reply
	 * @param onYesCallback
	 *  the callback function
	 * @param onNoCallback
	 *  the callback function
	 */
	public static void showTitledYesNo(Activity activity, 
			String title, String message,
			OnClickListener onYesCallback, 
			OnClickListener onNoCallback) {
		
		AlertDialog dlg = createCustomYesNoDialog(activity, 
				title, message, null, onYesCallback, null, onNoCallback);
		dlg.show();
	}

	/**
	 * Checks if filename contains no asterisk, colon, and other characters
	 * not suitable for a valid file.
	 * @param name
	 *  file name to check. * | / \ : " < > ?
	 * @return true if the name is valid
	 */
	static public boolean isValidFileName(Activity activity, String name) {
		// Empty names, names ending in a dot and, in the loop below, names starting with a space
		// are rejected. The user is shown why.
		if (name.length() == 0 || name.charAt(name.length() - 1) == '.') {
			showMessage(activity, AndroidApp.getString(R.string.JavaApp_MiscUtil_valid_filename));
			return false;
		}
		
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (ch == '*' || ch == '|' || ch == '/' || ch == '\\' || 
					ch == ':' || ch == '"' || ch == '<' || 
					ch == '>' || ch == '?' || (i == 0 && ch == ' ')) {
				showMessage(activity, AndroidApp.getString(R.string.JavaApp_MiscUtil_invalid_char));
				return false;
			}			
		}
		return true;
	}
	
	static class MountPointRenamer {
		File file;
		Vector<String> mountPoints;
		
		/**
		 * Creates instance to track mount points based on file path
		 */
		MountPointRenamer(File file)
		{
			this.file = file;
			mountPoints = new Vector<String>();
			// Mount points are stored as one colon-separated string, in the same format
			// saveMountPoints writes.
			String settingValue = OfflineDatabase.getInstance().getSetting("com.pelvabex.app.android.util.MiskUtil.mount_points");
			if (settingValue == null || settingValue.length() == 0) {
				// default mount point when none is stored yet
				mountPoints.add(new File("/sdcard/").getPath());
			} else {
				String [] mounts = settingValue.split(":");
				mountPoints.addAll(Arrays.asList(mounts));
			}
		}
		
		/**
		 * Finds the mount point containing the file by probing which parent
		 * directory a file can no longer be renamed into.
		 * @return the mount point path, or null if none was found
		 */
		private String generateNewMountPoint() {
			String slash = File.separator;
			// The probe starts inside the directory being examined, or inside the file's parent
			// for a plain file. getUniqueFile keeps it from clashing with an existing entry.
			File probe = new File((file.isDirectory() ? file.getPath() : file.getParent()) + slash + "probe");
			probe = getUniqueFile(probe);
			File probeDir = file.isDirectory() ? file : file.getParentFile();
			String mountPoint = null, mountName = null;
			// Iterate directories to find mount point or null at the beginning
			// which means file location is corrupt
			while (probeDir != null && mountPoint == null) {
				try {
					if (!probe.createNewFile()) {
						Logger.getInstance().warn("MountPointRenameHandler.generateNewMountPoint could not create new file");
						return null;
					}
				} catch (IOException e) {
					Logger.getInstance().error("MountPointRenameHandler.generateNewMountPoint could not create new file", e);
					return null;
				}
				String saveMount = probeDir.getPath();
				File probe2 = new File(probeDir.getPath() + slash + "probe2");
				probe2 = getUniqueFile(probe2);
				// A successful rename means probeDir is on the same filesystem as the probe. The
				// name is kept so the boundary can be rebuilt one level down.
				if (probe.renameTo(probe2)) { // directory is not mount point
					mountName = probeDir.getName();
					probeDir = probeDir.getParentFile();
					mountPoint = null;
				} else if (mountName != null) {
					// The mount point is the last directory the rename still reached. For example,
					// if /storage/card was reachable but /storage was not, the result is /storage
					// + "/" + "card".
					mountPoint = saveMount + slash + mountName;
				} else { // trace lost somewhere, can't be handled by mount points
					// If the very first rename fails, no reachable directory is known, so the
					// search ends with null.
					probeDir = null;
					mountPoint = null;
				}
				// Both probes are deleted on every pass, whichever name the rename left in place.
				probe2.delete();
				probe.delete();
			}
			return mountPoint;
		}
		
		/**
		 * Tries to move file or directory into the Trash folder of its mount point
		 * @return 0 if the file was not moved, 1 if it was moved,
		 * 2 if the file is a mount point itself
		 */
		private int moveToTrash() {
			for (String mountPoint : mountPoints) {
				// An exact match means the file is the mount point itself, and it is never moved
				// into its own Trash.
				if (file.getPath().equals(mountPoint)) {
					// the file is a mount point itself
					return 2;
				} else if (file.getPath().startsWith(mountPoint)) {
					File tpDir = new File(mountPoint + File.separator
							+ "Trash");
					tpDir.mkdirs();
					File trashFile = new File(mountPoint + File.separator
							+ "Trash" + File.separator + file.getName());
					trashFile = getUniqueFile(trashFile);
					// A rename only stays on one filesystem, so a failure here moves on to the
					// next mount point rather than copying.
					if (file.renameTo(trashFile)) {
						return 1;
					}
				}
			}
			return 0;
		}
		
		/**
		 * Persists current mount points in the settings
		 */
		private void saveMountPoints() {
			StringBuilder sb = new StringBuilder();
			for (String s: mountPoints) {
				// Colons only go between entries, so a single mount point is stored without a
				// separator.
				if (sb.length() > 0) sb.append(":");
				sb.append(s);
			}
			OfflineDatabase.getInstance().putSetting(
					"com.pelvabex.app.android.util.MiskUtil.mount_points", sb.toString());
		}
		
		/**
		 * Moves the file into the Trash of a known mount point; if that fails, detects
		 * a new mount point, stores it and tries again.
		 * @return type of mount point match 0, 1, 2
		 *  0. not moved
		 *  1. file was moved into the Trash of its mount point
		 *  2. the file is a mount point itself
		 */
		int moveOrRelocate() {
			// Known mount points are tried first; probing the filesystem only happens when none of
			// them worked.
			int status = moveToTrash();
			if (status != 0) return status;
			String mountPoint = generateNewMountPoint();
			// A new mount point is stored only once, and the Trash move is retried with the list
			// that now includes it.
			if (mountPoint != null && !mountPoints.contains(mountPoint)) {
				mountPoints.add(mountPoint);
				saveMountPoints();
				return moveToTrash();
			}
			return 0;
		}
	}
}
