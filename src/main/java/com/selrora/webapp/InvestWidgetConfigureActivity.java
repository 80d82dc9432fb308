/*
 * Shows a screen, built in code, that first checks which account the saved site cookie belongs to.
 * When the user confirms, it connects the widget data through InvestWidgetConnection. Both network
 * steps run on a single-thread executor and report back through runOnUiThread, and the connect
 * button stays disabled until the account check succeeds. The activity result starts as cancelled
 * and turns OK only after a successful connect. onDestroy stops the executor, clears active so
 * running steps can see they should stop, and cancels a widget setup that never finished.
 */
package com.selrora.webapp;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Setup screen built in code. With a widget id it enrols that new widget; without one (from the
 * settings screen) it connects the widget data for the widgets already approved.
 */
public final class InvestWidgetConfigureActivity extends Activity {
    /**
     * One thread, so the account check and any connect run one after the other in the order they
     * were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Read from the worker through ActiveRun; volatile so the false written in onDestroy is seen
     * on that thread.
     */
    private volatile boolean active = true;
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * True once the widget no longer needs cancelling: either begin refused it at the start, or
     * connect succeeded.
     */
    private boolean finished;
    private String cookie;
    private TextView status;
    private Button confirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        // Cancelled is the default, so leaving by back, by cancel or after a failure tells the
        // host that the widget was not configured.
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // With a widget id, InvestWidgetSetup.begin must accept the widget before any UI is built.
        // A refusal finishes at once and sets finished, so onDestroy does not cancel the widget
        // again.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID && !InvestWidgetSetup.begin(this, widgetId)) {
            finished = true;
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(this);
        title.setText("Portal 통합 위젯 연결");
        title.setTextSize(22);
        root.addView(title);
        status = new TextView(this);
        status.setText("연결할 계정을 확인하는 중입니다.");
        status.setPadding(0, dp(12), 0, dp(12));
        root.addView(status);
        confirm = new Button(this);
        confirm.setText("연결");
        confirm.setEnabled(false);
        confirm.setOnClickListener(v -> connect());
        root.addView(confirm);
        Button cancel = new Button(this);
        cancel.setText("취소");
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel);
        setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The cookie is read once on the UI thread and is reused later by connect.
        cookie = CookieManager.getInstance().getCookie("https://www.lumina.example/api/private/app-devices/");
        Context app = getApplicationContext();
        io.execute(() -> {
            String message;
            boolean known = false;
            // AuthFailure asks the user to sign in and any other failure asks for a retry; in both
            // cases the button stays disabled.
            try {
                JSONObject account = InvestWidgetSetup.account(app, cookie);
                message = account.optString("name") + " 계정으로 위젯을 연결합니다.";
                known = true;
            } catch (SelroraNotifications.AuthFailure e) {
                message = "사이트에 로그인한 뒤 다시 시도해 주세요.";
            } catch (Exception e) {
                message = "계정을 확인하지 못했어요. 잠시 후 다시 시도해 주세요.";
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            String shown = message;
            boolean enable = known;
            runOnUiThread(() -> {
                status.setText(shown);
                confirm.setEnabled(enable);
            });
        });
    }

    private void connect() {
        confirm.setEnabled(false);
        Context app = getApplicationContext();
        // Lets the worker steps ask whether the activity is still alive, through the volatile
        // active flag.
        InvestWidgetConnection.ActiveRun run = () -> active;
        // The revision is read on the UI thread before the task is queued, and is passed to
        // prepare.
        long revision = SelroraNotifications.prefs(app).getLong("revision", 0);
        io.execute(() -> {
            SelroraNotifications.WidgetEnrollment preparation = null;
            boolean connected = false;
            try {
                preparation = InvestWidgetConnection.prepare(app, cookie, revision, run);
                // No widget id means the settings path for widgets already approved; otherwise
                // only the new widget is activated.
                connected = widgetId == AppWidgetManager.INVALID_APPWIDGET_ID
                        ? InvestWidgetConnection.activateSettings(app, preparation, run)
                        : InvestWidgetConnection.activateSetup(app, widgetId, preparation, run);
            } catch (Exception ignored) {
            }
            // A credential that prepare created but no activation used is discarded, so a failed
            // or thrown connect leaves none behind. When created is false, nothing is discarded.
            if (!connected && preparation != null && preparation.created) {
                InvestWidgetConnection.discardUnusedWidgetCredential(
                        app, preparation.fingerprint, preparation.revision);
            }
            boolean done = connected;
            runOnUiThread(() -> {
                if (done) {
                    finished = true;
                    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
                } else {
                    Toast.makeText(app, "위젯을 연결하지 못했어요. 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                }
                // The screen closes after success and after failure alike; only success sets
                // finished and the OK result.
                finish();
            });
        });
    }

    @Override
    protected void onDestroy() {
        active = false;
        // shutdown refuses new tasks, and a task already running continues and can see active as
        // false.
        io.shutdown();
        // Cancel, back or a failure leaves the new widget blocked until it is set up again.
        if (!finished && widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            InvestWidgetSetup.cancel(this, widgetId);
        }
        super.onDestroy();
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
