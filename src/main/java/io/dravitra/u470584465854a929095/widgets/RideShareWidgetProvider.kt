/*
 * Shows a one-button home-screen widget whose look reflects whether ride sharing is enabled, and
 * makes that button toggle it. A tap broadcasts an update intent back to this provider, flagged
 * with BUTTON_CLICK. onReceive then calls RideShareUtils.switchService and lets the base class
 * dispatch the update to onUpdate, which redraws the button from MySharedPrefs.
 */
package io.dravitra.u470584465854a929095.widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import io.dravitra.u470584465854a929095.R
import io.dravitra.u470584465854a929095.utils.MySharedPrefs
import io.dravitra.u470584465854a929095.utils.RideShareUtils

/**
 * Implementation of App Widget functionality.
 */
class RideShareWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * Extra key that marks an update broadcast as coming from the widget button rather than
         * from the system.
         */
        val BUTTON_CLICK = "buttonClick"
    }

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {

        if (context == null) {
            return
        }

        val views = RemoteViews(context.packageName, R.layout.widget_rideshare)
        if (MySharedPrefs(context).isRideShareEnabled) {
            views.setInt(R.id.record, "setBackgroundResource", R.drawable.selectable_item_2_background)
            views.setTextViewText(R.id.record, context.getString(R.string.stop_rideshare))
        } else {
            views.setInt(R.id.record, "setBackgroundResource", R.drawable.selectable_item_7_background)
            views.setTextViewText(R.id.record, context.getString(R.string.launch_rideshare))
        }

        val intent2 = Intent(context, RideShareWidgetProvider::class.java)
        intent2.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
        intent2.putExtra(BUTTON_CLICK, true)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every redraw reuse one PendingIntent and
        // replace its extras with the current widget ids.
        views.setOnClickPendingIntent(R.id.record, PendingIntent.getBroadcast(context, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT))

        appWidgetManager?.updateAppWidget(appWidgetIds, views)
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            super.onReceive(context, intent)
            return
        }

        if (intent.getBooleanExtra(BUTTON_CLICK, false)) {
            // Runs before super.onReceive, so the switch call happens before the base class routes
            // this update action to onUpdate.
            RideShareUtils.switchService(context)
        }
        super.onReceive(context, intent)
    }

}
