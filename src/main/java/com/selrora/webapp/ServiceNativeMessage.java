/*
 * Receives JSON strings posted from the web page through an androidx web message listener and
 * hands validated Message objects to a Listener. install registers the listener only when the
 * WebView supports the feature, and accepts only string messages of at most 4096 characters from
 * the main frame of the given origin. parse then matches each payload against one of four exact
 * shapes and returns null for anything else. Message is an immutable value whose fields that a
 * type does not use are null or false.
 */
package com.selrora.webapp;

import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class ServiceNativeMessage {
    /**
     * Name of the JavaScript object that the listener injects into pages of the allowed origin;
     * page scripts call postMessage on it.
     */
    static final String NAME = "SelroraVncNative";
    static final String ORIGIN = "https://www.lumina.example";

    interface Listener {
        void onMessage(Message message);
    }

    /**
     * Fields filled per type: service-context fills contextId (empty for kind none), action
     * holding the kind, focused and confirmed; vnc-rotate fills only contextId; vnc-key-result
     * fills requestId, action and status; code-probe-result fills requestId, network and ready.
     */
    static final class Message {
        final String type;
        final String contextId;
        final String requestId;
        final String action;
        final String status;
        final String network;
        final boolean ready;
        final boolean focused;
        final boolean confirmed;

        /**
         * The shorter constructors default focused, then confirmed, to false.
         */
        private Message(String type, String contextId, String requestId, String action,
                        String status, String network, boolean ready) {
            this(type, contextId, requestId, action, status, network, ready, false);
        }

        private Message(String type, String contextId, String requestId, String action,
                        String status, String network, boolean ready, boolean focused) {
            this(type, contextId, requestId, action, status, network, ready,
                    focused, false);
        }

        private Message(String type, String contextId, String requestId, String action,
                        String status, String network, boolean ready, boolean focused,
                        boolean confirmed) {
            this.type = type;
            this.contextId = contextId;
            this.requestId = requestId;
            this.action = action;
            this.status = status;
            this.network = network;
            this.ready = ready;
            this.focused = focused;
            this.confirmed = confirmed;
        }
    }

    private ServiceNativeMessage() {
    }

    /**
     * Returns false when WEB_MESSAGE_LISTENER is unsupported or registration throws a
     * RuntimeException; true means the listener was added.
     */
    static boolean install(WebView view, Listener listener) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return false;
        }
        try {
            WebViewCompat.addWebMessageListener(view, NAME,
                    Collections.singleton(ORIGIN),
                    (webView, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        // Repeats the origin restriction. It also accepts only string messages from
                        // the main frame of this WebView.
                        if (webView != view || !isMainFrame || sourceOrigin == null
                                || !ORIGIN.equals(String.valueOf(sourceOrigin))
                                || message == null || message.getType() != WebMessageCompat.TYPE_STRING) {
                            return;
                        }
                        String data = message.getData();
                        // The length cap is checked here and again in parse, so parse also rejects
                        // oversize input on its own.
                        if (data == null || data.length() > 4096) {
                            return;
                        }
                        Message parsed = parse(data);
                        if (parsed != null) {
                            listener.onMessage(parsed);
                        }
                    });
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * Each accepted type needs an exact member count, so any extra or missing member rejects the
     * payload, e.g. a vnc-rotate with a third member. Booleans must be JSON booleans: the string
     * "true" fails the instanceof check.
     */
    static Message parse(String payload) {
        if (payload == null || payload.length() > 4096) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(payload);
            // optString gives "" for a missing value and converts a number to its text, so a
            // numeric contextId 123 becomes "123" and passes validId.
            String type = object.optString("type", "");
            String contextId = object.optString("contextId", "");
            if ("service-context".equals(type)) {
                String kind = object.optString("kind", "");
                // kind must be none, vnc or code; none needs an empty contextId and the other
                // kinds a valid id. Example: five members with contextId "", kind "none" and
                // boolean focused and confirmed passes.
                if (object.length() != 5
                        || (!"none".equals(kind)
                        && !"vnc".equals(kind)
                        && !"code".equals(kind))
                        || ("none".equals(kind)
                        ? !contextId.isEmpty()
                        : !validId(contextId))
                        || !object.has("focused")
                        || !(object.opt("focused") instanceof Boolean)
                        || !object.has("confirmed")
                        || !(object.opt("confirmed") instanceof Boolean)) {
                    return null;
                }
                // The kind is stored in the action field.
                return new Message(type, contextId, null, kind, null, null, false,
                        object.optBoolean("focused", false),
                        object.optBoolean("confirmed", false));
            }
            // Every remaining type needs a valid contextId, checked before the type is matched.
            if (!validId(contextId)) {
                return null;
            }
            if ("vnc-rotate".equals(type)) {
                // Exactly type and contextId.
                if (object.length() != 2) {
                    return null;
                }
                return new Message(type, contextId, null, null, null, null, false);
            }
            if ("vnc-key-result".equals(type)) {
                String requestId = object.optString("requestId", "");
                String action = object.optString("action", "");
                String status = object.optString("status", "");
                if (object.length() != 5 || !validId(requestId)
                        || (!"vnc-key".equals(action)
                        && !"vnc-release".equals(action)
                        && !"vnc-deactivate".equals(action))
                        || (!"remote".equals(status)
                        && !"local".equals(status)
                        && !"inactive".equals(status))) {
                    return null;
                }
                return new Message(type, contextId, requestId, action, status,
                        null, false);
            }
            if ("code-probe-result".equals(type)) {
                String requestId = object.optString("requestId", "");
                String network = object.optString("network", "");
                if (object.length() != 5 || !validId(requestId)
                        || (!"ok".equals(network)
                        && !"auth".equals(network)
                        && !"http".equals(network)
                        && !"offline".equals(network))
                        || !object.has("ready")
                        || !(object.opt("ready") instanceof Boolean)) {
                    return null;
                }
                return new Message(type, contextId, requestId, null, null, network,
                        object.optBoolean("ready", false));
            }
            return null;
        } catch (JSONException exception) {
            // Malformed JSON, including a top-level array, ends up as null.
            return null;
        }
    }

    /**
     * 1 to 100 letters, digits, underscores or hyphens; matches tests the whole string, so "a b"
     * fails.
     */
    private static boolean validId(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,100}");
    }
}
