/*
 * Fetches the device's last known location in the background and pushes it to the home-screen
 * widgets. doWork reads the "type" input to choose a one-shot flag in worker_prefs, which decides
 * whether the broadcast action is "firstlocationUpdate" or "locationUpdate". fetchLocation then
 * checks permissions and polls the fused location provider. If it gets a location, updateWidget
 * stores the coordinates in widget_prefs and broadcasts them to AppWidget or AppWidgetWallpaper
 * and also to AppWidget2. If it gets none, the work reports failure.
 */
package unnamed

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.ActivityCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.veldalix.katzenwetter.AppWidget
import com.veldalix.katzenwetter.AppWidget2
import com.veldalix.katzenwetter.AppWidgetWallpaper
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocationUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val widgetString = inputData.getString("type") ?: ""
        // Any type other than "widget", including a missing one (read as an empty string), selects
        // the wallpaper flag.
        val isNewSchedule =  if (widgetString == "widget") "isNewScheduleWidget" else "isNewScheduleWallpaper"
        val sharedPreferences = applicationContext.getSharedPreferences("worker_prefs", MODE_PRIVATE)
        var actionString = "locationUpdate"
        // The flag defaults to false and is cleared as soon as it is read, so only the first run
        // after it is set sends firstlocationUpdate.
        if(sharedPreferences.getBoolean(isNewSchedule ,false)){
            actionString = "firstlocationUpdate"
            sharedPreferences.edit().putBoolean(isNewSchedule , false).apply()
        }



        return withContext(Dispatchers.IO) {
            val location = fetchLocation()
            if (location != null) {
                updateWidget(location, actionString)
                Result.success()
            } else {
                // Missing permission or no fix after all retries ends here, so nothing is
                // broadcast and the stored coordinates stay unchanged.
                Result.failure()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun fetchLocation(): Location? {
        return withContext(Dispatchers.IO) {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(applicationContext)
            // Either a fine or a coarse grant is enough; the provider is skipped and null is
            // returned only when both are denied.
            if (ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return@withContext null
            }

            // Bridges the Task callbacks into the coroutine; every path ends in exactly one
            // resume, with either a location or null.
            suspendCoroutine<Location?> { continuation ->
                val maxRetries = 3

                // Retries the last known location lookup until it yields a value or retries run out
                fun requestLocation(retryCount: Int) {
                    fusedLocationClient.lastLocation
                        .addOnSuccessListener { location ->
                            if (location != null) {
                                continuation.resume(location)
                            } else if (retryCount < maxRetries) {
                                requestLocation(retryCount + 1)
                            } else {
                                continuation.resume(null)
                            }
                        }
                        .addOnFailureListener { exception ->
                            if (retryCount < maxRetries) {
                                requestLocation(retryCount + 1)
                            } else {
                                continuation.resume(null)
                            }
                        }
                }

                // The count starts at 0 and retries while it is below 3, so calls run with 0, 1, 2
                // and 3, at most four lookups, before resuming with null.
                requestLocation(0)
            }
        }
    }

    private fun updateWidget(location: Location, actionString: String) {
        val sharedPreferences = applicationContext.getSharedPreferences("widget_prefs", MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        // Coordinates are narrowed from Double to Float both here and in the extras, so readers
        // must fetch them as Float.
        editor.putFloat("latitude", location.latitude.toFloat())
        editor.putFloat("longitude", location.longitude.toFloat())
        editor.apply()

        val widgetString = inputData.getString("type")
        var intent = Intent(applicationContext, AppWidget::class.java)
        // Only the exact value "wallpaper" targets AppWidgetWallpaper; any other value, including
        // null, goes to AppWidget.
        if(widgetString=="wallpaper") {
             intent = Intent(applicationContext, AppWidgetWallpaper::class.java)
        }
        intent.action = actionString
        intent.putExtra("longitude" , location.longitude.toFloat())
        intent.putExtra("latitude" , location.latitude.toFloat())
        applicationContext.sendBroadcast(intent)

        // AppWidget2 gets the same action and coordinates on every run, whatever the type.
        val intent2 = Intent(applicationContext, AppWidget2::class.java)
        intent2.action = actionString
        intent2.putExtra("longitude" , location.longitude.toFloat())
        intent2.putExtra("latitude" , location.latitude.toFloat())
        applicationContext.sendBroadcast(intent2)
    }
}
