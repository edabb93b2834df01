/*
 * Finds the device's storage volumes, gives each a display label and maps files and storage URIs
 * onto them. refresh runs a fixed pipeline: scanMountPoints collects candidate paths (app files
 * dirs from KitKat, vold.fstab before that), findValidMounts keeps those backed by a matching
 * /proc/mounts entry, and buildMounts orders, labels, write-probes and persists them. Platform and
 * file access goes through a StorageEnvironment, so the Android default can be replaced via the
 * protected constructor. The query methods (indexes, labels, display paths, writability) read the
 * lists built by the last refresh.
 */
package com.pelvabex.sugarsync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.pelvabex.app.android.AndroidApp;
import com.pelvabex.app.android.OfflineDatabase;
import com.pelvabex.app.android.media.MiscUtil;
import app.storage.uri.UriFile;
import app.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Scanner;

public class MountInspector {
	/**
	 * One storage volume. writable starts true for discovered mounts, while entries restored from
	 * saved settings by loadSavedMounts get false.
	 */
	public static class MountPoint {
		public String path;
		public String label;
		boolean writable = true;
	}
	
	/**
	 * Labels only the first, primary mount; buildMounts picks the strategy by SDK level. The
	 * labels "internal" and "sdcard" are placeholders that buildMounts later swaps for localized
	 * strings.
	 */
	private interface LabelAssigner {
		void assignLabel(MountPoint mp);
	}

	private class DefaultLabeler implements LabelAssigner {
		@Override
		public void assignLabel(MountPoint mp) {
			// internalHint is set from a vold.fstab comment in scanMountPoints, so the scan must
			// run before labeling. Otherwise the localized generic storage label is set directly,
			// and the later placeholder pass leaves it as is.
			if (internalHint) {
				mp.label = "internal";
				Logger.getInstance().debug("Set storage as internal using information " +
					"from comments");
			} else {
				mp.label = AndroidApp.getString(R.string.MountPoint_Storage);
			}
		}
	}

	private class RemovableLabeler implements LabelAssigner {
		@Override
		public void assignLabel(MountPoint mp) {
			// The fstab hint overrides the removable check, and any exception from the environment
			// falls back to "internal".
			try {
				if (env.isExternalRemovable()) {
					mp.label = "sdcard";
				} else {
					mp.label = "internal";
				}
				
				if (internalHint) {
					mp.label = "internal";
					Logger.getInstance().debug("Set storage as internal using information " +
						"from comments");
				}
			} catch (Exception e) {
				Logger.getInstance().error("MountInspector exception:", e);
				mp.label = "internal";
			}
		}
	}
	
	private class ExternalLabeler implements LabelAssigner {
		@Override
		public void assignLabel(MountPoint mp) {
			try {
				// Only removable storage that is not emulated counts as an SD card, so emulated
				// primary storage is labeled internal.
				if (env.isExternalRemovable() && !env.isExternalEmulated()) {
					mp.label = "sdcard";
				} else {
					mp.label = "internal";
				}
				
				if (internalHint) {
					mp.label = "internal";
					Logger.getInstance().debug("Set storage as internal using information " +
						"from comments");
				}
			} catch (Exception e) {
				Logger.getInstance().error("MountInspector exception:", e);
				mp.label = "internal";
			}
		}
	}

	/**
	 * Both lists start empty; nothing is scanned until refresh, which getInstanceRefreshed runs on
	 * a new instance.
	 */
	protected MountInspector(StorageEnvironment env) {
		this.env = env;
		mounts = new ArrayList<MountPoint>();
		allMounts = new ArrayList<MountPoint>();
	}
	
	private void buildMounts(ArrayList<String> valid) {
		// select a labeler to generate labels
		LabelAssigner labeler;
		int sdkInt = env.getSdkInt();
		// Below Gingerbread only the fstab hint is consulted, Gingerbread adds the removable
		// check, and Honeycomb and later also require storage that is not emulated.
		if (sdkInt < Build.VERSION_CODES.GINGERBREAD) {
			labeler = new DefaultLabeler();
		} else if (sdkInt < Build.VERSION_CODES.HONEYCOMB) {
			labeler = new RemovableLabeler();
		} else {
			labeler = new ExternalLabeler();
		}

		// sort list so that the primary mount comes first
		final String primaryPath = env.getExternalStorageDir().getPath();
		// The comparator only moves the primary path to the front and reports every other pair as
		// equal; since Collections.sort is stable, the remaining paths keep their scan order.
		Collections.sort(valid, new Comparator<String> () {
			@Override
			public int compare(String lhs, String rhs) {
				if (lhs.equals(primaryPath))
					return -1;
				if (rhs.equals(primaryPath))
					return 1;
				return 0;
			}
		});
		if (valid.size() > 0) {
			// findValidMounts always inserts the primary path, so this branch runs after each
			// refresh and mounts.get(0) is the primary mount; it is added without a write probe
			// and labeled by the chosen strategy.
			MountPoint mp = new MountPoint();
			mp.path = valid.get(0);
			labeler.assignLabel(mp);
			mounts.add(mp);
			allMounts.add(mp);
			Logger.getInstance().debug("Add first mount - label:" + mp.label + ", path:" + mp.path);
			if (valid.size() > 1) {
				for (int i = 1; i < valid.size(); ++i) {
					// Each further path is taken as an SD card. It always goes into allMounts, but
					// joins the visible mounts list only if a probe file can be created there.
					mp = new MountPoint();
					mp.path = valid.get(i);
					mp.label = "sdcard";
					allMounts.add(mp);
					if (env.canCreateProbeFile(mp.path)) {
						mounts.add(mp);
						Logger.getInstance().debug("Add another mount - label:" + mp.label + ", path:" + mp.path);
					}
				}
			}
			// Placeholders become localized text. SD cards are numbered, except that a lone SD
			// card in last position keeps the plain label: for [internal, sdcard] the second gets
			// the plain label, while for [internal, sdcard, sdcard] they become label 1 and label
			// 2, because sdcardCnt is already 2 when the last is reached.
			int sdcardCnt = 1;
			for (int i = 0; i < mounts.size(); ++i) {
				mp = mounts.get(i);
				if (mp.label.equals("internal")) {
					mp.label = AndroidApp.getString(R.string.MountPoint_InternalStorage);
				} else if (mp.label.equals("sdcard")) {
					boolean isLast = (i == mounts.size() - 1) &&
						(sdcardCnt == 1);
					mp.label = (isLast) ? 
						AndroidApp.getString(R.string.MountPoint_ExternalSD) :
						AndroidApp.getString(R.string.MountPoint_ExternalSD) +
						" " + sdcardCnt++;
				}
			}
		}
		// mountCount is taken before loadSavedMounts appends remembered paths, so getCount covers
		// only mounts found now, while mounts, and with it findMountIndex, also holds the appended
		// ones.
		mountCount = mounts.size();
		env.loadSavedMounts(mounts);
	}
	
	private ArrayList<String> scanMountPoints() {
		ArrayList<String> mountPoints = new ArrayList<String>();
		int sdkInt = env.getSdkInt();
		// From KitKat, the app's files directory on each volume represents that volume; null
		// entries for unavailable volumes are skipped. These paths lie below the real mount
		// points, which findValidMounts matches by prefix.
		if (sdkInt >= android.os.Build.VERSION_CODES.KITKAT) {
			File[] dirs = env.getExternalFilesDirs();
			for (File dir : dirs) {
				if (null != dir) {
					mountPoints.add(dir.getAbsolutePath());
				}
			}
		} else {
			Scanner scan = null;
			try {
				scan = env.openVoldFstab();
				// Holds the latest comment line; dev_mount lines do not reset it, so one comment
				// can apply to several later entries.
				String comment = null;
				while (scan.hasNext()) {
					String line = scan.nextLine();
					if (line.startsWith("#")) {
						comment = line;
					} else if (line.startsWith("dev_mount")) {
						// The third whitespace token is the mount path and anything after a colon
						// is dropped, e.g. "/mnt/sdcard:opt" becomes "/mnt/sdcard". A dev_mount
						// line with fewer than three tokens throws, ending the scan with the paths
						// found so far.
						String[] tokens = line.split("\\s+");
						String path = tokens[2];
						int split = path.indexOf(":");
						if (split != -1)
							path = path.substring(0, split);
						mountPoints.add(path);
						// The hint comes only from a comment preceding the entry for the primary
						// external storage directory, and only when that comment contains
						// "internal".
						if (env.getExternalStorageDir().equals(new File(path))) {
							if (null != comment) {
								if (comment.contains("internal")) {
									internalHint = true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// A missing file or malformed line is logged and the partial list is returned.
				Logger.getInstance().error("MountInspector exception:", e);
			} finally {
				if (null != scan)
					scan.close();
			}
		}
		return mountPoints;
	}
	
	public static MountInspector getInstance() {
		return MountInspector.getInstanceRefreshed(false);
	}
	
	/**
	 * Lazy singleton; a new instance is always refreshed so callers get populated lists, and
	 * passing true re-scans an existing one.
	 */
	public static MountInspector getInstanceRefreshed(boolean refresh) {
		// a newly created instance is always refreshed
		if (null == instance) {
			instance = new MountInspector(new DefaultEnvironment());
			refresh = true;
		}
		
		if (refresh)
			instance.refresh();
		return instance;
	}

	private boolean isMountedDir(String path) {
		return env.pathExists(path) && env.isDirectory(path);
	}
	
	private ArrayList<String> findValidMounts(ArrayList<String> mountPoints) {
		// file path should start one of these prefixes
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		// The prefix list grows during the scan: each matched mount point is appended, so a later
		// /proc/mounts line whose device field starts with that mount point also matches.
		paths.add("/dev/block/vold/");
		paths.add("/dev/fuse");
		Scanner scan = null;
		try {
			scan = env.openProcMounts();
			while (scan.hasNext()) {
				String line = scan.nextLine();
				boolean match = false;
				for (String path : paths) {
					if (line.startsWith(path)) {
						match = true;
						break;
					}
				}
				if (match) {
					// The second field of a /proc/mounts line is the mount point. It is accepted
					// when some scanned path starts with it and it is an existing directory; e.g.
					// a files dir under /storage/sdcard1 accepts /storage/sdcard1. The break keeps
					// one mount point from being added twice.
					String[] tokens = line.split("\\s+");
					String mountPoint = tokens[1];
					paths.add(mountPoint);
					for (String path : mountPoints) {
						if (path.startsWith(mountPoint)) {
							if (isMountedDir(mountPoint)) {
								result.add(mountPoint);
								break;
							}
						}
					}
				} 
			}
		} catch (Exception e) {
			Logger.getInstance().error("MountInspector exception:", e);
		} finally {
			if (null != scan)
				scan.close();
		}
		
		// add the primary mount point at the front if it is missing
		String path = env.getExternalStorageDir().getPath();
		// The check is by exact string, so the primary path is inserted at the front unless
		// /proc/mounts gave it in exactly this form; this keeps the result non-empty.
		if (!result.contains(path))
			result.add(0, path);
		return result;
	}
	
	/**
	 * Resolves symlinks and relative parts; on IOException the input path comes back unchanged.
	 */
	private String canonicalPath(String path) {
		try {
			path = new File(path).getCanonicalPath();
		} catch (IOException ignored) {
		}
		return path;
	}
	
	/**
	 * File-backed locations are judged by the mount that contains the file. Otherwise only
	 * external-storage document URIs whose last segment is volume:relativePath are handled; any
	 * other shape, including a relative path that itself contains a colon, returns false.
	 */
	public boolean isWritable(UriFile uriFile) {
		File file = uriFile.getFile();
		if (file != null) {	
			return isWritableFile(file);
		}
		
		// it may be a external storage uri
		boolean result = false;
		if (uriFile.isExternalStorage()) {
			String path = uriFile.getUri().getLastPathSegment();
			if (null != path) {
				String[] segments = path.split(":");
				if (segments.length == 2) {
					if ("primary".equals(segments[0])) {
						// primary storage: rely on the information about the first mount
						result = !mounts.get(0).writable;
					} else {
						// Before Android N the volume id is matched against the end of each
						// allMounts path after a fresh scan, so volumes that failed the write
						// probe are still found, e.g. "1A2B-3C4D" matches "/storage/1A2B-3C4D".
						// From N the id is compared with StorageVolume UUIDs and the volume's
						// mounted state is used.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							refresh();
							String mountPoint = segments[0];
							for (MountPoint mp : allMounts) {
								if (mp.path.endsWith(mountPoint)) {
									result = mp.writable;
									break;
								}
							}
						} else {
							StorageManager sm = (StorageManager) AndroidApp.getContext()
								.getSystemService(Context.STORAGE_SERVICE);
							if (null != sm) {
								for (StorageVolume sv : sm.getStorageVolumes()) {
									if ((null == sv.getUuid()) || !sv.getUuid().equals(segments[0]))
										continue;
									
									result = Environment.MEDIA_MOUNTED.equals(sv.getState()); // currently mounted
									break;
								}
							}
 						}
						// The value found on either branch is returned negated; when no mount or
						// volume matches it stays false, so the method returns true.
						result = !result;
					}
				}
			}
		}		
		return result;
	}
	
	/**
	 * Uses the longest matching mount and returns the negation of its writable flag; a file
	 * outside every known mount gives false.
	 */
	public boolean isWritableFile(File file) {
		boolean result = false;
		int idx = findMountIndex(file);
		if (idx != -1) {
			result = !mounts.get(idx).writable;
		}
		return result;
	}
	
	/**
	 * Mounts shown to the user, primary first, then any remembered from earlier runs; the indexes
	 * passed to getLabel and getMountPath refer to this list.
	 */
	private ArrayList<MountPoint> mounts;
	/**
	 * Every discovered path, including secondary ones that failed the write probe; isWritable
	 * searches it for volume ids.
	 */
	private ArrayList<MountPoint> allMounts;
	private int mountCount;
	/**
	 * Set during scanMountPoints and cleared at the start of each refresh.
	 */
	private boolean internalHint;
	private final StorageEnvironment env;
	
	private static MountInspector instance;
	
	/**
	 * Every platform and file access the pipeline needs, so the same logic can run against another
	 * implementation given to the protected constructor.
	 */
	public interface StorageEnvironment {
		File getExternalStorageDir();
		void loadSavedMounts(ArrayList<MountPoint> mounts);
		boolean pathExists(String path);
		boolean isExternalRemovable();
		File[] getExternalFilesDirs();
		boolean isExternalEmulated();
		int getSdkInt();
		boolean isDirectory(String path);
		boolean canCreateProbeFile(String path);
		Scanner openVoldFstab() throws FileNotFoundException;
		Scanner openProcMounts() throws FileNotFoundException;
	}
	
	private static class DefaultEnvironment implements StorageEnvironment {
		public File getExternalStorageDir() {
			return Environment.getExternalStorageDirectory();
		}
		
		/**
		 * Reads mount_inspector_path0, 1, and so on up to the first missing index, appends each
		 * remembered path not found now as a non-writable mount, then writes the whole list back
		 * from index 0. The saved set therefore only grows, current mounts come before remembered
		 * ones, and a gap in the numbering ends the read early.
		 */
		public void loadSavedMounts(ArrayList<MountPoint> mounts) {
			int i = 0;
			while (true) {
				String path = OfflineDatabase.getInstance().getSetting("mount_inspector_path" + i);
				++i;
				if (path == null)
					break;
				boolean found = false;
				for (MountPoint mp : mounts) {
					if (mp.path.equals(path)) {
						found = true;
						break;
					}
				}
				if (!found) {
					MountPoint mp = new MountPoint();
					mp.path = path;
					mp.writable = false;
					mounts.add(mp);
				}
			}
			
			i = 0;
			for (MountPoint mp : mounts) {
				OfflineDatabase.getInstance().putSetting("mount_inspector_path" + i, mp.path);
				++i;
			}
		}
		
		public boolean pathExists(String path) {
			return new File(path).exists();
		}
		
		public boolean isExternalRemovable() {
			Boolean result = Environment.isExternalStorageRemovable();
			Logger.getInstance().debug("Check primary mount point, isExternalStorageRemovable returns:" + result);
			return result.equals(Boolean.TRUE);
		}
		
		public File[] getExternalFilesDirs() {
			// Gives null below KitKat; scanMountPoints only calls this from KitKat on.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			    Context context = AndroidApp.getContext();
			    return context.getExternalFilesDirs(null);
			}
			return null;
		}
		
		public boolean isExternalEmulated() {
			Boolean result = Environment.isExternalStorageEmulated();
			Logger.getInstance().debug("Check primary mount point, isExternalStorageEmulated returns:" + result);
			return result.equals(Boolean.TRUE);
		}
		
		public int getSdkInt() {
			return Build.VERSION.SDK_INT;
		}
		
		public boolean isDirectory(String path) {
			return new File(path).isDirectory();
		}
		
		public boolean canCreateProbeFile(String path) {
			// Builds <path>/probe and asks MiscUtil.getUniqueFile for the file to try; success
			// means createNewFile returned true, and the file is deleted in finally whether
			// creation succeeded, failed or threw.
			if (!path.endsWith(File.separator))
				path += "/";
			path = path + "probe";
			File f = MiscUtil.getUniqueFile(new File(path));
			try {
				return f.createNewFile();
			} catch (IOException e) {
				Logger.getInstance().warn("Fail to create file while check write access, message = " + e);
				return false;
			} finally {
				f.delete();
			}
		}
		
		public Scanner openVoldFstab() throws FileNotFoundException {
			return new Scanner(new File("/system/etc/vold.fstab"));
		}
		
		public Scanner openProcMounts() throws FileNotFoundException {
			return new Scanner(new File("/proc/mounts"));
		}
	}

	/**
	 * Synchronized so concurrent refreshes don't interleave on the shared lists; lists and hint
	 * are cleared first, then scan, filter and build run in that order.
	 */
	protected synchronized void refresh() {
		mounts.clear();
		allMounts.clear();
		internalHint = false;
		buildMounts(findValidMounts(scanMountPoints()));
	}
	
	public String getLabel(int idx) {
		return mounts.get(idx).label;
	}
	
	public String getMountPath(int idx) {
		return mounts.get(idx).path;
	}
	
	public int getCount() {
		return mountCount;
	}

	/**
	 * Longest-prefix match over canonical paths: for /storage/emulated/0/Music/a.mp3 with mounts
	 * /storage and /storage/emulated/0, the second wins because its path is longer, and on equal
	 * length the earlier index is kept. Returns -1 when no mount path is a prefix.
	 */
	public int findMountIndex(File file) {
		String path = canonicalPath(file.getPath());
		int result = -1;
		int len = 0;
		for (int i = 0; i < mounts.size(); ++i) {
			String mountPoint = canonicalPath(mounts.get(i).path);
			if (path.startsWith(mountPoint) && len < mountPoint.length()) {
				len = mountPoint.length();
				result = i;
			}
		}
		return result;
	}
	
	/**
	 * Files go to getDisplayName, for the file or its parent. For external-storage URIs the volume
	 * part becomes a label: "primary:Docs/a.txt" gives the internal storage label + "/Docs/a.txt",
	 * and with parent set the last segment is cut, leaving label + "/Docs". Any other volume uses
	 * the external SD label, and other URIs give null.
	 */
	public CharSequence getDisplayPath(UriFile uriFile, boolean parent) {
		File file = uriFile.getFile();
		if (file != null)
			return getDisplayName(parent ? file.getParentFile() : file);

		if (uriFile.isExternalStorage()) {
			String path = uriFile.getUri().getLastPathSegment();
			if (null != path) {
				String[] segments = path.split(":");
				if (segments.length == 2) {
					String name;
					if ("primary".equals(segments[0]))
						name = AndroidApp.getString(R.string.MountPoint_InternalStorage) +
							File.separatorChar + segments[1];
					else
						name = AndroidApp.getString(R.string.MountPoint_ExternalSD) +
							File.separatorChar + segments[1];
					if (parent)
						name = new File(name).getParent(); // cut last segment
					return name;
				}
			}
		}
		return null;
	}

	@SuppressLint({
		"SdCardPath"
	})
	public CharSequence getDisplayName(File file) {
		// Replaces the mount's canonical prefix with its label, e.g.
		// /storage/emulated/0/Music/a.mp3 under a mount labeled L becomes "L/Music/a.mp3".
		int idx = findMountIndex(file);
		if (idx != -1) {
			String path = canonicalPath(file.getPath());
			path = path.substring(canonicalPath(mounts.get(idx).path).length());
			return mounts.get(idx).label + path;
		}
		
		String path = file.getPath();
		// /sdcard paths are shown under the label of the primary mount
		if (path.startsWith("/sdcard") && mounts.size() > 0) {
			return mounts.get(0).label + path.substring("/sdcard".length());
		} else {
			return file.getPath();
		}
	}
}
