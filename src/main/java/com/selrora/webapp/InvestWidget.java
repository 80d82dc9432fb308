/*
 * Drives the investment home-screen widget. Each update path redraws every instance and
 * reschedules InvestWidgetRefreshJob: system updates, the custom refresh broadcast, package
 * replacement and boot. A render builds RemoteViews from the connection snapshot, but only for
 * widgets that InvestWidgetSetup approved; the others get an empty snapshot and a link back to
 * configuration. Rows are passed inline on API 31 and later, and through
 * InvestWidgetCollectionService before that. Rendering and the collection factory's loads share
 * the SelroraNotifications.STATE lock.
 */
package com.selrora.webapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class InvestWidget extends AppWidgetProvider {
  static final String REFRESH = "com.selrora.app.action.INVEST_WIDGET_REFRESH";

  /**
   * Every instance of this provider that the widget manager currently knows.
   */
  static int[] ids(Context context) {
    return AppWidgetManager.getInstance(context)
        .getAppWidgetIds(new ComponentName(context, InvestWidget.class));
  }

  static boolean installed(Context context) { return ids(context).length > 0; }

  static void renderAll(Context context) {
    for (int id : ids(context)) render(context, id);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    // Redraws every instance, not only the ids passed in, and schedules the job with true, unlike
    // the resize path.
    renderAll(context);
    InvestWidgetRefreshJob.schedule(context, true);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
    render(context, id);
    // A resize or move does not request an immediate refresh.
    InvestWidgetRefreshJob.schedule(context, false);
  }

  @Override
  public void onDeleted(Context context, int[] ids) {
    boolean removedApproved = false;
    for (int id : ids) {
      // Approval is read before InvestWidgetSetup.deleted runs for the same id.
      removedApproved |= InvestWidgetSetup.approved(context, id);
      InvestWidgetSetup.deleted(context, id);
    }
    boolean hasApproved = false;
    // Looks for an approved widget that outlives this deletion; ids in the deleted set are skipped
    // even if the manager still lists them.
    for (int id : ids(context)) {
      boolean removed = false;
      for (int removedId : ids) removed |= removedId == id;
      if (!removed && InvestWidgetSetup.approved(context, id)) {
        hasApproved = true;
        break;
      }
    }
    // The connection is disabled only when this deletion removed the last approved widget;
    // deleting only unapproved widgets leaves it alone.
    if (removedApproved && !hasApproved) InvestWidgetConnection.disableForLastWidget(context);
    InvestWidgetRefreshJob.schedule(context, false);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class dispatches the standard widget broadcasts, such as updates and deletions,
    // before the custom actions below.
    super.onReceive(context, intent);
    if (REFRESH.equals(intent.getAction())) {
      renderAll(context);
      InvestWidgetRefreshJob.schedule(context, true);
    } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      // Migration runs before rendering, so the redraw sees the migrated approval state.
      InvestWidgetSetup.migrateLegacyBoundIds(context);
      renderAll(context);
      InvestWidgetRefreshJob.schedule(context, true);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      renderAll(context);
      InvestWidgetRefreshJob.schedule(context, true);
    }
  }

  @Override public void onDisabled(Context context) {}

  static void render(Context context, int id) {
    // Holds the same lock as the collection factory, so an update does not interleave with a row
    // load.
    synchronized (SelroraNotifications.STATE) {
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      manager.updateAppWidget(id, views(context, id));
      // Below API 31 the rows come from the collection service and need explicit invalidation.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) manager.notifyAppWidgetViewDataChanged(id, R.id.invest_rows);
    }
  }

  static RemoteViews views(Context context, int id) {
    Bundle info = AppWidgetManager.getInstance(context).getAppWidgetOptions(id);
    // Sizes are floored at 250 by 180, and a missing max falls back to the floored min. For
    // example, min width 200 with no max gives 250 for both, so only the collapsed layout is
    // returned.
    int fallbackWidth = Math.max(250, info.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250));
    int maxWidth = Math.max(fallbackWidth,
        info.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, fallbackWidth));
    int fallbackHeight = Math.max(180, info.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180));
    int maxHeight = Math.max(fallbackHeight,
        info.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, fallbackHeight));
    RemoteViews collapsed = views(context, id, fallbackWidth, fallbackHeight);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ArrayList<SizeF> candidates =
          info.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
      if (candidates != null && !candidates.isEmpty()) {
        // At most four size-specific layouts are built.
        LinkedHashMap<SizeF, RemoteViews> byLauncherSize = new LinkedHashMap<>();
        for (SizeF candidate : candidates) {
          // Entries with a non-positive side are skipped, at most four are kept, and each is
          // floored like the min size.
          if (candidate.getWidth() <= 0 || candidate.getHeight() <= 0 || byLauncherSize.size() >= 4) continue;
          byLauncherSize.put(candidate, views(context, id,
              Math.max(250, (int) candidate.getWidth()), Math.max(180, (int) candidate.getHeight())));
        }
        // The size map is used only when at least one layout was built and its parcel fits;
        // otherwise the single collapsed layout is used.
        if (!byLauncherSize.isEmpty())
          return fitBinder(new RemoteViews(byLauncherSize), collapsed);
      }
    }
    // Without a size map, pair the min and max sizes when they differ.
    if (maxWidth == fallbackWidth && maxHeight == fallbackHeight) return collapsed;
    return fitBinder(new RemoteViews(views(context, id, maxWidth, maxHeight), collapsed), collapsed);
  }

  private static RemoteViews fitBinder(RemoteViews candidate, RemoteViews collapsed) {
    // Measures the candidate by parceling it; the parcel is recycled in finally even if writing
    // throws.
    Parcel parcel = Parcel.obtain();
    try {
      candidate.writeToParcel(parcel, 0);
      // Fall back to the single layout when the parceled views get close to the Binder limit.
      return parcel.dataSize() <= 650_000 ? candidate : collapsed;
    } finally {
      parcel.recycle();
    }
  }

  private static RemoteViews views(Context context, int id, int width, int height) {
    // An unapproved widget, or a connection that is not ready, gets an empty snapshot, so no
    // account data is shown.
    boolean setupComplete = InvestWidgetSetup.approved(context, id);
    JSONObject snapshot = setupComplete && InvestWidgetConnection.ready(context)
        ? InvestWidgetConnection.snapshot(context) : new JSONObject();
    InvestWidgetLayout layout = new InvestWidgetLayout(width, height,
        context.getResources().getConfiguration().fontScale);
    InvestWidgetContent content = new InvestWidgetContent(context, snapshot, layout);
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.selrora_invest_widget);
    // The music card is shown only on approved widgets.
    if (setupComplete) SelroraMusicWidget.bind(context, views);
    else views.setViewVisibility(R.id.widget_music_card, View.GONE);
    InvestWidgetHeader.bind(context, views, snapshot, layout);

    views.setOnClickPendingIntent(R.id.invest_title, InvestWidgetTargets.pending(context, "invest", "", id));
    views.setOnClickPendingIntent(R.id.invest_refresh, PendingIntent.getBroadcast(context, id + 4000,
        new Intent(context, InvestWidget.class).setAction(REFRESH),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    String connectionState = setupComplete ? InvestWidgetConnection.state(context) : "disconnected";
    views.setTextViewText(R.id.invest_status,
        InvestWidgetContent.status(connectionState, InvestWidgetConnection.checkedAt(context)));
    // Only the ready state uses the muted color; every other state, including disconnected, uses
    // the positive color.
    int statusColor = "ready".equals(connectionState)
        ? R.color.selrora_widget_muted : R.color.selrora_widget_positive;
    views.setTextColor(R.id.invest_status, context.getColor(statusColor));
    // Approved widgets open the settings; others return to the configuration screen.
    Intent settings = setupComplete
        ? new Intent(context, InvestWidgetSettingsActivity.class)
        : new Intent(context, InvestWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    views.setOnClickPendingIntent(R.id.invest_status,
        PendingIntent.getActivity(context, id + 5000, settings,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Rows are built now from the same content. Their ids are positions, so they are not marked
      // stable.
      RemoteViews.RemoteCollectionItems.Builder builder = new RemoteViews.RemoteCollectionItems.Builder()
          .setViewTypeCount(1).setHasStableIds(false);
      for (int i = 0; i < content.size(); i++) builder.addItem(i, content.row(context, i));
      views.setRemoteAdapter(R.id.invest_rows, builder.build());
    } else {
      // Extras do not tell intents apart when RemoteViewsService binds a factory, so the data Uri
      // encodes the id and size to give each widget size its own factory.
      Uri data = Uri.parse("selrora-invest-widget://items/" + id + "/" + width + "/" + height);
      Intent service = new Intent(context, InvestWidgetCollectionService.class)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
          .putExtra("width", width).putExtra("height", height).setData(data);
      views.setRemoteAdapter(R.id.invest_rows, service);
    }
    // On API 31 and later the template must be mutable so each row's fill-in intent can be merged;
    // older versions are mutable by default.
    int templateFlags = PendingIntent.FLAG_UPDATE_CURRENT
        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    views.setPendingIntentTemplate(R.id.invest_rows,
        PendingIntent.getActivity(context, id + 6000,
            InvestWidgetTargets.collectionIntent(context, id), templateFlags));
    return views;
  }
}
