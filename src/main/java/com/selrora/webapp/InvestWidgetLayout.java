/*
 * Turns the widget's dp size and font scale into sizing decisions, all computed once in the
 * constructor. Width and height are clamped to at least 1 and the scale to at least 0.8, then
 * width thresholds of 480, 520 and 700 dp and height thresholds of 300 and 1000 dp select the
 * column counts, text sizes and chart size.
 */
package com.selrora.webapp;

final class InvestWidgetLayout {
    final int widthDp;
    final int heightDp;
    final float fontScale;
    final boolean spacious;
    final int worldClockColumns;
    final int columns;
    final int metricTextSp;
    final int assetTextSp;
    final int bodyTextSp;
    final int chartSizeDp;
    final boolean allocationHorizontal;
    final boolean chartPairHorizontal;

    InvestWidgetLayout(int widthDp, int heightDp, float fontScale) {
        this.widthDp = Math.max(1, widthDp);
        this.heightDp = Math.max(1, heightDp);
        this.fontScale = Math.max(0.8f, fontScale);
        spacious = this.heightDp >= 1_000;
        worldClockColumns = this.widthDp >= 480 ? 3 : 2;
        // Three columns need a width of at least 480 dp and a scale of at most 1.3; the negated
        // comparison also gives 2 when the scale is NaN. Example: 500 dp at scale 1.5 gives 2.
        columns = this.widthDp < 480 || !(this.fontScale <= 1.3f) ? 2 : 3;
        metricTextSp = spacious
            ? (this.widthDp >= 700 ? 22 : this.widthDp >= 480 ? 21 : 17)
            : (this.widthDp < 480 ? 15 : 17);
        assetTextSp = spacious
            ? (this.widthDp >= 480 ? 32 : 26)
            : (this.widthDp < 480 ? 23 : 26);
        bodyTextSp = spacious
            ? (this.widthDp >= 480 ? 15 : 14)
            : 13;
        chartSizeDp = spacious
            ? (this.widthDp >= 520 ? 120 : this.widthDp >= 480 ? 112 : 96)
            : (this.widthDp >= 480 ? 92 : 80);
        // Example: 480 by 300 dp is horizontal, while 479 dp wide is not.
        allocationHorizontal = this.widthDp >= 480 && this.heightDp >= 300;
        chartPairHorizontal = true;
    }
}
