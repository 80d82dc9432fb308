/*
 * Stores the player queue as one JSON string under musicQueue in the selrora-music preferences,
 * and rebuilds MediaItems from it. save writes title, artist, album, artwork and audio for each
 * item, plus the current index. load reverses this through item, the same path the page's queue
 * takes into the player. Any parse error during load gives an empty snapshot.
 */
package com.selrora.webapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The queue that SelroraMusicPlaybackService last played, saved for the widget and restarts. */
final class SelroraMusicSnapshot {
    private static final String KEY = "musicQueue";
    final List<MediaItem> items;
    /** Always inside items when items isn't empty. */
    final int index;

    private SelroraMusicSnapshot(List<MediaItem> items, int index) {
        this.items = items;
        // For example, with 3 items an index of 7 gives 2 and -1 gives 0; with no items the index
        // is 0.
        this.index = items.isEmpty() ? 0 : Math.max(0, Math.min(index, items.size() - 1));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("selrora-music", Context.MODE_PRIVATE);
    }

    static SelroraMusicSnapshot load(Context context) {
        try {
            // A missing key reads as an empty object, which gives an empty snapshot.
            JSONObject saved = new JSONObject(prefs(context).getString(KEY, "{}"));
            JSONArray array = saved.optJSONArray("items");
            List<MediaItem> items = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                // getJSONObject throws on an entry that is not an object, so one bad entry
                // discards the whole saved queue.
                items.add(item(array.getJSONObject(i)));
            }
            return new SelroraMusicSnapshot(items, saved.optInt("index"));
        } catch (Exception e) {
            return new SelroraMusicSnapshot(Collections.emptyList(), 0);
        }
    }

    static void save(Context context, List<MediaItem> items, int index) {
        try {
            JSONArray array = new JSONArray();
            for (MediaItem item : items) {
                MediaMetadata metadata = item.mediaMetadata;
                // Null metadata and a missing local configuration are written as empty strings. On
                // load an empty artwork becomes null, while an empty audio is parsed as it stands.
                array.put(new JSONObject()
                        .put("title", text(metadata.title)).put("artist", text(metadata.artist))
                        .put("album", text(metadata.albumTitle))
                        .put("artwork", metadata.artworkUri == null ? "" : metadata.artworkUri.toString())
                        .put("audio", item.localConfiguration == null ? "" : item.localConfiguration.uri.toString()));
            }
            // apply writes in the background, unlike the commit in clear.
            prefs(context).edit().putString(KEY, new JSONObject().put("items", array).put("index", index).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static void clear(Context context) {
        // commit writes synchronously, so the queue is already gone when clearForLogout goes on to
        // redraw the widgets.
        prefs(context).edit().remove(KEY).commit();
    }

    /**
     * A playable item from {title, artist, album, artwork, audio}, the shape of both the page's
     * queue and the saved one: the audio URL also rides in requestMetadata, which controllers keep.
     */
    static MediaItem item(JSONObject json) {
        String title = json.optString("title"), artist = json.optString("artist"), album = json.optString("album"),
            artwork = json.optString("artwork"), audio = json.optString("audio");
        // The same URI serves as the playback URI and as requestMetadata's mediaUri, and its text
        // is the mediaId.
        Uri uri = Uri.parse(audio);
        return new MediaItem.Builder().setMediaId(audio).setUri(uri)
                .setRequestMetadata(new MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).setArtist(artist)
                        .setAlbumTitle(album).setArtworkUri(artwork.isEmpty() ? null : Uri.parse(artwork)).build())
                .build();
    }

    private static String text(CharSequence value) {
        // Null becomes an empty string, so put never receives null.
        return value == null ? "" : value.toString();
    }
}
