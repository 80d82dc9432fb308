/*
 * Classifies URL strings for in-app navigation, with parse() as the gate every check goes through.
 * parse() admits only https URIs that have a host, no user info, the default port, and a path free
 * of traversal, backslashes and percent-encoded forms. internal() matches parsed URLs against
 * BuildConfig.INTERNAL_URLS by host and path prefix. readingPopup(), home() and authentication()
 * add host and path pattern tests on top.
 */
package com.selrora.webapp;

import java.net.URI;
import java.util.Locale;

final class NavigationPolicy {
    static final String HOME = "https://www.lumina.example/";
    static final String APP_URL = HOME + "notepad/app/";

    static URI parse(String value) {
        if (value == null) return null;
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null) return null;
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;
            String decoded = uri.getPath();
            String raw = uri.getRawPath();
            // getPath() is already decoded, so a remaining "%" means double encoding. Encoded
            // slashes and backslashes are checked on the raw path because decoding hides them.
            return decoded == null || decoded.contains("..")
                    || decoded.contains("\\") || decoded.contains("%")
                    || raw.matches("(?i).*%(2f|5c).*") ? null : uri;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static boolean internal(String value) {
        URI uri = parse(value);
        // APK paths are never internal, whichever base they fall under.
        if (uri == null || uri.getPath().toLowerCase(Locale.ROOT).endsWith(".apk")) {
            return false;
        }
        for (String base : BuildConfig.INTERNAL_URLS) {
            URI approved = parse(base);
            if (approved == null
                    || !approved.getHost().equalsIgnoreCase(uri.getHost())) continue;
            String root = approved.getPath();
            // A base path that is empty or "/" admits its whole host. Otherwise the path must
            // equal the root or continue with "/", so "/app" matches "/app/x" but not "/apple".
            if (root.isEmpty() || root.equals("/") || uri.getPath().equals(root)
                    || uri.getPath().startsWith(root + "/")) return true;
        }
        return false;
    }

    static boolean external(String value) {
        return parse(value) != null;
    }

    /** 내부 읽기 페이지 중 팝업으로 열 경로인지 판단한다. 파일 확장자 경로는 제외한다. */
    static boolean readingPopup(String value) {
        URI uri = parse(value);
        if (uri == null || !selroraPage(value) || !internal(value)
                || authentication(value)) return false;
        String path = uri.getPath();
        // Runs before the draft and section rules, so a file-like path under a listed section
        // never opens as a popup.
        if (path.matches("(?i).*\\.(?:md|json|txt|xml|pdf|png|jpe?g|gif|webp|svg|zip|cpp|js|css|apk)/?$")) {
            return false;
        }
        // Draft IDs must be UUID-shaped, with version digit 1–8 and variant 8, 9, a or b,
        // optionally followed by /preview.
        if (path.matches("(?i)^/account/drafts/"
                + "[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-"
                + "[89ab][0-9a-f]{3}-[0-9a-f]{12}(?:/preview)?/?$")) {
            return true;
        }
        return path.matches("/(?:records|blog|notes|llm-wiki|services|learn|"
                + "tags|collections|calendar|archives|all|search|about|link|"
                + "page|showcase)(?:/.*)?");
    }

    /** 정식 www 호스트의 페이지인지 검사한다. */
    static boolean selroraPage(String value) {
        URI uri = parse(value);
        return uri != null && "www.lumina.example".equalsIgnoreCase(uri.getHost());
    }

    static boolean home(String value) {
        URI uri = parse(value);
        return selroraPage(value)
                && (uri.getPath().isEmpty() || "/".equals(uri.getPath()));
    }

    static boolean authentication(String value) {
        URI uri = parse(value);
        if (uri == null) return false;
        // Authentication covers two named hosts, plus the login, api/auth and _auth path prefixes
        // on any host.
        return "auth.lumina.example".equalsIgnoreCase(uri.getHost())
                || "discord.com".equalsIgnoreCase(uri.getHost())
                || uri.getPath().matches("/(?:login|api/auth|_auth)(?:/.*)?");
    }
}
