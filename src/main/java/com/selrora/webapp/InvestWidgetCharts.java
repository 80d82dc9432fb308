/*
 * Draws a ticker's ring chart through NotificationOverview, then scales it to a square bitmap of
 * the given diameter in dp tagged with the screen density.
 */
package com.selrora.webapp;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;

final class InvestWidgetCharts {
  private InvestWidgetCharts() {}

  static Bitmap ring(Context context, JSONObject value, String ticker, int diameterDp) {
    int density = context.getResources().getDisplayMetrics().densityDpi;
    // For example, 48 dp at density 2.0 gives 96 px; the floor of 1 keeps a zero diameter valid.
    int size = Math.max(1, Math.round(diameterDp * context.getResources().getDisplayMetrics().density));
    Bitmap chart = NotificationOverview.chart(value, ticker, true);
    Bitmap output = Bitmap.createScaledBitmap(chart, size, size, true);
    if (output != chart) chart.recycle(); // the scaled copy fully replaces the raster
    output.setDensity(density);
    return output;
  }
}
