/*
 * Collects diagnostic data on Android and packs it into a zip archive by running a fixed chain of
 * tasks one at a time. setup builds the directories and the task list, and attach supplies the
 * host and a handler on the main looper. runNextTask then starts the first ready task on its own
 * thread. Each task calls finish, which records its status and posts runNextTask back to the main
 * thread, so the next task starts only after the previous one ends, whether it succeeded or
 * failed. Tasks share logDir and archiveFile, and the host does the file work and logging.
 */
package com.pelvabex.sugarsync.handlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollector {

    /**
     * Ordered task list built by setup; runNextTask walks it from the start each time, and reset
     * sets it to null.
     */
    private ArrayList<LogTask> tasks = null;
    private File logDir = null;
    /**
     * Written by ZipLogsTask and read by ShareLogsTask and getArchiveFile; null until the zip task
     * has run.
     */
    private File archiveFile;
    private LogCollectorHost host;
    private Context context;
    /**
     * Bound to the main looper in attach, so each finish call hands control back to the main
     * thread before the next task starts.
     */
    private Handler mainHandler;
    private final static String externalRootPath = Environment.getExternalStorageDirectory() + "/logcollector";

    /**
     * Path pattern whose {0} slot ZipLogsTask fills with a timestamp through MessageFormat.
     */
    private String logFileNamePattern;

    /**
     * Callbacks through which the collector does file work, logging and completion reporting;
     * release is called when the collector resets.
     */
    public interface LogCollectorHost {
        public Context getContext();

        public String resolvePath(String path);

        public void deleteFile(File file);

        public void copyFile(File src, File dst);

        public void clearDirectory(String dir);

        public void log(String message);

        public void logError(String message, Exception e);

        public void onAllTasksDone();

        public void release();
    }

    /**
     * Clears per-run state after the last task: drops the task list, asks the host to delete
     * logDir, then releases and detaches the host, so setup and attach must be called again before
     * another run.
     */
    private void reset() {
        tasks = null;
        if (logDir != null) {
            host.deleteFile(logDir);
            logDir = null;
        }
        if (host != null) {
            host.release();
            host = null;
        }
    }

    /**
     * Base for the steps of the chain; status goes from READY to PROCESS in start, then to SUCCESS
     * or ERROR in finish, and runNextTask reads only this field to pick the next step.
     */
    private abstract class LogTask implements Runnable {
        public static final int STATUS_READY = 0;
        public static final int STATUS_PROCESS = 1;
        public static final int STATUS_SUCCESS = 2;
        public static final int STATUS_ERROR = 3;
        protected int labelResId;
        protected int status = STATUS_READY;

        public void start() {
            // Set before the thread is created so a scan of the list already sees this task as
            // running and does not start a second one.
            status = STATUS_PROCESS;
            (new Thread() {
                @Override
                public void run() {
                    try {
                        LogTask.this.run();
                    }
                    catch (Exception e) {
                        // An exception thrown by the task still ends it with ERROR, so the chain
                        // moves on instead of stalling with a task stuck in PROCESS.
                        host.logError("Exception during execution of the log task", e);
                        finish(false);
                    }
                }
            }).start();
        }

        public String getLabel() {
            // Returns null while labelResId keeps its default of 0, and runNextTask then skips the
            // start message.
            if (labelResId != 0) {
                return context.getString(labelResId);
            }
            return null;
        }

        public int getStatus() {
            return status;
        }

        protected void finish(boolean success) {
            status = success ? STATUS_SUCCESS : STATUS_ERROR;
            // Posted rather than called directly, so runNextTask runs on the main thread and not
            // on the worker thread that is ending.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    runNextTask();
                }
            });
        }
    }

    private class ClearLogsTask extends LogTask {
        @Override
        public void run() {
            // Empties logDir before the traces copy and zip steps that fill and pack it.
            host.clearDirectory(logDir.getPath());
            finish(true);
        }
    }

    private class DeviceInfoTask extends LogTask {
        /**
         * Logs each line of the vold table; where the file is absent the exception is logged and
         * the task goes on.
         */
        private void readVoldTable() {
            Scanner scanner = null;
            try {
                scanner = new Scanner(new File("/system/etc/vold.fstab"));
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    host.log("Vold content:" + line);
                }
            } catch (Exception e) {
                host.logError("Device info task exception:", e);
            }
            finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }

        @SuppressLint("NewApi")
        private void readMounts() {
            ArrayList<String> mountPoints = new ArrayList<String>();
            Scanner scanner = null;
            try {
                scanner = new Scanner(new File("/proc/mounts"));
                while (scanner.hasNext()) {
                    String line = scanner.nextLine();
                    host.log("Mount content:" + line);
                    // Fields of /proc/mounts are split on whitespace and the second is the mount
                    // point; for the line "tmpfs /dev tmpfs rw 0 0" this keeps "/dev". Lines with
                    // fewer than two fields are skipped.
                    String[] parts = line.split("\\s+");
                    if (parts.length > 1) {
                        mountPoints.add(parts[1]);
                    }
                }
            }
            catch (Exception e) {
                host.logError("Device info task exception:", e);
            }
            finally {
                if (scanner != null) {
                    scanner.close();
                }
            }

            boolean canWrite;
            File f;
            File probe;
            for (String mp:mountPoints) {
                f = new File(mp);
                // Adds a separator only when needed: "/dev" gives "/dev/probe" and "/mnt/" gives
                // "/mnt/probe"; the host may then rewrite the path.
                String pf = mp.endsWith(File.separator) ? mp + "probe" : mp + "/" + "probe";
                pf = host.resolvePath(pf);
                probe = new File(pf);
                try {
                    // createNewFile returns false if the probe already exists and throws on a
                    // denied write, so canWrite is true only when a new file was made here.
                    canWrite = probe.createNewFile();
                } catch (IOException e) {
                    canWrite = false;
                }
                host.log("Mount permissions:" + mp + " exists:" + f.exists() + " directory:" + f.isDirectory() + " canWrite:" + canWrite);
            }
            host.log("Mount primary:" + Environment.getExternalStorageDirectory().getPath());
            host.log("Mount version:" + Build.VERSION.SDK_INT);
            host.log("Mount storage removable:" + Environment.isExternalStorageRemovable());
            host.log("Mount storage emulated:" + Environment.isExternalStorageEmulated());
            if (Build.VERSION.SDK_INT >= 19) {
                File[] extFilesDirs = null;
                try {
                    // Looked up by reflection and guarded by the SDK 19 check; if the lookup or
                    // the call fails, the list is treated as empty.
                    Method m = Context.class.getMethod("getExternalFilesDirs", String.class);
                    // The cast passes one null argument for the type instead of a null varargs
                    // array, which asks for the app's root files directory on each storage volume.
                    extFilesDirs = (File[]) m.invoke(context, (Object) null);
                }
                catch (Exception e) {
                    host.logError("Exception while get external files dir", e);
                    extFilesDirs = new File[0];
                }
                if (extFilesDirs != null) {
                    for (File efd:extFilesDirs) {
                        // An entry can be null for a volume that is not currently available, so
                        // each one is checked.
                        if (efd != null) {
                            host.log("Mount external files:" + efd.getAbsolutePath());
                        }
                    }
                }
            }
        }

        @Override
        @SuppressLint("NewApi")
        public void run() {
            host.log("Device brand:" + Build.BRAND);
            host.log("Device manufacturer:" + Build.MANUFACTURER);
            host.log("Device model:" + Build.MODEL);
            host.log("Device tags:" + Build.TAGS);
            host.log("Device type:" + Build.TYPE);
            host.log("Device soft release:" + Build.VERSION.RELEASE);
            host.log("Device soft version:" + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                PackageManager packageManager = context.getPackageManager();
                host.log("Has camera:" + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA));
                host.log("Has front camera:" + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
                host.log("Has any camera:" + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
            }
            // Storage details come after the build and camera lines; read errors are caught inside
            // both readers, so a missing file does not fail the task.
            readVoldTable();
            readMounts();
            finish(true);
        }
    }

    private class ZipLogsTask extends LogTask {
        @Override
        public void run() {
            // The timestamp is fixed-width digits joined by underscores under Locale.US, so
            // archive names sort by creation time and do not depend on the device locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
            String time = timeFormat.format(new Date());
            archiveFile = new File(MessageFormat.format(logFileNamePattern, time));
            if (archiveFile.exists()) {
                archiveFile.delete();
            }
            // Only the top level of logDir is packed, each file under its bare name; if the
            // directory cannot be listed or an entry cannot be opened, the exception is caught
            // below and the task ends with ERROR.
            File[] entries = logDir.listFiles();
            try {
                BufferedInputStream origin;
                FileOutputStream dest = new FileOutputStream(archiveFile);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                out.setMethod(ZipOutputStream.DEFLATED);
                out.setLevel(Deflater.BEST_COMPRESSION);
                // One 32 KB buffer is reused for every entry; each read copies up to that many
                // bytes into the current entry.
                byte data[] = new byte[32768];
                for (File f : entries) {
                    FileInputStream fi = new FileInputStream(f);
                    origin = new BufferedInputStream(fi, 32768);
                    ZipEntry entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 32768)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
                // Closing writes the zip central directory, so success is reported only after it.
                out.close();
                finish(true);
            }
            catch (Exception e) {
                host.logError("Pack task exception:", e);
                finish(false);
            }
        }
    }

    private class AnrTracesTask extends LogTask {
        @Override
        public void run() {
            // Copies the system ANR trace file into logDir so the zip step includes it; a missing
            // file ends the task with ERROR, but the chain still continues.
            File atf = new File("/data/anr/traces.txt");
            if (atf.exists()) {
                File dst = new File(logDir.getPath() + "/" + atf.getName());
                try {
                    host.copyFile(atf, dst);
                    finish(true);
                }
                catch (Exception e) {
                    host.logError("Fail to copy anr traces with exception:", e);
                    finish(false);
                }
            }
            else {
                host.log("could not find anr traces");
                finish(false);
            }
        }
    }

    private class ShareLogsTask extends LogTask {
        private Uri uri;
        @Override
        public void run() {
            // Needs the archive written by ZipLogsTask; without it nothing is shared.
            if (archiveFile == null || !archiveFile.exists()) {
                host.log("could not found file for the sending");
                finish(false);
                return;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sendIntent.setType("application/zip");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Information for the android issue:");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "The collected info is in the attached archive.");
            ArrayList<Uri> archiveUris = new ArrayList<Uri>();
            // A caller uri with a non-file scheme, such as a content uri, is sent as given; a null
            // or file uri is replaced by a file uri of the archive.
            if (uri == null || "file".equals(uri.getScheme())) {
                uri = Uri.fromFile(archiveFile);
            }
            archiveUris.add(uri);
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, archiveUris);
            Intent chooser = Intent.createChooser(sendIntent, null);
            // The context need not be an Activity, and starting an activity from such a context
            // requires FLAG_ACTIVITY_NEW_TASK.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);

            // Success here means the chooser was shown, not that anything was sent.
            finish(true);
        }

        private ShareLogsTask(Uri uri) {
            this.uri = uri;
        }
    }

    public File getArchiveFile() {
        return archiveFile;
    }

    /**
     * Scans from the first task and stops at the first one running or ready, so tasks run strictly
     * in list order: for statuses SUCCESS, ERROR, READY, READY the third is started, and for
     * SUCCESS, PROCESS, READY nothing happens. Needs setup and attach first.
     */
    public void runNextTask() {
        LogTask nextTask = null;
        boolean inProgress = false;
        for (LogTask t:tasks) {
            if (t.getStatus() == LogTask.STATUS_PROCESS) {
                inProgress = true;
                break;
            }
            else if (t.getStatus() == LogTask.STATUS_READY) {
                nextTask = t;
                break;
            }
        }
        if (nextTask != null) {
            if (nextTask.getLabel() != null) {
                host.log("Starting task:" + nextTask.getLabel());
            }
            nextTask.start();
        }
        else {
            // With no task running or ready, the host is told the run is over and reset clears the
            // state.
            if (!inProgress) {
                if (host != null) {
                    host.onAllTasksDone();
                }
                reset();
            }
        }

        if (host != null && nextTask == null && !inProgress) {
            host.onAllTasksDone();
        }
    }

    /**
     * Creates the internal and external log directories, fixes the archive name pattern under the
     * external one and builds the chain; the share step is added only when a uri is given.
     */
    public void setup(String logDirPath, String extLogDirPath, Uri uri) {
        logDir = new File(logDirPath);
        logDir.mkdirs();

        File elogDir = new File(extLogDirPath);
        elogDir.mkdirs();

        logFileNamePattern = extLogDirPath + "/sugarsynclogs_{0}.zip";

        tasks = new ArrayList<LogTask>();
        tasks.add(new DeviceInfoTask());
        tasks.add(new ClearLogsTask());
        tasks.add(new AnrTracesTask());
        tasks.add(new ZipLogsTask());
        if (uri != null) {
            tasks.add(new ShareLogsTask(uri));
        }
    }

    public void attach(LogCollectorHost host) {
        this.host = host;
        this.context = this.host.getContext();
        // Uses the main looper of the host's context so task completions are handled on the main
        // thread; attach must come before runNextTask.
        this.mainHandler = new Handler(this.context.getMainLooper());
    }
}
