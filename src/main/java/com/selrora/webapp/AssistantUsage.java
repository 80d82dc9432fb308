/*
 * Reads the assistantUsage section of a server JSON object for two fixed providers, codex and
 * claude. needsRefresh decides whether that data is missing, old, unsettled or past a reset time.
 * lines turns each provider's usage windows into Korean display strings, or into an unavailable
 * line when nothing is usable. A negative timestamp from SelroraNotifications.timestamp is treated
 * as missing, and field checks use OngoingNotification helpers.
 */
package com.selrora.webapp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistantUsage {
    /**
     * Returns true for a missing object, a status other than fresh, an observation more than 60 s
     * in the future or 15 minutes old or older, an empty window list, or a window whose positive
     * reset time has passed. For example, an observation at now minus 900000 ms already refreshes.
     */
    static boolean needsRefresh(JSONObject server, long now) {
        if (server == null || !OngoingNotification.valid(server)) return true;
        JSONObject usage = server.optJSONObject("assistantUsage");
        if (usage == null) return true;
        for (String provider : new String[] { "codex", "claude" }) {
            JSONObject item = usage.optJSONObject(provider);
            long sampledAt = item == null
                ? -1 : SelroraNotifications.timestamp(item.optString("observedAt", ""));
            if (item == null) return true;
            // Providers reported as unavailable never trigger a refresh.
            if ("unavailable".equals(item.optString("status", ""))) continue;
            if ("stale".equals(item.optString("status", ""))
                || !"fresh".equals(item.optString("status", ""))
                || sampledAt < 0 || sampledAt > now + 60_000
                || now - sampledAt >= 15 * 60_000L) return true;
            JSONArray windows = item.optJSONArray("windows");
            if (windows == null || windows.length() == 0) return true;
            for (int index = 0; index < windows.length(); index += 1) {
                JSONObject window = windows.optJSONObject(index);
                long reset = window == null ? -1 : SelroraNotifications.timestamp(window.optString("resetsAt", ""));
                // reset > 0, so a missing reset never forces a refresh.
                if (reset > 0 && reset <= now) return true;
            }
        }
        return false;
    }

    /**
     * Formats to one decimal and drops a trailing .0, so 42.0 becomes 42, 7.5 stays 7.5 and 33.333
     * becomes 33.3.
     */
    static String percent(double value) {
        String exact = String.format(Locale.KOREA, "%.1f", value);
        return exact.replaceAll("\\.0$", "");
    }

    /**
     * Unlike needsRefresh, stale data still yields lines, marked with a delay suffix. Only a bad
     * status, a bad timestamp or a window count outside 1..2 gives the unavailable line at once.
     */
    static List<String> lines(JSONObject server, long now) {
        List<String> output = new ArrayList<>();
        JSONObject usage = server.optJSONObject("assistantUsage");
        if (usage == null) return output;
        for (String provider : new String[] { "codex", "claude" }) {
            String name = provider.equals("codex") ? "Codex" : "Claude";
            JSONObject item = usage.optJSONObject(provider);
            JSONArray windows = item == null ? null : item.optJSONArray("windows");
            String status = item == null ? "" : item.optString("status", "");
            long sampledAt = item == null
                ? -1 : SelroraNotifications.timestamp(item.optString("observedAt", ""));
            if (!status.matches("fresh|stale")
                || sampledAt < 0 || sampledAt > now + 60_000
                || windows == null || windows.length() < 1 || windows.length() > 2) {
                output.add(name + " 사용량 확인 불가");
                continue;
            }
            // A sample counts as stale when the server says so or when it is strictly over 15
            // minutes old, unlike the >= used in needsRefresh.
            boolean stale = status.equals("stale") || now - sampledAt > 15 * 60_000L;
            int before = output.size();
            for (int index = 0; index < windows.length(); index += 1) {
                JSONObject window = windows.optJSONObject(index);
                // Windows are skipped silently when they are null, when the label fails the text
                // check or the pattern (a fixed word, or up to eight digits or dots followed by
                // one of three unit suffixes), or when usedPercent is outside 0..100.
                if (window == null
                    || !OngoingNotification.text(window, "label", 16, true)
                    || !window.optString("label", "").matches("(?:주간|[0-9.]{1,8}(?:h|일|분))")
                    || !OngoingNotification.number(window, "usedPercent", 0, 100, false)) {
                    continue;
                }
                String label = name + " " + window.optString("label", "");
                long resets = SelroraNotifications.timestamp(window.optString("resetsAt", ""));
                // A reset at or before now prints a reset-pending line instead of a percentage.
                // Here resets >= 0 qualifies, unlike > 0 in needsRefresh.
                if (resets >= 0 && resets <= now) {
                    output.add(label + " 리셋됨 · 갱신 대기");
                } else {
                    // A negative reset time shows the undetermined text. Otherwise resetsAt is
                    // formatted by OngoingNotification.clock.
                    String resetCopy = resets < 0
                        ? "리셋 미정"
                        : OngoingNotification.clock(window.optString("resetsAt", "")) + " 리셋";
                    output.add(label + " " + percent(window.optDouble("usedPercent")) + "% 사용 · "
                        + resetCopy + (stale ? " · 지연" : ""));
                }
            }
            // If every window was skipped, the provider still adds one unavailable line, so each
            // provider contributes at least one entry.
            if (before == output.size()) output.add(name + " 사용량 확인 불가");
        }
        return output;
    }
}
