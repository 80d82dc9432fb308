/*
 * Keeps the process in the foreground with a low-importance, silent, ongoing notification under ID
 * while BackgroundConnectionLease holds it. stopService from the lease ends in onDestroy, which
 * removes the notification.
 */
package com.selrora.webapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Foreground service with a quiet notification, started by BackgroundConnectionLease. */
public final class BackgroundConnectionService extends Service {
    static final String CHANNEL = "selrora-background-connection";
    static final int ID = 4;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist only from Android O. Creating a channel again with the same
        // id does not duplicate it, so every start repeats the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = ApiOutlines.newChannel(
                CHANNEL, "AI 연결 유지", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = ApiOutlines.newBuilder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        }
        Notification notification = builder.setSmallIcon(R.drawable.notification_badge)
            .setContentTitle("AI 대화 연결 유지 중")
            .setContentText("앱으로 돌아올 때까지 대화 연결을 유지합니다.")
            .setOngoing(true)
            .build();
        // From Android Q a foreground service type must be given, here data sync; earlier versions
        // use the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ApiOutlines.startForeground(this, ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, notification);
        }
        // Not sticky: if the system kills the process, the service is not recreated on its own,
        // and only a new begin starts it again.
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        ApiOutlines.stopForeground(this, STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
