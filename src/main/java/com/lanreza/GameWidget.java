package com.lanreza;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class GameWidget extends AppWidgetProvider {


    public int VidGame=4999;

    public GameWidget() {
        super();
    }



    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        int gvid;
        try {
            // The stored list index is offset by 5000, so index 3 gives 5003. A missing preference
            // returns -1, which gives 4999 and fails the check below, so that widget is left
            // unbound.
            gvid=5000+GameWidgetConfigureActivity.loadGameVid(context, appWidgetId);
        }
        catch (Exception ex) {
            gvid=0;
        }
        if (gvid>4999) {

            Intent intent = new Intent(context, TavlaActivity.class);
            intent.putExtra("GameVid", gvid);

            // Using appWidgetId as the request code gives each widget its own PendingIntent. With
            // a shared code, FLAG_UPDATE_CURRENT would overwrite the GameVid extra of the other
            // widgets.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Construct the RemoteViews object
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.game_widget);
            views.setOnClickPendingIntent(R.id.widgetButton, pendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        for (int appWidgetId : appWidgetIds) {
            // Removes the stored index so that a reused widget id does not open an old game.
            GameWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // A new provider instance serves each broadcast, so VidGame only holds for this call.
            // 4999 means no game.
            VidGame=intent.getIntExtra("GameVid", 4999);
        }
        catch (Exception ex) {
            VidGame=4999;
        }
        super.onReceive(context, intent);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
