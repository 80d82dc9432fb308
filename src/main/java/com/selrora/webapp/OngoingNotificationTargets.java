/*
 * Maps the two fixed destinations "home" and "assets" to web URLs and carries them through
 * explicit MainActivity intents. intent() encodes the destination name in a data URI, from()
 * accepts only an exact match of one of those two URIs and returns its URL, and allowed() checks a
 * URL against the same two.
 */
package com.selrora.webapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class OngoingNotificationTargets {
    static final String ACTION = "com.selrora.app.OPEN_ONGOING";

    static String url(String destination) {
        if ("home".equals(destination)) return "https://www.lumina.example/";
        if ("assets".equals(destination)) return "https://invest.lumina.example/";
        return null;
    }

    static Intent intent(Context context, String destination) {
        String url = url(destination);
        // Any other name, null included, throws, so OngoingNotification.destination works only
        // with these two.
        if (url == null) throw new IllegalArgumentException("invalid-ongoing-destination");
        return new Intent(context, MainActivity.class).setAction(ACTION)
            .setData(Uri.parse("selrora-ongoing://open/" + destination))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    static String from(Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction()) || intent.getData() == null) return null;
        for (String destination : new String[] { "home", "assets" }) {
            // The whole URI string must match, so an extra path, query or fragment yields null.
            if (("selrora-ongoing://open/" + destination).equals(intent.getData().toString())) {
                return url(destination);
            }
        }
        return null;
    }

    static boolean allowed(String value) {
        return url("home").equals(value) || url("assets").equals(value);
    }
}
