/*
 * Overlays red outlines and arrows on the display-cutout rectangles reported by
 * DisplayCutoutDiagnostics, with a panel of status, a compact window-frame summary, scrollable
 * details, and copy and close buttons. update stores the latest diagnostics, rewrites the texts,
 * rebuilds the clipboard payload, moves the panel above the bottom bar and requests a redraw.
 * MarkerView reads the stored diagnostics when it draws. refreshWindowFrameForCopy rebuilds the
 * texts and payload from new window data but keeps the last cutout summary. Copying goes through a
 * CopyListener, which by default puts copyPayload on the clipboard.
 */
package com.selrora.webapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

final class CameraDebugOverlay extends FrameLayout {
    interface Listener { void close(); }
    interface CopyListener { void copyRequested(CameraDebugOverlay overlay); }

    private final MarkerView markers;
    private final FrameLayout panel;
    private final View root, bottomBar;
    private final TextView status, summary, details;
    final Button copyButton, closeButton;
    /**
     * May be null, so the copy button checks it before calling.
     */
    private CopyListener copyListener;
    /**
     * Stays empty until update or refreshWindowFrameForCopy has run, so an early copy puts empty
     * text on the clipboard.
     */
    private String copyPayload = "";
    private String imeHistory = "IME history: unavailable";
    private DisplayCutoutDiagnostics diagnostics;
    /**
     * Full cutout summary, including its first line. It is kept so refreshWindowFrameForCopy can
     * rebuild the details and payload without new cutout diagnostics.
     */
    private String cutoutSummary = "Cutout diagnostics: unavailable";

    CameraDebugOverlay(Context context, View root, View bottomBar, Listener listener, CopyListener copyListener) {
        super(context);
        this.root = root;
        this.bottomBar = bottomBar;
        this.copyListener = copyListener;
        setBackgroundColor(Color.TRANSPARENT);
        setClickable(false);
        markers = new MarkerView(context);
        addView(markers, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        panel = new FrameLayout(context);
        panel.setBackground(background());
        panel.setElevation(dp(4));
        panel.setClickable(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(10), dp(6), dp(10), dp(7));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText("➜ 카메라 위치 디버그");
        title.setTextColor(Color.rgb(165, 21, 27));
        title.setTextSize(14);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        copyButton = new Button(context);
        copyButton.setText("복사");
        copyButton.setTextSize(12);
        copyButton.setMinHeight(dp(32));
        copyButton.setMinimumHeight(dp(32));
        copyButton.setPadding(dp(8), 0, dp(8), 0);
        copyButton.setOnClickListener(view -> {
            if (this.copyListener != null) this.copyListener.copyRequested(this);
        });
        header.addView(copyButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)));
        closeButton = new Button(context);
        closeButton.setText("끄기");
        closeButton.setTextSize(12);
        closeButton.setMinHeight(dp(32));
        closeButton.setMinimumHeight(dp(32));
        closeButton.setPadding(dp(8), 0, dp(8), 0);
        closeButton.setOnClickListener(view -> listener.close());
        header.addView(closeButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)));
        content.addView(header);
        status = new TextView(context);
        status.setTextColor(Color.rgb(165, 21, 27));
        status.setTextSize(13);
        status.setTypeface(null, Typeface.BOLD);
        content.addView(status);
        summary = new TextView(context);
        summary.setTextColor(Color.rgb(30, 46, 60));
        summary.setTextSize(8);
        summary.setTypeface(Typeface.MONOSPACE);
        content.addView(summary);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        details = new TextView(context);
        details.setTextColor(Color.rgb(30, 46, 60));
        details.setTextSize(11);
        details.setTypeface(Typeface.MONOSPACE);
        scrollView.addView(details, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        content.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(150)));
        panel.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A null or not-yet-measured bar falls back to 50 dp. Visibility is not checked here, and
        // update recomputes this margin with a visibility check.
        int bottomInset = bottomBar == null ? 0 : bottomBar.getMeasuredHeight();
        if (bottomInset == 0) bottomInset = dp(50);
        LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        panelParams.leftMargin = dp(7);
        panelParams.rightMargin = dp(7);
        panelParams.bottomMargin = bottomInset + dp(8);
        addView(panel, panelParams);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        panel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    CameraDebugOverlay(Context context, View root, View bottomBar, Listener listener) {
        // Default copy behaviour: put the current payload on the clipboard.
        this(context, root, bottomBar, listener, overlay -> overlay.copyText(overlay.copyPayload()));
    }

    /**
     * Both shorter overloads end in the three-argument form, passing a null window frame or the
     * default "unavailable" IME text.
     */
    void update(DisplayCutoutDiagnostics next) { update(next, null); }

    void update(DisplayCutoutDiagnostics next, WindowFrameDiagnostics windowFrame) {
        update(next, windowFrame, "IME history: unavailable");
    }

    void update(
        DisplayCutoutDiagnostics next, WindowFrameDiagnostics windowFrame,
        String imeHistory) {
        diagnostics = next;
        this.imeHistory = imeHistory == null ? "IME history: unavailable" : imeHistory;
        // The status switches to the "coordinates received" message only when the selected cutout
        // has at least one rectangle.
        boolean active = next != null && !next.selected.rects.isEmpty();
        setTextIfChanged(status, active
            ? "🔴 카메라 좌표 수신: 화면에 빨간 테두리와 화살표를 표시 중"
            : "➜ 카메라 좌표 없음 — 화살표는 이 안내를 가리킵니다. 카메라 위치는 추정하지 않습니다.");
        setTextIfChanged(summary, windowFrame == null
            ? "Window frame 진단을 읽는 중…"
            : windowFrame.compactSummary());
        cutoutSummary = next == null
            ? "Cutout diagnostics: unavailable"
            : next.summary();
        String windowText = windowFrame == null
            ? "Window frame 상세: unavailable"
            : windowFrame.details();
        // The details view shows the window details followed by the cutout summary without its
        // first line. The panel therefore omits that line, but the payload keeps it.
        setTextIfChanged(details, windowText + "\n\n" + withoutFirstLine(cutoutSummary));
        // Without window data, the payload is just the visible details text. With it, the payload
        // adds the full window summary, IME history and the complete cutout summary.
        copyPayload = windowFrame == null
            ? details.getText().toString()
            : windowFrame.summary() + "\n" + windowFrame.details()
                + "\n\n" + this.imeHistory
                + "\n\n" + cutoutSummary;
        LayoutParams params = (LayoutParams) panel.getLayoutParams();
        // A visible bar with height 0 (not yet laid out) is treated as 50 dp, and a hidden or
        // absent bar as 0. The panel then sits 8 dp above that.
        int actualBarHeight = bottomBar != null && bottomBar.getVisibility() == VISIBLE
            ? bottomBar.getHeight() : 0;
        if (actualBarHeight == 0 && bottomBar != null && bottomBar.getVisibility() == VISIBLE) {
            actualBarHeight = dp(50);
        }
        int bottomMargin = actualBarHeight + dp(8);
        if (params.bottomMargin != bottomMargin) {
            params.bottomMargin = bottomMargin;
            panel.setLayoutParams(params);
        }
        // Redraw is required because MarkerView reads the diagnostics field only in onDraw.
        markers.invalidate();
    }

    String copyPayload() { return copyPayload; }

    /**
     * A null frame leaves everything unchanged. Otherwise the status and stored diagnostics are
     * untouched, and only the summary, details and payload are rebuilt using the cached
     * cutoutSummary.
     */
    void refreshWindowFrameForCopy(WindowFrameDiagnostics windowFrame, String imeHistory) {
        if (windowFrame == null) return;
        this.imeHistory = imeHistory == null ? "IME history: unavailable" : imeHistory;
        setTextIfChanged(this.summary, windowFrame.compactSummary());
        setTextIfChanged(this.details, windowFrame.details()
            + "\n\n" + withoutFirstLine(cutoutSummary));
        copyPayload =
            windowFrame.summary() + "\n" + windowFrame.details()
                + "\n\n" + this.imeHistory
                + "\n\n" + cutoutSummary;
    }

    private void setTextIfChanged(TextView view, CharSequence text) {
        // Only replaces the text when it actually differs.
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    /**
     * Drops everything up to and including the first newline, so "A\nB\nC" gives "B\nC". Text with
     * no newline is returned whole.
     */
    private String withoutFirstLine(String text) {
        int newline = text.indexOf('\n');
        return newline < 0 ? text : text.substring(newline + 1);
    }

    /**
     * If no clipboard service is available, this returns without copying and without a toast.
     */
    void copyText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) return;
        clipboard.setPrimaryClip(ClipData.newPlainText("Webapp window diagnostics", text));
        Toast.makeText(getContext(), "진단 내용을 복사했습니다.", Toast.LENGTH_SHORT).show();
    }

    String statusText() { return status.getText().toString(); }

    private GradientDrawable background() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(250, 252, 255));
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), Color.rgb(183, 204, 223));
        return drawable;
    }

    /**
     * Reads the density on every call, so 4 dp at density 2.5 gives 10 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class MarkerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MarkerView(Context context) {
            super(context);
            setLayerType(LAYER_TYPE_SOFTWARE, null);
            setClickable(false);
        }

        /**
         * Rectangles not already in screen coordinates are moved into screen space by the root's
         * screen-minus-window offset. The overlay's own screen position is then subtracted to get
         * local canvas coordinates. For example, with the root at screen y=100 and window y=0, a
         * window top of 20, and the overlay at screen y=100, the top becomes 20+100-100=20.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (diagnostics == null || diagnostics.selected.rects.isEmpty()) return;
            int[] overlayScreen = new int[2];
            int[] rootScreen = new int[2];
            int[] rootWindow = new int[2];
            getLocationOnScreen(overlayScreen);
            root.getLocationOnScreen(rootScreen);
            root.getLocationInWindow(rootWindow);
            int xOffset = diagnostics.selected.screenCoordinates
                ? 0 : rootScreen[0] - rootWindow[0];
            int yOffset = diagnostics.selected.screenCoordinates
                ? 0 : rootScreen[1] - rootWindow[1];
            paint.setColor(Color.rgb(224, 27, 34));
            paint.setStrokeWidth(dp(2));
            paint.setStyle(Paint.Style.STROKE);
            for (Rect raw : diagnostics.selected.rects) {
                float left = raw.left + xOffset - overlayScreen[0];
                float top = raw.top + yOffset - overlayScreen[1];
                float right = raw.right + xOffset - overlayScreen[0];
                float bottom = raw.bottom + yOffset - overlayScreen[1];
                // Rectangles that are empty or inverted after conversion are skipped, and get
                // neither an outline nor an arrow.
                if (right <= left || bottom <= top) continue;
                canvas.drawRect(left, top, right, bottom, paint);
                float centerX = (left + right) / 2f;
                // Arrow below the cutout, pointing up at it.
                canvas.drawLine(centerX, bottom + dp(26),
                    centerX, bottom + dp(2), paint);
                // The arrowhead is filled, with its tip on the bottom edge and its base 9 dp
                // lower. The style is switched back to stroke afterwards so the next rectangle is
                // drawn as an outline.
                paint.setStyle(Paint.Style.FILL);
                Path arrow = new Path();
                arrow.moveTo(centerX, bottom);
                arrow.lineTo(centerX - dp(5), bottom + dp(9));
                arrow.lineTo(centerX + dp(5), bottom + dp(9));
                arrow.close();
                canvas.drawPath(arrow, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
        }
    }
}
