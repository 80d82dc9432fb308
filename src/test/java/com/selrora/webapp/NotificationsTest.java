/*
 * Tests the notification feature end to end against Site's stubbed server. enrol grants
 * permission, signs in and connects, after which the app schedules SelroraNotificationJob, and
 * run() starts any scheduled job through the manifest-declared service and waits for it to finish.
 * Feed items are posted as tagged notifications and acknowledged, quiet and disabled settings hold
 * or clear them, the validator drops bad items, and the ongoing overview follows page links. Push
 * messages queue WorkManager jobs that refresh the feed, and disabling or losing authorisation
 * clears and revokes the device.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * UUID used both as a feed item's id and as a push message's event id.
     */
    static final String EVENT = "6f1c2d3e-4a5b-4c6d-8e7f-0a1b2c3d4e5f";
    static final String APP = "https://www.lumina.example/notepad/app/?tab=notes";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One feed item as JSON with an id, a title, a fixed body, an inbox target naming the id and a
     * creation time; the title goes in unescaped, so it must hold no quote.
     */
    static String item(String id, String title) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"body\":\"새 보고서가 도착했어요.\","
            + "\"target\":\"/notepad/app/?tab=inbox&report=" + id + "\",\"createdAt\":\"2026-12-15T09:00:00.000Z\"}";
    }

    /**
     * Ongoing overview payload at version 1, with assets and weather available and the briefing
     * off.
     */
    static final String ONGOING = "{\"version\":1,\"updatedAt\":\"2026-12-15T09:00:00.000Z\","
        + "\"assets\":{\"available\":true,\"totalKrw\":123456789,\"dayChangeKrw\":120000,\"dayChangePct\":0.4,"
        + "\"observedAt\":\"2026-12-15T09:00:00.000Z\"},"
        + "\"weather\":{\"available\":true,\"location\":\"죽전동\",\"condition\":\"맑음\",\"temperature\":3,"
        + "\"observedAt\":\"2026-12-15T09:00:00.000Z\"},\"briefing\":{\"available\":false}}";

    /** Enrols through the app's own connect with the site's session, as the page's action does. */
    static void enrol(Context context) throws Exception {
        // The notification permission is granted first, then the session from Site.signIn supplies
        // the cookie that connect is given for the device endpoint.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Site.signIn();
        SelroraNotifications.connect(context, CookieManager.getInstance().getCookie(
            "https://www.lumina.example/api/private/app-devices/"));
    }

    /**
     * Searches active notifications by tag alone; returns null when none has it.
     */
    static StatusBarNotification posted(Context context, String tag) {
        for (StatusBarNotification shown : context.getSystemService(NotificationManager.class).getActiveNotifications())
            if (tag.equals(shown.getTag())) return shown;
        return null;
    }

    @After public void close() throws Exception {
        // Puts back the real push client that one test swaps out, and resets the settings stub to
        // an empty object, so quiet or disabled settings do not carry into the next test.
        SelroraPush.client = SelroraPush.REAL_CLIENT;
        Site.stub("notification-settings.json", "{}");
        Site.close();
    }

    @Test public void thePagesConnectActionAsksForPermissionAndEnrols() throws Exception {
        Site.signIn();
        MainActivity activity = Site.launch();
        Site.open(activity, APP);
        // A tap on the connect link asks for POST_NOTIFICATIONS; granting it and reporting the
        // result lets the app schedule SelroraNotificationJob and keep a valid token and a UUID
        // device id.
        Site.client(activity).shouldOverrideUrlLoading(activity.web,
            Site.tap("https://www.lumina.example/notepad/app/?native=connect-notifications"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(60, new String[] {Manifest.permission.POST_NOTIFICATIONS},
            new int[] {PackageManager.PERMISSION_GRANTED});
        Site.await(() -> app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
            .anyMatch(job -> job.getService().getClassName().equals(SelroraNotificationJob.class.getName())));
        assertTrue(SelroraNotifications.validToken(SelroraNotifications.token(activity)));
        assertTrue(NotificationTargets.uuid(SelroraNotifications.prefs(activity).getString("deviceId", "")));
    }

    /**
     * Starts a job that the app scheduled through the service that the packaged manifest declares,
     * as JobScheduler does, and waits until it finishes.
     */
    private JobService run(JobInfo job) throws Exception {
        // The service is found through the manifest by the job's component and must require
        // BIND_JOB_SERVICE, as JobScheduler demands; it is built from the declared class name, not
        // from a class the test names.
        ServiceInfo declared = app.getPackageManager().getServiceInfo(job.getService(), 0);
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, declared.permission);
        JobService service = Robolectric.buildService(Class.forName(declared.name).asSubclass(JobService.class))
            .create().get();
        // Starts the job with parameters made by Site.job and polls until it reports finished, so
        // callers see its whole effect.
        service.onStartJob(Site.job(job));
        Site.await(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    private JobService runScheduledJob() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Waits until the job is scheduled under its fixed ID, then runs it once.
        Site.await(() -> scheduler.getPendingJob(SelroraNotificationJob.ID) != null);
        return run(scheduler.getPendingJob(SelroraNotificationJob.ID));
    }

    @Test public void theJobPostsTheFeedAcknowledgesItAndOpensItsTarget() throws Exception {
        enrol(app);
        Site.stub("notifications.json", "[" + item(EVENT, "주간 보고서") + "]");
        runScheduledJob();
        // The item is posted under the tag selrora: plus its id, beside a separate summary.
        // pendingAcks back at {} shows that the acknowledgement went out, and the signal feed then
        // has no items.
        Site.await(() -> posted(app, "selrora:" + EVENT) != null && posted(app, "selrora:summary") != null);
        Site.await(() -> SelroraNotifications.prefs(app).getString("pendingAcks", "{}").equals("{}"));
        JSONObject feed = SelroraNotifications.request(SelroraNotifications.SIGNAL_FEED,
            SelroraNotifications.token(app), null, "GET", null);
        assertEquals(0, feed.getJSONArray("items").length());

        // Opening the item's content intent loads its target path on the main host, here the inbox
        // tab naming the report id.
        PendingIntent tap = posted(app, "selrora:" + EVENT).getNotification().contentIntent;
        MainActivity activity = Site.launch(shadowOf(tap).getSavedIntent());
        assertEquals("https://www.lumina.example/notepad/app/?tab=inbox&report=" + EVENT,
            shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void aQuietFeedHoldsItsItemsAndADisabledOneClearsThem() throws Exception {
        enrol(app);
        String held = "8b3c4d5e-6f7a-4b8c-9d0e-1f2a3b4c5d6e";
        Site.stub("notifications.json", "[" + item(held, "주간 보고서") + "]");
        Site.stub("ongoing.json", ONGOING);
        // With quiet set, the run posts nothing yet records ready for both state keys; the item is
        // held, so the next run without quiet posts it.
        Site.stub("notification-settings.json", "{\"quiet\":true}");
        runScheduledJob();
        assertNull(posted(app, "selrora:" + held));
        assertEquals("ready", SelroraNotifications.prefs(app).getString("state", ""));
        assertEquals("ready", SelroraNotifications.prefs(app).getString("ongoingState", ""));
        Site.stub("notification-settings.json", "{}");
        runScheduledJob();
        assertNotNull(posted(app, "selrora:" + held));

        // A disabled setting ends the run without a reschedule, removes the held item and records
        // off and server-disabled, yet the job stays scheduled.
        Site.stub("notification-settings.json", "{\"enabled\":false,\"quiet\":false}");
        assertFalse(shadowOf(runScheduledJob()).getIsRescheduleNeeded());
        assertNull(posted(app, "selrora:" + held));
        assertEquals("off", SelroraNotifications.prefs(app).getString("state", ""));
        assertFalse(SelroraNotifications.serverEnabled(app));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(SelroraNotificationJob.ID));
    }

    @Test public void aFeedTheValidatorRejectsPostsNothing() throws Exception {
        enrol(app);
        String rejected = "7a2b3c4d-5e6f-4a1b-9c2d-3e4f5a6b7c8d";
        // An empty title fails validation: refresh returns false, nothing is posted and the state
        // becomes error.
        Site.stub("notifications.json", "[" + item(rejected, "") + "]");
        assertFalse(SelroraNotifications.refresh(app, false));
        assertNull(posted(app, "selrora:" + rejected));
        assertEquals("error", SelroraNotifications.prefs(app).getString("state", ""));
    }

    @Test public void theOngoingOverviewIsShownRestoredAndRemoved() throws Exception {
        enrol(app);
        Site.stub("notifications.json", "[]");
        // The widget snapshot with its weather object swapped for an unavailable one; the pattern
        // stops at the first closing brace, so it only works while weather holds no nested object.
        Site.stub("ongoing.json", WidgetTest.SNAPSHOT.replaceFirst("\"weather\":\\{[^}]*\\}", "\"weather\":{\"available\":false}"));
        MainActivity activity = Site.launch();
        Site.open(activity, APP);
        // Enabling through the page link posts the ongoing notification, whose expanded view and
        // text reflect the missing weather.
        Site.client(activity).shouldOverrideUrlLoading(activity.web,
            Site.tap("https://www.lumina.example/notepad/app/?native=enable-ongoing"));
        Site.await(() -> posted(app, OngoingNotification.TAG) != null);
        Notification ongoing = posted(app, OngoingNotification.TAG).getNotification();
        String expanded = Site.texts(ongoing.bigContentView.apply(app, null));
        assertTrue(expanded.contains("코스피") && expanded.contains("죽전동 날씨 확인 불가"));
        assertTrue(ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("죽전동 날씨 확인 불가"));

        // Cancelling it, as a dismissal does, and delivering its delete intent to the receiver
        // posts it again.
        app.getSystemService(NotificationManager.class).cancel(OngoingNotification.TAG, OngoingNotification.ID);
        new OngoingNotificationReceiver().onReceive(app, shadowOf(ongoing.deleteIntent).getSavedIntent());
        assertNotNull(posted(app, OngoingNotification.TAG));

        // The first action's intent makes the page run a location.assign script to the invest
        // site.
        Notification.Action assets = ongoing.actions[0];
        assertEquals("자산", assets.title.toString());
        activity.onNewIntent(shadowOf(assets.actionIntent).getSavedIntent());
        assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().contains("location.assign(\"https:\\/\\/invest.lumina.example\\/\")"));

        Site.client(activity).shouldOverrideUrlLoading(activity.web,
            Site.tap("https://www.lumina.example/notepad/app/?native=disable-ongoing"));
        assertNull(posted(app, OngoingNotification.TAG));
    }

    @Test public void pushRegistersTheTokenAndADataMessageRefreshesTheFeed() throws Exception {
        // Robolectric keeps library statics from earlier tests, so WorkManager starts again here
        // from SelroraApplication's configuration, as in a new process.
        Field started = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
        started.setAccessible(true);
        started.set(null, null);
        WorkManagerImpl.setDelegate(null);
        // The same config is stubbed as push.json and given once to the real client; from then on
        // a fake client records the sender id it is initialized with and returns a fixed token.
        String config = "{\"apiKey\":\"AIza" + "a".repeat(35) + "\",\"applicationId\":\"1:12345:android:"
            + "0123456789abcdef\",\"projectId\":\"lumina-app\",\"senderId\":\"12345\"}";
        Site.stub("push.json", config);
        SelroraPush.REAL_CLIENT.initialize(app, new JSONObject(config));
        String[] initialized = {null};
        SelroraPush.client = new SelroraPush.Client() {
            @Override public void initialize(Context context, JSONObject config) { initialized[0] = config.optString("senderId"); }
            @Override public String token() { return "push-token-0123456789abcdef"; }
            @Override public void pause() { }
        };
        Site.stub("notifications.json", "[]");
        // Enrolling queues WorkManager work; running it must initialize the push client from the
        // stubbed config and register the fake token.
        enrol(app);
        runWorkJobs();
        assertEquals("12345", initialized[0]);
        assertEquals("push-token-0123456789abcdef", SelroraNotifications.prefs(app).getString("pushRegisteredToken", ""));

        initialized[0] = null;
        // A fresh SelroraApplication attached to the same context initializes the client again in
        // onCreate, as a new process start would.
        new SelroraApplication() { { attachBaseContext(app); } }.onCreate();
        assertEquals("12345", initialized[0]);

        Site.stub("notifications.json", "[" + item(EVENT, "푸시로 온 소식") + "]");
        SelroraMessagingService service = Robolectric.buildService(SelroraMessagingService.class).create().get();
        // A message for another device id leaves no unfinished push-tagged work, and an empty list
        // also passes; one with this device's id queues work that posts the item once it has run.
        service.onMessageReceived(message("0f0e0d0c-0b0a-4908-8706-050403020100"));
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(SelroraPush.TAG).get().stream()
            .allMatch(work -> work.getState().isFinished()));
        service.onMessageReceived(message(SelroraNotifications.prefs(app).getString("deviceId", "")));
        runWorkJobs();
        assertNotNull(posted(app, "selrora:" + EVENT));
    }

    /**
     * Data bundle as a push delivers it; from matches the config's senderId.
     */
    private static RemoteMessage message(String deviceId) {
        Bundle data = new Bundle();
        data.putString("from", "12345");
        data.putString("type", "selrora-notification");
        data.putString("version", "1");
        data.putString("eventId", EVENT);
        data.putString("deviceId", deviceId);
        return new RemoteMessage(data);
    }

    /** Runs each job that the app's WorkManager leaves, in the id range SelroraApplication gives it. */
    private void runWorkJobs() throws Exception {
        // Waits until at least one job id lies in 200000 to 299999, then runs and cancels every
        // such job, so the notification job stays untouched and a later call waits for new work.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Site.await(() -> scheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() >= 200000 && job.getId() <= 299999));
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() < 200000 || job.getId() > 299999) continue;
            run(job);
            scheduler.cancel(job.getId());
        }
    }

    @Test public void turningOffOrLosingAuthorisationClearsAndRevokes() throws Exception {
        enrol(app);
        String token = SelroraNotifications.token(app);
        MainActivity activity = Site.launch();
        Site.open(activity, APP);
        // Disabling through the page turns the feature off, drops the scheduled job and, in time,
        // revokes the token on the server.
        Site.client(activity).shouldOverrideUrlLoading(activity.web,
            Site.tap("https://www.lumina.example/notepad/app/?native=disable-notifications"));
        assertFalse(SelroraNotifications.enabled(app));
        assertEquals(0, app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
            .filter(job -> job.getId() == SelroraNotificationJob.ID).count());
        Site.await(() -> Site.revoked(token));

        // A second enrolment; once the feed is deleted with the new token, refresh marks the
        // device not connected with state auth.
        enrol(app);
        String second = SelroraNotifications.token(app);
        SelroraNotifications.request(SelroraNotifications.FEED, second, null, "DELETE", null);
        SelroraNotifications.refresh(app, false);
        assertFalse(SelroraNotifications.connected(app));
        assertEquals("auth", SelroraNotifications.prefs(app).getString("state", ""));
    }
}
