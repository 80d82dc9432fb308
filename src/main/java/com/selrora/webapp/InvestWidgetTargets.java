/*
 * Defines the widget's tap destinations and checks them at each step. allowed is the one
 * allowlist, and url maps a target to its web address. pending and collectionIntent build launch
 * intents for MainActivity, and from reads such an intent back into a "target" or
 * "target:briefingId" string. The builders reject any target that allowed refuses, and from checks
 * the action, the extras and the data URI again, so an intent passes only when its URI agrees with
 * its extras. returnHomeScript turns an allowed target into a JavaScript snippet that sends the
 * exact return page to the home site, with the destination in the hash.
 */
package com.selrora.webapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.UUID;

import org.json.JSONObject;

final class InvestWidgetTargets {
    static final String ACTION = "com.selrora.app.action.INVEST_WIDGET_OPEN";
    static final String TARGET = "selrora.widget.target";
    static final String BRIEFING_ID = "selrora.widget.briefing_id";

    private InvestWidgetTargets() {}

    /** Accepts only fixed destinations, a notification event ID, or one valid briefing UUID. */
    static boolean allowed(String target, String briefingId) {
        if ("invest".equals(target) || "assets".equals(target)
                || "home".equals(target) || "ai".equals(target)) {
            // Fixed targets take no ID, and both null and empty count as none.
            return briefingId == null || briefingId.isEmpty();
        }
        if ("invest-notification".equals(target)) {
            // One leading letter or digit plus up to 199 more characters, so the ID is 1 to 200
            // characters long.
            return briefingId != null
                    && briefingId.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,199}");
        }
        if (!"briefing".equals(target) || briefingId == null) return false;
        try {
            // The round trip rejects any non-canonical spelling: an uppercase or unpadded UUID
            // parses but prints differently, so the comparison fails.
            return UUID.fromString(briefingId).toString().equals(briefingId);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Converts an allowlisted target to its exact web URL. */
    static String url(String target, String briefingId) {
        // null becomes empty before the check, so fixed targets pass allowed.
        String id = briefingId == null ? "" : briefingId;
        if (!allowed(target, id)) {
            throw new IllegalArgumentException("invalid-widget-target");
        }
        if ("invest-notification".equals(target)) {
            // Fixed host; only the validated event identifier varies.
            return "https://invest.lumina.example/?open=notifications&event="
                    + Uri.encode(id);
        }
        if ("invest".equals(target)) {
            return "https://invest.lumina.example/";
        }
        if ("assets".equals(target)) {
            return "https://invest.lumina.example/?open=assets";
        }
        if ("home".equals(target)) {
            return "https://www.lumina.example/";
        }
        if ("briefing".equals(target)) {
            return "https://invest.lumina.example/";
        }
        if (!"ai".equals(target)) {
            throw new IllegalArgumentException("invalid-widget-target");
        }
        return "https://ai.lumina.example/";
    }

    /** Builds the launch intent that opens the main activity at an allowlisted target. */
    static PendingIntent pending(Context context, String target, String briefingId, int requestCode) {
        String id = briefingId == null ? "" : briefingId;
        if (!allowed(target, id)) {
            throw new IllegalArgumentException("invalid-widget-target");
        }
        // The data URI differs for each target and ID, so PendingIntents for different
        // destinations are not merged, because intent matching ignores extras. FLAG_IMMUTABLE
        // keeps the holder of the PendingIntent from changing the intent.
        return PendingIntent.getActivity(context, requestCode,
                new Intent(context, MainActivity.class)
                        .setAction(ACTION)
                        .setData(Uri.parse("selrora-widget://open/"
                                + target + (id.isEmpty() ? "" : "/" + id)))
                        .putExtra(TARGET, target).putExtra(BRIEFING_ID, id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Template intent for collection rows, tagged with the widget ID in both data and extras. */
    static Intent collectionIntent(Context context, int widgetId) {
        // The widget ID appears in both the URI and the extra, so from can require the two to
        // agree.
        return new Intent(context, MainActivity.class)
                .setAction(ACTION)
                .setData(Uri.parse("selrora-widget://collection/" + widgetId))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    }

    static String from(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return null;
        String target = intent.getStringExtra(TARGET);
        String briefingId = intent.getStringExtra(BRIEFING_ID);
        // A missing ID is read as empty, the same way pending wrote it.
        if (briefingId == null) briefingId = "";
        if (!allowed(target, briefingId)) return null;
        Uri data = intent.getData();
        if (data == null || !"selrora-widget".equals(data.getScheme())) return null;
        // -1 when the extra is absent, which fails the positive check below.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        // A collection row additionally names the exact widget whose item was tapped.
        if ("collection".equals(data.getHost())
                && data.getPathSegments().size() == 1
                && appWidgetId > 0
                && Integer.toString(appWidgetId).equals(data.getPathSegments().get(0))) {
            // For example, data collection/17 with extra 17 and the target assets returns
            // "assets".
            return target + (briefingId.isEmpty() ? "" : ":" + briefingId);
        }
        if (!"open".equals(data.getHost())) return null;
        // For example, the target briefing with a UUID expects the path /briefing/<uuid> and
        // returns "briefing:<uuid>".
        String expectedPath = "/" + target + (briefingId.isEmpty() ? "" : "/" + briefingId);
        return expectedPath.equals(data.getPath())
                ? target + (briefingId.isEmpty() ? "" : ":" + briefingId) : null;
    }

    /**
     * Builds a script that, only on the exact return page, navigates to the home page with the
     * target's URL in the hash unless the target is home itself.
     */
    static String returnHomeScript(String returnUrl, String target) {
        // Passes an empty ID, so only fixed targets pass allowed.
        return returnHomeScript(returnUrl, target, "");
    }

    static String returnHomeScript(String returnUrl, String target, String briefingId) {
        // Rejected unless NavigationPolicy treats the return URL as internal and not as an
        // authentication page.
        if (!NavigationPolicy.internal(returnUrl) || NavigationPolicy.authentication(returnUrl)
                || !allowed(target, briefingId)) {
            throw new IllegalArgumentException("invalid-widget-return");
        }
        // Home needs no hash; the URL of any other target is percent-encoded into the #app
        // fragment.
        String destination = "home".equals(target) ? "" : "#app=" + Uri.encode(url(target, briefingId));
        // quote turns both URLs into valid JavaScript string literals. The script returns false
        // outside the top frame, on any other href, or when a listener cancels the event.
        String home = "https://www.lumina.example/" + destination;
        // The page may take over navigation through the cancelable leave event; otherwise go directly.
        return "(function(){if(window.top!==window||location.href!=="
                + JSONObject.quote(returnUrl)
                + ")return false;var performed=false;var go=function(){performed=true;"
                + "location.assign(" + JSONObject.quote(home) + ");};"
                + "var e=new CustomEvent('selrora:frame-leave',{cancelable:true,detail:go});"
                + "if(!window.dispatchEvent(e))return false;"
                + "if(!performed)go();return true;})()";
    }
}
