/*
 * Decides whether a navigation snapshot or URL is the root page of the code workbench or the VNC
 * viewer, each on a fixed HTTPS origin. The snapshot checks also require a service snapshot, all
 * but the candidate check require it to be confirmed, and each passes the URL test to rootPath.
 */
package com.selrora.webapp;

import java.net.URI;
import java.util.Locale;

final class ServiceFrameAccess {
    static final String CODE_ORIGIN = "https://code.lumina.example";
    static final String VNC_ORIGIN = "https://vnc.lumina.example";

    private ServiceFrameAccess() {
    }

    static boolean codeWorkbench(BrowserNavigation.Snapshot snapshot) {
        return snapshot != null && snapshot.service && snapshot.confirmed
                && rootPath(snapshot.url, CODE_ORIGIN, true, true);
    }

    static boolean codeWorkbenchCandidate(BrowserNavigation.Snapshot snapshot) {
        return snapshot != null && snapshot.service
                && rootPath(snapshot.url, CODE_ORIGIN, true, true);
    }

    static boolean vncViewer(BrowserNavigation.Snapshot snapshot) {
        return snapshot != null && snapshot.service && snapshot.confirmed
                && rootPath(snapshot.url, VNC_ORIGIN, false, false);
    }

    static boolean vncViewerUrl(String url) {
        return rootPath(url, VNC_ORIGIN, false, false);
    }

    /**
     * Needs the https scheme, no port or port 443, the exact host compared in lower case, and path
     * "/". The code origin allows a query and a fragment; the VNC origin rejects either one.
     */
    private static boolean rootPath(String url, String origin, boolean queryAllowed,
                                    boolean fragmentAllowed) {
        URI uri = NavigationPolicy.parse(url);
        return uri != null && "https".equals(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && origin.equals("https://"
                + uri.getHost().toLowerCase(Locale.ROOT))
                && "/".equals(uri.getPath())
                && (queryAllowed || uri.getQuery() == null)
                && (fragmentAllowed || uri.getFragment() == null);
    }
}
