/*
 * Builds a bottom browser toolbar: a 1dp divider sits above one button row that holds home, back,
 * forward, an address slot, reload, keyboard, zoom and settings. Most button taps go straight to
 * the Listener, but the zoom and settings buttons open dialogs built here, and those dialogs
 * report back through the same Listener. The address slot stacks a read-only label and an editable
 * field in one FrameLayout, and only one of them is visible at a time. showAddress stores the full
 * address and shows a shortened form, and beginEditing and finishEditing swap which of the two
 * views is shown.
 */
package com.selrora.webapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class BottomBrowserBar extends LinearLayout {
    /**
     * Callbacks the bar fires for user actions. The bar only reports taps and typed text here; it
     * does not change page state itself.
     */
    interface Listener {
        void back();
        void forward();
        void reload();
        void home();
        void edit();
        void submit(String value);
        void keyboard();
        void zoom(int percent);
        void cameraDebug(boolean enabled);
        boolean cameraDebugEnabled();
        /**
         * These defaults return false, so both calibration buttons in the settings dialog are
         * disabled unless an implementation overrides them.
         */
        default boolean cameraCalibrationAvailable() { return false; }
        default boolean hasManualCameraCalibration() { return false; }
        default void calibrateCamera() {}
        default void clearCameraCalibration() {}
        /**
         * Read each time the zoom dialog opens, to set the slider's starting position and the
         * label.
         */
        int zoomPercent();
    }

    final ImageButton back;
    final ImageButton forward;
    final ImageButton reload;
    final ImageButton keyboard;
    final ImageButton zoom;
    final ImageButton home;
    final ImageButton settings;
    final TextView address;
    final EditText addressInput;
    final FrameLayout addressSlot;
    final LinearLayout buttonRow;
    private final Listener listener;

    /**
     * Unshortened value from the last showAddress call. beginEditing puts it in the field when it
     * is given null.
     */
    private String fullAddress;

    BottomBrowserBar(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(4), 0, dp(4), 0);
        // The 50dp minimum height equals the 1dp divider plus the 49dp button row added below.
        setMinimumHeight(dp(50));
        setBackgroundColor(Color.rgb(242, 246, 249));
        setElevation(0);

        View divider = new View(context);
        divider.setBackgroundColor(Color.rgb(217, 227, 232));
        addView(divider, new LayoutParams(LayoutParams.MATCH_PARENT, dp(1)));

        back = icon(R.drawable.ic_browser_back, "뒤로", listener::back);
        forward = icon(R.drawable.ic_browser_forward, "앞으로", listener::forward);
        reload = icon(R.drawable.ic_browser_refresh, "새로고침", listener::reload);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) reload.setTooltipText("새로고침");
        home = icon(R.drawable.ic_browser_home, "Notely 홈", listener::home);
        keyboard = icon(R.drawable.ic_browser_keyboard, "화면 키보드 켜짐. 누르면 숨김 고정", listener::keyboard);
        // Zoom and settings run methods of this bar, which build their dialogs, instead of calling
        // the listener directly.
        zoom = icon(R.drawable.ic_browser_zoom, "화면 배율 조절", this::showZoom);
        settings = icon(R.drawable.ic_browser_settings, "진단 설정", this::showSettings);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyboard.setTooltipText("키보드 숨김 고정");
            zoom.setTooltipText("화면 배율");
        }
        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER_VERTICAL);
        addView(buttonRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(49)));
        // The order of these addButton calls and the addressSlot insertion sets the left-to-right
        // order: home, back, forward, address, reload, keyboard, zoom, settings.
        addButton(home);
        addButton(back);
        addButton(forward);

        address = new TextView(context);
        address.setTextSize(12);
        address.setTextColor(Color.rgb(38, 48, 52));
        address.setSingleLine(true);
        address.setEllipsize(TextUtils.TruncateAt.END);
        address.setGravity(Gravity.CENTER_VERTICAL);
        address.setPadding(dp(10), 0, dp(8), 0);
        address.setFocusable(true);
        address.setContentDescription("주소 확인 또는 수정");
        address.setBackground(fieldBackground());
        // A tap or a long press only notifies the listener; the label does not switch to the input
        // field on its own.
        address.setOnClickListener(view -> listener.edit());
        address.setOnLongClickListener(view -> {
            listener.edit();
            return true;
        });

        addressInput = new EditText(context);
        addressInput.setSingleLine(true);
        addressInput.setTextSize(12);
        addressInput.setTextColor(Color.rgb(28, 39, 43));
        addressInput.setHint("주소를 입력하세요");
        addressInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addressInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        addressInput.setSelectAllOnFocus(true);
        addressInput.setPadding(dp(10), 0, dp(8), 0);
        addressInput.setBackground(fieldBackground());
        addressInput.setOnEditorActionListener((view, action, event) -> {
            // A submit is a GO or DONE editor action, or a hardware Enter on key-up only.
            // Returning false for anything else, including the Enter key-down, leaves that event
            // to default handling.
            boolean submit = action == EditorInfo.IME_ACTION_GO
                    || action == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP);
            if (!submit) return false;
            // The raw typed text is passed on without trimming or URL checks.
            listener.submit(addressInput.getText().toString());
            return true;
        });

        // Both views fill the same frame; the constructor's final line hides the input, so the
        // label shows first.
        addressSlot = new FrameLayout(context);
        addressSlot.addView(address, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addressSlot.addView(addressInput, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Width 0 with weight 1 lets the address slot take all the width left after the fixed 36dp
        // button slots and the 32dp settings slot.
        LayoutParams fieldParams = new LayoutParams(0, dp(38), 1);
        fieldParams.leftMargin = dp(4);
        fieldParams.rightMargin = dp(4);
        buttonRow.addView(addressSlot, fieldParams);

        addButton(reload);
        addButton(keyboard);
        addButton(zoom);
        addButton(settings, 32);
        // isEditingAddress reads this visibility, so hiding the input here marks the bar as not
        // editing at startup.
        addressInput.setVisibility(GONE);
    }

    private void showSettings() {
        CheckBox camera = new CheckBox(getContext());
        camera.setText("카메라 위치 디버그 표시");
        // The checkbox starts from the current state. Its value is sent only when the positive
        // button is pressed, and closing the dialog discards it.
        camera.setChecked(listener.cameraDebugEnabled());
        TextView help = new TextView(getContext());
        help.setText("화면에 앱이 읽은 카메라 좌표와 빨간 표시를 보여 줍니다. 좌표를 읽지 못하면 그 상태를 표시합니다.");
        help.setTextSize(13);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(4), dp(12), dp(4));
        content.addView(camera);
        content.addView(help);
        Button calibrate = new Button(getContext());
        calibrate.setText("카메라 위치 보정…");
        calibrate.setEnabled(listener.cameraCalibrationAvailable());
        // 버튼을 먼저 만들고 대화상자 생성 뒤 참조를 연결해 각 동작 뒤에 창을 닫습니다.
        calibrate.setOnClickListener(view -> {
            ((Dialog) view.getTag()).dismiss();
            // The dialog is dismissed before the listener runs, so calibration starts with the
            // settings dialog already closed.
            listener.calibrateCamera();
        });
        Button clearCalibration = new Button(getContext());
        clearCalibration.setText("현재 화면의 보정값 지우기");
        // Enabled only when a manual calibration already exists, so there is something to clear.
        clearCalibration.setEnabled(listener.hasManualCameraCalibration());
        clearCalibration.setOnClickListener(view -> {
            ((Dialog) view.getTag()).dismiss();
            listener.clearCameraCalibration();
        });
        content.addView(calibrate);
        content.addView(clearCalibration);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("Notely 앱 설정")
                .setView(content)
                .setPositiveButton("적용", (dialogView, which) -> listener.cameraDebug(camera.isChecked()))
                .setNegativeButton("닫기", null)
                .create();
        // Both click handlers cast their tag to Dialog. The tags are set before show(), so no
        // click can happen while a tag is still unset.
        calibrate.setTag(dialog);
        clearCalibration.setTag(dialog);
        dialog.show();
    }

    /**
     * Builds a tinted, rippled icon button whose content description gives it an accessibility
     * label. A click runs the given action, which may be a listener method or one of this bar's
     * dialog methods.
     */
    private ImageButton icon(int drawable, String description, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(drawable);
        button.setImageTintList(getResources().getColorStateList(R.color.browser_control_tint, getContext().getTheme()));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(6), dp(6), dp(6), dp(6));
        button.setBackgroundResource(R.drawable.browser_control_ripple);
        button.setFocusable(true);
        button.setClickable(true);
        button.setContentDescription(description);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void addButton(ImageButton button) { addButton(button, 36); }

    /**
     * Each button gets its own FrameLayout slot of slotDp width that fills the row height, and the
     * button is centred in it at 48dp tall inside the 49dp row.
     */
    private void addButton(ImageButton button, int slotDp) {
        FrameLayout slot = new FrameLayout(getContext());
        buttonRow.addView(slot, new LayoutParams(dp(slotDp), LayoutParams.MATCH_PARENT));
        slot.addView(button, new FrameLayout.LayoutParams(dp(slotDp), dp(48), Gravity.CENTER));
    }

    /**
     * The icon, the selected state, the content description and, from API 26, the tooltip all flip
     * together, so the control always shows the action its next tap will do.
     */
    void setKeyboardBlocked(boolean blocked) {
        keyboard.setImageResource(blocked
                ? R.drawable.ic_browser_keyboard_locked : R.drawable.ic_browser_keyboard);
        keyboard.setSelected(blocked);
        String description = blocked
                ? "화면 키보드 숨김 고정됨. 누르면 숨김 고정 해제"
                : "화면 키보드 허용됨. 누르면 숨김 고정";
        keyboard.setContentDescription(description);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyboard.setTooltipText(blocked ? "키보드 숨김 고정 해제" : "키보드 숨김 고정");
        }
    }

    private void showZoom() {
        int[] levels = ZoomViewport.LEVELS;
        int selected = 0;
        // Picks the index whose level equals the current percent. If no level matches, selected
        // stays 0 and the slider starts at the first level, while the label still shows the real
        // percent.
        for (int i = 0; i < levels.length; i++) if (levels[i] == listener.zoomPercent()) selected = i;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(4), dp(22), 0);
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setText(listener.zoomPercent() + "%");
        SeekBar slider = new SeekBar(getContext());
        // A max of length - 1 makes each progress step equal one index into levels; for example,
        // progress 2 means levels[2].
        slider.setMax(levels.length - 1);
        // The progress is set before the change listener is attached, so opening the dialog does
        // not fire a zoom.
        slider.setProgress(selected);
        slider.setContentDescription("화면 배율");
        content.addView(label, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(32)));
        content.addView(slider, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp(48)));

        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle("화면 배율")
                .setView(content)
                .setPositiveButton("기본 75%", (dialogView, which) -> listener.zoom(75))
                .setNegativeButton("닫기", null)
                .create();
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                label.setText(levels[value] + "%");
                // The label follows every change, but only drags by the user call zoom. Each step
                // applies at once, with no separate confirm.
                if (fromUser) listener.zoom(levels[value]);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        dialog.show();
    }

    /**
     * A null or empty value shows the placeholder in grey and disables the label. That blocks
     * clicks, and it also makes beginEditing do nothing.
     */
    void showAddress(String value, String placeholder) {
        fullAddress = value;
        address.setText(value == null || value.isEmpty() ? placeholder : displayAddress(value));
        address.setTextColor(value == null || value.isEmpty()
                ? Color.rgb(105, 116, 120) : Color.rgb(38, 48, 52));
        address.setEnabled(value != null && !value.isEmpty());
    }

    /** 주소를 호스트와 경로만 남겨 짧게 표시합니다. */
    private String displayAddress(String value) {
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        if (host == null) return value;
        String path = uri.getPath();
        return "/".equals(path) || path == null || path.isEmpty() ? host : host + path;
    }

    void setNavigationEnabled(boolean canBack, boolean canForward) {
        back.setEnabled(canBack);
        forward.setEnabled(canForward);
    }

    /**
     * Editing state is not stored separately; it comes from the input's visibility.
     */
    boolean isEditingAddress() { return addressInput.getVisibility() == VISIBLE; }

    void beginEditing(String value) {
        // When no address is shown the label is disabled, so editing cannot start from an empty
        // state.
        if (!address.isEnabled()) return;
        address.setVisibility(GONE);
        addressInput.setVisibility(VISIBLE);
        addressInput.setText(value == null ? fullAddress : value);
        // Places the cursor after the last character of the text just set.
        addressInput.setSelection(addressInput.length());
        addressInput.requestFocus();
        // 입력란이 화면에 붙은 뒤 키보드를 표시합니다.
        post(() -> {
            InputMethodManager manager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.showSoftInput(addressInput, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Reverses beginEditing and hides the soft keyboard using the input's window token. The typed
     * text stays in the field until the next beginEditing replaces it.
     */
    void finishEditing() {
        addressInput.setVisibility(GONE);
        address.setVisibility(VISIBLE);
        address.clearFocus();
        addressInput.clearFocus();
        InputMethodManager manager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
    }

    private GradientDrawable fieldBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(8));
        drawable.setStroke(dp(1), Color.rgb(224, 229, 228));
        return drawable;
    }

    private int dp(float value) {
        // Converts dp to pixels and rounds to the nearest pixel; for example, at density 2.75,
        // dp(49) gives 134.75, which rounds to 135.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
