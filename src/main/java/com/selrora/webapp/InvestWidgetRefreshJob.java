/*
 * Runs the invest widget refresh as an Android scheduled job. schedule registers a 30-minute
 * periodic job and, on request, a one-off job due within five minutes, and onStartJob hands each
 * run to a single background thread. Each run gets a generation number from RUN and is recorded in
 * ACTIVE under its JobParameters. cancel, stopRun and any newer beginRun move the counter on, so
 * isCurrent reports older runs as stale. RUN and ACTIVE change only under the
 * SelroraNotifications.STATE lock, which the refresh also holds while applying results, so a
 * cancel cannot land between a currency check and its action.
 */
package com.selrora.webapp;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class InvestWidgetRefreshJob extends JobService {
    private static final int PERIODIC_ID = 6201;
    private static final int IMMEDIATE_ID = 6202;
    /**
     * A single thread, so refreshes never overlap and run in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Generation counter: a run stays current only while this still equals the value the run
     * received at its start.
     */
    private static final AtomicLong RUN = new AtomicLong();
    /**
     * Maps each started job's parameters to its generation; an entry leaves when its run completes
     * or the system stops it.
     */
    private static final ConcurrentHashMap<Object, Long> ACTIVE = new ConcurrentHashMap<>();

    static void schedule(Context context, boolean immediate) {
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // If any condition fails, both jobs are removed rather than kept scheduled.
        if (!InvestWidgetConnection.enabled(context)
                || !InvestWidget.installed(context)
                || !SelroraNotifications.connected(context)) {
            cancel(context);
            return;
        }
        // An existing job is left as it is, because scheduling the same ID again would replace
        // that job and restart its period.
        if (!hasJob(scheduler, PERIODIC_ID)) {
            // 30 * 60 * 1000 = 1,800,000 ms, so the job has a 30-minute period and may run on any
            // network.
            JobInfo.Builder builder = new JobInfo.Builder(
                    PERIODIC_ID,
                    new ComponentName(context, InvestWidgetRefreshJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(30 * 60 * 1000L);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) builder.setPersisted(true);
            scheduler.schedule(builder.build());
        }
        // The one-off job may start at once and must run within 300,000 ms (five minutes); it is
        // skipped if one is already queued.
        if (immediate && !hasJob(scheduler, IMMEDIATE_ID)) {
            scheduler.schedule(new JobInfo.Builder(
                    IMMEDIATE_ID,
                    new ComponentName(context, InvestWidgetRefreshJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(0)
                    .setOverrideDeadline(5 * 60 * 1000L)
                    .build());
        }
    }

    private static boolean hasJob(JobScheduler scheduler, int id) {
        for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == id) return true;
        return false;
    }

    static void cancel(Context context) {
        synchronized (SelroraNotifications.STATE) {
            // Bumping the counter makes every in-flight run non-current, so executeIfCurrent drops
            // the results those runs still have to apply.
            RUN.incrementAndGet();
        }
        JobScheduler scheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(PERIODIC_ID);
        scheduler.cancel(IMMEDIATE_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        final long run;
        synchronized (SelroraNotifications.STATE) {
            if (!InvestWidgetConnection.enabled(this)
                    || !InvestWidget.installed(this)
                    || !SelroraNotifications.connected(this)) {
                cancel(this);
                // Returning false tells the system that no work is ongoing, so jobFinished is not
                // called for this run.
                return false;
            }
            // Taken under the same lock as the check above, so a concurrent cancel falls wholly
            // before or wholly after the start of this run.
            run = beginRun(params);
        }
        IO.execute(() -> {
            // Stays false when the refresh throws, so a failed run is not rescheduled.
            boolean retry = false;
            try {
                // A false result from refresh asks the system for a retry.
                retry = !InvestWidgetConnection.refresh(getApplicationContext(),
                        new InvestWidgetConnection.ActiveRun() {
                            @Override
                            public boolean current() {
                                return isCurrent(params, run);
                            }

                            @Override
                            public boolean executeIfCurrent(Runnable action) {
                                // Holding the lock across both the check and the action keeps a
                                // cancel or a newer run from making this run stale halfway through
                                // the action.
                                synchronized (SelroraNotifications.STATE) {
                                    if (!isCurrent(params, run)) return false;
                                    action.run();
                                    return true;
                                }
                            }
                        });
            } finally {
                // Runs on every path, so the ACTIVE entry is cleared and the system learns that
                // the job has ended.
                completeRun(params, run, params, retry);
            }
        });
        // Returning true keeps the job open until completeRun calls jobFinished from the
        // background thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        stopRun(params);
        // Asks the system to reschedule the interrupted job only while the widget is still enabled
        // and installed.
        return InvestWidgetConnection.enabled(this) && InvestWidget.installed(this);
    }

    static long beginRun(Object params) {
        synchronized (SelroraNotifications.STATE) {
            long run = RUN.incrementAndGet();
            ACTIVE.put(params, run);
            return run;
        }
    }

    static void finishRun(Object params) {
        synchronized (SelroraNotifications.STATE) {
            ACTIVE.remove(params);
        }
    }

    void completeRun(Object key, long run, JobParameters params, boolean retry) {
        synchronized (SelroraNotifications.STATE) {
            boolean current = isCurrent(key, run);
            // The two-argument remove succeeds only while this run's own entry is still present,
            // so jobFinished is skipped after stopRun has removed it. A retry is requested only if
            // the run was still current, for example when refresh returned false and RUN was
            // unchanged.
            if (ACTIVE.remove(key, run)) finishJob(params, retry && current);
        }
    }

    void finishJob(JobParameters params, boolean retry) {
        jobFinished(params, retry);
    }

    static void stopRun(Object params) {
        synchronized (SelroraNotifications.STATE) {
            Long active = ACTIVE.remove(params);
            // Only the newest run moves the counter on, so stopping an older run leaves a later
            // run current. For example, if ACTIVE holds 3 and RUN is 3, RUN becomes 4 and any late
            // results of the stopped run are ignored.
            if (active != null && RUN.get() == active) RUN.incrementAndGet();
        }
    }

    static boolean isCurrent(Object params, long run) {
        // Both values must match, the global generation and this job's own entry, so a run that
        // stopRun has removed is stale even when no other run has started.
        return RUN.get() == run && Long.valueOf(run).equals(ACTIVE.get(params));
    }
}
