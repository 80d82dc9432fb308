/*
 * Hosts one locked-down child WebView for a new-window request and uses it only to catch the
 * popup's first top-level navigation. open() builds the child with scripts, storage, file and
 * content access, and network loads turned off. It stores the child in pending, arms a ten-second
 * expiry that calls close(), and hands the child to the requester through the transport message.
 * The client's dispatch sends the URL to InternalLink or to a browsable VIEW intent, then clears
 * expiry and pending and destroys the child. Because open refuses while pending is set, at most
 * one popup exists at a time.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

/** Accepts one sandboxed popup at a time and discards it after its first navigation or a timeout. */
final class PopupNavigation {
    private final Activity activity;
    private final Handler handler;
    private final Active active;
    /**
     * Child from the last accepted open that is not yet discarded, or null when open may accept a
     * new popup.
     */
    private WebView pending;
    /**
     * Timeout posted on handler for pending; it is removed whenever the child is discarded, so it
     * does not fire later.
     */
    private Runnable expiry;

    PopupNavigation(Activity activity, Handler handler, Active active) {
        this.activity = activity;
        this.handler = handler;
        this.active = active;
    }

    /**
     * Returns false to decline the popup: a request without a user gesture, an inactive state, a
     * popup already pending, or a message without a transport or target.
     */
    boolean open(boolean userGesture, Message message, InternalLink internalLink) {
        if (!userGesture || !active.get() || pending != null || message == null
                || !(message.obj instanceof WebView.WebViewTransport) || message.getTarget() == null) return false;
        WebView child = new WebView(activity);
        WebSettings settings = child.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(child, false);
        // Set before the client is attached, so dispatch's identity check matches this child.
        pending = child;
        child.setWebViewClient(new WebViewClient() {
            private boolean dispatch(String location) {
                // Callbacks from a child already discarded by timeout, close or an earlier
                // dispatch are swallowed without acting.
                if (pending != child) return true;
                if (active.get() && NavigationPolicy.readingPopup(location)) {
                    // A short toast is shown when no InternalLink is given or it returns false.
                    if (internalLink == null || !internalLink.open(location)) Toast.makeText(activity, "앱 안에서 링크를 열 수 없어요. 다시 눌러 주세요.", Toast.LENGTH_SHORT).show();
                } else if (active.get() && NavigationPolicy.external(location)) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(location))
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(activity, "링크를 열 브라우저를 찾지 못했어요.", Toast.LENGTH_SHORT).show();
                    }
                }
                // Destroy is posted rather than called, so it runs after this callback returns.
                child.stopLoading();
                if (expiry != null) handler.removeCallbacks(expiry);
                expiry = null; pending = null; handler.post(child::destroy);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are blocked outright, and non-GET main-frame requests pass
                // an empty location instead of their URL.
                if (!request.isForMainFrame()) return true;
                return dispatch("GET".equals(request.getMethod()) ? request.getUrl().toString() : "");
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String location) { return dispatch(location); }
            // Any page other than about:blank is stopped as soon as it starts.
            @Override public void onPageStarted(WebView view, String location, Bitmap icon) { if (!"about:blank".equals(location)) view.stopLoading(); }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
        });
        // The popup is discarded after ten seconds if it never navigates.
        expiry = this::close;
        // expiry keeps the same Runnable instance, so removeCallbacks can later match it.
        handler.postDelayed(expiry, 10_000L);
        ((WebView.WebViewTransport) message.obj).setWebView(child);
        // Delivering the message is what attaches the child as the popup.
        message.sendToTarget();
        return true;
    }

    /**
     * Clears the timer and pending even when no popup exists, so repeated calls do nothing more.
     */
    void close() {
        if (expiry != null) handler.removeCallbacks(expiry); expiry = null;
        WebView discard = pending; pending = null;
        if (discard != null) { discard.stopLoading(); discard.destroy(); }
    }

    interface Active { boolean get(); }
    interface InternalLink { boolean open(String url); }
}
