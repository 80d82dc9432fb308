/*
 * Builds a settings screen in code for the combined widget, with a title, a description, a status
 * line and buttons to connect, disconnect or close. Connect opens InvestWidgetConfigureActivity
 * for a result, and disconnect calls InvestWidgetConnection.disconnect. refreshUi reads the
 * connection state again after creation, on each resume and when the configure screen returns, so
 * the label and the button states follow changes made elsewhere.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class InvestWidgetSettingsActivity extends Activity {
    /**
     * Kept as fields because refreshUi updates them after the layout is built.
     */
    private TextView status;
    private Button connect;
    private Button disconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        TextView title = new TextView(this);
        title.setText("Portal 통합 위젯");
        title.setTextSize(22);
        root.addView(title);
        TextView text = new TextView(this);
        text.setText(
                "음악 재생 조작, AI 남은 사용량과 Invest 알림·자산을 함께 표시합니다. "
                        + "데이터는 약 30분마다 갱신하며 절전 상태에서는 늦어질 수 있습니다. "
                        + "알림을 켜지 않아도 사용할 수 있습니다.");
        text.setPadding(0, dp(12), 0, dp(12));
        root.addView(text);
        status = new TextView(this);
        root.addView(status);
        connect = new Button(this);
        connect.setText("위젯 연결");
        connect.setOnClickListener(v ->
                startActivityForResult(
                        new Intent(this, InvestWidgetConfigureActivity.class), 9401));
        root.addView(connect);
        disconnect = new Button(this);
        disconnect.setText("위젯 연결 해제");
        disconnect.setOnClickListener(v -> {
            InvestWidgetConnection.disconnect(this);
            // Redrawn at once, because disconnecting does not leave the activity and onResume
            // would not run.
            refreshUi();
        });
        root.addView(disconnect);
        Button close = new Button(this);
        close.setText("닫기");
        close.setOnClickListener(v -> finish());
        root.addView(close);
        root.setGravity(Gravity.CENTER_VERTICAL);
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUi();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes whatever the request or result code, because the configure screen may have
        // changed the state either way.
        refreshUi();
    }

    private int dp(int value) {
        // Scales density-independent units to pixels; for example, 24 at a density of 2.75 gives
        // 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void refreshUi() {
        String state = InvestWidgetConnection.state(this);
        // The checks run in order. An "auth" state comes first. Otherwise, enabled and connected
        // shows connected, with a still-checking variant until ready. Otherwise "disconnected" or
        // "off" shows disconnected, and any other state asks the user to connect.
        String label = "auth".equals(state) ? "로그인 필요"
                : InvestWidgetConnection.enabled(this)
                && SelroraNotifications.connected(this)
                ? InvestWidgetConnection.ready(this) ? "연결됨" : "연결됨 · 자료 확인 중"
                : "disconnected".equals(state) || "off".equals(state)
                ? "연결 해제됨" : "연결 필요";
        status.setText("상태: " + label);
        // Connect is offered only while the widget is disabled and disconnect only while it is
        // enabled.
        connect.setEnabled(!InvestWidgetConnection.enabled(this));
        disconnect.setEnabled(InvestWidgetConnection.enabled(this));
    }
}
