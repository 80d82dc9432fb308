/*
 * A static flag pairs begin with end, so the service is started at most once until end stops it.
 * The flag belongs to the process, not to any one context.
 */
package com.selrora.webapp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Keeps the AI page's connection alive while the app is in the background by holding
 * BackgroundConnectionService in the foreground. A second begin keeps the one service, and end
 * without begin does nothing.
 */
final class BackgroundConnectionLease {
    private static boolean held;

    static void begin(Context context) {
        if (held) return;
        held = true;
        Intent service = new Intent(context, BackgroundConnectionService.class);
        // From Android O a foreground-service start is needed, which obliges the service to call
        // startForeground promptly; older versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
        else context.startService(service);
    }

    static void end(Context context) {
        if (!held) return;
        held = false;
        context.stopService(new Intent(context, BackgroundConnectionService.class));
    }

    private BackgroundConnectionLease() {}
}
