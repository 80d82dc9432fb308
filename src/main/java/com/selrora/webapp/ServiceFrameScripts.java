/*
 * Builds JavaScript source that, when evaluated in the shell page, calls
 * window.SelroraServiceFrames to probe a code context, reload it, or deactivate the active frame.
 * Each builder throws IllegalArgumentException for a shellUrl that is not a selrora page or is an
 * authentication page. The emitted function returns false unless it runs in the top window, on the
 * fixed origin, at exactly shellUrl. Every script evaluates to a boolean.
 */
package com.selrora.webapp;

import org.json.JSONObject;

final class ServiceFrameScripts {
    private ServiceFrameScripts() {
    }

    /**
     * Throws IllegalArgumentException unless shellUrl is a selrora page and not an authentication
     * page.
     */
    static String codeProbe(String shellUrl, String contextId, String requestId) {
        if (!NavigationPolicy.selroraPage(shellUrl)
                || NavigationPolicy.authentication(shellUrl)) {
            throw new IllegalArgumentException("Unsupported service shell");
        }
        // JSONObject.quote escapes quotes, backslashes and control characters, so each value
        // becomes one JS string literal; !! turns a missing helper or a falsy return into false.
        return "(function(){if(window.top!==window||location.origin!=="
                + JSONObject.quote("https://www.lumina.example")
                + "||location.href!==" + JSONObject.quote(shellUrl)
                + ")return false;var a=window.SelroraServiceFrames;"
                + "return !!(a&&a.codeProbe&&a.codeProbe("
                + JSONObject.quote(contextId) + ","
                + JSONObject.quote(requestId) + "));})()";
    }

    static String reloadCode(String shellUrl, String contextId) {
        if (!NavigationPolicy.selroraPage(shellUrl)
                || NavigationPolicy.authentication(shellUrl)) {
            throw new IllegalArgumentException("Unsupported service shell");
        }
        return "(function(){if(window.top!==window||location.origin!=="
                + JSONObject.quote("https://www.lumina.example")
                + "||location.href!==" + JSONObject.quote(shellUrl)
                + ")return false;var a=window.SelroraServiceFrames;"
                + "return !!(a&&a.reloadCode&&a.reloadCode("
                + JSONObject.quote(contextId) + "));})()";
    }

    static String deactivateVnc(String shellUrl) {
        if (!NavigationPolicy.selroraPage(shellUrl)
                || NavigationPolicy.authentication(shellUrl)) {
            throw new IllegalArgumentException("Unsupported service shell");
        }
        return "(function(){if(window.top!==window||location.origin!=="
                + JSONObject.quote("https://www.lumina.example")
                + "||location.href!==" + JSONObject.quote(shellUrl)
                + ")return false;var a=window.SelroraServiceFrames;"
                + "return !!(a&&a.deactivateActive&&a.deactivateActive());})()";
    }
}
