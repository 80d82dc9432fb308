/*
 * Normalizes and shortens text for notifications. clean() collapses control characters and
 * whitespace into single spaces, and clip() limits text to a number of code points and ends it
 * with an ellipsis. sentences() splits a body into clipped lines without duplicates. lines()
 * prefers a briefing's own "lines" array and falls back to sentences taken from "body";
 * validLines() checks that array's shape separately, and preview() joins up to two sentence lines.
 */
package com.selrora.webapp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotificationText {
    static String clean(String value) {
        return value == null ? "" : value.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
    }

    static String clip(String value, int characters) {
        String text = clean(value);
        // Counts code points rather than chars, so a surrogate pair such as an emoji counts as one
        // character.
        int length = text.codePointCount(0, text.length());
        if (length <= characters) return text;
        // end leaves room for the ellipsis, so the result has at most the requested number of code
        // points, ellipsis included.
        int end = text.offsetByCodePoints(0, characters - 1);
        // Cut at the last space unless that would drop more than half of the text
        int space = text.lastIndexOf(' ', end);
        // Example with limit 10: "aaa bbbbbbbbbb" gives end 9 and a last space at 3; since 3 < 9 /
        // 2 the cut is hard, giving "aaa bbbbb…". With no space at all, lastIndexOf returns -1 and
        // the cut is also hard.
        return text.substring(0, space >= end / 2 ? space : end).trim() + "…";
    }

    static ArrayList<String> sentences(String body, int maximumLines, int maximumLength) {
        ArrayList<String> lines = new ArrayList<>();
        // Splits after sentence-ending punctuation, Latin or full-width, that is followed by
        // whitespace, and at any run of line breaks; the lookbehind keeps the punctuation with its
        // sentence.
        for (String part : body.split(
            "(?<=[.!?。！？])\\s+|[\\r\\n]+"
        )) {
            String line = clip(part, maximumLength);
            // A line that becomes a duplicate after cleaning and clipping is skipped and does not
            // count toward maximumLines.
            if (!line.isEmpty() && !lines.contains(line)) {
                lines.add(line);
                if (lines.size() == maximumLines) break;
            }
        }
        return lines;
    }

    static boolean validLines(JSONObject briefing) {
        // A missing "lines" key is valid; a present value fails if it is not an array, has more
        // than three entries, or holds a non-string, a string over 120 chars, or one that is blank
        // after cleaning.
        if (!briefing.has("lines")) return true;
        JSONArray source = briefing.optJSONArray("lines");
        if (source == null || source.length() > 3) return false;
        for (int index = 0; index < source.length(); index++) {
            Object value = source.opt(index);
            if (!(value instanceof String) || ((String) value).length() > 120
                || clean((String) value).isEmpty()) return false;
        }
        return true;
    }

    static ArrayList<String> lines(JSONObject briefing) {
        ArrayList<String> lines = new ArrayList<>();
        JSONArray source = briefing.optJSONArray("lines");
        if (source != null) {
            // Reads at most the first three entries and clips each to 70 code points; if none
            // survives, the lines come from the body instead.
            for (int index = 0; index < Math.min(3, source.length()); index++) {
                String line = clip(source.optString(index), 70);
                if (!line.isEmpty() && !lines.contains(line)) lines.add(line);
            }
        }
        return lines.isEmpty() ? sentences(briefing.optString("body"), 3, 70) : lines;
    }

    static String preview(String body) {
        // Two lines of at most 69 code points each, separated by a newline.
        return String.join("\n", sentences(body, 2, 69));
    }
}
