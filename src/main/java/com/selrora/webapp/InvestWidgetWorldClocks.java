/*
 * Builds one RemoteViews cell for each entry in a fixed table of world-clock locations for the
 * widget. size() and location() expose that table by index, and location() indexes the array
 * directly, so callers must stay within 0 to size()-1. cell() inflates the clock layout, sets the
 * location's time zone on three clock views and scales text to the widget layout.
 */
package com.selrora.webapp;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.widget.RemoteViews;

final class InvestWidgetWorldClocks {
    /**
     * Array order is the order that index-based callers follow. Each entry pairs a display name
     * and detail with an IANA time zone ID that is handed to the clock views.
     */
    private static final Location[] LOCATIONS = {
            new Location("산호세", "미국", "America/Los_Angeles"),
            new Location("한국", "서울", "Asia/Seoul"),
            new Location("폴란드", "바르샤바", "Europe/Warsaw")
    };

    private InvestWidgetWorldClocks() {
    }

    static int size() {
        return LOCATIONS.length;
    }

    static Location location(int index) {
        return LOCATIONS[index];
    }

    static RemoteViews cell(Context context, int index, InvestWidgetLayout layout) {
        Location location = location(index);
        RemoteViews cell = new RemoteViews(context.getPackageName(),
                R.layout.selrora_invest_widget_world_clock);
        // Asks the platform for the current locale's ordering of month, day and weekday, so the
        // date line reads naturally in that locale.
        String pattern = DateFormat.getBestDateTimePattern(
                context.getResources().getConfiguration().locale, "MMMdE");
        cell.setTextViewText(R.id.invest_world_name, location.name);
        cell.setTextViewText(R.id.invest_world_detail, location.detail);
        // Sets the zone on each of the three views by method name, so they render this location's
        // time rather than the device's.
        cell.setString(R.id.invest_world_time, "setTimeZone", location.timeZone);
        cell.setString(R.id.invest_world_date, "setTimeZone", location.timeZone);
        cell.setString(R.id.invest_world_offset, "setTimeZone", location.timeZone);
        // Both hour modes get the same pattern, so the date line looks the same whatever the
        // device's 12/24-hour setting is.
        cell.setCharSequence(R.id.invest_world_date, "setFormat12Hour", pattern);
        cell.setCharSequence(R.id.invest_world_date, "setFormat24Hour", pattern);
        cell.setTextViewTextSize(R.id.invest_world_name, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 13f : 12f);
        cell.setTextViewTextSize(R.id.invest_world_detail, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 12f : 11f);
        // Time text is 24sp on spacious layouts at least 480dp wide, 21sp on narrower spacious
        // ones, and 18sp otherwise.
        cell.setTextViewTextSize(R.id.invest_world_time, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? layout.widthDp >= 480 ? 24 : 21 : 18);
        cell.setTextViewTextSize(R.id.invest_world_date, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 11f : 10f);
        cell.setTextViewTextSize(R.id.invest_world_offset, TypedValue.COMPLEX_UNIT_SP,
                layout.spacious ? 11f : 10f);
        // Screen readers hear the name, detail and zone ID together on the name view.
        cell.setContentDescription(R.id.invest_world_name,
                location.name + " " + location.detail + " " + location.timeZone);
        return cell;
    }

    static final class Location {
        final String name;
        final String detail;
        final String timeZone;

        Location(String name, String detail, String timeZone) {
            this.name = name;
            this.detail = detail;
            this.timeZone = timeZone;
        }
    }
}
