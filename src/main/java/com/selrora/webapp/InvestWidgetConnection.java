/*
 * Keeps the invest widget's connection state in the shared preferences returned by
 * SelroraNotifications.prefs: an enabled flag, a state string, a JSON snapshot and a last-checked
 * time. The connect and activate paths enable the widget and bump the shared "revision" counter
 * while holding the SelroraNotifications.STATE lock, then schedule the refresh job and redraw the
 * widgets. The disconnect paths clear these keys, and when the notifications "enabled" flag is
 * false they also drop the token and revoke it on a background thread. refresh fetches the widget
 * view from the server and stores it only if the revision and token it read before the request
 * still hold, so a connect or disconnect during the request causes the result to be dropped. The
 * connect, activate, refresh and fail paths all consult an ActiveRun before writing.
 */
package com.selrora.webapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class InvestWidgetConnection {
    /**
     * Widget preference keys, kept next to the "revision", "token" and "enabled" keys that this
     * class also reads or removes.
     */
    private static final String ENABLED = "investWidgetEnabled";
    private static final String STATE = "investWidgetState";
    private static final String SNAPSHOT = "investWidgetSnapshot";
    private static final String CHECKED = "investWidgetCheckedAt";
    /**
     * Serializes refresh calls only; every preference write here synchronizes on
     * SelroraNotifications.STATE instead.
     */
    private static final Object LOCK = new Object();

    static boolean enabled(Context context) {
        return SelroraNotifications.prefs(context).getBoolean(ENABLED, false);
    }

    /**
     * True only when the widget is enabled, the connection is present and the stored snapshot
     * passes OngoingNotification.valid.
     */
    static boolean ready(Context context) {
        JSONObject snapshot = snapshot(context);
        return enabled(context) && SelroraNotifications.connected(context) && OngoingNotification.valid(snapshot);
    }

    /**
     * A missing key parses the "{}" default into an empty object, and any parse failure also
     * yields an empty object, so callers never get null.
     */
    static JSONObject snapshot(Context context) {
        try {
            return new JSONObject(SelroraNotifications.prefs(context).getString(SNAPSHOT, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * A stored state always wins; if none was ever written, the default is "stale" when enabled
     * and "off" otherwise.
     */
    static String state(Context context) {
        return SelroraNotifications.prefs(context).getString(
            STATE,
            enabled(context) ? "stale" : "off"
        );
    }

    /**
     * Returns 0 when nothing was checked yet, or after a disconnect or auth failure has removed
     * the key.
     */
    static long checkedAt(Context context) {
        return SelroraNotifications.prefs(context).getLong(CHECKED, 0);
    }

    /**
     * Uses the current revision as the expected one, so the later check fails only if something
     * bumps the revision while connectForWidget runs.
     */
    static boolean connect(Context context, String cookie) throws Exception {
        return connect(context, cookie, SelroraNotifications.prefs(context).getLong("revision", 0));
    }

    static boolean connect(
        Context context,
        String cookie,
        long expectedRevision
    ) throws Exception {
        // Supplies a run that is always current, so only the revision and connection checks can
        // stop it.
        return connect(context, cookie, expectedRevision, () -> true);
    }

    static boolean connect(
        Context context,
        String cookie,
        long expectedRevision,
        ActiveRun activeRun
    ) throws Exception {
        // The enrollment call runs outside the lock; a false result returns before any widget key
        // is touched.
        if (!SelroraNotifications.connectForWidget(
            context,
            cookie,
            expectedRevision,
            activeRun
        )) return false;
        // Checks again under the lock, because the run, revision or connection may have changed
        // during connectForWidget. For example, with expected revision 5, a disconnect in between
        // raises the revision to 6 and this returns false. Bumping the revision on success makes
        // any refresh or preparation that captured the old value fail its own check.
        synchronized (SelroraNotifications.STATE) {
            if (
                !activeRun.current()
                || expectedRevision != SelroraNotifications.prefs(context).getLong("revision", 0)
                || !SelroraNotifications.connected(context)
            ) return false;
            SelroraNotifications.prefs(context).edit()
                .putBoolean(ENABLED, true)
                .putString(STATE, "ready")
                .putLong("revision", SelroraNotifications.prefs(context).getLong("revision", 0) + 1)
                .commit();
        }
        // Scheduling and rendering run after the lock is released.
        InvestWidgetRefreshJob.schedule(context, true);
        InvestWidget.renderAll(context);
        return true;
    }

    /**
     * Only delegates; the returned enrollment is what validPreparation checks in activateSetup and
     * activateSettings.
     */
    static SelroraNotifications.WidgetEnrollment prepare(
        Context context,
        String cookie,
        long expectedRevision,
        ActiveRun activeRun
    ) throws Exception {
        return SelroraNotifications.connectForWidgetSetup(
            context,
            cookie,
            expectedRevision,
            activeRun
        );
    }

    static boolean activateSetup(
        Context context,
        int widgetId,
        SelroraNotifications.WidgetEnrollment preparation,
        ActiveRun activeRun
    ) {
        // Cheap check before taking the lock; it is repeated inside because setup state can change
        // while waiting for the lock.
        if (!activeRun.current()
            || !InvestWidgetSetup.valid(context, widgetId)
            || !InvestWidgetSetup.pending(context, widgetId)) return false;
        synchronized (SelroraNotifications.STATE) {
            if (
                !activeRun.current()
                || !InvestWidgetSetup.valid(context, widgetId)
                || !InvestWidgetSetup.pending(context, widgetId)
                || !validPreparation(context, preparation)
            ) return false;
            // Records the prior approval so that a failed commit can put it back.
            boolean wasApproved = InvestWidgetSetup.approved(context, widgetId);
            if (!InvestWidgetSetup.authorize(context, widgetId)) return false;
            // commit returns false when the write fails; authorization is then rolled back to its
            // earlier approval and the call returns false.
            if (!SelroraNotifications.prefs(context).edit()
                .putBoolean(ENABLED, true)
                .putString(STATE, "ready")
                .putLong("revision", SelroraNotifications.prefs(context).getLong("revision", 0) + 1)
                .commit()
            ) {
                InvestWidgetSetup.rollbackAuthorization(context, widgetId, wasApproved);
                return false;
            }
        }
        InvestWidgetRefreshJob.schedule(context, true);
        // Renders only the widget being set up, whereas the other activation paths render all
        // widgets.
        InvestWidget.render(context, widgetId);
        return true;
    }

    /**
     * Works like activateSetup but without a widget id: only the run and the preparation are
     * checked before enabling.
     */
    static boolean activateSettings(
        Context context,
        SelroraNotifications.WidgetEnrollment preparation,
        ActiveRun activeRun
    ) {
        synchronized (SelroraNotifications.STATE) {
            if (!activeRun.current() || !validPreparation(context, preparation)) return false;
            if (!SelroraNotifications.prefs(context).edit()
                .putBoolean(ENABLED, true)
                .putString(STATE, "ready")
                .putLong("revision", SelroraNotifications.prefs(context).getLong("revision", 0) + 1)
                .commit()
            ) return false;
        }
        InvestWidgetRefreshJob.schedule(context, true);
        InvestWidget.renderAll(context);
        return true;
    }

    /**
     * Delegates to SelroraNotifications without taking any lock here.
     */
    static void discardUnusedWidgetCredential(
        Context context,
        String fingerprint,
        long expectedRevision
    ) {
        SelroraNotifications.discardUnusedWidgetCredential(context, fingerprint, expectedRevision);
    }

    /**
     * Every condition must hold: the preparation exists, it is marked connected, the connection is
     * still present, the revision is unchanged, and its fingerprint matches the current token's
     * fingerprint. For example, preparation.revision 7 with stored revision 8 fails, as does a
     * token replaced since prepare.
     */
    private static boolean validPreparation(
        Context context,
        SelroraNotifications.WidgetEnrollment preparation
    ) {
        return preparation != null
            && preparation.connected
            && SelroraNotifications.connected(context)
            && preparation.revision == SelroraNotifications.prefs(context).getLong("revision", 0)
            && preparation.fingerprint.equals(
                SelroraNotifications.tokenFingerprint(SelroraNotifications.token(context))
            );
    }

    /**
     * When the notifications "enabled" flag is true, revoke is empty and only the widget keys
     * change. Otherwise the token is also removed and revoked. The revision bump invalidates
     * refreshes and preparations that are in flight.
     */
    static void disconnect(Context context) {
        synchronized (SelroraNotifications.STATE) {
            String revoke = SelroraNotifications.prefs(context).getBoolean("enabled", false)
                ? ""
                : SelroraNotifications.token(context);
            SelroraNotifications.prefs(context).edit()
                .putBoolean(ENABLED, false)
                .putString(STATE, "disconnected")
                .remove(SNAPSHOT)
                .remove(CHECKED)
                .putLong("revision", SelroraNotifications.prefs(context).getLong("revision", 0) + 1)
                .commit();
            if (!revoke.isEmpty()) {
                SelroraNotifications.prefs(context).edit()
                    .remove("token")
                    .remove("deviceId")
                    .remove("serverEnabled")
                    .commit();
                SelroraPush.disable(context);
                OngoingNotification.clear(context);
                SelroraNotificationJob.cancel(context);
                // Revocation runs on its own thread so the caller does not wait for it; it uses
                // the token that was read before the key was removed.
                new Thread(
                    () -> SelroraNotifications.revoke(revoke),
                    "selrora-widget-revoke"
                ).start();
            }
        }
        // Runs after the lock is released, whichever branch was taken.
        InvestWidgetRefreshJob.cancel(context);
        InvestWidget.renderAll(context);
    }

    /**
     * Makes the same preference changes as disconnect, but disables push, clears the ongoing
     * notification, cancels the job and starts revocation only after the lock is released.
     */
    static void disableForLastWidget(Context context) {
        String revoke = "";
        synchronized (SelroraNotifications.STATE) {
            if (!SelroraNotifications.prefs(context).getBoolean("enabled", false)) {
                revoke = SelroraNotifications.token(context);
            }
            SelroraNotifications.prefs(context).edit()
                .putBoolean(ENABLED, false)
                .putString(STATE, "disconnected")
                .remove(SNAPSHOT)
                .remove(CHECKED)
                .putLong("revision", SelroraNotifications.prefs(context).getLong("revision", 0) + 1)
                .commit();
            if (!revoke.isEmpty()) {
                SelroraNotifications.prefs(context).edit()
                    .remove("token")
                    .remove("deviceId")
                    .remove("serverEnabled")
                    .commit();
            }
        }
        if (!revoke.isEmpty()) {
            SelroraPush.disable(context);
            OngoingNotification.clear(context);
            SelroraNotificationJob.cancel(context);
            // A separate local is needed because revoke is reassigned and so cannot be captured by
            // the lambda.
            String token = revoke;
            new Thread(
                () -> SelroraNotifications.revoke(token),
                "selrora-widget-revoke"
            ).start();
        }
        InvestWidgetRefreshJob.cancel(context);
        InvestWidget.renderAll(context);
    }

    /**
     * Non-widget path: an explicit null "investWidget" in data does not remove the stored value.
     */
    static boolean acceptSnapshot(Context context, JSONObject data) {
        return acceptSnapshot(context, data, false);
    }

    /**
     * Widget-view path: an explicit null "investWidget" removes the stored value.
     */
    static boolean acceptWidgetSnapshot(Context context, JSONObject data) {
        return acceptSnapshot(context, data, true);
    }

    private static boolean acceptSnapshot(
        Context context,
        JSONObject data,
        boolean widgetView
    ) {
        boolean accepted = false;
        synchronized (SelroraNotifications.STATE) {
            // Nothing is stored when the widget is disabled, the connection is absent or the data
            // fails validation.
            if (!enabled(context) || !SelroraNotifications.connected(context)
                || !OngoingNotification.valid(data)) {
                return false;
            }
            try {
                JSONObject snapshot = new JSONObject();
                // Copies only these listed keys from data; any other top-level field is dropped.
                for (String key : new String[] {"version", "updatedAt", "assets", "portfolio", "briefing", "weather"}) {
                    if (data.has(key)) snapshot.put(key, data.get(key));
                }
                // The previous snapshot supplies fields that the new data lacks, so missing fields
                // keep their old values.
                JSONObject current = snapshot(context);
                JSONObject usage = IntegratedWidgetData.assistantUsage(
                    data.optJSONObject("assistantUsage")
                );
                JSONObject investWidget = IntegratedWidgetData.investWidget(
                    data.optJSONObject("investWidget")
                );
                // A normalized new usage value replaces the old one; otherwise the previous value
                // is carried over.
                if (usage != null) snapshot.put("assistantUsage", usage);
                else if (current.has("assistantUsage")) {
                    snapshot.put("assistantUsage", current.get("assistantUsage"));
                }
                // Example: on the widget path, {"investWidget": null} sets explicitlyRemoved,
                // neither branch below runs, and the key is absent from the saved snapshot.
                boolean explicitlyRemoved = widgetView
                    && data.has("investWidget")
                    && data.isNull("investWidget");
                if (investWidget != null && !explicitlyRemoved) {
                    snapshot.put("investWidget", investWidget);
                } else if (!explicitlyRemoved && current.has("investWidget")) {
                    snapshot.put("investWidget", current.get("investWidget"));
                }
                // The whole stored snapshot is replaced, the state becomes "ready" and the check
                // time is set to now; accepted reflects whether the commit succeeded.
                accepted = SelroraNotifications.prefs(context).edit()
                    .putString(SNAPSHOT, snapshot.toString())
                    .putString(STATE, "ready")
                    .putLong(CHECKED, System.currentTimeMillis())
                    .commit();
            } catch (Exception ignored) {
                // Any JSON error returns false before anything is written.
                return false;
            }
        }
        // Rendering happens outside the lock, and only after a successful commit.
        if (accepted) InvestWidget.renderAll(context);
        return accepted;
    }

    static boolean refresh(Context context) {
        return refresh(context, () -> true);
    }

    /**
     * Lets a caller substitute its own check for an installed widget; the two-argument refresh
     * uses InvestWidget.installed.
     */
    interface WidgetPresence {
        boolean installed();
    }

    static boolean refresh(
        Context context,
        ActiveRun activeRun
    ) {
        return refresh(context, activeRun, () -> InvestWidget.installed(context));
    }

    /**
     * The request runs while holding LOCK, so a second refresh waits for the first to finish. The
     * token and revision are captured before the request and compared again before any write.
     */
    static boolean refresh(
        Context context,
        ActiveRun activeRun,
        WidgetPresence widgetPresence
    ) {
        synchronized (LOCK) {
            if (!activeRun.current() || !enabled(context)
                || !widgetPresence.installed()
                || !SelroraNotifications.connected(context)) {
                return false;
            }
            String token = SelroraNotifications.token(context);
            long revision = SelroraNotifications.prefs(context).getLong("revision", 0);
            try {
                // A GET for the widget view using the captured token; a null response or an
                // invalid "ongoing" object ends in the "error" state.
                JSONObject response = SelroraNotifications.transport.request(
                    "/api/app-notifications/?view=widget",
                    token,
                    null,
                    "GET",
                    null
                );
                JSONObject ongoing = response == null ? null : response.optJSONObject("ongoing");
                // If the run stopped during the request, this returns without writing anything,
                // even for a bad response.
                if (!activeRun.current()) return false;
                if (!OngoingNotification.valid(ongoing)) {
                    fail(context, token, revision, "error", activeRun);
                    return false;
                }
                // One-element arrays let the lambdas report results, because they cannot assign
                // locals.
                boolean[] savedSnapshot = {false};
                // The result is saved only if the widget is still enabled and installed and the
                // revision and token are unchanged; otherwise it is dropped and refresh returns
                // false. The nested acceptWidgetSnapshot takes the same STATE lock again, which
                // Java monitors allow on the same thread.
                Runnable save = () -> {
                    synchronized (SelroraNotifications.STATE) {
                        SharedPreferences preferences = SelroraNotifications.prefs(context);
                        if (
                            !enabled(context)
                            || !widgetPresence.installed()
                            || revision != preferences.getLong("revision", 0)
                            || !token.equals(SelroraNotifications.token(context))
                        ) return;
                        savedSnapshot[0] = acceptWidgetSnapshot(context, ongoing);
                        if (!savedSnapshot[0]) {
                            // A rejected snapshot marks the state "error" without rendering.
                            preferences.edit().putString(STATE, "error").commit();
                        }
                    }
                };
                // True only when the run was still current and the snapshot was actually stored.
                return activeRun.executeIfCurrent(save) && savedSnapshot[0];
            } catch (SelroraNotifications.AuthFailure error) {
                String[] disabledToken = {null};
                activeRun.executeIfCurrent(() -> {
                    synchronized (SelroraNotifications.STATE) {
                        if (
                            token.equals(SelroraNotifications.token(context))
                            && revision == SelroraNotifications.prefs(context).getLong("revision", 0)
                        ) {
                            disabledToken[0] = SelroraNotifications.disable(context, "auth");
                            SelroraNotifications.prefs(context).edit()
                                .putBoolean(ENABLED, false)
                                .putString(STATE, "auth")
                                .remove(SNAPSHOT)
                                .remove(CHECKED)
                                .commit();
                            InvestWidgetRefreshJob.cancel(context);
                            InvestWidget.renderAll(context);
                        }
                    }
                });
                SelroraNotifications.revoke(disabledToken[0]);
                return false;
            } catch (Exception error) {
                // Any other failure sets the "error" state through fail, subject to the same token
                // and revision check.
                fail(context, token, revision, "error", activeRun);
                return false;
            }
        }
    }

    private static void fail(Context context, String token, long revision, String state) {
        fail(context, token, revision, state, () -> true);
    }

    /**
     * Writes the state only while the widget is enabled and the revision and token match those of
     * the request, so a failure from an outdated request cannot overwrite the state of a newer
     * connection. Widgets are redrawn only when the run was current and the commit succeeded.
     */
    private static void fail(
        Context context,
        String token,
        long revision,
        String state,
        ActiveRun activeRun
    ) {
        boolean[] changed = {false};
        if (activeRun.executeIfCurrent(() -> {
            synchronized (SelroraNotifications.STATE) {
                SharedPreferences preferences = SelroraNotifications.prefs(context);
                if (enabled(context)
                    && revision == preferences.getLong("revision", 0)
                    && token.equals(SelroraNotifications.token(context))) {
                    changed[0] = preferences.edit()
                        .putString(STATE, state)
                        .commit();
                }
            }
        }) && changed[0]) InvestWidget.renderAll(context);
    }

    /**
     * Clears the widget keys without checking any run and marks the state "auth"; the revision and
     * token keys are left unchanged.
     */
    static void clearForLogout(Context context) {
        SelroraNotifications.prefs(context).edit()
            .putBoolean(ENABLED, false)
            .putString(STATE, "auth")
            .remove(SNAPSHOT)
            .remove(CHECKED)
            .commit();
        InvestWidgetRefreshJob.cancel(context);
        InvestWidget.renderAll(context);
    }

    /**
     * current() reports whether the caller's run is still wanted. executeIfCurrent checks it once
     * and runs the task only if it is true, returning whether it ran. The `() -> true` lambdas
     * used here are always current.
     */
    interface ActiveRun {
        default boolean executeIfCurrent(Runnable runnable) {
            if (!current()) {
                return false;
            }
            runnable.run();
            return true;
        }

        boolean current();
    }
}
