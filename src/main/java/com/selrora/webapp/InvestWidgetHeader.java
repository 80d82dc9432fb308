/*
 * Fills the invest widget's header RemoteViews: locale-aware 12- and 24-hour clock formats, a date
 * format, text sizes chosen by layout.spacious, and a weather summary built from the snapshot's
 * "weather" object. weather checks each field, falls back to an unavailable result when any check
 * fails, and returns a Weather holder that carries the two display lines and the accessibility
 * description.
 */
package com.selrora.webapp;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

final class InvestWidgetHeader {
    /**
     * 7_200_000 ms is two hours; an observation at least this old is marked stale.
     */
    private static final long STALE_AFTER_MS = 7_200_000;

    private InvestWidgetHeader() {}

    static void bind(Context context, RemoteViews views, JSONObject snapshot) {
        // A null layout gives the compact text sizes.
        bind(context, views, snapshot, null);
    }

    static void bind(
        Context context,
        RemoteViews views,
        JSONObject snapshot,
        InvestWidgetLayout layout
    ) {
        Locale locale = context.getResources().getConfiguration().locale;
        // The best pattern follows the locale's field order, for example a pattern like h:mm a.
        String format12 = DateFormat.getBestDateTimePattern(locale, "hma");
        String format24 = DateFormat.getBestDateTimePattern(locale, "Hm");
        SpannableString amPm = new SpannableString(format12);
        // Shrinks the single 'a' pattern character in the 12-hour format to 70% size; if the
        // locale's pattern has no 'a', no span is set.
        int marker = format12.indexOf('a');
        if (marker >= 0) {
            amPm.setSpan(
                new RelativeSizeSpan(0.70f),
                marker,
                marker + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        // RemoteViews calls the named setter on the view with the spanned format.
        views.setCharSequence(R.id.invest_clock, "setFormat12Hour", amPm);
        views.setCharSequence(R.id.invest_clock, "setFormat24Hour", format24);
        String datePattern = DateFormat.getBestDateTimePattern(locale, "EEE, MMM d");
        // The date pattern has no hour field, so the same pattern serves both the 12- and 24-hour
        // modes.
        views.setCharSequence(R.id.invest_date, "setFormat12Hour", datePattern);
        views.setCharSequence(R.id.invest_date, "setFormat24Hour", datePattern);
        // Spacious layouts get larger text, for example a 22 sp clock instead of 15 sp.
        boolean spacious = layout != null && layout.spacious;
        views.setTextViewTextSize(R.id.invest_clock, TypedValue.COMPLEX_UNIT_SP, spacious ? 22 : 15);
        views.setTextViewTextSize(R.id.invest_date, TypedValue.COMPLEX_UNIT_SP, spacious ? 12 : 10);
        views.setTextViewTextSize(R.id.invest_weather, TypedValue.COMPLEX_UNIT_SP, spacious ? 14 : 12);
        views.setTextViewTextSize(
            R.id.invest_weather_location,
            TypedValue.COMPLEX_UNIT_SP,
            spacious ? 11 : 10
        );
        Weather weather = weather(snapshot, System.currentTimeMillis());
        views.setTextViewText(R.id.invest_weather, weather.firstLine);
        views.setTextViewText(R.id.invest_weather_location, weather.secondLine);
        views.setContentDescription(R.id.invest_weather, weather.description);
    }

    /**
     * now is a parameter, so both the staleness check and the future-time check use the caller's
     * clock.
     */
    static Weather weather(JSONObject snapshot, long now) {
        JSONObject weather = snapshot == null ? null : snapshot.optJSONObject("weather");
        // A missing weather object gives the unavailable result with an empty location.
        if (weather == null) return unavailable("");
        Object rawLocation = weather.opt("location");
        Object rawCondition = weather.opt("condition");
        // The location is read first so that the unavailable result can still show the place.
        String location = rawLocation instanceof String ? ((String) rawLocation).trim() : "";
        // "available" must be Boolean.TRUE exactly, the temperature must be present and non-null,
        // and the condition must be a string.
        if (!Boolean.TRUE.equals(weather.opt("available")) || !weather.has("temperature")
            || weather.isNull("temperature") || !(rawCondition instanceof String)) {
            return unavailable(location);
        }
        Object rawTemperature = weather.opt("temperature");
        if (!(rawTemperature instanceof Number)) return unavailable(location);
        double temperature = ((Number) rawTemperature).doubleValue();
        String condition = ((String) rawCondition).trim();
        Object rawObservedAt = weather.opt("observedAt");
        // A non-string observedAt passes "" to SelroraNotifications.timestamp; the result is then
        // required to lie between 0 and now.
        long observedAt = SelroraNotifications.timestamp(
            rawObservedAt instanceof String ? (String) rawObservedAt : ""
        );
        // Rejects a temperature outside -100 to 70, NaN or infinite values, a blank condition or
        // location, and observation times that are negative or in the future.
        if (
            Double.isNaN(temperature) || Double.isInfinite(temperature)
            || temperature < -100 || temperature > 70
            || condition.isEmpty() || location.trim().isEmpty()
            || observedAt < 0 || observedAt > now
        ) return unavailable(location);
        // Example: a gap of 7_200_000 ms is stale, while 7_199_999 ms is not.
        boolean stale = now - observedAt >= STALE_AFTER_MS;
        // Math.round rounds halves up, so 21.5 with "Clear" becomes "22° Clear".
        String first = Math.round(temperature) + "° " + condition;
        String second = location + (stale ? " · 지연" : "");
        // The accessibility text combines the first line, the location, the observation clock and,
        // when stale, a delay note.
        String description = first
            + ", 지역 " + location
            + ", 관측 " + OngoingNotification.clock(
                rawObservedAt instanceof String ? (String) rawObservedAt : ""
            ) + (stale ? ", 날씨 갱신 지연" : "");
        return new Weather(first, second, description, true, stale);
    }

    /**
     * The first line is a fixed message, the second line is the trimmed location, and both
     * available and stale are false.
     */
    private static Weather unavailable(String rawLocation) {
        String location = rawLocation == null ? "" : rawLocation.trim();
        return new Weather(
            "날씨 확인 불가",
            location,
            "날씨 확인 불가" + (location.isEmpty() ? "" : ", 지역 " + location),
            false,
            false
        );
    }

    /**
     * Immutable result of weather, read by bind and by any other caller of weather.
     */
    static final class Weather {
        final String firstLine;
        final String secondLine;
        final String description;
        final boolean available;
        final boolean stale;

        Weather(
            String firstLine,
            String secondLine,
            String description,
            boolean available,
            boolean stale
        ) {
            this.firstLine = firstLine;
            this.secondLine = secondLine;
            this.description = description;
            this.available = available;
            this.stale = stale;
        }
    }
}
