/*
 * Checks how input and health checks reach a service frame embedded in the site shell. Each test
 * builds the shell through shellWith: it launches the activity, loads the shell page, posts a
 * service-context message on the native message channel, and then answers the browser-bar poll
 * with a snapshot naming the same context. The tests then send key events, rotation messages or
 * elapsed time, and read back the JavaScript the activity evaluated in the WebView.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ServiceFramesTest {
    private static final String SHELL = "https://www.lumina.example/";

    /**
     * Site.close ends every activity and the music service a test started, so no activity from
     * this test keeps polling into the next one.
     */
    @After public void close() {
        Site.close();
    }

    private static MainActivity shellWith(String kind, String context, String frameUrl) throws Throwable {
        MainActivity activity = Site.launch();
        Site.open(activity, SHELL);
        // The message and the snapshot name the same contextId. The snapshot comes second because
        // Site.snapshot waits until the activity has evaluated its own poll script.
        WebViewGlue.post(activity.web, ServiceNativeMessage.NAME, "https://www.lumina.example", true,
            "{\"type\":\"service-context\",\"contextId\":\"" + context + "\",\"kind\":\"" + kind
                + "\",\"focused\":true,\"confirmed\":true}");
        Site.snapshot(activity, "{\"contextId\":\"" + context + "\",\"url\":\"" + frameUrl
            + "\",\"confirmed\":true,\"service\":true}");
        return activity;
    }

    @Test public void hardwareKeysAndRotationGoToTheVncFrame() throws Throwable {
        MainActivity activity = shellWith("vnc", "vnc-1", "https://vnc.lumina.example/");
        // The WebView is focused before the key goes through the activity's dispatch. A nativeKey
        // call for vnc-1 is then expected among the evaluated scripts.
        activity.web.requestFocus();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(WebViewGlue.scripts(activity.web).stream().anyMatch(script -> script.contains("nativeKey(\"vnc-1\"")));
        // A vnc-rotate message for the same context is expected to switch the requested
        // orientation to sensor landscape.
        WebViewGlue.post(activity.web, ServiceNativeMessage.NAME, "https://www.lumina.example", true,
            "{\"type\":\"vnc-rotate\",\"contextId\":\"vnc-1\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test public void anUnansweredCodeWorkbenchOffersToReconnect() throws Throwable {
        MainActivity activity = shellWith("code", "code-1", "https://code.lumina.example/");
        // Advancing the main looper by 16 seconds lets the app's timers fire. The test expects a
        // codeProbe script for code-1 and, since nothing answers it, a visible reconnect button.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertTrue(WebViewGlue.scripts(activity.web).stream().anyMatch(script -> script.contains("codeProbe(\"code-1\"")));
        ArrayList<View> found = new ArrayList<>();
        // Only exact visible text is searched here, and get(0) throws when nothing matched, which
        // fails the test.
        activity.getWindow().getDecorView().findViewsWithText(found, "다시 연결", View.FIND_VIEWS_WITH_TEXT);
        Button reconnect = (Button) found.get(0);
        assertTrue(reconnect.isShown());
        reconnect.performClick();
        // Reconnect asks for confirmation first. Only after the positive button and a looper idle
        // is the last evaluated script expected to equal reloadCode for the shell and the context.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ServiceFrameScripts.reloadCode(SHELL, "code-1"), shadowOf(activity.web).getLastEvaluatedJavascript());
    }
}
