/*
 * Takes a text snapshot of the activity's window state: window attributes, window metrics, root
 * insets, and the position, size, padding, translation, scroll and scale of four views. capture
 * builds three forms from one pass (a multi-line summary, a shorter compact summary and a details
 * block) and also records whether the IME was visible. Each view and metrics query that can throw
 * is wrapped so a failure prints "unknown" rather than aborting. Features missing on older API
 * levels are printed as unknown with the required level. ImeFrameHistory keeps these snapshots
 * across insets changes so the state while the IME was shown and right after it closed can be
 * reported together.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Window frame, view geometry and insets diagnostics. */
final class WindowFrameDiagnostics {
    /**
     * Header, one line per view and the insets line; reused as the first part of each
     * ImeFrameHistory sample.
     */
    private final String summary;
    private final String compactSummary;
    /**
     * Visible frame, window attributes, metrics, full insets and the per-view lines again.
     */
    private final String details;
    /**
     * True only on API 30+ with non-null insets; imeVisible is meaningful only when this is true.
     */
    final boolean imeVisibilityKnown;
    final boolean imeVisible;

    private WindowFrameDiagnostics(String summary, String compactSummary, String details, boolean imeVisibilityKnown,
            boolean imeVisible) {
        this.summary = summary;
        this.compactSummary = compactSummary;
        this.details = details;
        this.imeVisibilityKnown = imeVisibilityKnown;
        this.imeVisible = imeVisible;
    }

    static WindowFrameDiagnostics capture(Activity activity, View decor, View root, View viewport, View webView,
            WindowInsets insets) {
        // Passes readGeometry false, so the visible display frame is not queried and the details
        // say it was not sampled.
        return capture(activity, decor, root, viewport, webView, insets, false);
    }

    static WindowFrameDiagnostics capture(Activity activity, View decor, View root, View viewport, View webView,
            WindowInsets insets, boolean readGeometry) {
        StringBuilder summary = new StringBuilder("Selrora 0.2.50 (#59) / API ");
        StringBuilder details = new StringBuilder();

        // Locale.ROOT keeps the timestamp digits ASCII whatever the device locale.
        summary.append(Build.VERSION.SDK_INT)
                .append(" / target ").append(activity.getApplicationInfo().targetSdkVersion)
                .append(" / multi-window ")
                .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.isInMultiWindowMode() : "unknown")
                .append(" / sampled ")
                .append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date()));

        // Each view line is computed once and appears in both summary and details.
        String decorLine = viewLine("decor", decor);
        String rootLine = viewLine("root", root);
        String viewportLine = viewLine("viewport", viewport);
        String webViewLine = viewLine("WebView", webView);
        summary.append('\n').append(decorLine)
                .append('\n').append(rootLine)
                .append('\n').append(viewportLine)
                .append('\n').append(webViewLine)
                .append('\n').append(insetsLine(insets));
        // Shorter form with the same header facts and per-view lines from compactViewLine instead
        // of viewLine.
        String compactSummary = "Selrora 0.2.50 #59 / API " + Build.VERSION.SDK_INT
                + " target " + activity.getApplicationInfo().targetSdkVersion
                + " / MW " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? activity.isInMultiWindowMode() : "unknown")
                + '\n' + compactViewLine("Decor", decor)
                + '\n' + compactViewLine("Root", root)
                + '\n' + compactViewLine("Viewport", viewport)
                + '\n' + compactViewLine("WebView", webView)
                + '\n' + compactInsetsLine(insets);

        boolean readFailed = false;
        Rect visibleFrame = new Rect();
        // The frame is read only when requested and a root view exists; a thrown query only
        // changes the reported text.
        if (readGeometry && root != null) {
            try {
                root.getWindowVisibleDisplayFrame(visibleFrame);
            } catch (RuntimeException ignored) {
                readFailed = true;
            }
        }
        // Picks one of four texts: not sampled, no root view, failed query, or the frame as a
        // rect.
        String frameText = !readGeometry ? "not sampled until user copy" : root == null ? "unknown"
                : readFailed ? "unknown (query failed)" : rect(visibleFrame);
        details.append("visibleDisplayFrame(screen px): ").append(frameText)
                .append("\nwindow flags=0x").append(Integer.toHexString(activity.getWindow().getAttributes().flags))
                .append(" softInputMode=0x").append(Integer.toHexString(activity.getWindow().getAttributes().softInputMode))
                .append(" cutoutMode=").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? activity.getWindow().getAttributes().layoutInDisplayCutoutMode : "unknown (API<28)")
                .append(" decor.systemUiVisibility=0x")
                .append(Integer.toHexString(decor == null ? 0 : decor.getSystemUiVisibility()))
                .append('\n');
        // The fit-insets getters exist only from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            details.append("window fitInsetsTypes=0x").append(Integer.toHexString(attributes.getFitInsetsTypes()))
                    .append(" fitInsetsSides=0x").append(Integer.toHexString(attributes.getFitInsetsSides()))
                    .append(" fitInsetsIgnoringVisibility=").append(attributes.isFitInsetsIgnoringVisibility())
                    .append('\n');
        } else {
            details.append("window fitInsetsTypes/sides/ignoreVisibility=unknown (API<30)\n");
        }
        details.append("currentWindowMetrics bounds: ").append(metricsBounds(activity, false))
                .append("\nmaximumWindowMetrics bounds: ").append(metricsBounds(activity, true))
                .append("\nOriginal root WindowInsets: ").append(insetsDetails(insets))
                .append("\nDecor root WindowInsets: ").append(insetsDetails(decor == null ? null : decor.getRootWindowInsets()))
                .append('\n').append(decorLine)
                .append('\n').append(rootLine)
                .append('\n').append(viewportLine)
                .append('\n').append(webViewLine);

        // The && keeps insets.isVisible from running on older APIs or with null insets.
        boolean imeVisibilityKnown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null;
        boolean imeVisible = imeVisibilityKnown
                && insets.isVisible(WindowInsets.Type.ime());
        return new WindowFrameDiagnostics(summary.toString(), compactSummary, details.toString(),
                imeVisibilityKnown, imeVisible);
    }

    String summary() {
        return summary;
    }

    String compactSummary() {
        return compactSummary;
    }

    String details() {
        return details;
    }

    private static String viewLine(String name, View view) {
        // With no view every field is unknown and no query runs.
        if (view == null) return name + " screen=unknown inWindow=unknown size=unknown";
        int[] onScreen = new int[2];
        int[] inWindow = new int[2];
        String screen = "unknown";
        String window = "unknown";
        // Screen and window locations are queried separately, so one failing still leaves the
        // other printed.
        try {
            view.getLocationOnScreen(onScreen);
            screen = point(onScreen);
        } catch (RuntimeException ignored) {
        }
        try {
            view.getLocationInWindow(inWindow);
            window = point(inWindow);
        } catch (RuntimeException ignored) {
        }
        return name + " screen=" + screen + " inWindow=" + window
                + " layout(left,top,right,bottom)=(" + view.getLeft() + "," + view.getTop() + ","
                + view.getRight() + "," + view.getBottom() + ")"
                + " parent px size=" + view.getWidth() + "\u00d7" + view.getHeight()
                + " px padding=" + view.getPaddingLeft() + "," + view.getPaddingTop() + ","
                + view.getPaddingRight() + "," + view.getPaddingBottom() + " px"
                + " translation=" + px(view.getTranslationX()) + "," + px(view.getTranslationY())
                + " scroll=" + view.getScrollX() + "," + view.getScrollY() + " px"
                + " scale=" + String.format(Locale.ROOT, "%.3f\u00d7%.3f factor",
                view.getScaleX(), view.getScaleY());
    }

    private static String compactViewLine(String name, View view) {
        if (view == null) return name + " S? W? top=? padT/B=? scrollY=?";
        int[] screen = new int[2];
        int[] window = new int[2];
        try {
            view.getLocationOnScreen(screen);
        } catch (RuntimeException ignored) {
            // Setting the array to null tells compactPoint to print "(?)".
            screen = null;
        }
        try {
            view.getLocationInWindow(window);
        } catch (RuntimeException ignored) {
            window = null;
        }
        return name + " S" + compactPoint(screen) + " W" + compactPoint(window)
                + " top=" + view.getTop() + " padT/B=" + view.getPaddingTop() + "/"
                + view.getPaddingBottom() + " scrollY=" + view.getScrollY() + " px";
    }

    private static String compactPoint(int[] coordinates) {
        return coordinates == null ? "(?)"
                : "(" + coordinates[0] + "," + coordinates[1] + ")";
    }

    private static String compactInsetsLine(WindowInsets insets) {
        // Typed visibility needs API 30; below that, or with no insets, one fixed text is
        // returned.
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "status/nav/IME visibility=unknown";
        return "status=" + insets.isVisible(WindowInsets.Type.statusBars())
                + " nav=" + insets.isVisible(WindowInsets.Type.navigationBars())
                + " IME=" + insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * Each typed entry is visible/insets, e.g. "status=true/(0,63,0,0) px" for a status bar 63 px
     * high.
     */
    private static String insetsLine(WindowInsets insets) {
        if (insets == null) return "status/nav/IME: unknown (root WindowInsets unavailable)";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int statusType = WindowInsets.Type.statusBars();
            int navigationType = WindowInsets.Type.navigationBars();
            int imeType = WindowInsets.Type.ime();
            return "status=" + insets.isVisible(statusType) + "/"
                    + insetPx(insets.getInsets(statusType))
                    + " nav=" + insets.isVisible(navigationType) + "/"
                    + insetPx(insets.getInsets(navigationType))
                    + " IME=" + insets.isVisible(imeType) + "/"
                    + insetPx(insets.getInsets(imeType))
                    + " cutoutTop=" + cutoutTop(insets);
        }
        // Before API 30 only the legacy system window insets are available.
        return "status/nav/IME visibility: unknown (API<30); systemWindowInsets="
                + insets.getSystemWindowInsetLeft() + "," + insets.getSystemWindowInsetTop() + ","
                + insets.getSystemWindowInsetRight() + "," + insets.getSystemWindowInsetBottom()
                + " px; cutoutTop=" + cutoutTop(insets);
    }

    /**
     * Extends insetsLine with legacy and stable insets and, on API 30+, each type's insets with
     * and without regard to visibility.
     */
    private static String insetsDetails(WindowInsets insets) {
        if (insets == null) return "unknown";
        StringBuilder value = new StringBuilder(insetsLine(insets))
                .append("; legacySystemWindowInsets=")
                .append(insets.getSystemWindowInsetLeft()).append(',').append(insets.getSystemWindowInsetTop())
                .append(',').append(insets.getSystemWindowInsetRight()).append(',')
                .append(insets.getSystemWindowInsetBottom()).append(" px")
                .append(" stableInsets=")
                .append(insets.getStableInsetLeft()).append(',').append(insets.getStableInsetTop()).append(',')
                .append(insets.getStableInsetRight()).append(',').append(insets.getStableInsetBottom())
                .append(" px");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int statusType = WindowInsets.Type.statusBars();
            int navigationType = WindowInsets.Type.navigationBars();
            int captionType = WindowInsets.Type.captionBar();
            int systemType = WindowInsets.Type.systemBars();
            value.append("; typed(status visible=").append(insets.isVisible(statusType))
                    .append(" visibleInsets=").append(insetPx(insets.getInsets(statusType)))
                    .append(" ignoreVisibility=").append(insetPx(insets.getInsetsIgnoringVisibility(statusType)))
                    .append(", nav visible=").append(insets.isVisible(navigationType))
                    .append(" visibleInsets=").append(insetPx(insets.getInsets(navigationType)))
                    .append(" ignoreVisibility=").append(insetPx(insets.getInsetsIgnoringVisibility(navigationType)))
                    .append(", caption visible=").append(insets.isVisible(captionType))
                    .append(" visibleInsets=").append(insetPx(insets.getInsets(captionType)))
                    .append(" ignoreVisibility=").append(insetPx(insets.getInsetsIgnoringVisibility(captionType)))
                    .append(", systemBars visible=").append(insets.isVisible(systemType))
                    .append(" visibleInsets=").append(insetPx(insets.getInsets(systemType)))
                    .append(" ignoreVisibility=").append(insetPx(insets.getInsetsIgnoringVisibility(systemType)))
                    .append(')');
        } else {
            value.append("; typed visibility/ignoreVisibility=unknown (API<30)");
        }
        return value.toString();
    }

    /**
     * Callers only pass non-null insets, as both check for null first.
     */
    private static String cutoutTop(WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "unknown (API<28)";
        // No cutout reports 0 rather than unknown.
        if (insets.getDisplayCutout() == null) return "0 px (none)";
        return insets.getDisplayCutout().getSafeInsetTop() + " px";
    }

    /**
     * maximum picks the largest bounds the window could take instead of its current ones.
     */
    private static String metricsBounds(Activity activity, boolean maximum) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "unknown (API<30)";
        try {
            WindowMetrics metrics = maximum
                    ? activity.getWindowManager().getMaximumWindowMetrics()
                    : activity.getWindowManager().getCurrentWindowMetrics();
            return rect(new Rect(metrics.getBounds()));
        } catch (RuntimeException ignored) {
            return "unknown (query failed)";
        }
    }

    private static String point(int[] coordinates) {
        return "(" + Integer.toString(coordinates[0]) + "," + coordinates[1] + ") px";
    }

    private static String rect(Rect value) {
        // Prints left,top then right,bottom joined by an en dash, e.g. Rect(0,0,1080,2400) gives
        // "(0,0–1080,2400) px".
        return "(" + Integer.toString(value.left) + "," + value.top + "\u2013"
                + value.right + "," + value.bottom + ") px";
    }

    private static String insetPx(Insets insets) {
        return "(" + Integer.toString(insets.left) + "," + insets.top + "," + insets.right + ","
                + insets.bottom + ") px";
    }

    private static String px(float value) {
        // Locale.ROOT keeps the dot decimal separator, e.g. -12.5f prints "-12.50 px".
        return String.format(Locale.ROOT, "%.2f px", value);
    }

    /** Keeps the latest IME-visible sample and the first sample taken after it was dismissed. */
    static final class ImeFrameHistory {
        /**
         * Latest sample with the IME visible; each new visible sample replaces it.
         */
        private WindowFrameDiagnostics shown;
        /**
         * First hidden sample after shown; stays fixed until a new visible sample clears it.
         */
        private WindowFrameDiagnostics dismissed;
        /**
         * Set while the newest sample's IME state is unknown; stored samples are kept meanwhile.
         */
        private String unknownReason;

        void clear() {
            shown = null;
            dismissed = null;
            unknownReason = null;
        }

        void record(WindowFrameDiagnostics sample) {
            if (sample == null) return;
            // An unknown sample records why and leaves both stored samples in place.
            if (!sample.imeVisibilityKnown) {
                unknownReason = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        ? "API<30 typed visibility unavailable" : "root WindowInsets unavailable";
                return;
            }
            unknownReason = null;
            // Trace: visible A, hidden B, hidden C leaves shown A and dismissed B; a later visible
            // D gives shown D with dismissed cleared.
            if (sample.imeVisible) {
                shown = sample;
                dismissed = null;
            } else if (shown != null && dismissed == null) {
                dismissed = sample;
            }
        }

        String summary() {
            if (unknownReason != null) {
                // The reason comes first, then any samples kept from before the state became
                // unknown.
                StringBuilder value = new StringBuilder("IME history currently unknown (")
                        .append(unknownReason).append(')');
                appendKnownSamples(value);
                return value.toString();
            }
            if (shown == null) return "IME history: no visible sample yet";
            StringBuilder value = new StringBuilder();
            appendKnownSamples(value);
            return value.toString();
        }

        private void appendKnownSamples(StringBuilder value) {
            if (shown != null) {
                // A blank line goes in only when something precedes, so a known history starts
                // directly with the visible sample.
                if (value.length() > 0) value.append("\n\n");
                // Reads the outer class's private fields directly, which a nested class may do.
                value.append("Recent IME visible sample:\n").append(shown.summary)
                        .append('\n').append(shown.details);
                if (dismissed != null) {
                    value.append("\n\nIME immediately after dismissal:\n")
                            .append(dismissed.summary)
                            .append('\n').append(dismissed.details);
                }
            }
        }
    }
}
