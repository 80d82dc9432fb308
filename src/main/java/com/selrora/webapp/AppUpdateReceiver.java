/*
 * Handles the install-session status broadcast that AppUpdates.install registers, and turns it
 * into stored update state. Success clears cached files and keys. Pending user action stores the
 * confirmation intent. Any other status clears the session keys and records cancelled or failed.
 * Each branch then calls UpdateController.refreshVisible.
 */
package com.selrora.webapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

/** Records the outcome of the pending update install session. */
public final class AppUpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!AppUpdates.INSTALL_ACTION.equals(intent.getAction())) return;
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (sessionId == -1) return;
        // The default of -2 differs from the -1 rejected above, so nothing matches when no session
        // is stored. Only the session id this app saved is acted on.
        if (sessionId != AppUpdates.prefs(context).getInt(AppUpdates.KEY_SESSION, -2)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        SharedPreferences.Editor editor = AppUpdates.prefs(context).edit();
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppUpdates.cleanup(context);
            UpdateController.refreshVisible();
            return;
        }
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // If the confirmation was already launched for this session, a repeated pending
            // broadcast changes nothing.
            if (AppUpdates.prefs(context).getInt(AppUpdates.KEY_CONFIRM_LAUNCHED, -1) == sessionId) return;
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm == null) return;
            // toUri(0) serializes the intent so it can be kept in preferences as a string.
            editor.putString(AppUpdates.KEY_CONFIRM, confirm.toUri(0))
                .putString(AppUpdates.KEY_STATUS, "approval")
                .apply();
            UpdateController.refreshVisible();
            return;
        }
        // Every status other than success and pending user action lands here, including a missing
        // EXTRA_STATUS, which defaults to STATUS_FAILURE. Aborted becomes cancelled and everything
        // else becomes failed, and the deferral keys are dropped as well.
        editor.remove(AppUpdates.KEY_SESSION)
            .remove(AppUpdates.KEY_CONFIRM)
            .remove(AppUpdates.KEY_CONFIRM_LAUNCHED)
            .remove(AppUpdates.KEY_DEFERRED_VERSION)
            .remove(AppUpdates.KEY_DEFERRED_UNTIL)
            .putString(AppUpdates.KEY_STATUS, status == PackageInstaller.STATUS_FAILURE_ABORTED ? "cancelled" : "failed")
            .apply();
        UpdateController.refreshVisible();
    }
}
