/*
 * Shared scaffolding for the app's Robolectric tests. Launches go through controller, which first
 * makes sure the music service exists and is bound, then records each controller so close can
 * pause, stop and destroy them all and drop the music service. The remaining helpers stand in for
 * the WebView, the host system and the stub server. They replay page callbacks, build requests,
 * answer the activity's poll, write stub files and cookies, and step the main looper until a
 * condition holds.
 */
package com.selrora.webapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helpers: the app as a launcher starts it, page callbacks as the WebView makes them, and the stub's input. */
final class Site {
    /**
     * Cookie value for the session that signIn registers with the stub under test-session-1.
     */
    static final String SESSION = "sessionid=test-session-1";

    static MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Every controller passed through started, in launch order, kept so close can end them.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> LAUNCHED =
        new java.util.ArrayList<>();

    /**
     * Held across calls and rebuilt by musicService when Robolectric supplies a new Application
     * for a new test.
     */
    private static org.robolectric.android.controller.ServiceController<SelroraMusicPlaybackService> music;

    /** The host's part: binding the music service reaches the app's own service, as Android does. */
    static SelroraMusicPlaybackService musicService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // A controller left from an earlier test belongs to a different Application, so the
        // identity check rebuilds the service instead of reusing it.
        if (music == null || music.get().getApplication() != app) {
            android.content.ComponentName component = new android.content.ComponentName(app, SelroraMusicPlaybackService.class);
            Intent bind = new Intent(androidx.media3.session.MediaSessionService.SERVICE_INTERFACE).setComponent(component);
            music = Robolectric.buildService(SelroraMusicPlaybackService.class, bind).create();
            // Registers the created service's binder for this component, so a bindService call for
            // it reaches this instance.
            shadowOf(app).setComponentNameAndServiceForBindService(component, music.get().onBind(bind));
        }
        return music.get();
    }

    static MainActivity launch(Intent intent) {
        return controller(intent).get();
    }

    static org.robolectric.android.controller.ActivityController<MainActivity> controller(Intent intent) {
        // The music service is made ready before setup drives the activity through create, start
        // and resume.
        musicService();
        return started(Robolectric.buildActivity(MainActivity.class, intent)).setup();
    }

    static <T extends org.robolectric.android.controller.ActivityController<?>> T started(T controller) {
        LAUNCHED.add(controller);
        return controller;
    }

    /** Ends what a test started, so no activity polls the stub into the next test. */
    static void close() {
        for (org.robolectric.android.controller.ActivityController<?> controller : LAUNCHED) {
            // A controller whose activity a test already ended may throw on a second pause or
            // stop. That is ignored so the remaining controllers are still closed.
            try { controller.pause().stop().destroy(); } catch (RuntimeException alreadyEnded) { }
        }
        LAUNCHED.clear();
        // Only a service from the current Application is destroyed; one from another is just
        // dropped.
        if (music != null && music.get().getApplication() == org.robolectric.RuntimeEnvironment.getApplication())
            music.destroy();
        music = null;
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.web).getWebViewClient();
    }

    /** The WebView loads a page: started, committed, finished. */
    static void open(MainActivity activity, String url) {
        WebView web = activity.web;
        web.loadUrl(url);
        WebViewClient client = client(activity);
        // The three callbacks arrive in the WebView's order. The looper is then idled so work the
        // activity posted during them runs before the test continues.
        client.onPageStarted(web, url, null);
        client.onPageCommitVisible(web, url);
        client.onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, String method,
            Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            // isRedirect is always false, so every built request stands for a direct navigation or
            // fetch.
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    static WebResourceRequest tap(String url) {
        // A tap is a main-frame GET with a user gesture and empty headers, the shape
        // shouldOverrideUrlLoading receives for a clicked link.
        return request(url, true, true, "GET", new HashMap<>());
    }

    /** Writes one of the stub server's input files. */
    static void stub(String name, String content) throws Exception {
        stub(name, content.getBytes(StandardCharsets.UTF_8));
    }

    static void stub(String name, byte[] content) throws Exception {
        // The base directory comes from the stub.data system property. Missing parents are
        // created, and an existing file is overwritten.
        Path file = Path.of(System.getProperty("stub.data"), name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** A site session that the stub knows, as the WebView's cookie store holds it. */
    static void signIn() throws Exception {
        // The stub's accounts file names both a web session and a music session. The same values
        // are then set as cookies, so requests that use the cookie store carry them.
        stub("accounts.json", "{\"sessions\":{\"test-session-1\":{\"id\":7,\"name\":\"김루미\"}},"
            + "\"musicSessions\":[\"music-session-0123456789abcdef0123456789abcdef\"]}");
        CookieManager.getInstance().setCookie("https://www.lumina.example/", SESSION);
        CookieManager.getInstance().setCookie("https://music.lumina.example/",
            "__Host-selrora_music_session=music-session-0123456789abcdef0123456789abcdef");
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each of up to 1500 rounds advances the looper 50 ms and sleeps 10 ms of real time,
        // giving background threads at least 15 s in total before the AssertionError.
        for (int i = 0; i < 1500; i++) {
            if (condition.getAsBoolean()) return;
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The page answers the app's browser-bar poll with this snapshot of its controller. */
    static void snapshot(MainActivity activity, String json) throws InterruptedException {
        // Waits until the last evaluated script is the poll, then passes json to that evaluation's
        // callback as the page's return value. If another script was evaluated after the poll, the
        // wait goes on.
        await(() -> BrowserNavigation.snapshotScript().equals(shadowOf(activity.web).getLastEvaluatedJavascript()));
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    /** The shown view labelled text, by its text or content description, an exact label first. */
    static android.view.View view(android.view.View root, String text) {
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text,
            android.view.View.FIND_VIEWS_WITH_TEXT | android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        android.view.View partial = null;
        for (android.view.View view : found) {
            // findViewsWithText also returns views whose label merely contains the text, ignoring
            // case. Hidden views are skipped, an exact label returns at once, and otherwise the
            // first shown partial match is kept.
            if (!view.isShown()) continue;
            CharSequence label = view instanceof android.widget.TextView ? ((android.widget.TextView) view).getText()
                : view.getContentDescription();
            if (label != null && text.contentEquals(label)) return view;
            if (partial == null) partial = view;
        }
        // With no shown match at all, the AssertionError carries the searched text.
        if (partial == null) throw new AssertionError(text);
        return partial;
    }

    /** Whether the stub now refuses the token, as it does once the app revoked it. */
    static boolean revoked(String token) {
        // Only an AuthFailure counts as revoked. A success or any other exception, a network error
        // for example, returns false.
        try {
            SelroraNotifications.request(SelroraNotifications.SIGNAL_FEED, token, null, "GET", null);
            return false;
        } catch (SelroraNotifications.AuthFailure refused) {
            return true;
        } catch (Exception other) {
            return false;
        }
    }

    /** The parameters Android hands a JobService, made as the host would. */
    static android.app.job.JobParameters job(android.app.job.JobInfo job) throws Exception {
        // Reflects on a 13-argument JobParameters constructor, which has to exist in the Android
        // level Robolectric runs. Only the job id and the two extras bundles come from the
        // JobInfo; the rest is null, zero or false.
        return android.app.job.JobParameters.class.getConstructor(android.os.IBinder.class, String.class, int.class,
                android.os.PersistableBundle.class, android.os.Bundle.class, android.content.ClipData.class, int.class,
                boolean.class, boolean.class, boolean.class, Uri[].class, String[].class, android.net.Network.class)
            .newInstance(null, null, job.getId(), job.getExtras(), job.getTransientExtras(), null, 0,
                false, false, false, null, null, null);
    }

    /** Every text a view tree shows, list rows included. */
    static String texts(android.view.View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof android.widget.TextView) out.append(((android.widget.TextView) view).getText()).append('\n');
        // An AdapterView's rows are built through its adapter's getView, one per item, rather than
        // read from its children. Other view groups are walked child by child.
        if (view instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) view).getAdapter() != null) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++)
                out.append(texts(adapter.getView(i, null, (android.view.ViewGroup) view)));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                out.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private Site() {}
}
