/*
 * Gathers one-line static pass-throughs that build platform notification, channel, insets and
 * remote-view objects, or read and set newer Android window, input, back-navigation and
 * foreground-service members, so callers reach them through one class. No state is held, and each
 * method only forwards its arguments and returns the platform result.
 */
package com.selrora.webapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.RemoteViews;
import android.window.OnBackInvokedDispatcher;

import java.util.Map;

public final class ApiOutlines {
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static Notification.DecoratedCustomViewStyle newDecoratedCustomViewStyle() {
        return new Notification.DecoratedCustomViewStyle();
    }

    public static NotificationChannel newChannel(
        String id, CharSequence name, int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    public static WindowInsets.Builder newInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static RemoteViews.RemoteCollectionItems.Builder newCollectionItemsBuilder() {
        return new RemoteViews.RemoteCollectionItems.Builder();
    }

    /**
     * The raw Map goes straight to the RemoteViews constructor that maps sizes to layouts, so key
     * and value types are not checked here.
     */
    public static RemoteViews newRemoteViews(Map sizedViews) {
        return new RemoteViews(sizedViews);
    }

    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }

    public static void setLayoutInDisplayCutoutMode(
        WindowManager.LayoutParams layout, int mode
    ) {
        // Writes the public field directly, and the mode value is passed through unchecked.
        layout.layoutInDisplayCutoutMode = mode;
    }

    public static void setContentMimeTypes(EditorInfo info, String[] value) {
        info.contentMimeTypes = value;
    }

    public static void stopForeground(
        BackgroundConnectionService service, int flags
    ) {
        service.stopForeground(flags);
    }

    public static void startForeground(
        BackgroundConnectionService service,
        int notificationId,
        Notification notification,
        int foregroundServiceType
    ) {
        // Forwards the notification id, notification and service type unchanged to the service.
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
