/*
 * Turns the "assistantUsage" object of a summary JSON into usage rows for a home-screen widget and
 * writes them into RemoteViews. entries() checks each of the two service rows and each of its one
 * or two windows, and builds a value, pending or unknown Entry for each. bind() then writes one
 * Entry's title, remaining text, footer, font sizes, progress bar and accessibility text into a
 * row view. Every text and progress method on Entry branches on its state string.
 */
package com.selrora.webapp;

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

final class InvestWidgetUsage {
    /**
     * Progress bars span 0..10000, so a remaining percentage keeps two decimals of resolution:
     * 37.25% becomes 3725.
     */
    static final int PROGRESS_MAX = 10000;

    private InvestWidgetUsage() {
    }

    /**
     * A null summary or missing usage object gives an empty list. Otherwise each service adds one
     * unknown entry when its row is unusable, or one entry per window, in Codex-then-Claude order.
     * `now` is epoch millis and is used for the freshness and reset comparisons.
     */
    static List<Entry> entries(JSONObject summary, long now) {
        List<Entry> entries = new ArrayList<>();
        JSONObject usage = summary == null ? null : summary.optJSONObject("assistantUsage");
        if (usage == null) return entries;
        for (String service : new String[] {"codex", "claude"}) {
            String title = "codex".equals(service) ? "Codex" : "Claude";
            JSONObject row = usage.optJSONObject(service);
            JSONArray windows = row == null ? null : row.optJSONArray("windows");
            String status = row == null ? "" : row.optString("status");
            Object observedValue = row == null ? null : row.opt("observedAt");
            // observedAt must be a JSON string; a number or a missing value leaves -1, which sends
            // the row down the unknown branch below.
            long observed = observedValue instanceof String
                    ? SelroraNotifications.timestamp((String) observedValue) : -1L;
            // A row is rejected when its status is neither fresh nor stale, its observation time
            // did not parse or is more than one minute ahead of now, or it has other than one or
            // two windows.
            if (!"fresh".equals(status) && !"stale".equals(status)
                    || observed < 0 || observed > now + 60000L
                    || windows == null || windows.length() < 1 || windows.length() > 2) {
                entries.add(Entry.unknown(title, ""));
                continue;
            }
            // Data older than 15 minutes counts as stale even when the server says fresh; observed
            // 20 minutes ago gives 1,200,000 ms, which is over 900,000.
            boolean stale = "stale".equals(status) || now - observed > 15L * 60L * 1000L;
            for (int i = 0; i < windows.length(); i++) {
                JSONObject window = windows.optJSONObject(i);
                // An invalid label becomes an empty string, so the title falls back to the bare
                // service name.
                String label = validLabel(window) ? window.optString("label") : "";
                double used;
                // usedPercent must pass OngoingNotification.number with bounds 0 and 100;
                // otherwise this window is unknown while the other windows are still evaluated.
                if (window == null || !validLabel(window)
                        || !OngoingNotification.number(window, "usedPercent", 0d, 100d, false)) {
                    entries.add(Entry.unknown(title, label));
                    continue;
                }
                long resetsAt = SelroraNotifications.timestamp(window.optString("resetsAt"));
                // A reset time that has already passed means the window is awaiting refresh.
                if (resetsAt >= 0 && resetsAt <= now) {
                    entries.add(Entry.pending(title, label));
                    continue;
                }
                used = window.optDouble("usedPercent");
                // Stores the remaining share rather than the used share, so 30 used becomes 70
                // remaining.
                entries.add(Entry.value(title, label, 100d - used, resetsAt, stale));
            }
        }
        return entries;
    }

    /**
     * Accepts labels of at most 16 characters that are either the weekly word or up to eight
     * digits and dots followed by an hour, day or minute unit, such as "5h" or "7일".
     */
    private static boolean validLabel(JSONObject window) {
        return window != null && OngoingNotification.text(window, "label", 16, true)
                && window.optString("label").matches("(?:주간|[0-9.]{1,8}(?:h|일|분))");
    }

    /**
     * Font sizes step up when layout.spacious is set. Visibility shows only the bar whose service
     * matches the entry, and the bar and remaining text appear only for fresh or stale entries.
     */
    static void bind(RemoteViews row, Entry entry, InvestWidgetLayout layout) {
        String serviceRemaining = entry.title();
        row.setTextViewText(R.id.invest_usage_title, serviceRemaining);
        row.setTextViewText(R.id.invest_usage_remaining, entry.remainingLabel());
        row.setTextViewText(R.id.invest_usage_status, entry.footer());
        row.setTextViewTextSize(R.id.invest_usage_title, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 13f : 12f);
        row.setTextViewTextSize(R.id.invest_usage_remaining, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 14f : 12f);
        row.setTextViewTextSize(R.id.invest_usage_status, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 11f : 10f);
        boolean measured = entry.hasProgress();
        row.setViewVisibility(R.id.invest_usage_progress_codex,
                measured && "Codex".equals(entry.service) ? View.VISIBLE : View.GONE);
        row.setViewVisibility(R.id.invest_usage_progress_claude,
                measured && "Claude".equals(entry.service) ? View.VISIBLE : View.GONE);
        // Both bars receive the same value even when hidden; pending and unknown entries give 0.
        row.setProgressBar(R.id.invest_usage_progress_codex,
                PROGRESS_MAX, entry.progress(), false);
        row.setProgressBar(R.id.invest_usage_progress_claude,
                PROGRESS_MAX, entry.progress(), false);
        row.setViewVisibility(R.id.invest_usage_remaining,
                entry.hasProgress() ? View.VISIBLE : View.GONE);
        row.setContentDescription(R.id.invest_usage_row, entry.accessibility());
    }

    /**
     * Immutable snapshot of one usage window. state is fresh, stale, pending or unknown; the last
     * two carry NaN remaining and -1 resetAt.
     */
    static final class Entry {
        final String service;
        final String label;
        final String state;
        final double remaining;
        final long resetAt;

        private Entry(String service, String label, String state,
                      double remaining, long resetAt) {
            this.service = service;
            this.label = label;
            this.state = state;
            this.remaining = remaining;
            this.resetAt = resetAt;
        }

        static Entry value(String service, String label, double remaining,
                           long resetAt, boolean stale) {
            return new Entry(service, label, stale ? "stale" : "fresh",
                    remaining, resetAt);
        }

        static Entry pending(String service, String label) {
            return new Entry(service, label, "pending", Double.NaN, -1L);
        }

        static Entry unknown(String service, String label) {
            return new Entry(service, label, "unknown", Double.NaN, -1L);
        }

        boolean hasProgress() {
            return "fresh".equals(state) || "stale".equals(state);
        }

        int progress() {
            // Scales a percentage to PROGRESS_MAX: 62.5 remaining becomes 6250.
            return hasProgress() ? (int) Math.round(remaining * 100d) : 0;
        }

        String title() {
            // Joins service and label with a middle dot, as in "Codex · 5h", or gives the bare
            // service when the label is empty.
            return service + (label.isEmpty() ? "" : " · " + label);
        }

        String remainingLabel() {
            return hasProgress()
                    ? AssistantUsage.percent(remaining) + "% 남음" : "";
        }

        /**
         * Pending and unknown return fixed status text. Otherwise the reset time is formatted as
         * an ISO UTC string for OngoingNotification.clock, and stale entries get a delay suffix. A
         * resetAt of 0 is also treated as unknown here.
         */
        String footer() {
            if ("pending".equals(state)) return "갱신 대기";
            if ("unknown".equals(state)) return "사용량 확인 불가";
            String reset = resetAt > 0
                    ? "리셋 " + OngoingNotification.clock(iso(resetAt)) : "리셋 시각 미확인";
            return "stale".equals(state) ? reset + " · 갱신 지연" : reset;
        }

        String accessibility() {
            if ("pending".equals(state)) return title() + ", 갱신 대기";
            if ("unknown".equals(state)) return title() + ", 사용량 확인 불가";
            return title() + ", " + remainingLabel() + ", " + footer();
        }

        /**
         * Single-line variant that uses the same pending and unknown wording and puts the percent
         * directly after the title.
         */
        String legacyText() {
            if ("pending".equals(state)) return title() + " · 갱신 대기";
            if ("unknown".equals(state)) return title() + " 사용량 확인 불가";
            return title() + " " + AssistantUsage.percent(remaining)
                    + "% 남음 · " + footer();
        }

    }

    /**
     * Formats epoch millis as an ISO-8601 UTC string with milliseconds and a literal Z. A new
     * formatter is created on each call.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
