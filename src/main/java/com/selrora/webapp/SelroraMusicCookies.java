/*
 * Builds outgoing request headers that carry the music session cookie only to approved URLs.
 * headers copies the caller's map and drops every credential header, then asks allowed about the
 * URL, and only on approval reads the site's cookies from the WebView CookieManager and adds back
 * one session cookie.
 */
package com.selrora.webapp;

import android.net.Uri;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class SelroraMusicCookies {
    static boolean allowed(Uri uri) {
        // Port -1 means no port was given, so an omitted port and an explicit 443 both pass.
        if (uri == null
                || !"https".equals(uri.getScheme())
                || !"music.lumina.example".equals(uri.getHost())
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null) {
            return false;
        }

        String path = uri.getPath();
        if (path == null) {
            return false;
        }

        if (path.matches("/assets/albums/[a-z0-9-]+\\.jpg")) {
            return true;
        }

        if (!path.startsWith("/music/") || path.contains("\\")) {
            return false;
        }

        // Reject empty, "." and ".." segments to block path traversal
        String[] segments = path.substring(1).split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return false;
            }
        }

        // Matching ignores case, so /music/a/Song.MP3 passes.
        return path.matches("(?i)/music/.+\\.(ogg|mp3|m4a)");
    }

    static Map<String, String> headers(Uri uri, Map<String, String> requestHeaders) {
        // Copying leaves the caller's map unchanged.
        Map<String, String> headers = new HashMap<>(requestHeaders);

        // Strip any credentials supplied by the caller
        for (String name : new ArrayList<>(headers.keySet())) {
            // Names compare ignoring case, so "COOKIE" is removed too; looping over a key copy
            // permits removal.
            if ("cookie".equalsIgnoreCase(name)
                    || "authorization".equalsIgnoreCase(name)
                    || "proxy-authorization".equalsIgnoreCase(name)) {
                headers.remove(name);
            }
        }

        // Rejected URLs still get the stripped headers.
        if (!allowed(uri)) {
            return headers;
        }

        String rawCookies = CookieManager.getInstance()
                .getCookie("https://music.lumina.example/");
        if (rawCookies == null) {
            return headers;
        }

        for (String part : rawCookies.split(";")) {
            String cookie = part.trim();
            // The first matching cookie wins; a value under 32 characters is skipped.
            if (cookie.matches("__Host-selrora_music_session=[A-Za-z0-9_-]{32,100}")) {
                headers.put("Cookie", cookie);
                break;
            }
        }
        return headers;
    }
}
