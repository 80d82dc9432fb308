/*
 * Keeps a persistent low-importance status notification in step with a JSON snapshot stored in
 * shared preferences. accept() checks an incoming snapshot, passes it to the widget code, saves it
 * with a state, a check time and a revision counter, then calls render(). failed() and rejected
 * snapshots only mark the stored state as "error", so the last good snapshot stays on screen with
 * a failure status. render() posts or cancels under a fixed tag and id, depending on the enable
 * flags, channel permission and snapshot validity. build() assembles the text, custom views,
 * actions and lock-screen version from the snapshot.
 */
package com.selrora.webapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class OngoingNotification {
    /**
     * ID and TAG together key the notification, so notify() and cancel() must use the same pair.
     */
    static final int ID = 3;
    static final String CHANNEL = "selrora-ongoing";
    static final String TAG = "selrora:ongoing";
    static final String SNAPSHOT = "ongoingSnapshot";

    static boolean preference(Context context) {
        // Defaults to true, so the ongoing notification stays on until the user turns it off.
        return SelroraNotifications.prefs(context).getBoolean("ongoingEnabled", true);
    }

    static boolean enabled(Context context) {
        // All three conditions must hold; otherwise render() cancels the notification.
        return SelroraNotifications.enabled(context)
            && SelroraNotifications.serverEnabled(context)
            && preference(context);
    }

    static void channel(Context context) {
        // Channels exist only from API 26; older versions use the low priority set in builder()
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, "오늘 한눈에 · 상시 알림", NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("현재 자산, 날씨, 브리핑과 AI 사용량을 조용히 갱신합니다.");
        // Sound, vibration and badge are turned off, so updates arrive silently, in line with
        // IMPORTANCE_LOW.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        // Creating a channel that already exists is allowed; it updates the name and description
        // but keeps any settings the user changed.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static boolean canPost(Context context) {
        // Makes sure the channels exist before asking whether this one may post.
        SelroraNotifications.channels(context);
        return SelroraNotifications.canPostChannel(context, CHANNEL);
    }

    /**
     * The value must be an actual String, not a number, no longer than maximum chars, and when
     * required it must not be blank after trimming.
     */
    static boolean text(JSONObject source, String key, int maximum, boolean required) {
        Object value = source.opt(key);
        return value instanceof String && ((String) value).length() <= maximum
            && (!required || !((String) value).trim().isEmpty());
    }

    static boolean number(JSONObject source, String key, double min, double max, boolean nullable) {
        Object value = source.opt(key);
        // With nullable set, a missing key or JSON null passes; otherwise the value must be a
        // finite Number within [min, max], so NaN and infinities fail.
        if (nullable && (value == null || value == JSONObject.NULL)) return true;
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
            && ((Number) value).doubleValue() >= min && ((Number) value).doubleValue() <= max;
    }

    static boolean available(JSONObject section) {
        // Each section must carry a real boolean "available"; the string "true" fails.
        return section != null && section.opt("available") instanceof Boolean;
    }
    static boolean date(JSONObject source, String key) {
        // Relies on SelroraNotifications.timestamp returning a negative value for text it rejects,
        // the same rule that clock() uses.
        return source.opt(key) instanceof String
            && SelroraNotifications.timestamp(source.optString(key)) >= 0;
    }

    static boolean valid(JSONObject payload) {
        // version must be numeric and equal to 1, so 1.0 also passes.
        if (payload == null || !(payload.opt("version") instanceof Number)
            || payload.optDouble("version") != 1 || !date(payload, "updatedAt")) return false;
        JSONObject assets = payload.optJSONObject("assets");
        JSONObject weather = payload.optJSONObject("weather");
        JSONObject briefing = payload.optJSONObject("briefing");
        // All three sections must be objects even when unavailable; their fields are checked only
        // when available is true.
        if (!(available(assets) && available(weather) && available(briefing))) return false;
        // 9007199254740991 is 2^53 - 1, the largest integer a double holds exactly; the total must
        // be non-negative, while the two change values may be null.
        if (assets.optBoolean("available") && (
            !number(assets, "totalKrw", 0, 9_007_199_254_740_991.0, false)
            || !number(assets, "dayChangeKrw", -9_007_199_254_740_991.0, 9_007_199_254_740_991.0, true)
            || !number(assets, "dayChangePct", -9_007_199_254_740_991.0, 9_007_199_254_740_991.0, true)
            || !date(assets, "observedAt"))) return false;
        if (weather.optBoolean("available") && (
            !text(weather, "location", 80, true) || !text(weather, "condition", 60, true)
            || !number(weather, "temperature", -100, 70, false) || !date(weather, "observedAt"))) return false;
        // The briefing id must be a lowercase UUID because build() passes it to
        // NotificationTargets.intent, which throws on anything else.
        return !briefing.optBoolean("available") || (NotificationTargets.uuid(briefing.optString("id"))
            && text(briefing, "headline", 180, true) && text(briefing, "summary", 1_200, false)
            && date(briefing, "generatedAt"));
    }

    static boolean accept(Context context, JSONObject snapshot) {
        if (valid(snapshot)) {
            InvestWidgetConnection.acceptSnapshot(context, snapshot);
            SharedPreferences preferences = SelroraNotifications.prefs(context);
            long revision = preferences.getLong("ongoingRevision", 0);
            // Restart at 1 on a corrupt or exhausted counter
            revision = revision < 0 || revision == Long.MAX_VALUE ? 1 : revision + 1;
            // commit() writes synchronously and its result becomes the return value; render() runs
            // afterwards, so it reads the snapshot just saved. Example: a stored revision of 41
            // becomes 42.
            boolean saved = preferences.edit().putString(SNAPSHOT, snapshot.toString())
                .putString("ongoingState", "ready")
                .putLong("ongoingCheckedAt", System.currentTimeMillis())
                .putLong("ongoingRevision", revision)
                .commit();
            render(context);
            return saved;
        }
        // The error state is set only when an earlier snapshot exists; with none, render() reads
        // "{}", finds it invalid and cancels.
        if (SelroraNotifications.prefs(context).contains(SNAPSHOT)) {
            SelroraNotifications.prefs(context).edit().putString("ongoingState", "error").commit();
        }
        // While the widget connection is enabled, a rejected snapshot also flags the widget as
        // failed, and then both the notification and the widgets are redrawn from stored state.
        if (InvestWidgetConnection.enabled(context)
            && (!valid(snapshot) || NotificationOverview.portfolio(snapshot) == null)) {
            SelroraNotifications.prefs(context).edit().putString("investWidgetState", "error").commit();
        }
        render(context); InvestWidget.renderAll(context);
        return false;
    }

    /**
     * Marks the same error states as a rejected snapshot but keeps the stored snapshot, so the
     * notification goes on showing the last data with a failure status.
     */
    static void failed(Context context) {
        if (SelroraNotifications.prefs(context).contains(SNAPSHOT)) {
            SelroraNotifications.prefs(context).edit().putString("ongoingState", "error").commit();
        }
        if (InvestWidgetConnection.enabled(context)) {
            SelroraNotifications.prefs(context).edit().putString("investWidgetState", "error").commit();
        }
        render(context); InvestWidget.renderAll(context);
    }

    static void clear(Context context) {
        // Removes the snapshot and its bookkeeping keys but leaves the "ongoingEnabled" preference
        // and the widget state untouched.
        SelroraNotifications.prefs(context).edit()
            .remove(SNAPSHOT).remove("ongoingState").remove("ongoingCheckedAt").remove("ongoingRevision").commit();
        cancel(context);
    }

    static void cancel(Context context) {
        context.getSystemService(NotificationManager.class).cancel(TAG, ID);
    }

    static String money(JSONObject source, String key, boolean signed) {
        // A missing or non-numeric value shows a dash. Example: 1234567 gives "1,234,567원", and
        // 500 with signed set gives "+500원"; negative values get their minus sign from the format.
        if (!(source.opt(key) instanceof Number)) return "—";
        double value = source.optDouble(key);
        return (signed && value > 0 ? "+" : "") + String.format(Locale.KOREA, "%,.0f원", value);
    }


    static String clock(String value) {
        long time = SelroraNotifications.timestamp(value);
        // A timestamp that cannot be read shows fixed Korean text instead of a time.
        if (time < 0) return "확인 불가";
        SimpleDateFormat format = new SimpleDateFormat("M.d HH:mm", Locale.KOREA);
        // Formats as month.day hours:minutes in Seoul time, whatever the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(new Date(time));
    }

    static String clip(String text, int maximum) { return text.length() > maximum ? text.substring(0, maximum) + "…" : text; }

    static Notification.Builder builder(Context context) {
        // Before API 26 there are no channels, so low priority takes the place of the channel
        // importance.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL)
            : new Notification.Builder(context).setPriority(Notification.PRIORITY_LOW);
    }

    static PendingIntent destination(Context context, String destination) {
        // Request codes 31 and 32 differ from each other and from 33 and 34 in build(), so each
        // PendingIntent is kept separately, and FLAG_UPDATE_CURRENT refreshes an existing one.
        return PendingIntent.getActivity(
            context, "assets".equals(destination) ? 32 : 31,
            OngoingNotificationTargets.intent(context, destination),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    static String status(Context context, JSONObject payload) {
        // The error state wins first, then staleness of more than one hour (60 * 60_000 ms); a
        // stored check time of 0 means none was recorded and skips the staleness test.
        long checked = SelroraNotifications.prefs(context).getLong("ongoingCheckedAt", 0);
        if ("error".equals(SelroraNotifications.prefs(context).getString("ongoingState", "")))
            return "갱신 실패 · 마지막 자료";
        // Example: a check 61 minutes ago reports delayed data, while one 59 minutes ago shows the
        // snapshot's update time.
        if (checked > 0 && System.currentTimeMillis() - checked > 60 * 60_000L)
            return "갱신 지연 · 마지막 자료";
        return "확인 " + clock(payload.optString("updatedAt"));
    }

    static Notification build(Context context, JSONObject payload) {
        // Checks again so that build() can be called directly and every field read below has
        // passed validation.
        if (!valid(payload)) throw new IllegalArgumentException("invalid-ongoing-snapshot");
        JSONObject assets = payload.optJSONObject("assets");
        JSONObject weather = payload.optJSONObject("weather");
        JSONObject briefing = payload.optJSONObject("briefing");
        boolean assetsAvailable = assets.optBoolean("available");
        boolean weatherAvailable = weather.optBoolean("available");
        boolean briefingAvailable = briefing.optBoolean("available");
        // Example: totalKrw 1234567 gives a title ending in "1,234,567원"; without assets a fixed
        // title is used.
        String title = assetsAvailable ? "총자산 " + money(assets, "totalKrw", false)
            : "Selrora · 오늘 한눈에";
        // The temperature is rounded, so 23.6 shows as 24°.
        String weatherLine = weatherAvailable ? weather.optString("location") + " "
            + Math.round(weather.optDouble("temperature")) + "° · " + weather.optString("condition")
            : "죽전동 날씨 확인 불가";
        String content = weatherLine + " · " + (briefingAvailable
            ? NotificationText.clip(briefing.optString("headline"), 70) : "브리핑 준비 중");
        StringBuilder detail = new StringBuilder(assetsAvailable ? title : "자산 확인 불가");
        // The day change appears only when present, and its percentage only when that is also
        // present; for example, -12000 and -0.53 append "오늘 -12,000원 (-0.5%)".
        if (assetsAvailable && !assets.isNull("dayChangeKrw")) {
            detail.append(" · 오늘 ").append(money(assets, "dayChangeKrw", true));
            if (!assets.isNull("dayChangePct"))
                detail.append(String.format(Locale.KOREA, " (%+.1f%%)", assets.optDouble("dayChangePct")));
        }
        detail.append("\n").append(weatherLine);
        if (briefingAvailable) {
            detail.append("\n\n").append(NotificationText.clip(briefing.optString("headline"), 70))
                .append("\n").append(NotificationText.preview(briefing.optString("summary")))
                .append("\n브리핑 ").append(clock(briefing.optString("generatedAt")));
        } else detail.append("\n\n완료된 브리핑이 아직 없습니다.");
        // Usage lines come from AssistantUsage for the current time, and the section is left out
        // when there are none.
        List<String> usage = AssistantUsage.lines(payload, System.currentTimeMillis());
        if (!usage.isEmpty())
            detail.append("\n\nAI 사용량 · 리셋 한국시간\n").append(String.join("\n", usage));
        detail.append("\n자산 ").append(assetsAvailable ? clock(assets.optString("observedAt")) : "확인 불가")
            .append(" · 날씨 ").append(weatherAvailable ? clock(weather.optString("observedAt")) : "확인 불가");
        String status = status(context, payload);
        // A tap opens the briefing when one is available, under request code 33, and the home
        // destination otherwise.
        PendingIntent open = briefingAvailable
            ? PendingIntent.getActivity(context, 33, NotificationTargets.intent(context, briefing.optString("id"),
                "/notepad/app/?tab=briefing&briefing=" + briefing.optString("id")),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
            : destination(context, "home");
        // Shown on the lock screen instead of the private details
        Notification locked = builder(context).setSmallIcon(R.drawable.notification_badge)
            .setContentTitle("Selrora · 오늘 한눈에").setContentText("잠금을 해제하면 자산·날씨·브리핑을 볼 수 있습니다.")
            .setContentIntent(open).build();
        // Posted as ongoing and not auto-cancelled; if it is still dismissed, the delete intent
        // broadcasts RESTORE to OngoingNotificationReceiver. setOnlyAlertOnce keeps repeated
        // notify() calls quiet, and the private visibility shows the locked version on the lock
        // screen.
        Notification.Builder builder = builder(context).setSmallIcon(R.drawable.notification_badge)
            .setContentTitle(title).setContentText(content).setSubText(status)
            .setStyle(new Notification.BigTextStyle().bigText(detail.toString()))
            .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
            .setAutoCancel(false).setShowWhen(false)
            .setDeleteIntent(PendingIntent.getBroadcast(
                context, 34, new Intent(context, OngoingNotificationReceiver.class)
                    .setAction(OngoingNotificationReceiver.RESTORE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(locked)
            .setGroup("selrora-live-overview").setGroupSummary(true).setDefaults(0)
            .addAction(new Notification.Action.Builder(null, "자산", destination(context, "assets")).build());
        // Actions appear in the order assets, briefing (only when available), then home.
        if (briefingAvailable) builder.addAction(
            new Notification.Action.Builder(null, "브리핑", open).build()
        );
        builder.addAction(
            new Notification.Action.Builder(null, "홈", destination(context, "home")).build()
        );
        // From API 24 the custom views from NotificationOverview replace the BigTextStyle set
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setStyle(new Notification.DecoratedCustomViewStyle())
            .setCustomContentView(NotificationOverview.views(context, payload, false, open))
            .setCustomBigContentView(NotificationOverview.views(context, payload, true, open));
        Notification notification = builder.build();
        // Puts the full detail text back into the extras after the style change, so it stays
        // available there.
        notification.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, detail.toString());
        return notification;
    }

    static void render(Context context) {
        // Cancels instead of posting whenever the notification is disabled or its channel cannot
        // post.
        if (!enabled(context) || !canPost(context)) { cancel(context); return; }
        try {
            // A missing snapshot reads as "{}", which fails valid() and cancels; any exception,
            // whether from malformed stored JSON or from build(), also cancels.
            JSONObject snapshot = new JSONObject(
                SelroraNotifications.prefs(context).getString(SNAPSHOT, "{}")
            );
            if (!valid(snapshot)) { cancel(context); return; }
            context.getSystemService(NotificationManager.class).notify(TAG, ID, build(context, snapshot));
        } catch (Exception error) { cancel(context); }
    }
}
