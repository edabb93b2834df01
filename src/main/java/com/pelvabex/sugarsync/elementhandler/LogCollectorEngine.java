/*
 * Runs an ordered list of log-gathering tasks that fill a temporary work folder, zip that folder
 * into a timestamped archive on external storage, and offer the archive through a share chooser.
 * Each task runs on its own thread, and when it sets its final state it posts handleTasks to the
 * main looper, which starts the next uninitialized task, so tasks run one after another in list
 * order. setUtils must come before initEngine and handleTasks, because paths, context, handler,
 * output and teardown all go through the Utils callback. When nothing is left working or pending,
 * performCleanup drops the tasks, work folder and Utils, but the archive survives until
 * finalCleanup.
 */
package com.pelvabex.sugarsync.elementhandler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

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

public class LogCollectorEngine {

    /**
     * Put into ServiceLogTask's copy-log request bundle as the action and message code the tools
     * service is given for reporting completion.
     */
    public static final String MAIN_ACTION = "com.pelvabex.sugarsync.logcollector.MAIN_SERVICE";

    public static final int FINISH_COLLECTING_LOG = 1000;

    /**
     * Prefixes written before each mount and storage line by DeviceInfoTask;
     * MOUNT_VOLD_CONTENT_KEY has the same text as the literal prefix that fillVold writes.
     */
    public static final String MOUNT_VERSION_KEY = "Mount version:";
    public static final String MOUNT_STORAGE_REMOVABLE_KEY = "Mount storage removable:";
    public static final String MOUNT_STORAGE_EMULATED_KEY = "Mout storage emulated:";
    public static final String MOUNT_PERMISSIONS_KEY = "Mount permissions:";
    public static final String MOUNT_PRIMARY_KEY = "Mount primary:";
    public static final String MOUNT_MOUNT_CONTENT_KEY = "Mount content:";
    public static final String MOUNT_VOLD_CONTENT_KEY = "Vold content:";
    public static final String MOUNT_FILES_KEY = "Mount external files:";

    private static final int COPY_LOG_MESSAGE = 2566643;

    /**
     * Both paths are computed once, when the class loads, from the external storage root; PackTask
     * fills {0} with a timestamp to the second.
     */
    private static final String RESULT_FILE_TEMPLATE = Environment.getExternalStorageDirectory() + "/logcollector_{0}.zip";
    private static final String RESULT_FOLDER = Environment.getExternalStorageDirectory() + "/logcollector";

    /**
     * Splits a /proc/mounts line on runs of whitespace, so field 1 is the mount point.
     */
    private static final String INFO_DELIMITER = "\\s+";
    private static final String TOOLS_SERVICE = "com.sugarsync.sugarsync.service.SUGARSYNC_TOOLS_SERVICE";
    private static final String COPY_FOLDER_NAME = "copy_folder";
    private static final String COMPLETE_SERVICE_INTENT_ACTION = "complete_service";
    private static final String COMPLETE_SERVICE_MESSAGE = "complete_message";

    /**
     * appContext and mainHandler are set by setUtils, tasks and workFolder by initEngine;
     * performCleanup nulls tasks, workFolder and utils, so a new run needs setUtils and initEngine
     * again.
     */
    private Context appContext;
    private Handler mainHandler;
    private ArrayList<Task> tasks = null;
    private File workFolder = null;
    private Utils utils = null;

    /**
     * Archive written by PackTask and read by SendTask; it outlives performCleanup and is deleted
     * only by finalCleanup.
     */
    private File outFile = null;

    /**
     * Builds the six-task pipeline, labelling each task with a string resource id from names, so
     * names needs at least six entries. The work folder is a path under RESULT_FOLDER made unique
     * by Utils. Order matters: PackTask zips whatever the earlier tasks put into workFolder, and
     * SendTask needs the outFile set by PackTask.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void initEngine(int[] names) {
        String path = utils.generateUniquePath(RESULT_FOLDER);
        workFolder = new File(path);
        workFolder.mkdirs();

        // Order is very important
        tasks = new ArrayList<Task>();
        Task tsk = new ServiceLogTask();
        tsk.setName(names[0]);
        tasks.add(tsk);

        tsk = new ExceptionsTask();
        tsk.setName(names[1]);
        tasks.add(tsk);

        tsk = new DeviceInfoTask();
        tsk.setName(names[2]);
        tasks.add(tsk);

        tsk = new CopyTracesTask();
        tsk.setName(names[3]);
        tasks.add(tsk);

        tsk = new PackTask();
        tsk.setName(names[4]);
        tasks.add(tsk);

        tsk = new SendTask();
        tsk.setName(names[5]);
        tasks.add(tsk);
    }

    /**
     * Variant with a caller-chosen folder and unlabelled tasks: labelResId stays 0, so getName
     * returns null and handleTasks prints no "Starting task" line; InternalLogTask takes the place
     * of the service and exception tasks.
     */
    public void initEngine(String path) {

        workFolder = new File(path);
        workFolder.mkdirs();

        // Order is very important
        tasks = new ArrayList<Task>();
        tasks.add(new DeviceInfoTask());
        tasks.add(new InternalLogTask());
        tasks.add(new CopyTracesTask());
        tasks.add(new PackTask());
        tasks.add(new SendTask());
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getWorkFolderPath() {
        // Throws NullPointerException once performCleanup has set workFolder to null.
        return workFolder.getPath();
    }

    public void setUtils(Utils utils) {
        this.utils = utils;
        // The handler is bound to the activity's main looper, and every task completion is posted
        // to it, so handleTasks runs on the main thread.
        this.appContext = utils.getActivity().getApplicationContext();
        mainHandler = new Handler(utils.getActivity().getMainLooper());
    }

    /**
     * Returns one line per task, joined by CRLF: the task name, then for a started task "..." and
     * the text of the resource matching its state. For example, a finished task A followed by an
     * unstarted task B gives "A...<finish text>\r\nB". Returns null once cleanup has cleared the
     * task list.
     */
    public String getTasksDescription(int areWorkResId, int finishResId, int errorResId) {
        String result = null;
        if (tasks != null) {
            StringBuffer buf = new StringBuffer();
            for (Task t: tasks) {
                if (buf.length() > 0) {
                    buf.append("\r\n");
                }
                buf.append(t.getName());

                if (t.getState() != Task.UNINIT_STATE) {
                    buf.append("...");
                }

                switch (t.getState()) {
                    case Task.WORK_STATE:
                        buf.append(appContext.getString(areWorkResId));
                        break;
                    case Task.SUCCESS_STATE:
                        buf.append(appContext.getString(finishResId));
                        break;
                    case Task.FAIL_STATE:
                        buf.append(appContext.getString(errorResId));
                        break;
                    default:
                        break;
                }

            }
            result = buf.toString();
        }
        return result;
    }

    /**
     * Does the normal cleanup and also deletes the archive, which performCleanup leaves in place.
     */
    public void finalCleanup() {
        performCleanup();
        if (outFile != null) {
            outFile.delete();
            outFile = null;
        }
    }

    /**
     * Completes only the first ServiceLogTask: it unbinds and marks the task successful, which
     * posts handleTasks so the pipeline moves on. The list built by initEngine(String) holds no
     * such task, so the loop finds nothing to finish there.
     */
    public void notifyAboutFinishGatheringLogs() {
        for (Task t: tasks) {
            if (t instanceof ServiceLogTask) {
                ((ServiceLogTask)t).finishWork();
                break;
            }
        }
    }

    /**
     * Scans in list order. A working task stops the scan with nothing started, so at most one task
     * runs at a time. The first uninitialized task is the one started. Finished tasks, whether
     * they succeeded or failed, are passed over, so a failure does not stop later tasks.
     */
    public void handleTasks() {
        boolean inProgress = false;
        Task taskToRun = null;

        for (Task t: tasks) {
            if (t.getState() == Task.WORK_STATE) {
                inProgress = true;
                break;
            }
            if (t.getState() == Task.UNINIT_STATE) {
                inProgress = true;
                taskToRun = t;
                break;
            }
        }

        if (taskToRun != null) {
            if (taskToRun.getName() != null) {
                utils.println("Starting task:" + taskToRun.getName());
            }
            // execute sets WORK_STATE before the thread starts, so a repeated handleTasks call
            // meanwhile sees the task as in progress.
            taskToRun.execute();
        } else if (!inProgress) {
            if (utils != null) {
                utils.updateUi();
            }
            // performCleanup sets utils to null, so the updateUi call below is skipped after the
            // last task.
            performCleanup();
        }

        if (utils != null) {
            utils.updateUi();
        }
    }

    /**
     * deleteFolder is called without a null check, so this relies on utils still being set
     * whenever workFolder is.
     */
    private void performCleanup() {
        tasks = null;
        if (workFolder != null) {
            utils.deleteFolder(workFolder);
            workFolder = null;
        }
        if (utils != null) {
            utils.finishWork();
            utils = null;
        }
    }

    /**
     * Writes build properties, camera features on API 5 and above, the raw vold.fstab, and each
     * /proc/mounts line with a write probe per mount point, then storage flags gated by API level.
     * Read failures are only logged, so run always ends with success.
     */
    private class DeviceInfoTask extends Task {

        private static final String VOLD_PATH = "/system/etc/vold.fstab";
        private static final String MOUNT_PATH = "/proc/mounts";

        private static final String ANY_CAMERA_FEATURE = "android.hardware.camera.any";
        private static final String FRONT_CAMERA_FEATURE = "android.hardware.camera.front";

        @SuppressLint("NewApi")
        @Override
        public void run() {

            utils.println("Device brand:" + Build.BRAND);
            utils.println("Device manufacturer:" + Build.MANUFACTURER);
            utils.println("Device model:" + Build.MODEL);
            utils.println("Device tags:" + Build.TAGS);
            utils.println("Device type:" + Build.TYPE);

            utils.println("Device soft release:" + Build.VERSION.RELEASE);
            utils.println("Device soft version:" + Build.VERSION.SDK_INT);

            if (Build.VERSION.SDK_INT >= 5) {
                PackageManager man = appContext.getPackageManager();
                utils.println("Has camera:" + man.hasSystemFeature(PackageManager.FEATURE_CAMERA));
                utils.println("Has front camera:" + man.hasSystemFeature(FRONT_CAMERA_FEATURE));
                utils.println("Has any camera:" + man.hasSystemFeature(ANY_CAMERA_FEATURE));
            }
            fillVold();
            fillMount();
            setFinalState(true);
        }

        /**
         * Echoes each line of the file; a missing or unreadable file is logged through printError
         * and the task carries on.
         */
        private void fillVold() {
            Scanner scanner = null;
            try {
                scanner = new Scanner(new File(VOLD_PATH));
                String line;
                while (scanner.hasNext()) {
                    line = scanner.nextLine();
                    utils.println("Vold content:" + line);
                }
            } catch (Exception ex) {
                utils.printError("Device info task exception:", ex);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }
        }

        /**
         * Works in two passes. The first echoes each mounts line and keeps its second field, e.g.
         * "/dev/block/x /mnt/sdcard vfat rw 0 0" yields "/mnt/sdcard"; lines with fewer than two
         * fields are skipped. The scanner is closed before probing starts.
         */
        @SuppressLint("NewApi")
        private void fillMount() {
            Scanner scanner = null;
            ArrayList<String> elements = new ArrayList<String>();
            try {
                scanner = new Scanner(new File(MOUNT_PATH));
                String line;
                while (scanner.hasNext()) {
                    line = scanner.nextLine();
                    utils.println(MOUNT_MOUNT_CONTENT_KEY + line);
                    String[] lineElements = line.split(INFO_DELIMITER);
                    if (lineElements.length > 1) {
                        String element = lineElements[1];
                        elements.add(element);
                    }
                }
            } catch (Exception ex) {
                utils.printError("Device info task exception:", ex);
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }

            for (String element: elements) {
                File f = new File(element);
                String probePath;
                // Avoids a doubled separator when the mount point already ends with one.
                if (element.endsWith(File.separator)) {
                    probePath = element + "probe";
                } else {
                    probePath = element + "/" + "probe";
                }

                // canWrite is true only when createNewFile creates a new file; an IOException or
                // an existing file leaves it false.
                probePath = utils.generateUniquePath(probePath);
                boolean canWrite = false;

                File probeFile = new File(probePath);
                try {
                    canWrite = probeFile.createNewFile();
                } catch (IOException e) { /* nothing */ }
                utils.println(MOUNT_PERMISSIONS_KEY + element + " exists:" + f.exists() + " directory:" + f.isDirectory() + " canWrite:" + canWrite);
            }
            utils.println(MOUNT_PRIMARY_KEY + Environment.getExternalStorageDirectory().getPath());
            utils.println(MOUNT_VERSION_KEY + Build.VERSION.SDK_INT);
            // Gates by API level: removable from 9, emulated from 11, getExternalFilesDirs from
            // 19.
            if (Build.VERSION.SDK_INT >= 9) {
                utils.println(MOUNT_STORAGE_REMOVABLE_KEY + Environment.isExternalStorageRemovable());
            }
            if (Build.VERSION.SDK_INT >= 11) {
                utils.println(MOUNT_STORAGE_EMULATED_KEY + Environment.isExternalStorageEmulated());
            }
            if (Build.VERSION.SDK_INT >= 19) {
                File[] files;
                try {
                    // Invoked by reflection with a null type argument; any failure is logged and
                    // replaced by an empty array, so the loop below runs zero times. Null entries
                    // are skipped.
                    Method m = Context.class.getMethod("getExternalFilesDirs", new Class[]{String.class});
                    files = (File[])m.invoke(appContext, new Object[]{null});
                } catch (Exception ex) {
                    utils.printError("Exception while get external files dir", ex);
                    files = new File[]{};
                }
                for (File file: files) {
                    if (file == null) {
                        continue;
                    }
                    utils.println(MOUNT_FILES_KEY + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Hands copying of the app's own log into the work folder to Utils and always reports success.
     */
    private class InternalLogTask extends Task {
        @Override
        public void run() {
            utils.easyCopyLog(workFolder.getPath());
            setFinalState(true);
        }
    }


    /**
     * Copies every entry of the fatal folder directly into the work folder. The task fails if the
     * folder is missing or cannot be listed; an empty folder still counts as success.
     */
    private class ExceptionsTask extends Task {
        private static final String FATAL_FOLDER = "/sdcard/.sugarsync/fatal";
        @Override
        public void run() {
            File f = new File(FATAL_FOLDER);
            if (f.exists()) {
                File[] content = f.listFiles();
                if (content != null) {
                    File target;
                    for (File from: content) {
                        target = new File(workFolder.getPath() + "/" + from.getName());
                        utils.copyFile(from, target);
                    }
                    setFinalState(true);
                } else {
                    utils.println("could not get content from fatal folder");
                    setFinalState(false);
                }
            }  else {
                utils.println("could not find the folder with fatal information");
                setFinalState(false);
            }
        }
    }

    /**
     * Copies the ANR traces file; the task fails if the file is missing or the copy throws.
     */
    private class CopyTracesTask extends Task {
        private static final String ANR_TRACES = "/data/anr/traces.txt";
        @Override
        public void run() {
            File f = new File(ANR_TRACES);
            if (f.exists()) {
                File target = new File(workFolder.getPath() + "/" + f.getName());
                try {
                    utils.copyFile(f, target);
                    setFinalState(true);
                } catch (Exception ex) {
                    utils.printError("Fail to copy anr traces with exception:", ex);
                    setFinalState(false);
                }
            }  else {
                utils.println("could not find anr traces");
                setFinalState(false);
            }
        }
    }

    /**
     * Zips the top-level entries of the work folder into outFile with maximum deflate compression,
     * in 32768-byte chunks, naming each zip entry by file name only. Any exception is logged and
     * marks the task failed.
     */
    private class PackTask extends Task {
        private static final int BUF_SIZE = 32768;

        @Override
        public void run() {
            // Locale.US keeps the digits of the timestamp ASCII whatever the device locale is.
            String curTime = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date());
            outFile = new File(MessageFormat.format(RESULT_FILE_TEMPLATE, curTime));
            if (outFile.exists()) {
                // Should not exists
                outFile.delete();
            }
            // If the folder cannot be listed, content is null and the loop throws; the catch below
            // turns that into a failed task.
            File[] content = workFolder.listFiles();
            FileOutputStream dest;
            try {
                dest = new FileOutputStream(outFile);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                out.setMethod(ZipOutputStream.DEFLATED);
                out.setLevel(Deflater.BEST_COMPRESSION);

                byte data[] = new byte[BUF_SIZE];
                FileInputStream fi;
                BufferedInputStream origin;
                ZipEntry entry;
                int count;

                for (File f: content) {
                    fi = new FileInputStream(f);
                    origin = new BufferedInputStream(fi, BUF_SIZE);

                    entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);
                    while ((count = origin.read(data, 0, BUF_SIZE)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
                // Closing the zip stream writes the archive's central directory and closes the
                // file stream beneath it.
                out.close();
                setFinalState(true);
            } catch (Exception ex) {
                utils.printError("Pack task exception:", ex);
                setFinalState(false);
            }
        }
    }

    /**
     * Opens a chooser for ACTION_SEND_MULTIPLE with one zip file URI. Success means only that the
     * chooser was launched.
     */
    private class SendTask extends Task {
        private static final String SUBJECT = "Information for the android issue:";
        private static final String TEXT = "The collected info is in the attached archive.";

        @Override
        public void run() {
            if (outFile != null && outFile.exists()) {
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("application/zip");
                i.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
                i.putExtra(Intent.EXTRA_TEXT, TEXT);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(Uri.fromFile(outFile));
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                i = Intent.createChooser(i, null);

                Activity act = utils.getActivity();
                if (act != null) {
                    act.startActivity(i);
                } else {
                    // No activity available, start the chooser from the application context
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(i);
                }
                setFinalState(true);
            } else {
                utils.println("could not found file for the sending");
                setFinalState(false);
            }
        }
    }

    /**
     * After a successful bind the task stays in WORK_STATE, which holds up the pipeline until
     * finishWork or a disconnect sets its final state.
     */
    private class ServiceLogTask extends Task implements ServiceConnection {
        @Override
        public void run() {
            try {
                // A false return or a SecurityException fails the task at once. Otherwise the
                // worker thread ends here, and the connection callbacks arrive later.
                boolean canConnect = appContext.bindService(new Intent(TOOLS_SERVICE), this, Context.BIND_AUTO_CREATE);
                if (!canConnect) {
                    utils.println("Collect main logs - could not bind to the sugarsync tools service");
                    setFinalState(false);
                }
            } catch (SecurityException ex) {
                utils.printError("Collect main logs - could not bind to the sugarsync, may be invalid certificate:", ex);
                setFinalState(false);
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Sends only while the task is still working, so a connection arriving after a failure
            // or finish sends nothing. The bundle carries the work folder path plus the action and
            // message code for completion.
            if (curState == Task.WORK_STATE) {
                Messenger messenger = new Messenger(service);
                Bundle b = new Bundle();
                b.putString(COPY_FOLDER_NAME, workFolder.getPath());
                b.putString(COMPLETE_SERVICE_INTENT_ACTION, MAIN_ACTION);
                b.putInt(COMPLETE_SERVICE_MESSAGE, FINISH_COLLECTING_LOG);
                Message m = Message.obtain(null, COPY_LOG_MESSAGE);
                m.setData(b);
                try {
                    messenger.send(m);
                } catch (RemoteException e) {
                    // A failed send is only logged; the task stays in WORK_STATE.
                    utils.printError("Collect main logs - remove exception:", e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            utils.println("Collect main logs - sugarsync tools service has been disconnected!");
            setFinalState(false);
        }

        public void finishWork() {
            appContext.unbindService(this);
            setFinalState(true);
        }
    }

    /**
     * State moves from UNINIT_STATE to WORK_STATE in execute, then to SUCCESS_STATE or FAIL_STATE
     * in setFinalState.
     */
    private abstract class Task implements Runnable {
        public static final int UNINIT_STATE = 0;
        public static final int WORK_STATE = 1;
        public static final int SUCCESS_STATE = 2;
        public static final int FAIL_STATE = 3;

        protected int labelResId;
        protected int curState = UNINIT_STATE;

        protected Task() {
        }

        public String getName() {
            // Returns null when no label has been set, because labelResId is then 0.
            return labelResId != 0 ? appContext.getString(labelResId) : null;
        }

        public void setName(int labelResId) {
            this.labelResId = labelResId;
        }

        public int getState() {
            return curState;
        }

        /**
         * The pipeline advances only through this call, so each run path has to reach it. Posting
         * to mainHandler keeps handleTasks on the main thread even when called from a worker
         * thread.
         */
        protected void setFinalState(boolean success) {
            curState = success ? SUCCESS_STATE : FAIL_STATE;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleTasks();
                }
            });
        }

        /**
         * Each call runs run() on a fresh thread.
         */
        public void execute() {
            curState = WORK_STATE;
            Thread t = new Thread(this);
            t.start();
        }
    }

    public interface Utils {
        void println(String data);
        void printError(String data, Exception ex);

        void copyFile(File from, File to);
        void easyCopyLog(String dest);
        void updateUi();
        void finishWork();
        String generateUniquePath(String basePath);
        void deleteFolder(File f);

        Activity getActivity();
    }

}
