/*
 * Builds a page script from the bundled hardware-keyboard.js asset, with the current blocked flag
 * and the allowed origin list filled in, and runs it in the WebView. The constructor gathers
 * origins and reads the asset before register(), because script() and the document-start
 * registration both need them. register() installs the script to run at document start for those
 * origins when the WebView supports it. setBlocked() re-registers only on a real change, but
 * always calls apply(), which also runs the script in the page already loaded.
 */
package com.selrora.webapp;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

final class HardwareKeyboard {
    private final WebView web;
    private final String source;
    private final Set<String> origins = new LinkedHashSet<>();
    private ScriptHandler documentScript;
    private boolean blocked;
    HardwareKeyboard(WebView web, boolean blocked) {
        this.web = web;
        this.blocked = blocked;
        addOrigin("https://www.lumina.example/");
        for (String url : BuildConfig.INTERNAL_URLS) addOrigin(url);
        try (InputStream stream = web.getContext().getAssets().open("hardware-keyboard.js")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) != -1;) bytes.write(buffer, 0, count);
            source = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Missing keyboard policy", e);
        }
        register();
    }
    private void addOrigin(String value) {
        URI parsed = NavigationPolicy.parse(value);
        if (parsed != null) origins.add(parsed.getScheme() + "://" + parsed.getHost() +
                (parsed.getPort() == -1 ? "" : ":" + parsed.getPort()));
    }
    private String script() {
        StringBuilder array = new StringBuilder();
        for (String origin : origins) {
            if (array.length() > 0) array.append(',');
            // JSONObject.quote makes each origin a quoted, escaped string, so two origins become a
            // JavaScript array body like "a","b".
            array.append(JSONObject.quote(origin));
        }
        String values = array.toString();
        // Applies the policy on trusted origins and, from the top window, forwards it to up to 128 nested frames.
        return "(function(){var allowed=[" + values + "];" +
            "if(allowed.includes(location.origin)){" + source
                .replace("__SELRORA_BLOCK_SOFT_KEYBOARD__", Boolean.toString(blocked))
                .replace("__SELRORA_TRUSTED_ORIGINS__", "[" + values + "]") + "}" +
            "if(window.top===window){var msg={type:'selrora-keyboard-policy',blocked:" + blocked +
                "};var pending=[window],sent=0;while(pending.length&&sent<128){var parent=pending.pop(),count=0;" +
                "try{count=parent.length;}catch(e){}for(var i=0;i<count&&sent<128;i++){try{var child=parent.frames[i];" +
                "for(var j=0;j<allowed.length;j++)child.postMessage(msg,allowed[j]);pending.push(child);sent++;}catch(e){}}}}})()";
    }
    private void register() {
        // Without document-start support nothing is registered, and only apply() reaches pages.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
        // The old registration is removed first so only one copy runs, the one carrying the
        // current blocked value.
        if (documentScript != null) {
            documentScript.remove();
            documentScript = null;
        }
        documentScript = WebViewCompat.addDocumentStartJavaScript(web, script(), origins);
    }
    void setBlocked(boolean value) {
        if (blocked != value) {
            blocked = value;
            register();
        }
        // Runs even when the value is unchanged, so the loaded page gets the current state without
        // reloading.
        apply(web);
    }
    void apply(WebView target) {
        // Only pages that NavigationPolicy.internal accepts get the script; the null callback
        // discards its result.
        if (NavigationPolicy.internal(target.getUrl())) target.evaluateJavascript(script(), null);
    }
}
