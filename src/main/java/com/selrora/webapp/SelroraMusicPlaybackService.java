/*
 * Runs an ExoPlayer behind a MediaSession for the music page and the widget. Every audio request
 * passes through a resolver that refuses URLs SelroraMusicCookies does not allow and adds that
 * class's headers. Each player event publishes state to SelroraMusicWidget and saves the queue
 * with SelroraMusicSnapshot. A static running reference and a counter, both guarded by LOCK, let
 * other code learn whether a player is live and which logout generation it belongs to.
 * clearForLogout advances the counter, then stops and clears everything on the main thread.
 */
package com.selrora.webapp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the music page's queue in the background. Audio is fetched only from URLs that
 * SelroraMusicCookies allows, with the site's music session cookie.
 */
public final class SelroraMusicPlaybackService extends MediaSessionService {
    /**
     * Guards counter and the writes to running.
     */
    private static final Object LOCK = new Object();
    /** Moves on at every logout, so state from before it is never drawn or acted on. */
    private static long counter;
    /**
     * Set at the end of onCreate, and cleared in onDestroy only if it still points at that
     * instance.
     */
    private static SelroraMusicPlaybackService running;
    private ExoPlayer player;
    private MediaSession session;

    /** The live playback generation, or -1 when no player is running. */
    static long generation(Context context) {
        synchronized (LOCK) {
            // For example, after two logouts with a service running this returns 2; with no
            // service running it returns -1.
            return running == null ? -1L : counter;
        }
    }

    /** An action taken without live state, or in the generation that is still live, may run. */
    static boolean actionAllowed(Context context, long generation) {
        synchronized (LOCK) {
            // A negative generation always passes; an action taken at generation 1 is refused once
            // a logout has moved counter to 2.
            return generation < 0L || generation == counter;
        }
    }

    /** Called off the main thread: stops playback and forgets the queue and the widget's state. */
    static void clearForLogout(Context context) {
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            // The counter moves first, so actions begun before this point fail actionAllowed while
            // the player is still being stopped.
            counter++;
        }
        SelroraMusicWidget.clearForLogout();
        // Player calls must run on the main thread, hence the post. The snapshot and widget are
        // cleared even when no service is running.
        new Handler(Looper.getMainLooper()).post(() -> {
            SelroraMusicPlaybackService service = running;
            if (service != null) {
                service.player.stop();
                service.player.clearMediaItems();
            }
            SelroraMusicSnapshot.clear(app);
            SelroraMusicWidget.updateAll(app);
        });
    }

    @Override public void onCreate() {
        super.onCreate();
        ResolvingDataSource.Factory audio = new ResolvingDataSource.Factory(
            new DefaultHttpDataSource.Factory(), spec -> {
                if (!SelroraMusicCookies.allowed(spec.uri)) throw new IOException("music-url-not-allowed");
                return spec.buildUpon()
                    .setHttpRequestHeaders(SelroraMusicCookies.headers(spec.uri, spec.httpRequestHeaders))
                    .build();
            });
        // The true flag lets the player handle audio focus itself, and audio becoming noisy, such
        // as headphones being unplugged, pauses playback.
        player = new ExoPlayer.Builder(this)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(audio))
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build();
        player.addListener(new Player.Listener() {
            @Override public void onEvents(Player changed, Player.Events events) {
                // Each batch of player events publishes once.
                publish();
            }
        });
        session = new MediaSession.Builder(this, player).setCallback(new MediaSession.Callback() {
            @Override public MediaSession.ConnectionResult onConnect(MediaSession connected,
                    MediaSession.ControllerInfo controller) {
                // A controller reaching a service with no queue gets the saved one back.
                if (player.getMediaItemCount() == 0) {
                    // load falls back to an empty snapshot on any error, in which case nothing is
                    // restored.
                    SelroraMusicSnapshot saved = SelroraMusicSnapshot.load(SelroraMusicPlaybackService.this);
                    // Restored items are neither prepared nor played, and the index is already
                    // inside the list.
                    if (!saved.items.isEmpty()) player.setMediaItems(saved.items, saved.index, 0);
                }
                return MediaSession.Callback.super.onConnect(connected, controller);
            }

            // Items from controllers may lack a local URI, so it is rebuilt from
            // requestMetadata.mediaUri, where SelroraMusicSnapshot.item also puts it; URIs that
            // are not allowed are dropped.
            @Override public ListenableFuture<List<MediaItem>> onAddMediaItems(MediaSession connected,
                    MediaSession.ControllerInfo controller, List<MediaItem> items) {
                List<MediaItem> playable = new ArrayList<>();
                for (MediaItem item : items) {
                    Uri uri = item.requestMetadata.mediaUri;
                    if (!SelroraMusicCookies.allowed(uri)) continue;
                    playable.add(item.buildUpon().setUri(uri).build());
                }
                return Futures.immediateFuture(playable);
            }
        }).build();
        synchronized (LOCK) {
            // Published last, after player and session exist, so clearForLogout never reaches a
            // half-built service.
            running = this;
        }
    }

    private void publish() {
        // The generation is read once per publish and sent along with the state.
        SelroraMusicWidget.publishPlayerState(this, player, generation(this));
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < player.getMediaItemCount(); i++) items.add(player.getMediaItemAt(i));
        // An empty queue never overwrites the saved one; only clear removes it.
        if (!items.isEmpty()) SelroraMusicSnapshot.save(this, items, player.getCurrentMediaItemIndex());
        SelroraMusicWidget.updateAll(this);
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    @Override public void onDestroy() {
        synchronized (LOCK) {
            // Compared by identity, so a newer instance that is already registered is not cleared.
            if (running == this) running = null;
        }
        session.release();
        player.release();
        // After the player is released, the widget drops its displayed state and is redrawn.
        SelroraMusicWidget.clearDisplayedState();
        SelroraMusicWidget.updateAll(this);
        super.onDestroy();
    }
}
