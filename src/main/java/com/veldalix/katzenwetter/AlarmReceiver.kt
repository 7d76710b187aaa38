/*
 * Routes each update alarm to the providers whose bound ids it names, sending one explicit update
 * broadcast to each matching provider.
 */
package com.veldalix.katzenwetter

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** Gets the alarms that scheduleWidgetUpdate books and hands the update to the ids' provider. */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // An alarm without an id array is dropped.
        val appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS) ?: return
        val appWidgetManager = AppWidgetManager.getInstance(context)
        for (provider in widgetProviders) {
            val ownIds = appWidgetManager.getAppWidgetIds(ComponentName(context, provider))
            // One shared id is enough; the alarm's whole id array is forwarded unchanged, and
            // several providers can each get it.
            if (appWidgetIds.any { it in ownIds }) {
                val updateIntent = Intent(context, provider)
                updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                context.sendBroadcast(updateIntent)
            }
        }
    }
}
