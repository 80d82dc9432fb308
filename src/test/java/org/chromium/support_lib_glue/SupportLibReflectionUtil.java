/*
 * Gives androidx.webkit, which looks this class up through WebView's class loader, the provider
 * factory proxy from WebViewGlue.factory.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

/** The WebView APK's entry point for androidx.webkit, as the test host provides it (com.selrora.webapp.WebViewGlue). */
public final class SupportLibReflectionUtil {
    public static InvocationHandler createWebViewProviderFactory() {
        return com.selrora.webapp.WebViewGlue.factory();
    }

    private SupportLibReflectionUtil() {}
}
