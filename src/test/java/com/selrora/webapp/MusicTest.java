/*
 * Plays a music page's queue through the app under Robolectric. A fake MP3 decoder is installed
 * before each test, and two stubbed tracks are queued through the page bridge. The widget's music
 * card, rebuilt from RemoteViews, is polled for the current title; a widget broadcast skips to the
 * next track; signing out empties the snapshot and the card; and the card's open button sends the
 * WebView to the music site.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.widget.RemoteViews;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The host's part: an MP3 decoder and audio output, as a device has them. */
    @Before public void hostDecodesMp3() {
        // Each MP3 frame decodes to 1152 silent 16-bit stereo samples, whole sample frames only.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_MPEG, new ShadowMediaCodec.CodecConfig(
            4096, 4608, (ByteBuffer in, ByteBuffer out) -> out.put(new byte[Math.min(out.remaining(), 4608) / 4 * 4])));
        // The codec list entry lets the app find a decoder for MPEG audio at 44.1 kHz stereo,
        // while addDecoder sets its behaviour: 4096-byte input and 4608-byte output buffers, with
        // output rounded down to whole 4-byte sample frames, so 4610 bytes free gives 4608 and
        // 1001 gives 1000.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2)).build())
            .build());
    }

    @After public void close() {
        Site.close();
    }

    /** Ten seconds of silent MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz. */
    private static byte[] mp3() {
        // 400 frames of 417 bytes, 166800 bytes in all; only the first four header bytes of each
        // frame are set, and the rest stays zero.
        byte[] frames = new byte[417 * 400];
        for (int at = 0; at < frames.length; at += 417) {
            frames[at] = (byte) 0xFF;
            frames[at + 1] = (byte) 0xFB;
            frames[at + 2] = (byte) 0x90;
            frames[at + 3] = (byte) 0x00;
        }
        return frames;
    }

    /** The widget's music card as it is drawn now. */
    private String card() {
        // A fresh layout each call, bound by SelroraMusicWidget and inflated, so the joined card
        // texts show the state at that moment.
        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.selrora_invest_widget);
        SelroraMusicWidget.bind(app, views);
        return Site.texts(views.apply(app, null).findViewById(R.id.widget_music_card));
    }

    @Test public void theMusicPagesQueuePlaysInTheAppAndTheWidgetControlsIt() throws Throwable {
        Site.signIn();
        Site.stub("music/one.mp3", mp3());
        Site.stub("music/two.mp3", mp3());
        MainActivity activity = Site.launch();
        Site.open(activity, "https://music.lumina.example/");
        String queue = "{\"type\":\"queue\",\"index\":0,\"items\":["
            + "{\"title\":\"첫 곡\",\"artist\":\"루미나\",\"album\":\"겨울\",\"artwork\":\"\",\"audio\":\"https://music.lumina.example/music/one.mp3\"},"
            + "{\"title\":\"둘째 곡\",\"artist\":\"루미나\",\"album\":\"겨울\",\"artwork\":\"\",\"audio\":\"https://music.lumina.example/music/two.mp3\"}]}";
        // The queue message has type queue, index 0 and two items whose audio URLs point at the
        // stubbed files; replies collects what the bridge sends back to the page.
        java.util.List<String> replies = WebViewGlue.post(activity.web, SelroraMusicBridge.NAME,
            "https://music.lumina.example", true, queue);
        // Waits for the first title and the playing label on the card, then for a reply that
        // reports playing true.
        Site.await(() -> card().contains("첫 곡") && card().contains("재생 중"));
        Site.await(() -> { synchronized (replies) { return replies.stream().anyMatch(r -> r.contains("\"playing\":true")); } });

        // The NEXT action is sent straight to the widget's receiver, after which the card must
        // show the second title.
        app.sendBroadcast(new Intent(app, SelroraMusicWidget.class).setAction(SelroraMusicWidget.NEXT));
        Site.await(() -> card().contains("둘째 곡"));

        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://www.lumina.example");
        // A POST to the logout endpoint with a same-site Origin, passed through the WebView
        // client's interception, ends the session; the card then shows its empty prompt and the
        // saved queue is empty.
        Site.open(activity, "https://www.lumina.example/account/");
        Site.client(activity).shouldInterceptRequest(activity.web,
            Site.request("https://www.lumina.example/api/auth/logout/", false, false, "POST", headers));
        Site.await(() -> card().contains("음악을 선택하세요"));
        assertTrue(SelroraMusicSnapshot.load(app).items.isEmpty());

        RemoteViews views = new RemoteViews(app.getPackageName(), R.layout.selrora_invest_widget);
        SelroraMusicWidget.bind(app, views);
        // The open button's click starts an activity whose intent goes to the running activity.
        // After a snapshot reports a non-service page with no context id, the scripts must include
        // a url command for the music site against the account page.
        views.apply(app, null).findViewById(R.id.widget_music_open).performClick();
        activity.onNewIntent(shadowOf(app).getNextStartedActivity());
        Site.snapshot(activity, "{\"contextId\":null,\"url\":\"https://www.lumina.example/account/\",\"confirmed\":true,\"service\":false}");
        assertTrue(WebViewGlue.scripts(activity.web).contains(BrowserNavigation.commandScript("url",
            "https://music.lumina.example/", null, "https://www.lumina.example/account/")));
    }
}
