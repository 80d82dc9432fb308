/*
 * Runs the push work that SelroraPush schedules and maps each outcome to a WorkManager result:
 * success when done or no longer relevant, retry when temporary, failure for an unknown operation.
 */
package com.selrora.webapp;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SelroraPushWorker extends Worker {
    public SelroraPushWorker(Context context, WorkerParameters params) { super(context, params); }

    static ListenableWorker.Result perform(Context context, String operation, String deviceId) {
        // Work for disabled notifications or for another device id succeeds at once, so it is not
        // retried.
        if (!SelroraNotifications.enabled(context) || deviceId == null || !deviceId.equals(SelroraNotifications.prefs(context).getString("deviceId", "")))
            return ListenableWorker.Result.success();
        boolean terminal;
        if ("register".equals(operation)) {
            terminal = SelroraPush.synchronize(context);
        } else if ("delivery".equals(operation)) {
            // A token that changed during the refresh ends delivery work; otherwise it ends only
            // when refreshOngoingIfDue returns true and the acknowledgement is ready.
            String previousToken = SelroraNotifications.token(context);
            SelroraNotifications.RefreshResult result = SelroraNotifications.refreshDetailed(context, false);
            if (result.authStopped) terminal = true;
            else if (!result.feedReady) terminal = false;
            else if (!previousToken.equals(SelroraNotifications.token(context))) terminal = true;
            else terminal = SelroraNotifications.refreshOngoingIfDue(context) && result.ackReady;
        } else return ListenableWorker.Result.failure();
        return terminal ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
    }

    @Override
    public ListenableWorker.Result doWork() {
        return perform(getApplicationContext(), getInputData().getString("operation"), getInputData().getString("deviceId"));
    }
}
