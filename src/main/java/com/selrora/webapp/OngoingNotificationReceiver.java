/*
 * Handles the broadcast sent when the ongoing notification is dismissed and, only for the RESTORE
 * action, asks SelroraNotifications to restore it.
 */
package com.selrora.webapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class OngoingNotificationReceiver extends BroadcastReceiver {
    static final String RESTORE = "com.selrora.app.RESTORE_ONGOING";

    @Override public void onReceive(Context context, Intent intent) {
        if (intent != null && RESTORE.equals(intent.getAction())) {
            SelroraNotifications.restoreOngoing(context);
        }
    }
}
