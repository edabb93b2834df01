/*
 * Watches the device's image and video MediaStore collections with a JobScheduler content-trigger
 * job, and starts the app's media-changed handling when they change. scheduleMediaJob and
 * cancelMediaJob both use job id 1, so scheduling again replaces the pending job. A
 * content-trigger job fires only once, so onStartJob schedules it again on every run to keep
 * watching.
 */
package com.pelvabex.sugarsync.service;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import app.log.Logger;

/**
 * Service that corresponds JobScheduler API
 */
@SuppressLint("NewApi")
public class BackgroundJobService extends JobService {

    /**
     * Cancel media checking job
     */
    public static void cancelMediaJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        // Job id 1 must match the id given to JobInfo.Builder in buildMediaJob, or the media job
        // stays registered.
        jobScheduler.cancel(1);
    }

    private static JobInfo buildMediaJob(Context context) {
        ComponentName switchService = new ComponentName(context, BackgroundJobService.class);
        Uri uris[] = new Uri[] {
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        };
        JobInfo.Builder builder = new JobInfo.Builder(1, switchService);
        for(Uri uri : uris) {
            // FLAG_NOTIFY_FOR_DESCENDANTS makes a change to any item under a collection URI fire
            // the job, not only a change to the URI itself.
            builder.addTriggerContentUri(new JobInfo.TriggerContentUri(uri, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        }
        // Batches bursts of changes: the job waits until no new change has come for 5 ms, and
        // never more than 100 ms after the first change.
        builder.setTriggerContentUpdateDelay(5);
        builder.setTriggerContentMaxDelay(100);
        return builder.build();
    }

    /**
     * Schedule media change catch job
     */
    public static void scheduleMediaJob(Context context) {
        JobInfo info = buildMediaJob(context);
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        int result = jobScheduler.schedule(info);
        if (result != JobScheduler.RESULT_SUCCESS) {
            Logger.getInstance().error("JobScheduler fails while schedule media catch job");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // If either getter returns null, no intent is sent, but the job is still rescheduled
        // below.
        if ((params.getTriggeredContentAuthorities() != null) && (params.getTriggeredContentUris() != null)) {
            Intent intent = new Intent("com.sugarsync.sugarsync.service.HANDLE_MEDIA_CHANGED");
            ServiceLauncher.startServiceIntent(this, intent);
        }
        scheduleMediaJob(this);
        // Returning false tells JobScheduler the work is already done on this thread, so no
        // jobFinished call is expected.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
