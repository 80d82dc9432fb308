/*
 * Robolectric shadow that stands in for WebView and for the glue androidx.webkit expects from a
 * WebView APK. Scripts the app evaluates are recorded in order, and layout and focus calls run the
 * real View and ViewGroup code so the view gets a size and can take focus. The factory proxy
 * answers the feature query and, for each created WebView, hands back a handler that records web
 * message listeners in the shared LISTENERS map. A test calls post only after the app has added a
 * listener under that name; post invokes it with proxy message and reply objects and returns the
 * replies.
 */
package com.selrora.webapp;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The test host's part of the WebView (robolectric.properties): the glue that a WebView APK hands
 * androidx.webkit, offering web message listeners, a page posting to them, a record of the
 * scripts the app runs in the page, and the WebView's frame, focus and load progress.
 */
@Implements(WebView.class)
public class WebViewGlue extends ShadowWebView {
    /**
     * Listener handlers per WebView, keyed by JS object name. Weak keys let a WebView that is no
     * longer referenced drop its entry. Every access locks the map itself.
     */
    private static final Map<WebView, Map<String, InvocationHandler>> LISTENERS = new WeakHashMap<>();

    /** Every script the app hands this WebView, in order. */
    final List<String> evaluated = new ArrayList<>();

    /**
     * Recording first and then calling ShadowWebView keeps its own bookkeeping, such as
     * getLastEvaluatedJavascript, working alongside this list.
     */
    @Override @Implementation protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }

    /**
     * The cast holds only while this class is the active WebView shadow. The live list is
     * returned, so scripts evaluated later still show up in it.
     */
    static List<String> scripts(WebView view) {
        return ((WebViewGlue) org.robolectric.shadow.api.Shadow.extract(view)).evaluated;
    }

    /**
     * Injected by Robolectric; the reflector calls below need the real view to run the unshadowed
     * View and ViewGroup code on.
     */
    @org.robolectric.annotation.RealObject private WebView real;

    /** A WebView takes the frame its parent lays it out in, as Chromium's view delegate does. */
    @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
        // direct = true runs View's own setFrame rather than any shadowed one, so the frame is
        // stored and width and height follow the layout.
        return org.robolectric.util.reflector.Reflector.reflector(Frame.class, real).setFrame(left, top, right, bottom);
    }

    @org.robolectric.util.reflector.ForType(value = android.view.View.class, direct = true)
    interface Frame {
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** And takes focus as a view group does. */
    @Implementation protected boolean requestFocus(int direction, android.graphics.Rect previous) {
        // Runs ViewGroup's own focus search; createWebView below makes the view focusable in touch
        // mode so this can succeed.
        return org.robolectric.util.reflector.Reflector.reflector(Focus.class, real).requestFocus(direction, previous);
    }

    @org.robolectric.util.reflector.ForType(value = android.view.ViewGroup.class, direct = true)
    interface Focus {
        boolean requestFocus(int direction, android.graphics.Rect previous);
    }

    /** The pages the tests open have finished loading (Site.open). */
    @Implementation protected int getProgress() {
        // Fixed value: no load state is consulted, so a page still loading also reports 100.
        return 100;
    }

    /**
     * androidx.webkit loads its glue class by name through this loader, which resolves to
     * SupportLibReflectionUtil in the test tree.
     */
    @Implementation protected static ClassLoader getWebViewClassLoader() {
        return WebViewGlue.class.getClassLoader();
    }

    public static InvocationHandler factory() {
        return (proxy, method, args) -> {
            // Only this feature is reported, so androidx.webkit treats web message listeners as
            // supported and every other feature as not. Methods other than these two return null.
            if ("getSupportedFeatures".equals(method.getName())) return new String[] {"WEB_MESSAGE_LISTENER"};
            if (!"createWebView".equals(method.getName())) return null;
            WebView view = (WebView) args[0];
            view.setFocusableInTouchMode(true);
            // Per-view handler: for addWebMessageListener, values[0] is the name and values[2] the
            // listener, and values[1] is not read. Adding the same name again replaces the earlier
            // handler, and removing a listener from a view with no entry does nothing.
            return (InvocationHandler) (webProxy, call, values) -> {
                synchronized (LISTENERS) {
                    if ("addWebMessageListener".equals(call.getName()))
                        LISTENERS.computeIfAbsent(view, key -> new HashMap<>()).put((String) values[0], (InvocationHandler) values[2]);
                    else if ("removeWebMessageListener".equals(call.getName()) && LISTENERS.containsKey(view))
                        LISTENERS.get(view).remove((String) values[0]);
                }
                return null;
            };
        };
    }

    /** The page at origin posts data to window[name]; the list collects what the app replies to it. */
    static List<String> post(WebView view, String name, String origin, boolean mainFrame, String data) throws Throwable {
        InvocationHandler listener;
        synchronized (LISTENERS) {
            // The default map is not stored, so looking up a view that never registered leaves
            // LISTENERS unchanged.
            listener = LISTENERS.getOrDefault(view, new HashMap<>()).get(name);
        }
        if (listener == null) throw new AssertionError("no listener " + name);
        List<String> replies = new ArrayList<>();
        // Message proxy: it gives the data, no ports and no features, and returns null for any
        // other call.
        InvocationHandler message = (proxy, method, args) -> "getData".equals(method.getName()) ? data
            : "getPorts".equals(method.getName()) ? new InvocationHandler[0]
            : "getSupportedFeatures".equals(method.getName()) ? new String[0] : null;
        // Single-slot holder, since the lambda can only capture effectively final variables. It
        // caches the peer so repeated getOrCreatePeer calls return one object.
        Object[] peer = {null};
        InvocationHandler reply = (proxy, method, args) -> {
            if ("getOrCreatePeer".equals(method.getName())) {
                // The Callable that builds the peer runs once, on the first request.
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
            // Replies are appended under a lock on the same list that post returns, so a reply
            // posted after post has returned still appears in it later.
            if ("postMessage".equals(method.getName())) synchronized (replies) { replies.add((String) args[0]); }
            return "getSupportedFeatures".equals(method.getName()) ? new String[0] : null;
        };
        // The parameter types must match the boundary interface exactly, because the listener
        // handler receives this Method and dispatches on it.
        Method onPost = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
            WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        // The listener runs on the caller's thread, so replies it posts during the call are
        // already in the list on return.
        listener.invoke(null, onPost, new Object[] {view, message, Uri.parse(origin), mainFrame, reply});
        return replies;
    }
}
