/*
 * Supplies widget rows below API 31, where InvestWidget hands this service an intent that carries
 * the widget id and size. The factory rebuilds InvestWidgetContent from the connection snapshot on
 * create, on a data change and before each row, always under SelroraNotifications.STATE. It yields
 * no rows for a widget that is not approved.
 */
package com.selrora.webapp;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONObject;

public final class InvestWidgetCollectionService extends RemoteViewsService {
  @Override
  public RemoteViewsFactory onGetViewFactory(Intent intent) { return new Factory(intent); }

  private final class Factory implements RemoteViewsFactory {
    private final int width;
    private final int height;
    private final int widgetId;
    private InvestWidgetContent content;

    Factory(Intent intent) {
      // Same floors as InvestWidget uses; a missing widget id reads as 0.
      width = Math.max(250, intent.getIntExtra("width", 250));
      height = Math.max(180, intent.getIntExtra("height", 180));
      widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override public void onCreate() { synchronized (SelroraNotifications.STATE) { load(); } }
    @Override public void onDataSetChanged() { synchronized (SelroraNotifications.STATE) { load(); } }
    private void load() {
      JSONObject snapshot = InvestWidgetSetup.approved(InvestWidgetCollectionService.this, widgetId)
          && InvestWidgetConnection.ready(InvestWidgetCollectionService.this)
          ? InvestWidgetConnection.snapshot(InvestWidgetCollectionService.this)
          : new JSONObject();
      content = new InvestWidgetContent(InvestWidgetCollectionService.this, snapshot,
          new InvestWidgetLayout(width, height,
              getResources().getConfiguration().fontScale));
    }
    @Override public void onDestroy() { content = null; }
    @Override public int getCount() {
      // Reads the field once, so a null set by onDestroy between the check and the call is never
      // used.
      InvestWidgetContent current = content;
      return current == null ? 0 : current.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
      synchronized (SelroraNotifications.STATE) {
        // Reload so the row reflects the current snapshot.
        load();
        // Returns null for a widget that has lost approval or for a position beyond the reloaded
        // row count, which can shrink after the reload.
        if (!InvestWidgetSetup.approved(InvestWidgetCollectionService.this, widgetId)
            || position < 0 || position >= content.size()) return null;
        return content.row(InvestWidgetCollectionService.this, position);
      }
    }
    @Override public RemoteViews getLoadingView() { return null; }
    @Override public int getViewTypeCount() { return 1; }
    @Override public long getItemId(int position) { return position; }
    @Override public boolean hasStableIds() { return false; }
  }
}
