/*
 * Builds the RemoteViews for an ongoing overview notification from a JSON payload. portfolio
 * validates the nested portfolio block, covering allocation rows and six fixed market metrics, and
 * returns null on any violation, so the views fall back to placeholder text. views fills either
 * the compact layout (totals, weather, briefing title, one allocation bar) or the expanded one,
 * which adds metric rows, current and target rings, a two-column legend and usage lines. chart
 * draws those bars and rings as bitmaps because RemoteViews cannot take custom drawing.
 */
package com.selrora.webapp;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationOverview {
    /**
     * These four arrays are parallel by index: metric id, display label, label view and value view
     * for the same slot.
     */
    static final String[] METRICS = { "kospi", "kosdaq", "usdkrw", "btc", "feargreed", "cnnfeargreed" };
    static final String[] LABELS = { "코스피", "코스닥", "원/달러", "BTC", "크립토 공포", "CNN 공포" };
    static final int[] METRIC_LABELS = { R.id.expanded_label_0, R.id.expanded_label_1, R.id.expanded_label_2, R.id.expanded_label_3, R.id.expanded_label_4, R.id.expanded_label_5 };
    static final int[] METRIC_VALUES = { R.id.expanded_value_0, R.id.expanded_value_1, R.id.expanded_value_2, R.id.expanded_value_3, R.id.expanded_value_4, R.id.expanded_value_5 };

    /**
     * The key must be present. An explicit null is allowed, and any other value must pass the date
     * check.
     */
    static boolean optionalDate(JSONObject holder, String key) { return holder.has(key) && (holder.isNull(key) || OngoingNotification.date(holder, key)); }
    static boolean optionalText(JSONObject holder, String key, int maximum) { return holder.has(key) && (holder.isNull(key) || OngoingNotification.text(holder, key, maximum, true)); }

    /**
     * Each row needs a unique lowercase id, a label and a #RRGGBB color. Each percentage must be a
     * number from 0 to 100 when its availability flag is true and must be null when it is false.
     */
    static boolean validAllocation(JSONObject allocation) {
        if (allocation == null || !(allocation.opt("currentAvailable") instanceof Boolean)
            || !(allocation.opt("targetAvailable") instanceof Boolean) || !optionalDate(allocation, "observedAt")) return false;
        JSONArray rows = allocation.optJSONArray("rows");
        // At most 16 rows are accepted. An empty array passes only if neither side is marked
        // available, since the sums would then be 0.
        if (rows == null || rows.length() > 16) return false;
        double current = 0.0, target = 0.0;
        HashSet<String> identifiers = new HashSet<>();
        for (int index = 0; index < rows.length(); index += 1) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null || !row.optString("id").matches("[a-z0-9_]{1,40}") || !identifiers.add(row.optString("id"))
                || !OngoingNotification.text(row, "label", 80, true) || !row.optString("color").matches("#[0-9a-fA-F]{6}")) return false;
            for (String field : new String[] { "currentPct", "targetPct" }) {
                boolean available = allocation.optBoolean(field.equals("currentPct") ? "currentAvailable" : "targetAvailable");
                if (!row.has(field) || (available ? !OngoingNotification.number(row, field, 0.0, 100.0, false) : !row.isNull(field))) return false;
            }
            // Null percentages read as 0, so an unavailable side adds nothing to its sum.
            current += row.optDouble("currentPct", 0);
            target += row.optDouble("targetPct", 0);
        }
        // The tolerance absorbs rounding: 33.3 + 33.3 + 33.3 = 99.9 passes. The 1e-9 covers the
        // floating sum, which lands just past 0.1 away.
        return (!allocation.optBoolean("currentAvailable") || Math.abs(current - 100) <= 0.1 + 1e-9)
            && (!allocation.optBoolean("targetAvailable") || Math.abs(target - 100) <= 0.1 + 1e-9);
    }

    /**
     * The payload is rejected whole if any part is invalid. Metrics must appear exactly in METRICS
     * order, six in all.
     */
    static JSONObject portfolio(JSONObject payload) {
        JSONObject value = payload.optJSONObject("portfolio");
        if (value == null || !validAllocation(value.optJSONObject("allocation"))) return null;
        JSONArray metrics = value.optJSONArray("metrics");
        if (metrics == null || metrics.length() != METRICS.length) return null;
        for (int index = 0; index < METRICS.length; index += 1) {
            JSONObject metric = metrics.optJSONObject(index);
            if (metric == null || !METRICS[index].equals(metric.optString("id")) || !OngoingNotification.text(metric, "label", 40, true)
                || !optionalText(metric, "value", 80) || !optionalText(metric, "change", 80) || !OngoingNotification.text(metric, "changeLabel", 20, true)
                || !metric.optString("dataStatus").matches("live|delayed|error") || !optionalDate(metric, "observedAt")) return null;
            // A missing value is accepted only as an error entry that also has null change and
            // null observedAt.
            if (metric.isNull("value") && (!metric.isNull("change") || !metric.isNull("observedAt") || !"error".equals(metric.optString("dataStatus")))) return null;
        }
        return value;
    }

    /**
     * Formats with one decimal and drops a trailing ".0": 25.0 gives "25" and 12.5 gives "12.5".
     * Any non-number gives a dash.
     */
    static String percent(JSONObject row, String key) { return row.opt(key) instanceof Number ? String.format(Locale.KOREA, "%.1f", row.optDouble(key)).replace(".0", "") : "—"; }
    static int color(JSONObject row) { return Color.parseColor(row.optString("color")); }

    /**
     * Produces accessibility text listing each row's current and target percentages. It reads rows
     * without a null check, relying on the allocation having passed validAllocation inside
     * portfolio.
     */
    static String allocationDescription(JSONObject allocation) {
        if (allocation == null) return "자산 비중 자료 없음";
        StringBuilder value = new StringBuilder("현재·목표 자산 비중. ");
        JSONArray rows = allocation.optJSONArray("rows");
        for (int index = 0; index < rows.length(); index += 1) {
            JSONObject row = rows.optJSONObject(index);
            value.append(row.optString("label")).append(" 현재 ").append(percent(row, "currentPct")).append("%, 목표 ").append(percent(row, "targetPct")).append("%. ");
        }
        return value.toString();
    }

    /**
     * The ring is 144×144 and the bar is 204×24. The grey track is drawn first, so a missing,
     * invalid or unavailable allocation still yields an empty track.
     */
    static Bitmap chart(JSONObject allocation, String field, boolean radial) {
        Bitmap bitmap = Bitmap.createBitmap(radial ? 144 : 204, radial ? 144 : 24, Bitmap.Config.ARGB_8888);
        // Marking the bitmap as 160 dpi lets the image view scale it with screen density.
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x55808B9B);
        // A circle at radius 59 with stroke width 21 covers radii 48.5 to 69.5. The arc rectangle
        // 13–131 below uses the same centre and radius.
        if (radial) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(21); canvas.drawCircle(72, 72, 59, paint); }
        else canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmap.getHeight() / 2f, bitmap.getHeight() / 2f, paint);
        if (allocation == null || !validAllocation(allocation) || !allocation.optBoolean(field.equals("currentPct") ? "currentAvailable" : "targetAvailable")) return bitmap;
        // Clipping to the rounded track rounds off the first and last bar segments.
        if (!radial) {
            Path clip = new Path();
            clip.addRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmap.getHeight() / 2f, bitmap.getHeight() / 2f, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        // The ring starts at −90°, the top of the circle, and runs clockwise.
        float cursor = radial ? -90f : 0f;
        JSONArray rows = allocation.optJSONArray("rows");
        for (int index = 0; index < rows.length(); index += 1) {
            JSONObject row = rows.optJSONObject(index);
            float pct = (float) row.optDouble(field, 0);
            // Zero or missing shares draw nothing and do not move the cursor.
            if (pct <= 0) continue;
            paint.setColor(color(row));
            // A share becomes degrees on the ring (25% → 90°) or pixels on the bar (25% → 51 of
            // 204 px).
            float sweep = pct * (radial ? 3.6f : bitmap.getWidth() / 100f);
            // Trimming 1.2° leaves a visible gap between ring segments. max keeps slivers under
            // 1.2° from getting a negative sweep. The paint is still in STROKE style from the
            // track.
            if (radial) canvas.drawArc(new RectF(13, 13, 131, 131), cursor, Math.max(0, sweep - 1.2f), false, paint);
            else {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(cursor, 0, cursor + sweep, bitmap.getHeight(), paint);
            }
            cursor += sweep;
        }
        return bitmap;
    }

    static String allocationLabel(JSONObject row) {
        // Known ids map to short fixed labels. Any other id shows the row's own label.
        switch (row.optString("id")) { case "cash": return "현금"; case "gold": return "금"; case "stocks_etfs": return "주식·ETF"; case "btc": return "BTC"; case "other_crypto": return "기타 코인"; case "domestic": return "국내"; case "foreign": return "해외"; case "unclassified": return "미분류"; default: return row.optString("label"); }
    }

    static String change(JSONObject assets) {
        if (!assets.optBoolean("available") || assets.isNull("dayChangeKrw")) return "전일 대비 확인 불가";
        // The percentage carries an explicit sign with one decimal, so 1.234 gives " (+1.2%)". It
        // is omitted when dayChangePct is null.
        return "오늘 " + OngoingNotification.money(assets, "dayChangeKrw", true) + (assets.isNull("dayChangePct") ? "" : String.format(Locale.KOREA, " (%+.1f%%)", assets.optDouble("dayChangePct")));
    }

    /**
     * Fields of assets, weather and briefing are read through their "available" flags. The
     * portfolio parts are used only after validation.
     */
    static RemoteViews views(Context context, JSONObject payload, boolean expanded, PendingIntent fallback) {
        RemoteViews views = new RemoteViews(context.getPackageName(), expanded ? R.layout.notification_overview_expanded : R.layout.notification_overview_compact);
        JSONObject assets = payload.optJSONObject("assets"), weather = payload.optJSONObject("weather"), briefing = payload.optJSONObject("briefing");
        JSONObject portfolio = portfolio(payload), allocation = portfolio == null ? null : portfolio.optJSONObject("allocation");

        String total = assets.optBoolean("available") ? "총자산 " + OngoingNotification.money(assets, "totalKrw", false) : "총자산 확인 불가";
        // The span shrinks the first three characters, the total's word prefix, to 65% of the text
        // size.
        SpannableString prefix = new SpannableString(total); prefix.setSpan(new RelativeSizeSpan(0.65f), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The spoken description adds the observation time, or an unavailable note.
        views.setTextViewText(R.id.overview_total, prefix); views.setContentDescription(R.id.overview_total, total + " 기준 " + (assets.optBoolean("available") ? OngoingNotification.clock(assets.optString("observedAt")) : "확인 불가"));
        views.setOnClickPendingIntent(R.id.overview_total, OngoingNotification.destination(context, "assets"));
        String weatherText = weather.optBoolean("available") ? weather.optString("location") + " " + Math.round(weather.optDouble("temperature")) + "° · " + weather.optString("condition") : "죽전동 날씨 확인 불가";
        views.setTextViewText(R.id.overview_weather, weatherText); views.setContentDescription(R.id.overview_weather, weatherText + " 기준 " + (weather.optBoolean("available") ? OngoingNotification.clock(weather.optString("observedAt")) : "확인 불가"));
        views.setTextViewText(R.id.overview_change, change(assets)); views.setContentDescription(R.id.overview_change, change(assets));
        views.setTextViewText(R.id.overview_briefing_title, briefing.optBoolean("available") ? NotificationText.clip(briefing.optString("headline"), 70) : "완료된 브리핑이 아직 없습니다."); views.setOnClickPendingIntent(R.id.overview_briefing_title, fallback);

        // The compact layout shows only the current-allocation bar and returns before any
        // expanded-only views are touched.
        if (!expanded) { views.setImageViewBitmap(R.id.overview_bar, chart(allocation, "currentPct", false)); views.setContentDescription(R.id.overview_bar, allocationDescription(allocation)); views.setOnClickPendingIntent(R.id.overview_bar, OngoingNotification.destination(context, "assets")); return views; }

        JSONArray metrics = portfolio == null ? null : portfolio.optJSONArray("metrics");
        for (int index = 0; index < METRICS.length; index += 1) {
            JSONObject metric = metrics == null ? null : metrics.optJSONObject(index);
            // Whitespace is stripped from the change text. A trailing 원 or pt unit is dropped from
            // the value, so "1,380.5 원" shows as "1,380.5".
            String change = metric == null || metric.isNull("change") ? "" : metric.optString("change").replaceAll("\\s+", ""),
                label = LABELS[index],
                value = metric == null || metric.isNull("value") ? "—" : metric.optString("value").replaceAll("\\s*(?:원|pt)$", "");
            views.setTextViewText(METRIC_LABELS[index], label + (change.isEmpty() ? "" : "  " + change));
            views.setTextViewText(METRIC_VALUES[index], value);
            // The description ends with a delayed-data or lookup-failed note taken from
            // dataStatus.
            views.setContentDescription(METRIC_VALUES[index], label + " " + value + " " + change + " 기준 "
                + (metric == null ? "확인 불가" : OngoingNotification.clock(metric.optString("observedAt")))
                + (metric != null && "delayed".equals(metric.optString("dataStatus")) ? " · 지연 자료" : metric != null && "error".equals(metric.optString("dataStatus")) ? " · 조회 실패" : ""));
        }
        views.setImageViewBitmap(R.id.overview_current_ring, chart(allocation, "currentPct", true));
        views.setImageViewBitmap(R.id.overview_target_ring, chart(allocation, "targetPct", true));
        views.setContentDescription(R.id.overview_allocation, allocationDescription(allocation));
        views.setOnClickPendingIntent(R.id.overview_allocation, OngoingNotification.destination(context, "assets"));
        views.setTextViewText(R.id.overview_current_label, allocation != null && allocation.optBoolean("currentAvailable") ? "현재%" : "미확인");
        views.setTextViewText(R.id.overview_target_label, allocation != null && allocation.optBoolean("targetAvailable") ? "목표%" : "미설정");
        // Both legend columns are cleared first, so the legend holds only this payload's rows.
        views.removeAllViews(R.id.overview_legend_left); views.removeAllViews(R.id.overview_legend_right);
        JSONArray rows = allocation == null ? null : allocation.optJSONArray("rows");
        for (int index = 0; rows != null && index < rows.length(); index += 1) {
            JSONObject row = rows.optJSONObject(index);
            // More than six rows switch to the denser legend row layout.
            RemoteViews item = new RemoteViews(context.getPackageName(), rows.length() > 6 ? R.layout.notification_allocation_legend_dense : R.layout.notification_allocation_legend);
            SpannableString legend = new SpannableString("● " + allocationLabel(row) + " " + percent(row, "currentPct") + "/" + percent(row, "targetPct"));
            legend.setSpan(new ForegroundColorSpan(color(row)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setTextViewText(R.id.overview_legend_label, legend);
            // Even indexes go left and odd indexes go right, so five rows split three and two.
            views.addView(index % 2 == 0 ? R.id.overview_legend_left : R.id.overview_legend_right, item);
        }

        List<String> usage = AssistantUsage.lines(payload, System.currentTimeMillis());
        // When usage lines share space with more than eight legend rows, the briefing title is
        // held to one line.
        boolean compactUsage = !usage.isEmpty() && rows != null && rows.length() > 8;
        if (compactUsage) views.setInt(R.id.overview_briefing_title, "setMaxLines", 1);
        views.removeAllViews(R.id.overview_usage); views.setViewVisibility(R.id.overview_usage, usage.isEmpty() ? View.GONE : View.VISIBLE);
        for (String line : usage) {
            RemoteViews item = new RemoteViews(context.getPackageName(), compactUsage ? R.layout.notification_usage_row_dense : R.layout.notification_usage_row);
            item.setTextViewText(R.id.usage_line, line);
            item.setContentDescription(R.id.usage_line, line + ". 리셋 시각은 한국시간입니다.");
            views.addView(R.id.overview_usage, item);
        }
        // The briefing summary appears only when there are no usage lines.
        String summary = briefing.optBoolean("available") && usage.isEmpty() ? NotificationText.preview(briefing.optString("summary")) : "";
        boolean largeFont = context.getResources().getConfiguration().fontScale > 1.15f;
        // A large font means a scale above 1.15. With more than eight rows the summary gets 1 or 2
        // lines, otherwise 2 or 3.
        int summaryLines = rows != null && rows.length() > 8 ? (largeFont ? 1 : 2) : (largeFont ? 2 : 3);
        views.setInt(R.id.overview_briefing_body, "setMaxLines", summaryLines);
        views.setTextViewText(R.id.overview_briefing_body, summary); views.setViewVisibility(R.id.overview_briefing_body, summary.isEmpty() ? View.GONE : View.VISIBLE);
        views.setOnClickPendingIntent(R.id.overview_briefing, fallback);
        // Asset and allocation observation times go on two separate lines.
        views.setTextViewText(R.id.overview_dates, "자산 " + (assets.optBoolean("available") ? OngoingNotification.clock(assets.optString("observedAt")) : "미확인") + "\n비중 " + (allocation == null ? "미확인" : OngoingNotification.clock(allocation.optString("observedAt"))));
        views.setTextViewText(R.id.overview_updated, (briefing.optBoolean("available") ? "브리핑 " + OngoingNotification.clock(briefing.optString("generatedAt")) + " · " : "") + OngoingNotification.status(context, payload));
        return views;
    }
}
