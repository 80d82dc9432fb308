/*
 * Keeps this device subscribed to a server notification feed and turns that feed into posted
 * notifications. Enrollment exchanges a session cookie for a bearer token that is kept in a
 * private preferences file. Refreshes then fetch the feed with that token, validate it, post new
 * items and queue their ids, and acknowledge the queued ids back in batches. Preference writes
 * that must agree with each other run under the STATE lock, refreshes are serialized on REFRESH,
 * and enrollment is serialized on ENROLLMENT; where locks nest, STATE is always taken inside the
 * others. A "revision" counter, bumped by each disable, stop, decline or discard, lets an
 * enrollment that finished after one of those revoke its new token instead of storing it.
 */
package com.selrora.webapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SelroraNotifications {
    /**
     * Seam for all network calls in this class: every request goes through the static transport
     * field, so replacing that field redirects enrollment, feed reads, acknowledgements and
     * revocation together.
     */
    interface Transport {
        JSONObject request(String endpoint, String deviceToken, String cookie, String method, JSONObject body) throws Exception;
    }

    static final String CHANNEL = "selrora-updates";
    static final String GROUP = CHANNEL;
    /**
     * Tag prefix for notifications this class owns; cancel and summarize only touch tags that
     * start with it, and the tags PREFIX + "summary" and PREFIX + "ongoing" are set aside from the
     * per-event ones.
     */
    static final String PREFIX = "selrora:";
    /**
     * STATE guards the preference keys that must change together (token, deviceId, enabled, state,
     * revision, pendingAcks, seen); the two private locks below serialize refresh and enrollment
     * and are taken before STATE, never inside it.
     */
    static final Object STATE = new Object();
    private static final Object REFRESH = new Object();
    private static final Object ENROLLMENT = new Object();
    static final String ORIGIN = "https://www.lumina.example";
    static final String DEVICES = "/api/private/app-devices/";
    static final String FEED = "/api/app-notifications/";
    static final String ONGOING_FEED = "/api/app-notifications/?view=ongoing&signals=1";
    static final String WIDGET_FEED = "/api/app-notifications/?view=widget";
    static final String SIGNAL_FEED = "/api/app-notifications/?signals=1";
    static final String AUTH_ME = "/api/auth/me/";
    /**
     * Defaults to the HTTP implementation at the bottom of the class, which applies the endpoint
     * allowlist and the response size limits.
     */
    static Transport transport = SelroraNotifications::request;

    /**
     * Single private preferences file that holds every key this class reads, so a removed key
     * falls back to the defaults given at each read site.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("selrora-notifications", Context.MODE_PRIVATE);
    }

    /**
     * An empty string is the "not connected" marker that connected() tests.
     */
    static String token(Context c) { return prefs(c).getString("token", ""); }

    static boolean connected(Context c) { return !token(c).isEmpty(); }

    /**
     * Delivery needs both a stored token and the user's opt-in flag; either one missing means
     * refreshes return early and apply posts nothing.
     */
    static boolean enabled(Context c) {
        return connected(c)
                && prefs(c).getBoolean("enabled", false);
    }

    /**
     * Defaults to true, so after disable or stopDelivery removes the key, delivery is treated as
     * allowed by the server until a feed says otherwise.
     */
    static boolean serverEnabled(Context c) {
        return prefs(c).getBoolean("serverEnabled", true);
    }

    /**
     * Auto-connect is offered only while no token is stored, the user has not declined, and state
     * still holds its default "connect"; a state of "denied", "off", "auth", "error" or "ready"
     * blocks it.
     */
    static boolean autoConnectAllowed(Context c) {
        synchronized (STATE) {
            return !connected(c)
                    && !prefs(c).getBoolean("autoConnectDeclined", false)
                    && "connect".equals(prefs(c).getString("state", "connect"));
        }
    }

    /**
     * Bumping revision makes an enrollment already in flight see a changed revision when it
     * returns, so its token is revoked rather than stored; the "denied" state is written only when
     * nothing is connected.
     */
    static void declineAutoConnect(Context c) {
        synchronized (STATE) {
            SharedPreferences.Editor editor = prefs(c).edit()
                    .putBoolean("autoConnectDeclined", true)
                    .putLong("revision", prefs(c).getLong("revision", 0) + 1);
            if (!connected(c)) editor.putString("state", "denied");
            editor.commit();
        }
    }

    /**
     * Snapshot for the UI: "enabled" combines the user flag, the server flag and the ability to
     * post, and "state" reports "permission" when the user opted in but no channel can post; any
     * JSON failure yields an empty object.
     */
    static JSONObject state(Context c) {
        try {
            return new JSONObject()
                    .put("connected", connected(c))
                    .put("enabled", enabled(c) && serverEnabled(c) && canPostAny(c))
                    .put("ongoingSupported", true)
                    .put("ongoingEnabled", OngoingNotification.preference(c))
                    .put("ongoingAllowed", OngoingNotification.canPost(c))
                    .put("state", enabled(c) && !canPostAny(c) ? "permission" : prefs(c).getString("state", "connect"));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Runs before each posting check so the channel exists when canPostChannel asks for it by id.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            c.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL,
                    "리디즈 브리핑·새 소식",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        OngoingNotification.channel(c);
    }

    static boolean canPost(Context c) {
        channels(c);
        return canPostChannel(c, CHANNEL);
    }

    /**
     * Delivery counts as possible if the main channel can post, or if the ongoing notification is
     * both wanted and allowed.
     */
    static boolean canPostAny(Context c) {
        return canPost(c)
                || (OngoingNotification.preference(c) && OngoingNotification.canPost(c));
    }

    /**
     * Each check only runs on the API level that has it: the runtime permission from 33, the
     * app-wide switch from 24, and channel importance from 26; an older device passes the checks
     * it lacks.
     */
    static boolean canPostChannel(Context c, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager =
                c.getSystemService(NotificationManager.class);
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || manager.getNotificationChannel(channelId).getImportance()
                != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * The commit finishes before render, so render reads the new preference, and both run under
     * STATE so they do not interleave with a disable.
     */
    static void setOngoingEnabled(Context c, boolean enabled) {
        synchronized (STATE) {
            prefs(c).edit().putBoolean("ongoingEnabled", enabled).commit();
            OngoingNotification.render(c);
        }
    }

    static void restoreOngoing(Context c) {
        synchronized (STATE) {
            OngoingNotification.render(c);
        }
    }

    /**
     * Stores the result as "diag_<key>" and the time as "diag_<key>_at"; for example the key
     * "usage_attempt" writes diag_usage_attempt_at, which ongoingAttemptCooldownElapsed reads as
     * its cooldown clock.
     */
    static void diagnostic(Context c, String key, String result) {
        prefs(c).edit()
                .putLong("diag_" + key + "_at", System.currentTimeMillis())
                .putString("diag_" + key, result)
                .commit();
    }

    /**
     * A refresh is forced when no check time is recorded, when it lies in the future, or when it
     * is 300000 ms (five minutes) old; for example checked=1,000,000 and now=1,250,000 gives
     * 250,000, so the stored snapshot decides, and a snapshot that cannot be parsed also forces a
     * refresh.
     */
    static boolean ongoingNeedsRefresh(Context c, long now) {
        if (!OngoingNotification.enabled(c)) return false;
        long checked = prefs(c).getLong("ongoingCheckedAt", 0);
        if (checked <= 0 || checked > now || now - checked >= 300000L) return true;
        try {
            return AssistantUsage.needsRefresh(
                    new JSONObject(prefs(c).getString("ongoingSnapshot", "{}")), now);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Allows one ongoing attempt per 60 s; for example previous=100,000 and now=130,000 gives
     * 30,000, so it returns false, and a zero or future value always allows the attempt.
     */
    static boolean ongoingAttemptCooldownElapsed(Context c, long now) {
        long previous = prefs(c).getLong("diag_usage_attempt_at", 0);
        return previous <= 0 || previous > now || now - previous >= 60_000L;
    }

    static boolean ongoingRefreshDue(Context c, long now) {
        return ongoingNeedsRefresh(c, now) && ongoingAttemptCooldownElapsed(c, now);
    }

    /**
     * Returns true when nothing is due, false when a refresh is due but still in cooldown, and
     * otherwise the refresh result; the nested REFRESH lock taken by refreshDetailed is reentrant,
     * so holding it here does not block.
     */
    static boolean refreshOngoingIfDue(Context context) {
        synchronized (REFRESH) {
            long now = System.currentTimeMillis();
            if (!ongoingNeedsRefresh(context, now)) return true;
            if (!ongoingAttemptCooldownElapsed(context, now)) return false;
            // The attempt is recorded before the request, so a failing request still starts the 60
            // s cooldown.
            diagnostic(context, "usage_attempt", "ongoing");
            return refresh(context, true);
        }
    }

    /**
     * Foreground path: it first fetches the lighter signal feed without usage data, then
     * optionally runs the ongoing refresh as a second request.
     */
    static boolean refreshForeground(Context context, boolean includeUsage) {
        synchronized (REFRESH) {
            RefreshResult result = refreshDetailed(context, false);
            // An auth stop has already disabled delivery, so there is nothing to retry and this
            // counts as done.
            if (result.authStopped) return true;
            if (!result.feedReady) {
                if (includeUsage) {
                    diagnostic(context, "usage_attempt", "foreground");
                    diagnostic(context, "usage_result", "feed_failed");
                }
                return false;
            }
            boolean ongoingFresh = !includeUsage || refreshOngoingIfDue(context);
            // statusReady is not consulted here, because usage freshness comes from
            // refreshOngoingIfDue instead.
            return result.ackReady && ongoingFresh;
        }
    }

    static boolean validToken(String token) {
        // Accepts only "ran_" followed by exactly 43 URL-safe base64 characters; null, a blank
        // value or any other length fails, which is also how revoke skips empty or missing tokens.
        return token != null && token.matches("ran_[A-Za-z0-9_-]{43}");
    }

    static void connect(Context c, String cookie) throws Exception {
        // Manual and automatic connects share one path and differ only in the automatic gate
        // checked under STATE.
        synchronized (ENROLLMENT) {
            connect(c, cookie, false);
        }
    }

    static void autoConnect(Context c, String cookie) throws Exception {
        synchronized (ENROLLMENT) {
            connect(c, cookie, true);
        }
    }

    static boolean connectForWidget(Context c, String cookie) throws Exception {
        // Uses the current revision as the expected one, so the revision check inside passes
        // unless a disable or stop lands between this read and the ENROLLMENT lock.
        return connectForWidget(c, cookie, prefs(c).getLong("revision", 0));
    }

    static boolean connectForWidget(
            Context c, String cookie, long expectedRevision) throws Exception {
        synchronized (ENROLLMENT) {
            return connectForWidgetLocked(c, cookie, expectedRevision);
        }
    }

    static boolean connectForWidget(
            Context c, String cookie, long expectedRevision,
            InvestWidgetConnection.ActiveRun run) throws Exception {
        synchronized (ENROLLMENT) {
            return connectForWidgetSetupLocked(c, cookie, expectedRevision, run).connected;
        }
    }

    static WidgetEnrollment connectForWidgetSetup(
            Context c, String cookie, long expectedRevision,
            InvestWidgetConnection.ActiveRun run) throws Exception {
        synchronized (ENROLLMENT) {
            return connectForWidgetSetupLocked(c, cookie, expectedRevision, run);
        }
    }

    private static boolean connectForWidgetLocked(
            Context c, String cookie, long expectedRevision) throws Exception {
        // The always-true run means only the revision check can mark this enrollment stale.
        return connectForWidgetLocked(c, cookie, expectedRevision, () -> true);
    }

    private static boolean connectForWidgetLocked(
            Context c, String cookie, long expectedRevision,
            InvestWidgetConnection.ActiveRun run) throws Exception {
        return connectForWidgetSetupLocked(c, cookie, expectedRevision, run).connected;
    }

    /**
     * Widget enrollment: it reads revision and installation under STATE, calls the server without
     * holding STATE, then stores the token only if the run is still current and the revision is
     * unchanged. Unlike connect, it never sets "enabled", so notification delivery stays off. The
     * result's created flag is true only when this call stored a new token.
     */
    private static WidgetEnrollment connectForWidgetSetupLocked(
            Context c, String cookie, long expectedRevision,
            InvestWidgetConnection.ActiveRun run) throws Exception {
        long revision;
        String installation;
        synchronized (STATE) {
            // A stale run, or a revision that moved since the caller read it, returns
            // not-connected without touching storage.
            if (!run.current() || expectedRevision != prefs(c).getLong("revision", 0)) {
                return new WidgetEnrollment(
                        false, false, "", prefs(c).getLong("revision", 0));
            }
            // An existing token is reused with created=false, and its fingerprint lets the caller
            // match it later without holding the token.
            if (connected(c)) {
                return new WidgetEnrollment(
                        true, false, tokenFingerprint(token(c)),
                        prefs(c).getLong("revision", 0));
            }
            revision = prefs(c).getLong("revision", 0);
            installation = prefs(c).getString("installation", "");
            // The installation id is created once and committed before the network call, so a
            // retried enrollment sends the same id; a failed commit aborts before any request.
            if (!NotificationTargets.uuid(installation)) {
                installation = UUID.randomUUID().toString();
                if (!prefs(c).edit().putString("installation", installation).commit()) {
                    throw new IOException("credential-storage-failed");
                }
            }
        }
        if (cookie == null || cookie.isEmpty()) throw new AuthFailure();
        // Checked again before the request, so a run that ended while the locks were held makes no
        // server call.
        if (!run.current()) {
            return new WidgetEnrollment(
                    false, false, "", prefs(c).getLong("revision", 0));
        }
        JSONObject body = transport.request(
                DEVICES, null, cookie, "POST",
                new JSONObject().put("action", "connect").put("installationId", installation)
                        .put("label", "Android"));
        String token = body.optString("token");
        // Version, device id and token shape must all match before anything is stored; an invalid
        // response leaves no token on the device.
        if (body.optInt("version") != 1
                || !NotificationTargets.uuid(body.optString("deviceId"))
                || !validToken(token)) {
            throw new IOException("invalid-device-response");
        }
        // One-element arrays carry results out of the lambda, which cannot assign captured locals.
        boolean[] stored = new boolean[1];
        boolean[] failed = new boolean[1];
        // The write goes through run.executeIfCurrent; this branch is taken only if that call
        // returns true and the lambda committed the token.
        if (run.executeIfCurrent(() -> {
            synchronized (STATE) {
                // A bump since the read (logout, decline, discard) leaves stored false, so the
                // token is revoked below.
                if (revision != prefs(c).getLong("revision", 0)) return;
                failed[0] = !(stored[0] = prefs(c).edit()
                        .putString("token", token).putString("deviceId", body.optString("deviceId"))
                        .commit());
            }
        }) && stored[0]) {
            synchronized (STATE) {
                return new WidgetEnrollment(
                        true, true, tokenFingerprint(token(c)),
                        prefs(c).getLong("revision", 0));
            }
        }
        // Every path that did not keep the token deletes it on the server, so no device
        // registration is left without a local copy; a storage failure is raised only after that
        // revocation.
        try { transport.request(FEED, token, null, "DELETE", null); } catch (Exception ignored) {}
        if (failed[0]) throw new IOException("credential-storage-failed");
        return new WidgetEnrollment(false, false, "", prefs(c).getLong("revision", 0));
    }

    /**
     * Hex SHA-256 of the token, 64 characters, used to compare credentials without passing the
     * token around; null hashes as an empty string, and a digest failure returns "", which
     * discardUnusedWidgetCredential treats as no match.
     */
    static String tokenFingerprint(String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((token == null ? "" : token).getBytes(
                            StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder(64);
            // Masking with 0xff keeps a negative byte from sign-extending; for example byte -1
            // becomes 255 and prints as "ff".
            for (byte value : hash) output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return output.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Removes the stored token only if it is the same credential (fingerprint), nothing changed
     * since (revision), and neither notifications nor the widget is enabled; the server revoke
     * runs after both locks are released.
     */
    static void discardUnusedWidgetCredential(
            Context c, String fingerprint, long revision) {
        String discarded = null;
        synchronized (ENROLLMENT) {
            synchronized (STATE) {
                SharedPreferences storage = prefs(c);
                if (fingerprint != null && !fingerprint.isEmpty()
                        && revision == storage.getLong("revision", 0)
                        && fingerprint.equals(tokenFingerprint(token(c)))
                        && !storage.getBoolean("enabled", false)
                        && !storage.getBoolean("investWidgetEnabled", false)
                        && connected(c)) {
                    discarded = token(c);
                    // A failed commit clears discarded, so the server copy is revoked only when
                    // the local copy is really gone.
                    if (!storage.edit().remove("token").remove("deviceId")
                            .putLong("revision", storage.getLong("revision", 0) + 1)
                            .commit()) discarded = null;
                }
            }
        }
        revoke(discarded);
    }

    private static void connect(
            Context c, String cookie, boolean automatic) throws Exception {
        long revision;
        String installation;
        synchronized (STATE) {
            // An automatic connect returns silently when auto-connect is no longer allowed or
            // nothing can be posted, so it never enrolls a device that could not show anything.
            if (automatic && (!autoConnectAllowed(c) || !canPostAny(c))) return;
            // With a token already stored, connecting only re-enables delivery, clears the decline
            // and restarts scheduling; no request is made.
            if (connected(c)) {
                prefs(c).edit().putBoolean("enabled", true)
                        .putString("state", "ready")
                        .remove("autoConnectDeclined").commit();
                SelroraNotificationJob.schedule(c);
                SelroraPush.requestSync(c, true);
                return;
            }
            revision = prefs(c).getLong("revision", 0);
            installation = prefs(c).getString("installation", "");
            if (!NotificationTargets.uuid(installation)) {
                installation = UUID.randomUUID().toString();
                if (!prefs(c).edit().putString("installation", installation).commit()) {
                    throw new IOException("credential-storage-failed");
                }
            }
        }
        // The cookie check comes after the installation id is persisted, so a missing cookie still
        // leaves a stable id for the next attempt.
        if (cookie == null || cookie.isEmpty()) throw new AuthFailure();
        JSONObject body = transport.request(
                DEVICES, null, cookie, "POST",
                new JSONObject().put("action", "connect").put("installationId", installation)
                        .put("label", "Android"));
        String token = body.optString("token");
        if (body.optInt("version") != 1
                || !NotificationTargets.uuid(body.optString("deviceId"))
                || !validToken(token)) {
            throw new IOException("invalid-device-response");
        }
        synchronized (STATE) {
            // The token is stored and delivery enabled only if no disable, stop or decline bumped
            // revision during the request.
            if (revision == prefs(c).getLong("revision", 0)) {
                if (!prefs(c).edit().putString("token", token)
                        .putString("deviceId", body.getString("deviceId"))
                        .putBoolean("enabled", true).putString("state", "ready")
                        .remove("autoConnectDeclined").commit()) {
                    throw new IOException("credential-storage-failed");
                }
                SelroraNotificationJob.schedule(c);
                SelroraPush.requestSync(c, true);
                return;
            }
        }
        // Reached only when the revision changed, so the new server registration is deleted
        // instead of kept; errors are ignored because nothing local refers to it.
        try { transport.request(FEED, token, null, "DELETE", null); } catch (Exception ignored) {}
    }

    /**
     * Clears the token and every pending queue, bumps revision so in-flight enrollments discard
     * their results, and stops push, ongoing display, posted notifications and the job. It returns
     * the old token for the caller to revoke, because this method makes no request of its own.
     */
    static String disable(Context c, String state) {
        String token;
        synchronized (STATE) {
            token = token(c);
            prefs(c).edit().remove("token").remove("deviceId")
                    .putBoolean("enabled", false).putString("state", state)
                    .remove("serverEnabled")
                    .remove("pendingAcks").remove("pendingTarget")
                    .remove("pendingOngoingTarget")
                    .remove("pendingWidgetTarget")
                    .remove("pendingWidgetAt")
                    .remove("pendingWidgetAwaitHomeGeneration")
                    .putLong("revision", prefs(c).getLong("revision", 0) + 1)
                    .commit();
            SelroraPush.disable(c);
            OngoingNotification.clear(c);
            cancel(c);
            SelroraNotificationJob.cancel(c);
        }
        // Runs outside STATE, after the preferences already show the logged-out state.
        InvestWidgetConnection.clearForLogout(c);
        return token;
    }

    /**
     * Turns notification delivery off but keeps the token while the widget is enabled, returning
     * "" in that case; otherwise it removes the token and returns it for revocation. The pending
     * widget keys are left untouched here, unlike in disable.
     */
    static String stopDelivery(Context c) {
        synchronized (STATE) {
            SharedPreferences storage = prefs(c);
            String token = storage.getBoolean("investWidgetEnabled", false) ? "" : token(c);
            storage.edit().putBoolean("enabled", false).putString("state", "off")
                    .remove("serverEnabled")
                    .remove("pendingAcks").remove("pendingTarget")
                    .remove("pendingOngoingTarget")
                    .putLong("revision", storage.getLong("revision", 0) + 1)
                    .commit();
            SelroraPush.disable(c);
            OngoingNotification.clear(c);
            cancel(c);
            SelroraNotificationJob.cancel(c);
            if (!token.isEmpty()) {
                storage.edit().remove("token").remove("deviceId").commit();
            }
            return token;
        }
    }

    static void revoke(String token) {
        // An invalid or empty token makes no request, and a failed DELETE is ignored, so
        // revocation is best effort.
        if (!validToken(token)) return;
        try { transport.request(FEED, token, null, "DELETE", null); } catch (Exception ignored) {}
    }

    /**
     * Cancels every notification tagged with PREFIX, including the summary and ongoing tags, and
     * leaves other tags alone.
     */
    static void cancel(Context c) {
        NotificationManager manager =
                c.getSystemService(NotificationManager.class);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getTag() != null && active.getTag().startsWith(PREFIX)) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
    }

    /**
     * Accepts only UTC times with exactly three millisecond digits and returns epoch milliseconds,
     * or -1. The regex fixes the shape, non-lenient parsing rejects values such as month 13, and
     * the ParsePosition check rejects text left after the parse.
     */
    static long timestamp(String value) {
        if (value == null || !value.matches(
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z")) return -1;
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        return date == null || position.getIndex() != value.length()
            ? -1 : date.getTime();
    }

    /**
     * An event passes only if its id is a UUID, its target parses, title, body, target and
     * createdAt are all strings, urgency is absent or exactly "urgent", the title is 1 to 180
     * characters, the body is at most 1200, createdAt parses, and NotificationText accepts its
     * lines.
     */
    static boolean validEvent(JSONObject event) {
        if (event == null
                || !NotificationTargets.uuid(event.optString("id"))
                || NotificationTargets.parse(event.optString("target")) == null) return false;
        for (String field : new String[]{"title", "body", "target", "createdAt"}) {
            if (!(event.opt(field) instanceof String)) return false;
        }
        if (event.has("urgency") && !"urgent".equals(event.opt("urgency"))) {
            return false;
        }
        return !event.optString("title").isEmpty()
            && event.optString("title").length() <= 180
            && event.optString("body").length() <= 1200
            && timestamp(event.optString("createdAt")) >= 0
            && NotificationText.validLines(event);
    }

    /**
     * Whole-feed gate: version 1, boolean enabled and quiet, pollMinutes exactly 15, and at most
     * 20 items, each valid with a unique id; one bad item rejects the entire feed, so apply never
     * posts part of a malformed feed.
     */
    static boolean validFeed(JSONObject feed) {
        if (feed == null || feed.optInt("version") != 1
                || !(feed.opt("enabled") instanceof Boolean)
                || !(feed.opt("quiet") instanceof Boolean)
                || feed.optInt("pollMinutes") != 15) return false;
        JSONArray items = feed.optJSONArray("items");
        if (items == null || items.length() > 20) return false;
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (!validEvent(item) || !ids.add(item.optString("id"))) return false;
        }
        return true;
    }

    static Notification.Builder builder(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    }

    /**
     * Builds one event notification: the lock screen shows only the generic public version, and
     * urgent and normal events use different titles and bodies.
     */
    static Notification build(Context c, JSONObject event) {
        PendingIntent content = PendingIntent.getActivity(c, 0,
            NotificationTargets.intent(c, event.optString("id"), event.optString("target")),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification publicNotification = builder(c)
            .setSmallIcon(R.drawable.notification_badge)
            .setContentTitle("Selrora").setContentText("새 소식이 있습니다.")
            .setContentIntent(content).build();
        boolean urgent = "urgent".equals(event.optString("urgency"));
        String rawTitle = event.optString("title");
        // Urgent titles are cleaned but kept at full length; normal titles are clipped to 55
        // characters.
        String title = urgent
            ? NotificationText.clean(rawTitle)
            : NotificationText.clip(rawTitle, 55);
        ArrayList<String> lines = NotificationText.lines(event);
        // Normal events show their lines as bullets; for example lines ["A", "B"] give "• A\n• B",
        // while urgent events show the raw body instead.
        StringBuilder preferred = new StringBuilder();
        for (String line : lines) {
            if (preferred.length() > 0) preferred.append('\n');
            preferred.append("• ").append(line);
        }
        String body = urgent ? event.optString("body") : preferred.toString();
        Notification.BigTextStyle style = new Notification.BigTextStyle()
            .setBigContentTitle(title).bigText(body);
        Notification.Builder builder = builder(c)
            .setSmallIcon(R.drawable.notification_badge)
            .setContentTitle(title)
            .setContentText(lines.isEmpty() ? "눌러서 자세히 보기" : lines.get(0))
            .setStyle(style).setContentIntent(content).setAutoCancel(true)
            .setOnlyAlertOnce(true).setGroup(GROUP)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setWhen(timestamp(event.optString("createdAt")))
            .setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With GROUP_ALERT_CHILDREN only the individual notifications alert, and the group
            // summary stays silent.
            builder.setGroupAlertBehavior(
                Notification.GROUP_ALERT_CHILDREN);
        }
        return builder.build();
    }

    /**
     * Rebuilds the group summary from this class's posted event notifications, newest first, with
     * one line per title and the newest event's tap action; with no events left it removes the
     * summary (tag PREFIX + "summary", id 2).
     */
    static void summarize(Context c) {
        NotificationManager manager =
            c.getSystemService(NotificationManager.class);
        ArrayList<StatusBarNotification> items =
            new ArrayList<>();
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (active.getTag() != null
                    && active.getTag().startsWith(PREFIX)
                    && !active.getTag().equals(PREFIX + "summary")
                    && !active.getTag().equals(PREFIX + "ongoing")) {
                items.add(active);
            }
        }
        Collections.sort(items,
            (left, right) -> Long.compare(right.getPostTime(), left.getPostTime()));
        if (items.isEmpty()) { manager.cancel(PREFIX + "summary", 2); return; }
        Notification.InboxStyle style = new Notification.InboxStyle()
            .setBigContentTitle("Selrora 새 소식 " + items.size() + "건");
        for (StatusBarNotification item : items) {
            style.addLine(item.getNotification().extras
                .getCharSequence(Notification.EXTRA_TITLE, "새 소식"));
        }
        Notification newest = items.get(0).getNotification();
        Notification publicNotification = builder(c)
            .setSmallIcon(R.drawable.notification_badge)
            .setContentTitle("Selrora").setContentText("새 소식이 있습니다.").build();
        Notification.Builder builder = builder(c)
            .setSmallIcon(R.drawable.notification_badge)
            .setContentTitle("Selrora")
            .setContentText(items.size() + "개의 새 소식")
            .setStyle(style)
            .setContentIntent(newest.contentIntent)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setGroup(GROUP).setGroupSummary(true)
            .setOnlyAlertOnce(true).setAutoCancel(true)
            .setWhen(newest.when).setShowWhen(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroupAlertBehavior(
                Notification.GROUP_ALERT_CHILDREN);
        }
        manager.notify(PREFIX + "summary", 2, builder.build());
    }

    /**
     * Validates the feed, then under STATE records the server flag, hands any ongoing section to
     * OngoingNotification, posts unseen items, trims the shade and rebuilds the summary. It
     * returns the ids queued for acknowledgement.
     */
    static JSONArray apply(Context c, String token, JSONObject feed) throws Exception {
        if (!validFeed(feed)) throw new IOException("invalid-notification-feed");
        synchronized (STATE) {
            JSONArray acknowledged = new JSONArray();
            // A token that changed since the request began, or delivery turned off meanwhile,
            // makes this a no-op, so a late response cannot post after a disconnect.
            if (!token.equals(token(c)) || !enabled(c)) return acknowledged;
            boolean serverEnabled = feed.getBoolean("enabled");
            // A server-side off switch cancels what is shown and acknowledges nothing, and
            // delivery stays off until a later feed says enabled.
            if (!serverEnabled) {
                prefs(c).edit().putBoolean("serverEnabled", false)
                        .putString("state", "off")
                        .putLong("checkedAt", System.currentTimeMillis()).commit();
                cancel(c);
                OngoingNotification.cancel(c);
                return acknowledged;
            }
            prefs(c).edit().putBoolean("serverEnabled", true).commit();
            if (feed.has("ongoing")) {
                OngoingNotification.accept(c, feed.optJSONObject("ongoing"));
            } else {
                OngoingNotification.render(c);
            }
            prefs(c).edit().putString("state", "ready")
                    .putLong("checkedAt", System.currentTimeMillis()).commit();
            // Quiet mode or lost permission returns before any id is queued, so nothing is
            // acknowledged for items not shown.
            if (feed.getBoolean("quiet") || !canPost(c)) return acknowledged;
            // The seen list is rebuilt in stored order with non-UUID entries dropped, so the
            // oldest entries are the first ones evicted.
            JSONArray shownArray = new JSONArray(prefs(c).getString("seen", "[]"));
            LinkedHashSet<String> shown = new LinkedHashSet<>();
            for (int i = 0; i < shownArray.length(); i++) {
                if (NotificationTargets.uuid(shownArray.optString(i))) {
                    shown.add(shownArray.optString(i));
                }
            }
            JSONObject pending = pendingAcks(c);
            NotificationManager manager =
                c.getSystemService(NotificationManager.class);
            JSONArray items = feed.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id");
                // Each item is posted once, under tag PREFIX + id and id 1; a SecurityException
                // skips it without marking it seen or queuing its ack.
                if (!shown.contains(id)) {
                    try {
                        manager.notify(PREFIX + id, 1, build(c, item));
                    } catch (SecurityException permissionRemoved) {
                        continue;
                    }
                    shown.add(id);
                }
                while (shown.size() > 512) shown.remove(shown.iterator().next());
                // An existing queue time is kept, so the seven-day expiry in pendingAcks counts
                // from the first time the id was queued.
                if (!pending.has(id)) pending.put(id, System.currentTimeMillis());
                // Committed per item, so an item already posted is recorded even if a later item
                // or a later commit fails.
                if (!prefs(c).edit()
                        .putString("seen", new JSONArray(shown).toString())
                        .putString("pendingAcks", pending.toString())
                        .commit()) {
                    throw new IOException("notification-state-storage-failed");
                }
                acknowledged.put(id);
            }
            // Keeps the 9 newest event notifications and cancels the rest; for example 12 active
            // event notifications lose their 3 oldest.
            StatusBarNotification[] active = manager.getActiveNotifications();
            Arrays.sort(active,
                (left, right) -> Long.compare(right.getPostTime(), left.getPostTime()));
            int individualSeen = 0;
            for (StatusBarNotification notification : active) {
                if (notification.getTag() == null
                        || !notification.getTag().startsWith(PREFIX)
                        || notification.getTag().equals(PREFIX + "summary")
                        || notification.getTag().equals(PREFIX + "ongoing")) continue;
                if (++individualSeen > 9) {
                    manager.cancel(notification.getTag(), notification.getId());
                }
            }
            summarize(c);
            return acknowledged;
        }
    }

    /**
     * Loads the ack queue (id to queue time) and drops keys that are not UUIDs or are at least
     * 604,800,000 ms (seven days) old; the pruned map is returned and only written back by
     * callers.
     */
    static JSONObject pendingAcks(Context c) throws Exception {
        JSONObject pending = new JSONObject(prefs(c).getString("pendingAcks", "{}"));
        long cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L;
        ArrayList<String> expired = new ArrayList<>();
        Iterator<String> keys = pending.keys();
        while (keys.hasNext()) {
            String id = keys.next();
            if (!NotificationTargets.uuid(id)
                    || pending.optLong(id, 0) <= cutoff) expired.add(id);
        }
        for (String id : expired) pending.remove(id);
        return pending;
    }

    /**
     * Sends queued ids in batches of up to 20 until the queue is empty. The request runs outside
     * STATE, and afterwards only the sent ids are removed from a freshly read queue, so ids queued
     * during the request stay. A token change stops the loop, and request failures propagate to
     * the caller.
     */
    static void acknowledgePending(Context c, String token) throws Exception {
        while (true) {
            JSONArray ids = new JSONArray();
            synchronized (STATE) {
                if (!enabled(c) || !token.equals(token(c))) return;
                JSONObject pending = pendingAcks(c);
                Iterator<String> keys = pending.keys();
                while (keys.hasNext() && ids.length() < 20) ids.put(keys.next());
                // Writes the pruned queue back, so expired entries are dropped even when the batch
                // request later fails.
                prefs(c).edit().putString("pendingAcks", pending.toString()).commit();
            }
            if (ids.length() == 0) return;
            transport.request(FEED, token, null, "POST",
                new JSONObject().put("eventIds", ids));
            synchronized (STATE) {
                if (!token.equals(token(c))) return;
                JSONObject pending = pendingAcks(c);
                for (int i = 0; i < ids.length(); i++) pending.remove(ids.getString(i));
                if (!prefs(c).edit().putString("pendingAcks", pending.toString()).commit()) {
                    throw new IOException("notification-ack-storage-failed");
                }
            }
        }
    }

    static void refresh(Context c) { refresh(c, true); }

    /**
     * Success means auth stopped (nothing left to retry) or feed, acks and usage status all
     * completed.
     */
    static boolean refresh(Context c, boolean includeUsage) {
        RefreshResult result = refreshDetailed(c, includeUsage);
        return result.authStopped
            || (result.feedReady && result.ackReady && result.statusReady);
    }

    /**
     * Fetches the feed, applies it, records usage diagnostics, then drains acknowledgements and
     * requests a push sync. Its result separates feed, ack, auth and usage outcomes, so a failed
     * ack still reports a delivered feed.
     */
    static RefreshResult refreshDetailed(Context c, boolean includeUsage) {
        synchronized (REFRESH) {
            // Nothing to do when delivery is off, which reports success on every part except
            // authStopped.
            if (!enabled(c)) return new RefreshResult(true, true, false, true);
            if (Thread.currentThread().isInterrupted()) {
                if (includeUsage) diagnostic(c, "usage_result", "interrupted");
                return new RefreshResult(false, false, false, false);
            }
            String token = token(c);
            // Baseline for detecting new ongoing data: only an increase of ongoingRevision after
            // the fetch counts as fresh usage data.
            long startedOngoingRevision =
                prefs(c).getLong("ongoingRevision", 0);
            if (includeUsage) diagnostic(c, "usage_attempt", "ongoing");
            JSONObject feed;
            try {
                // The usage path asks for the ongoing view; the plain path asks only for signals.
                feed = transport.request(includeUsage ? ONGOING_FEED : SIGNAL_FEED,
                        token, null, "GET", null);
                if (Thread.currentThread().isInterrupted()) {
                    if (includeUsage) diagnostic(c, "usage_result", "interrupted");
                    return new RefreshResult(false, false, false, false);
                }
                apply(c, token, feed);
            } catch (AuthFailure authenticationFailure) {
                synchronized (STATE) {
                    if (token.equals(token(c))) disable(c, "auth");
                }
                if (includeUsage) diagnostic(c, "usage_result", "auth");
                return new RefreshResult(false, true, true, true);
            } catch (Exception failure) {
                if (includeUsage) {
                    diagnostic(c, "usage_result",
                            failure instanceof IOException ? "request_failed"
                            : "processing_failed");
                }
                // Other failures mark state "error" only for the same token, so a failure on an
                // old token cannot mark a newer connection as failed.
                synchronized (STATE) {
                    if (token.equals(token(c))) {
                        prefs(c).edit().putString("state", "error").commit();
                        if (includeUsage) OngoingNotification.failed(c);
                    }
                }
                return new RefreshResult(false, false, false, false);
            }
            // Only the usage path reads the server flag here; the diagnostic then reports
            // server_off, missing_data, stale or success.
            boolean serverDisabled = includeUsage && !feed.optBoolean("enabled", true);
            boolean freshOngoingRevision = includeUsage && !serverDisabled
                    && prefs(c).getLong("ongoingRevision", 0) > startedOngoingRevision;
            boolean staleOngoing = false;
            if (freshOngoingRevision) {
                try {
                    staleOngoing = AssistantUsage.needsRefresh(
                            new JSONObject(prefs(c).getString("ongoingSnapshot", "{}")),
                            System.currentTimeMillis());
                } catch (Exception ignored) {
                    staleOngoing = true;
                }
            }
            if (includeUsage) {
                diagnostic(c, "usage_result",
                        serverDisabled ? "server_off"
                        : !freshOngoingRevision ? "missing_data"
                        : staleOngoing ? "stale" : "success");
            }
            // Usage counts as handled when it was not requested, when the server turned it off, or
            // when fresh data arrived that is not already stale.
            boolean usageHandled = !includeUsage || serverDisabled
                    || (freshOngoingRevision && !staleOngoing);
            try {
                // An ack failure keeps feedReady true, because the feed was already applied and
                // its ids stay queued for the next refresh.
                acknowledgePending(c, token);
            } catch (AuthFailure authenticationFailure) {
                synchronized (STATE) {
                    if (token.equals(token(c))) disable(c, "auth");
                }
                diagnostic(c, "ack_result", "auth");
                return new RefreshResult(true, false, true, usageHandled);
            } catch (Exception pendingFailure) {
                diagnostic(c, "ack_result", "pending");
                return new RefreshResult(true, false, false, usageHandled);
            }
            try {
                SelroraPush.requestSync(c, false);
            } catch (RuntimeException ignored) {
                // A failed sync request does not invalidate the completed feed refresh.
            }
            return new RefreshResult(true, true, false, usageHandled);
        }
    }

    /**
     * Outcome flags for one refresh: feed applied, acks drained, delivery stopped by auth, and
     * usage status handled.
     */
    static final class RefreshResult {
        final boolean feedReady;
        final boolean ackReady;
        final boolean authStopped;
        final boolean statusReady;

        RefreshResult(boolean feedReady, boolean ackReady, boolean authStopped,
                boolean statusReady) {
            this.feedReady = feedReady;
            this.ackReady = ackReady;
            this.authStopped = authStopped;
            this.statusReady = statusReady;
        }
    }

    /**
     * Widget enrollment outcome: connected, whether this call created the token, the token's
     * fingerprint, and the revision seen at return, which discardUnusedWidgetCredential compares
     * later.
     */
    static final class WidgetEnrollment {
        final boolean connected;
        final boolean created;
        final String fingerprint;
        final long revision;

        WidgetEnrollment(
                boolean connected, boolean created,
                String fingerprint, long revision) {
            this.connected = connected;
            this.created = created;
            this.fingerprint = fingerprint;
            this.revision = revision;
        }
    }

    /**
     * Subclasses IOException, so callers must catch it before IOException or Exception to tell an
     * auth stop apart from other failures.
     */
    static final class AuthFailure extends IOException {
        AuthFailure() { super("notification-auth-required"); }
    }

    /**
     * Default transport: it allows only the listed endpoints, allows only GET on the feed views,
     * and requires a cookie plus GET on the account check. A cookie is refused on any endpoint
     * other than enrollment and the account check, so session cookies are never sent with feed
     * requests.
     */
    static JSONObject request(String endpoint, String token, String cookie, String method,
                              JSONObject body)
            throws Exception {
        if (!FEED.equals(endpoint) && !SIGNAL_FEED.equals(endpoint)
                && !ONGOING_FEED.equals(endpoint)
                && !WIDGET_FEED.equals(endpoint)
                && !DEVICES.equals(endpoint) && !AUTH_ME.equals(endpoint)
                && !"/api/app-notifications/push/".equals(endpoint)) {
            throw new IOException("invalid-endpoint");
        }
        if ((ONGOING_FEED.equals(endpoint)
                || WIDGET_FEED.equals(endpoint)
                || SIGNAL_FEED.equals(endpoint))
                && !"GET".equals(method)) throw new IOException("invalid-feed-method");
        if (AUTH_ME.equals(endpoint) && (!"GET".equals(method) || cookie == null)) {
            throw new IOException("invalid-account-check");
        }
        if (cookie != null && !DEVICES.equals(endpoint) && !AUTH_ME.equals(endpoint)) {
            throw new IOException("cookie-outside-enrollment");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + endpoint).openConnection();
        long started = SystemClock.elapsedRealtime();
        try {
            // Redirects are not followed, so the bearer token and cookie are only ever sent to
            // ORIGIN.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
                connection.setRequestProperty("Origin", ORIGIN);
            }
            if (body != null) {
                byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(data.length);
                // Fixed-length streaming sends the exact UTF-8 byte count instead of buffering the
                // whole body.
                try (OutputStream output = connection.getOutputStream()) { output.write(data); }
            }
            int status = connection.getResponseCode();
            // 401 and 403 become AuthFailure, which refresh turns into disabling delivery.
            if (status == 401 || status == 403) throw new AuthFailure();
            // getContentLength returns -1 when the length is unknown, which passes here; the read
            // loop below enforces the same 131072-byte cap.
            if (status != 200 || connection.getContentLength() > 131072) {
                throw new IOException("notification-request-failed");
            }
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Interruption, more than 30000 ms since the request began, or going past
                    // 131072 bytes aborts the read; for example 131000 bytes buffered plus a
                    // 4096-byte read gives 135096 and throws.
                    if (Thread.currentThread().isInterrupted()
                            || SystemClock.elapsedRealtime() - started > 30000
                            || response.size() + read > 131072) {
                        throw new IOException("notification-response-limit");
                    }
                    response.write(buffer, 0, read);
                }
            }
            return new JSONObject(response.toString("UTF-8"));
        } finally {
            // Runs even when a check above throws, so each call releases its connection.
            connection.disconnect();
        }
    }
}
