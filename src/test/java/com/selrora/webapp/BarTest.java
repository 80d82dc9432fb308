/*
 * Drives the main activity's bottom browser bar and system back under Robolectric and checks what
 * each control does. With a service-frame snapshot loaded, the bar's buttons and address field
 * become navigation command scripts for that frame, and an address on another site leaves the app.
 * Back either walks to the home page or asks to exit. The keyboard button flips a stored
 * preference and the page state, and the diagnostics dialog stores, publishes, clears and copies a
 * camera calibration.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BarTest {
    /**
     * Snapshot of a confirmed service frame with context id ai-1 that can go both back and
     * forward; once it is fed in, the bar's commands carry that context id and the top page's URL.
     */
    private static final String AI = "{\"contextId\":\"ai-1\",\"url\":\"https://ai.lumina.example/chat\","
        + "\"confirmed\":true,\"service\":true,\"canGoBack\":true,\"canGoForward\":true}";

    @After public void close() {
        Site.close();
    }

    /**
     * The most recent script the shadowed WebView was asked to evaluate; each assertion reads it
     * straight after one click, so only that click's command is compared.
     */
    private static String lastScript(MainActivity activity) {
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    @Test public void theBarDrivesTheServiceFramesController() throws Exception {
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/");
        Site.snapshot(activity, AI);
        View window = activity.getWindow().getDecorView();
        String page = "https://www.lumina.example/";
        Site.view(window, "뒤로").performClick();
        assertEquals(BrowserNavigation.commandScript("back", null, "ai-1", page), lastScript(activity));
        Site.view(window, "앞으로").performClick();
        assertEquals(BrowserNavigation.commandScript("forward", null, "ai-1", page), lastScript(activity));
        Site.view(window, "Notely 홈").performClick();
        assertEquals(BrowserNavigation.commandScript("home", null, "ai-1", page), lastScript(activity));
        // Reload may reach either WebView.reload or a script naming reload, so the count taken
        // before the click lets the check accept either path.
        int reloads = shadowOf(activity.web).getReloadInvocations();
        Site.view(window, "새로고침").performClick();
        assertTrue(shadowOf(activity.web).getReloadInvocations() > reloads || lastScript(activity).contains("reload"));

        // The address button is labelled with the frame's URL minus its scheme, and the test
        // clicks it before every submit.
        Site.view(window, "ai.lumina.example/chat").performClick();
        activity.findViewById(android.R.id.content);
        BottomBrowserBarProbe.submit(activity, "invest.lumina.example/");
        assertEquals(BrowserNavigation.commandScript("url", "https://invest.lumina.example/", "ai-1", page), lastScript(activity));
        Site.view(window, "ai.lumina.example/chat").performClick();
        // An upper-case scheme comes out as lower-case https in the command.
        BottomBrowserBarProbe.submit(activity, "HTTPS://www.lumina.example/calendar/");
        assertEquals(BrowserNavigation.commandScript("url", "https://www.lumina.example/calendar/", "ai-1", page), lastScript(activity));
        Site.view(window, "ai.lumina.example/chat").performClick();
        // An address on another site is not sent to the frame; an activity is started with the
        // address as its data instead.
        BottomBrowserBarProbe.submit(activity, "https://example.org/news");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/news", browser.getDataString());
    }

    @Test public void systemBackLeavesThroughTheExitDialogOnlyFromHome() throws Exception {
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/notes/");
        // Back on a page below the root navigates the top document from the current page to the
        // site root rather than offering to exit.
        activity.onBackPressed();
        assertEquals(BrowserNavigation.navigateTopDocumentScript("https://www.lumina.example/notes/",
            "https://www.lumina.example/"), lastScript(activity));
        Site.open(activity, "https://www.lumina.example/");
        // Only on the root page does back open the exit dialog; its positive button finishes the
        // activity once the main looper has run.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test public void theKeyboardButtonLocksTheScreenKeyboardInPages() throws Exception {
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/notes/");
        // The button starts under the allowed label; clicking it stores false under
        // screen-keyboard in the display preferences and sends state.set(true). The second lookup
        // needs the other label, so the description follows the state.
        Site.view(activity.getWindow().getDecorView(), "화면 키보드 허용됨").performClick();
        assertFalse(activity.getSharedPreferences("display", 0).getBoolean("screen-keyboard", true));
        assertTrue(lastScript(activity).contains("state.set(true)"));
        Site.view(activity.getWindow().getDecorView(), "화면 키보드 숨김").performClick();
        assertTrue(lastScript(activity).contains("state.set(false)"));
    }

    @Test public void theCameraIsCalibratedPublishedClearedAndDiagnosed() throws Exception {
        MainActivity activity = Site.launch();
        Site.open(activity, "https://www.lumina.example/");
        View window = activity.getWindow().getDecorView();
        Site.view(window, "진단 설정").performClick();
        Site.view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "카메라 위치 보정").performClick();
        ShadowLooper.idleMainLooper();
        Site.view(window, "저장").performClick();
        // Calibration is stored per size of the WebView's grandparent, so has() is asked with that
        // view's width and height.
        View root = (View) activity.web.getParent().getParent();
        assertTrue(ManualCutoutCalibration.has(activity.getSharedPreferences("display", 0), root.getWidth(), root.getHeight()));
        ShadowLooper.idleMainLooper();
        // After the looper runs, one injected script carries a rects array whose first entry has a
        // left field, showing that the saved calibration reached the page.
        assertTrue(WebViewGlue.scripts(activity.web).stream().anyMatch(script -> script.contains("\"rects\":[{\"left\"")));

        Site.view(window, "진단 설정").performClick();
        Site.view(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "현재 화면의 보정값 지우기").performClick();
        // Clearing drops the entry for the current size, so has() turns false for the same width
        // and height.
        assertFalse(ManualCutoutCalibration.has(activity.getSharedPreferences("display", 0), root.getWidth(), root.getHeight()));

        // Checking the debug box and confirming with the positive button brings up a copy button;
        // the clip it copies must hold some text.
        Site.view(window, "진단 설정").performClick();
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) Site.view(settings.getWindow().getDecorView(), "카메라 위치 디버그 표시")).setChecked(true);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Site.view(window, "복사").performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().length() > 0);
    }
}
