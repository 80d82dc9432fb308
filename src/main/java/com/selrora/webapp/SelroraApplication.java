/*
 * Gives WorkManager its configuration on demand and calls SelroraPush.initializeCached with the
 * application once at process start.
 */
package com.selrora.webapp;

import android.app.Application;

import androidx.work.Configuration;

public class SelroraApplication extends Application implements Configuration.Provider {
    @Override
    public Configuration getWorkManagerConfiguration() {
        // WorkManager jobs use a dedicated JobScheduler id range.
        return new Configuration.Builder()
                .setJobSchedulerJobIdRange(200000, 299999)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate, with the application already created.
        SelroraPush.initializeCached(this);
    }
}
