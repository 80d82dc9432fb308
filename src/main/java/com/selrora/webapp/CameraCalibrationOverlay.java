/*
 * Lets the user position a red preview rectangle over the camera area, either by dragging on the
 * screen or with three sliders, and then hands the result to a listener. The horizontal centre is
 * kept as thousandths of the root width (0 to 1000), and the width and height are kept in dp.
 * Every change goes through refreshPreview. It recomputes the rectangle with
 * ManualCutoutCalibration.previewRect, rewrites the status line and asks the marker to redraw. The
 * bottom panel sits above the bottom bar, at the bar's height plus 8 dp. Save forwards the
 * rectangle only when one can be computed, while reset and cancel forward directly.
 */
package com.selrora.webapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class CameraCalibrationOverlay extends FrameLayout {
    interface Listener { void save(Rect rect); void reset(); void cancel(); }

    private final MarkerView marker;
    private final FrameLayout panel;
    private final TextView status;
    private final View bottomBar;
    private final SeekBar centerSlider;
    private final Listener listener;
    /**
     * Window size captured at construction and never updated, so matchesWindow lets a caller
     * notice that the window has since been resized.
     */
    private final int rootWidth, rootHeight;
    private final float density;
    /**
     * A saved rectangle can put widthDp and heightDp outside the slider ranges (8 to 100 and 15 to
     * 90). They stay that way until the matching slider is moved.
     */
    private int centerPermille, widthDp, heightDp;
    final Button resetButton, saveButton, cancelButton;

    CameraCalibrationOverlay(
        Context context, int rootWidth, int rootHeight, Rect saved,
        View bottomBar, Listener listener) {
        super(context);
        this.rootWidth = rootWidth; this.rootHeight = rootHeight;
        this.listener = listener; this.bottomBar = bottomBar;
        density = getResources().getDisplayMetrics().density;
        // The saved centre is converted to thousandths of the width and clamped. For example, a
        // centre at x=540 on a 1080 px root gives 500. Without a saved rectangle, or with a zero
        // width, the default is 500, the middle.
        centerPermille = saved != null && rootWidth > 0
            ? Math.max(0, Math.min(1000, Math.round(saved.exactCenterX() / rootWidth * 1000f))) : 500;
        // Saved pixel sizes are converted back to dp. For example, 72 px at density 3 gives 24 dp.
        widthDp = saved == null ? 24 : Math.round(saved.width() / density);
        heightDp = saved == null ? 40 : Math.round(saved.height() / density);
        setBackgroundColor(Color.TRANSPARENT); setClickable(false);
        marker = new MarkerView(context); marker.setClickable(false);
        // The marker is not clickable, but this touch listener still receives its touch events, so
        // dragging anywhere on the overlay moves the centre.
        marker.setOnTouchListener(this::moveMarker);
        addView(marker, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        panel = new FrameLayout(context);
        panel.setBackground(panelBackground()); panel.setElevation(dp(5)); panel.setClickable(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(11), dp(7), dp(11), dp(8));
        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context); title.setText("카메라 위치 보정");
        title.setTextColor(Color.rgb(37, 59, 78)); title.setTextSize(15); title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cancelButton = smallButton(context, "취소"); cancelButton.setOnClickListener(view -> listener.cancel());
        header.addView(cancelButton); content.addView(header);
        TextView hint = new TextView(context);
        hint.setText("화면 위쪽 빨간 테두리를 실제 카메라에 맞춰 드래그하세요. 폭과 높이를 맞추고 저장하면 현재 화면 크기에만 적용됩니다.");
        hint.setTextColor(Color.rgb(63, 79, 94)); hint.setTextSize(12); content.addView(hint);
        status = new TextView(context); status.setTextColor(Color.rgb(165, 21, 27));
        status.setTextSize(12); status.setTypeface(null, Typeface.BOLD); content.addView(status);
        // Each slider row is built and returned whole. The SeekBar is found by its tag so
        // moveMarker can keep it in step, and its parent row is what gets added to the layout.
        centerSlider = (SeekBar) sliderRow(context, "가로 중앙", 1000, centerPermille,
            value -> { centerPermille = value; refreshPreview(); })
            .findViewWithTag("camera-calibration-slider");
        content.addView((View) centerSlider.getParent());
        // Slider progress is offset from the stored value. Width progress 0 to 92 maps to 8 to 100
        // dp, so the default 24 dp starts at progress 16. Height progress 0 to 75 maps to 15 to 90
        // dp.
        content.addView(sliderRow(context, "폭 (dp)", 92, widthDp - 8, value -> { widthDp = value + 8; refreshPreview(); }));
        content.addView(sliderRow(context, "높이 (dp)", 75, heightDp - 15, value -> { heightDp = value + 15; refreshPreview(); }));
        LinearLayout actions = new LinearLayout(context); actions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        resetButton = smallButton(context, "자동 위치 사용");
        resetButton.setOnClickListener(view -> listener.reset());
        saveButton = smallButton(context, "저장"); saveButton.setTextColor(Color.rgb(24, 74, 119));
        // currentRect can be null when no rectangle can be derived. The status line then shows an
        // error and saving does nothing.
        saveButton.setOnClickListener(view -> { Rect rect = currentRect(); if (rect != null) listener.save(rect); });
        actions.addView(resetButton); actions.addView(saveButton); content.addView(actions);
        panel.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        panelParams.leftMargin = dp(7); panelParams.rightMargin = dp(7); panelParams.bottomMargin = barHeight() + dp(8);
        addView(panel, panelParams);
        refreshPreview();
    }

    boolean matchesWindow(int width, int height) { return width == rootWidth && height == rootHeight; }
    Rect previewRectForTest() { return currentRect(); }
    int centerProgressForTest() { return centerSlider.getProgress(); }
    int panelBottomForTest() { return panel.getBottom(); }
    MarkerView markerForTest() { return marker; }
    /**
     * Re-applies the panel margin after the bottom bar's height or visibility changes.
     * setLayoutParams is called only when the margin actually differs, which avoids needless
     * layout passes.
     */
    void updateBarPosition() {
        LayoutParams params = (LayoutParams) panel.getLayoutParams();
        int bottomMargin = barHeight() + dp(8);
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin;
            panel.setLayoutParams(params);
        }
    }
    /**
     * A visible bar that has not been laid out yet reports height 0, so 50 dp is assumed in that
     * case. A hidden or absent bar contributes nothing.
     */
    private int barHeight() {
        if (bottomBar != null && bottomBar.getVisibility() == VISIBLE) {
            int measuredHeight = bottomBar.getHeight();
            return measuredHeight > 0 ? measuredHeight : dp(50);
        }
        return 0;
    }

    private interface Progress { void changed(int progress); }

    /**
     * The listener is attached after the initial setProgress, so building a row never fires the
     * callback. Out-of-range starting values are clamped to 0 to max on the slider only, not in
     * the field.
     */
    private View sliderRow(Context context, String label, int max, int progress, Progress listener) {
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = new TextView(context); name.setText(label); name.setTextSize(11);
        name.setTextColor(Color.rgb(50, 66, 82));
        row.addView(name, new LinearLayout.LayoutParams(dp(75), LayoutParams.WRAP_CONTENT));
        SeekBar slider = new SeekBar(context); slider.setTag("camera-calibration-slider");
        slider.setMax(max); slider.setProgress(Math.max(0, Math.min(max, progress)));
        slider.setContentDescription(label);
        row.addView(slider, new LinearLayout.LayoutParams(0, dp(33), 1));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int value, boolean user) { listener.changed(value); }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        return row;
    }

    /**
     * DOWN and MOVE both recompute the centre. UP and CANCEL are consumed without changing it, and
     * any other action is declined. Returning false on DOWN keeps the rest of that gesture away
     * from this view.
     */
    private boolean moveMarker(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches starting on or below the bottom bar are left to it.
                if (bottomBar != null && event.getY() >= bottomBar.getTop()) return false;
                break;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        }
        // The finger's x position becomes the centre in thousandths. For example, x=270 on a 1080
        // px root gives 250. setProgress also fires the slider callback when the value changes,
        // and that callback assigns the same value again.
        centerPermille = rootWidth <= 0 ? 500 : Math.max(
            0, Math.min(1000, Math.round(event.getX() / rootWidth * 1000f)));
        centerSlider.setProgress(centerPermille); refreshPreview();
        return true;
    }

    /**
     * May return null, and every caller checks for that before using the rectangle.
     */
    private Rect currentRect() {
        return ManualCutoutCalibration.previewRect(
            rootWidth, rootHeight, centerPermille, widthDp, heightDp, density);
    }

    private void refreshPreview() {
        Rect rect = currentRect();
        status.setText(rect == null ? "화면 크기를 읽을 수 없습니다."
            : "중앙 x=" + rect.centerX() + " px · " + rect.width() + "×" + rect.height() + " px");
        marker.invalidate();
    }

    private Button smallButton(Context context, String label) {
        Button button = new Button(context); button.setText(label); button.setTextSize(12);
        button.setMinHeight(dp(34)); button.setMinimumHeight(dp(34));
        button.setPadding(dp(8), 0, dp(8), 0); return button;
    }
    private GradientDrawable panelBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(250, 252, 255)); drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), Color.rgb(176, 196, 214)); return drawable;
    }
    /**
     * Rounds to whole pixels, so 5 dp at density 2.75 gives 14 px.
     */
    private int dp(float value) { return Math.round(value * density); }

    /**
     * Outlines the current rectangle and draws an upward arrow beneath it. The shaft runs from 28
     * dp to 2 dp below the bottom edge, and the filled head has its tip 2 dp below that edge and a
     * base 8 dp lower.
     */
    final class MarkerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        MarkerView(Context context) { super(context); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Rect rect = currentRect();
            if (rect == null) return;
            paint.setColor(Color.rgb(222, 24, 32)); paint.setStrokeWidth(dp(2));
            paint.setStyle(Paint.Style.STROKE); canvas.drawRect(rect, paint);
            float x = rect.exactCenterX(); float y = rect.bottom + dp(2);
            canvas.drawLine(x, rect.bottom + dp(28), x, y, paint);
            paint.setStyle(Paint.Style.FILL);
            Path arrow = new Path(); arrow.moveTo(x, y); arrow.lineTo(x - dp(5), y + dp(8));
            arrow.lineTo(x + dp(5), y + dp(8)); arrow.close(); canvas.drawPath(arrow, paint);
        }
    }
}
