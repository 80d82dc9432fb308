/*
 * Validates two kinds of JSON payload and rebuilds each from only the fields it checked.
 * assistantUsage filters usage records for two fixed provider keys. investWidget checks a
 * versioned investment snapshot. Both use OngoingNotification's date, text and number checks. They
 * return null instead of partial data when input fails, and they turn any exception into null.
 * Neither keeps state.
 */
package com.selrora.webapp;

import org.json.JSONArray;
import org.json.JSONObject;

final class IntegratedWidgetData {
  private IntegratedWidgetData() {}

  /**
   * Each provider key is judged on its own, so a bad record drops only that provider; the method
   * returns null when no provider survives.
   */
  static JSONObject assistantUsage(JSONObject source) {
    if (source == null) return null;
    try {
      JSONObject result = new JSONObject();
      for (String provider : new String[]{"codex", "claude"}) {
        JSONObject item = source.optJSONObject(provider);
        if (item == null) continue;
        String status = item.optString("status", "");
        if (!status.matches("fresh|stale|unavailable")) continue;
        boolean unavailable = status.equals("unavailable");
        // observedAt must be present: JSON null when unavailable, a valid date otherwise.
        if (!item.has("observedAt") || unavailable && !item.isNull("observedAt")
            || !unavailable && !OngoingNotification.date(item, "observedAt")) continue;
        // At most two windows: fresh needs at least one, unavailable needs none, and stale accepts
        // zero to two.
        JSONArray windows = item.optJSONArray("windows");
        if (windows == null || windows.length() > 2 || status.equals("fresh") && windows.length() == 0
            || unavailable && windows.length() != 0) continue;
        JSONArray validated = new JSONArray();
        boolean valid = true;
        for (int i = 0; i < windows.length(); i++) {
          JSONObject window = windows.optJSONObject(i);
          // resetsAt must exist even when null. A label is either the fixed word or up to eight
          // digits or dots plus one of three unit suffixes, so "5h" passes and "5d" fails.
          // usedPercent must lie in 0..100.
          if (window == null || !window.has("resetsAt")
              || !OngoingNotification.text(window, "label", 16, true)
              || !window.optString("label").matches("(?:주간|[0-9.]{1,8}(?:h|일|분))")
              || !OngoingNotification.number(window, "usedPercent", 0, 100, false)
              || !window.isNull("resetsAt") && !OngoingNotification.date(window, "resetsAt")) {
            // One bad window discards the whole provider, not just that window.
            valid = false;
            break;
          }
          validated.put(new JSONObject()
              .put("label", window.optString("label"))
              .put("usedPercent", window.optDouble("usedPercent"))
              .put("resetsAt", window.isNull("resetsAt") ? JSONObject.NULL : window.optString("resetsAt")));
        }
        if (valid) {
          result.put(provider, new JSONObject()
              .put("status", status)
              .put("observedAt", unavailable ? JSONObject.NULL : item.optString("observedAt"))
              .put("windows", validated));
        }
      }
      return result.length() == 0 ? null : result;
    } catch (Exception ignored) {
      return null;
    }
  }

  static JSONObject investWidget(JSONObject source) {
    if (source == null || source.optInt("version", -1) != 1
        || !OngoingNotification.date(source, "observedAt")) return null;
    JSONObject notification = source.optJSONObject("notification");
    JSONObject allocation = source.optJSONObject("allocation");
    if (notification == null || allocation == null) return null;
    Object availableValue = notification.opt("available");
    // Must be a real JSON boolean; a string such as "true" is rejected.
    if (!(availableValue instanceof Boolean)) return null;
    JSONArray sourceItems = notification.optJSONArray("items");
    if (sourceItems == null || sourceItems.length() > 1) return null;
    try {
      JSONArray items = new JSONArray();
      for (int i = 0; i < sourceItems.length(); i++) {
        JSONObject item = sourceItems.optJSONObject(i);
        if (item == null) return null;
        String id = item.optString("id");
        String title = item.optString("title");
        String body = item.optString("body");
        // An id is 1 to 200 characters and starts with a letter or digit. A body of up to 16000
        // characters may hold tab, line feed and carriage return but no other control character.
        // Any failing item rejects the whole payload.
        if (!id.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,199}")
            || !OngoingNotification.text(item, "title", 180, true)
            || body.length() > 16000 || body.matches("(?s).*?[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F].*")
        || !OngoingNotification.date(item, "createdAt")) return null;
        items.put(new JSONObject().put("id", id).put("title", title)
            .put("body", body).put("createdAt", item.optString("createdAt")));
      }
      boolean available = (Boolean) availableValue;
      // The flag must match the list: true with exactly one item, false with none.
      if (available != items.length() > 0) return null;
      JSONObject ordinary = new JSONObject();
      for (String field : new String[]{"basis", "targetDate"}) {
        // Both keys must exist, but a JSON null value is kept as null.
        if (!allocation.has(field)) return null;
        Object value = allocation.opt(field);
        if (value == null || value == JSONObject.NULL) {
          ordinary.put(field, JSONObject.NULL);
          continue;
        }
        // basis allows 160 characters and targetDate 40. targetDate must also begin with a 4-2-2
        // digit date, alone or followed by T and anything.
        if (!(value instanceof String) || ((String) value).length() > (field.equals("basis") ? 160 : 40)
            || ((String) value).matches(".*[\\x00-\\x1F\\x7F].*")
            || field.equals("targetDate")
            && !((String) value).matches("\\d{4}-\\d{2}-\\d{2}|\\d{4}-\\d{2}-\\d{2}T.*")) return null;
        ordinary.put(field, value);
      }
      return new JSONObject()
          .put("version", 1).put("observedAt", source.optString("observedAt"))
          .put("notification", new JSONObject().put("available", available).put("items", items))
          .put("allocation", ordinary);
    } catch (Exception ignored) {
      return null;
    }
  }
}
