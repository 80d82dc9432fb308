/*
 * Carries playback commands from the music page to a MediaController of
 * SelroraMusicPlaybackService, and carries player state back to the page. The WebView listener
 * filters messages and hands JSON strings to receive. receive remembers the sender's reply proxy,
 * builds the controller on first use and runs the command on the main executor once the controller
 * has connected. Player events and each handled command call reportState, which posts to the most
 * recent proxy. documentStarted drops the proxy when a new page starts, and close releases the
 * controller.
 */
package com.selrora.webapp;

import android.content.ComponentName;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Connects the music page to SelroraMusicPlaybackService. The page posts JSON to
 * window.SelroraMusicNative (main frame of the music origin only):
 * {type:"queue", items:[{title, artist, album, artwork, audio}], index},
 * {type:"play"}, {type:"pause"}, {type:"next"}, {type:"previous"}, {type:"seek", position}.
 * The bridge answers each change with {type:"state", playing, index, position, duration}.
 */
final class SelroraMusicBridge {
    static final String NAME = "SelroraMusicNative";
    static final String ORIGIN = "https://music.lumina.example";
    /**
     * Message strings longer than this are ignored before they are parsed.
     */
    private static final int MESSAGE_LIMIT = 262144;
    /**
     * Only the first 500 entries of items are examined; entries that are rejected still count
     * toward the 500.
     */
    private static final int QUEUE_LIMIT = 500;
    private final MainActivity activity;
    private ListenableFuture<MediaController> controller;
    private JavaScriptReplyProxy reply;

    SelroraMusicBridge(MainActivity activity, WebView web) {
        this.activity = activity;
        // Without web message listener support the bridge cannot work, so the constructor throws
        // and the caller has to handle the exception.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw new IllegalStateException("music-bridge-unsupported");
        }
        WebViewCompat.addWebMessageListener(web, NAME, Collections.singleton(ORIGIN),
            (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                // The origin set is checked again here: the message must come from this WebView's
                // main frame at ORIGIN and must be a string.
                if (view != web || !isMainFrame || !ORIGIN.equals(String.valueOf(sourceOrigin))
                        || message == null || message.getType() != WebMessageCompat.TYPE_STRING) return;
                receive(message.getData(), replyProxy);
            });
    }

    /** Connects to the playback service when the music page first asks for it. */
    private ListenableFuture<MediaController> controller() {
        // One future per bridge; every later call reuses it.
        if (controller != null) return controller;
        controller = new MediaController.Builder(activity, new SessionToken(activity,
            new ComponentName(activity, SelroraMusicPlaybackService.class))).buildAsync();
        // When the connection completes, a player listener is added so that every player event
        // reaches the page through reportState. If connecting failed, no listener is added.
        controller.addListener(() -> {
            MediaController connected = connected();
            if (connected != null) connected.addListener(new Player.Listener() {
                @Override public void onEvents(Player player, Player.Events events) { reportState(); }
            });
        }, ContextCompat.getMainExecutor(activity));
        return controller;
    }

    static void uninstall(WebView web) {
        try {
            WebViewCompat.removeWebMessageListener(web, NAME);
        } catch (RuntimeException ignored) {
        }
    }

    /** A new document answers to its own messages, never to the old document's proxy. */
    void documentStarted() {
        reply = null;
    }

    void close() {
        reply = null;
        // releaseFuture releases the controller if it connected, or cancels a connection still
        // pending.
        if (controller != null) MediaController.releaseFuture(controller);
    }

    void receive(String data, JavaScriptReplyProxy from) {
        // Null, oversized or non-JSON messages are ignored and do not replace the reply proxy.
        if (data == null || data.length() > MESSAGE_LIMIT) return;
        JSONObject message;
        try {
            message = new JSONObject(data);
        } catch (Exception e) {
            return;
        }
        // State is reported to the proxy of the latest valid message.
        reply = from;
        String type = message.optString("type");
        // Commands wait for the controller and then run on the main thread. A message that arrives
        // before the connection completes is held in this listener until then.
        controller().addListener(() -> {
            MediaController player = connected();
            // Nothing runs if the connection failed or the activity has been destroyed.
            if (player == null || activity.isDestroyed()) return;
            switch (type) {
                case "queue":
                    List<MediaItem> items = queue(message.optJSONArray("items"));
                    // A queue with no allowed entries changes nothing and reports no state.
                    if (items.isEmpty()) return;
                    // Clamped into the queue: with 3 items, -2 becomes 0 and 9 becomes 2; a
                    // missing index reads as 0.
                    int index = Math.max(0, Math.min(message.optInt("index"), items.size() - 1));
                    // Playback starts at position 0 of the chosen item.
                    player.setMediaItems(items, index, 0);
                    player.prepare();
                    player.play();
                    break;
                case "play": player.prepare(); player.play(); break;
                case "pause": player.pause(); break;
                case "next": player.seekToNextMediaItem(); break;
                case "previous": player.seekToPreviousMediaItem(); break;
                // Negative positions become 0.
                case "seek": player.seekTo(Math.max(0, message.optLong("position"))); break;
                // Unknown types return without sending a state report.
                default: return;
            }
            reportState();
        }, ContextCompat.getMainExecutor(activity));
    }

    private static List<MediaItem> queue(JSONArray array) {
        List<MediaItem> items = new ArrayList<>();
        // A missing items array gives an empty list.
        for (int i = 0; array != null && i < Math.min(array.length(), QUEUE_LIMIT); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries whose audio URL SelroraMusicCookies does not allow are skipped, so such URLs
            // never reach the player.
            if (item == null || !SelroraMusicCookies.allowed(android.net.Uri.parse(item.optString("audio")))) continue;
            items.add(SelroraMusicSnapshot.item(item));
        }
        return items;
    }

    private MediaController connected() {
        try {
            // Returns the controller only when the future finished successfully. A pending,
            // cancelled or failed connection gives null, so callers never block.
            return controller != null && controller.isDone() && !controller.isCancelled() ? controller.get() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void reportState() {
        MediaController player = connected();
        JavaScriptReplyProxy target = reply;
        // Nothing is sent until both a connected controller and a reply proxy exist.
        if (player == null || target == null) return;
        // Posting errors are ignored, for example a proxy whose page has gone away.
        try {
            target.postMessage(new JSONObject().put("type", "state")
                .put("playing", player.isPlaying()).put("index", player.getCurrentMediaItemIndex())
                .put("position", player.getCurrentPosition()).put("duration", player.getDuration())
                .toString());
        } catch (Exception ignored) {
        }
    }
}
