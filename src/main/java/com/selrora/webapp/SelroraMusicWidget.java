/*
 * Renders a home-screen music widget and handles its previous, play/pause and next buttons.
 * publishPlayerState writes playback state into the static volatile display snapshot, and bind
 * reads it, falling back to a persisted SelroraMusicSnapshot when none is published and discarding
 * state whose playback-service generation no longer matches. Artwork is fetched one URL at a time
 * on a background thread and cached under ART_LOCK, with a revision counter so stale downloads are
 * dropped; a successful download re-renders every widget through updateAll. Button broadcasts
 * reach onReceive, which connects a MediaController asynchronously and applies the action within
 * an 8-second limit before finishing the broadcast.
 */
package com.selrora.webapp;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SelroraMusicWidget extends BroadcastReceiver {
    /**
     * The first three actions are broadcast back to this receiver; OPEN is only used as the action
     * of the MainActivity intent.
     */
    static final String TOGGLE = "com.selrora.app.music.TOGGLE";
    static final String PREVIOUS = "com.selrora.app.music.PREVIOUS";
    static final String NEXT = "com.selrora.app.music.NEXT";
    static final String OPEN = "com.selrora.app.music.OPEN";

    /**
     * Each button gets its own request code, so the system keeps a separate PendingIntent per
     * button.
     */
    private static final int PREVIOUS_REQUEST = 901;
    private static final int TOGGLE_REQUEST = 902;
    private static final int NEXT_REQUEST = 903;
    private static final int OPEN_REQUEST = 904;

    /**
     * Main-thread handler for the broadcast timeout, for re-posting player updates and for
     * applying downloaded artwork.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A single thread means artwork downloads run one after another, in the order they were
     * requested.
     */
    private static final ExecutorService ARTWORK = Executors.newSingleThreadExecutor();
    /**
     * Guards artworkKey, artworkRevision and artwork; display is not covered by it.
     */
    private static final Object ART_LOCK = new Object();
    /**
     * Replaced whole on each publish, so a reader sees one consistent snapshot; generation -1
     * means nothing has been published.
     */
    private static volatile Display display = Display.empty();
    /**
     * URL the cached or in-flight artwork belongs to; it is set before the download finishes, so a
     * repeated request for it is skipped.
     */
    private static String artworkKey = "";
    /**
     * Incremented on every new request and on logout; a download carrying an older value is
     * discarded.
     */
    private static long artworkRevision;
    private static Bitmap artwork;

    /**
     * Immutable broadcast back to this receiver carrying only the button action.
     */
    private static PendingIntent action(Context context, String action, int request) {
        return PendingIntent.getBroadcast(
                context,
                request,
                new Intent(context, SelroraMusicWidget.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Opens MainActivity, reusing an existing instance at the top of its task instead of stacking
     * a new one.
     */
    private static PendingIntent open(Context context) {
        return PendingIntent.getActivity(
                context,
                OPEN_REQUEST,
                new Intent(context, MainActivity.class)
                        .setAction(OPEN)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Fills a widget's RemoteViews from the current snapshot and artwork cache; it never blocks on
     * a download and only queues one.
     */
    static void bind(Context context, RemoteViews view) {
        Context app = context.getApplicationContext();
        String title;
        String artist;
        String artworkUrl;
        String status;
        boolean playing;
        // Read once here and again below to detect a generation change during the snapshot load.
        long generation = SelroraMusicPlaybackService.generation(app);
        Display snapshot = display;
        // A published snapshot from another service generation is dropped, e.g. snapshot
        // generation 3 with current generation 4 falls back to the empty display.
        if (snapshot.generation >= 0L && snapshot.generation != generation) {
            snapshot = Display.empty();
        }
        title = snapshot.title;
        artist = snapshot.artist;
        artworkUrl = snapshot.artwork;
        playing = snapshot.playing;
        status = snapshot.status;
        // Nothing published yet, so the persisted queue supplies the title, artist and artwork;
        // playing stays false and status gets a fixed string.
        if (snapshot.generation < 0L) {
            SelroraMusicSnapshot cached = SelroraMusicSnapshot.load(app);
            if (!cached.items.isEmpty()) {
                // Relies on cached.index being a valid position in the non-empty items list.
                MediaItem item = cached.items.get(cached.index);
                title = item.mediaMetadata.title == null ? "\uC74C\uC545" : item.mediaMetadata.title.toString();
                CharSequence value = item.mediaMetadata.artist;
                // The album title stands in when the artist is missing or empty.
                if (value == null || value.length() == 0) value = item.mediaMetadata.albumTitle;
                artist = value == null ? "" : value.toString();
                artworkUrl = item.mediaMetadata.artworkUri == null ? "" : item.mediaMetadata.artworkUri.toString();
                status = "\uC77C\uC2DC\uC815\uC9C0";
            }
        }
        // If the service generation changed while this method ran, all values reset to the empty
        // display and no artwork is requested.
        if (SelroraMusicPlaybackService.generation(app) != generation) {
            Display reset = Display.empty();
            title = reset.title;
            artist = reset.artist;
            status = reset.status;
            playing = false;
            artworkUrl = "";
        }
        // Hits only when the URL equals the cached key; a miss with a non-empty URL starts a
        // download, and a later updateAll redraws with the bitmap.
        Bitmap bitmap = cachedArtwork(artworkUrl);
        if (bitmap == null && !artworkUrl.isEmpty()) requestArtwork(app, artworkUrl);
        view.setTextViewText(R.id.widget_music_title, title);
        // Status replaces the artist line unless it is empty or one of two fixed status strings.
        boolean showStatusText = !status.isEmpty()
                && !status.equals("\uC7AC\uC0DD \uC911")
                && !status.equals("\uC77C\uC2DC\uC815\uC9C0");
        view.setTextViewText(R.id.widget_music_artist, showStatusText ? status : artist);
        view.setTextViewText(R.id.widget_music_status, status);
        view.setContentDescription(R.id.widget_music_open,
                title + " \u00B7 " + artist + " \u00B7 " + status + " \u00B7 음악 창 열기");
        view.setContentDescription(R.id.widget_music_previous, "이전 곡");
        view.setContentDescription(R.id.widget_music_play,
                playing ? "일시정지" : "재생");
        view.setContentDescription(R.id.widget_music_next, "다음 곡");
        // The cover view is always visible; without a bitmap it shows the widget's music drawable.
        view.setViewVisibility(R.id.widget_music_cover, View.VISIBLE);
        if (bitmap != null) {
            view.setImageViewBitmap(R.id.widget_music_cover, bitmap);
        } else {
            view.setImageViewResource(R.id.widget_music_cover, R.drawable.ic_selrora_widget_music);
        }
        view.setImageViewResource(R.id.widget_music_previous,
                R.drawable.ic_selrora_widget_previous);
        view.setImageViewResource(R.id.widget_music_play,
                playing
                        ? R.drawable.ic_selrora_widget_pause
                        : R.drawable.ic_selrora_widget_play);
        view.setImageViewResource(R.id.widget_music_next,
                R.drawable.ic_selrora_widget_next);
        view.setOnClickPendingIntent(R.id.widget_music_open, open(app));
        // When title and status both match the fixed placeholder strings, play opens the app
        // instead of toggling, and previous and next are disabled below.
        boolean needsOpen = title.equals("\uC74C\uC545")
                && status.equals("\uC74C\uC545\uC744 \uC120\uD0DD\uD558\uC138\uC694");
        view.setOnClickPendingIntent(R.id.widget_music_play,
                needsOpen ? open(app) : action(app, TOGGLE, TOGGLE_REQUEST));
        view.setOnClickPendingIntent(R.id.widget_music_previous, action(app, PREVIOUS, PREVIOUS_REQUEST));
        view.setOnClickPendingIntent(R.id.widget_music_next, action(app, NEXT, NEXT_REQUEST));
        // RemoteViews has no direct enabled setter, so setBoolean invokes setEnabled on each
        // control.
        int[] controls = {R.id.widget_music_previous, R.id.widget_music_next};
        for (int control : controls) {
            view.setBoolean(control, "setEnabled",
                    !title.equals("\uC74C\uC545")
                            || !status.equals("\uC74C\uC545\uC744 \uC120\uD0DD\uD558\uC138\uC694"));
        }
    }

    /**
     * Handles only the three button actions; goAsync keeps the broadcast alive until
     * pending.finish runs.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!TOGGLE.equals(action) && !PREVIOUS.equals(action) && !NEXT.equals(action)) return;
        PendingResult pending = goAsync();
        Context app = context.getApplicationContext();
        // Captured at receipt and later passed to actionAllowed, so a tap is not applied if that
        // check fails by the time the controller connects.
        long generation = SelroraMusicPlaybackService.generation(app);
        ListenableFuture<MediaController> future;
        try {
            SessionToken token = new SessionToken(
                    app,
                    new ComponentName(app, SelroraMusicPlaybackService.class)
            );
            future = new MediaController.Builder(app, token).buildAsync();
        } catch (RuntimeException error) {
            pending.finish();
            updateAll(app);
            return;
        }
        // The listener and the timeout both run on the main thread; the flag makes releaseFuture
        // and pending.finish happen exactly once, whichever runs first.
        final boolean[] finished = {false};
        Runnable finish = () -> {
            if (finished[0]) return;
            finished[0] = true;
            MediaController.releaseFuture(future);
            pending.finish();
        };
        // If the controller has not connected within 8 seconds, the future is released and the
        // broadcast finished; a late listener then returns early.
        MAIN.postDelayed(finish, 8_000L);
        future.addListener(() -> {
            if (finished[0]) return;
            try {
                MediaController controller = future.get();
                // This return still passes through finally, which finishes the broadcast, but the
                // widgets are not redrawn.
                if (!SelroraMusicPlaybackService.actionAllowed(app, generation)) return;
                if (controller.getMediaItemCount() > 0) {
                    // Counts as playing only when playWhenReady is set and the player has not
                    // ended.
                    boolean current = controller.getPlayWhenReady()
                            && controller.getPlaybackState() != Player.STATE_ENDED;
                    // TOGGLE while playing pauses; TOGGLE while paused, PREVIOUS and NEXT all seek
                    // if needed and then play, e.g. NEXT while paused skips ahead and starts
                    // playback.
                    if (TOGGLE.equals(action) && current) {
                        controller.pause();
                    } else {
                        if (PREVIOUS.equals(action)) controller.seekToPreviousMediaItem();
                        else if (NEXT.equals(action)) controller.seekToNextMediaItem();
                        // An ended player is moved to the default position of its current item, so
                        // play restarts it instead of staying ended.
                        if (controller.getPlaybackState() == Player.STATE_ENDED) {
                            controller.seekToDefaultPosition();
                        }
                        controller.prepare();
                        controller.play();
                    }
                } else if (TOGGLE.equals(action)) {
                    app.startActivity(new Intent(app, MainActivity.class)
                            .setAction(OPEN)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                updateAll(app);
            } catch (Exception ignored) {
                updateAll(app);
            } finally {
                // Removes the pending timeout before finishing, so it cannot fire later.
                MAIN.removeCallbacks(finish);
                finish.run();
            }
        }, ContextCompat.getMainExecutor(app));
    }

    /**
     * Redrawing is delegated to InvestWidget.renderAll, which is expected to call bind for the
     * music views.
     */
    static void updateAll(Context context) {
        InvestWidget.renderAll(context.getApplicationContext());
    }

    // Re-posts itself to the main thread when called from another thread.
    static void publishPlayerState(Context context, Player player, long generation) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> publishPlayerState(context, player, generation));
            return;
        }
        // A generation that is no longer allowed clears the display to the empty snapshot, so bind
        // shows the placeholder.
        if (!SelroraMusicPlaybackService.actionAllowed(context, generation)) {
            clearDisplayedState();
            return;
        }
        MediaItem item = player == null ? null : player.getCurrentMediaItem();
        // No current item still publishes a snapshot tagged with this generation, so bind uses
        // these placeholders instead of the persisted queue.
        if (item == null) {
            publishSnapshot(new Display(
                    generation,
                    "음악",
                    "음악 창을 열어 곡을 선택하세요",
                    "",
                    "음악을 선택하세요",
                    false
            ));
            return;
        }
        String title = item.mediaMetadata.title == null ? "음악" : item.mediaMetadata.title.toString();
        CharSequence rawArtist = item.mediaMetadata.artist;
        if (rawArtist == null || rawArtist.length() == 0) rawArtist = item.mediaMetadata.albumTitle;
        String artworkUrl = item.mediaMetadata.artworkUri == null
                ? "" : item.mediaMetadata.artworkUri.toString();
        // A player error counts as not playing even when playWhenReady is set.
        boolean playing = player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlayerError() == null;
        // Status priority is error, then buffering, then playing or paused; a buffering player can
        // have playing true while its status shows loading.
        String status = player.getPlayerError() != null ? "재생 오류"
                : player.getPlaybackState() == Player.STATE_BUFFERING ? "불러오는 중"
                : playing ? "재생 중" : "일시정지";
        publishSnapshot(new Display(
                generation,
                title,
                rawArtist == null ? "" : rawArtist.toString(),
                artworkUrl,
                status,
                playing
        ));
    }

    /**
     * A single volatile write, so bind sees either the old snapshot or the new one, never a mix.
     */
    static void publishSnapshot(Display snapshot) {
        display = snapshot;
    }

    static void clearDisplayedState() {
        display = Display.empty();
    }

    /**
     * Besides clearing the display, bumping the revision makes any queued or running download
     * discard its result.
     */
    static void clearForLogout() {
        clearDisplayedState();
        synchronized (ART_LOCK) {
            artworkRevision += 1L;
            artworkKey = "";
            artwork = null;
        }
    }

    private static Bitmap cachedArtwork(String url) {
        synchronized (ART_LOCK) {
            return url.equals(artworkKey) ? artwork : null;
        }
    }

    /**
     * Returns at once if this URL is already the key, whether its bitmap is cached or still
     * loading.
     */
    private static void requestArtwork(Context context, String url) {
        final long revision;
        synchronized (ART_LOCK) {
            if (url.equals(artworkKey)) return;
            artworkKey = url;
            artwork = null;
            revision = ++artworkRevision;
        }
        // Re-checked before the network call so a request superseded while queued does no
        // download.
        ARTWORK.execute(() -> {
            synchronized (ART_LOCK) {
                if (revision != artworkRevision || !url.equals(artworkKey)) return;
            }
            Bitmap decoded = loadArtwork(url);
            // Applied on the main thread and only if still current; a null result is stored too,
            // so a failed URL is not retried until the key changes, and only a bitmap triggers a
            // redraw.
            MAIN.post(() -> {
                synchronized (ART_LOCK) {
                    if (revision != artworkRevision || !url.equals(artworkKey)) return;
                    artwork = decoded;
                }
                if (decoded != null) updateAll(context);
            });
        });
    }

    private static Bitmap loadArtwork(String raw) {
        Uri uri = Uri.parse(raw);
        // Only URLs passing SelroraMusicCookies.allowed with a path like /assets/albums/name-1.jpg
        // are fetched. Redirects are not followed, so a 3xx response returns null.
        if (!SelroraMusicCookies.allowed(uri)
                || uri.getPath() == null
                || !uri.getPath().matches("/assets/albums/[a-z0-9-]+\\.jpg")) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(raw).openConnection();
            connection.setInstanceFollowRedirects(false);
            // Adds the request headers from SelroraMusicCookies.headers for this URI.
            for (Map.Entry<String, String> header
                    : SelroraMusicCookies.headers(uri, Collections.emptyMap()).entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setConnectTimeout(4_000);
            connection.setReadTimeout(4_000);
            // Rejects non-200 responses and a declared length above 2,000,000 bytes; an unknown
            // length of -1 passes and is limited while reading.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || connection.getContentLength() > 2_000_000) return null;
            byte[] bytes;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Gives up as soon as the body would exceed 2,000,000 bytes, whatever length
                    // was declared.
                    if (output.size() + count > 2_000_000) return null;
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
            // First pass reads only the image dimensions; non-positive ones mean the bytes are not
            // a decodable image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Downsamples toward 256 pixels on the longer side, e.g. 1024x768 gives 1024/256 = 4
            // and decodes at 256x192; images under 512 pixels keep a sample size of 1.
            options.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 256);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Immutable widget state; generation -1 marks the empty placeholder that bind treats as
     * nothing published.
     */
    static final class Display {
        final long generation;
        final String title;
        final String artist;
        final String artwork;
        final String status;
        final boolean playing;

        Display(
                long generation,
                String title,
                String artist,
                String artwork,
                String status,
                boolean playing
        ) {
            this.generation = generation;
            this.title = title;
            this.artist = artist;
            this.artwork = artwork;
            this.status = status;
            this.playing = playing;
        }

        static Display empty() {
            return new Display(
                    -1L,
                    "음악",
                    "음악 창을 열어 곡을 선택하세요",
                    "",
                    "음악을 선택하세요",
                    false
            );
        }
    }
}
