/*
 * Builds JavaScript snippets that run in a page's top-level document, and validates the JSON
 * snapshot such a script returns. Every script first checks that it runs in the top frame and that
 * the location matches the expected origin or URL. If not, it returns null or false instead of
 * acting. Arguments are put in with JSONObject.quote, so each one enters the script as a quoted
 * string literal. parseSnapshot applies the same service and contextId pairing rule as the
 * snapshot script, so a snapshot is checked both in the page and on the Java side.
 */
package com.selrora.webapp;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class BrowserNavigation {
    private BrowserNavigation() {}

    /** 최상위 문서가 제공하는 탐색 스냅샷을 JSON 문자열로 읽는 스크립트입니다. */
    static String snapshotScript() {
        // Returns null unless the page exposes a snapshot function. It also requires that a
        // service snapshot carries a non-empty string contextId and that a non-service snapshot
        // has a null contextId.
        return "(function(){"
                + "if(window.top!==window||location.origin!=='https://www.lumina.example')return null;"
                + "var a=window.SelroraBrowser;if(!a||typeof a.snapshot!=='function')return null;"
                + "var s=a.snapshot();if(!s||(s.contextId!==null&&typeof s.contextId!=='string'))return null;"
                + "if(typeof s.service!=='boolean'||(s.service&&!s.contextId)||(!s.service&&s.contextId!==null))return null;"
                + "return JSON.stringify(s);"
                + "})()";
    }

    /** 최상위 문서가 기대한 주소에 있을 때만 목적지로 이동합니다. */
    static String navigateTopDocumentScript(String expectedUrl, String targetUrl) {
        // Returns false without navigating if the page has moved away from expectedUrl. This way a
        // command prepared for one page is never applied to another.
        return "(function(){"
                + "if(window.top!==window||location.href!==" + JSONObject.quote(expectedUrl)
                + "||location.origin!==new URL(" + JSONObject.quote(expectedUrl) + ").origin)return false;"
                + "location.assign(" + JSONObject.quote(targetUrl) + ");"
                + "return true;"
                + "})()";
    }

    /** 내부 문서 주소에서만 최상위 문서를 다시 읽도록 요청합니다. */
    static String reloadTopDocumentScript(String expectedUrl) {
        // Only internal, non-authentication URLs can be reloaded; any other URL throws before a
        // script is built.
        if (!NavigationPolicy.internal(expectedUrl) || NavigationPolicy.authentication(expectedUrl)) {
            throw new IllegalArgumentException("Unsupported reload target");
        }
        return "(function(){"
                + "if(window.top!==window||location.href!==" + JSONObject.quote(expectedUrl)
                + "||location.origin!==new URL(" + JSONObject.quote(expectedUrl) + ").origin)return false;"
                + "location.reload();"
                + "return true;"
                + "})()";
    }

    /** 형식 검사를 통과한 스냅샷만 앱 상태로 받아들입니다. */
    static Snapshot parseSnapshot(String json) {
        // Input over 8192 characters, and the literal JSON null, are rejected before any parsing.
        if (json == null || json.length() > 8192 || "null".equals(json)) return null;
        try {
            Object decoded = new JSONTokener(json).nextValue();
            // Accepts either an object or a JSON string that holds an object, so a result that was
            // encoded twice is unwrapped once.
            JSONObject source = decoded instanceof String
                    ? new JSONObject((String) decoded) : decoded instanceof JSONObject
                    ? (JSONObject) decoded : null;
            if (source == null) return null;
            // org.json's isNull is true for a missing key as well as for JSON null, so both give a
            // null contextId.
            String contextId = source.isNull("contextId") ? null : source.optString("contextId", "");
            String url = source.optString("url", "");
            boolean confirmed = source.optBoolean("confirmed", false);
            boolean service = source.optBoolean("service", false);
            // The contextId must be 1 to 96 letters, digits, underscores or hyphens. The service
            // flag and the presence of a contextId must agree, and a confirmed snapshot must have
            // an internal URL.
            if ((contextId != null && !contextId.matches("[A-Za-z0-9_-]{1,96}"))
                    || (service && contextId == null)
                    || (!service && contextId != null)
                    || (confirmed && !NavigationPolicy.internal(url))) return null;
            return new Snapshot(
                    contextId,
                    url,
                    confirmed,
                    !service || confirmed && source.optBoolean("canGoBack", false),
                    !service || confirmed && source.optBoolean("canGoForward", false),
                    service,
                    service && source.optBoolean("closeOnBack", false));
        } catch (JSONException | RuntimeException ignored) {
            // Any malformed input gives null instead of an exception, so callers must handle a
            // missing snapshot.
            return null;
        }
    }

    /** 최상위 페이지의 제어기에 탐색 명령을 전달하는 스크립트를 만듭니다. */
    static String commandScript(String action, String target, String contextId, String expectedUrl) {
        // Only these seven action names are accepted; anything else throws.
        if (!"back".equals(action) && !"forward".equals(action) && !"home".equals(action)
                && !"url".equals(action) && !"reload".equals(action) && !"open-window".equals(action)
                && !"close".equals(action)) {
            throw new IllegalArgumentException("Unsupported browser action");
        }
        // Requires both the fixed origin and the exact expected URL, and returns whatever the
        // page's command function returns. A null target becomes undefined and a null contextId
        // becomes null in the call.
        return "(function(){"
                + "if(window.top!==window||location.origin!=='https://www.lumina.example'||location.href!==" + JSONObject.quote(expectedUrl) + ")return false;"
                + "var a=window.SelroraBrowser;if(!a||typeof a.command!=='function')return false;"
                + "return a.command(" + JSONObject.quote(action) + ","
                + (target == null ? "undefined" : JSONObject.quote(target)) + ","
                + (contextId == null ? "null" : JSONObject.quote(contextId)) + ");"
                + "})()";
    }

    /**
     * Immutable result of parseSnapshot, holding the page's navigation state.
     */
    static final class Snapshot {
        final String contextId;
        final String url;
        final boolean confirmed;
        final boolean canGoBack;
        final boolean canGoForward;
        final boolean service;
        final boolean closeOnBack;

        /**
         * Convenience form that sets closeOnBack to false.
         */
        Snapshot(String contextId, String url, boolean confirmed, boolean canGoBack, boolean canGoForward, boolean service) {
            this(contextId, url, confirmed, canGoBack, canGoForward, service, false);
        }

        Snapshot(String contextId, String url, boolean confirmed, boolean canGoBack, boolean canGoForward, boolean service, boolean closeOnBack) {
            this.contextId = contextId;
            this.url = url;
            this.confirmed = confirmed;
            this.canGoBack = canGoBack;
            this.canGoForward = canGoForward;
            this.service = service;
            this.closeOnBack = closeOnBack;
        }

        /**
         * Even a parsed snapshot is shown in the address bar only when it is confirmed and its URL
         * is internal.
         */
        boolean canShowAddress() { return confirmed && NavigationPolicy.internal(url); }
    }
}
