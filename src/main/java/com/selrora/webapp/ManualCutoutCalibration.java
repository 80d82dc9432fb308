/*
 * Keeps one user-calibrated camera cutout rectangle per screen size in SharedPreferences, and
 * computes cutout rectangles for a preview. save() and load() apply the same bounds check, so a
 * stored rectangle must be non-empty and lie within the size it is keyed under. clear() removes
 * the four int entries. previewRect() places a scaled cutout along a preview's top edge, and
 * toWindowCoordinates() shifts that rectangle by the preview's position in the window.
 */
package com.selrora.webapp;

import android.content.SharedPreferences;
import android.graphics.Rect;

final class ManualCutoutCalibration {
    private static final String PREFIX = "camera-cutout-calibration-";

    private ManualCutoutCalibration() {
    }

    /**
     * One key per size: 1080 by 2400 gives the prefix plus "1080x2400", and the four edges are
     * stored under .left, .top, .right and .bottom suffixes.
     */
    static String key(int width, int height) {
        return PREFIX + width + "x" + height;
    }

    static Rect load(SharedPreferences preferences, int width, int height) {
        if (preferences == null || width <= 0 || height <= 0) return null;
        String key = key(width, height);
        // Only the left entry decides whether a calibration exists; any other missing edge reads
        // as 0.
        if (!preferences.contains(key + ".left")) return null;
        Rect rect = new Rect(
                preferences.getInt(key + ".left", 0),
                preferences.getInt(key + ".top", 0),
                preferences.getInt(key + ".right", 0),
                preferences.getInt(key + ".bottom", 0));
        // Stored values that are out of bounds or empty count as no calibration and are not
        // clamped.
        if (rect.left < 0 || rect.top < 0 || rect.right > width
                || rect.bottom > height || rect.isEmpty()) return null;
        return rect;
    }

    static boolean has(SharedPreferences preferences, int width, int height) {
        return load(preferences, width, height) != null;
    }

    static void save(SharedPreferences preferences, int width, int height, Rect rect) {
        // Invalid input is silently ignored and leaves any earlier value in place; apply() writes
        // asynchronously.
        if (preferences == null || width <= 0 || height <= 0 || rect == null
                || rect.left < 0 || rect.top < 0 || rect.right > width
                || rect.bottom > height || rect.isEmpty()) return;
        String key = key(width, height);
        preferences.edit()
                .putInt(key + ".left", rect.left)
                .putInt(key + ".top", rect.top)
                .putInt(key + ".right", rect.right)
                .putInt(key + ".bottom", rect.bottom)
                .apply();
    }

    static void clear(SharedPreferences preferences, int width, int height) {
        if (preferences == null || width <= 0 || height <= 0) return;
        String key = key(width, height);
        preferences.edit()
                .remove(key + ".left")
                .remove(key + ".top")
                .remove(key + ".right")
                .remove(key + ".bottom")
                .apply();
    }

    static Rect previewRect(int previewWidth, int previewHeight,
                            int offsetPermille, int baseWidth,
                            int baseHeight, float scale) {
        if (previewWidth <= 0 || previewHeight <= 0 || Float.isNaN(scale)
                || Float.isInfinite(scale) || scale <= 0f) return null;
        // Scaled size is at least 1 pixel and never larger than the preview: a base of 100 at
        // scale 1.5 gives 150.
        int width = Math.min(previewWidth,
                Math.max(1, Math.round(baseWidth * scale)));
        int height = Math.min(previewHeight,
                Math.max(1, Math.round(baseHeight * scale)));
        int travel = previewWidth - width;
        // offsetPermille is clamped to 0..1000 and read as the cutout's horizontal center, in
        // thousandths of the preview width.
        int center = Math.round(
                Math.max(0, Math.min(1000, offsetPermille))
                        * previewWidth / 1000f);
        // With a preview 1000 wide and a width of 150, offset 500 gives center 500 and left 425;
        // offset 0 clamps left to 0, and offset 1000 clamps it to travel 850.
        int left = Math.max(0, Math.min(travel, center - width / 2));
        return new Rect(left, 0, left + width, height);
    }

    static Rect toWindowCoordinates(Rect previewRect,
                                    int previewLeft,
                                    int previewTop) {
        if (previewRect == null) return null;
        // Works on a copy, so the caller's rectangle is not moved by offset().
        Rect result = new Rect(previewRect);
        result.offset(previewLeft, previewTop);
        return result;
    }
}
