/*
 * Schedules and runs a persisted periodic job that refreshes notifications off the main thread.
 * schedule cancels the job when notifications are disabled, leaves an already pending one alone,
 * and otherwise registers a 15-minute job that needs any network. Each onStartJob bumps
 * runGeneration and submits SelroraNotifications.refresh to a single-thread executor; onStopJob
 * and onDestroy bump it again and cancel the task, so a late-finishing refresh does not call
 * jobFinished. Most steps write a diagnostic through SelroraNotifications.diagnostic.
 */
package com.selrora.webapp;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Persisted periodic job that refreshes notifications in the background.
 */
public class SelroraNotificationJob extends JobService {
    /**
     * Fixed job id used by the pending-job check, the scheduler call and both cancel paths.
     */
    static final int ID = 17025;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Future<?> running;
    /**
     * Guarded by this; a task reports its result only if the value it started with is still
     * current.
     */
    private long runGeneration;

    static void schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (!SelroraNotifications.enabled(context)) {
            scheduler.cancel(ID);
            SelroraNotifications.diagnostic(context, "job_schedule", "cancelled");
            return;
        }
        // An already pending job is kept unchanged, so edits to the JobInfo below take effect only
        // after a cancel.
        for (JobInfo existing : scheduler.getAllPendingJobs()) {
            if (existing.getId() == ID) {
                SelroraNotifications.diagnostic(context, "job_schedule", "present");
                return;
            }
        }
        String result;
        try {
            // 15 * 60 * 1000 = 900,000 ms, the shortest period JobScheduler allows for periodic
            // jobs.
            result = scheduler.schedule(new JobInfo.Builder(
                    ID,
                    new ComponentName(context, SelroraNotificationJob.class)
            )
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15L * 60L * 1_000L)
                    .setPersisted(true)
                    .build()) == JobScheduler.RESULT_SUCCESS ? "scheduled" : "failed";
        } catch (RuntimeException error) {
            SelroraNotifications.diagnostic(context, "job_schedule", "failed");
            return;
        }
        SelroraNotifications.diagnostic(context, "job_schedule", result);
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(ID);
        SelroraNotifications.diagnostic(context, "job_schedule", "cancelled");
    }

    /**
     * Asks for a retry only while notifications are enabled and the refresh did not succeed.
     */
    static boolean retryAfterRefresh(Context context, boolean refreshed) {
        return SelroraNotifications.enabled(context) && !refreshed;
    }

    void finishJob(JobParameters params, boolean retry) {
        jobFinished(params, retry);
    }

    /**
     * getStopReason exists only from API 31; earlier versions report -1.
     */
    int stopReason(JobParameters params) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? params.getStopReason() : -1;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // Returning false tells the system no work is running.
        if (!SelroraNotifications.enabled(this)) return false;
        final long generation;
        synchronized (this) {
            generation = ++runGeneration;
            SelroraNotifications.diagnostic(this, "job_started", "start");
        }
        try {
            running = executor.submit(() -> {
                boolean refreshed = SelroraNotifications.refresh(getApplicationContext(), true);
                boolean retry = retryAfterRefresh(
                        getApplicationContext(),
                        refreshed
                );
                synchronized (this) {
                    // Skipped when the job was stopped or a newer run started, since onStopJob
                    // already returned the reschedule decision.
                    if (generation != runGeneration || Thread.currentThread().isInterrupted()) return;
                    running = null;
                    SelroraNotifications.diagnostic(
                            getApplicationContext(),
                            "job_result",
                            retry ? "retry" : "complete"
                    );
                    finishJob(params, retry);
                }
            });
        } catch (RuntimeException error) {
            synchronized (this) {
                if (generation == runGeneration) {
                    SelroraNotifications.diagnostic(this, "job_result", "retry");
                    finishJob(params, SelroraNotifications.enabled(this));
                }
            }
        }
        // The work continues on the executor until finishJob is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        synchronized (this) {
            // Bumping the generation makes an in-flight task skip its own jobFinished call.
            runGeneration++;
            if (running != null) running.cancel(true);
            running = null;
            boolean retry = SelroraNotifications.enabled(this);
            SelroraNotifications.diagnostic(
                    this,
                    "job_stop_reason",
                    Integer.toString(stopReason(params))
            );
            // Reschedule while notifications are still enabled.
            return retry;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            runGeneration++;
            if (running != null) running.cancel(true);
        }
        // shutdownNow interrupts the worker, which the task checks through isInterrupted before
        // reporting.
        executor.shutdownNow();
        super.onDestroy();
    }
}
