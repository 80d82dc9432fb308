/*
 * Reads display-cutout rectangles from the platform and picks one set for the web page.
 * readSources queries the root view's insets, the current window metrics insets and the Display
 * cutout, each gated by API level and guarded against runtime exceptions, then takes the first
 * non-empty reading in a fixed order. When that finds nothing, it tries the newer window-bound and
 * cutout-path readings through selectExtraBounds. withManualFallback substitutes a user-calibrated
 * rectangle only when no automatic reading exists, normalize turns rectangles into 0–1 fractions
 * of the view, and publishScript wraps a payload in JavaScript that stores it and fires an event
 * only on the expected page.
 */
package com.selrora.webapp;

import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Platform cutout retrieval plus pure coordinate helpers. */
final class DisplayCutoutGeometry {
    private DisplayCutoutGeometry() {}
    /**
     * Values for Bounds.source: 1–3 come from the primary order in readSources, 4–10 from
     * selectExtraBounds and 11 from a manual calibration, while 0 means nothing was found.
     */
    static final int SOURCE_NONE = 0;
    static final int SOURCE_ROOT_INSETS = 1;
    static final int SOURCE_WINDOW_METRICS = 2;
    static final int SOURCE_DISPLAY = 3;
    static final int SOURCE_ROOT_WINDOW_BOUNDS = 4;
    static final int SOURCE_METRICS_WINDOW_BOUNDS = 5;
    static final int SOURCE_ROOT_WINDOW_BOUNDS_HIDDEN = 6;
    static final int SOURCE_METRICS_WINDOW_BOUNDS_HIDDEN = 7;
    static final int SOURCE_ROOT_PATH = 8;
    static final int SOURCE_METRICS_PATH = 9;
    static final int SOURCE_DISPLAY_PATH = 10;
    static final int SOURCE_USER_CALIBRATION = 11;

    /**
     * Snapshot of every reading taken by readSources, together with the chosen automatic bounds.
     * Each error field holds the simple class name of the RuntimeException that its reading threw,
     * or null when the reading succeeded or was never attempted.
     */
    static final class Sources {
        final WindowInsets rootInsets;
        final WindowInsets metricsInsets;
        final DisplayCutout displayCutout;
        final Bounds automatic;
        final List<Rect> rootWindowBounds;
        final List<Rect> metricsWindowBounds;
        final List<Rect> rootWindowBoundsHidden;
        final List<Rect> metricsWindowBoundsHidden;
        final Rect rootPath;
        final Rect metricsPath;
        final Rect displayPath;
        final String rootError;
        final String metricsError;
        final String displayError;
        final String rootVisibleBoundsError;
        final String metricsVisibleBoundsError;
        final String rootHiddenBoundsError;
        final String metricsHiddenBoundsError;
        final String rootPathError;
        final String metricsPathError;
        final String displayPathError;

        /**
         * The Rect lists are deep-copied, so each must be non-null because copy calls size on it.
         * Null entries are dropped, and the three path rectangles are copied when present, so
         * later changes by the caller don't reach the snapshot.
         */
        Sources(WindowInsets rootInsets, WindowInsets metricsInsets, DisplayCutout displayCutout,
                Bounds automatic, List<Rect> rootWindowBounds, List<Rect> metricsWindowBounds,
                List<Rect> rootWindowBoundsHidden, List<Rect> metricsWindowBoundsHidden,
                Rect rootPath, Rect metricsPath, Rect displayPath,
                String rootError, String metricsError, String displayError,
                String rootVisibleBoundsError, String metricsVisibleBoundsError,
                String rootHiddenBoundsError, String metricsHiddenBoundsError,
                String rootPathError, String metricsPathError, String displayPathError) {
            this.rootInsets = rootInsets;
            this.metricsInsets = metricsInsets;
            this.displayCutout = displayCutout;
            this.automatic = automatic;
            this.rootWindowBounds = copy(rootWindowBounds);
            this.metricsWindowBounds = copy(metricsWindowBounds);
            this.rootWindowBoundsHidden = copy(rootWindowBoundsHidden);
            this.metricsWindowBoundsHidden = copy(metricsWindowBoundsHidden);
            this.rootPath = rootPath == null ? null : new Rect(rootPath);
            this.metricsPath = metricsPath == null ? null : new Rect(metricsPath);
            this.displayPath = displayPath == null ? null : new Rect(displayPath);
            this.rootError = rootError;
            this.metricsError = metricsError;
            this.displayError = displayError;
            this.rootVisibleBoundsError = rootVisibleBoundsError;
            this.metricsVisibleBoundsError = metricsVisibleBoundsError;
            this.rootHiddenBoundsError = rootHiddenBoundsError;
            this.metricsHiddenBoundsError = metricsHiddenBoundsError;
            this.rootPathError = rootPathError;
            this.metricsPathError = metricsPathError;
            this.displayPathError = displayPathError;
        }
    }

    /**
     * Rectangles chosen as the cutout. screenCoordinates is set when they come from the Display
     * cutout or a cutout path rather than from window insets, and source holds one of the SOURCE_
     * tags.
     */
    static final class Bounds {
        final List<Rect> rects;
        final boolean screenCoordinates;
        final int source;

        /**
         * Leaves source as SOURCE_NONE; this form is used for empty results and by resolveBounds.
         */
        Bounds(List<Rect> rects, boolean screenCoordinates) {
            this(rects, screenCoordinates, SOURCE_NONE);
        }

        Bounds(List<Rect> rects, boolean screenCoordinates, int source) {
            this.rects = rects;
            this.screenCoordinates = screenCoordinates;
            this.source = source;
        }
    }

    /**
     * Runs every reading in readSources and keeps only the chosen bounds, discarding the
     * diagnostics.
     */
    static Bounds currentBounds(View root, WindowManager windowManager, Display display) {
        return readSources(root, windowManager, display).automatic;
    }

    static Sources readSources(View root, WindowManager windowManager, Display display) {
        WindowInsets rootInsets = null;
        WindowInsets metricsInsets = null;
        DisplayCutout displayCutout = null;
        String rootError = null;
        String metricsError = null;
        String displayError = null;
        // Each reading is gated by the API level that introduced it: P for root insets, R for
        // window metrics and Q for Display.getCutout. A null argument simply skips its reading,
        // and a thrown exception is kept as its class name so later steps skip work on that
        // source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && root != null) {
            try { rootInsets = root.getRootWindowInsets(); }
            catch (RuntimeException error) { rootError = error.getClass().getSimpleName(); }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windowManager != null) {
            try { metricsInsets = windowManager.getCurrentWindowMetrics().getWindowInsets(); }
            catch (RuntimeException error) { metricsError = error.getClass().getSimpleName(); }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && display != null) {
            try { displayCutout = display.getCutout(); }
            catch (RuntimeException error) { displayError = error.getClass().getSimpleName(); }
        }
        List<Rect> rootRects = bounds(rootInsets);
        List<Rect> metricsRects = bounds(metricsInsets);
        List<Rect> displayRects = displayCutout == null
                ? Collections.<Rect>emptyList()
                : safeRects(displayCutout);
        // Primary order is root insets, then window metrics, then the Display cutout, and only the
        // Display reading is flagged as screen coordinates. Example: if root insets report only an
        // empty Rect but metrics report (400,0,680,90), hasRects rejects the first list and the
        // result is the metrics list with SOURCE_WINDOW_METRICS.
        Bounds automatic = first(
                rootRects, false, SOURCE_ROOT_INSETS,
                metricsRects, false, SOURCE_WINDOW_METRICS,
                displayRects, true, SOURCE_DISPLAY);
        // These lists stay empty below VANILLA_ICE_CREAM, where the typed bounding-rect queries
        // are not called.
        List<Rect> rootWindowBounds = Collections.emptyList();
        List<Rect> metricsWindowBounds = Collections.emptyList();
        List<Rect> rootWindowBoundsHidden = Collections.emptyList();
        List<Rect> metricsWindowBoundsHidden = Collections.emptyList();
        // Slots: visible bounds (root, metrics), hidden bounds (root, metrics), paths (root, metrics, display).
        String[] errors = new String[7];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // A source whose insets read already failed is skipped here without an entry in
            // errors, so its slot stays null.
            rootWindowBounds = windowBounds(rootInsets, false, rootError, errors, 0);
            metricsWindowBounds = windowBounds(metricsInsets, false, metricsError, errors, 1);
            rootWindowBoundsHidden = windowBounds(rootInsets, true, rootError, errors, 2);
            metricsWindowBoundsHidden = windowBounds(
                    metricsInsets, true, metricsError, errors, 3);
        }
        // Cutout paths need S; below it pathBounds returns null for all three, including the
        // Display cutout.
        Rect rootPath = pathBounds(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && rootInsets != null
                        ? rootInsets.getDisplayCutout() : null,
                rootError, errors, 4);
        Rect metricsPath = pathBounds(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && metricsInsets != null
                        ? metricsInsets.getDisplayCutout() : null,
                metricsError, errors, 5);
        Rect displayPath = pathBounds(displayCutout, displayError, errors, 6);
        // The extra readings are collected for diagnostics on every call, but they decide the
        // result only when the primary order found nothing.
        if (automatic.rects.isEmpty()) {
            automatic = selectExtraBounds(
                    Build.VERSION.SDK_INT,
                    rootWindowBounds, metricsWindowBounds,
                    rootWindowBoundsHidden, metricsWindowBoundsHidden,
                    rootPath, metricsPath, displayPath);
        }
        // The errors slots map, in order, onto the seven per-reading error fields.
        return new Sources(
                rootInsets, metricsInsets, displayCutout, automatic,
                rootWindowBounds, metricsWindowBounds,
                rootWindowBoundsHidden, metricsWindowBoundsHidden,
                rootPath, metricsPath, displayPath,
                rootError, metricsError, displayError,
                errors[0], errors[1],
                errors[2], errors[3],
                errors[4], errors[5], errors[6]);
    }

    /**
     * Fallback order is visible window bounds for root then metrics, hidden bounds for root then
     * metrics, then the root, metrics and Display path boxes, which are flagged as screen
     * coordinates. The level comes from the sdkInt argument rather than the running device. The
     * window-bound lists count only from VANILLA_ICE_CREAM, and below S nothing qualifies.
     */
    static Bounds selectExtraBounds(int sdkInt,
            List<Rect> rootWindowBounds, List<Rect> metricsWindowBounds,
            List<Rect> rootWindowBoundsHidden, List<Rect> metricsWindowBoundsHidden,
            Rect rootPath, Rect metricsPath, Rect displayPath) {
        if (sdkInt < Build.VERSION_CODES.S) return new Bounds(Collections.<Rect>emptyList(), false);
        return first(
                sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                        ? rootWindowBounds : Collections.<Rect>emptyList(), false,
                SOURCE_ROOT_WINDOW_BOUNDS,
                sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                        ? metricsWindowBounds : Collections.<Rect>emptyList(), false,
                SOURCE_METRICS_WINDOW_BOUNDS,
                sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                        ? rootWindowBoundsHidden : Collections.<Rect>emptyList(), false,
                SOURCE_ROOT_WINDOW_BOUNDS_HIDDEN,
                sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM
                        ? metricsWindowBoundsHidden : Collections.<Rect>emptyList(), false,
                SOURCE_METRICS_WINDOW_BOUNDS_HIDDEN,
                list(rootPath), true, SOURCE_ROOT_PATH,
                list(metricsPath), true, SOURCE_METRICS_PATH,
                list(displayPath), true, SOURCE_DISPLAY_PATH);
    }

    /**
     * With no view there is no size or origin to check a calibration against. The automatic bounds
     * are returned instead, or an empty set if they are absent.
     */
    static Bounds withManualFallback(View root, Sources sources, Rect reviewedRect) {
        if (root == null) return sources.automatic == null
                ? new Bounds(Collections.<Rect>emptyList(), false)
                : sources.automatic;
        // The view's offset inside its window becomes the origin for converting the view-relative
        // calibration rectangle.
        int[] location = new int[2];
        root.getLocationInWindow(location);
        return withManualFallback(
                sources.automatic, reviewedRect,
                root.getWidth(), root.getHeight(), location[0], location[1]);
    }

    /**
     * The calibration applies only when the automatic result is null or empty, and only if the
     * reviewed rectangle is non-empty and lies wholly inside the view's 0..width by 0..height box.
     * Example: for a 1080×2400 view, (400,0,680,90) is accepted and tagged
     * SOURCE_USER_CALIBRATION, while (400,0,1200,90) is rejected because its right edge exceeds
     * 1080.
     */
    static Bounds withManualFallback(Bounds automatic, Rect reviewedRect,
            int viewWidth, int viewHeight, int originX, int originY) {
        if (automatic == null || automatic.rects.isEmpty()) {
            if (viewWidth > 0 && viewHeight > 0 && reviewedRect != null
                    && !reviewedRect.isEmpty() && reviewedRect.left >= 0
                    && reviewedRect.top >= 0
                    && reviewedRect.right <= viewWidth
                    && reviewedRect.bottom <= viewHeight) {
                Rect window = ManualCutoutCalibration.toWindowCoordinates(
                        reviewedRect, originX, originY);
                return new Bounds(
                        Collections.singletonList(window), false,
                        SOURCE_USER_CALIBRATION);
            }
            // A rejected calibration with a non-null but empty automatic result returns that same
            // object, keeping its source tag.
            if (automatic == null) return new Bounds(Collections.<Rect>emptyList(), false);
        }
        return automatic;
    }

    /**
     * Returns the cutout rects from one insets object, or an empty list when there are no insets
     * or no cutout.
     */
    private static List<Rect> bounds(WindowInsets insets) {
        if (insets == null || insets.getDisplayCutout() == null) return Collections.emptyList();
        return safeRects(insets.getDisplayCutout());
    }

    /**
     * A throwing getBoundingRects yields an empty list without recording an error, so that failure
     * looks the same as having no cutout.
     */
    private static List<Rect> safeRects(DisplayCutout cutout) {
        try {
            return copy(cutout.getBoundingRects());
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * ignoringVisibility chooses between the cutout rectangles as currently visible and those
     * reported regardless of visibility. Only a failure of this call is stored, at errors[index].
     */
    private static List<Rect> windowBounds(
            WindowInsets insets, boolean ignoringVisibility, String sourceError, String[] errors, int index) {
        if (insets == null || sourceError != null) return Collections.emptyList();
        try {
            return copy(ignoringVisibility
                    ? insets.getBoundingRectsIgnoringVisibility(WindowInsets.Type.displayCutout())
                    : insets.getBoundingRects(WindowInsets.Type.displayCutout()));
        } catch (RuntimeException error) {
            errors[index] = error.getClass().getSimpleName();
            return Collections.emptyList();
        }
    }

    /**
     * Reduces a cutout path to its bounding box, rounding outward so the box never shrinks inside
     * the path: horizontal bounds of 10.4..89.6 become left 10 and right 90. A null, empty or
     * zero-area result gives null.
     */
    private static Rect pathBounds(DisplayCutout cutout, String sourceError, String[] errors, int index) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || cutout == null || sourceError != null)
            return null;
        try {
            Path path = cutout.getCutoutPath();
            if (path == null || path.isEmpty()) return null;
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            Rect rect = new Rect(
                    (int) Math.floor(bounds.left), (int) Math.floor(bounds.top),
                    (int) Math.ceil(bounds.right), (int) Math.ceil(bounds.bottom));
            return rect.isEmpty() ? null : rect;
        } catch (RuntimeException error) {
            errors[index] = error.getClass().getSimpleName();
            return null;
        }
    }

    private static List<Rect> list(Rect rect) {
        if (rect == null) return Collections.emptyList();
        return Collections.singletonList(rect);
    }

    /**
     * Walks its arguments as (list, Boolean screenCoordinates, Integer source) triples and returns
     * a copy of the first list holding a non-empty rect. A trailing partial triple is ignored, and
     * a wrong type in any slot throws ClassCastException. The copy still keeps the empty rects
     * from that list; only nulls are dropped.
     */
    private static Bounds first(Object... values) {
        for (int index = 0; index + 2 < values.length; index += 3) {
            @SuppressWarnings("unchecked") List<Rect> rects = (List<Rect>) values[index];
            boolean screenCoordinates = (Boolean) values[index + 1];
            int source = (Integer) values[index + 2];
            if (hasRects(rects)) return new Bounds(copy(rects), screenCoordinates, source);
        }
        return new Bounds(Collections.<Rect>emptyList(), false);
    }

    /**
     * Uses the same primary priority as readSources, but over lists that were already read. Each
     * source counts only from its API level (P, R, Q), and the result carries SOURCE_NONE
     * whichever list wins.
     */
    static Bounds resolveBounds(int sdkInt, List<Rect> rootWindowMetricsRects,
            List<Rect> activityRects, List<Rect> displayRects) {
        if (sdkInt >= Build.VERSION_CODES.P && hasRects(rootWindowMetricsRects)) {
            return new Bounds(copy(rootWindowMetricsRects), false);
        }
        if (sdkInt >= Build.VERSION_CODES.R && hasRects(activityRects)) {
            return new Bounds(copy(activityRects), false);
        }
        if (sdkInt >= Build.VERSION_CODES.Q && hasRects(displayRects)) {
            return new Bounds(copy(displayRects), true);
        }
        return new Bounds(Collections.<Rect>emptyList(), false);
    }

    /**
     * True when at least one non-null rect has positive area, so a list holding only empty rects
     * counts as no cutout.
     */
    private static boolean hasRects(List<Rect> rects) {
        if (rects == null) return false;
        for (Rect rect : rects) if (rect != null && !rect.isEmpty()) return true;
        return false;
    }

    /**
     * Deep copy that drops null entries; a null list throws NullPointerException.
     */
    private static List<Rect> copy(List<Rect> rects) {
        List<Rect> result = new ArrayList<>(rects.size());
        for (Rect rect : rects) if (rect != null) result.add(new Rect(rect));
        return result;
    }

    /**
     * Accepts only an https URL on the fixed host with no explicit port and no user-info part. Any
     * other scheme, host, port or credentials, and a null URL, give false.
     */
    static boolean isTrustedHomeDocument(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "www.lumina.example".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null;
    }

    /**
     * The script returns false without touching the page unless it runs in the top frame,
     * location.href equals expectedUrl after URL normalisation, and the origin matches the fixed
     * origin. payload is inserted verbatim as a JavaScript expression, so it must already be valid
     * script such as serialized JSON. expectedUrl, by contrast, is quoted as a JSON string.
     */
    static String publishScript(String expectedUrl, String payload) {
        return "(function(){if(window.top!==window||location.href!==new URL("
                + JSONObject.quote(expectedUrl)
                + ").href||location.origin!==\"https://www.lumina.example\")return false;"
                + "window.__selroraDisplayCutouts=" + payload + ";"
                + "window.dispatchEvent(new CustomEvent('selrora:display-cutouts'));"
                + "return true;})()";
    }

    /**
     * Rectangle edges as fractions between 0 and 1 of the scaled view width and height.
     */
    static final class NormalizedRect {
        final double left, top, right, bottom;
        NormalizedRect(double left, double top, double right, double bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }

    }

    /**
     * Returns an empty list for no rects, a non-positive size, or a scale that is NaN, infinite or
     * not positive. Each rect is shifted by the origin, clipped to the scaled box and divided by
     * its size. Example: width 1080, height 2400, scales 1 and origin (0,0) turn rect
     * (400,-10,680,90) into a top clipped to 0 and fractions 0.370, 0, 0.630 and 0.0375.
     */
    static List<NormalizedRect> normalize(List<Rect> rects, int originX, int originY,
            int width, int height, float xScale, float yScale) {
        if (rects == null || rects.isEmpty() || width <= 0 || height <= 0
                || Float.isNaN(xScale) || Float.isInfinite(xScale) || Float.isNaN(yScale)
                || Float.isInfinite(yScale) || xScale <= 0 || yScale <= 0)
            return Collections.emptyList();
        double displayWidth = width * (double) xScale;
        double displayHeight = height * (double) yScale;
        List<NormalizedRect> result = new ArrayList<>();
        for (Rect rect : rects) {
            if (rect == null || rect.isEmpty()) continue;
            double left = Math.max(0, rect.left - originX);
            double top = Math.max(0, rect.top - originY);
            double right = Math.min(displayWidth, rect.right - originX);
            double bottom = Math.min(displayHeight, rect.bottom - originY);
            // Drops rects with nothing left after clipping. For example, a rect starting at x 1100
            // in a 1080-wide box has its right edge clipped to 1080, which is less than its left
            // edge.
            if (right <= left || bottom <= top) continue;
            result.add(new NormalizedRect(
                    clamp(left / displayWidth), clamp(top / displayHeight),
                    clamp(right / displayWidth), clamp(bottom / displayHeight)));
        }
        return result.isEmpty() ? Collections.<NormalizedRect>emptyList() : result;
    }

    private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

}
