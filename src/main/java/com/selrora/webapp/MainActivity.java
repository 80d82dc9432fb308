/*
 * Hosts one WebView and connects the site's pages to native features: shares and note deep links,
 * file pickers, notification and widget targets, a bottom browser bar, helpers for remote-desktop
 * and code-editor service frames, display-cutout publishing, and camera calibration and debug
 * overlays. receiveIntent parses incoming intents and parks them in fields or notification
 * preferences. The deliver runnable and the WebView page callbacks later push that state into the
 * page with evaluateJavascript, once the page is on the right document and fully loaded. Two
 * main-looper handlers poll: deliver every 2 s and browserPoll every 750 ms; onPause stops both
 * and onResume restarts them. Generation counters let late JavaScript callbacks drop results that
 * belong to an older document or picker request. File work runs on the io executor and network
 * work on notificationIo, and both post results back with runOnUiThread.
 */
package com.selrora.webapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields are touched only on the main thread. The volatile page flags and note id are also
 * read from shouldInterceptRequest, which the WebView calls on a background thread.
 */
public class MainActivity extends Activity {
    /**
     * Frame kinds compared against currentServiceFrameKind, which the page reports through
     * "service-context" native messages.
     */
    private static final String VNC_PAGE_KIND = "vnc";
    private static final String CODE_PAGE_KIND = "code";
    /**
     * Created in onCreate as a NotesWebView and destroyed in onDestroy. Package-private, unlike
     * the other views.
     */
    WebView web;
    private FrameLayout root;
    /**
     * Layout params of the zoom viewport. bottomMargin is kept equal to the visible browser bar
     * height so the bar never covers page content.
     */
    private FrameLayout.LayoutParams webAreaParams;
    /**
     * Holds at most one pending WebView file-chooser callback. Every exit path answers it once,
     * with null on cancel, and then clears the field.
     */
    private ValueCallback<Uri[]> fileCallback;
    private View fullscreenCustomView;
    /**
     * Kept separate from io so notification network calls such as connect and revoke never wait
     * behind share or picker file copies.
     */
    private final ExecutorService notificationIo = Executors.newSingleThreadExecutor();
    private WebChromeClient.CustomViewCallback fullscreenCustomViewCallback;
    /**
     * True while a WebView custom (fullscreen) view is attached to root; the browser bar is hidden
     * for that time.
     */
    private boolean fullscreenContent;
    private PopupNavigation popupNavigation;
    private BottomBrowserBar browserBar;
    private LinearLayout errorPanel;
    private LinearLayout codeRecoveryBar;
    private TextView codeRecoveryStatus;
    private CodeResumeMonitor codeResumeMonitor;
    private String codeRecoveryContext;
    private boolean codeRecoveryDismissed;
    private RemoteFrameKeys remoteFrameKeys;
    private ZoomViewport viewport;
    private CameraDebugOverlay cameraDebugOverlay;
    private CameraCalibrationOverlay cameraCalibrationOverlay;
    private SharedPreferences displayPreferences;
    private HardwareKeyboard hardwareKeyboard;
    private SelroraMusicBridge musicBridge;
    /**
     * -1 means no picker result is expected. onActivityResult ignores any request code other than
     * the current value, so a late result from an older picker is dropped.
     */
    private int activePickerRequest = -1;
    /**
     * Starts at 10 so the first picker gets code 10. After that codes cycle from 100 upward and
     * wrap back to 100 past 65000.
     */
    private int nextPickerRequest = 10;
    /**
     * Remembers the last cutout payload sent per document, so identical geometry is not re-sent on
     * every layout pass.
     */
    private final DisplayCutoutPublication cutoutPublication = new DisplayCutoutPublication();
    /**
     * pendingSharePage survives recreation through the saved-instance Bundle. The other flags live
     * only in memory.
     */
    private boolean pickerForInbox, pendingSharePage, pendingMusicOpen, resumed, openingNotification;
    private boolean pickerForWebView, activeWebFileChooserMultiple;
    /**
     * pickerGeneration is bumped by cancelFilePicker and onDestroy to invalidate pending picker
     * callbacks. nextNotificationEnrollment is an elapsedRealtime value; automatic enrollment is
     * skipped until the clock passes it.
     */
    private long pickerGeneration, nextNotificationEnrollment;
    private String pickerNoteId, pickerInboxId;
    private IncomingShares incoming;
    private InboxPickerFiles inboxPicker;
    private AttachmentDownload downloads;
    /**
     * Single thread, so share captures, acknowledgements and inbox-file work run one at a time in
     * submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UpdateController updates;
    /**
     * connectingNotifications stops overlapping connect attempts. connectAfterPermission asks
     * onResume to retry a connect that was started after a permission grant.
     */
    private boolean connectingNotifications, connectAfterPermission, notificationPermissionRequested;
    private boolean automaticNotificationPermission, checkingNotificationAccount;
    private ForegroundNotificationPolling notificationPolling;
    /**
     * Volatile because shouldInterceptRequest reads them off the main thread, while onPageStarted
     * and doUpdateVisitedHistory write them on it.
     */
    private volatile boolean appPage, selroraPage;
    /**
     * activityWindowFocused starts true so remote key forwarding works before the first focus
     * callback.
     */
    private boolean imeVisible, activityWindowFocused = true;
    /**
     * Fragment of the app page URL. It is used as the target note for keyboard-inserted images and
     * for private picker files.
     */
    private volatile String currentNoteId;
    /**
     * The link URL of the last tap on a native-action link, or "keyboard" after Enter or D-pad
     * centre. legacyNativeAction accepts it only within one second.
     */
    private String lastNativeGestureUrl;
    private long lastNativeGestureAt;
    /**
     * Result of ServiceNativeMessage.install. When false, the code probe and code reload are never
     * attempted.
     */
    private boolean serviceNativeChannelSupported;
    /**
     * Context id and kind of the service frame as last reported by the page. onPageStarted clears
     * them so they never outlive the document.
     */
    private String currentServiceFrameKind;
    private String currentServiceFrameContextId;
    private boolean serviceFrameFocused, serviceFrameConfirmed;
    /**
     * While true, the activity's requested orientation was changed by a "vnc-rotate" message.
     * preVncRequestedOrientation holds the value to put back.
     */
    private boolean vncOrientationOverride;
    private String vncOrientationContext;
    private int preVncRequestedOrientation;
    /**
     * Each pass pushes pending shares, targets and notification state into the page and then
     * re-posts itself after 2000 ms. The opening guard returns before re-posting, so the loop
     * stops while paused until onResume posts it again.
     */
    private final Runnable deliver = new Runnable() {
        @Override public void run() {
            if (!resumed || web == null) return;
            deliverSharePage();
            deliverNotificationTarget(); deliverOngoingTarget(); publishNotificationState();
            ensureNotificationConnection();
            deliverInboxFiles();
            // pending() runs on io. The page is then asked, item by item, whether it already
            // handled each share before the item is sent again.
            if (appPage) io.execute(() -> {
                final List<JSONObject> pending = incoming.pending();
                runOnUiThread(() -> {
                    if (!resumed || !appPage) return;
                    for (JSONObject item : pending) {
                        final String id = item.optString("id");
                        web.evaluateJavascript("location.pathname === '/notepad/app/' && window.SelroraNotepad ? window.SelroraNotepad.status(" +
                            JSONObject.quote(id) + ") : 'unavailable'", status -> {
                                // evaluateJavascript returns JSON, so a string status arrives with
                                // its quotes. "saved" or "discarded" acknowledges the item on io.
                                // "unknown" sends the item again. Any other reply leaves it for
                                // the next 2 s pass. U+2028 and U+2029 are escaped before the JSON
                                // is embedded because JavaScript can treat them as line
                                // terminators.
                                if ("\"saved\"".equals(status) || "\"discarded\"".equals(status))
                                    io.execute(() -> incoming.acknowledge(id));
                                else if ("\"unknown\"".equals(status) && appPage)
                                    web.evaluateJavascript(
                                        "if(location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && window.SelroraNotepad) window.SelroraNotepad.receive(" +
                                        item.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")", null);
                            });
                    }
                });
            });
            // Re-posting only at the end means the next pass is scheduled even when the page is
            // not the app page.
            handler.postDelayed(this, 2000);
        }
    };
    /**
     * True on the app page when the tab query is absent or "notes". Keyboard image insertion and
     * private file picking depend on it.
     */
    private volatile boolean noteInputPage;
    /**
     * Target of the error panel's retry button. onPageStarted sets it to each started internal
     * URL, except pages whose URL contains "/auth/", which retry to the home page instead.
     */
    private String retryUrl = "https://www.lumina.example/";
    /**
     * Set when the current top document commits and reset by onPageStarted. Once set, later
     * main-frame error callbacks no longer show the error panel.
     */
    private boolean mainFrameNavigationCommitted;
    /**
     * Ensures that only one snapshot script is in flight at a time.
     */
    private boolean checkingBrowser;
    /**
     * Carries only browserPoll, so pausing and rescheduling the poll never depends on the other
     * runnables on handler.
     */
    private final Handler browserHandler = new Handler(Looper.getMainLooper());
    private final WindowFrameDiagnostics.ImeFrameHistory imeFrameHistory =
            new WindowFrameDiagnostics.ImeFrameHistory();
    /**
     * browserSnapshot is the page's last reported navigation state, or null until a poll answers.
     * browserGeneration increases on each page start, history update and destroy; async callbacks
     * capture it and drop their result when it has moved on.
     */
    private BrowserNavigation.Snapshot browserSnapshot;
    private long browserGeneration;
    /**
     * Set by markMainFrameLoadFailed. Home navigation and navigateTopDocument then load URLs
     * directly, because a failed document cannot run page scripts.
     */
    private boolean mainFrameLoadFailed;
    private String mainFrameFailedUrl;
    /**
     * Cleared in onPause and set by scheduleBrowserPoll, so a poll already posted does nothing
     * after a pause.
     */
    private boolean browserResumed;
    /**
     * Snapshot of context id, top URL and generation taken when address editing begins.
     * navigateAddressFromBar refuses the submission if any of them changed.
     */
    private String editContextId;
    private String editTopUrl;
    private long editGeneration;
    private boolean cameraDebugEnabled;
    /**
     * Refreshes the camera debug overlay every 700 ms while resumed and enabled. It stops without
     * re-posting once either condition fails.
     */
    private final Runnable cameraDebugRefresh = new Runnable() {
        @Override public void run() {
            if (!resumed || !cameraDebugEnabled || cameraDebugOverlay == null) return;
            refreshCameraDebugOverlay();
            handler.postDelayed(this, 700);
        }
    };
    /**
     * Every 500 ms, checks that the calibration overlay still matches the window size, because
     * saved calibrations are keyed by width and height. A size change closes the overlay with a
     * toast instead of saving a rectangle for the wrong size.
     */
    private final Runnable cameraCalibrationMonitor = new Runnable() {
        @Override public void run() {
            if (cameraCalibrationOverlay == null || root == null) return;
            if (!cameraCalibrationOverlay.matchesWindow(root.getWidth(), root.getHeight())) {
                closeCameraCalibration("화면 크기가 바뀌어 보정을 취소했습니다. 현재 화면에서 다시 시작하세요.");
                return;
            }
            cameraCalibrationOverlay.updateBarPosition();
            handler.postDelayed(this, 500);
        }
    };
    /**
     * Runs only on non-authentication site pages. The snapshot result is dropped if the generation
     * or top URL changed while the script ran. The poll re-posts every 750 ms either way, so it
     * resumes checking as soon as a site page loads.
     */
    private final Runnable browserPoll = new Runnable() {
        @Override public void run() {
            if (!resumed || !browserResumed || web == null) return;
            final String pageUrl = web.getUrl();
            if (NavigationPolicy.selroraPage(pageUrl) && !NavigationPolicy.authentication(pageUrl) && !checkingBrowser) {
                checkingBrowser = true;
                final long generation = browserGeneration;
                web.evaluateJavascript(BrowserNavigation.snapshotScript(), result -> {
                    // Cleared before the staleness checks, so a stale answer still frees the next
                    // poll to run a new script.
                    checkingBrowser = false;
                    if (!resumed || !browserResumed || generation != browserGeneration
                            || web == null || !pageUrl.equals(web.getUrl())) return;
                    // A fresh snapshot can unlock widget and music targets that wait for a
                    // confirmed snapshot, so both are retried right after the bar and service
                    // state update.
                    browserSnapshot = BrowserNavigation.parseSnapshot(result);
                    refreshBrowserBar();
                    refreshServiceExperience();
                    deliverWidgetTarget();
                    deliverMusicOpen();
                });
            }
            browserHandler.postDelayed(this, 750);
        }
    };

    /**
     * Exact match on the https scheme, the site's main host, no explicit port, no user info and
     * the notepad app path. Query and fragment are ignored, so "?tab=notes#id" still matches.
     * Writing ":443" does not match, because getPort then returns 443 rather than -1.
     */
    static boolean isAppPage(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "www.lumina.example".equals(uri.getHost()) &&
            uri.getPort() == -1 && uri.getUserInfo() == null && "/notepad/app/".equals(uri.getPath());
    }

    /**
     * Parses with NavigationPolicy.parse, then compares the host without case and accepts an
     * absent port or 443. Authentication URLs never match.
     */
    static boolean isT3Origin(String value) {
        URI parsed = NavigationPolicy.parse(value);
        return parsed != null
            && "ai.lumina.example".equalsIgnoreCase(parsed.getHost())
            && (parsed.getPort() == -1 || parsed.getPort() == 443)
            && !NavigationPolicy.authentication(value);
    }

    /**
     * True when the top page is that origin itself, or when a non-authentication site page reports
     * a confirmed service snapshot whose URL is on that origin. onPause uses it to decide whether
     * to begin a background connection lease.
     */
    static boolean isActiveT3Connection(String pageUrl, BrowserNavigation.Snapshot snapshot) {
        return isT3Origin(pageUrl) || (NavigationPolicy.selroraPage(pageUrl)
            && !NavigationPolicy.authentication(pageUrl)
            && snapshot != null
            && snapshot.confirmed
            && snapshot.service
            && isT3Origin(snapshot.url));
    }

    /**
     * Never reloads an app page that is already open and never interrupts a sign-in page. In both
     * of those cases the call does nothing.
     */
    private void enterAppPage(String url) {
        if (web != null && !isAppPage(web.getUrl()) && !NavigationPolicy.authentication(web.getUrl())) web.loadUrl(url);
    }

    /**
     * The flag is cleared only once the top URL is the app page. Until then each call, including
     * the 2 s deliver pass, tries to enter the app page again.
     */
    private void deliverSharePage() {
        if (!pendingSharePage || web == null) return;
        if (isAppPage(web.getUrl())) { pendingSharePage = false; return; }
        enterAppPage("https://www.lumina.example/notepad/app/?tab=notes");
    }

    private void capture(final Intent intent, final String noteId, final Runnable after) {
        capture(intent, noteId, after, null);
    }

    /**
     * Runs on io. A non-null result from capture or captureDeepLink means the share was stored;
     * the app page is then opened if needed and deliver runs at once, with any queued pass removed
     * first so it does not run twice. after runs in finally on the io thread, whether or not the
     * capture succeeded.
     */
    private void capture(final Intent intent, final String noteId, final Runnable after,
            final NoteDeepLinks.Delivery delivery) {
        io.execute(() -> {
            try {
                if (delivery == null ? incoming.capture(intent, noteId) != null
                        : incoming.captureDeepLink(delivery) != null) {
                    // Skips the UI follow-up when the activity is going away, because the capture
                    // may finish after onDestroy.
                    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) {
                        if (!isAppPage(web.getUrl())) { pendingSharePage = true; deliverSharePage(); }
                        handler.removeCallbacks(deliver); handler.post(deliver);
                    } });
                }
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                    "공유 파일을 읽지 못했어요. 파일당 10 MB·총 50 MB 한도와 파일 접근 권한을 확인해 주세요.",
                    Toast.LENGTH_LONG).show());
            } finally { if (after != null) after.run(); }
        });
    }

    /**
     * Replacing the stored intent with a plain MAIN intent keeps a later getIntent from replaying
     * this share or target. Intents relaunched from recents are ignored for the same reason. The
     * checks run in priority order: music open, ongoing target, widget target, bare widget action,
     * notification target, share, note deep link.
     */
    private void receiveIntent(final Intent requested) {
        setIntent(new Intent(Intent.ACTION_MAIN));
        if (requested == null || (requested.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            return;
        boolean nativeMusicOpen = "com.selrora.app.music.OPEN".equals(
            requested.getAction());
        // Any newer intent that is not a music open cancels a music open still waiting for the
        // page.
        if (!nativeMusicOpen) pendingMusicOpen = false;
        if (nativeMusicOpen) {
            clearPendingWidgetTarget();
            pendingMusicOpen = true;
            deliverMusicOpen();
            return;
        }
        // Every intent except the widget action drops an older widget target, so a stale widget
        // tap cannot fire after a newer request.
        if (!"com.selrora.app.action.INVEST_WIDGET_OPEN".equals(requested.getAction())) clearPendingWidgetTarget();
        String ongoingTarget = OngoingNotificationTargets.from(requested);
        if (ongoingTarget != null) {
            // commit() rather than apply() makes the write synchronous, so deliverOngoingTarget
            // reads the new value straight away. Removing pendingTarget ensures only the newest
            // target wins.
            SelroraNotifications.prefs(this).edit().putString("pendingOngoingTarget", ongoingTarget)
                .remove("pendingTarget").commit();
            deliverOngoingTarget();
            return;
        }
        String widgetTarget = InvestWidgetTargets.from(requested);
        if (widgetTarget != null) {
            // The timestamp lets deliverWidgetTarget drop the target after 30 s. The other pending
            // targets are removed so this one is the only pending target.
            SelroraNotifications.prefs(this).edit().putString("pendingWidgetTarget", widgetTarget)
                .putLong("pendingWidgetAt", System.currentTimeMillis())
                .remove("pendingWidgetAwaitHomeGeneration")
                .remove("pendingTarget").remove("pendingOngoingTarget").commit();
            deliverWidgetTarget();
            return;
        }
        // A widget action whose target did not parse is dropped rather than treated as a share or
        // deep link.
        if ("com.selrora.app.action.INVEST_WIDGET_OPEN".equals(requested.getAction())) {
            clearPendingWidgetTarget();
            return;
        }
        // An ongoing-notification action without a valid target stops here and opens nothing.
        if ("com.selrora.app.OPEN_ONGOING".equals(requested.getAction())) return;
        final String notificationTarget = NotificationTargets.from(requested);
        if (notificationTarget != null) {
            SelroraNotifications.prefs(this).edit().putString("pendingTarget", notificationTarget)
                .remove("pendingOngoingTarget").commit();
            // The account notifications page is opened by deliverNotificationTarget from the
            // current page. Other targets first need the app page loaded.
            if (!"/account/notifications/".equals(notificationTarget))
                enterAppPage("https://www.lumina.example" + notificationTarget);
            deliverNotificationTarget();
            return;
        }
        if ("com.selrora.app.OPEN_NOTIFICATION".equals(requested.getAction())) return;
        // Shares are stored without a note id; deep links pass their Delivery so captureDeepLink
        // is used instead.
        if (IncomingShares.isShare(requested)) { capture(requested, null, null); return; }
        try {
            NoteDeepLinks.Delivery delivery = NoteDeepLinks.parse(requested);
            if (delivery != null) { capture(delivery.intent, null, null, delivery); return; }
            if (requested != null && Intent.ACTION_VIEW.equals(requested.getAction()))
                Toast.makeText(this, "지원하지 않는 메모 링크예요.", Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(this,
                "메모 링크를 읽지 못했어요. 링크가 손상되었거나 앱 업데이트가 필요할 수 있어요.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wraps the WebView input connection only on app note pages from API 25. It advertises image
     * MIME types through contentMimeTypes and both compat extras keys, so keyboards built on
     * either support library offer image insertion. A committed image is captured as an
     * ACTION_SEND into the current note. The wrapper gets false when the note id is not valid.
     */
    InputConnection notesInputConnection(InputConnection base, EditorInfo editorInfo) {
        if (base == null || !appPage || !noteInputPage || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
            return base;
        String[] mimes = { "image/png", "image/jpeg", "image/gif", "image/webp", "image/*" };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
            editorInfo.contentMimeTypes = mimes;
        if (editorInfo.extras == null) editorInfo.extras = new Bundle();
        editorInfo.extras.putStringArray("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES", mimes);
        editorInfo.extras.putStringArray("android.support.v13.view.inputmethod.EditorInfoCompat.CONTENT_MIME_TYPES", mimes);
        return new NotesInputConnection(base, (uri, after) -> {
            if (appPage && noteInputPage && IncomingShares.validId(currentNoteId)) {
                capture(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri), currentNoteId, after);
                return true;
            }
            return false;
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "WrongConstant", "WrongViewCast"})
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Restores a share whose app-page navigation had not finished before recreation.
        pendingSharePage = saved != null && saved.getBoolean("pendingSharePage", false);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(244, 246, 243));
        configureDisplayWindow();
        setContentView(root);
        hideStatusBar();
        displayPreferences = getSharedPreferences("display", MODE_PRIVATE);
        cameraDebugEnabled = displayPreferences.getBoolean("camera-debug-enabled", false);
        // Pads root for system bars, the display cutout and the IME on the left, right and bottom,
        // never at the top, because the status bar is hidden and top cutouts are published to the
        // page instead. childInsets then passes zero insets down so children do not pad a second
        // time.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, right, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets value = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                left = value.left; right = value.right; bottom = value.bottom;
                imeVisible = insets.isVisible(WindowInsets.Type.ime());
            } else {
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null) {
                    left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                    right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
                    bottom = Math.max(bottom, insets.getDisplayCutout().getSafeInsetBottom());
                }
                // Before API 30 there is no IME visibility query, so a bottom inset above 120 dp
                // counts as the keyboard. At density 2.75 that threshold is 330 px.
                imeVisible = insets.getSystemWindowInsetBottom() > dp(120);
            }
            // Padding is set only when it changed, because setPadding requests a new layout on
            // every call.
            if (view.getPaddingLeft() != left || view.getPaddingTop() != 0
                    || view.getPaddingRight() != right || view.getPaddingBottom() != bottom)
                view.setPadding(left, 0, right, bottom);
            updateBrowserBarVisibility();
            if (web != null) web.post(this::publishDisplayCutouts);
            if (cameraDebugEnabled) refreshCameraDebugOverlay(insets);
            if (cameraCalibrationOverlay != null) checkCameraCalibrationSize();
            // With the screen keyboard turned off, an IME that appears outside address editing is
            // hidden. The posted check reads the preference again, in case it was toggled before
            // the post ran.
            if (imeVisible && !(browserBar != null && browserBar.isEditingAddress())
                    && !displayPreferences.getBoolean("screen-keyboard", true)) view.post(() -> {
                if (displayPreferences.getBoolean("screen-keyboard", true)
                        || (browserBar != null && browserBar.isEditingAddress())) return;
                InputMethodManager manager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
                if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            });
            return childInsets(insets);
        });
        incoming = new IncomingShares(this);
        inboxPicker = new InboxPickerFiles(this);
        // The WebView is created here and the native message channel is installed on it in the
        // same step; the returned flag gates code probes and reloads.
        serviceNativeChannelSupported = ServiceNativeMessage.install(web = new NotesWebView(),
            this::handleServiceNativeMessage);
        // Music playback is optional. If the bridge constructor throws, its script hooks are
        // uninstalled and musicBridge stays null, which every later use checks.
        try { musicBridge = new SelroraMusicBridge(this, web); }
        catch (RuntimeException playbackUnavailable) {
            SelroraMusicBridge.uninstall(web); musicBridge = null;
        }
        // On ACTION_UP, records the tapped link only when it is a native-action URL, and
        // timestamps it. Returning false keeps normal WebView touch handling.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                WebView.HitTestResult hit = web.getHitTestResult();
                String extra = hit == null ? null : hit.getExtra();
                lastNativeGestureUrl = NotificationTargets.nativeAction(extra) == null ? null : extra;
                lastNativeGestureAt = lastNativeGestureUrl != null ? SystemClock.elapsedRealtime() : 0;
            }
            return false;
        });
        web.setOnKeyListener((view, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                lastNativeGestureUrl = "keyboard";
                lastNativeGestureAt = SystemClock.elapsedRealtime();
            }
            return false;
        });
        downloads = new AttachmentDownload(this, io);
        // Downloads start only from the app page. Requests from other pages are ignored.
        web.setDownloadListener((url, agent, disposition, type, length) -> {
            if (appPage) downloads.choose(url, disposition, type);
        });
        web.setBackgroundColor(Color.WHITE);
        // Zoom defaults to 75 percent and is restored from display preferences.
        viewport = new ZoomViewport(this); viewport.setPercent(displayPreferences.getInt("zoom-percent", 75));
        viewport.addView(web, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webAreaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.addView(viewport, webAreaParams);
        // Cutout rectangles are published relative to the WebView's position and size, so every
        // layout change republishes them.
        web.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            publishDisplayCutouts();
            if (cameraDebugEnabled) refreshCameraDebugOverlay();
            if (cameraCalibrationOverlay != null) checkCameraCalibrationSize();
        });
        // File and content access are off and mixed content is refused. New windows arrive only
        // through onCreateWindow, because multiple windows are on and script auto-open is off. The
        // user agent gains the app id and version code.
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true);
        s.setUseWideViewPort(true); web.setInitialScale(0);
        s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(true);
        s.setUserAgentString(s.getUserAgentString() + " com.selrora.app/" + BuildConfig.VERSION_CODE);
        // Blocks the hardware keyboard path when the screen-keyboard preference is off.
        hardwareKeyboard = new HardwareKeyboard(web, !displayPreferences.getBoolean("screen-keyboard", true));
        // Host for remote key forwarding. A snapshot is given only while a focused VNC frame's
        // context matches the snapshot. Local replay requires the same VNC context while the frame
        // is not focused. evaluate answers "false" instead of running scripts on non-site or
        // authentication pages.
        remoteFrameKeys = new RemoteFrameKeys(new RemoteFrameKeys.Host() {
            @Override public WebView webView() { return web; }
            @Override public BrowserNavigation.Snapshot snapshot() {
                return serviceFrameFocused ? reportedServiceSnapshot(VNC_PAGE_KIND) : null;
            }
            @Override public String topUrl() { return web == null ? null : web.getUrl(); }
            @Override public boolean webHasFocus() { return web != null && web.hasFocus(); }
            @Override public boolean foreground() { return resumed && activityWindowFocused; }
            @Override public boolean localReplayAllowed(String contextId) {
                return resumed && activityWindowFocused && web != null
                    && NavigationPolicy.selroraPage(web.getUrl())
                    && !NavigationPolicy.authentication(web.getUrl())
                    && VNC_PAGE_KIND.equals(currentServiceFrameKind)
                    && Objects.equals(contextId, currentServiceFrameContextId)
                    && !serviceFrameFocused;
            }
            @Override public void evaluate(String script, ValueCallback<String> callback) {
                if (web == null || !NavigationPolicy.selroraPage(web.getUrl())
                        || NavigationPolicy.authentication(web.getUrl())) {
                    if (callback != null) callback.onReceiveValue("false");
                    return;
                }
                web.evaluateJavascript(script, callback);
            }
        });
        // Third-party cookies are refused for the WebView while first-party cookies are kept.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // The liveness supplier lets PopupNavigation stop acting once the activity is paused,
        // finishing or destroyed.
        popupNavigation = new PopupNavigation(this, handler,
            () -> resumed && !isFinishing() && !isDestroyed());
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                // Only one custom view at a time; a second request is hidden immediately through
                // its own callback.
                if (fullscreenCustomView != null) { callback.onCustomViewHidden(); return; }
                fullscreenCustomView = view; fullscreenCustomViewCallback = callback; fullscreenContent = true;
                root.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (cameraDebugOverlay != null) root.bringChildToFront(cameraDebugOverlay);
                updateBrowserBarVisibility();
            }
            @Override public void onHideCustomView() { leaveFullscreenContent(); }
            // Source URL, generation and snapshot are captured when the window is requested, so
            // openInternalPopup can reject a popup whose opener document has changed since.
            @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean userGesture, Message result) {
                final String sourceUrl = web.getUrl();
                final long generation = browserGeneration;
                final BrowserNavigation.Snapshot snapshot = browserSnapshot;
                return popupNavigation.open(userGesture, result, popupUrl ->
                    openInternalPopup(popupUrl, sourceUrl, generation, snapshot));
            }
            // Three paths. A non-internal source is answered with null and true is returned, so no
            // chooser appears. Other pages use the system picker from WebFileChooser. App note and
            // inbox pages use ACTION_OPEN_DOCUMENT; those files are captured natively and the page
            // callback is answered with null.
            @Override public boolean onShowFileChooser(WebView source, ValueCallback<Uri[]> cb, FileChooserParams params) {
                String sourceUrl = source.getUrl();
                boolean privateInput = appPage && isAppPage(sourceUrl) && (noteInputPage
                    || "inbox".equals(Uri.parse(sourceUrl).getQueryParameter("tab")));
                if (!NavigationPolicy.internal(sourceUrl)) { cb.onReceiveValue(null); return true; }
                // Any earlier pending chooser is cancelled first, because only one callback can be
                // held.
                cancelFilePicker(); fileCallback = cb;
                if (!privateInput) {
                    Intent picker = WebFileChooser.createIntent(params);
                    if (picker == null) { cancelFilePicker(); return true; }
                    pickerForWebView = true;
                    activeWebFileChooserMultiple = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                    int request = nextPickerRequest;
                    // Codes cycle: 10 becomes 100, 101 becomes 102, and 65000 wraps to 100.
                    // Keeping well under 65536 stays within the 16-bit request code range that
                    // activity results allow.
                    nextPickerRequest = request == 10 || request >= 65000 ? 100 : request + 1;
                    activePickerRequest = request;
                    try {
                        startActivityForResult(picker, request);
                    } catch (ActivityNotFoundException unavailable) {
                        cancelFilePicker();
                        Toast.makeText(MainActivity.this, "파일 선택 앱을 찾지 못했어요.",
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                // For the inbox, the page must accept beginInboxFilePicker with a fresh UUID
                // before the picker opens. The UUID later ties the picked files to that request.
                pickerForInbox = "inbox".equals(Uri.parse(web.getUrl()).getQueryParameter("tab"));
                pickerNoteId = pickerForInbox ? null : currentNoteId;
                pickerInboxId = pickerForInbox ? UUID.randomUUID().toString() : null;
                final long generation = pickerGeneration;
                final int request = nextPickerRequest;
                nextPickerRequest = request == 10 || request >= 65000 ? 100 : request + 1;
                activePickerRequest = request;
                Runnable launch = () -> {
                    // A newer request or a cancellation owns the single callback.
                    if (generation != pickerGeneration || fileCallback != cb) return;
                    // The page may have left the app page while waiting for its reply, so the
                    // picker is cancelled rather than opened.
                    if (!resumed || !appPage) { cancelFilePicker(); return; }
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try { startActivityForResult(intent, request); } catch (ActivityNotFoundException ignored) { cancelFilePicker(); }
                };
                if (pickerForInbox) web.evaluateJavascript(
                    "location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && " +
                    "!!window.SelroraApp && window.SelroraApp.beginInboxFilePicker(" +
                    JSONObject.quote(pickerInboxId) + ")",
                    value -> {
                        if (generation != pickerGeneration || fileCallback != cb) return;
                        // Anything but true, including a failed origin or path check in the
                        // script, cancels the picker and answers the WebView callback.
                        if ("true".equals(value)) launch.run(); else cancelFilePicker();
                    });
                else launch.run();
                return true;
            }
            // Only the app page gets a native confirm dialog. For other origins false is returned,
            // leaving the dialog to the WebView's default handling. Cancelling the dialog counts
            // as "cancel".
            @Override public boolean onJsConfirm(WebView source, String origin, String message, JsResult result) {
                if (!isAppPage(origin)) return false;
                new AlertDialog.Builder(MainActivity.this).setMessage(message)
                    .setNegativeButton("취소", (d, w) -> result.cancel())
                    .setPositiveButton("확인", (d, w) -> result.confirm())
                    .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
            @Override public boolean onJsBeforeUnload(WebView source, String origin, String message, JsResult result) {
                // The app page always gets a fixed unsaved-changes message whatever text the page
                // supplies. Other origins go through onJsConfirm, which returns false for them.
                if (!isAppPage(origin)) return onJsConfirm(source, origin, message, result);
                new AlertDialog.Builder(MainActivity.this).setMessage("저장하지 않은 변경이 있어요. 이동할까요?")
                    .setNegativeButton("취소", (d, w) -> result.cancel())
                    .setPositiveButton("이동", (d, w) -> result.confirm())
                    .setOnCancelListener(d -> result.cancel()).show();
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient() {
            // Runs on a WebView background thread, which is why it reads only volatile flags. A
            // same-origin logout POST from a site page triggers native disconnect on the UI
            // thread. The request itself still goes to the network, because this branch does not
            // return a response.
            @Override public WebResourceResponse shouldInterceptRequest(WebView source, WebResourceRequest request) {
                if (selroraPage && "POST".equals(request.getMethod())
                        && "https://www.lumina.example/api/auth/logout/".equals(request.getUrl().toString())) {
                    String origin = request.getRequestHeaders().get("Origin");
                    // The Origin header is checked in both capitalisations because the header map
                    // key may arrive in either case.
                    if ("https://www.lumina.example".equals(origin == null
                            ? request.getRequestHeaders().get("origin") : origin)) {
                        runOnUiThread(MainActivity.this::disconnectForLogout);
                    }
                }
                // App page GETs are first offered to the inbox picker store, then to the share
                // store. A null from both lets the WebView load normally.
                if (appPage && "GET".equals(request.getMethod())) {
                    WebResourceResponse inboxFile = inboxPicker.resource(request.getUrl());
                    if (inboxFile != null) return inboxFile;
                    return incoming.resource(request.getUrl());
                }
                return null;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
                // A gesture navigation from the app page to the exact home URL clears pending
                // targets and loads normally, so an old target cannot redirect the user
                // afterwards.
                if (consumePendingTargetsForHome(source.getUrl(), request.getUrl().toString(),
                        request.isForMainFrame(), request.hasGesture()))
                    return false;
                // Native-action URLs are never loaded. They run only as a gesture-driven
                // main-frame request from the app page.
                if (NotificationTargets.nativeAction(request.getUrl().toString()) != null) {
                    if (request.isForMainFrame() && request.hasGesture()
                            && isAppPage(source.getUrl()))
                        nativeNotificationAction(request.getUrl().toString());
                    return true;
                }
                if (NoteDeepLinks.isOutgoing(request.getUrl())) {
                    return navigate(request.getUrl().toString(), request.hasGesture());
                }
                // Subframe rules: a gesture from a site page to the app page loads it at top
                // level; gesture downloads on the app page; gesture external links leave through
                // navigate. Without a gesture, internal subframe loads continue and external ones
                // are blocked.
                if (!request.isForMainFrame()) {
                    if (selroraPage && !appPage && request.hasGesture()
                            && isAppPage(request.getUrl().toString())) {
                        web.loadUrl(request.getUrl().toString());
                        return true;
                    }
                    if (appPage && request.hasGesture() && AttachmentDownload.allowed(request.getUrl().toString())) {
                        downloads.choose(request.getUrl().toString(), null,
                            "application/octet-stream");
                        return true;
                    }
                    // External subframe navigations leave the app only after a user gesture.
                    if (request.hasGesture() && !NavigationPolicy.internal(request.getUrl().toString()))
                        return navigate(request.getUrl().toString(), true);
                    return !NavigationPolicy.internal(request.getUrl().toString());
                }
                return navigate(request.getUrl().toString(), request.hasGesture());
            }
            // Legacy callback without request details. Native actions go through
            // legacyNativeAction's gesture check, and other URLs are treated as gesture
            // navigations.
            @Override @SuppressWarnings("deprecation") public boolean shouldOverrideUrlLoading(WebView source, String value) {
                if (NotificationTargets.nativeAction(value) != null) { legacyNativeAction(value); return true; }
                return navigate(value, true);
            }
            // Resets all per-document state before any new page code runs. The pending picker is
            // cancelled, the generation bumped, the snapshot and service frame state dropped,
            // remote keys and the code monitor stopped, the VNC orientation restored, and the page
            // flags recomputed from the new URL.
            @Override public void onPageStarted(WebView source, String value, Bitmap icon) {
                if (pendingMusicOpen && !NavigationPolicy.home(value)) pendingMusicOpen = false;
                if (musicBridge != null) musicBridge.documentStarted();
                cutoutPublication.documentStarted();
                if (fileCallback != null) cancelFilePicker();
                browserGeneration++;
                mainFrameNavigationCommitted = false;
                browserSnapshot = null;
                currentServiceFrameContextId = null;
                currentServiceFrameKind = null;
                serviceFrameFocused = false;
                serviceFrameConfirmed = false;
                checkingBrowser = false;
                if (remoteFrameKeys != null) remoteFrameKeys.reset();
                if (codeResumeMonitor != null) codeResumeMonitor.stop();
                if (web instanceof NotesWebView) ((NotesWebView) web).setCodeWorkbench(false);
                if (vncOrientationOverride) restoreVncOrientation();
                hideCodeRecovery();
                openingNotification = false;
                appPage = isAppPage(value);
                selroraPage = NavigationPolicy.selroraPage(value);
                String tab = appPage ? Uri.parse(value).getQueryParameter("tab") : null;
                noteInputPage = appPage && (tab == null || "notes".equals(tab));
                currentNoteId = appPage ? Uri.parse(value).getFragment() : null;
                refreshBrowserBar();
                scheduleBrowserPoll();
                // A top-level load outside the internal policy is stopped and replaced by the
                // error panel. The failure and retry state below are not updated in that case.
                if (!NavigationPolicy.internal(value)) { source.stopLoading(); showError(false); return; }
                mainFrameLoadFailed = false;
                mainFrameFailedUrl = null;
                // URLs containing "/auth/" retry to the home page, so the retry button never
                // repeats a sign-in step.
                retryUrl = value.contains("/auth/") ? "https://www.lumina.example/" : value;
                errorPanel.setVisibility(View.GONE);
            }
            // Same-document navigations such as history pushes and fragment changes do not call
            // onPageStarted. The page flags and generation are therefore recomputed here, and the
            // old snapshot is dropped.
            @Override public void doUpdateVisitedHistory(WebView source, String value, boolean isReload) {
                appPage = isAppPage(value);
                selroraPage = NavigationPolicy.selroraPage(value);
                String tab = appPage ? Uri.parse(value).getQueryParameter("tab") : null;
                noteInputPage = appPage && (tab == null || "notes".equals(tab));
                currentNoteId = appPage ? Uri.parse(value).getFragment() : null;
                browserGeneration++;
                browserSnapshot = null;
                refreshBrowserBar();
                scheduleBrowserPoll();
                publishDisplayCutouts();
            }
            // Only a committed top document clears the load-failure state and the error overlay.
            @Override public void onPageCommitVisible(WebView source, String value) {
                // Only a commit whose URL matches the current top URL, ignoring the fragment,
                // marks the document committed; commits for any other URL leave the failure state
                // alone.
                if (sameMainFrameUrl(Uri.parse(value), source.getUrl())) {
                    mainFrameNavigationCommitted = true;
                    mainFrameLoadFailed = false;
                    mainFrameFailedUrl = null;
                    if (errorPanel != null) errorPanel.setVisibility(View.GONE);
                    refreshBrowserBar();
                }
                applyDisplayPolicy(source, value);
                publishDisplayCutouts();
            }
            // Once loading finishes the page can run scripts, so keyboard and display policy are
            // applied, cookies are flushed to storage, and every target waiting for full load is
            // retried.
            @Override public void onPageFinished(WebView source, String value) {
                if (hardwareKeyboard != null) hardwareKeyboard.apply(source);
                applyDisplayPolicy(source, value);
                publishDisplayCutouts();
                CookieManager.getInstance().flush();
                deliverNotificationTarget(); deliverOngoingTarget(); deliverWidgetTarget(); deliverMusicOpen(); publishNotificationState(); scheduleBrowserPoll();
            }
            @Override public void onReceivedError(WebView source, WebResourceRequest request, WebResourceError error) {
                // Subresource errors and errors after commit never show the error panel. Only the
                // current top-level URL can fail the page.
                if (!request.isForMainFrame() || mainFrameNavigationCommitted) return;
                if (sameMainFrameUrl(request.getUrl(), source.getUrl()))
                    markMainFrameLoadFailed(request.getUrl().toString());
            }
            @Override public void onReceivedHttpError(WebView source, WebResourceRequest request, WebResourceResponse response) {
                // HTTP status 400 or higher on the uncommitted main frame counts as a failed load;
                // a 404 before commit shows the error panel, while a 302 is ignored.
                if (!request.isForMainFrame() || response.getStatusCode() < 400 || mainFrameNavigationCommitted) return;
                if (sameMainFrameUrl(request.getUrl(), source.getUrl()))
                    markMainFrameLoadFailed(request.getUrl().toString());
            }
            // Certificate errors are never bypassed.
            @Override public void onReceivedSslError(WebView source, SslErrorHandler handler, SslError error) {
                // The handshake is always cancelled first; the failure is then recorded only for
                // the uncommitted main-frame URL.
                handler.cancel();
                if (mainFrameNavigationCommitted || error.getUrl() == null) return;
                if (sameMainFrameUrl(Uri.parse(error.getUrl()), source.getUrl()))
                    markMainFrameLoadFailed(error.getUrl());
            }
        });
        // Full-area panel placed above the web area and hidden until showError. Retry loads
        // retryUrl when it is internal, otherwise the home page.
        errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
        errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(32, 32, 32, 32);
        errorPanel.setBackgroundColor(Color.rgb(244, 246, 243));
        TextView errorText = new TextView(this); errorText.setText("연결하지 못했습니다.\n인터넷 연결을 확인한 뒤 다시 시도해 주세요.");
        errorText.setGravity(Gravity.CENTER); errorText.setTextSize(17);
        Button retry = new Button(this); retry.setText("다시 시도");
        retry.setOnClickListener(v -> web.loadUrl(NavigationPolicy.internal(retryUrl) ? retryUrl : "https://www.lumina.example/"));
        errorPanel.addView(errorText); errorPanel.addView(retry); root.addView(errorPanel,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)); errorPanel.setVisibility(View.GONE);
        // Each bar action forwards to one activity method, so the bar keeps no navigation state of
        // its own.
        browserBar = new BottomBrowserBar(this, new BottomBrowserBar.Listener() {
            @Override public void edit() { beginAddressEdit(); }
            @Override public void back() { navigateBackFromBar(); }
            @Override public void forward() { navigateForwardFromBar(); }
            @Override public void reload() { navigateReloadFromBar(); }
            @Override public void home() { navigateHomeFromBar(); }
            @Override public void keyboard() { toggleKeyboardPolicy(); }
            @Override public boolean cameraDebugEnabled() { return cameraDebugEnabled; }
            @Override public void cameraDebug(boolean enabled) { setCameraDebugEnabled(enabled); }
            // Manual camera calibration is offered only when Android reports no cutout rectangles
            // for the current window.
            @Override public boolean cameraCalibrationAvailable() {
                return root != null && DisplayCutoutGeometry.currentBounds(root, getWindowManager(),
                    root.getDisplay()).rects.isEmpty();
            }
            @Override public boolean hasManualCameraCalibration() {
                return root != null && ManualCutoutCalibration.has(displayPreferences,
                    root.getWidth(), root.getHeight());
            }
            @Override public void calibrateCamera() { beginCameraCalibration(); }
            @Override public void clearCameraCalibration() { clearCurrentCameraCalibration(); }
            @Override public int zoomPercent() { return viewport.getPercent(); }
            @Override public void zoom(int percent) {
                viewport.setPercent(percent);
                // Stores what the viewport reports after setPercent rather than the requested
                // percent, so the saved value matches what is shown.
                displayPreferences.edit().putInt("zoom-percent", viewport.getPercent()).apply();
                web.post(MainActivity.this::publishDisplayCutouts);
            }
            @Override public void submit(String input) { navigateAddressFromBar(input); }
        });
        root.addView(browserBar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Strip shown over the web area above the browser bar while the code editor connection
        // looks unhealthy. Dismissing it hides it until a different code context is reported.
        codeRecoveryBar = new LinearLayout(this);
        codeRecoveryBar.setGravity(Gravity.CENTER_VERTICAL);
        codeRecoveryBar.setPadding(dp(8), 0, dp(6), 0);
        codeRecoveryBar.setBackgroundColor(Color.rgb(235, 243, 255));
        codeRecoveryStatus = new TextView(this);
        codeRecoveryStatus.setTextSize(13);
        codeRecoveryBar.addView(codeRecoveryStatus, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button codeReload = new Button(this);
        codeReload.setText("다시 연결");
        codeReload.setOnClickListener(view -> confirmCodeReload());
        codeRecoveryBar.addView(codeReload, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        Button dismiss = new Button(this);
        dismiss.setText("닫기");
        dismiss.setContentDescription("Code 연결 안내 닫기");
        dismiss.setOnClickListener(view -> {
            codeRecoveryDismissed = true;
            if (codeRecoveryBar != null) codeRecoveryBar.setVisibility(View.GONE);
        });
        codeRecoveryBar.addView(dismiss, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        FrameLayout.LayoutParams codeParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(48), Gravity.BOTTOM);
        // Initial offset above a 50 dp bar. updateCodeRecoveryPosition later sets it to the bar's
        // measured height.
        codeParams.bottomMargin = dp(50);
        root.addView(codeRecoveryBar, codeParams);
        codeRecoveryBar.setVisibility(View.GONE);
        codeResumeMonitor = new CodeResumeMonitor(new CodeResumeMonitor.Host() {
            @Override public BrowserNavigation.Snapshot snapshot() {
                return reportedCodeSnapshot();
            }
            @Override public String topUrl() {
                return web == null ? null : web.getUrl();
            }
            @Override public boolean foreground() {
                return resumed && activityWindowFocused;
            }
            // Injects the code probe script and returns at once. The probe's answer comes back
            // later as a "code-probe-result" message. An IllegalArgumentException from the script
            // builder reports the probe as not sent.
            @Override public boolean probe(String contextId, String requestId) {
                String pageUrl = web == null ? null : web.getUrl();
                if (!serviceNativeChannelSupported || pageUrl == null) return false;
                try {
                    web.evaluateJavascript(ServiceFrameScripts.codeProbe(pageUrl, contextId, requestId),
                        null);
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
            @Override public void show(String contextId, String status) {
                showCodeRecovery(contextId, status);
            }
            @Override public void hide() {
                hideCodeRecovery();
            }
        });
        // Once the bar is measured, the viewport and error panel margins follow its real height.
        // Before that updateBrowserBarVisibility reserves a default size.
        browserBar.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (root == null || webAreaParams == null || browserBar.getVisibility() != View.VISIBLE)
                return;
            int height = browserBar.getHeight();
            if (height > 0 && webAreaParams.bottomMargin != height) {
                webAreaParams.bottomMargin = height;
                viewport.setLayoutParams(webAreaParams);
                ViewGroup.LayoutParams errorLayout = errorPanel.getLayoutParams();
                if (errorLayout instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams error = (FrameLayout.LayoutParams) errorLayout;
                    error.bottomMargin = height;
                    errorPanel.setLayoutParams(error);
                }
            }
        });
        browserBar.showAddress(null, "Lumina 열기 중");
        browserBar.setKeyboardBlocked(!displayPreferences.getBoolean("screen-keyboard", true));
        updateBrowserBarVisibility();
        if (cameraDebugEnabled) {
            setCameraDebugEnabled(true);
        }
        refreshBrowserBar();
        // Falls back to the home page when there is no saved state, restoring fails, or the
        // restored URL is outside the internal policy.
        if (saved == null || web.restoreState(saved) == null || !NavigationPolicy.internal(web.getUrl())) web.loadUrl("https://www.lumina.example/");
        // Intents are read only on a fresh start. After recreation the stored intent has already
        // been replaced by a plain MAIN intent.
        if (saved == null) receiveIntent(getIntent());
        // A notification target left from an earlier run opens the app page now;
        // deliverNotificationTarget finishes it once the page loads.
        String pending = SelroraNotifications.prefs(this).getString("pendingTarget", "");
        if (NotificationTargets.parse(pending) != null) enterAppPage("https://www.lumina.example" + pending);
        deliverSharePage();
        updates = new UpdateController(this);
        root.requestApplyInsets();
        // From API 33 back gestures arrive through the dispatcher; older versions use
        // onBackPressed. Both call handleBack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                this::handleBack);
    }

    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); receiveIntent(intent); }

    /**
     * Window flags and the hidden status bar are reapplied and insets requested again. Cutouts are
     * republished after the next layout pass.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configureDisplayWindow();
        hideStatusBar();
        if (root != null) root.requestApplyInsets();
        if (web != null) web.post(this::publishDisplayCutouts);
        if (cameraDebugEnabled) handler.post(this::refreshCameraDebugOverlay);
    }

    /**
     * Download results go to AttachmentDownload. Other results count only when their code matches
     * the active picker and a callback is still waiting.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == AttachmentDownload.REQUEST) {
            downloads.result(result, data); return;
        }
        if (request != activePickerRequest || fileCallback == null) return;
        // System picker path: the callback and picker state are cleared before answering. If the
        // page left internal URLs meanwhile, null is returned instead of the selected files.
        if (pickerForWebView) {
            Uri[] selected = WebFileChooser.selectedUris(this, result, data,
                activeWebFileChooserMultiple);
            ValueCallback<Uri[]> callback = fileCallback;
            fileCallback = null;
            activePickerRequest = -1;
            pickerForWebView = false;
            activeWebFileChooserMultiple = false;
            if (web == null || !NavigationPolicy.internal(web.getUrl())) {
                callback.onReceiveValue(null);
                return;
            }
            callback.onReceiveValue(selected);
            return;
        }
        final boolean inbox = pickerForInbox;
        final String inboxId = pickerInboxId;
        final String noteId = pickerNoteId;
        ArrayList<Uri> uris = new ArrayList<>();
        // Files are taken only if the app page is still showing: getData plus at most 20 clip
        // items, so up to 21 entries.
        if (result == RESULT_OK && data != null && appPage) {
            if (data.getData() != null) uris.add(data.getData());
            ClipData clip = data.getClipData();
            if (clip != null)
                for (int i = 0; i < Math.min(clip.getItemCount(), 20); i++) uris.add(clip.getItemAt(i).getUri());
        }
        // Only content URIs are accepted.
        for (int i = uris.size() - 1; i >= 0; i--)
            if (uris.get(i) == null || !"content".equals(uris.get(i).getScheme())) uris.remove(i);
        // The WebView callback always receives null on this path, because the files are delivered
        // natively through capture or the inbox store.
        fileCallback.onReceiveValue(null); fileCallback = null;
        activePickerRequest = -1;
        pickerForInbox = false; pickerInboxId = null; pickerNoteId = null;
        // With no usable URI, an inbox request is cancelled in the page so it stops waiting for
        // files.
        if (uris.isEmpty()) {
            if (inbox) cancelInboxFilePicker(inboxId);
            return;
        }
        // Inbox files are copied on io and then offered to the page. A copy failure cancels the
        // inbox request and shows a toast only while resumed. Note files go to capture as one
        // ACTION_SEND_MULTIPLE.
        if (inbox) io.execute(() -> {
            try {
                inboxPicker.capture(uris, inboxId);
                runOnUiThread(this::deliverInboxFiles);
            } catch (Exception e) {
                runOnUiThread(() -> {
                    cancelInboxFilePicker(inboxId);
                    if (resumed) Toast.makeText(MainActivity.this,
                        "파일을 읽지 못했어요. 파일당 25 MB·총 50 MB와 남은 공간을 확인해 주세요.",
                        Toast.LENGTH_LONG).show();
                });
            }
        });
        else capture(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris), noteId, null);
    }

    /**
     * Returns true when the WebView must not load the URL. Outgoing note links are always
     * consumed, and shared only on a gesture from the app page. Attachments need a gesture on the
     * app page. Internal URLs load in place. External URLs open in another app only with a gesture
     * and are dropped otherwise.
     */
    private boolean navigate(String value, boolean hasGesture) {
        Uri uri = Uri.parse(value);
        if (NoteDeepLinks.isOutgoing(uri)) {
            if (hasGesture && appPage && isAppPage(web.getUrl())) {
                try {
                    String text = NoteDeepLinks.outgoing(uri);
                    if (text != null) startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, text), "메모 링크 공유"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "공유할 앱을 찾지 못했어요.", Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        }
        if (appPage && hasGesture && AttachmentDownload.allowed(value)) {
            downloads.choose(value, null, "application/octet-stream"); return true;
        }
        if (NavigationPolicy.internal(value)) return false;
        if (hasGesture && NavigationPolicy.external(value))
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value))); }
            catch (ActivityNotFoundException e) { showError(false); }
        return true;
    }

    /**
     * Returns true only for a main-frame gesture from the app page to the exact home URL, after
     * removing pending targets. The caller then lets the home page load normally.
     */
    private boolean consumePendingTargetsForHome(String sourceUrl, String requestUrl,
            boolean mainFrame, boolean hasGesture) {
        if (!mainFrame || !hasGesture || !isAppPage(sourceUrl)
                || !"https://www.lumina.example/".equals(requestUrl)) return false;
        SelroraNotifications.prefs(this).edit().remove("pendingTarget").remove("pendingOngoingTarget")
            .remove("pendingWidgetTarget").commit();
        pendingMusicOpen = false;
        return true;
    }

    /**
     * Only UUID ids are sent to the page, and only while the app page is showing.
     */
    private void cancelInboxFilePicker(final String requestId) {
        if (!NotificationTargets.uuid(requestId) || !appPage || web == null || !isAppPage(web.getUrl()))
            return;
        web.evaluateJavascript("if(location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && window.SelroraApp) " +
            "window.SelroraApp.cancelInboxFilePicker(" + JSONObject.quote(requestId) + ")", null);
    }

    /**
     * The generation is bumped first, so a launch or page reply still pending for this request
     * finds the mismatch and does nothing. The callback is answered with null and the page's inbox
     * request cancelled before the picker fields are cleared.
     */
    private void cancelFilePicker() {
        pickerGeneration++;
        ValueCallback<Uri[]> callback = fileCallback;
        if (callback != null) callback.onReceiveValue(null);
        fileCallback = null;
        activePickerRequest = -1;
        pickerForWebView = false;
        activeWebFileChooserMultiple = false;
        cancelInboxFilePicker(pickerInboxId);
        pickerInboxId = null;
        pickerForInbox = false;
        pickerNoteId = null;
    }

    /**
     * Called from the logout request hook. Playback is cleared, notifications are disabled
     * locally, and pending targets are removed. The returned token is revoked on notificationIo; a
     * rejected submit after shutdown is ignored.
     */
    void disconnectForLogout() {
        pendingMusicOpen = false;
        SelroraMusicPlaybackService.clearForLogout(getApplicationContext());
        final String token = SelroraNotifications.disable(getApplicationContext(), "off");
        SelroraNotifications.prefs(this).edit().remove("pendingTarget").remove("pendingOngoingTarget")
            .commit();
        clearPendingWidgetTarget();
        try { notificationIo.execute(() -> SelroraNotifications.revoke(token)); }
        catch (RejectedExecutionException alreadyClosed) { }
    }

    /**
     * Handshake keyed by the pending batch id. "ready" or "failed" acknowledges the batch on io
     * and then tells the page to forget it. "unknown" sends the batch. Any other status waits for
     * the next deliver pass.
     */
    private void deliverInboxFiles() {
        if (!resumed || !appPage || !isAppPage(web.getUrl()) || inboxPicker == null) return;
        JSONObject pending = inboxPicker.pending();
        if (pending == null) return;
        final String id = pending.optString("id");
        web.evaluateJavascript("location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && " +
            "window.SelroraApp ? window.SelroraApp.inboxFilesStatus(" +
            JSONObject.quote(id) + ") : 'unavailable'", status -> {
                if (!appPage || !isAppPage(web.getUrl())) return;
                if ("\"ready\"".equals(status) || "\"failed\"".equals(status)) {
                    io.execute(() -> {
                        inboxPicker.acknowledge(id);
                        runOnUiThread(() -> {
                            if (appPage && web != null && isAppPage(web.getUrl()))
                                web.evaluateJavascript("if(location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && window.SelroraApp) " +
                                    "window.SelroraApp.forgetInboxFiles(" + JSONObject.quote(id) + ")", null);
                        });
                    });
                    // The toast is shown for "failed" alongside the acknowledgement, so a failed
                    // batch is reported once and then removed.
                    if ("\"failed\"".equals(status))
                        Toast.makeText(this, "파일을 선택하지 못했어요. 수신함에서 다시 선택해 주세요.",
                            Toast.LENGTH_LONG).show();
                } else if ("\"unknown\"".equals(status)) {
                    web.evaluateJavascript(
                        "location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && " +
                        "window.SelroraApp && window.SelroraApp.receiveInboxFiles(" +
                        pending.toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + ")", null);
                }
            });
    }

    /**
     * openingNotification blocks overlapping open calls. The notifications tab waits for full load
     * outside authentication, removes the target, then navigates from the current page. Other
     * targets first need the app page, then SelroraApp.open.
     */
    void deliverNotificationTarget() {
        if (!resumed || web == null || openingNotification) return;
        String pending = SelroraNotifications.prefs(this).getString("pendingTarget", "");
        JSONObject target = NotificationTargets.parse(pending);
        if (target == null) return;
        if ("notifications".equals(target.optString("tab"))) {
            if (web.getProgress() < 100 || NavigationPolicy.authentication(web.getUrl())) return;
            SelroraNotifications.prefs(this).edit().remove("pendingTarget").commit();
            String intent = "https://www.lumina.example" + pending;
            String current = web.getUrl();
            if (!intent.equals(current))
                web.evaluateJavascript("(function(){if(location.href!==" + JSONObject.quote(current) +
                    ")return false;var performed=false;var go=function(){performed=true;location.assign(" +
                    JSONObject.quote(intent) + ");};var e=new CustomEvent('selrora:frame-leave',{cancelable:true,detail:go});" +
                    "if(!window.dispatchEvent(e))return false;if(!performed)go();return true;})()", null);
            return;
        }
        if (!isAppPage(web.getUrl())) {
            enterAppPage("https://www.lumina.example" + pending);
            return;
        }
        if (!appPage) return;
        openingNotification = true;
        web.evaluateJavascript("location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && !!window.SelroraApp && window.SelroraApp.open(" +
            target + ")", value -> {
                openingNotification = false;
                // The target is removed only if open returned true and no newer target replaced it
                // meanwhile.
                if ("true".equals(value) && pending.equals(SelroraNotifications.prefs(this).getString("pendingTarget", ""))) SelroraNotifications.prefs(this).edit()
                    .remove("pendingTarget").commit();
            });
    }

    /**
     * Waits for full load outside authentication. The target is removed before the frame-leave
     * script runs, so it is attempted at most once even if the page refuses.
     */
    void deliverOngoingTarget() {
        if (!resumed || web == null || web.getProgress() < 100 ||
                NavigationPolicy.authentication(web.getUrl())) return;
        String pending = SelroraNotifications.prefs(this).getString("pendingOngoingTarget", "");
        if (!OngoingNotificationTargets.allowed(pending)) return;
        SelroraNotifications.prefs(this).edit().remove("pendingOngoingTarget").commit();
        String current = web.getUrl();
        web.evaluateJavascript("(function(){if(location.href!=="
            + JSONObject.quote(current) + ")return false;var performed=false;var go=function(){"
            + "performed=true;location.assign(" + JSONObject.quote(pending) + ");};var e="
            + "new CustomEvent('selrora:frame-leave',{cancelable:true,detail:go});if(!"
            + "window.dispatchEvent(e))return false;if(!performed)go();return true;})()", null);
    }

    /**
     * Drops the widget target after 30 s, or when the clock now reads earlier than its timestamp.
     * The target is "kind:id", split at the first colon: "a:b:c" gives kind "a" and id "b:c",
     * while a bare "home" gives kind "home" and an empty id.
     */
    void deliverWidgetTarget() {
        if (!resumed || web == null || web.getUrl() == null || web.getProgress() < 100 ||
                NavigationPolicy.authentication(web.getUrl())) return;
        SharedPreferences prefs = SelroraNotifications.prefs(this);
        String pending = prefs.getString("pendingWidgetTarget", "");
        if (pending.isEmpty()) return;
        long requestedAt = prefs.getLong("pendingWidgetAt", 0);
        if (requestedAt <= 0 || System.currentTimeMillis() < requestedAt ||
                System.currentTimeMillis() - requestedAt > 30000) {
            clearPendingWidgetTarget();
            return;
        }
        int separator = pending.indexOf(':');
        String kind = separator < 0 ? pending : pending.substring(0, separator);
        String id = separator < 0 ? "" : pending.substring(separator + 1);
        if (!InvestWidgetTargets.allowed(kind, id)) {
            clearPendingWidgetTarget();
            return;
        }
        String sourceUrl = web.getUrl();
        if (!NavigationPolicy.internal(sourceUrl)) {
            clearPendingWidgetTarget();
            return;
        }
        // On an internal page outside the site frame, the target is dropped and the page returns
        // home through returnHomeScript. Site pages wait for a confirmed snapshot so the command
        // carries the right context id.
        if (!NavigationPolicy.selroraPage(sourceUrl)) {
            clearPendingWidgetTarget();
            web.evaluateJavascript(InvestWidgetTargets.returnHomeScript(sourceUrl, kind, id), null);
            return;
        }
        BrowserNavigation.Snapshot snapshot = browserSnapshot;
        if (snapshot == null || !snapshot.confirmed) return;
        clearPendingWidgetTarget();
        String action = "home".equals(kind) ? "home" : "url";
        String target = "home".equals(kind) ? null : InvestWidgetTargets.url(kind, id);
        web.evaluateJavascript(BrowserNavigation.commandScript(action, target,
            snapshot.contextId, sourceUrl), null);
    }

    /**
     * On site pages, waits for a confirmed snapshot and sends a url command to the music service.
     * Other internal pages navigate home with the music service as the encoded #app= target, using
     * the frame-leave script. External pages drop the request.
     */
    private void deliverMusicOpen() {
        if (!pendingMusicOpen || !resumed || web == null ||
                web.getProgress() < 100 || NavigationPolicy.authentication(web.getUrl())) return;
        String sourceUrl = web.getUrl();
        if (NavigationPolicy.selroraPage(sourceUrl)) {
            BrowserNavigation.Snapshot snapshot = browserSnapshot;
            if (snapshot == null || !snapshot.confirmed) return;
            pendingMusicOpen = false;
            web.evaluateJavascript(BrowserNavigation.commandScript("url", "https://music.lumina.example/",
                snapshot.contextId, sourceUrl), null);
            return;
        }
        if (!NavigationPolicy.internal(sourceUrl)) {
            pendingMusicOpen = false;
            return;
        }
        pendingMusicOpen = false;
        String target = "https://www.lumina.example/#app=" + Uri.encode("https://music.lumina.example/");
        web.evaluateJavascript("(function(){if(location.href!=="
            + JSONObject.quote(sourceUrl) + ")return false;var performed=false;var go=function(){"
            + "performed=true;location.assign(" + JSONObject.quote(target) + ");};var e="
            + "new CustomEvent('selrora:frame-leave',{cancelable:true,detail:go});if(!"
            + "window.dispatchEvent(e))return false;if(!performed)go();return true;})()", null);
    }

    /**
     * Also cancels a waiting music open, so clearing widget targets drops both kinds of
     * home-screen request.
     */
    private void clearPendingWidgetTarget() {
        pendingMusicOpen = false;
        SelroraNotifications.prefs(this).edit().remove("pendingWidgetTarget").remove("pendingWidgetAt")
            .remove("pendingWidgetAwaitHomeGeneration").commit();
    }

    /**
     * Sends the current notification state to the app page. Other pages get nothing.
     */
    void publishNotificationState() {
        if (!resumed || !appPage || web == null || !isAppPage(web.getUrl())) return;
        web.evaluateJavascript("if(location.origin === 'https://www.lumina.example' && location.pathname === '/notepad/app/' && window.SelroraApp) " +
            "window.SelroraApp.notificationState(" + SelroraNotifications.state(this) + ")", null);
    }

    /**
     * Runs only on the app page. Settings opens app notification settings from API 26, else app
     * details. Disable stops delivery and revokes the token in the background. Ongoing toggles
     * apply only while connected. Any other action connects, asking for POST_NOTIFICATIONS first
     * on API 33+ with request code 60.
     */
    void nativeNotificationAction(String value) {
        String action = NotificationTargets.nativeAction(value);
        if (action == null || !resumed || !appPage || web == null || !isAppPage(web.getUrl())) return;
        if ("notification-settings".equals(action)) {
            Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            try { startActivity(settings); } catch (ActivityNotFoundException ignored) { }
        } else if ("disable-notifications".equals(action)) {
            notificationPermissionRequested = false;
            connectAfterPermission = false;
            automaticNotificationPermission = false;
            final String token = SelroraNotifications.stopDelivery(this);
            notificationIo.execute(() -> SelroraNotifications.revoke(token));
            publishNotificationState();
        } else if ("enable-ongoing".equals(action) || "disable-ongoing".equals(action)) {
            if (SelroraNotifications.connected(this)) {
                boolean enabled = "enable-ongoing".equals(action);
                SelroraNotifications.setOngoingEnabled(this, enabled);
                publishNotificationState();
                if (enabled) notificationIo.execute(() -> {
                    SelroraNotifications.refresh(getApplicationContext());
                    runOnUiThread(this::publishNotificationState);
                });
            }
        } else if (!connectingNotifications) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                automaticNotificationPermission = false;
                // automaticNotificationPermission false marks this as a user request, so a grant
                // connects directly in onRequestPermissionsResult.
                notificationPermissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 60);
            } else connectNotifications();
        }
    }

    /**
     * Only used below API 24, where no gesture information exists. The stored gesture is cleared
     * first, so one tap or key press allows at most one action. It must be the same link or a key
     * press within 1000 ms; a tap at 5000 ms passes at 5600 ms but not at 6200 ms. The page must
     * then confirm a focused matching link inside the settings panel.
     */
    private void legacyNativeAction(String value) {
        long gestureAt = lastNativeGestureAt;
        String gestureUrl = lastNativeGestureUrl;
        lastNativeGestureAt = 0;
        lastNativeGestureUrl = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                || (!value.equals(gestureUrl) && !"keyboard".equals(gestureUrl)) || gestureAt == 0
                || SystemClock.elapsedRealtime() - gestureAt > 1000 || !resumed
                || !appPage || !isAppPage(web.getUrl())) return;
        web.evaluateJavascript("(function(){var a=document.activeElement;return location.origin==='https://www.lumina.example' && " +
            "location.pathname==='/notepad/app/' && document.hasFocus() && !!a && a.tagName==='A' && a.href===" +
            JSONObject.quote(value) + " && !!a.closest('[data-app-panel=\\\"settings\\\"]');})()", checked -> {
                if ("true".equals(checked)) nativeNotificationAction(value);
            });
    }

    /**
     * User-started connect. Without permission to post, a toast asks the user to allow
     * notifications. The cookie is read on the UI thread and passed to the background call. An
     * AuthFailure shows a sign-in message; any other failure shows a retry message.
     */
    private void connectNotifications() {
        if (connectingNotifications || !resumed || !appPage || web == null ||
                !isAppPage(web.getUrl())) return;
        if (!SelroraNotifications.canPostAny(this)) {
            publishNotificationState();
            Toast.makeText(this, "기기 알림 설정에서 루미나 알림을 허용해 주세요.", Toast.LENGTH_LONG).show();
            return;
        }
        connectingNotifications = true; connectAfterPermission = false;
        final String cookie = CookieManager.getInstance().getCookie("https://www.lumina.example/api/private/app-devices/");
        notificationIo.execute(() -> {
            String message = null;
            try {
                SelroraNotifications.connect(getApplicationContext(), cookie);
                SelroraNotifications.refresh(getApplicationContext());
            } catch (SelroraNotifications.AuthFailure e) {
                message = "로그인한 뒤 알림 받기를 다시 눌러 주세요.";
            } catch (Exception e) { message = "알림을 연결하지 못했어요. 다시 시도해 주세요."; }
            final String finalMessage = message;
            runOnUiThread(() -> {
                connectingNotifications = false; publishNotificationState();
                if (finalMessage != null && resumed) Toast.makeText(MainActivity.this,
                    finalMessage, Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Automatic enrollment on non-authentication site pages, retried on each deliver pass. Many
     * guards stop concurrent or throttled attempts. The page must report an authenticated meta
     * state for the same top URL.
     */
    void ensureNotificationConnection() {
        if (!resumed || web == null || connectingNotifications || checkingNotificationAccount
                || notificationPermissionRequested || !SelroraNotifications.autoConnectAllowed(this)
                || !NavigationPolicy.selroraPage(web.getUrl()) || NavigationPolicy.authentication(web.getUrl())
                || SystemClock.elapsedRealtime() < nextNotificationEnrollment) return;
        String expected = web.getUrl();
        checkingNotificationAccount = true;
        web.evaluateJavascript(
            "(function(){if(window.top!==window||location.origin!=='https://www.lumina.example'||" +
            "location.href!==" + JSONObject.quote(expected) + ")return false;" +
            "var m=document.querySelector('meta[name=\"selrora-auth-state\"]');" +
            "return !!m&&m.content==='authenticated';})()", value -> {
                checkingNotificationAccount = false;
                if (!"true".equals(value) || !resumed || web == null ||
                        !expected.equals(web.getUrl()) || !SelroraNotifications.autoConnectAllowed(MainActivity.this) ||
                        connectingNotifications || notificationPermissionRequested) return;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The automatic prompt is shown once per install, as the preference is
                    // committed before asking, and never when the system suggests showing a
                    // rationale.
                    if (SelroraNotifications.prefs(MainActivity.this).getBoolean("autoPermissionPrompted", false) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) return;
                    SelroraNotifications.prefs(MainActivity.this).edit()
                        .putBoolean("autoPermissionPrompted", true).commit();
                    notificationPermissionRequested = true; automaticNotificationPermission = true;
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 60);
                    return;
                }
                if (!SelroraNotifications.canPostAny(MainActivity.this)) return;
                String cookie = CookieManager.getInstance().getCookie(
                    "https://www.lumina.example/api/private/app-devices/");
                if (cookie == null || cookie.isEmpty()) return;
                connectingNotifications = true;
                // After a start, the next automatic attempt waits at least 60 s. Failures are
                // silent, and the UI flags are reset in finally.
                nextNotificationEnrollment = SystemClock.elapsedRealtime() + 60_000;
                notificationIo.execute(() -> {
                    try {
                        SelroraNotifications.autoConnect(getApplicationContext(), cookie);
                        SelroraNotifications.refresh(getApplicationContext());
                    } catch (Exception ignored) {
                    } finally {
                        runOnUiThread(() -> {
                            connectingNotifications = false;
                            publishNotificationState();
                        });
                    }
                });
            });
    }

    /**
     * Handles only request 60 while a request is outstanding. A grant repeats the automatic check
     * or connects directly; connectAfterPermission lets onResume retry if connect bailed because
     * the activity was not yet resumed. A denial turns off automatic connection.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != 60 || !notificationPermissionRequested) return;
        notificationPermissionRequested = false;
        boolean automatic = automaticNotificationPermission;
        automaticNotificationPermission = false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            if (automatic) ensureNotificationConnection();
            else { connectAfterPermission = true; connectNotifications(); }
        } else {
            SelroraNotifications.declineAutoConnect(this); publishNotificationState();
        }
    }

    /**
     * Shows the error panel. It is hidden again by onPageStarted for an internal URL or by a
     * committed main-frame document.
     */
    private void showError(boolean mainFrame) {
        if (errorPanel != null) errorPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Records a failure only for the current, still uncommitted top URL, then shows the panel and
     * refreshes the bar so home stays enabled.
     */
    private void markMainFrameLoadFailed(String url) {
        if (url == null || web == null || mainFrameNavigationCommitted
                || !sameMainFrameUrl(Uri.parse(url), web.getUrl())) return;
        mainFrameLoadFailed = true;
        mainFrameFailedUrl = url;
        showError(true);
        refreshBrowserBar();
    }

    /**
     * A failure for a URL ending "#top" matches a current URL that lacks the fragment, but a
     * different query string does not match.
     */
    private boolean sameMainFrameUrl(Uri failed, String current) {
        if (failed == null || current == null) return false;
        Uri after = Uri.parse(current);
        // Fragments are ignored; they do not identify another document.
        return Objects.equals(failed.getScheme(), after.getScheme())
            && Objects.equals(failed.getHost(), after.getHost())
            && failed.getPort() == after.getPort()
            && Objects.equals(failed.getPath(), after.getPath())
            && Objects.equals(failed.getQuery(), after.getQuery());
    }

    private void applyDisplayPolicy(WebView view, String url) {
        WebDisplayPolicy.apply(view, url, () -> !isFinishing() && !isDestroyed());
    }

    /**
     * Rounds to whole pixels: 50 dp at density 2.0 is 100 px, and 120 dp at 2.75 is 330 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Marks the browser resumed and replaces any pending poll with one posted at once, but only
     * once the activity is resumed and the bar exists.
     */
    private void scheduleBrowserPoll() { browserResumed = true;
        browserHandler.removeCallbacks(browserPoll); if (resumed && web != null && browserBar != null) browserHandler.post(browserPoll); }
    /**
     * With a service snapshot, the address shows only when it is confirmed and displayable, and
     * the arrows follow the snapshot. Otherwise home pages disable the arrows and other pages use
     * native history. With no snapshot, internal non-home and app pages show their URL with native
     * history. Home stays usable on internal pages or after a load failure.
     */
    private void refreshBrowserBar() {
        if (browserBar == null || web == null) return;
        String url = web.getUrl();
        BrowserNavigation.Snapshot snapshot = browserSnapshot;
        if (snapshot != null) {
            String display = snapshot.confirmed && snapshot.canShowAddress() ? snapshot.url : null;
            if (snapshot.service) {
                browserBar.showAddress(display, "서비스 주소 확인 중");
                browserBar.setNavigationEnabled(snapshot.confirmed && snapshot.canGoBack,
                    snapshot.confirmed && snapshot.canGoForward);
            } else {
                browserBar.showAddress(display, "주소 확인 중");
                if (NavigationPolicy.home(url)) browserBar.setNavigationEnabled(false, false);
                else setNativeHistoryButtons(snapshot.confirmed);
            }
        } else if ((NavigationPolicy.internal(url) && !NavigationPolicy.home(url)) || isAppPage(url)) {
            browserBar.showAddress(NavigationPolicy.internal(url) ? url : null, "주소 확인 중");
            setNativeHistoryButtons(true);
        } else {
            browserBar.showAddress(null, "서비스 주소 확인 중");
            browserBar.setNavigationEnabled(false, false);
        }
        boolean homeEnabled = NavigationPolicy.internal(url) || mainFrameLoadFailed;
        browserBar.home.setEnabled(homeEnabled);
        browserBar.reload.setEnabled(canReloadFromBar());
    }

    /**
     * Runs after each snapshot. It sets code workbench mode from the code snapshot when a code
     * frame is reported, refreshes key forwarding and the code monitor, and restores orientation
     * if the VNC context changed.
     */
    private void refreshServiceExperience() {
        BrowserNavigation.Snapshot snapshot = reportedServiceSnapshot(null);
        if (CODE_PAGE_KIND.equals(currentServiceFrameKind)) snapshot = reportedCodeSnapshot();
        if (web instanceof NotesWebView) ((NotesWebView) web)
            .setCodeWorkbench(ServiceFrameAccess.codeWorkbenchCandidate(snapshot));
        if (remoteFrameKeys != null) remoteFrameKeys.refresh();
        if (codeResumeMonitor != null) codeResumeMonitor.refresh();
        String vncContext = ServiceFrameAccess.vncViewer(snapshot) ? snapshot.contextId : null;
        if (vncOrientationOverride && !Objects.equals(vncOrientationContext, vncContext)) {
            restoreVncOrientation();
        }
    }

    /**
     * Handles page messages by type. "service-context" records the frame, with action "none"
     * clearing it, and refreshes dependent helpers. Key and probe results go to their helpers.
     * "vnc-rotate" applies only to the current confirmed VNC frame on a resumed site page.
     */
    private void handleServiceNativeMessage(ServiceNativeMessage.Message message) {
        if (message == null) return;
        if ("service-context".equals(message.type)) {
            currentServiceFrameContextId = "none".equals(message.action) ? null : message.contextId;
            currentServiceFrameKind = "none".equals(message.action) ? null : message.action;
            serviceFrameFocused = message.focused;
            serviceFrameConfirmed = message.confirmed;
            if (remoteFrameKeys != null) remoteFrameKeys.refresh();
            if (vncOrientationOverride
                    && (!VNC_PAGE_KIND.equals(currentServiceFrameKind)
                    || !Objects.equals(vncOrientationContext, currentServiceFrameContextId))) {
                restoreVncOrientation();
            }
            if (codeResumeMonitor != null) codeResumeMonitor.refresh();
            if (web instanceof NotesWebView) ((NotesWebView) web)
                .setCodeWorkbench(ServiceFrameAccess.codeWorkbenchCandidate(
                    reportedCodeSnapshot()));
        } else if ("vnc-key-result".equals(message.type)) {
            if (remoteFrameKeys != null) remoteFrameKeys.onMessage(message);
        } else if ("code-probe-result".equals(message.type)) {
            if (codeResumeMonitor != null) codeResumeMonitor.result(
                message.contextId, message.requestId, message.network, message.ready);
        } else if ("vnc-rotate".equals(message.type) && resumed
                && web != null && NavigationPolicy.selroraPage(web.getUrl())
                && !NavigationPolicy.authentication(web.getUrl())
                && VNC_PAGE_KIND.equals(currentServiceFrameKind)
                && serviceFrameConfirmed
                && Objects.equals(message.contextId, currentServiceFrameContextId)
                && ServiceFrameAccess.vncViewer(browserSnapshot)
                && message.contextId.equals(browserSnapshot.contextId)) {
            // The first rotation saves the original requested orientation, so later rotations only
            // toggle. A landscape screen becomes portrait, and any other becomes sensor landscape.
            if (!vncOrientationOverride) {
                preVncRequestedOrientation = getRequestedOrientation();
                vncOrientationOverride = true;
                vncOrientationContext = message.contextId;
            }
            setRequestedOrientation(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Puts back the orientation saved before the first rotation. It does nothing when no override
     * is active.
     */
    private void restoreVncOrientation() {
        if (!vncOrientationOverride) return;
        vncOrientationOverride = false;
        vncOrientationContext = null;
        setRequestedOrientation(preVncRequestedOrientation);
    }

    /**
     * A new context id resets dismissal. A dismissed strip stays hidden for its context. Unknown
     * statuses fall back to the generic checking text.
     */
    private void showCodeRecovery(String contextId, String status) {
        if (codeRecoveryBar == null) return;
        if (!Objects.equals(codeRecoveryContext, contextId)) {
            codeRecoveryContext = contextId;
            codeRecoveryDismissed = false;
        }
        if (codeRecoveryDismissed) return;
        String text;
        switch (status) {
            case "offline": text = "Code 연결을 확인할 수 없어요"; break;
            case "http": text = "Code 서버 응답을 확인하지 못했어요"; break;
            case "auth": text = "Code 로그인이 필요해요"; break;
            case "blank": text = "Code 편집기가 아직 준비되지 않았어요"; break;
            default: text = "Code 편집기 연결을 확인 중이에요"; break;
        }
        codeRecoveryStatus.setText(text);
        codeRecoveryBar.setVisibility(View.VISIBLE);
        updateCodeRecoveryPosition();
    }

    private void hideCodeRecovery() {
        codeRecoveryContext = null;
        codeRecoveryDismissed = false;
        if (codeRecoveryBar != null) codeRecoveryBar.setVisibility(View.GONE);
    }

    /**
     * Places the strip just above the visible browser bar, or at the bottom edge while the bar is
     * hidden.
     */
    private void updateCodeRecoveryPosition() {
        if (codeRecoveryBar == null || browserBar == null) return;
        ViewGroup.LayoutParams layout = codeRecoveryBar.getLayoutParams();
        if (!(layout instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layout;
        int visibleHeight = browserBar.getVisibility() == View.VISIBLE
            ? Math.max(browserBar.getMeasuredHeight(), browserBar.getMinimumHeight()) : 0;
        if (params.bottomMargin != visibleHeight) {
            params.bottomMargin = visibleHeight;
            codeRecoveryBar.setLayoutParams(params);
        }
    }

    /**
     * Returns the browser snapshot only when the page's reported frame has the same context id
     * and, if kind is given, the same kind.
     */
    private BrowserNavigation.Snapshot reportedServiceSnapshot(String kind) {
        if (browserSnapshot == null || currentServiceFrameKind == null
                || !Objects.equals(currentServiceFrameContextId, browserSnapshot.contextId)
                || (kind != null && !kind.equals(currentServiceFrameKind))) return null;
        return browserSnapshot;
    }

    /**
     * Needs a reported code frame with a context id. A confirmed matching snapshot is returned as
     * is; otherwise a snapshot is built from the reported context and the fixed code origin.
     */
    private BrowserNavigation.Snapshot reportedCodeSnapshot() {
        if (!CODE_PAGE_KIND.equals(currentServiceFrameKind)
                || currentServiceFrameContextId == null) return null;
        BrowserNavigation.Snapshot confirmed =
            reportedServiceSnapshot(CODE_PAGE_KIND);
        if (confirmed != null && serviceFrameConfirmed) return confirmed;
        // Without a confirmed snapshot, fall back to the reported context on the Code origin.
        return new BrowserNavigation.Snapshot(currentServiceFrameContextId,
            "https://code.lumina.example/", false, false, false, true);
    }

    /**
     * Checked twice: before the dialog opens and again on confirm. The context must still match
     * the current snapshot and qualify as a code workbench before the reload script runs.
     */
    private void confirmCodeReload() {
        final BrowserNavigation.Snapshot snapshot = reportedCodeSnapshot();
        if (!resumed || !serviceNativeChannelSupported
                || !ServiceFrameAccess.codeWorkbenchCandidate(snapshot)) return;
        final String contextId = snapshot.contextId;
        new AlertDialog.Builder(this)
            .setMessage("현재 Code 편집기만 다시 연결합니다. 저장하지 않은 변경 내용이 사라질 수 있어요.")
            .setNegativeButton("취소", null)
            .setPositiveButton("다시 연결", (dialog, which) -> {
                if (!resumed || web == null) return;
                BrowserNavigation.Snapshot current =
                    browserSnapshot;
                if (current == null || !contextId.equals(current.contextId)
                        || !ServiceFrameAccess.codeWorkbenchCandidate(
                            reportedCodeSnapshot())) return;
                try {
                    web.evaluateJavascript(ServiceFrameScripts.reloadCode(
                        web.getUrl(), contextId), null);
                } catch (IllegalArgumentException ignored) { }
            })
            .show();
    }

    /**
     * Keys go to remote frame forwarding first; only keys it does not consume reach normal
     * activity dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        return remoteFrameKeys != null
            && remoteFrameKeys.dispatch(event, serviceNativeChannelSupported)
            || super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return remoteFrameKeys != null
            && remoteFrameKeys.dispatch(event, serviceNativeChannelSupported)
            || super.dispatchKeyShortcutEvent(event);
    }

    /**
     * Reload is allowed only while resumed, not editing the address, and on an internal
     * non-authentication page.
     */
    private boolean canReloadFromBar() {
        String current = web == null ? null : web.getUrl();
        return browserBar != null && !browserBar.isEditingAddress()
            && resumed && NavigationPolicy.internal(current)
            && !NavigationPolicy.authentication(current);
    }

    /**
     * Back and forward are enabled only when the adjacent history entry is internal and not an
     * authentication page, so the arrows never lead out of the app or into sign-in.
     */
    private void setNativeHistoryButtons(boolean confirmed) {
        boolean back = false, forward = false;
        if (confirmed && web != null) {
            WebBackForwardList history = web.copyBackForwardList();
            int item = history.getCurrentIndex();
            String previous;
            back = web.canGoBack() && item > 0 && NavigationPolicy.internal(
                previous = history.getItemAtIndex(item - 1).getUrl())
                && !NavigationPolicy.authentication(previous);
            forward = item >= 0 && item + 1 < history.getSize() && NavigationPolicy.internal(
                previous = history.getItemAtIndex(item + 1).getUrl())
                && !NavigationPolicy.authentication(previous);
        }
        browserBar.setNavigationEnabled(back, forward);
    }

    /**
     * The bar is hidden during fullscreen content. Before its first measure its height is 0, so 50
     * dp is reserved. The viewport, recovery strip and error panel margins all follow this height.
     */
    private void updateBrowserBarVisibility() {
        if (root == null || browserBar == null || webAreaParams == null) return;
        boolean visible = !fullscreenContent;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (browserBar.getVisibility() != visibility) browserBar.setVisibility(visibility);
        int measuredHeight = visible
            ? Math.max(browserBar.getMeasuredHeight(), browserBar.getMinimumHeight()) : 0;
        // Before the first layout the bar has no height yet; reserve its default size.
        if (visible && measuredHeight == 0) measuredHeight = dp(50);
        if (webAreaParams.bottomMargin != measuredHeight) {
            webAreaParams.bottomMargin = measuredHeight;
            viewport.setLayoutParams(webAreaParams);
        }
        updateCodeRecoveryPosition();
        if (cameraDebugOverlay != null) cameraDebugOverlay.post(this::refreshCameraDebugOverlay);
        if (errorPanel != null) {
            ViewGroup.LayoutParams errorLayout = errorPanel.getLayoutParams();
            if (errorLayout instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams error = (FrameLayout.LayoutParams) errorLayout;
                int errorMargin = visible ? measuredHeight : 0;
                if (error.bottomMargin != errorMargin) {
                    error.bottomMargin = errorMargin;
                    errorPanel.setLayoutParams(error);
                }
            }
        }
    }

    /**
     * The setting is persisted. Disabling it clears the input-method frame history and removes the
     * overlay. Enabling it creates the overlay once and starts the 700 ms refresh while resumed.
     */
    private void setCameraDebugEnabled(boolean enabled) {
        cameraDebugEnabled = enabled;
        displayPreferences.edit().putBoolean("camera-debug-enabled", enabled).apply();
        handler.removeCallbacks(cameraDebugRefresh);
        if (!enabled) {
            imeFrameHistory.clear();
            if (cameraDebugOverlay != null) root.removeView(cameraDebugOverlay);
            cameraDebugOverlay = null;
            return;
        }
        if (cameraDebugOverlay == null) {
            cameraDebugOverlay = new CameraDebugOverlay(this, root, browserBar,
                () -> setCameraDebugEnabled(false), this::copyCurrentCameraDiagnostics);
            root.addView(cameraDebugOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        refreshCameraDebugOverlay();
        if (resumed) handler.postDelayed(cameraDebugRefresh, 700);
    }

    private void refreshCameraDebugOverlay() {
        refreshCameraDebugOverlay(root == null ? null : root.getRootWindowInsets());
    }

    /**
     * Reads cutout diagnostics with any manual calibration for this window size, records the
     * window frame in history, and updates the overlay.
     */
    private void refreshCameraDebugOverlay(WindowInsets insets) {
        if (!cameraDebugEnabled || cameraDebugOverlay == null || root == null) return;
        DisplayCutoutDiagnostics diagnostics = DisplayCutoutDiagnostics.read(
            root, web, getWindowManager(), root.getDisplay(),
            ManualCutoutCalibration.load(displayPreferences, root.getWidth(), root.getHeight()));
        WindowFrameDiagnostics windowFrame = WindowFrameDiagnostics.capture(
            this, getWindow().getDecorView(), root, viewport, web, insets);
        imeFrameHistory.record(windowFrame);
        cameraDebugOverlay.update(diagnostics, windowFrame, imeFrameHistory.summary());
        // Keep the debug overlay on top, except while the calibration overlay is shown.
        if (cameraCalibrationOverlay == null
                && root.indexOfChild(cameraDebugOverlay) != root.getChildCount() - 1)
            root.bringChildToFront(cameraDebugOverlay);
    }

    /**
     * Only the current overlay may copy, so a removed overlay cannot. A fresh frame is captured
     * with the extra flag set before the payload is copied.
     */
    private void copyCurrentCameraDiagnostics(CameraDebugOverlay requester) {
        if (!cameraDebugEnabled || requester == null
                || requester != cameraDebugOverlay || root == null) return;
        WindowFrameDiagnostics windowFrame = WindowFrameDiagnostics.capture(
            this, getWindow().getDecorView(), root, viewport, web,
            root.getRootWindowInsets(), true);
        imeFrameHistory.record(windowFrame);
        requester.refreshWindowFrameForCopy(windowFrame, imeFrameHistory.summary());
        requester.copyText(requester.copyPayload());
    }

    /**
     * Posted so root has its laid-out size. It does nothing for a zero size, while an overlay is
     * already open, or when Android already reports a cutout.
     */
    private void beginCameraCalibration() {
        if (root == null || browserBar == null) return;
        root.post(() -> {
            if (root.getWidth() <= 0 || root.getHeight() <= 0
                    || cameraCalibrationOverlay != null) return;
            // Manual calibration is offered only while Android reports no cutout.
            if (!DisplayCutoutGeometry.currentBounds(root, getWindowManager(),
                    root.getDisplay()).rects.isEmpty()) {
                Toast.makeText(this, "Android가 현재 화면의 카메라 위치를 이미 제공합니다.",
                    Toast.LENGTH_SHORT).show();
                return;
            }
            Rect current = ManualCutoutCalibration.load(displayPreferences,
                root.getWidth(), root.getHeight());
            cameraCalibrationOverlay = new CameraCalibrationOverlay(this, root.getWidth(),
                root.getHeight(), current, browserBar, new CameraCalibrationOverlay.Listener() {
                // The size is checked again before saving, because calibrations are stored per
                // width and height; after saving, cutouts are republished.
                @Override public void save(Rect bounds) {
                    if (cameraCalibrationOverlay == null) return;
                    if (!cameraCalibrationOverlay.matchesWindow(root.getWidth(), root.getHeight())) {
                        closeCameraCalibration("화면 크기가 바뀌었습니다. 현재 화면에서 다시 보정하세요.");
                        return;
                    }
                    ManualCutoutCalibration.save(displayPreferences, root.getWidth(),
                        root.getHeight(), bounds);
                    closeCameraCalibration(null);
                    web.post(MainActivity.this::publishDisplayCutouts);
                    if (cameraDebugEnabled) refreshCameraDebugOverlay();
                }
                @Override public void cancel() { closeCameraCalibration(null); }
                @Override public void reset() {
                    ManualCutoutCalibration.clear(displayPreferences,
                        root.getWidth(), root.getHeight());
                    closeCameraCalibration("보정값을 지웠습니다. Android 자동 위치를 사용합니다.");
                    web.post(MainActivity.this::publishDisplayCutouts);
                    if (cameraDebugEnabled) refreshCameraDebugOverlay();
                }
            });
            root.addView(cameraCalibrationOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.bringChildToFront(cameraCalibrationOverlay);
            handler.removeCallbacks(cameraCalibrationMonitor);
            handler.postDelayed(cameraCalibrationMonitor, 500);
        });
    }

    private void checkCameraCalibrationSize() {
        if (cameraCalibrationOverlay != null && root != null
                && !cameraCalibrationOverlay.matchesWindow(root.getWidth(), root.getHeight()))
            closeCameraCalibration("화면 크기가 바뀌어 보정을 취소했습니다. 현재 화면에서 다시 시작하세요.");
    }

    private void closeCameraCalibration(String message) {
        handler.removeCallbacks(cameraCalibrationMonitor);
        if (cameraCalibrationOverlay != null && root != null)
            root.removeView(cameraCalibrationOverlay);
        cameraCalibrationOverlay = null;
        if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private void clearCurrentCameraCalibration() {
        if (root == null) return;
        ManualCutoutCalibration.clear(displayPreferences, root.getWidth(), root.getHeight());
        web.post(this::publishDisplayCutouts);
        if (cameraDebugEnabled) refreshCameraDebugOverlay();
    }

    /**
     * screenKeyboard holds the old value, and the stored value becomes its opposite. Old true
     * means the screen keyboard is now off: the hardware keyboard path is blocked and the IME is
     * hidden unless the address is being edited.
     */
    private void toggleKeyboardPolicy() {
        boolean screenKeyboard = displayPreferences.getBoolean("screen-keyboard", true);
        displayPreferences.edit().putBoolean("screen-keyboard", !screenKeyboard).apply();
        if (hardwareKeyboard != null) hardwareKeyboard.setBlocked(screenKeyboard);
        if (screenKeyboard && !(browserBar != null && browserBar.isEditingAddress())) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(web.getWindowToken(), 0);
        }
        if (browserBar != null) browserBar.setKeyboardBlocked(screenKeyboard);
    }

    /**
     * Clears every pending navigation target before the bar sends the user home.
     */
    private void clearPendingTargetsForHome() {
        pendingMusicOpen = false;
        SelroraNotifications.prefs(this).edit().remove("pendingTarget").remove("pendingOngoingTarget")
                .commit();
        clearPendingWidgetTarget();
    }

    /**
     * While editing, back only closes the editor. Service snapshots go back inside the frame only
     * when confirmed with history. Otherwise native back runs when the page is not home and the
     * previous entry is internal.
     */
    private void navigateBackFromBar() {
        if (browserBar == null || !resumed) return;
        if (browserBar.isEditingAddress()) { browserBar.finishEditing(); updateBrowserBarVisibility(); return; }
        BrowserNavigation.Snapshot snapshot = browserSnapshot;
        if (snapshot != null && snapshot.service) {
            if (snapshot.confirmed && snapshot.canGoBack)
                dispatchBrowserCommand("back", null, snapshot.contextId);
        } else if ((snapshot == null || snapshot.service || snapshot.confirmed) && !NavigationPolicy.home(
            web.getUrl()) && nativeBackAllowed()) web.goBack();
    }

    /**
     * Mirrors back: editing closes the editor, service frames move forward through the page, and
     * other pages use native forward when the next entry is internal.
     */
    private void navigateForwardFromBar() {
        BrowserNavigation.Snapshot snapshot = browserSnapshot;
        if (browserBar != null && browserBar.isEditingAddress()) {
            browserBar.finishEditing();
            updateBrowserBarVisibility();
            return;
        }
        if (snapshot != null && snapshot.service) {
            if (snapshot.confirmed && snapshot.canGoForward)
                dispatchBrowserCommand("forward", null, snapshot.contextId);
        } else if ((snapshot == null || snapshot.confirmed) && !NavigationPolicy.home(web.getUrl())
                && nativeForwardAllowed()) web.goForward();
    }

    private void navigateReloadFromBar() {
        if (!canReloadFromBar()) return;
        web.reload();
    }

    /**
     * Back is allowed only to an internal, non-authentication previous entry.
     */
    private boolean nativeBackAllowed() {
        if (!web.canGoBack()) return false;
        WebBackForwardList history = web.copyBackForwardList();
        int item = history.getCurrentIndex();
        if (item <= 0) return false;
        String previous = history.getItemAtIndex(item - 1).getUrl();
        return NavigationPolicy.internal(previous) && !NavigationPolicy.authentication(previous);
    }

    /**
     * A current index of -1 or a last entry leaves nothing to go forward to.
     */
    private boolean nativeForwardAllowed() {
        WebBackForwardList history = web.copyBackForwardList();
        int item = history.getCurrentIndex();
        if (item < 0 || item + 1 >= history.getSize()) return false;
        String next = history.getItemAtIndex(item + 1).getUrl();
        return NavigationPolicy.internal(next) && !NavigationPolicy.authentication(next);
    }

    /**
     * Runs on internal pages or after a failed load. Pending targets are cleared first. With a
     * snapshot the page gets a home command; otherwise a non-home internal page navigates its top
     * document.
     */
    private void navigateHomeFromBar() {
        if (browserBar != null && browserBar.isEditingAddress()) browserBar.finishEditing();
        final String current = web == null ? null : web.getUrl();
        if (!NavigationPolicy.internal(current) && !mainFrameLoadFailed) return;
        clearPendingTargetsForHome();
        if (mainFrameLoadFailed && mainFrameFailedUrl != null
                && sameMainFrameUrl(Uri.parse(mainFrameFailedUrl), current)) {
            // The failed document cannot run page script, so load home directly.
            web.loadUrl("https://www.lumina.example/");
            return;
        }
        BrowserNavigation.Snapshot snapshot = browserSnapshot;
        if (snapshot != null) dispatchBrowserCommand("home", null, snapshot.contextId);
        else if (!NavigationPolicy.home(current)) navigateTopDocument(current, "https://www.lumina.example/");
    }

    /**
     * Submissions are refused when the snapshot context changed, a service address is unconfirmed,
     * or the top URL or generation changed since editing began. Internal targets go through the
     * page or the top-document navigation. Home pages without a snapshot keep editing with a
     * toast. External targets open in another app.
     */
    private void navigateAddressFromBar(String input) {
        if (browserBar == null || !browserBar.isEditingAddress()) return;
        final String current = web == null ? null : web.getUrl();
        final BrowserNavigation.Snapshot snapshot = browserSnapshot;
        final String snapshotContext = snapshot == null ? null : snapshot.contextId;
        boolean service = snapshot != null && snapshot.service;
        if (!Objects.equals(snapshotContext, editContextId)
                || (service && (!snapshot.confirmed || !snapshot.canShowAddress()))) {
            Toast.makeText(this, "현재 서비스 주소가 바뀌었습니다. 주소를 다시 확인해 주세요.",
                Toast.LENGTH_SHORT).show();
            browserBar.finishEditing();
            updateBrowserBarVisibility();
            refreshBrowserBar();
            return;
        }
        if (!service && (!Objects.equals(current, editTopUrl) || browserGeneration != editGeneration)) {
            Toast.makeText(this, "페이지가 바뀌었습니다. 주소를 다시 확인해 주세요.",
                Toast.LENGTH_SHORT).show();
            browserBar.finishEditing();
            updateBrowserBarVisibility();
            refreshBrowserBar();
            return;
        }
        String target = normalizeAddress(input);
        if (target == null || !NavigationPolicy.external(target)) {
            Toast.makeText(this, "HTTPS 주소를 확인해 주세요.", Toast.LENGTH_SHORT).show();
            browserBar.addressInput.setError("유효한 HTTPS 주소를 입력하세요"); return;
        }
        browserBar.addressInput.setError(null);
        if (NavigationPolicy.internal(target)) {
            if (snapshot != null) {
                browserBar.finishEditing();
                updateBrowserBarVisibility();
                dispatchBrowserCommand("url", target, snapshot.contextId); return;
            }
            if (current != null && NavigationPolicy.internal(current)
                    && !NavigationPolicy.home(current)) {
                browserBar.finishEditing(); updateBrowserBarVisibility();
                navigateTopDocument(current, target); return;
            }
            Toast.makeText(this, "Lumina 서비스 주소를 확인하는 중입니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
            browserBar.finishEditing(); updateBrowserBarVisibility();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "이 주소를 열 브라우저를 찾지 못했어요.", Toast.LENGTH_SHORT).show();
        }
    }

    private String normalizeAddress(String value) {
        if (value == null) return null;
        String clean = value.trim();
        if (clean.isEmpty()) return null;
        for (int i = 0; i < clean.length(); i++) if (Character.isWhitespace(clean.charAt(i))) return null;
        if (clean.matches("(?i)^[a-z][a-z0-9+.-]*:.*") && !clean.matches("(?i)^https://.*")) return null;
        Uri parsed = Uri.parse(clean.matches("(?i)^https://.*") ? clean : "https://" + clean);
        String normalized = parsed.normalizeScheme().toString();
        return "https".equalsIgnoreCase(parsed.getScheme()) && NavigationPolicy.parse(normalized) != null &&
            !parsed.getPath().toLowerCase(Locale.ROOT).endsWith(".apk") ? normalized : null;
    }

    /**
     * Captures the context id, top URL and generation, so a submission after the page changes is
     * rejected.
     */
    private void beginAddressEdit() {
        if (browserBar == null || !browserBar.address.isEnabled()) return;
        editContextId = browserSnapshot == null ? null : browserSnapshot.contextId;
        editTopUrl = web == null ? null : web.getUrl();
        editGeneration = browserGeneration;
        browserBar.beginEditing(null);
        updateBrowserBarVisibility();
    }

    /**
     * Runs only on non-authentication site pages. The reply is dropped if the generation or URL
     * changed. A failed open-window shows a toast for the same context. For non-service snapshots,
     * a failed reply falls back to native history or top-document navigation. The poll then runs
     * after 100 ms so the bar catches up.
     */
    private void dispatchBrowserCommand(final String action, final String target, final String contextId) {
        if (web == null || !resumed || !NavigationPolicy.selroraPage(web.getUrl()) ||
            NavigationPolicy.authentication(web.getUrl())) return;
        final BrowserNavigation.Snapshot snapshot = browserSnapshot;
        final long generation = browserGeneration;
        final String pageUrl = web.getUrl();
        web.evaluateJavascript(BrowserNavigation.commandScript(action, target, contextId, pageUrl), value -> {
            if (generation != browserGeneration || web == null || !pageUrl.equals(web.getUrl())) return;
            if ("open-window".equals(action) && !"true".equals(value) && resumed && snapshot != null &&
                browserSnapshot != null && Objects.equals(snapshot.contextId, browserSnapshot.contextId))
                Toast.makeText(this, "앱 안에서 링크를 열 수 없어요. 다시 눌러 주세요.",
                    Toast.LENGTH_SHORT).show();
            if (!"true".equals(value) && snapshot != null && !snapshot.service &&
                browserSnapshot != null && !browserSnapshot.service && Objects.equals(snapshot.contextId,
                    browserSnapshot.contextId)) {
                if ("back".equals(action) && nativeBackAllowed()) web.goBack();
                else if ("forward".equals(action) && nativeForwardAllowed()) web.goForward();
                else if ("home".equals(action) && !NavigationPolicy.home(pageUrl))
                    navigateTopDocument(pageUrl, "https://www.lumina.example/");
                else if ("url".equals(action) && NavigationPolicy.internal(target))
                    navigateTopDocument(pageUrl, target);
            }
            browserHandler.removeCallbacks(browserPoll);
            browserHandler.postDelayed(browserPoll, 100);
        });
    }

    /**
     * Accepted only when the opener URL, generation and snapshot context are unchanged since the
     * window request and the popup URL passes readingPopup. The popup then opens through the
     * page's open-window command.
     */
    private boolean openInternalPopup(String popupUrl, String sourceUrl, long generation,
            BrowserNavigation.Snapshot snapshot) {
        if (web == null || !resumed || sourceUrl == null || !sourceUrl.equals(web.getUrl())
                || generation != browserGeneration || !NavigationPolicy.selroraPage(sourceUrl)
                || snapshot == null || browserSnapshot == null || !Objects.equals(
                snapshot.contextId, browserSnapshot.contextId)
                || !NavigationPolicy.readingPopup(popupUrl)) return false;
        dispatchBrowserCommand("open-window", popupUrl, snapshot.contextId);
        return true;
    }

    /**
     * Both URLs must be internal. A failed current document gets a direct loadUrl; otherwise the
     * page runs the navigation script.
     */
    private void navigateTopDocument(String currentUrl, String target) {
        if (web == null || !NavigationPolicy.internal(currentUrl)
                || !NavigationPolicy.internal(target)) return;
        // A document that failed to load cannot run the navigation script, so load the target directly.
        if (mainFrameLoadFailed && mainFrameFailedUrl != null
                && sameMainFrameUrl(Uri.parse(mainFrameFailedUrl), currentUrl)
                && sameMainFrameUrl(Uri.parse(currentUrl), web.getUrl())) {
            web.loadUrl(target); return;
        }
        web.evaluateJavascript(BrowserNavigation.navigateTopDocumentScript(currentUrl, target), null);
    }

    /**
     * The fields are cleared before the callback runs, so a re-entrant onHideCustomView finds no
     * view and returns.
     */
    private void leaveFullscreenContent() {
        if (fullscreenCustomView == null) return;
        root.removeView(fullscreenCustomView); fullscreenCustomView = null;
        WebChromeClient.CustomViewCallback callback = fullscreenCustomViewCallback;
        fullscreenCustomViewCallback = null; fullscreenContent = false;
        updateBrowserBarVisibility();
        if (callback != null) callback.onCustomViewHidden();
    }

    /**
     * Publishes only to the home document. System cutouts are combined with any manual calibration
     * and made relative to the WebView. Identical URL and payload pairs are skipped. A reply
     * counts as delivered only if the same document is still current and returned true.
     */
    private void publishDisplayCutouts() {
        if (web == null || root == null) return;
        String url = web.getUrl();
        if (!DisplayCutoutGeometry.isTrustedHomeDocument(url)) return;
        DisplayCutoutGeometry.Sources sources = DisplayCutoutGeometry.readSources(root,
            getWindowManager(), root.getDisplay());
        Rect manual = ManualCutoutCalibration.load(displayPreferences, root.getWidth(), root.getHeight());
        DisplayCutoutGeometry.Bounds bounds = DisplayCutoutGeometry.withManualFallback(root, sources, manual);
        int[] origin = new int[2];
        // The WebView origin is read in the same coordinate space as the bounds.
        if (bounds.screenCoordinates) web.getLocationOnScreen(origin); else web.getLocationInWindow(origin);
        List<DisplayCutoutGeometry.NormalizedRect> rects = DisplayCutoutGeometry.normalize(
            bounds.rects, origin[0], origin[1], web.getWidth(), web.getHeight(),
            web.getScaleX(), web.getScaleY()
        );
        JSONArray values = new JSONArray();
        for (DisplayCutoutGeometry.NormalizedRect rect : rects) {
            JSONObject item = new JSONObject();
            try {
                item.put("left", rect.left); item.put("top", rect.top);
                item.put("right", rect.right); item.put("bottom", rect.bottom);
                values.put(item);
            } catch (JSONException ignored) { }
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("version", 1); payload.put("rects", values);
        } catch (JSONException ignored) { return; }
        String state = url + "\n" + payload;
        if (!cutoutPublication.needsUpdate(state)) return;
        long generation = cutoutPublication.generation();
        cutoutPublication.markPending(state);
        web.evaluateJavascript(DisplayCutoutGeometry.publishScript(url, payload.toString()),
            result -> {
                boolean documentStillCurrent = web != null
                    && generation == cutoutPublication.generation()
                    && url.equals(web.getUrl())
                    && DisplayCutoutGeometry.isTrustedHomeDocument(web.getUrl());
                cutoutPublication.complete(generation, state,
                    documentStillCurrent && "true".equals(result));
            });
    }

    /**
     * Lays content into the cutout: always from API 30, short edges on API 28–29. From API 30 the
     * window no longer fits system windows, layout is stable, and the IME adjust mode becomes
     * ADJUST_NOTHING, because root padding handles the keyboard.
     */
    @SuppressLint({"InlinedApi", "WrongConstant"})
    private void configureDisplayWindow() {
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            int cutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            if (attributes.layoutInDisplayCutoutMode != cutoutMode) {
                attributes.layoutInDisplayCutoutMode = cutoutMode;
                window.setAttributes(attributes);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            View decorView = window.getDecorView();
            int visibilityOptions = decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            if (decorView.getSystemUiVisibility() != visibilityOptions)
                decorView.setSystemUiVisibility(visibilityOptions);
            // Clears only the adjust bits and sets ADJUST_NOTHING, keeping the soft-input state
            // bits unchanged.
            int adjust = window.getAttributes().softInputMode
                & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
            if (window.getAttributes().softInputMode != adjust) window.setSoftInputMode(adjust);
        }
    }

    /**
     * Root has already padded for these insets, so children get zeros and no cutout. From API 30
     * both the visible and ignoring-visibility values are zeroed.
     */
    private WindowInsets childInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int handled = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime();
            int visibilityPolicy = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            return new WindowInsets.Builder(insets).setInsets(handled, Insets.NONE)
                .setInsetsIgnoringVisibility(visibilityPolicy, Insets.NONE)
                .setDisplayCutout(null).build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new WindowInsets.Builder(insets).setSystemWindowInsets(Insets.NONE)
                .setStableInsets(Insets.NONE).setDisplayCutout(null).build();
        }
        WindowInsets consumed = insets.replaceSystemWindowInsets(0, 0, 0, 0).consumeStableInsets();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? consumed.consumeDisplayCutout() : consumed;
    }

    /**
     * Hides only the status bar. A swipe shows it for a while, after which it hides again.
     */
    private void hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars());
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() | flags);
        }
    }

    /**
     * Regaining focus hides the status bar again. Losing it resets key forwarding, stops the code
     * monitor, and tells a site page to deactivate VNC input.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        activityWindowFocused = hasFocus;
        if (hasFocus) hideStatusBar();
        else {
            if (remoteFrameKeys != null) remoteFrameKeys.reset();
            if (codeResumeMonitor != null) codeResumeMonitor.stop();
            if (web != null && NavigationPolicy.selroraPage(web.getUrl())
                    && !NavigationPolicy.authentication(web.getUrl())) {
                try {
                    web.evaluateJavascript(ServiceFrameScripts.deactivateVnc(web.getUrl()), null);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Saves the share flag with the WebView history before the superclass state.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("pendingSharePage", pendingSharePage);
        web.saveState(outState); super.onSaveInstanceState(outState);
    }

    /**
     * A lease begins only for a real pause of an active T3 connection, not for finishing or
     * configuration changes. VNC input is deactivated, all pollers stopped, and cookies flushed
     * before the WebView pauses.
     */
    @Override protected void onPause() {
        if (resumed && !isFinishing() && !isChangingConfigurations()
                && web != null && isActiveT3Connection(web.getUrl(), browserSnapshot)) {
            BackgroundConnectionLease.begin(this);
        }
        if (web != null && NavigationPolicy.selroraPage(web.getUrl())
                && !NavigationPolicy.authentication(web.getUrl())) {
            try {
                web.evaluateJavascript(ServiceFrameScripts.deactivateVnc(web.getUrl()), null);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (remoteFrameKeys != null) remoteFrameKeys.reset();
        if (codeResumeMonitor != null) codeResumeMonitor.stop();
        resumed = false; browserResumed = false; browserHandler.removeCallbacks(browserPoll);
        checkingBrowser = false;
        handler.removeCallbacks(cameraDebugRefresh); handler.removeCallbacks(cameraCalibrationMonitor);
        handler.removeCallbacks(deliver);
        if (notificationPolling != null) notificationPolling.stop();
        CookieManager.getInstance().flush();
        if (web != null) web.onPause(); if (updates != null) updates.onPause();
        super.onPause();
    }

    /**
     * Ends any lease, restarts both pollers with an immediate deliver pass, retries targets,
     * schedules background jobs, and restarts notification polling.
     */
    @Override protected void onResume() {
        super.onResume(); BackgroundConnectionLease.end(this); hideStatusBar();
        if (web != null) web.onResume(); resumed = true; scheduleBrowserPoll();
        handler.removeCallbacks(deliver); handler.post(deliver); deliverWidgetTarget(); deliverMusicOpen();
        if (updates != null) updates.onResume();
        SelroraNotificationJob.schedule(this);
        InvestWidgetRefreshJob.schedule(this, true);
        if (connectAfterPermission) connectNotifications();
        if (cameraDebugEnabled) {
            refreshCameraDebugOverlay();
            handler.removeCallbacks(cameraDebugRefresh);
            handler.postDelayed(cameraDebugRefresh, 700);
        }
        if (cameraCalibrationOverlay != null) handler.postDelayed(cameraCalibrationMonitor, 500);
        if (notificationPolling == null) notificationPolling = new ForegroundNotificationPolling(
            this, handler, notificationIo, this::publishNotificationState);
        notificationPolling.start();
    }

    @Override public void onBackPressed() { handleBack(); }

    /**
     * Priority: close calibration, leave fullscreen, close address editing. Service frames go
     * back, close, or go home. Unconfirmed snapshots, home, or no usable history send a non-home
     * page home; on home a dialog asks before finishing. Otherwise native back.
     */
    private void handleBack() {
        if (cameraCalibrationOverlay != null) { closeCameraCalibration(null);
            return; }
        if (fullscreenContent) { leaveFullscreenContent(); return; }
        if (browserBar != null && browserBar.isEditingAddress()) {
            browserBar.finishEditing(); updateBrowserBarVisibility(); return;
        }
        BrowserNavigation.Snapshot snapshot = browserSnapshot;
        if (snapshot != null && snapshot.service) {
            if (snapshot.confirmed && snapshot.canGoBack) navigateBackFromBar();
            else if (snapshot.closeOnBack)
                dispatchBrowserCommand("close", null, snapshot.contextId);
            else navigateHomeFromBar();
        }
        else if ((snapshot != null && !snapshot.confirmed) || NavigationPolicy.home(web.getUrl())
                || !nativeBackAllowed()) {
            if (!NavigationPolicy.home(web.getUrl())) {
                // Without usable history, return to the home page.
                String current = web.getUrl();
                if (NavigationPolicy.internal(current) && !NavigationPolicy.authentication(current)) {
                    navigateTopDocument(current, "https://www.lumina.example/");
                } else {
                    web.loadUrl("https://www.lumina.example/");
                }
                return;
            }
            new AlertDialog.Builder(this).setMessage("Lumina을 종료할까요?")
                .setNegativeButton("계속 보기", null).setPositiveButton("종료", (d, w) -> finish()).show();
        } else web.goBack();
    }

    /**
     * Stops helpers and restores orientation before bumping both generations, so late callbacks do
     * nothing. Overlays are removed, the picker answered with null, and the executors shut down.
     * The WebView is detached before it is destroyed.
     */
    @Override protected void onDestroy() {
        if (musicBridge != null) musicBridge.close();
        if (remoteFrameKeys != null) remoteFrameKeys.reset();
        if (codeResumeMonitor != null) codeResumeMonitor.stop();
        restoreVncOrientation();
        BackgroundConnectionLease.end(this);
        resumed = false; browserResumed = false; browserHandler.removeCallbacks(browserPoll);
        browserGeneration++; appPage = false; selroraPage = false; pickerGeneration++;
        handler.removeCallbacks(cameraDebugRefresh); handler.removeCallbacks(cameraCalibrationMonitor);
        handler.removeCallbacks(deliver);
        if (notificationPolling != null) notificationPolling.stop();
        if (cameraDebugOverlay != null && root != null) root.removeView(cameraDebugOverlay);
        cameraDebugOverlay = null;
        if (cameraCalibrationOverlay != null && root != null)
            root.removeView(cameraCalibrationOverlay);
        cameraCalibrationOverlay = null;
        if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = null;
        activePickerRequest = -1;
        pickerInboxId = null; pickerNoteId = null;
        io.shutdown(); notificationIo.shutdown(); if (inboxPicker != null) inboxPicker.close();
        if (updates != null) updates.close(); if (popupNavigation != null) popupNavigation.close();
        viewport.removeView(web); web.destroy(); super.onDestroy();
    }

    /**
     * While code workbench mode is on, the view stays scrolled to the origin and refuses
     * scroll-into-view requests. Its input connections go through notesInputConnection.
     */
    private class NotesWebView extends WebView {
        private boolean codeWorkbench;

        NotesWebView() { super(MainActivity.this); }

        /**
         * Entering workbench mode scrolls once to the origin. Leaving it leaves the scroll
         * position where it is.
         */
        void setCodeWorkbench(boolean enabled) {
            if (codeWorkbench == enabled) return;
            codeWorkbench = enabled;
            if (enabled) super.scrollTo(0, 0);
        }

        @Override public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
            return !codeWorkbench && super.requestRectangleOnScreen(rectangle, immediate);
        }

        @Override public void scrollTo(int x, int y) {
            super.scrollTo(codeWorkbench ? 0 : x, codeWorkbench ? 0 : y);
        }

        @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            // Any scroll in workbench mode is pulled back to the origin instead of being reported.
            if (codeWorkbench && (x != 0 || y != 0)) super.scrollTo(0, 0);
            else super.onScrollChanged(x, y, oldX, oldY);
        }

        @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            return notesInputConnection(super.onCreateInputConnection(outAttrs), outAttrs);
        }
    }
}
