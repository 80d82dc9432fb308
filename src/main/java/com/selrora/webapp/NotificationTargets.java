/*
 * Checks and round-trips notification tap targets for MainActivity. intent() tests an alert id
 * against the lowercase UUID pattern and a target path against parse(), then packs both into an
 * explicit intent whose data URI carries the id. from() runs the same checks on an incoming intent
 * and returns the target only if all of them still pass. parse() maps each of three accepted path
 * shapes to a tab name and an id, and nativeAction() recognizes a fixed set of in-page URLs that
 * ask for native notification actions.
 */
package com.selrora.webapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

final class NotificationTargets {
    static final String ACTION = "com.selrora.app.OPEN_NOTIFICATION";
    /**
     * Only lowercase hex matches, so an uppercase UUID is rejected by uuid() and by both path
     * patterns in parse().
     */
    static final String UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";

    static boolean uuid(String value) {
        return value != null && value.matches(UUID);
    }

    static JSONObject parse(String target) {
        // The 160-character cap rejects long input before any regex runs.
        if (target == null || target.length() > 160) return null;
        String tab, id;
        // The notifications page is the only accepted target without an id, so its id is empty.
        if ("/account/notifications/".equals(target)) {
            tab = "notifications";
            id = "";
        } else if (target.matches("/notepad/app/\\?tab=briefing&briefing=" + UUID)) {
            tab = "briefing";
            id = target.substring(target.lastIndexOf('=') + 1);
        } else if (target.matches("/notepad/app/\\?tab=inbox&report=" + UUID)) {
            tab = "inbox";
            id = target.substring(target.lastIndexOf('=') + 1);
        } else return null;
        try {
            // The catch exists because put() declares JSONException, and it turns any failure into
            // null like the other rejected cases.
            return new JSONObject().put("tab", tab).put("id", id);
        } catch (Exception error) {
            return null;
        }
    }

    static Intent intent(Context context, String alertId, String target) {
        // Throws instead of returning null, so a caller building a PendingIntent, such as
        // OngoingNotification.build, fails at once on a bad id or target.
        if (!uuid(alertId) || parse(target) == null) {
            throw new IllegalArgumentException("invalid-alert-target");
        }
        // The alert id sits in the data URI, so intents for different alerts differ under
        // Intent.filterEquals; the flags reuse an existing MainActivity instead of stacking a new
        // one.
        return new Intent(context, MainActivity.class)
            .setAction(ACTION)
            .setData(Uri.parse("selrora-notification://open/" + alertId))
            .putExtra("target", target)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    static String from(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction()) || intent.getData() == null) return null;
        Uri data = intent.getData();
        String alertId = data.getLastPathSegment();
        // The data URI must be exactly the one built by intent(), nothing more
        if (!uuid(alertId) || !("selrora-notification://open/" + alertId).equals(data.toString())) return null;
        try {
            // Reading the extra is wrapped so that any RuntimeException raised while reading it
            // yields null instead of propagating.
            String target = intent.getStringExtra("target");
            // Returns the raw target string, not the parsed JSON, once parse() accepts it.
            return parse(target) == null ? null : target;
        } catch (RuntimeException error) {
            return null;
        }
    }

    static String nativeAction(String url) {
        if (url == null) return null;
        String[] actions = {
            "connect-notifications", "disable-notifications",
            "notification-settings", "enable-ongoing", "disable-ongoing"
        };
        for (String action : actions) {
            // Only an exact string match counts: the URL ending in "?native=enable-ongoing"
            // returns "enable-ongoing", while the same URL with an extra parameter returns null.
            if (("https://www.lumina.example/notepad/app/?native=" + action).equals(url)) {
                return action;
            }
        }
        return null;
    }
}
