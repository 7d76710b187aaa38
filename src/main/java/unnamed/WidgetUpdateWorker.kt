/*
 * Refreshes the widgets when the network is up, or defers the refresh until it is. doWork launches
 * a coroutine on the IO dispatcher to check connectivity, then switches to the main thread. If
 * online, it stops the listener and broadcasts ACTION_APPWIDGET_UPDATE with every current id of
 * AppWidget or AppWidgetWallpaper, chosen by the "type" input. If offline, it starts the listener
 * with that type instead. doWork reports success as soon as the coroutine is launched, without
 * waiting for it.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldalix.katzenwetter.AppWidget
import com.veldalix.katzenwetter.AppWidgetWallpaper
import com.veldalix.katzenwetter.NetworkAvailabilityListener
import com.veldalix.katzenwetter.NetworkStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetUpdateWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {
    val networkAvailabilityListener = NetworkAvailabilityListener(applicationContext)
    private var widgetUpdateJob: Job? = null
    override fun doWork(): Result {
        try {
            // Cancels a job launched earlier by this same instance; any exception thrown by cancel
            // is swallowed.
            widgetUpdateJob?.cancel()
        }catch (e : Exception){ }
        // The job runs in a fresh CoroutineScope, so stopping the worker does not cancel it.
        widgetUpdateJob = CoroutineScope(Dispatchers.IO).launch {
            val networkStatus = NetworkStatus()
            val isOnline = networkStatus.isOnline(applicationContext)
            // The listener calls and the broadcast run on the main thread.
            withContext(Dispatchers.Main){
                if(isOnline) {
                    val widgetString = inputData.getString("type")
                    networkAvailabilityListener.stopListening()

                    var updateIntent = Intent(applicationContext, AppWidget::class.java)
                    var thisWidget = ComponentName(applicationContext, AppWidget::class.java)
                    if (widgetString == "wallpaper") {
                        updateIntent = Intent(applicationContext, AppWidgetWallpaper::class.java)
                        thisWidget = ComponentName(applicationContext, AppWidgetWallpaper::class.java)
                    }

                    updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
                    // These are the ids of all placed instances of the chosen provider; if none
                    // are placed, the array is empty and the broadcast is still sent.
                    val widgetIds = appWidgetManager.getAppWidgetIds(thisWidget)
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
                    applicationContext.sendBroadcast(updateIntent)
                }else{
                    // Offline: wait for connectivity before updating
                    val widgetString = inputData.getString("type")
                    // The listener receives the same type string, which may be null.
                    networkAvailabilityListener.startListening(widgetString)
                }
            }
        }


        return Result.success()
    }
}
