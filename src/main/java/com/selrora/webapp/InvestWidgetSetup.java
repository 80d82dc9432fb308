/*
 * Tracks which home-screen widget IDs may show account data, as three comma-joined ID sets in the
 * SelroraNotifications preferences: approved, pending and blocked. begin puts a valid ID into
 * pending and takes it out of blocked; authorize moves it from pending to approved, and
 * rollbackAuthorization moves it back. cancel moves it from pending to blocked, and deleted drops
 * it from all three sets. Every set change reads the whole set, edits it and writes it back with a
 * synchronous commit while holding the class lock, so concurrent callers do not overwrite each
 * other's edits. account separately checks a session cookie against two server endpoints.
 */
package com.selrora.webapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class InvestWidgetSetup {
    /**
     * Preference key of the approved set; MIGRATED adds a suffix so the one-time flag is stored
     * beside it.
     */
    private static final String IDS = "investWidgetAuthorizedIds";
    private static final String MIGRATED = IDS + "Migrated";
    private static final String PENDING = "investWidgetPendingIds";
    private static final String BLOCKED = "investWidgetBlockedIds";

    static boolean valid(Context context, int id) {
        // An ID is usable only if the widget manager still knows it and it belongs to this app's
        // InvestWidget provider.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) return false;
        try {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
            return info != null && new ComponentName(context, InvestWidget.class).equals(info.provider);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Starts a new authorization attempt for only this manager-provided ID. */
    static boolean begin(Context context, int id) {
        if (!valid(context, id)) return false;
        // Uses the same monitor as the static synchronized methods below. Removing the block first
        // lets an ID that cancel blocked be tried again.
        synchronized (InvestWidgetSetup.class) {
            Set<String> blocked = values(context, BLOCKED);
            blocked.remove(Integer.toString(id));
            save(context, BLOCKED, blocked);
            Set<String> pending = values(context, PENDING);
            pending.add(Integer.toString(id));
            save(context, PENDING, pending);
        }
        // Rendered after the lock is released, so drawing does not hold the monitor.
        InvestWidget.render(context, id);
        return true;
    }

    static synchronized boolean approved(Context context, int id) {
        return values(context, IDS).contains(Integer.toString(id));
    }

    static synchronized boolean pending(Context context, int id) {
        return values(context, PENDING).contains(Integer.toString(id));
    }

    /** Moves a valid pending ID into the approved set, undoing the approval if a save fails. */
    static synchronized boolean authorize(Context context, int id) {
        if (!valid(context, id) || !pending(context, id)) return false;
        Set<String> approved = values(context, IDS);
        approved.add(Integer.toString(id));
        // If this first commit fails, nothing has changed on disk, so the method only reports
        // failure.
        if (!save(context, IDS, approved)) return false;
        Set<String> pending = values(context, PENDING);
        pending.remove(Integer.toString(id));
        if (!save(context, PENDING, pending)) {
            // If the ID cannot leave pending, the approval is reverted so that the ID stays only
            // pending.
            approved.remove(Integer.toString(id));
            save(context, IDS, approved);
            return false;
        }
        return true;
    }

    /** Moves the ID back from approved to pending unless the rollback is skipped. */
    static synchronized void rollbackAuthorization(
            Context context, int id, boolean skipRollback) {
        if (skipRollback) return;
        Set<String> approved = values(context, IDS);
        approved.remove(Integer.toString(id));
        save(context, IDS, approved);
        Set<String> pending = values(context, PENDING);
        pending.add(Integer.toString(id));
        save(context, PENDING, pending);
    }

    static synchronized void deleted(Context context, int id) {
        // Clears the ID from all three sets, so nothing is kept for it.
        Set<String> approved = values(context, IDS);
        approved.remove(Integer.toString(id));
        save(context, IDS, approved);
        Set<String> pending = values(context, PENDING);
        pending.remove(Integer.toString(id));
        save(context, PENDING, pending);
        Set<String> blocked = values(context, BLOCKED);
        blocked.remove(Integer.toString(id));
        save(context, BLOCKED, blocked);
    }

    /** Once, approves the installed widgets that are neither pending nor blocked while connected. */
    static synchronized void migrateLegacyBoundIds(Context context) {
        SharedPreferences prefs = SelroraNotifications.prefs(context);
        // The flag is set below after the first pass, so every later call returns here.
        if (prefs.getBoolean(MIGRATED, false)) return;
        Set<String> approved = values(context, IDS);
        Set<String> pending = values(context, PENDING);
        Set<String> blocked = values(context, BLOCKED);
        // While the widget is disconnected nothing is approved, yet the flag is still set, so this
        // migration does not run again later.
        if (InvestWidgetConnection.enabled(context)) {
            for (int id : InvestWidget.ids(context)) {
                String value = Integer.toString(id);
                // IDs that are already pending or blocked keep that state instead of being
                // approved.
                if (!pending.contains(value) && !blocked.contains(value)) {
                    approved.add(value);
                }
            }
        }
        save(context, IDS, approved);
        prefs.edit().putBoolean(MIGRATED, true).commit();
    }

    /** Stops one authorization attempt and blocks the ID. */
    static synchronized void cancel(Context context, int id) {
        Set<String> pending = values(context, PENDING);
        pending.remove(Integer.toString(id));
        save(context, PENDING, pending);
        Set<String> blocked = values(context, BLOCKED);
        // The ID stays blocked until begin is called for it again or the widget is deleted.
        blocked.add(Integer.toString(id));
        save(context, BLOCKED, blocked);
    }

    private static Set<String> values(Context context, String key) {
        String raw = SelroraNotifications.prefs(context).getString(key, "");
        Set<String> values = new HashSet<>();
        // Splitting an empty string gives one empty element, which is skipped here, so a missing
        // key reads as an empty set; repeated IDs collapse into one.
        for (String value : raw.split(",")) if (!value.isEmpty()) values.add(value);
        return values;
    }

    private static boolean save(Context context, String key, Set<String> values) {
        // commit writes synchronously and returns false on failure, which authorize checks. The
        // joined order follows the HashSet, not the order of insertion.
        return SelroraNotifications.prefs(context).edit()
                .putString(key, TextUtils.join(",", values))
                .commit();
    }

    // Verifies the cookie against the session and device endpoints and returns a small account identity.
    static JSONObject account(Context context, String cookie) throws Exception {
        // Both requests must succeed. A missing cookie, an unauthenticated session, a user without
        // an id, or no devices array throws AuthFailure.
        if (cookie == null || cookie.isEmpty()) throw new SelroraNotifications.AuthFailure();
        JSONObject session = SelroraNotifications.transport.request(
                "/api/auth/me/", null, cookie, "GET", null);
        if (session == null || !session.optBoolean("authenticated", false)) {
            throw new SelroraNotifications.AuthFailure();
        }
        JSONObject user = session.optJSONObject("user");
        if (user == null || !user.has("id")) throw new SelroraNotifications.AuthFailure();
        JSONObject devices = SelroraNotifications.transport.request(
                "/api/private/app-devices/", null, cookie, "GET", null);
        if (devices == null || devices.optJSONArray("devices") == null) {
            throw new SelroraNotifications.AuthFailure();
        }
        // The display name falls back from name to displayName, then to email, and finally to a
        // fixed label.
        String name = user.optString("name", user.optString(
                "displayName", user.optString("email", "Portal 계정")));
        // The id is turned into a string whatever its JSON type; for example, the number 42
        // becomes "42".
        return new JSONObject()
                .put("id", String.valueOf(user.opt("id")))
                .put("name", name);
    }

    private InvestWidgetSetup() {}
}
