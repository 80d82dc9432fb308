/*
 * Drives the activity's shell behaviour under Robolectric: the first load and retry after an
 * error, which links stay in the WebView and which leave or are refused, popup windows, zoom that
 * survives a restart, the background connection service, and sign-out clearing notification state.
 * Each test starts the activity through Site and feeds it WebViewClient callbacks by hand, as the
 * WebView would. It then checks what the shadows recorded: loaded URLs, evaluated scripts, started
 * and stopped services, and preferences. The @After hook lets Site end everything that was
 * launched.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.widget.Button;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @After public void close() {
        Site.close();
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included, or null
     * when the tree has none. The zoom test uses it to reach the dialog's slider.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void startLoadsTheSiteAndAFailedLoadOffersRetry() {
        MainActivity activity = Site.launch();
        assertEquals("https://www.lumina.example/", shadowOf(activity.web).getLastLoadedUrl());
        assertTrue(NavigationPolicy.selroraPage(activity.web.getUrl()) && NavigationPolicy.home(activity.web.getUrl()));
        activity.web.loadUrl("https://www.lumina.example/notes/");
        // onPageStarted is sent before the error so the activity has a started URL for the failing
        // request. The error object only has to supply a code and a description.
        Site.client(activity).onPageStarted(activity.web, "https://www.lumina.example/notes/", null);
        Site.client(activity).onReceivedError(activity.web, Site.tap("https://www.lumina.example/notes/"),
            new WebResourceError() {
                @Override public int getErrorCode() { return -2; }
                @Override public CharSequence getDescription() { return "offline"; }
            });
        Button retry = (Button) Site.view(activity.getWindow().getDecorView(), "다시 시도");
        // The retry button's parent container is the part whose visibility is expected to change
        // to VISIBLE.
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
        // The WebView is moved to the home page before the click, so the assertion shows that
        // retry reloads the page that failed, not the current one.
        activity.web.loadUrl("https://www.lumina.example/");
        retry.performClick();
        assertEquals("https://www.lumina.example/notes/", shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void linksStayInsideLeaveWithAGestureAndApksNeverLoad() throws Exception {
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/");
        // Another subdomain of the site stays in the WebView (false means not overridden). A
        // foreign site is overridden and handed out as an ACTION_VIEW intent carrying the same
        // URL.
        assertFalse(Site.client(activity).shouldOverrideUrlLoading(activity.web, Site.tap("https://ai.lumina.example/chat")));
        assertTrue(Site.client(activity).shouldOverrideUrlLoading(activity.web, Site.tap("https://example.org/page")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());
        // An APK link on the site is overridden as well, and NavigationPolicy.internal rejects it,
        // so it is never loaded in the WebView.
        assertTrue(Site.client(activity).shouldOverrideUrlLoading(activity.web,
            Site.tap("https://www.lumina.example/app/updates/app.apk")));
        assertFalse(NavigationPolicy.internal("https://www.lumina.example/app/updates/app.apk"));

        // The snapshot's URL reappears as the last argument of the open-window command expected
        // below.
        Site.snapshot(activity, "{\"contextId\":null,\"url\":\"https://www.lumina.example/\",\"confirmed\":true,\"service\":false}");
        // onCreateWindow gets a Message carrying a WebViewTransport, as the WebView passes it.
        // Returning true means the app accepts the window, so the transport then holds the app's
        // popup WebView.
        android.webkit.WebView.WebViewTransport transport = activity.web.new WebViewTransport();
        android.os.Message created = android.os.Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(activity.web).getWebChromeClient().onCreateWindow(activity.web, false, true, created));
        android.webkit.WebView popup = transport.getWebView();
        // A link followed inside the popup is not loaded there. Instead, the main WebView is
        // expected to evaluate an open-window command with that URL and the snapshot's page URL.
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Site.tap("https://www.lumina.example/notes/winter"));
        assertEquals(BrowserNavigation.commandScript("open-window", "https://www.lumina.example/notes/winter", null,
            "https://www.lumina.example/"), shadowOf(activity.web).getLastEvaluatedJavascript());
    }

    @Test public void zoomScalesThePageAndIsRestoredOnTheNextStart() {
        MainActivity activity = Site.launch();
        // The bar's zoom button opens the dialog; its slider steps through ZoomViewport.LEVELS.
        Site.view(activity.getWindow().getDecorView(), "화면 배율 조절").performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        SeekBar slider = (SeekBar) find(dialog.getWindow().getDecorView(), SeekBar.class);
        // binarySearch relies on LEVELS being sorted ascending and gives the slider index of 125.
        // A missing value would give a negative index.
        int index = java.util.Arrays.binarySearch(ZoomViewport.LEVELS, 125);
        // fromUser is true, as for a drag. The scale is checked only after the looper has run
        // whatever the listener posted.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, index, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1.25f, activity.web.getScaleX(), 0.001f);
        // A fresh launch is expected to reapply 1.25 on its own. The check comes after the decor
        // view is measured at an exact 1080 by 1920.
        MainActivity next = Site.launch();
        next.getWindow().getDecorView().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        assertEquals(1.25f, next.web.getScaleX(), 0.001f);
    }

    @Test public void anAiPageKeepsItsConnectionInTheBackground() {
        // The intent has no launcher category. Pausing with an AI page open is expected to start
        // the background service, and resuming to stop it.
        ActivityController<MainActivity> controller = Site.controller(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        Site.open(activity, "https://ai.lumina.example/chat");
        controller.pause();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // Other services may be started as well, so the queue is drained until
        // BackgroundConnectionService turns up.
        while (service != null && !BackgroundConnectionService.class.getName().equals(service.getComponent().getClassName()))
            service = shadowOf(activity.getApplication()).getNextStartedService();
        // One start command is sent, and the running service's foreground notification id must
        // equal BackgroundConnectionService.ID.
        BackgroundConnectionService running = Robolectric.buildService(BackgroundConnectionService.class, service)
            .create().startCommand(0, 1).get();
        assertEquals(BackgroundConnectionService.ID, shadowOf(running).getLastForegroundNotificationId());
        controller.resume();
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        // The stop queue is drained the same way. If no matching stop was recorded, stopped ends
        // as null and the assertion line throws.
        while (stopped != null && !BackgroundConnectionService.class.getName().equals(stopped.getComponent().getClassName()))
            stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(BackgroundConnectionService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test public void theSitesLogoutDisconnectsNotificationsAndTargets() {
        MainActivity activity = Site.launch();
        // A token, the enabled flag and a pending target are written straight into the
        // notification preferences, so there is state for sign-out to clear.
        SelroraNotifications.prefs(activity).edit().putString("token", "ran_" + "a".repeat(43))
            .putBoolean("enabled", true).putString("pendingTarget", "/account/notifications/").commit();
        Site.open(activity, "https://www.lumina.example/account/");
        Map<String, String> headers = new HashMap<>();
        headers.put("Origin", "https://www.lumina.example");
        // Only intercepting a same-origin POST to the logout endpoint happens here, with no page
        // load. That alone is expected to disconnect notifications and remove the pending target.
        Site.client(activity).shouldInterceptRequest(activity.web,
            Site.request("https://www.lumina.example/api/auth/logout/", false, false, "POST", headers));
        assertFalse(SelroraNotifications.connected(activity));
        assertFalse(SelroraNotifications.prefs(activity).contains("pendingTarget"));
    }
}
