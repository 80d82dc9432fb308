/*
 * Turns one JSON snapshot into the rows of an Invest home-screen collection widget. The
 * constructor reads the snapshot once and keeps its portfolio, allocation, assets, briefing and
 * widget sections. It fills three parallel lists (row kind, click target, briefing id) in a fixed
 * order, and size, target and briefingId read those lists by index. row renders the kind stored at
 * an index into a fresh RemoteViews: it first hides every section, then shows the one it needs,
 * and finally attaches a fill-in intent carrying that index's target and briefing id. Static
 * helpers build the asset-change text, the usage lines and the widget's status caption.
 */
package com.selrora.webapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class InvestWidgetContent {
    /**
     * Row kind codes. They only select a branch in row, and the on-screen order comes from the add
     * calls in the constructor, not from these numbers.
     */
    private static final int TYPE_METRICS = 0, TYPE_USAGE = 1, TYPE_BRIEFING = 2,
        TYPE_ASSETS = 3, TYPE_ALLOCATION = 4, TYPE_MESSAGE = 5,
        TYPE_NOTIFICATION = 6, TYPE_WORLD = 7;
    /**
     * snapshot is never null because a null raw is replaced by an empty object. The other sections
     * are null when their key is missing or is not an object.
     */
    private final JSONObject snapshot, portfolio, allocation, assets, briefing, investWidget;
    private final JSONArray metrics;
    /**
     * Holds the single notification item only when every check in the constructor passes.
     * Otherwise it is null and no notification row is added, which lets row read it without a null
     * check.
     */
    private final JSONObject investNotification;
    private final String investNotificationId;
    private final InvestWidgetLayout layout;
    /**
     * types, targets and briefingIds are parallel lists. add appends to all three together, so one
     * index always names the same row in each.
     */
    private final List<Integer> types = new ArrayList<>();
    private final List<String> targets = new ArrayList<>(), briefingIds = new ArrayList<>();
    InvestWidgetContent(Context context, JSONObject raw, InvestWidgetLayout layout) {
        // Swapping null for an empty object lets every opt call below return null or a default
        // instead of throwing.
        snapshot = raw == null ? new JSONObject() : raw; this.layout = layout;
        portfolio = NotificationOverview.portfolio(snapshot);
        allocation = portfolio == null ? null : portfolio.optJSONObject("allocation");
        assets = snapshot.optJSONObject("assets");
        briefing = snapshot.optJSONObject("briefing"); metrics = portfolio == null ? null : portfolio.optJSONArray("metrics");
        investWidget = snapshot.optJSONObject("investWidget");
        JSONObject notification = investWidget == null ? null : investWidget.optJSONObject("notification");
        JSONArray items = notification == null ? null : notification.optJSONArray("items");
        // The notification needs exactly one item: with zero items, or two or more, validItem is
        // null and no notification row appears.
        JSONObject validItem = (items != null && items.length() == 1) ? items.optJSONObject(0) : null;
        // version must be a JSON number equal to 1. The string "1" fails the instanceof test even
        // though optDouble would coerce it. observedAt must also pass OngoingNotification.date.
        investNotification = investWidget != null
            && investWidget.opt("version") instanceof Number
            && investWidget.optDouble("version") == 1
            && OngoingNotification.date(investWidget, "observedAt")
            && validInvestNotification(notification, validItem)
            ? validItem : null;
        investNotificationId = investNotification == null ? "" : investNotification.optString("id");
        // Fixed row order: assets, then metrics or the message row, allocation, usage when
        // non-empty, world clocks, the notification when valid, and briefing last. That gives 5 to
        // 7 rows.
        add(TYPE_ASSETS, "assets", "");
        // A missing or empty metrics array shows the message row in that slot, with the same
        // "invest" target.
        if (metrics == null || metrics.length() == 0) add(TYPE_MESSAGE, "invest", "");
        else add(TYPE_METRICS, "invest", "");
        add(TYPE_ALLOCATION, "assets", "");
        // Only emptiness matters here. The usage row re-reads the entries with its own, later
        // clock when it is rendered.
        if (!remainingUsage(snapshot, System.currentTimeMillis()).isEmpty()) add(TYPE_USAGE, "ai", "");
        add(TYPE_WORLD, "home", "");
        if (investNotification != null) add(TYPE_NOTIFICATION, "invest-notification", investNotificationId);
        // The id is taken only when available is true; otherwise it stays empty.
        String briefingId = briefing != null && briefing.optBoolean("available") ? briefing.optString("id") : "";
        // If InvestWidgetTargets.allowed rejects the id, the briefing row is still added, but a
        // click opens "invest" with an empty briefing id.
        if (InvestWidgetTargets.allowed("briefing", briefingId)) add(TYPE_BRIEFING, "briefing", briefingId);
        else add(TYPE_BRIEFING, "invest", "");
    }
    /**
     * Index accessors over the parallel lists. An index outside 0..size()-1 throws
     * IndexOutOfBoundsException.
     */
    int size() { return types.size(); }
    String target(int index) { return targets.get(index); }
    String briefingId(int index) { return briefingIds.get(index); }
    private void add(int type, String target, String briefingId) {
        types.add(type); targets.add(target); briefingIds.add(briefingId);
    }

    /**
     * Builds the RemoteViews for one row and reads only the row kind and target stored at index.
     */
    RemoteViews row(Context context, int index) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.selrora_invest_widget_row);
        // Containers are cleared and all sections hidden first, so whatever the layout defaults
        // to, only the section chosen below is visible and children are never duplicated.
        row.removeAllViews(R.id.invest_metrics); row.removeAllViews(R.id.invest_usage);
        row.removeAllViews(R.id.invest_world_rows);
        row.setViewVisibility(R.id.invest_message, View.GONE);
        row.setViewVisibility(R.id.invest_metric_pair, View.GONE);
        row.setViewVisibility(R.id.invest_briefing, View.GONE); row.setViewVisibility(R.id.invest_assets, View.GONE);
        row.setViewVisibility(R.id.invest_notification, View.GONE);
        row.setViewVisibility(R.id.invest_world, View.GONE);
        int type = types.get(index);
        if (type == TYPE_MESSAGE) {
            row.setViewVisibility(R.id.invest_message, View.VISIBLE);
            row.setTextViewTextSize(R.id.invest_message,
                TypedValue.COMPLEX_UNIT_SP, layout.bodyTextSp);
            // The "auth" state shows the account-connection prompt; every other state shows the
            // generic data-unavailable text.
            String state = InvestWidgetConnection.state(context);
            row.setTextViewText(R.id.invest_message, "auth".equals(state)
                ? "Selrora 앱에서 계정을 연결해 주세요" : "Invest 자료를 확인할 수 없습니다");
        } else if (type == TYPE_METRICS) {
            row.setViewVisibility(R.id.invest_metric_pair, View.VISIBLE);
            row.setTextViewText(R.id.invest_metric_heading, "시장 지표");
            row.setTextViewTextSize(R.id.invest_metric_heading, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 13 : 12);
            // Splits the metrics into lines of layout.columns cells, assuming columns is positive.
            // For example, 5 metrics with 2 columns give lines [0,1], [2,3] and [4].
            for (int start = 0; start < metrics.length(); start += layout.columns) {
                RemoteViews metricRow = new RemoteViews(context.getPackageName(), R.layout.selrora_invest_widget_metric_row);
                for (int j = start; j < Math.min(metrics.length(), start + layout.columns); j++) {
                    RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.selrora_invest_widget_metric);
                    // optJSONObject yields null for an entry that is not an object, and metric
                    // renders that as placeholder text.
                    metric(context, item, metrics.optJSONObject(j));
                    metricRow.addView(R.id.invest_metric_row, item);
                }
                row.addView(R.id.invest_metrics, metricRow);
            }
        } else if (type == TYPE_USAGE) {
            row.setViewVisibility(R.id.invest_metric_pair, View.VISIBLE);
            row.setTextViewText(R.id.invest_metric_heading, "AI 남은 사용량");
            row.setTextViewTextSize(R.id.invest_metric_heading, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 13 : 12);
            // Entries are computed again with the current time, separately from the constructor's
            // check.
            for (InvestWidgetUsage.Entry entry : InvestWidgetUsage.entries(
                snapshot, System.currentTimeMillis())) {
                RemoteViews usageRow = new RemoteViews(context.getPackageName(),
                    R.layout.selrora_invest_widget_usage);
                InvestWidgetUsage.bind(usageRow, entry, layout);
                row.addView(R.id.invest_usage, usageRow);
            }
        } else if (type == TYPE_WORLD) {
            row.setViewVisibility(R.id.invest_world, View.VISIBLE);
            row.setTextViewTextSize(R.id.invest_world_heading,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 13 : 12);
            // Same chunking as the metrics, but over the clock slots, using worldClockColumns per
            // line.
            for (int start = 0; start < InvestWidgetWorldClocks.size();
                 start += layout.worldClockColumns) {
                RemoteViews clockRow = new RemoteViews(context.getPackageName(),
                    R.layout.selrora_invest_widget_world_clock_row);
                for (int slot = start; slot < Math.min(InvestWidgetWorldClocks.size(),
                        start + layout.worldClockColumns); slot++) {
                    clockRow.addView(R.id.invest_world_clock_row,
                        InvestWidgetWorldClocks.cell(context, slot, layout));
                }
                row.addView(R.id.invest_world_rows, clockRow);
            }
        } else if (type == TYPE_NOTIFICATION) {
            row.setViewVisibility(R.id.invest_notification, View.VISIBLE);
            row.setTextViewText(R.id.invest_notification_title,
                investNotification.optString("title"));
            row.setTextViewTextSize(R.id.invest_notification_title,
                TypedValue.COMPLEX_UNIT_SP, layout.bodyTextSp + 2);
            row.setTextViewText(R.id.invest_notification_body,
                investNotification.optString("body"));
            row.setTextViewTextSize(R.id.invest_notification_body,
                TypedValue.COMPLEX_UNIT_SP, layout.bodyTextSp);
            // The time caption is a fixed prefix followed by createdAt formatted by
            // OngoingNotification.clock.
            row.setTextViewText(R.id.invest_notification_time,
                "Invest 알림 · " + OngoingNotification.clock(
                    investNotification.optString("createdAt")));
            row.setTextViewTextSize(R.id.invest_notification_time,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 12 : 10);
        } else if (type == TYPE_BRIEFING) {
            row.setViewVisibility(R.id.invest_briefing, View.VISIBLE);
            // Availability is re-derived from briefing here, so a row whose target fell back to
            // "invest" still shows the headline (clipped to 140) when available is true. The
            // summary and time are blank, and the summary is hidden, when it is false.
            boolean available = briefing != null && briefing.optBoolean("available");
            row.setTextViewText(R.id.invest_briefing_headline, available
                ? NotificationText.clip(briefing.optString("headline"), 140)
                : "완료된 브리핑이 아직 없습니다");
            row.setTextViewTextSize(R.id.invest_briefing_headline,
                TypedValue.COMPLEX_UNIT_SP, layout.bodyTextSp + 2);
            row.setTextViewText(R.id.invest_briefing_summary,
                available ? NotificationText.preview(briefing.optString("summary")) : "");
            row.setViewVisibility(R.id.invest_briefing_summary,
                available ? View.VISIBLE : View.GONE);
            row.setTextViewText(R.id.invest_briefing_time, available
                ? "브리핑 " + OngoingNotification.clock(briefing.optString("generatedAt")) : "");
            row.setTextViewTextSize(R.id.invest_briefing_time,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 12 : 10);
        } else if (type == TYPE_ASSETS) {
            // Assets and allocation share the invest_assets section. This branch hides the
            // allocation sub-views and shows the asset ones, and the allocation branch does the
            // reverse.
            row.setViewVisibility(R.id.invest_allocation_title, View.GONE);
            row.setViewVisibility(R.id.invest_allocation_unavailable, View.GONE);
            row.setViewVisibility(R.id.invest_allocation_slot, View.GONE);
            row.setViewVisibility(R.id.invest_allocation_time, View.GONE);
            row.setViewVisibility(R.id.invest_allocation_basis, View.GONE);
            row.setViewVisibility(R.id.invest_assets, View.VISIBLE);
            row.setViewVisibility(R.id.invest_assets_heading, View.VISIBLE);
            row.setViewVisibility(R.id.invest_total, View.VISIBLE);
            row.setViewVisibility(R.id.invest_assets_change, View.VISIBLE);
            row.setViewVisibility(R.id.invest_assets_time, View.VISIBLE);
            // The total is shown only when available is true and totalKrw is a JSON number;
            // otherwise the unavailable text takes its place.
            boolean available = assets != null && assets.optBoolean("available")
                && assets.opt("totalKrw") instanceof Number;
            row.setTextViewText(R.id.invest_total, available
                ? OngoingNotification.money(assets, "totalKrw", false) : "총자산 확인 불가");
            row.setTextViewTextSize(R.id.invest_total,
                TypedValue.COMPLEX_UNIT_SP, layout.assetTextSp);
            row.setTextViewTextSize(R.id.invest_assets_heading,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 13 : 11);
            // assetChange and assetChangeColor do their own null and type checks, so they are
            // called even when available is false.
            row.setTextViewText(R.id.invest_assets_change, assetChange(assets));
            row.setTextViewTextSize(R.id.invest_assets_change,
                TypedValue.COMPLEX_UNIT_SP, layout.bodyTextSp);
            row.setTextColor(R.id.invest_assets_change, assetChangeColor(context, assets));
            row.setTextViewText(R.id.invest_assets_time, available
                ? "자산 " + OngoingNotification.clock(assets.optString("observedAt"))
                : "자산 기준 시각 미확인");
            row.setTextViewTextSize(R.id.invest_assets_time,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 12 : 10);
        } else if (type == TYPE_ALLOCATION) {
            // This mirrors the assets branch: the heading, total, change and time are hidden and
            // the allocation views are shown.
            row.setViewVisibility(R.id.invest_assets_heading, View.GONE);
            row.setViewVisibility(R.id.invest_assets, View.VISIBLE);
            row.setTextViewText(R.id.invest_total, "");
            row.setViewVisibility(R.id.invest_total, View.GONE);
            row.setViewVisibility(R.id.invest_assets_change, View.GONE);
            row.setViewVisibility(R.id.invest_assets_time, View.GONE);
            row.setViewVisibility(R.id.invest_allocation_title, View.VISIBLE);
            row.setViewVisibility(R.id.invest_allocation_slot, View.VISIBLE);
            row.setViewVisibility(R.id.invest_allocation_time, View.VISIBLE);
            row.setTextViewText(R.id.invest_allocation_title, "자산 비중");
            row.setTextViewTextSize(R.id.invest_allocation_title,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 14 : 12);
            row.setTextViewText(R.id.invest_allocation_time, allocation == null
                ? "비중 자료 확인 불가" : "비중 " + OngoingNotification.clock(
                allocation.optString("observedAt")));
            row.setTextViewTextSize(R.id.invest_allocation_time,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 12 : 10);
            JSONObject widgetAllocation = investWidget == null
                ? null : investWidget.optJSONObject("allocation");
            // The isNull checks keep a JSON null from reaching optString, which would render it as
            // the text "null".
            String basis = widgetAllocation == null || widgetAllocation.isNull("basis")
                ? "" : widgetAllocation.optString("basis");
            String targetDate = widgetAllocation == null || widgetAllocation.isNull("targetDate")
                ? "" : widgetAllocation.optString("targetDate");
            // Builds the basis caption. For example, basis "X" with no targetDate gives "X", and
            // an empty basis with targetDate "T" gives " · 목표 적용 T". The caption is hidden only
            // when both are empty.
            row.setTextViewText(R.id.invest_allocation_basis,
                basis.isEmpty() && targetDate.isEmpty() ? ""
                    : basis
                    + (targetDate.isEmpty() ? "" : " · 목표 적용 " + targetDate));
            row.setViewVisibility(R.id.invest_allocation_basis,
                basis.isEmpty() && targetDate.isEmpty() ? View.GONE : View.VISIBLE);
            // The slot is cleared before the single allocation child is added.
            row.removeAllViews(R.id.invest_allocation_slot);
            // A missing allocation, or one rejected by NotificationOverview.validAllocation, shows
            // the unavailable text instead of the charts.
            if (allocation == null || !NotificationOverview.validAllocation(allocation)) {
                row.setViewVisibility(R.id.invest_allocation_unavailable, View.VISIBLE);
                row.setTextViewText(R.id.invest_allocation_unavailable, "현재·목표 비중 자료를 확인할 수 없습니다");
            } else {
                // allocationHorizontal takes precedence. Otherwise chartPairHorizontal picks the
                // wide stack, and the plain stack is the fallback.
                int allocationLayout = layout.allocationHorizontal
                    ? R.layout.selrora_invest_widget_allocation_wide
                    : layout.chartPairHorizontal
                        ? R.layout.selrora_invest_widget_allocation_stack_wide
                        : R.layout.selrora_invest_widget_allocation_stack;
                RemoteViews allocationRow = new RemoteViews(context.getPackageName(), allocationLayout);
                // Both rings come from the same allocation object, read by different percentage
                // keys and drawn at the same chartSizeDp.
                Bitmap current = InvestWidgetCharts.ring(context, allocation, "currentPct", layout.chartSizeDp);
                Bitmap target = InvestWidgetCharts.ring(context, allocation, "targetPct", layout.chartSizeDp);
                allocationRow.setImageViewBitmap(R.id.invest_current_ring, current);
                allocationRow.setImageViewBitmap(R.id.invest_target_ring, target);
                allocationRow.setContentDescription(R.id.invest_allocation_body,
                    NotificationOverview.allocationDescription(allocation));
                JSONArray legend = allocation.optJSONArray("rows");
                // A missing rows array adds no legend lines, but the rings are still shown.
                for (int j = 0; legend != null && j < legend.length(); j++) {
                    JSONObject item = legend.optJSONObject(j);
                    RemoteViews lineRow = new RemoteViews(context.getPackageName(), R.layout.selrora_invest_widget_legend);
                    String prefix = "● ";
                    // The bullet is character 0 of the label, which is why the span below covers 0
                    // to 1.
                    SpannableString label = new SpannableString(prefix + NotificationOverview.allocationLabel(item));
                    // Only the bullet takes the row colour.
                    label.setSpan(new ForegroundColorSpan(NotificationOverview.color(item)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    lineRow.setTextViewText(R.id.invest_legend_label, label);
                    // The text colour is set explicitly on all three legend columns, so only the
                    // span colours the bullet.
                    lineRow.setTextColor(R.id.invest_legend_label, context.getColor(R.color.selrora_widget_text));
                    lineRow.setTextColor(R.id.invest_legend_current, context.getColor(R.color.selrora_widget_text));
                    lineRow.setTextColor(R.id.invest_legend_target, context.getColor(R.color.selrora_widget_text));
                    for (int legendText : new int[]{
                        R.id.invest_legend_label, R.id.invest_legend_current, R.id.invest_legend_target
                    }) {
                        lineRow.setTextViewTextSize(legendText,
                            TypedValue.COMPLEX_UNIT_SP, layout.bodyTextSp - 2);
                    }
                    // currentAvailable and targetAvailable are read from the allocation, not from
                    // the row, so one flag switches that column to "—" for every legend line.
                    lineRow.setTextViewText(R.id.invest_legend_current,
                        allocation.optBoolean("currentAvailable")
                            ? NotificationOverview.percent(item, "currentPct") + "%" : "—");
                    lineRow.setTextViewText(R.id.invest_legend_target,
                        allocation.optBoolean("targetAvailable")
                            ? NotificationOverview.percent(item, "targetPct") + "%" : "—");
                    allocationRow.addView(R.id.invest_legend, lineRow);
                }
                row.addView(R.id.invest_allocation_slot, allocationRow);
                row.setViewVisibility(R.id.invest_allocation_unavailable, View.GONE);
            }
        }
        // The fill-in intent's extras are merged into the widget's template click intent, which is
        // how each row reports its own target and briefing id.
        row.setOnClickFillInIntent(R.id.invest_row, new Intent()
            .putExtra("selrora.widget.target", target(index))
            .putExtra("selrora.widget.briefing_id", briefingId(index)));
        return row;
    }

    /**
     * The id must be 1 to 200 characters, begin with a letter or digit, and continue with letters,
     * digits, underscore or hyphen. For example, "a_1" passes and "_a" fails. The title and body
     * are checked against 180 and 16000, and createdAt must pass OngoingNotification.date.
     */
    private static boolean validInvestNotification(JSONObject notification,
                                                   JSONObject item) {
        return notification != null && notification.optBoolean("available")
            && item != null
            && item.optString("id").matches("[A-Za-z0-9][A-Za-z0-9_-]{0,199}")
            && OngoingNotification.text(item, "title", 180, true)
            && OngoingNotification.text(item, "body", 16000, false)
            && OngoingNotification.date(item, "createdAt");
    }

    /**
     * A null item still gets every text and size set, so a placeholder cell matches the size of a
     * real one.
     */
    private void metric(Context context, RemoteViews views, JSONObject item) {
        if (item == null) {
            views.setTextViewText(R.id.invest_metric_label, "자료 미확인");
            views.setTextViewText(R.id.invest_metric_value, "—");
            views.setTextViewText(R.id.invest_metric_change, "변화 미확인");
            views.setTextViewText(R.id.invest_metric_time, "시각 미확인");
            views.setTextViewTextSize(R.id.invest_metric_label,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 12 : 11);
            views.setTextViewTextSize(R.id.invest_metric_value,
                TypedValue.COMPLEX_UNIT_SP, layout.metricTextSp);
            views.setTextViewTextSize(R.id.invest_metric_change,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 13 : 11);
            views.setTextViewTextSize(R.id.invest_metric_time,
                TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 11 : 10);
            return;
        }
        // value and change use isNull so that a JSON null becomes "—" or empty text, never "null".
        String label = item.optString("label"), value = item.isNull("value") ? "—" : item.optString("value");
        String change = item.isNull("change") ? "" : item.optString("change");
        // The fallbacks apply when the key is absent: the change label defaults to the day-before
        // wording, and a missing dataStatus counts as "error".
        String changeLabel = item.optString("changeLabel", "전일");
        String status = item.optString("dataStatus", "error");
        views.setTextViewText(R.id.invest_metric_label, label);
        views.setTextViewText(R.id.invest_metric_value, value);
        views.setTextViewTextSize(R.id.invest_metric_label,
            TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 12 : 11);
        views.setTextViewTextSize(R.id.invest_metric_value,
            TypedValue.COMPLEX_UNIT_SP, layout.metricTextSp);
        views.setTextViewTextSize(R.id.invest_metric_change,
            TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 13 : 11);
        views.setTextViewTextSize(R.id.invest_metric_time,
            TypedValue.COMPLEX_UNIT_SP, layout.spacious ? 11 : 10);
        // For example, change "+1.2%" with the default label gives "전일 +1.2%" coloured positive,
        // while an empty change gives the placeholder and the muted colour.
        views.setTextViewText(R.id.invest_metric_change, change.isEmpty() ? "변화 미확인" : changeLabel + " " + change);
        views.setTextColor(R.id.invest_metric_change, changeColor(context, change));
        String time = item.isNull("observedAt") ? "시각 미확인" : OngoingNotification.clock(item.optString("observedAt"));
        // "delayed" and "error" add a suffix to the time; "live" and any other status add nothing.
        String suffix = "delayed".equals(status) ? " · 지연 자료" : "error".equals(status) ? " · 조회 실패" : "";
        views.setTextViewText(R.id.invest_metric_time, time + suffix);
        // Only "live" gets the muted colour; every other status, including an unknown one, uses
        // the positive colour.
        views.setTextColor(R.id.invest_metric_time, context.getColor(
            "live".equals(status) ? R.color.selrora_widget_muted
                : R.color.selrora_widget_positive));
        // The spoken description joins label, value, change label, change and time, and it keeps
        // the change label even when change is empty.
        views.setContentDescription(R.id.invest_metric_value,
            label + " " + value + " " + changeLabel + " " + change + " 기준 " + time + suffix);
    }

    /**
     * The sign is read after trimming. ASCII "+" or full-width "＋" gives positive, ASCII "-" or
     * the minus sign "−" gives accent, and anything else gives muted. For example, "  -0.5" is
     * accent.
     */
    private static int changeColor(Context context, String text) {
        String safe = text == null ? "" : text.trim();
        if (safe.startsWith("+") || safe.startsWith("＋")) return context.getColor(R.color.selrora_widget_positive);
        if (safe.startsWith("-") || safe.startsWith("−")) return context.getColor(R.color.selrora_widget_accent);
        return context.getColor(R.color.selrora_widget_muted);
    }

    /**
     * Needs available true and a numeric dayChangeKrw. The percentage is added only when
     * dayChangePct is numeric, formatted with a sign and two decimals, so 1.234 becomes "
     * (+1.23%)".
     */
    static String assetChange(JSONObject assets) {
        if (assets == null || !assets.optBoolean("available")
            || !(assets.opt("dayChangeKrw") instanceof Number)) return "오늘 변동 확인 불가";
        String base = "오늘 " + OngoingNotification.money(assets, "dayChangeKrw", true);
        if (assets.opt("dayChangePct") instanceof Number) base += String.format(Locale.KOREA, " (%+.2f%%)", assets.optDouble("dayChangePct"));
        return base;
    }

    /**
     * The colour follows only the sign of dayChangeKrw: 5000 gives positive, -5000 gives accent,
     * and 0 or a non-number gives muted.
     */
    private static int assetChangeColor(Context context, JSONObject assets) {
        if (assets == null || !(assets.opt("dayChangeKrw") instanceof Number))
            return context.getColor(R.color.selrora_widget_muted);
        double value = assets.optDouble("dayChangeKrw");
        return context.getColor(value > 0 ? R.color.selrora_widget_positive
            : value < 0 ? R.color.selrora_widget_accent : R.color.selrora_widget_muted);
    }

    /**
     * Maps each usage entry valid at now to its legacy text. The constructor uses the list only to
     * test whether it is empty.
     */
    static List<String> remainingUsage(JSONObject raw, long now) {
        List<String> lines = new ArrayList<>();
        for (InvestWidgetUsage.Entry entry : InvestWidgetUsage.entries(raw, now)) {
            lines.add(entry.legacyText());
        }
        return lines;
    }

    /**
     * Explicit states are checked before timing. A refreshedAt of 0 or less means there is no
     * refresh time. Beyond that, "stale", or more than 3,600,000 ms (one hour) since refresh,
     * gives the delayed caption; for example, a refresh 90 minutes ago is delayed whatever the
     * state.
     */
    static String status(String state, long refreshedAt) {
        if ("auth".equals(state)) return "로그인 필요 · 설정";
        if ("off".equals(state)) return "위젯 연결 꺼짐 · 설정";
        if ("disconnected".equals(state)) return "연결 필요 · 설정";
        if ("error".equals(state)) return "갱신 실패 · 마지막 확인 " + (refreshedAt > 0 ? OngoingNotification.clock(checkedAtIso(refreshedAt)) : "시각 미확인");
        if (refreshedAt <= 0) return "refreshing".equals(state) ? "갱신 중" : "자료 확인 중";
        if ("stale".equals(state) || System.currentTimeMillis() - refreshedAt > 3_600_000)
            return "갱신 지연 · " + OngoingNotification.clock(checkedAtIso(refreshedAt));
        return "확인 " + OngoingNotification.clock(checkedAtIso(refreshedAt));
    }

    /**
     * Formats epoch milliseconds as a UTC ISO-8601 string with milliseconds and a literal Z; for
     * example, 0 gives 1970-01-01T00:00:00.000Z. A new formatter is made per call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String checkedAtIso(long value) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(value));
    }
}
