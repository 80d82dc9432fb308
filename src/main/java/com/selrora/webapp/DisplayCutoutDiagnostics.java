/*
 * Captures one moment's view of where the display cutout lies according to each platform source,
 * which source the geometry helper chose, and how those rects map onto the web view. It then
 * renders that view as multi-line diagnostic text. read gathers the raw sources, applies the
 * optional manual rect, locates the web view in the same coordinate space as the chosen bounds and
 * normalizes the rects against it. summary and sourceName format the result. selectSource gives
 * the SDK-gated priority of the three cutout sources.
 */
package com.selrora.webapp;

import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Immutable snapshot of platform coordinates and WebView-plane exclusions. */
final class DisplayCutoutDiagnostics {
    final DisplayCutoutGeometry.Sources sources;
    /**
     * Cutout rects from the root insets, in window pixels. The list is empty below API 28 or when
     * no cutout is reported.
     */
    final List<Rect> rootInsets;
    final List<Rect> windowMetrics;
    final List<Rect> display;
    final DisplayCutoutGeometry.Bounds selected;
    final List<DisplayCutoutGeometry.NormalizedRect> normalized;
    final Rect manualCalibration;
    /**
     * Origin of the web view in the coordinate space of the selected bounds. Under user
     * calibration it is the root origin plus the manual rect offset instead.
     */
    final int webX;
    final int webY;
    final int webWidth;
    final int webHeight;
    final float scaleX;
    final float scaleY;
    final int rootWidth;
    final int rootHeight;
    /**
     * Copy of selected.source, kept for sourceName.
     */
    final int source;
    final boolean webTargetEligible;
    /**
     * Wall-clock capture time in milliseconds, used only for the summary timestamp.
     */
    final long sampledAt;

    private DisplayCutoutDiagnostics(DisplayCutoutGeometry.Sources readSources,
            DisplayCutoutGeometry.Bounds bounds,
            List<DisplayCutoutGeometry.NormalizedRect> normalizedRects,
            Rect manualRect, int surfaceX, int surfaceY, int surfaceWidth, int surfaceHeight,
            float surfaceScaleX, float surfaceScaleY, int windowWidth, int windowHeight,
            boolean eligibleTarget) {
        // Root and metrics rects are read through their insets, while display rects come straight
        // from the cutout. All three lists hold fresh Rect copies.
        sources = readSources;
        rootInsets = cutoutRects(readSources.rootInsets);
        windowMetrics = cutoutRects(readSources.metricsInsets);
        display = rects(readSources.displayCutout);
        selected = bounds;
        normalized = normalizedRects;
        // Copying the manual rect stops later changes to the caller's Rect from altering the
        // snapshot.
        manualCalibration = manualRect == null ? null : new Rect(manualRect);
        webX = surfaceX;
        webY = surfaceY;
        webWidth = surfaceWidth;
        webHeight = surfaceHeight;
        scaleX = surfaceScaleX;
        scaleY = surfaceScaleY;
        rootWidth = windowWidth;
        rootHeight = windowHeight;
        source = bounds.source;
        webTargetEligible = eligibleTarget;
        sampledAt = System.currentTimeMillis();
    }

    static DisplayCutoutDiagnostics read(View root, View web,
            WindowManager windowManager, Display display) {
        return read(root, web, windowManager, display, null);
    }

    static DisplayCutoutDiagnostics read(View root, View web,
            WindowManager windowManager, Display display, Rect manualRootRect) {
        DisplayCutoutGeometry.Sources sources =
                DisplayCutoutGeometry.readSources(root, windowManager, display);
        DisplayCutoutGeometry.Bounds bounds =
                DisplayCutoutGeometry.withManualFallback(root, sources, manualRootRect);
        // This stays at 0,0 when web is null, so a missing web view reports its origin as the
        // top-left corner.
        int[] webOrigin = new int[2];
        if (web != null) {
            // The origin is taken in screen or window coordinates to match the space the bounds
            // report, so both reach normalize in the same space.
            if (bounds.screenCoordinates) web.getLocationOnScreen(webOrigin);
            else web.getLocationInWindow(webOrigin);
        }
        // Under user calibration the manual rect, given in root-local pixels, stands in for the
        // web view's position. For a root at (0, 80) and a manual rect with left 10 and top 20,
        // the origin becomes (10, 100).
        if (bounds.source == DisplayCutoutGeometry.SOURCE_USER_CALIBRATION && root != null && manualRootRect != null) {
            int[] rootOrigin = new int[2];
            if (bounds.screenCoordinates) root.getLocationOnScreen(rootOrigin);
            else root.getLocationInWindow(rootOrigin);
            webOrigin[0] = rootOrigin[0] + manualRootRect.left;
            webOrigin[1] = rootOrigin[1] + manualRootRect.top;
        }
        // With no web view there is nothing to map onto, so the normalized list is empty.
        List<DisplayCutoutGeometry.NormalizedRect> normalized = web == null
                ? Collections.emptyList()
                : DisplayCutoutGeometry.normalize(bounds.rects, webOrigin[0], webOrigin[1],
                web.getWidth(), web.getHeight(), web.getScaleX(), web.getScaleY());
        // Only a WebView can be a target, and the check runs on its current URL.
        boolean target = web instanceof WebView
                && DisplayCutoutGeometry.isTrustedHomeDocument(((WebView) web).getUrl());
        // The manual rect is kept only when it was actually selected, so a calibration that lost
        // to a platform source is not reported.
        return new DisplayCutoutDiagnostics(sources, bounds, normalized,
                bounds.source == DisplayCutoutGeometry.SOURCE_USER_CALIBRATION ? manualRootRect : null,
                webOrigin[0], webOrigin[1],
                web == null ? 0 : web.getWidth(), web == null ? 0 : web.getHeight(),
                web == null ? 0f : web.getScaleX(), web == null ? 0f : web.getScaleY(),
                root == null ? 0 : root.getWidth(), root == null ? 0 : root.getHeight(), target);
    }

    /**
     * Picks the first source with at least one non-empty rect: root insets from API 28, then
     * window metrics from API 30, then display from API 29. At API 29, with empty root-inset rects
     * and non-empty metric rects, metrics are skipped by the SDK check. Display is chosen if it
     * has rects, otherwise SOURCE_NONE.
     */
    static int selectSource(int sdk, List<Rect> rootInsetRects,
            List<Rect> metricRects, List<Rect> displayRects) {
        if (sdk >= Build.VERSION_CODES.P && hasRects(rootInsetRects)) return DisplayCutoutGeometry.SOURCE_ROOT_INSETS;
        if (sdk >= Build.VERSION_CODES.R && hasRects(metricRects)) return DisplayCutoutGeometry.SOURCE_WINDOW_METRICS;
        if (sdk >= Build.VERSION_CODES.Q && hasRects(displayRects)) return DisplayCutoutGeometry.SOURCE_DISPLAY;
        return DisplayCutoutGeometry.SOURCE_NONE;
    }

    private static List<Rect> cutoutRects(WindowInsets insets) {
        // DisplayCutout does not exist below API 28, so the SDK check comes before any
        // getDisplayCutout call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || insets == null || insets.getDisplayCutout() == null) {
            return Collections.emptyList();
        }
        return rects(insets.getDisplayCutout());
    }

    private static List<Rect> rects(DisplayCutout cutout) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || cutout == null) return Collections.emptyList();
        // A runtime exception from getBoundingRects yields an empty list rather than failing the
        // whole snapshot.
        try {
            return copy(cutout.getBoundingRects());
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private static boolean hasRects(List<Rect> rects) {
        if (rects == null) return false;
        // A list holding only null or empty rects counts as having none.
        for (Rect rect : rects) if (rect != null && !rect.isEmpty()) return true;
        return false;
    }

    private static List<Rect> copy(List<Rect> rects) {
        if (rects == null || rects.isEmpty()) return Collections.emptyList();
        List<Rect> result = new ArrayList<>(rects.size());
        // Null entries are dropped and each rect is copied, so the snapshot shares no Rect objects
        // with the platform result.
        for (Rect rect : rects) if (rect != null) result.add(new Rect(rect));
        return result;
    }

    /**
     * Builds the text in a fixed order. It starts with capture time, root size, chosen source,
     * rect count and coordinate space. Then come each source's rects with whether insets and a
     * cutout were present, and the API 35 bounds and paths. Errors, calibration, web view
     * geometry, the target flag and normalized rects follow.
     */
    String summary() {
        StringBuilder out = new StringBuilder();
        // Locale.ROOT keeps the HH:mm:ss digits independent of the device locale.
        out.append("갱신 ").append(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date(sampledAt)))
                .append(" / Root ").append(rootWidth).append('×').append(rootHeight).append(" px\n")
                .append(sourceName()).append(" / ")
                .append(selected.rects.isEmpty()
                        ? "카메라 좌표 없음" : "카메라 좌표 " + selected.rects.size() + "개")
                .append("\n좌표계: ").append(selected.screenCoordinates ? "화면" : "창")
                .append("\nroot inset (창 px): ").append(format(rootInsets))
                .append(" (insets ").append(sources.rootInsets == null ? "없음" : "있음")
                .append(", cutout ")
                .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sources.rootInsets != null
                        && sources.rootInsets.getDisplayCutout() != null ? "있음" : "없음")
                .append(")\nwindow metrics (창 px): ").append(format(windowMetrics))
                .append(" (insets ").append(sources.metricsInsets == null ? "없음" : "있음")
                .append(", cutout ")
                .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sources.metricsInsets != null
                        && sources.metricsInsets.getDisplayCutout() != null ? "있음" : "없음")
                .append(")\nDisplay (화면 px): ").append(format(display))
                .append(" (cutout ")
                .append(sources.displayCutout == null ? "없음" : "있음")
                .append(")\nAPI35 root bounds / 숨김 포함: ")
                .append(format(sources.rootWindowBounds)).append(" / ")
                .append(format(sources.rootWindowBoundsHidden))
                .append("\nAPI35 metrics bounds / 숨김 포함: ")
                .append(format(sources.metricsWindowBounds)).append(" / ")
                .append(format(sources.metricsWindowBoundsHidden))
                .append("\ncutout path root / metrics / Display: ")
                .append(format(sources.rootPath)).append(" / ")
                .append(format(sources.metricsPath)).append(" / ")
                .append(format(sources.displayPath));
        // The error block appears only when at least one lookup error was recorded. Null errors
        // inside it print as "null".
        if (hasErrors(sources)) {
            out.append("\n조회 오류 (root/metrics/Display): ")
                    .append(sources.rootError).append('/')
                    .append(sources.metricsError).append('/')
                    .append(sources.displayError)
                    .append("\n보조 조회 오류 (root/metrics/root 숨김/metrics 숨김): ")
                    .append(sources.rootVisibleBoundsError).append('/')
                    .append(sources.metricsVisibleBoundsError).append('/')
                    .append(sources.rootHiddenBoundsError).append('/')
                    .append(sources.metricsHiddenBoundsError)
                    .append("\n경로 조회 오류 (root/metrics/Display): ")
                    .append(sources.rootPathError).append('/')
                    .append(sources.metricsPathError).append('/')
                    .append(sources.displayPathError);
        }
        if (manualCalibration != null) out.append("\n사용자 보정 (root local px): ")
                .append(format(manualCalibration));
        out.append("\nWebView: ").append(webX).append(',').append(webY).append(' ')
                .append(webWidth).append('×').append(webHeight).append(" px, scale ")
                .append(scaleX).append('×').append(scaleY)
                .append("\n홈페이지 전달 대상: ").append(webTargetEligible ? "예" : "아니요")
                .append("\n웹 회피용 정규화 계산: ");
        // Each normalized rect prints as [left,top–right,bottom] followed by a space.
        for (DisplayCutoutGeometry.NormalizedRect r : normalized) {
            out.append('[').append(r.left).append(',').append(r.top)
                    .append("–").append(r.right).append(',').append(r.bottom).append("] ");
        }
        // When the normalized list is empty, one of two messages follows, depending on whether the
        // selected bounds had any rects.
        if (normalized.isEmpty() && !selected.rects.isEmpty()) out.append("WebView와 겹치는 영역 없음");
        if (normalized.isEmpty() && selected.rects.isEmpty()) out.append("없음");
        return out.toString();
    }

    /**
     * Maps the source code to a fixed label. Any value not matched by a case falls to the default
     * label.
     */
    String sourceName() {
        switch (source) {
            case DisplayCutoutGeometry.SOURCE_ROOT_INSETS: return "선택: root inset";
            case DisplayCutoutGeometry.SOURCE_WINDOW_METRICS: return "선택: window metrics";
            case DisplayCutoutGeometry.SOURCE_DISPLAY: return "선택: Display";
            case DisplayCutoutGeometry.SOURCE_ROOT_WINDOW_BOUNDS:
                return "선택: API35 root bounds";
            case DisplayCutoutGeometry.SOURCE_METRICS_WINDOW_BOUNDS:
                return "선택: API35 metrics bounds";
            case DisplayCutoutGeometry.SOURCE_ROOT_WINDOW_BOUNDS_HIDDEN:
                return "선택: API35 root bounds 숨김 포함";
            case DisplayCutoutGeometry.SOURCE_METRICS_WINDOW_BOUNDS_HIDDEN:
                return "선택: API35 metrics bounds 숨김 포함";
            case DisplayCutoutGeometry.SOURCE_ROOT_PATH:
                return "선택: root cutout path";
            case DisplayCutoutGeometry.SOURCE_METRICS_PATH:
                return "선택: metrics cutout path";
            case DisplayCutoutGeometry.SOURCE_DISPLAY_PATH:
                return "선택: Display cutout path";
            case DisplayCutoutGeometry.SOURCE_USER_CALIBRATION: return "선택: 사용자 보정";
            default: return "선택: 없음";
        }
    }

    private static String format(List<Rect> rects) {
        // Null and empty lists both print as "[]".
        if (rects == null || rects.isEmpty()) return "[]";
        StringBuilder out = new StringBuilder("[");
        for (Rect r : rects) out.append('(').append(r.left).append(',').append(r.top)
                .append('–').append(r.right).append(',').append(r.bottom).append(") ");
        return out.append(']').toString();
    }

    private static String format(Rect r) {
        // Prints one rect in the same (left,top–right,bottom) form as the list format, without the
        // trailing space.
        return r == null ? "없음" : "(" + r.left + "," + r.top + "–"
                + r.right + "," + r.bottom + ")";
    }

    /**
     * True when any of the ten lookup error fields is non-null.
     */
    private static boolean hasErrors(DisplayCutoutGeometry.Sources sources) {
        return sources.rootError != null || sources.metricsError != null
                || sources.displayError != null || sources.rootVisibleBoundsError != null
                || sources.metricsVisibleBoundsError != null
                || sources.rootHiddenBoundsError != null
                || sources.metricsHiddenBoundsError != null
                || sources.rootPathError != null || sources.metricsPathError != null
                || sources.displayPathError != null;
    }
}
