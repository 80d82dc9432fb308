/*
 * Rewrites the viewport meta tags of an internal page so it lays out at device width with a fixed
 * initial scale. apply reads the current tag contents with one script, rewrites each with
 * viewportContent in Java, and writes them back with a second script only if the page still holds
 * exactly the contents that were read. The ActiveDocument callback and the WebView's current URL
 * are checked before the read and again in the read's result callback, so a result that arrives
 * after navigation is dropped.
 */
package com.selrora.webapp;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Forces a fixed viewport scale and device-width layout on internal pages. */
final class WebDisplayPolicy {
    /**
     * Written into the appended initial-scale token and into any clamped minimum-scale or
     * maximum-scale token.
     */
    static final String SCALE = "0.75";

    /**
     * Checked before the read and again in the asynchronous result callback; returning false stops
     * the update.
     */
    interface ActiveDocument {
        boolean active();
    }

    /** Removes conflicting scale constraints and leaves the final scale tokens last. */
    static String viewportContent(String content) {
        ArrayList<String> tokens = new ArrayList<>();
        // Splits on commas, semicolons, or whitespace that comes before a name= pair, so "width=1
        // user-scalable=no" yields two tokens.
        for (String raw : content.split("[,;]|\\s+(?=[A-Za-z][A-Za-z-]*\\s*=)")) {
            String token = raw.trim();
            if (token.isEmpty()) continue;
            int equals = token.indexOf('=');
            String name = (equals < 0 ? token : token.substring(0, equals)).trim().toLowerCase(Locale.ROOT);
            // The author's width and initial-scale are dropped because fixed values are appended
            // after the loop.
            if (name.equals("width") || name.equals("initial-scale")) continue;
            if (equals >= 0 && (name.equals("minimum-scale") || name.equals("maximum-scale"))) {
                try {
                    double scale = Double.parseDouble(token.substring(equals + 1).trim());
                    // Clamps bounds that would exclude 0.75: "maximum-scale=0.5" becomes
                    // "maximum-scale=0.75", so "width=1024, initial-scale=1, maximum-scale=0.5"
                    // returns "maximum-scale=0.75, width=device-width, initial-scale=0.75".
                    if (Double.isFinite(scale) && scale > 0
                            && (name.equals("minimum-scale") ? scale > 0.75 : scale < 0.75)) {
                        token = name + "=" + SCALE;
                    }
                } catch (NumberFormatException ignored) {
                    // Preserve platform handling for malformed author scale values.
                }
            }
            tokens.add(token);
        }
        // Empty or blank content still yields just these two tokens.
        tokens.add("width=device-width");
        tokens.add("initial-scale=" + SCALE);
        StringBuilder output = new StringBuilder();
        for (String token : tokens) {
            if (output.length() != 0) output.append(", ");
            output.append(token);
        }
        return output.toString();
    }

    private static String guard(String url) {
        // JavaScript expression that is true in a subframe, or when the page URL no longer equals
        // url after URL parsing; JSONObject.quote turns url into a JS string literal.
        return "window.top!==window||location.href!==new URL(" + JSONObject.quote(url) + ").href";
    }

    private static final int MAX_VIEWPORT_META = 16;

    static void apply(WebView view, String url, ActiveDocument document) {
        if (!document.active() || !NavigationPolicy.internal(url) || !url.equals(view.getUrl())) return;
        String read = "(function(){if(" + guard(url) + ")return null;"
                + "const m=Array.from(document.querySelectorAll('meta[name=\"viewport\" i]'));"
                + "if(m.length>" + MAX_VIEWPORT_META + ")return null;"
                + "return m.map(x=>x.content);})()";
        view.evaluateJavascript(read, value -> {
            if (!document.active() || !url.equals(view.getUrl())) return;
            try {
                // A null script result (guard tripped or too many tags) makes this constructor
                // throw, and the catch below absorbs it.
                JSONArray before = new JSONArray(value);
                if (before.length() > MAX_VIEWPORT_META) return;
                JSONArray after = new JSONArray();
                // Having no viewport tag counts as a change, so a new tag gets inserted.
                boolean changed = before.length() == 0;
                for (int index = 0; index < before.length(); index++) {
                    String originalValue = before.getString(index);
                    // A single tag longer than 4096 characters abandons the whole update.
                    if (originalValue.length() > 4096) return;
                    String updated = viewportContent(originalValue);
                    after.put(updated);
                    changed |= !originalValue.equals(updated);
                }
                if (!changed) return;
                if (before.length() == 0) after.put(viewportContent(""));
                // Compare-and-set: the write script aborts if the tag count or any content differs
                // from before, and it adds one tag to head only when none existed.
                view.evaluateJavascript("(function(){if(" + guard(url) + ")return false;"
                        + "const before=" + before + ",after=" + after + ";"
                        + "const m=Array.from(document.querySelectorAll('meta[name=\"viewport\" i]'));"
                        + "if(m.length!==before.length||m.some((x,i)=>x.content!==before[i]))return false;"
                        + "if(!m.length){if(!document.head)return false;const x=document.createElement('meta');"
                        + "x.name='viewport';x.content=after[0];document.head.appendChild(x);}"
                        + "else m.forEach((x,i)=>{if(x.content!==after[i])x.content=after[i];});return true;})()", null);
            } catch (Exception ignored) {
                // The platform viewport computation should continue if the page changed or the value is invalid JSON.
            }
        });
    }
}
