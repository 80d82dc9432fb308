/*
 * Robolectric tests of the invest home-screen widget. Each widget is created through
 * ShadowAppWidgetManager with InvestWidget as its provider, then the configure activity accepts it
 * or cancels depending on whether Site has a signed-in session. Refresh job 6202, scheduled by
 * configuring, fetches the stubbed snapshot and redraws the widget. The tests also check the
 * refresh button, a row tap delivered to MainActivity as a navigation script, and disconnecting
 * from settings, which cancels jobs 6201 and 6202 and revokes the token. Site holds state across
 * calls and is closed after every test.
 */
package com.selrora.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Replaces ONGOING's final closing brace with portfolio and assistantUsage members, so the
     * result is ONGOING's object with two more members. If ONGOING does not end in exactly "}",
     * replaceFirst changes nothing and both members are missing. Allocation rows are 60/40 current
     * and 50/50 target.
     */
    static final String SNAPSHOT = NotificationsTest.ONGOING.replaceFirst("\\}$", ",\"portfolio\":{"
        + "\"allocation\":{\"currentAvailable\":true,\"targetAvailable\":true,\"observedAt\":\"2026-12-15T09:00:00.000Z\","
        + "\"rows\":[{\"id\":\"stocks\",\"label\":\"주식\",\"color\":\"#1565C0\",\"currentPct\":60,\"targetPct\":50},"
        + "{\"id\":\"cash\",\"label\":\"현금\",\"color\":\"#2E7D32\",\"currentPct\":40,\"targetPct\":50}]},"
        + "\"metrics\":[" + metric("kospi", "코스피") + "," + metric("kosdaq", "코스닥") + "," + metric("usdkrw", "원/달러") + ","
        + metric("btc", "BTC") + "," + metric("feargreed", "크립토 공포") + "," + metric("cnnfeargreed", "CNN 공포") + "]},"
        + "\"assistantUsage\":{\"codex\":{\"status\":\"fresh\",\"observedAt\":\"2026-12-15T09:00:00.000Z\","
        + "\"windows\":[{\"label\":\"주간\",\"usedPercent\":25,\"resetsAt\":null}]}}}");
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /**
     * Every metric shares the same value, change and timestamp; only the id and the label the
     * tests look for, such as 코스피, differ.
     */
    static String metric(String id, String label) {
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"value\":\"2,500.10\",\"change\":\"+1.2%\","
            + "\"changeLabel\":\"전일 대비\",\"dataStatus\":\"live\",\"observedAt\":\"2026-12-15T09:00:00.000Z\"}";
    }

    /**
     * Each share is 33.3, so three rows total 99.9 rather than 100.
     */
    static String share(String id, String label) {
        return "{\"id\":\"" + id + "\",\"label\":\"" + label + "\",\"color\":\"#1565C0\",\"currentPct\":33.3,\"targetPct\":33.3}";
    }

    /** A launcher binds a new invest widget, with the provider info from the manifest. */
    private int widget() {
        // Views are re-inflated on every update instead of having changes applied to the old ones,
        // so getViewFor shows only the latest RemoteViews content.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(manager).createWidget(InvestWidget.class, R.layout.selrora_invest_widget);
        // Registering provider info makes the manager report InvestWidget as the provider for this
        // id.
        android.appwidget.AppWidgetProviderInfo info = new android.appwidget.AppWidgetProviderInfo();
        info.provider = new android.content.ComponentName(app, InvestWidget.class);
        shadowOf(manager).putWidgetInfo(id, info);
        return id;
    }

    /**
     * JUnit runs this after every test, failed ones included, so Site state does not leak into the
     * next test.
     */
    @After public void close() {
        Site.close();
    }

    /** The configure screen a launcher opens for a new widget, run until it ends. */
    private Activity configure(int widgetId) throws Exception {
        ActivityController<InvestWidgetConfigureActivity> controller = Robolectric.buildActivity(
            InvestWidgetConfigureActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup();
        Activity activity = controller.get();
        // Waits for the checking text to go away. Only then does the 연결 button's enabled state
        // reflect whether a session was found.
        Site.await(() -> !Site.texts(activity.getWindow().getDecorView()).contains("확인하는 중"));
        Button connect = (Button) Site.view(activity.getWindow().getDecorView(), "연결");
        // Enabled means a session exists: clicking connects, and the activity finishes itself.
        // Otherwise 취소 is clicked. Either way the method works for both anonymous and signed-in
        // runs.
        if (connect.isEnabled()) {
            connect.performClick();
            Site.await(activity::isFinishing);
        } else {
            Site.view(activity.getWindow().getDecorView(), "취소").performClick();
        }
        // The activity is driven to destroy before returning, so no configure screen is left
        // running; its result code can still be read afterwards.
        controller.pause().stop().destroy();
        return activity;
    }

    /**
     * An anonymous configure gives RESULT_CANCELED, leaves the id unapproved and makes the widget
     * show 연결 필요 · 설정. After sign-in, a second widget is approved.
     */
    @Test public void aNewWidgetIsSetUpOnlyWithASiteSession() throws Exception {
        int refused = widget();
        Activity anonymous = configure(refused);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(anonymous).getResultCode());
        assertFalse(InvestWidgetSetup.approved(app, refused));
        assertTrue(Site.texts(shadowOf(manager).getViewFor(refused)).contains("연결 필요 · 설정"));

        Site.signIn();
        int id = widget();
        Activity activity = configure(id);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(InvestWidgetSetup.approved(app, id));
        Site.stub("ongoing.json", SNAPSHOT);
        InvestWidgetRefreshJob job = Robolectric.buildService(InvestWidgetRefreshJob.class).create().get();
        // getPendingJob(6202) finds the job configuring scheduled; the same job parameters then
        // drive onStartJob directly.
        job.onStartJob(Site.job(app.getSystemService(JobScheduler.class).getPendingJob(6202)));
        // Waits for 죽전동 to appear before checking the section titles and labels, so every
        // assertion sees the refreshed view.
        Site.await(() -> Site.texts(shadowOf(manager).getViewFor(id)).contains("죽전동"));
        String shown = Site.texts(shadowOf(manager).getViewFor(id));
        for (String text : new String[] {"시장 지표", "코스피", "AI 남은 사용량", "자산 비중", "주식", "죽전동"})
            assertTrue(text + " in " + shown, shown.contains(text));

        // Three shares of 33.3 total 99.9, inside the documented tolerance.
        Site.stub("ongoing.json", SNAPSHOT.replaceFirst("\\[\\{\"id\":\"stocks\".*?\\]\\}", "["
            + share("stocks", "주식") + "," + share("bonds", "채권") + "," + share("cash", "현금") + "]}"));
        // The stub swaps only the rows array. The lazy match runs from [{"id":"stocks" to the
        // first ]}, which closes rows and allocation, and the replacement restores that ]}.
        // Waiting for 채권, found only in the new rows, shows the 99.9 total was drawn.
        job.onStartJob(Site.job(app.getSystemService(JobScheduler.class).getPendingJob(6202)));
        Site.await(() -> Site.texts(shadowOf(manager).getViewFor(id)).contains("채권"));
    }

    @Test public void theRefreshButtonAndARowTapReachTheirTargets() throws Exception {
        Site.signIn();
        int id = widget();
        configure(id);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Clearing the job configuring scheduled ensures that a 6202 found afterwards was
        // scheduled by the button click.
        scheduler.cancelAll();
        View widget = shadowOf(manager).getViewFor(id);
        widget.findViewById(R.id.invest_refresh).performClick();
        // Runs what the click posted to the main looper before the scheduler is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(scheduler.getAllPendingJobs().stream().anyMatch(job -> job.getId() == 6202));

        // fillIn merges the row's extras into the collection template intent, with flags 0, the
        // way a launcher completes a row tap. The briefing id is empty.
        Intent tap = InvestWidgetTargets.collectionIntent(app, id);
        tap.fillIn(new Intent().putExtra(InvestWidgetTargets.TARGET, "assets")
            .putExtra(InvestWidgetTargets.BRIEFING_ID, ""), 0);
        MainActivity activity = Site.launch();
        // A page must already be open, since the expected script names the current URL as well as
        // the target.
        Site.open(activity, "https://www.lumina.example/");
        activity.onNewIntent(tap);
        Site.snapshot(activity, "{\"contextId\":null,\"url\":\"https://www.lumina.example/\",\"confirmed\":true,\"service\":false}");
        // The last evaluated script must equal exactly what commandScript builds for the invest
        // page with open=assets.
        assertEquals(BrowserNavigation.commandScript("url", "https://invest.lumina.example/?open=assets", null,
            "https://www.lumina.example/"), shadowOf(activity.web).getLastEvaluatedJavascript());
    }

    @Test public void settingsShowTheConnectionAndDisconnect() throws Exception {
        Site.signIn();
        int id = widget();
        configure(id);
        // The token is read before disconnecting so its revocation can be checked afterwards.
        String token = SelroraNotifications.token(app);
        ActivityController<InvestWidgetSettingsActivity> settings =
            Robolectric.buildActivity(InvestWidgetSettingsActivity.class).setup();
        assertTrue(Site.texts(settings.get().getWindow().getDecorView()).contains("상태: 연결됨"));
        Site.view(settings.get().getWindow().getDecorView(), "위젯 연결 해제").performClick();
        assertFalse(InvestWidgetConnection.enabled(app));
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
            .anyMatch(job -> job.getId() == 6201 || job.getId() == 6202));
        // Revocation is awaited rather than asserted at once, since it completes after the click
        // returns.
        Site.await(() -> Site.revoked(token));
        settings.pause().stop().destroy();
    }
}
