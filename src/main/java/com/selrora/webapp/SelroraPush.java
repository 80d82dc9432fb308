/*
 * Keeps push messaging registered with the server for the current notification device, and turns
 * incoming push data into background work. Configuration and tokens live in the notification
 * preferences. requestSync, newToken and receive only validate and enqueue work, while
 * synchronize, run from that work, fetches the server status, initializes the messaging client,
 * obtains a token and registers it. SYNC serializes synchronize and cached initialization, and
 * SelroraNotifications.STATE guards preference updates; sameDevice is rechecked after each slow
 * step, so results for a replaced device or token are thrown away. Client and scheduler are
 * mutable static fields that start with the real implementations and can be replaced.
 */
package com.selrora.webapp;

import android.content.Context;
import android.os.Build;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class SelroraPush {
    interface Client {
        void initialize(Context context, JSONObject config) throws Exception;
        String token() throws Exception;
        void pause();
    }

    interface Scheduler {
        void enqueue(Context context, String operation, String eventId, String deviceId, boolean notificationCue);
        void cancel(Context context);
    }

    static final String TAG = "selrora-push";
    static final String CONFIG = "pushConfig";
    static final String TOKEN = "pushToken";
    /**
     * Holds the wall-clock time before which a non-forced requestSync does nothing.
     */
    static final String NEXT_SYNC = "pushNextSync";
    static final String ENDPOINT = "/api/app-notifications/push/";
    /**
     * Held for the whole of synchronize, so only one registration round runs at a time.
     */
    private static final Object SYNC = new Object();

    static final Client REAL_CLIENT = new Client() {
        @Override
        public void initialize(Context context, JSONObject config) throws Exception {
            FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(config.getString("apiKey")).setApplicationId(config.getString("applicationId"))
                .setProjectId(config.getString("projectId")).setGcmSenderId(config.getString("senderId")).build();
            FirebaseApp app = null;
            // getInstance throws IllegalStateException when no default app exists yet, which
            // leaves app null here.
            try { app = FirebaseApp.getInstance(); } catch (IllegalStateException ignored) {}
            // A default app built from different options is deleted, so the next line initializes
            // one with the new config.
            if (app != null && !app.getOptions().equals(options)) { app.delete(); app = null; }
            if (app == null) FirebaseApp.initializeApp(context, options);
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        }
        @Override
        public String token() throws Exception {
            // Blocks for up to 20 seconds; a timeout or a failed task throws, and synchronize
            // treats that as a retryable error.
            return Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
        }
        @Override
        public void pause() {
            // The IllegalStateException thrown when no default app exists is ignored, as there is
            // nothing to pause then.
            try { FirebaseMessaging.getInstance().setAutoInitEnabled(false); } catch (IllegalStateException ignored) {}
        }
    };

    static Client client = REAL_CLIENT;
    static final Scheduler REAL_SCHEDULER = new Scheduler() {
        @Override
        public void enqueue(Context context, String operation, String eventId, String deviceId, boolean notificationCue) {
            // eventId is not passed to the worker; it only makes the unique work name distinct.
            Data input = new Data.Builder().putString("operation", operation).putString("deviceId", deviceId).build();
            // Retries wait 30 seconds, then about 60, 120 and so on under exponential backoff, and
            // only run with a network connection.
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(SelroraPushWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(input).addTag(TAG)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
            // Only work triggered by a notification asks for expedited execution, on API 31 and
            // newer, and it falls back to ordinary work when the expedited quota is used up.
            if (notificationCue && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
            // For example, register work for device D is named selrora-push-register:D: with an
            // empty eventId, and under KEEP a second enqueue with that name is dropped while the
            // first is still pending.
            String unique = "selrora-push-" + operation + ":" + deviceId + ":" + eventId;
            WorkManager.getInstance(context).enqueueUniqueWork(unique, ExistingWorkPolicy.KEEP, request.build());
        }
        @Override
        public void cancel(Context context) { WorkManager.getInstance(context).cancelAllWorkByTag(TAG); }
    };
    static Scheduler scheduler = REAL_SCHEDULER;

    static JSONObject config(Context context) {
        try {
            // An absent or unparsable stored value throws inside the try and, like an invalid
            // config, yields null.
            JSONObject config = new JSONObject(SelroraNotifications.prefs(context).getString(CONFIG, ""));
            if (validConfig(config)) return config;
        } catch (Exception ignored) {}
        return null;
    }

    static boolean validConfig(JSONObject config) {
        // Requires exactly four entries, each a String of the expected shape, and ties the sender
        // to the application id: with senderId 12345 the application id must start with
        // 1:12345:android:.
        return config != null && config.length() == 4
            && config.opt("apiKey") instanceof String && config.optString("apiKey").matches("AIza[A-Za-z0-9_-]{35}")
            && config.opt("applicationId") instanceof String && config.optString("applicationId").matches("1:[0-9]{5,20}:android:[a-fA-F0-9]{16,64}")
            && config.opt("projectId") instanceof String && config.optString("projectId").matches("[a-z][a-z0-9-]{4,62}")
            && config.opt("senderId") instanceof String && config.optString("senderId").matches("[0-9]{5,20}")
            && config.optString("applicationId").startsWith("1:" + config.optString("senderId") + ":android:");
    }

    /**
     * Accepts 20 to 4096 characters drawn from letters, digits, underscore, colon and hyphen; null
     * fails.
     */
    static boolean validToken(String token) { return token != null && token.matches("[A-Za-z0-9_:-]{20,4096}"); }

    static void initializeCached(Context context) {
        // Lock order is SYNC, then SelroraNotifications.STATE, the same order synchronize uses.
        // Taking them the other way round anywhere could deadlock.
        synchronized (SYNC) { synchronized (SelroraNotifications.STATE) {
            JSONObject config = config(context);
            // Nothing is initialized unless notifications are enabled and the stored config passes
            // validConfig.
            if (!SelroraNotifications.enabled(context) || config == null) return;
            try { client.initialize(context, config); } catch (Exception ignored) {}
            // If notifications read as disabled after initializing, disable clears the push state
            // and pauses the client again.
            if (!SelroraNotifications.enabled(context)) disable(context);
        }}
    }

    static void requestSync(Context context, boolean force) {
        synchronized (SelroraNotifications.STATE) {
            if (!SelroraNotifications.enabled(context)) return;
            long now = System.currentTimeMillis();
            // NEXT_SYNC defaults to 0, so the first call passes; after a sync at time t, unforced
            // calls before t + 300000 ms, five minutes later, return early.
            if (!force && SelroraNotifications.prefs(context).getLong(NEXT_SYNC, 0) > now) return;
            String deviceId = SelroraNotifications.prefs(context).getString("deviceId", "");
            // No work is scheduled until a valid device id is stored.
            if (!NotificationTargets.uuid(deviceId)) return;
            // The five-minute window is stamped before enqueueing, and pushScheduled tells disable
            // that queued work must be cancelled.
            SelroraNotifications.prefs(context).edit().putLong(NEXT_SYNC, now + 300000).putBoolean("pushScheduled", true).apply();
            scheduler.enqueue(context, "register", "", deviceId, false);
        }
    }

    static void newToken(Context context, String token) {
        synchronized (SelroraNotifications.STATE) {
            if (!SelroraNotifications.enabled(context) || config(context) == null || !validToken(token)) return;
            // The token is committed synchronously and the revision bumped, so a synchronize
            // already fetching a token can detect the change afterwards.
            SelroraNotifications.prefs(context).edit().putString(TOKEN, token)
                .putLong("pushTokenRevision", SelroraNotifications.prefs(context).getLong("pushTokenRevision", 0) + 1).commit();
            // Forced, so a new token bypasses the five-minute throttle.
            requestSync(context, true);
        }
    }

    /**
     * True only while notifications are still enabled with the same token and device id that
     * synchronize captured at its start.
     */
    static boolean sameDevice(Context context, String deviceId, String token) {
        return SelroraNotifications.enabled(context) && token.equals(SelroraNotifications.token(context))
            && deviceId.equals(SelroraNotifications.prefs(context).getString("deviceId", ""));
    }

    /**
     * Returns true when nothing more needs doing, including when the device or token changed or
     * auth failed, and false to make the worker retry.
     */
    static boolean synchronize(Context context) {
        synchronized (SYNC) {
            if (!SelroraNotifications.enabled(context)) return true;
            String token = SelroraNotifications.token(context);
            String deviceId = SelroraNotifications.prefs(context).getString("deviceId", "");
            if (!NotificationTargets.uuid(deviceId)) return true;
            try {
                // Network calls run outside STATE, so every later write rechecks sameDevice under
                // that lock before touching preferences.
                JSONObject status = SelroraNotifications.transport.request(ENDPOINT, token, null, "GET", null);
                if (!sameDevice(context, deviceId, token)) return true;
                // Any response that is not version 1 with a boolean available field counts as
                // temporary and is retried.
                if (status.optInt("version") != 1 || !(status.opt("available") instanceof Boolean)) return false;
                if (!status.getBoolean("available")) {
                    synchronized (SelroraNotifications.STATE) {
                        if (!sameDevice(context, deviceId, token)) return true;
                        // The server offers no push here, so the config and tokens are dropped and
                        // the client paused, while NEXT_SYNC and pushScheduled are kept.
                        SelroraNotifications.prefs(context).edit().remove(CONFIG).remove(TOKEN).remove("pushRegisteredToken").commit();
                        client.pause();
                    }
                    return true;
                }
                JSONObject config = status.optJSONObject("pushConfig");
                if (!validConfig(config)) return false;
                synchronized (SelroraNotifications.STATE) {
                    if (!sameDevice(context, deviceId, token)) return true;
                    SelroraNotifications.prefs(context).edit().putString(CONFIG, config.toString()).commit();
                    client.initialize(context, config);
                    if (!sameDevice(context, deviceId, token)) {
                        // If the device check fails after initializing and notifications are now
                        // off, disable undoes the initialization just made.
                        if (!SelroraNotifications.enabled(context)) disable(context);
                        return true;
                    }
                }
                // The revision is read before the blocking token fetch, so a newToken arriving in
                // between can be detected below.
                long revision = SelroraNotifications.prefs(context).getLong("pushTokenRevision", 0);
                String current = client.token();
                synchronized (SelroraNotifications.STATE) {
                    // A token delivered meanwhile via newToken wins over the one fetched here.
                    if (revision != SelroraNotifications.prefs(context).getLong("pushTokenRevision", 0)) current = SelroraNotifications.prefs(context).getString(TOKEN, "");
                    if (!sameDevice(context, deviceId, token)) return true;
                    // An invalid token, whether fetched here or delivered by newToken, is retried
                    // later.
                    if (!validToken(current)) return false;
                    SelroraNotifications.prefs(context).edit().putString(TOKEN, current).commit();
                }
                JSONObject registered = SelroraNotifications.transport.request(ENDPOINT, token, null, "POST",
                    new JSONObject().put("action", "register").put("token", current).put("appVersionCode", BuildConfig.VERSION_CODE));
                // The POST must confirm with version 1 and registered true, or the work is
                // retried.
                if (registered.optInt("version") != 1 || !(registered.opt("registered") instanceof Boolean) || !registered.optBoolean("registered")) return false;
                synchronized (SelroraNotifications.STATE) {
                    // The registered token is recorded only if it is still the stored one; if
                    // another token replaced it on the same device, false triggers a retry that
                    // registers the newer one, while a device change simply ends the work.
                    if (sameDevice(context, deviceId, token) && current.equals(SelroraNotifications.prefs(context).getString(TOKEN, "")))
                        SelroraNotifications.prefs(context).edit().putString("pushRegisteredToken", current).commit();
                    else if (sameDevice(context, deviceId, token)) return false;
                }
                return true;
            } catch (SelroraNotifications.AuthFailure authFailed) {
                // An authentication failure disables notifications with reason auth, but only for
                // the device and token this run started with; it is terminal either way.
                synchronized (SelroraNotifications.STATE) { if (sameDevice(context, deviceId, token)) SelroraNotifications.disable(context, "auth"); }
                return true;
            } catch (Exception throttledOrTemporary) {
                return false;
            }
        }
    }

    static void receive(Context context, String sender, Map<String, String> data, boolean notificationCue) {
        // Push data must have exactly the four keys type, version, eventId and deviceId; anything
        // else is ignored silently.
        if (!SelroraNotifications.enabled(context) || data == null || data.size() != 4 || !data.containsKey("type")
            || !data.containsKey("version") || !data.containsKey("eventId") || !data.containsKey("deviceId")) return;
        JSONObject config = config(context);
        // The sender must equal the stored config's senderId and the deviceId must match this
        // device's stored id, so stale or foreign messages schedule nothing.
        if (config == null || !config.optString("senderId").equals(sender)
            || !"selrora-notification".equals(data.get("type")) || !"1".equals(data.get("version"))
            || !NotificationTargets.uuid(data.get("eventId")) || !NotificationTargets.uuid(data.get("deviceId"))
            || !data.get("deviceId").equals(SelroraNotifications.prefs(context).getString("deviceId", ""))) return;
        SelroraNotifications.prefs(context).edit().putBoolean("pushScheduled", true).apply();
        // Each eventId gets its own unique work name, so under KEEP a repeated message for the
        // same event is dropped while the first is pending.
        scheduler.enqueue(context, "delivery", data.get("eventId"), data.get("deviceId"), notificationCue);
    }

    static void disable(Context context) {
        // The flag is read before it is removed below, so queued work is cancelled only if
        // something was scheduled.
        boolean scheduled = SelroraNotifications.prefs(context).getBoolean("pushScheduled", false);
        SelroraNotifications.prefs(context).edit().remove(CONFIG).remove(TOKEN).remove("pushRegisteredToken")
            .remove(NEXT_SYNC).remove("pushScheduled").remove("pushTokenRevision").commit();
        client.pause();
        if (scheduled) scheduler.cancel(context);
    }
}
