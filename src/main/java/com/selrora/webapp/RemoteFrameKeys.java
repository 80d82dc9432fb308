/*
 * Forwards hardware key events to a remote viewer page in the WebView one at a time, and replays a
 * key locally when the page answers that it belongs to the local side. dispatch copies accepted
 * keys into a queue. drain sends the head through an injected script and keeps it in flight until
 * the script result, an onMessage reply or the timeout settles it. A context id from the
 * navigation snapshot ties the queue, the in-flight key and both scripts together; when it changes
 * or the page stops qualifying, reset drops everything and asks the page to release that context.
 * A generation counter discards script results that arrive after a reset.
 */
package com.selrora.webapp;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONObject;

final class RemoteFrameKeys {
    /**
     * If neither the script result nor a matching message settles the in-flight key within 1200
     * ms, the timeout runnable clears the whole queue and releases that key's context.
     */
    static final long ACK_TIMEOUT_MS = 1200;
    /**
     * Counts queued keys plus the one in flight; for example 255 queued and one in flight make
     * 256, so the next key resets instead of queuing.
     */
    static final int MAX_PENDING = 256;

    interface Host {
        BrowserNavigation.Snapshot snapshot();
        WebView webView();
        boolean foreground();
        boolean webHasFocus();
        String topUrl();
        boolean localReplayAllowed(String contextId);
        void evaluate(String script, ValueCallback<String> callback);
    }

    private static final class Pending {
        final String requestId;
        final String contextId;
        final KeyEvent event;
        final JSONObject payload;
        Pending(String requestId, String contextId, KeyEvent event, JSONObject payload) {
            // The copy constructor gives each entry its own KeyEvent, which a local replay later
            // dispatches to the WebView.
            this.requestId = requestId; this.contextId = contextId; this.event = new KeyEvent(event); this.payload = payload;
        }
    }

    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private Pending inFlight;
    private String activeContext;
    /**
     * Bumped by reset and by the timeout; the script callback in drain captures it and ignores any
     * result whose captured value no longer matches.
     */
    private int generation;
    /**
     * True only while a key is being replayed into the WebView; dispatch then declines, so the
     * replayed event is not queued and sent again.
     */
    private boolean replaying;
    /**
     * Runs on the main looper and repeats the clearing steps of reset, but releases the context of
     * the timed-out key rather than reading activeContext first.
     */
    private final Runnable timeout = () -> {
        Pending current = inFlight;
        if (current == null) return;
        String activeContextId = current.contextId;
        inFlight = null;
        generation++;
        queue.clear();
        release(activeContextId);
        activeContext = null;
    };

    RemoteFrameKeys(Host host) { this.host = host; }

    private boolean shellAvailable() {
        String url = host.topUrl();
        return NavigationPolicy.selroraPage(url) && !NavigationPolicy.authentication(url);
    }

    boolean dispatch(KeyEvent event, boolean inputGuard) {
        // Returning false leaves the key to normal handling, and every rejection up to the encode
        // check happens before any state changes.
        if (!inputGuard || replaying || !host.foreground() || !host.webHasFocus() || !shellAvailable()) return false;
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        if (!ServiceFrameAccess.vncViewer(snapshot)) return false;
        JSONObject payload = RemoteKeys.encode(event);
        if (payload == null) return false;
        // A key from a different context first discards everything pending for the old one, so the
        // queue never mixes contexts.
        if (activeContext != null && !activeContext.equals(snapshot.contextId)) reset();
        activeContext = snapshot.contextId;
        // When the limit is reached, reset drops all pending keys and this one too, yet true is
        // still returned, so the key is consumed.
        if (queue.size() + (inFlight == null ? 0 : 1) >= MAX_PENDING) {
            reset();
            return true;
        }
        queue.add(new Pending(UUID.randomUUID().toString(), activeContext, event, payload));
        drain();
        return true;
    }

    /**
     * Resets only when a context is active and the app is in the background, the page no longer
     * qualifies, or the snapshot shows another context; unlike drain it does not check focus.
     */
    void refresh() {
        if (activeContext == null) return;
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        if (!host.foreground() || !shellAvailable() || !ServiceFrameAccess.vncViewer(snapshot)
            || !activeContext.equals(snapshot.contextId)) reset();
    }

    boolean onMessage(ServiceNativeMessage.Message message) {
        if (message == null || !"vnc-key-result".equals(message.type)) return false;
        Pending current = inFlight;
        // Only a reply matching the in-flight key's request id, context id and action settles it;
        // anything else returns false and changes nothing.
        if (current == null || !current.requestId.equals(message.requestId)
            || !current.contextId.equals(message.contextId) || !"vnc-key".equals(message.action)) return false;
        inFlight = null;
        handler.removeCallbacks(timeout);
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        if (!host.foreground() || !shellAvailable() || !host.webHasFocus()
            || !ServiceFrameAccess.vncViewer(snapshot) || !current.contextId.equals(snapshot.contextId)) {
            reset();
            return true;
        }
        // A local status replays the saved key into the WebView; any other status just moves on to
        // the next key.
        if ("local".equals(message.status)) {
            replaying = true;
            try { host.webView().dispatchKeyEvent(current.event); }
            finally { replaying = false; }
        }
        drain();
        return true;
    }

    void reset() {
        generation++;
        handler.removeCallbacks(timeout);
        String releaseContext = activeContext;
        activeContext = null;
        inFlight = null;
        queue.clear();
        if (releaseContext != null) release(releaseContext);
    }

    private void drain() {
        // Keeps at most one key in flight, so the next key is sent only after the current one is
        // settled.
        if (inFlight != null || queue.isEmpty()) return;
        BrowserNavigation.Snapshot snapshot = host.snapshot();
        // The head's context must still be the snapshot's; otherwise the whole queue is dropped
        // rather than sent to another context.
        if (!host.foreground() || !shellAvailable() || !host.webHasFocus() || !ServiceFrameAccess.vncViewer(snapshot)
            || !queue.peek().contextId.equals(snapshot.contextId)) {
            reset();
            return;
        }
        Pending current = queue.remove();
        inFlight = current;
        int callbackGeneration = generation;
        // The timeout is armed before the script runs, so it also covers a callback that never
        // arrives.
        handler.postDelayed(timeout, ACK_TIMEOUT_MS);
        host.evaluate(keyScript(host.topUrl(), current), value -> {
            // Ignore results that arrive after a reset or for a key no longer in flight.
            if (callbackGeneration != generation || inFlight != current) return;
            // evaluate returns the script result as JSON text, hence the quoted strings. local
            // replays the key and sends the next one, sent leaves the key in flight until
            // onMessage or the timeout settles it, and anything else, such as false or inactive,
            // resets.
            if ("\"local\"".equals(value)) {
                inFlight = null;
                handler.removeCallbacks(timeout);
                // Unlike onMessage, this path replays only when the host allows it for this
                // context; otherwise the key is dropped and the queue continues.
                if (host.foreground() && host.webHasFocus() && host.localReplayAllowed(current.contextId)) {
                    replaying = true;
                    try { host.webView().dispatchKeyEvent(current.event); }
                    finally { replaying = false; }
                }
                drain();
            } else if (!"\"sent\"".equals(value)) {
                inFlight = null;
                handler.removeCallbacks(timeout);
                reset();
            }
        });
    }

    private void release(String contextId) {
        // Nothing is evaluated when NavigationPolicy rejects the top URL, so an authentication
        // page never receives the release script.
        if (!NavigationPolicy.selroraPage(host.topUrl()) || NavigationPolicy.authentication(host.topUrl())) return;
        host.evaluate(releaseScript(host.topUrl(), contextId), null);
    }

    /**
     * The generated script does nothing and yields false unless it runs in the top frame at the
     * expected origin and at the exact URL captured here. The ids are quoted with
     * JSONObject.quote, while the payload is spliced in as JSON object text.
     */
    static String keyScript(String url, Pending entry) {
        return "(function(){if(window.top!==window||location.origin!==" + JSONObject.quote("https://www.lumina.example")
            + "||location.href!==" + JSONObject.quote(url)
            + ")return false;var a=window.SelroraServiceFrames;return a&&a.nativeKey?a.nativeKey("
            + JSONObject.quote(entry.contextId) + "," + JSONObject.quote(entry.requestId) + "," + entry.payload
            + "): 'inactive';})()";
    }

    /**
     * Uses the same guards as keyScript; the double negation turns whatever nativeRelease returns
     * into a boolean, which the null callback then ignores.
     */
    static String releaseScript(String url, String contextId) {
        return "(function(){if(window.top!==window||location.origin!==" + JSONObject.quote("https://www.lumina.example")
            + "||location.href!==" + JSONObject.quote(url)
            + ")return false;var a=window.SelroraServiceFrames;return !!(a&&a.nativeRelease&&a.nativeRelease("
            + JSONObject.quote(contextId) + "));})()";
    }
}
