/*
 * Renders two HTML pages, one sized to the screen for the wallpaper and one sized to the widget,
 * in off-screen WebViews, turns them into bitmaps and shows the widget bitmap through RemoteViews.
 * Broadcasts and onUpdate decide whether an update may start, using timestamps and flags kept in
 * the "widget_prefs" SharedPreferences under keys ending in "Wall". updateAppWidget then runs
 * handleUpdate, pollForCompletion, setContents and setCanvas in that order. clear, lock and
 * cancelAlarms reset the shared state: the persisted isLockedWall flag, a partial wake lock, the
 * doNotKill guard and the pollers counter. scheduleWidgetUpdate books the next run through a
 * Handler, AlarmManager, WorkManager and a self-broadcast all at once.
 */
package com.veldalix.katzenwetter

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RemoteViews

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import unnamed.LocationUpdateWorker
import unnamed.WidgetUpdateWorker

/**
 * Open base provider: subclasses supply the page content by overriding wallHTML and widgetHTML.
 * All scheduling, locking and rendering logic lives here and runs on the main looper's Handler,
 * apart from the connectivity check in updateAppWidget.
 */
open class BaseWidget : AppWidgetProvider() {
    /**
     * Guard set while a bitmap, wallpaper or widget image is being written, or during a hard lock.
     * clear always resets it to false. cancelAllCoroutines and releaseLocked skip their teardown
     * while it is true, and the update coroutine's finally block skips its follow-up broadcast.
     */
    private var doNotKill = false
    /**
     * Empty placeholder Runnable; pollForCompletion resets it to a fresh empty object after a
     * successful render, and cancelAlarms removes it from the handler.
     */
    private var updateRunnable: Runnable = object : Runnable {
        override fun run() {}
    }
    private var updateBackupRunnable: Runnable = object : Runnable {
        override fun run() {}
    }
    private var statusUpdate = 0
    /**
     * Cached copy of the "existingWall" preference, re-read before each use. When false, the
     * loading, no-connection or loadwidget placeholder images are shown instead of keeping the
     * last render.
     */
    private var existing = false
    /**
     * Pending bitmap-capture runnable; kept so that retry and a new setContents callback can
     * remove an earlier one before posting again.
     */
    private var setCanvasRunnable: Runnable? = null
    /**
     * Pending delayed poll posted by retry; removed before a new one is posted so only one poll
     * chain waits on the handler.
     */
    private var pollRunnable: Runnable? = null
    /**
     * Action string of the last broadcast that passed the update gate in onReceive;
     * isDeviceInDozeMode reads it to lengthen delays.
     */
    private var currentIntent = ""

    /**
     * All delayed work (polls, timeouts, backups, self-broadcasts) goes through this main-looper
     * handler. This matters because WebView calls must run on that thread, and because
     * cancelAlarms can drop everything at once with removeCallbacksAndMessages(null).
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * A cancelled Timer cannot schedule again, so scheduleWidgetUpdate creates a new instance
     * before each use.
     */
    var timer: Timer = Timer()  // Keep this instance to cancel later if necessary

    /**
     * Widget ids from the last onUpdate, minus any force prefix. Methods that print or redraw
     * outside onUpdate use element 0, so it must hold at least one id by then.
     */
    private var appWidgetArray = intArrayOf()

    private var job: Job? = null

    /**
     * Wall-clock time in ms of the next planned refresh, mirrored to "nextRefreshWall". A value
     * below 1 means a refresh is due now, and onUpdate then passes updateNow=true.
     */
    var nextRefresh: Long = 0

    // Create a list to hold pending intents
    private val pendingIntents: MutableList<PendingIntent> = mutableListOf()
    /**
     * Created lazily by scheduleWidgetUpdate; cancelAlarms uses it to cancel every PendingIntent
     * collected in pendingIntents.
     */
    private var alarmManager: AlarmManager? = null

    private var networkStatus = NetworkStatus()

    // Coroutine jobs of running widget updates
    private var widgetUpdateJobs: MutableList<Job> = mutableListOf()

    // Variables for timers
    val timeoutSet: Long = 60000 // Timeout for setContent function (ms) (1 minute)
    /**
     * Also the wake-lock timeout in updateAppWidget, which keeps the coroutine alive for this
     * value minus 1000 ms. onUpdate treats a lock older than this since the last success as stale.
     */
    val timeoutUpdate: Long = 90000   // Timeout for a widget update (ms) (1:30)
    val timeoutPoll: Long = 60000  // Timeout for pollForCompletion function (ms) (1 minute)

    /**
     * Counts active poll chains. pollForCompletion returns immediately when more than one is
     * active. retry decrements it inside the posted runnable before polling again, and clear or a
     * successful render set it back to 0.
     */
    var pollers = 0

    /**
     * Time in ms of the last successful render, refreshed from "lastUpdateWall" before most
     * decisions. 0 means no success has been recorded since onEnabled or a reset.
     */
    private var lastUpdate = System.currentTimeMillis()

    /**
     * Time of the last update attempt, from "lastTriedUpdateWall"; onReceive and onUpdate compare
     * it with the 70 s minimum period to throttle repeated triggers.
     */
    var lastTriedUpdate = 0L

    /**
     * Returning null means no wallpaper page: prepareWebView then yields a null wall WebView and
     * every wallpaper step is skipped.
     */
    open fun wallHTML(lat: Number, lon: Number): String? {
        return null
    }

    /**
     * Minimum spacing between attempts. Reschedule delays below this value are treated as error
     * retries, which reset nextRefresh and stored timestamps.
     */
    private val minUpdatePeriodMilliseconds = 70000L  // (1:10 minute)

    /**
     * Page shown in the widget; prepareWebView always loads its result, and the page must define
     * isDoneLoading() and setContent() for polling and rendering to succeed.
     */
    open fun widgetHTML(lat: Number, lon: Number): String {
        return "\""
    }

    private val updatePeriodMilliseconds = 900000L   // 15 minute in milliseconds

    /**
     * Failure flag: 1 lets onUpdate, pollForCompletion and onReceive bypass their time throttles
     * so the next trigger updates at once; 0 means normal pacing. clear and updateAppWidget reset
     * it to 0.
     */
    var error = 1

    /**
     * Compile-time switch; while false, printText draws nothing unless called with force.
     */
    val debug = false

    var myAppWidgetManager: AppWidgetManager? = null

    /**
     * Starts true so the first handleUpdate in this instance shows the persistent or loading image
     * before rendering; handleUpdate then sets it false.
     */
    var deleted = true

    /**
     * Returns the wait before poll number checkNr. Examples: checkNr 1 gives 50 ms; checkNr 3
     * gives (3-1)*2000 = 4000 ms, or 8000 ms in background; checkNr 4 with existing true gives
     * 3*2000 + 4*2000 = 14000 ms; checkNr 6 gives 12000 ms; updateNow gives 5000 ms; component
     * "setContent" gives 500 ms. Later rules override earlier ones, and the checkNr == 1 case
     * overrides them all.
     */
    fun setDelay(inBackground: Boolean, updateNow: Boolean, component: String, checkNr: Int): Long {
        // Constants for delay intervals in milliseconds
        val normalDelay = 2000L      // 2 seconds
        val forcedDelay = 5000L      // 5 seconds
        val slowDelay = 12000L         // 12 seconds
        val backgroundMultiplier = 2      // Multiplier for Doze mode
        val setContentDelay = 500L

        // Calculate the base delay
        var delay = (checkNr - 1) * normalDelay

        // Adjust for Doze mode
        if (inBackground) {
            delay *= backgroundMultiplier
        }

        // Add additional delay if the widget already exists and check number is greater than 3
        if (checkNr > 3 && existing) {
            delay += checkNr * normalDelay
        }

        // Fixed delay for forced updates, slow delay if check number is greater than 5
        if (updateNow) {
            delay = forcedDelay
        } else if (checkNr > 5) {
            delay = slowDelay
        }

        // Special case for setContent component
        if (component == "setContent") {
            delay = setContentDelay
        }

        // Return the calculated delay
        return if (checkNr == 1) {
            // The first check bypasses every rule above, including the forced and setContent
            // cases, so an initial poll always fires almost at once.
            50
        } else {
            delay
        }
    }

    // Function to compute the hash of a Bitmap
    private fun getBitmapHash(bitmap: Bitmap): String {
        // PNG is lossless, so two bitmaps with identical pixels and config encode to the same
        // bytes here and produce the same MD5 hex string of 32 characters.
        val byteArrayOutputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(byteArray)
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Function to check if the current wallpaper is the same as the provided file
    private fun isWallpaperSameAsFile(fileName: String, context: Context): Boolean {
        // Load the bitmap from the provided file
        val fileBitmap = loadImageFromFile(fileName, context)
        // Get the current wallpaper bitmap
        val currentWallpaper = getCurrentWallpaper(context)

        // The current wallpaper is written to tempWall.png and decoded again so both bitmaps pass
        // through the same PNG encode and decode before hashing. A wallpaper that is not a
        // BitmapDrawable yields true, and a failed load of either file yields false.
        return if (currentWallpaper != null) {
            saveImageToFile(currentWallpaper, "tempWall.png", context)
            val currentBitmap = loadImageFromFile("tempWall.png", context)
            if (fileBitmap != null && currentBitmap != null) {
                getBitmapHash(fileBitmap) == getBitmapHash(currentBitmap)
            } else {
                false
            }
        } else {
            true
        }
    }

    // Function to get the current wallpaper
    private fun getCurrentWallpaper(context: Context): Bitmap? {
        // Only a BitmapDrawable wallpaper produces a bitmap; other drawable types and any
        // exception leave the result null.
        var bitmap: Bitmap? = null
        try {
            val wallpaperManager = WallpaperManager.getInstance(context)
            val wallpaperDrawable = wallpaperManager.drawable
            if (wallpaperDrawable is BitmapDrawable) {
                bitmap = wallpaperDrawable.bitmap
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    // Function to save an image to a file
    private fun saveImageToFile(bitmap: Bitmap, fileName: String, context: Context, releaseKill: Boolean = true) {
        // doNotKill is raised for the duration of the write and restored in finally, so an
        // exception still returns it to the caller's value. The file goes to app-private storage
        // and overwrites any earlier file of that name.
        val oldDoNotKill = doNotKill
        doNotKill = true
        try {
            context.applicationContext.openFileOutput(fileName, Context.MODE_PRIVATE).use { fileOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            doNotKill = oldDoNotKill
        }
    }

    // Function to load an image from a file
    private fun loadImageFromFile(fileName: String, context: Context): Bitmap? {
        // Returns null when the file is missing, unreadable or not decodable, because the
        // exception is caught and logged.
        var bitmap: Bitmap? = null
        try {
            context.applicationContext.openFileInput(fileName).use { fileInputStream ->
                bitmap = BitmapFactory.decodeStream(fileInputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Sets the stored wall render image_wall.png as the system wallpaper. Before the first
     * replacement the user's wallpaper is kept as oldWallpaper.png and "reqWall" is set, so
     * onDisabled can restore it.
     */
    private fun scheduleWallpaperUpdate(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("reqWall", false)) {
            getCurrentWallpaper(context)?.let { saveImageToFile(it, "oldWallpaper.png", context) }
            prefs.edit().putBoolean("reqWall", true).apply()
        }
        loadImageFromFile("image_wall.png", context)?.let { setWallpaperImage(context, it) }
    }

    /**
     * Scales a drawable resource to the full display size with white borders and sets it as the
     * system wallpaper, holding doNotKill for the whole operation.
     */
    private fun setWallpaperImage(context: Context, image: Int) {
        val oldDoNotKill = doNotKill
        doNotKill = true
        try {
            val displayMetrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val widgetWidth = displayMetrics.widthPixels
            val widgetHeight = displayMetrics.heightPixels
            val imageBitmap = getScaledCenteredImage(context, widgetWidth, widgetHeight, image)
            setWallpaperImage(context, imageBitmap, true)
        } finally {
            doNotKill = oldDoNotKill
        }

    }

    /**
     * Shows the config image, with a tap opening InfoActivity, and returns false while
     * "isFirstUpdate" is still true and battery optimization is not ignored for this package.
     * onUpdate's loop skips the update for that widget when it returns false.
     */
    fun askPermissions(context: Context, prefs: SharedPreferences, appWidgetManager: AppWidgetManager, appWidgetId: Int): Boolean {
        if (prefs.getBoolean("isFirstUpdate", true) && !isBatteryOptimizationIgnored(context)) {
            setWidgetImage(context, appWidgetManager, appWidgetId, R.drawable.config, "openConfig")
            return false
        }
        else {
            return true
        }
    }

    /**
     * Passes allowBackup=true and a null visible-crop hint to WallpaperManager.setBitmap, so the
     * whole bitmap is used.
     */
    private fun setWallpaperImage(context: Context, bitmap: Bitmap, releaseKill: Boolean = true) {
        val oldDoNotKill = doNotKill
        doNotKill = true

        WallpaperManager.getInstance(context).setBitmap(bitmap, null, true)

        doNotKill = oldDoNotKill
    }

    /**
     * Books the next update. The delay is the smaller of the requested delay and the time left in
     * the 15-minute window, but at least 500 ms. Example: delay 900000 with the last success
     * 300000 ms ago gives remaining 600000, so 600000 is used; 20 minutes ago gives 500. The same
     * delay then drives the handler timer, an exact alarm, a WorkManager job and a delayed
     * self-broadcast.
     */
    fun scheduleWidgetUpdate(context: Context, delay: Long, updateNextRefresh: Boolean = false) {
        // Get the SharedPreferences
        val prefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        // Refresh lastUpdate from SharedPreferences
        lastUpdate = prefs.getLong("lastUpdateWall", lastUpdate)
        val elapsedTime = System.currentTimeMillis() - lastUpdate
        val remainingTime = updatePeriodMilliseconds - elapsedTime
        // Ensure the delay is not negative: coerceAtLeast is setting a minimum delay of 500ms
        var updateDelay = remainingTime.coerceAtLeast(500L)
        updateDelay = min(delay, updateDelay)
        // With no recorded success the update is brought forward to 500 ms, whatever delay was
        // requested.
        if (lastUpdate == 0L) updateDelay = 500L
        // Reset mode: zeroes nextRefresh and the stored success, attempt and refresh times so
        // onUpdate's throttles let the next trigger through, and forces a 500 ms delay.
        if (updateNextRefresh) {
            nextRefresh = 0
            val editor = prefs.edit()
            editor.putLong("lastUpdateWall", 0L)
            editor.putLong("lastTriedUpdateWall", 0L)
            editor.putLong("nextRefreshWall", 0L)
            editor.apply()
            updateDelay = 500L
        }
        else {
            // Set the next refresh time
            nextRefresh = System.currentTimeMillis() + updateDelay
            // Store the next refresh time in SharedPreferences
            val editor = prefs.edit()
            editor.putLong("nextRefreshWall", System.currentTimeMillis() + updateDelay)
            editor.apply()
        }
        try {
            // Re-enqueues the location worker with a 2-hour period on every scheduling call;
            // CANCEL_AND_REENQUEUE replaces any earlier instance.
            startLocationUpdates(context, 7200000L)
        } catch (_: Exception) {
        }
        if (myAppWidgetManager != null && updateRunnable == object : Runnable {
                override fun run() {}
            }) {
            updateRunnable = object : Runnable {
                override fun run() {
                    onUpdate(context, myAppWidgetManager!!, appWidgetArray)
                }
            }

            // Post an update using the Runnable
            handler.postDelayed(updateRunnable, updateDelay)

            // Schedule repeated updates using a Timer
            timer = Timer()
            timer.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    onUpdate(context, myAppWidgetManager!!, appWidgetArray)
                }
            }, updateDelay, updateDelay)
        }

        if (alarmManager == null) {
            alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }

        // Create an intent to trigger the widget update and the broadcast receiver
        val intent = Intent(context, AlarmReceiver::class.java)
        // The alarm goes to AlarmReceiver with the standard widget update action and the current
        // widget ids as extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)

        // Add the widget ids to the intent
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)

        // Use a unique request code (e.g., the current time in milliseconds)
        val requestCode = System.currentTimeMillis().toInt()
        // Create the pending intent
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Add the pending intent to the list
        pendingIntents.add(pendingIntent)

        // Calculate the trigger time (current time + delay)
        val triggerTime = System.currentTimeMillis() + updateDelay
        // setAndAllowWhileIdle with RTC_WAKEUP can fire during Doze. Each call uses a request code
        // from the truncated current time, so earlier alarms are not replaced; they stay in
        // pendingIntents until cancelAlarms cancels them.
        alarmManager?.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)

        try {
            // Schedule updates with WorkManager
            val workData: Data = workDataOf("type" to "wallpaper")

            // Define circumstances under which the worker is run
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)  // Run only when network is connected
                .build()

            // Runs only with a network connection. WorkManager raises periods below its 15-minute
            // minimum, so a short updateDelay shortens only the initial delay, not the repeat
            // interval.
            val workRequest = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                updateDelay,  // Repeat with the computed delay
                TimeUnit.MILLISECONDS
            )
                .setConstraints(constraints)  // Add the constraints here
                .setInputData(workData)
                .setInitialDelay(updateDelay, TimeUnit.MILLISECONDS)  // Schedule first run after the desired delay
                .build()

            val workManager = WorkManager.getInstance(context)
            // The unique name with CANCEL_AND_REENQUEUE keeps a single wallpaper work chain; each
            // call restarts it with the new timing.
            workManager.enqueueUniquePeriodicWork(
                "wallpaperUpdateWork",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                workRequest
            )
        } catch (_: Exception) {}

        try {
            // update widget, too
            val intentToUpdate = Intent(context, javaClass)
            // Create the PendingIntent
            intentToUpdate.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            intentToUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)
            // Also sends ACTION_APPWIDGET_UPDATE to this provider class after the same delay, so
            // onReceive runs even if the alarm and worker are deferred. A cancelled PendingIntent
            // is ignored.
            val pendingIntentToUpdate = PendingIntent.getBroadcast(
                context.applicationContext,
                System.currentTimeMillis().toInt(),
                intentToUpdate,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Send the update after the delay using the Handler
            handler.postDelayed({
                try {
                    // Send the PendingIntent to trigger the update
                    pendingIntentToUpdate.send()
                } catch (e: PendingIntent.CanceledException) {
                }
            }, updateDelay)
        } catch (_: Exception) {
        }
    }

    /**
     * Returns [wall, widget]. The wall entry is null when wallHTML returns null; the widget entry
     * is always a loaded WebView. Both use transparent backgrounds, JavaScript, geolocation and
     * DOM storage. Content loads asynchronously, so callers must poll before drawing.
     */
    private fun prepareWebView(context: Context, appWidgetId: Int, location: Location?): Array<WebView?> {
        var widgetWebView: WebView? = null
        var wallWebView: WebView?
        wallWebView = WebView(context.applicationContext)
        wallWebView.setBackgroundColor(Color.TRANSPARENT)
        widgetWebView = WebView(context.applicationContext)
        widgetWebView.setBackgroundColor(Color.TRANSPARENT)

        // A null location falls back to fixed coordinates so the pages always receive numeric
        // values.
        val latitude: Number = location?.latitude ?: 72
        val longitude: Number = location?.longitude ?: 5
        val htmlWallStringUnprocessed = wallHTML(latitude, longitude)
        val htmlWidgetStringUnprocessed = widgetHTML(latitude, longitude)

        val htmlWidgetData: String?

        var htmlWallData: String?
        if (htmlWallStringUnprocessed != null) {
            // Passing the HTML as base64 to loadData means characters such as '#' or '%' in the
            // page need no URL escaping.
            htmlWallData = Base64.encodeToString(htmlWallStringUnprocessed.toByteArray(), Base64.DEFAULT)
            wallWebView.settings.javaScriptEnabled = true
            wallWebView.settings.setGeolocationEnabled(true)
            wallWebView.settings.domStorageEnabled = true // Enable DOM storage (local storage)
            wallWebView.webChromeClient = object : WebChromeClient() {
            }
            wallWebView.loadData(htmlWallData, "text/html", "base64")
        } else {
            // Without a wallpaper page the unused WebView is destroyed and dropped, and later steps
            // test for null before touching it.
            wallWebView.destroy()
            wallWebView = null
        }

        htmlWidgetData = Base64.encodeToString(htmlWidgetStringUnprocessed.toByteArray(), Base64.DEFAULT)
        widgetWebView.settings.javaScriptEnabled = true
        widgetWebView.settings.setGeolocationEnabled(true)
        widgetWebView.settings.domStorageEnabled = true // Enable DOM storage (local storage)
        widgetWebView.webChromeClient = object : WebChromeClient() {
        }
        widgetWebView.loadData(htmlWidgetData, "text/html", "base64")

        return arrayOf(wallWebView, widgetWebView)
    }

    /**
     * Clears the persisted "isLockedWall" flag and, when asked, redraws the persistent image for
     * each widget, but only while doNotKill is false. It always releases the wake lock if one is
     * held at the end.
     */
    fun releaseLocked(context: Context, doDisplayPersistent: Boolean = false) {
        if (doDisplayPersistent) {
            // Acquire the WakeLock
            val powerManager: PowerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            if (myLock == null || !myLock!!.isHeld) {
                myLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakeLockTag"
                )
                myLock?.acquire(2 * 60 * 1000L)
            }

        }

        // Use applicationContext to avoid memory leaks
        val applicationContext = context.applicationContext

        // While a write or hard lock is in progress the soft lock stays set, so onUpdate keeps
        // treating an update as running.
        if (!doNotKill) {
            // Access the SharedPreferences
            val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            // Set the variable to false
            val editor = prefs.edit()
            editor.putBoolean("isLockedWall", false)
            // Apply the changes
            editor.apply()

            if (doDisplayPersistent) {
                for (appWidgetId in appWidgetArray) {
                    myAppWidgetManager?.let { displayPersistent(context, it, appWidgetId, true) }
                }
            }
        }
        if (myLock != null && myLock!!.isHeld) {
            myLock?.release()
        }
    }

    /**
     * When both cached renders exist, only debug text is printed. Otherwise a widget that has
     * never rendered gets the loading image. doNotKill is set to true on entry and reset only when
     * releaseKill is true, so default callers leave it raised.
     */
    private fun displayPersistent(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, releaseKill: Boolean = false) {
        doNotKill = true
        try {
            val drawWidget = loadImageFromFile("image_wall_widget.png", context)
            if (drawWidget != null) {
                val drawWall = loadImageFromFile("image_wall.png", context)
                if (drawWall != null) {
                    printText(context, appWidgetManager, appWidgetArray[0], "Persistent!")
                }
            }
            else {
                // Use applicationContext to avoid memory leaks
                val applicationContext = context.applicationContext
                // Access the SharedPreferences
                val prefs =
                    applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
                // Retrieve the value of the boolean variable 'existing'
                existing = prefs.getBoolean("existingWall", existing)
                // Only a widget without a previous render is replaced by the loading image; an
                // existing widget keeps its last picture.
                if (!existing) {
                    setWidgetImage(context, appWidgetManager, appWidgetId, R.drawable.loading)
                }
            }
            printText(context, appWidgetManager, appWidgetArray[0], "DisplayPersistent")
        } catch (_: Exception) {
        } finally {
            if (releaseKill) {
                doNotKill = false
            }
        }
    }

    /**
     * Scales a drawable resource to the widget's minWidth x maxHeight with white borders, then
     * hands it to the bitmap overload with the chosen tap action.
     */
    private fun setWidgetImage(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, image: Int, intentAction: String ="openApp", background: Int = Color.TRANSPARENT) {
        val oldDoNotKill = doNotKill
        doNotKill = true

        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
        val sizes = Sizes(options)
        val widgetWidth = sizes.minWidth
        val widgetHeight = sizes.maxHeight
        val bitmap = getScaledCenteredImage(context, widgetWidth, widgetHeight, image)
        setWidgetImage(context, bitmap, appWidgetManager, appWidgetId, intentAction, true,
            background)
        doNotKill = oldDoNotKill
    }

    /**
     * Copies the bitmap at (0,0) onto a transparent canvas of minWidth x maxHeight, so larger
     * input is cropped at the right and bottom. It then attaches a tap action and pushes the
     * RemoteViews to the given widget.
     */
    private fun setWidgetImage(context: Context, bitmap: Bitmap, appWidgetManager: AppWidgetManager, appWidgetId: Int, intentAction: String="openApp", releaseKill: Boolean = true, background: Int = Color.TRANSPARENT) {
        val oldDoNotKill = doNotKill
        doNotKill = true

        val packageName: String = context.packageName
        val layoutResId = R.layout.app_widget_wallpaper
        val views = RemoteViews(packageName, layoutResId)
        val options = appWidgetManager.getAppWidgetOptions(appWidgetId)

        val sizes = Sizes(options)
        val widgetWidth = sizes.minWidth
        val widgetHeight = sizes.maxHeight

        // Create a bitmap to draw the image on
        val bitmapFinal = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapFinal)
        // PorterDuff CLEAR wipes the new bitmap to fully transparent whatever background colour is
        // passed in.
        canvas.drawColor(background, PorterDuff.Mode.CLEAR)

        canvas.drawBitmap(bitmap, 0f, 0f, null)
        views.setImageViewBitmap(R.id.draw, bitmapFinal)

        // "refresh" broadcasts forceUpdate to this provider, "openConfig" opens InfoActivity,
        // "openApp" opens MainActivity, and any other value leaves no tap action. The widget id
        // serves as request code, so each widget keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        val pendingIntent: PendingIntent? = when (intentAction) {
            "refresh" -> {
                // Set up the pending intent to trigger the update action
                val updateIntent = Intent(context, javaClass)  // Create an intent for the widget
                updateIntent.action = "forceUpdate"
                updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)

                // Create a pending intent to trigger the update
                PendingIntent.getBroadcast(
                    context,
                    appWidgetId,  // Request code (can be any unique number)
                    updateIntent,  // Intent to trigger the update
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            "openConfig" -> {
                // Set up the pending intent to open InfoActivity
                val configIntent = Intent(context, InfoActivity::class.java)
                configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    configIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            "openApp" -> {
                // Open the MainActivity
                val defaultIntent = Intent(context, MainActivity::class.java)
                PendingIntent.getActivity(
                    context,
                    appWidgetId,
                    defaultIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            else -> null
        }

        views.setOnClickPendingIntent(R.id.draw, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetId, views)
        doNotKill = oldDoNotKill
    }

    /**
     * Draws the wall WebView at full display size into a transparent bitmap and stores it as
     * image_wall.png. It then calls scheduleWallpaperUpdate and recycles the bitmap, so nothing
     * after this point may use it.
     */
    private fun setCanvas(context: Context, webView: WebView?, sizes: DisplayMetrics) {
        val oldDoNotKill = doNotKill
        doNotKill = true
        if (webView != null) {
            val views = RemoteViews(context.packageName, R.layout.app_widget_wallpaper)
            // Create a bitmap to draw the web view content
            val bitmap = Bitmap.createBitmap(sizes.widthPixels, sizes.heightPixels, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            webView.draw(canvas)
            views.setImageViewBitmap(R.id.draw, bitmap)
            saveImageToFile(bitmap, "image_wall.png", context, false)
            scheduleWallpaperUpdate(context)
            bitmap.recycle()
        }
        doNotKill = oldDoNotKill
    }

    /**
     * Draws the widget WebView at minWidth x maxHeight, pushes the bitmap to the widget and caches
     * it as image_wall_widget.png. displayPersistent checks that file to decide whether a render
     * already exists.
     */
    private fun setCanvas(context: Context, webView: WebView?, sizes: Sizes, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val oldDoNotKill = doNotKill
        doNotKill = true
        // Nothing to draw when the web view is missing
        if (webView != null) {
            var setCanvasCounter = 0
            var canvasSet = false
            while (!canvasSet && setCanvasCounter < 3) {
                val packageName: String = context.packageName
                val layoutResId = R.layout.app_widget_wallpaper
                val views = RemoteViews(packageName, layoutResId)
                // Create a bitmap to draw the web view content
                val bitmap = Bitmap.createBitmap(sizes.minWidth, sizes.maxHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)

                // Ensure transparency by erasing the bitmap before drawing the WebView
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                webView.draw(canvas)

                canvasSet = true

                views.setImageViewBitmap(R.id.draw, bitmap)
                setWidgetImage(context, bitmap, appWidgetManager, appWidgetId, "openApp", false)
                saveImageToFile(bitmap, "image_wall_widget.png", context, false)
                setCanvasCounter++
            }
            if (!canvasSet) {
                doNotKill = false
                scheduleEnsuredUpdate(context, 5000)
                cancelAllCoroutines(context)
                clear(context, true, 0,false)
            }
        }
        doNotKill = oldDoNotKill
    }

    /**
     * Fits the resource inside the target box while keeping its aspect ratio, and centres it on
     * white. Example: a 400x200 box and a 100x100 image give scale min(4,2) = 2, a 200x200 image,
     * left = 100 and top = 0.
     */
    private fun getScaledCenteredImage(context: Context, widgetWidth: Int, widgetHeight: Int, imageResId: Int): Bitmap {
        val bitmap = BitmapFactory.decodeResource(context.resources, imageResId)
        val scaleFactor = min(
            widgetWidth.toFloat() / bitmap.width,
            widgetHeight.toFloat() / bitmap.height
        )
        val scaledWidth = bitmap.width * scaleFactor
        val scaledHeight = bitmap.height * scaleFactor
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth.toInt(), scaledHeight.toInt(), true)

        val finalBitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(finalBitmap)
        canvas.drawColor(Color.WHITE)  // White background around the centered image

        val left = (widgetWidth - scaledWidth) / 2f
        val top = (widgetHeight - scaledHeight) / 2f
        canvas.drawBitmap(scaledBitmap, left, top, null)

        return finalBitmap
    }

    /**
     * Runs LocationUpdateWorker with type "wallpaper" under the unique name
     * locationUpdateWorkWallpaper; any WorkManager failure is swallowed.
     */
    private fun startLocationUpdates(context: Context, delay: Long) {
        try {
            // Schedule periodic updates with WorkManager
            val workData: Data = workDataOf("type" to "wallpaper")
            val locationWorkRequest = PeriodicWorkRequestBuilder<LocationUpdateWorker>(
                delay, // Repeat with the given period
                TimeUnit.MILLISECONDS
            )
                .setInputData(workData)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniquePeriodicWork(
                "locationUpdateWorkWallpaper",
                ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                locationWorkRequest
            )
        } catch (_: Exception) {
        }
    }

    private fun cancelLocationUpdates(context: Context) {
        try {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("locationUpdateWorkWallpaper")
        } catch (_: Exception) {
        }
    }

    /**
     * Marks both schedules as new in "worker_prefs", then enqueues one 15-minute location job for
     * the widget and one for the wallpaper.
     */
    private fun scheduleLocationUpdates(context: Context) {
        val editor = context.applicationContext.getSharedPreferences("worker_prefs", Context.MODE_PRIVATE).edit()
        editor.putBoolean("isNewScheduleWidget", true)
        editor.putBoolean("isNewScheduleWallpaper", true)
        editor.apply()

        val widgetWorkRequest = PeriodicWorkRequestBuilder<LocationUpdateWorker>(15, TimeUnit.MINUTES)
            .setInputData(workDataOf("type" to "widget"))
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            "locationUpdateWorkWidget",
            ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
            widgetWorkRequest
        )

        val wallpaperWorkRequest = PeriodicWorkRequestBuilder<LocationUpdateWorker>(15, TimeUnit.MINUTES)
            .setInputData(workDataOf("type" to "wallpaper"))
            .build()
        // KEEP leaves an existing wallpaper location job, such as the 2-hour one from
        // startLocationUpdates, untouched; the widget job above is always replaced.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            "locationUpdateWorkWallpaper",
            ExistingPeriodicWorkPolicy.KEEP,
            wallpaperWorkRequest
        )
    }

    /**
     * Stops every pending update path: all handler callbacks, the repeating timer and all recorded
     * alarms. It then posts a fresh backup update, because clearing the handler removes the
     * previous one too.
     */
    fun cancelAlarms(context: Context, appWidgetArray: IntArray) {
        // cancel thread based scheduled handler
        try {
            // A null token removes every callback and message on this handler, including poll,
            // canvas, timeout and backup runnables posted by other methods.
            handler.removeCallbacksAndMessages(null)  // No scheduled future updates
            handler.removeCallbacks(updateRunnable)
        } catch (_: Exception) {
        }

        // cancel other thread based timer
        try {
            timer.cancel()
        } catch (_: Exception) {
        }

        // Cancel the scheduled update
        try {
            for (i in pendingIntents) {
                alarmManager?.cancel(i)
            }
            pendingIntents.clear()
        } catch (_: Exception) {
        }

        // Set a backup alarm to handle update that might not be executed by Android
        scheduleBackupUpdate(context)
    }

    /**
     * Schedules the next poll with a growing delay from setDelay. From checkNr 8 onward it gives
     * up, zeroes nextRefreshWall, sets error to 1, cancels alarms, books a 70 s retry in reset
     * mode and destroys the WebViews. Example: checkNr 2 in foreground waits 2000 ms before
     * polling again.
     */
    fun retry(context: Context, webViewWall: WebView?, webViewWidget: WebView, displayMetrics: DisplayMetrics, widgetSizes: Sizes, checkNr: Int, component: String ="retry", updateNow: Boolean = false, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // Use applicationContext to avoid memory leaks
        val applicationContext = context.applicationContext

        // Access the SharedPreferences
        val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)

        // Retrieve the value of the boolean variable 'existing'
        existing = prefs.getBoolean("existingWall", true)

        val delay = setDelay(isDeviceInDozeMode(context), updateNow, component, checkNr)
        printText(context, appWidgetManager, appWidgetId, "retry polling $checkNr $delay")
        // A widget that has never rendered shows the loadwidget image once polling has reached its
        // third check.
        if (!existing && checkNr == 3) {
            setWidgetImage(context, appWidgetManager, appWidgetId, R.drawable.loadwidget)
        }
        // Earlier poll and capture runnables are removed first so two chains cannot poll and draw
        // the same WebViews at once.
        if (checkNr < 8) {
            // remove handler timer in order to avoid parallel execution
            try {
                if (pollRunnable != null) {
                    handler.removeCallbacks(pollRunnable!!)
                }
                if (setCanvasRunnable != null) {
                    handler.removeCallbacks(setCanvasRunnable!!)
                }
            } catch (_: Exception) {
            }
            // Run poller again with longer delay
            lock(context)
            // The posted runnable decrements pollers before re-entering pollForCompletion, so the
            // re-entry passes that method's guard against concurrent chains.
            pollRunnable = object : Runnable {
                override fun run() {
                    pollers-- // limit recursion
                    pollForCompletion(
                        context,
                        webViewWall,
                        webViewWidget,
                        displayMetrics,
                        widgetSizes,
                        appWidgetManager,
                        appWidgetId,
                        checkNr,
                        component
                    )
                }
            }
            printText(context, appWidgetManager, appWidgetId, "retry polling handler set $checkNr $delay")
            handler.postDelayed(pollRunnable!!, delay)
        } else {
            // if fails after many tries, we should update soon
            try {
                // The finally block runs even if cancelAlarms throws, so the 70 s retry, the
                // pollers decrement and the clear always happen after the last attempt.
                val editor = prefs.edit()
                editor.putLong("nextRefreshWall", 0L)
                editor.apply()
                error = 1
                cancelAlarms(context, appWidgetArray)
            } finally {
                printText(context, appWidgetManager, appWidgetId, "no success to load webpage in poller")
                scheduleWidgetUpdate(context, minUpdatePeriodMilliseconds, true)
                pollers--
                webViewWall?.destroy()
                webViewWidget.destroy()
                clear(context)
            }

        }

    }

    // Poll for setContent completion
    fun pollForCompletion(context: Context, webViewWall: WebView?, webViewWidget: WebView, displayMetrics: DisplayMetrics, widgetSizes: Sizes, appWidgetManager: AppWidgetManager, appWidgetId: Int, checkNr: Int = 0, component: String ="wallpaper", updateNow: Boolean = false) {
        // limit recursion
        if (pollers > 1) {
            return
        }
        // Claims a poll slot and takes the soft lock and wake lock. When an update is allowed
        // (over 70 s since success, or error 1), it asks the widget page's isDoneLoading() with a
        // 60 s timeout. A true answer leads to setContents and a delayed canvas capture; false
        // leads to retry with checkNr + 1.
        pollers++
        lock(context)

        val prefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        lastUpdate = prefs.getLong("lastUpdateWall", 0)

        // evaluateJavascript delivers the JSON form of the result, so a JavaScript true arrives as
        // the string "true". null here means the timeout fired first.
        fun handlePollResult(result: String?) {
            if (result != null) {
                val doneLoading = result == "true"
                if (doneLoading) {
                    lastUpdate = prefs.getLong("lastUpdateWall", lastUpdate)
                    // Re-checked after the asynchronous poll because another chain may have
                    // recorded a success in the meantime.
                    if ((System.currentTimeMillis() - lastUpdate > minUpdatePeriodMilliseconds) || error == 1) {
                        setContents(context, webViewWall, webViewWidget, displayMetrics, widgetSizes, checkNr, prefs, appWidgetManager, appWidgetId, timeoutSet, callback = {
                            // Create content bitmap asynchronously with handler
                            try {
                                if (setCanvasRunnable != null) {
                                    handler.removeCallbacks(setCanvasRunnable!!)
                                }
                            } catch (_: Exception) {
                            } finally {
                                // On success the capture destroys the WebViews, resets pollers,
                                // statusUpdate and error, replaces the placeholder runnables, and
                                // calls clear with check and the 15-minute period, which books the
                                // next update then and releases the locks.
                                setCanvasRunnable = object : Runnable {
                                    override fun run() {
                                        setCanvas(context, webViewWall, displayMetrics)
                                        setCanvas(context, webViewWidget, widgetSizes, appWidgetManager, appWidgetId)
                                        webViewWall?.destroy()
                                        webViewWidget.destroy()
                                        updateRunnable = object : Runnable {
                                            override fun run() {}
                                        }
                                        pollers = 0
                                        statusUpdate = 0
                                        updateBackupRunnable = object : Runnable {
                                            override fun run() {}
                                        }
                                        error = 0
                                        printText(context, appWidgetManager, appWidgetId, "updated successful $checkNr")
                                        clear(context, true, updatePeriodMilliseconds)
                                    }
                                }
                                printText(context, appWidgetManager, appWidgetId, component)
                                handler.postDelayed(setCanvasRunnable!!, setDelay(isDeviceInDozeMode(context), updateNow, "setCanvas", checkNr))
                            }

                        })
                    }
                } else {
                    retry(context, webViewWall, webViewWidget, displayMetrics, widgetSizes, checkNr + 1, component, updateNow, appWidgetManager, appWidgetId)
                }
            }
            else {
                // A poll timeout does not retry in this chain; it books an ensured update within
                // at most 500 ms, destroys the chain's WebViews and clears state.
                scheduleEnsuredUpdate(context, 500L)
                webViewWall?.destroy()
                webViewWidget.destroy()
                clear(context)
            }
        }

        // If the throttle blocks here nothing is evaluated, and the chain ends after taking the
        // lock and poll slot.
        if ((System.currentTimeMillis() - lastUpdate > minUpdatePeriodMilliseconds) || error == 1) {
            printText(context, appWidgetManager, appWidgetId, "polling 1 renew lock $checkNr")
            lock(context, true)
            printText(context, appWidgetManager, appWidgetId, "polling 2 setting last tried update $checkNr")
            val editor = prefs.edit()
            editor.putLong("lastTriedUpdateWall", System.currentTimeMillis())
            editor.apply()
            val js = """
        (function() {
            return isDoneLoading() ? true : false;
        })();
    """.trimIndent()

            // Evaluate the JavaScript
            webViewWidget.evaluateJavascriptWithTimeout(js, timeoutPoll) { result ->
                handlePollResult(result)
            }
        }
    }

    /**
     * Runs the script and calls callback exactly once: with the result, or with null after timeout
     * ms. Both the evaluate callback and the timeout runnable run on the main looper, so the
     * isCompleted flag needs no synchronisation.
     */
    fun WebView.evaluateJavascriptWithTimeout(
        script: String,
        timeout: Long,
        callback: (String?) -> Unit
    ) {
        val handler = Handler(Looper.getMainLooper())
        // Whichever path sets this first wins; the other path then returns without calling
        // callback.
        var isCompleted = false

        // Runnable to handle timeout
        val timeoutRunnable = Runnable {
            if (!isCompleted) {
                isCompleted = true
                callback(null) // Handle timeout by returning null
            }
        }

        // Evaluate the JavaScript
        evaluateJavascript(script) { result ->
            if (!isCompleted) {
                isCompleted = true
                handler.removeCallbacks(timeoutRunnable) // Remove the timeout handler
                callback(result)
            }
        }

        // Set the timeout handler
        handler.postDelayed(timeoutRunnable, timeout)
    }


    // Set the contents of both web views
    private fun setContents(context: Context, webViewWall: WebView?, webViewWidget: WebView, displayMetrics: DisplayMetrics, widgetSizes: Sizes, checkNr: Int, prefs: SharedPreferences, appWidgetManager: AppWidgetManager, appWidgetId: Int, timeout: Long = 10000, callback: () -> Unit) {
        // Resizes both pages, calls window.setContent() in each and waits up to timeout for the
        // widget page's answer. A true answer stores lastUpdateWall and books the next update 15
        // minutes ahead. Either way callback runs once, through timeOutRunnable, which also fires
        // by itself after timeout + 100 ms.
        doNotKill = true
        lock(context)

        var setContentsAttemptDone = false
        // setContentsAttemptDone makes this runnable idempotent, so the direct call below and the
        // delayed post can both reach it without running callback twice.
        val timeOutRunnable = object : Runnable {
            override fun run() {
                if (setContentsAttemptDone) return
                setContentsAttemptDone = true
                callback()
            }
        }

        handler.postDelayed(timeOutRunnable, timeout + 100)

        val setContentsRunnable = object : Runnable {
            override fun run() {
                val screenHeight = displayMetrics.heightPixels

                // Body sizing is skipped when the display height is 200 px or less; setContent is
                // still called.
                if (screenHeight > 200) {
                    // Fit the pages to the wallpaper and widget dimensions
                    webViewWall?.evaluateJavascript(
                        "try { document.body.style.margin = '0px'; " +
                                "document.body.style.width = '${displayMetrics.widthPixels}px'; " +
                                "document.body.style.height = '${displayMetrics.heightPixels}px'; } catch (e) {}",
                        null
                    )
                    webViewWidget.evaluateJavascript(
                        "try { document.body.style.margin = '0px'; " +
                                "document.body.style.width = '${widgetSizes.minWidth}px'; " +
                                "document.body.style.height = '${widgetSizes.maxHeight}px'; } catch (e) {}",
                        null
                    )
                }

                webViewWall?.evaluateJavascript(
                    "try { window.setContent(); } catch (e) { console.error('setContent error:', e); }",
                    null
                )
                // Only the widget page's answer decides success; errors in the wall page's
                // setContent are logged in the page console and otherwise ignored.
                webViewWidget.evaluateJavascriptWithTimeout(
                    "(function() { try { window.setContent(); return true; } catch (e) { return false; } })();",
                    timeout
                ) { result ->
                    if (!setContentsAttemptDone) {
                        // Storing lastUpdateWall here is what later calls read as a successful
                        // render; the 70 s throttles in onUpdate and pollForCompletion key off it.
                        if (result == "true") {
                            doNotKill = false
                            val editor = prefs.edit()
                            editor.putLong("lastUpdateWall", System.currentTimeMillis())
                            editor.putBoolean("existingWall", true)
                            editor.apply()
                            scheduleWidgetUpdate(context, updatePeriodMilliseconds)
                        } else {
                            printText(context, appWidgetManager, appWidgetId, "Error in setContents")
                        }
                        // Finish through the timeout runnable so the callback runs only once
                        handler.removeCallbacks(timeOutRunnable)
                        timeOutRunnable.run()
                    }
                }
            }
        }

        // Post the runnable to be executed by the handler
        handler.postDelayed(setContentsRunnable, 100)
    }

    /**
     * While doNotKill is false, cancels every running update coroutine, empties the list and
     * redraws the persistent image for the first widget. Cancelling a job lets its finally block
     * run.
     */
    fun cancelAllCoroutines(context: Context) {
        if (!doNotKill) {
            // Cancel all running update jobs
            try {
                for (job in widgetUpdateJobs) {
                    try {
                        job.cancel()
                    } catch (e: Exception) {
                    }
                }
                widgetUpdateJobs.clear()
            } catch (_: Exception) {
            }
            myAppWidgetManager?.let { displayPersistent(context, it, appWidgetArray[0]) }
        }
    }

    /**
     * Starts one update: clears leftovers, takes the soft lock with a 90 s wake lock and records
     * the attempt time. It then launches a coroutine that either renders or handles offline. The
     * job is tracked so cancelAllCoroutines can stop it.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, updateNow: Boolean = false, timeout: Long =timeoutUpdate) {
        error = 0

        // Because this clear runs with check, it may reschedule and cancel coroutines of earlier
        // attempts before the new one is launched.
        clear(context, true) // clean up any side effects before taking new action

        lock(context, timeout = timeout)

        val prefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)

        // Before fetching data, update last try update info
        val editor = prefs.edit()
        editor.putLong("lastTriedUpdateWall", System.currentTimeMillis())
        editor.apply()

        // Create the update coroutine
        val updateJob = CoroutineScope(Dispatchers.IO).launch {
            // Online means the active network reports internet capability; no active network or
            // missing capabilities count as offline.
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            val isOnline = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            if (isOnline) {
                withContext(Dispatchers.Main) {
                    try {
                        handleUpdate(context, appWidgetManager, appWidgetId, updateNow, prefs)
                        // Keeps the coroutine, and with it the finally block below, pending until
                        // about 1 s before the wake-lock timeout. With the default 90000 ms that
                        // is an 89000 ms wait.
                        kotlinx.coroutines.delay(timeout - 1000)
                    } finally {
                        error = 0
                        // If a write or hard lock still holds doNotKill, the cleanup and the
                        // follow-up widget broadcast are skipped for this run.
                        if (!doNotKill) {
                            clear(context, true)
                            // update widget, too
                            val intentToUpdate = Intent(context, javaClass)
                            intentToUpdate.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                            intentToUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetArray)
                            val pendingIntentToUpdate = PendingIntent.getBroadcast(
                                context.applicationContext,
                                System.currentTimeMillis().toInt(),
                                intentToUpdate,
                                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                            )
                            handler.post {
                                try {
                                    // Send the PendingIntent to trigger the update
                                    pendingIntentToUpdate.send()
                                } catch (_: PendingIntent.CanceledException) {
                                }
                            }
                        }
                    }
                }
            }
            else {
                handleOffline(context, appWidgetManager, appWidgetId, prefs)
            }
        }

        // Replacing the list on failure guarantees the job is still tracked for later
        // cancellation.
        try {
            widgetUpdateJobs.add(updateJob)
        } catch (_: Exception) {
            widgetUpdateJobs = mutableListOf()
            widgetUpdateJobs.add(updateJob)
        }

    }

    /**
     * Records "wasOfflineWall" so clear skips its redraw and retry steps. A widget that has never
     * rendered shows the no-connection image with a tap that forces an update, and a retry is
     * booked after 10 s. A rendered widget keeps its picture and waits the full 15 minutes.
     */
    private suspend fun handleOffline(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, prefs: SharedPreferences) {
        val editor = prefs.edit()
        editor.putBoolean("wasOfflineWall", true)
        editor.apply()
        printText(context, appWidgetManager, appWidgetId, "offline")
        val clearDelay: Long
        existing = prefs.getBoolean("existingWall", existing)
        if (!existing) {
            doNotKill = true
            var retryDelay = 10000L   // Retry after 10 seconds while the offline image is shown
            try {
                setWidgetImage(context, appWidgetManager, appWidgetId, R.drawable.noconnection, "refresh")
            } catch (_: Exception) {
            } finally {
                error = 1
                if (existing) {
                    retryDelay = 60000L
                }
            }
            clearDelay = retryDelay
            doNotKill = false
        } else {
            // A reschedule of 900000 ms is at least the 70 s minimum, so clear books a normal
            // update rather than a reset.
            clearDelay = updatePeriodMilliseconds
        }
        clear(context, false, clearDelay)
    }

    /**
     * Loads the stored location and shows the persistent image when needed. It clears the offline
     * flag, builds both WebViews on the main thread, lays them out and starts polling at checkNr
     * 0.
     */
    private suspend fun handleUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, updateNow: Boolean = false, prefs: SharedPreferences) {
        printText(context, appWidgetManager, appWidgetId, " handle udpdate")
        // Retrieve the location from SharedPreferences
        val location = getLocation(context)
        lastUpdate = prefs.getLong("lastUpdateWall", lastUpdate)
        // Retrieve the existing flag from SharedPreferences
        existing = prefs.getBoolean("existingWall", existing)

        // The persistent image is redrawn for a widget that has never rendered, for a last success
        // older than 45 minutes (3 x 900000 ms), or on the first update in this instance.
        if (!existing || (System.currentTimeMillis() - lastUpdate > updatePeriodMilliseconds * 3) || deleted) {
            displayPersistent(context, appWidgetManager, appWidgetId, true)
            printText(context, appWidgetManager, appWidgetId, ", displayed persistent in handle update")
        }

        // reset offline flag
        val editor = prefs.edit()
        editor.putBoolean("wasOfflineWall", false)
        editor.apply()
        deleted = false
        // WebViews must be created and used on the main thread, hence the switch before
        // prepareWebView.
        withContext(Dispatchers.Main) {
            printText(context, appWidgetManager, appWidgetId, " handle udpdate now")
            val webViews = prepareWebView(context, appWidgetId, location)
            val wallWebView = webViews[0]
            val widgetWebView = webViews[1]

            widgetWebView?.let { widgetView ->
                // Get the widget options
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Calculate sizes based on options
                val sizes = Sizes(options)

                // Retrieve screen metrics
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val displayMetrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(displayMetrics)

                // Lay out the wallpaper web view in portrait and the widget web view at widget size
                val minWidth = min(displayMetrics.widthPixels, displayMetrics.heightPixels)
                // The wallpaper page is always laid out in portrait: a 2400x1080 landscape display
                // gives a 1080x2400 layout.
                val maxWidth = max(displayMetrics.widthPixels, displayMetrics.heightPixels)
                wallWebView?.layout(0, 0, minWidth, maxWidth)
                // The widget page uses the same minWidth x maxHeight box that setCanvas later
                // draws into, so the capture matches the layout.
                widgetView.layout(0, 0, sizes.minWidth, sizes.maxHeight)

                pollForCompletion(context, wallWebView, widgetView, displayMetrics, sizes, appWidgetManager, appWidgetId, 0, updateNow = updateNow)
            }
        }
    }

    /**
     * Re-posts the backup runnable, which calls ensureUpdate, after 2 x 900000 + 10000 = 1810000
     * ms. Removing it first keeps only one backup pending, and each new call pushes the deadline
     * forward.
     */
    private fun scheduleBackupUpdate(context: Context) {
        if (updateBackupRunnable == object : Runnable {
                override fun run() {}
            }) {
            updateBackupRunnable = object : Runnable {
                override fun run() {
                    ensureUpdate(context)
                }
            }
        }

        // Post the backup runnable to run after two update periods and 10 seconds
        try {
            handler.removeCallbacks(updateBackupRunnable)
        } catch (_: Exception) {
        }

        handler.postDelayed(updateBackupRunnable, 2 * updatePeriodMilliseconds + 10 * 1000)
    }

    /**
     * Posts a one-off ensureUpdate after the given delay, capped at 70000 ms; these runnables are
     * not tracked individually, so only cancelAlarms removes them.
     */
    private fun scheduleEnsuredUpdate(context: Context, delay: Long) {
        // schedule update with ensure update runnable
        val ensuredUpdateRunnable = object : Runnable {
            override fun run() {
                ensureUpdate(context)
            }
        }
        handler.postDelayed(ensuredUpdateRunnable, min(delay, minUpdatePeriodMilliseconds))
    }

    /**
     * Zeroes the stored attempt and refresh times so the throttles pass, then calls clear with a
     * 500 ms reschedule in reset mode.
     */
    private fun ensureUpdate(context: Context) {
        myAppWidgetManager?.let { printText(context, it, appWidgetArray[0], "ensuring...") }

        // Use applicationContext to avoid memory leaks
        val applicationContext = context.applicationContext

        // Access the SharedPreferences
        val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        // Overwrite the last tried update and next refresh with 0 -> ensure update
        val editor = prefs.edit()
        editor.putLong("lastTriedUpdateWall", 0L)
        editor.putLong("nextRefreshWall", 0L)
        editor.apply()

        clear(context, true, 500, false)
        myAppWidgetManager?.let {
            printText(context, it, appWidgetArray[0], "scheduled ensured update")
        }
    }

    /**
     * Partial wake lock shared by lock, clear and releaseLocked; every acquisition has a timeout
     * (2 or 3 minutes, or the update timeout), so the lock ends even without an explicit release.
     */
    var myLock: PowerManager.WakeLock? = null

    /**
     * Resets error and doNotKill, then optionally reschedules. check requests a full reset with a
     * redraw and cancellation of running updates. reschedule > 0 books the next update after that
     * many ms, and ensure routes that through scheduleEnsuredUpdate. Example: check=true,
     * reschedule=500 cancels alarms, books a reset-mode update at 500 ms and, in debug, prints an
     * error notice.
     */
    fun clear(context: Context, check: Boolean = false, reschedule: Long = 0, ensure: Boolean = false) {
        error = 0
        doNotKill = false

        val applicationContext = context.applicationContext

        val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val isLocked = prefs.getBoolean("isLockedWall", false)

        // revert so we can ensure the last external change
        if ((check && isLocked) || ((reschedule > 0) && (
                    reschedule < minUpdatePeriodMilliseconds))) {
            // Gotta clear pending intents because they relate to out of date data
            cancelAlarms(context, appWidgetArray)
            // Overwrite the last tried update with 0 -> mark as update not successful
            val editor = prefs.edit()
            // Zeroing the attempt time marks the interrupted attempt as failed so onUpdate does
            // not throttle the next trigger.
            editor.putLong("lastTriedUpdateWall", 0L)
            editor.apply()
            // max against 900000 means this step never books sooner than the period requested;
            // reset mode still shortens the actual delay to 500 ms.
            val updateTime = max(reschedule, updatePeriodMilliseconds)
            val updateNextRefresh = (reschedule < minUpdatePeriodMilliseconds)
            scheduleWidgetUpdate(context, updateTime, updateNextRefresh)
        }

            // release potential previous locks
            releaseLocked(context, false)
            // After releaseLocked drops the soft lock, a fresh 2-minute wake lock is taken so
            // follow-up work can finish.
            if (myLock != null && myLock!!.isHeld) {
                myLock?.release()
            }

            // acquire a new wake lock if none is held
            if (myLock == null || !myLock!!.isHeld) {
                val powerManager: PowerManager =
                    context.getSystemService(Context.POWER_SERVICE) as PowerManager
                myLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakeLockTag"
                )
                myLock?.acquire(2 * 60 * 1000L)
            }

        val wasOffline = prefs.getBoolean("wasOfflineWall", false)


        // After an offline attempt the persistent redraw is skipped so the no-connection image
        // stays visible.
        if ((check) && (!wasOffline)) {
                myAppWidgetManager?.let { displayPersistent(context, it, appWidgetArray[0]) }
        }

        // schedule next execution of widget update, otherwise no regular updates
        if ((reschedule > 0)) {
            // Gotta clear pending intents because they relate to out of date data
            cancelAlarms(context, appWidgetArray)
            // A new schedule starts with no active poll chains.
            pollers = 0
            if (ensure) {
                // Set a backup alarm to handle update that might not be executed by Android
                scheduleEnsuredUpdate(context, reschedule)
            } else {
                scheduleWidgetUpdate(context, reschedule, reschedule < minUpdatePeriodMilliseconds)
            }
        }

        // A short reschedule after a checked clear means the attempt failed; printText reports it
        // when debug output is on.
        if (check && (reschedule < minUpdatePeriodMilliseconds) && (reschedule > 0)) {
            myAppWidgetManager?.let { printText(context, it, appWidgetArray[0], "Error in update!") }
        }

        // A checked clear without a reschedule books the next attempt 70 s ahead and cancels
        // running update coroutines, unless the last attempt found no network.
        if (check && (reschedule < 1)) {
            pollers = 0
            if (!wasOffline) {
                scheduleWidgetUpdate(context, minUpdatePeriodMilliseconds)
                // Disable all update runs currently in progress since they are useless now
                cancelAllCoroutines(context)
            }
        }
    }

    // Method to lock the status, preventing updates from happening
    private fun lock(context: Context, hardLock: Boolean = false, timeout: Long = 3 * 60 * 1000L) {
        // Use applicationContext to avoid memory leaks
        val applicationContext = context.applicationContext

        // Access the SharedPreferences
        val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        // Set the variable to true
        val editor = prefs.edit()
        // The persisted flag marks an update as in progress across provider instances; onUpdate
        // reads it and clear or releaseLocked reset it.
        editor.putBoolean("isLockedWall", true)
        // Apply the changes
        editor.apply()
        if (myLock != null && myLock!!.isHeld) {
            myLock?.release()
        }
        val powerManager: PowerManager =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Any previously held wake lock is released first, so at most one lock from this instance
        // is held, with the new timeout.
        myLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakeLockTag"
        )
        myLock?.acquire(timeout)
        if (hardLock) {
            doNotKill = true
        }
    }

    /**
     * Returns the last coordinates stored in "widget_prefs" (0,0 if missing) and restarts the
     * 2-hour location worker as a side effect.
     */
    fun getLocation(context: Context): Location {
        val location = Location("")
        try {
            startLocationUpdates(context, 7200000L)
            // Use applicationContext to avoid memory leaks
            val applicationContext = context.applicationContext

            val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            val latitude = prefs.getFloat("latitude", 0.0f)
            val longitude = prefs.getFloat("longitude", 0.0f)
            location.latitude = latitude.toDouble()
            location.longitude = longitude.toDouble()
        }
        catch (_: Exception) {
            location.latitude = 0.0
            location.longitude = 0.0
        }
        return location
    }

    /**
     * Decides whether to start an update. It throttles triggers within 70 s of the last attempt,
     * updates when over 70 s since success or error is 1, and then requires the refresh time to
     * have passed. Permissions, stale locks and portrait orientation are checked per widget.
     * Otherwise it reschedules for the rest of the 15-minute window.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Use applicationContext to avoid memory leaks
        val applicationContext = context.applicationContext

        // Access the SharedPreferences
        val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        myAppWidgetManager = appWidgetManager
        nextRefresh = prefs.getLong("nextRefreshWall", nextRefresh)
        var actualAppWidgetIds = appWidgetIds
        // A negative first id marks a forced update from onReceive; it is removed and nextRefresh
        // zeroed, so the refresh check passes and updateAppWidget gets updateNow = true.
        if (appWidgetIds[0] < 0) {
            nextRefresh = 0L
            actualAppWidgetIds = actualAppWidgetIds.drop(1).toIntArray()
        }
        appWidgetArray = actualAppWidgetIds
        printText(context, appWidgetManager, actualAppWidgetIds[0], "testing for updates")

        // Its return value is unused here; this call only shows the config image when needed, and
        // the loop below makes the real decision.
        askPermissions(context, prefs, appWidgetManager, appWidgetArray[0])

        // Ensure the below variables are updated before using
        lastTriedUpdate = prefs.getLong("lastTriedUpdateWall", lastUpdate)
        lastUpdate = prefs.getLong("lastUpdateWall", lastUpdate)

        // checking conditions for update
        if ((System.currentTimeMillis() - lastTriedUpdate <= minUpdatePeriodMilliseconds) && !((lastUpdate < 0.1 || error == 1) && (System.currentTimeMillis() - lastTriedUpdate > 10000))) {
            // Reached when the last attempt was under 70 s ago, unless it was over 10 s ago and
            // there is no recorded success or error is 1. Example: an attempt 30 s ago with error
            // 0 is throttled; with error 1 it proceeds.
            val isLocked = prefs.getBoolean("isLockedWall", false)
            printText(context, appWidgetManager, appWidgetArray[0], "too frequent trials to updated")
            if (!isLocked) {
                // Books the rest of the window: a success 300000 ms ago gives 600000 ms; a success
                // more than 15 minutes ago gives a full 900000 ms.
                val scheduleDefaultUpdate = if (updatePeriodMilliseconds - (System.currentTimeMillis() - lastUpdate) > 0) {
                    updatePeriodMilliseconds - (System.currentTimeMillis() - lastUpdate)
                } else {
                    updatePeriodMilliseconds
                }
                cancelAlarms(context, appWidgetArray)
                scheduleWidgetUpdate(context, scheduleDefaultUpdate)
            } else {
                cancelAlarms(context, appWidgetIds)
                // While locked, a check is booked 90 s out, so a lock still held then can be
                // judged stale.
                scheduleWidgetUpdate(context, minUpdatePeriodMilliseconds + 20*1000L)
            }

            return
        }

        // remember this update attempt
        val editor = prefs.edit()
        editor.putLong("lastTriedUpdateWall", System.currentTimeMillis())
        editor.apply()

        // Determine whether to update
        val updating = ((System.currentTimeMillis() - lastUpdate) > minUpdatePeriodMilliseconds) || error == 1
        if (updating) {
            val isLocked = prefs.getBoolean("isLockedWall", false)
            // Requires the planned refresh time to have passed, a success at least 899 s old, or
            // error 1.
            if (System.currentTimeMillis() > nextRefresh
                || (System.currentTimeMillis() - lastUpdate) > updatePeriodMilliseconds - 1000
                || error == 1) { // give small leeway to time period (1s)
                for (appWidgetId in appWidgetArray) {
                    if (askPermissions(context, prefs, appWidgetManager, appWidgetId)) {
                        // The lock counts as stale when set with a zero refresh time, when set and
                        // the last success is over 90 s old, or when the last success is over 22.5
                        // minutes old (1.5 x 900000 ms).
                        val staleLock = ((nextRefresh < 1) && isLocked) || (System.currentTimeMillis() - lastUpdate > timeoutUpdate && isLocked) || ((lastUpdate > 0) && (System.currentTimeMillis() - lastUpdate > updatePeriodMilliseconds*1.5))
                        if (staleLock || error == 1) {
                            // A hard-locked instance is cleared only after 31.5 minutes (2.1 x
                            // 900000 ms) without success, unless error is 1.
                            if (!doNotKill || error == 1) {
                                // this is also called when changing preferences
                                clear(context, true)
                                error = 0
                            }
                            else if (System.currentTimeMillis() - lastUpdate > updatePeriodMilliseconds*2.1) {
                                // code is likely blocked and is unblocked too late
                                clear(context, true)
                            }
                        }
                        if (!isLocked || error == 1) {
                            // Rendering is only started in portrait; in other orientations the
                            // update is retried after 5 minutes.
                            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                lock(context)
                                printText(
                                    context,
                                    appWidgetManager,
                                    appWidgetArray[0],
                                    "starting update"
                                )
                                // updateNow is true when nextRefresh is below 1, which is the case
                                // after a forced or reset update.
                                updateAppWidget(
                                    context,
                                    appWidgetManager,
                                    appWidgetId,
                                    nextRefresh < 1
                                )
                            } else {
                                scheduleWidgetUpdate(context, 300 * 1000L)
                            }
                        }
                    }
                }
            } else if (!prefs.getBoolean("isLockedWall", false)) {
                // Refresh time not reached and not locked: re-book for the rest of the window
                // instead of rendering.
                val scheduleDefaultUpdate =
                    if (updatePeriodMilliseconds - (System.currentTimeMillis() - lastUpdate) > 0) {
                        updatePeriodMilliseconds - (System.currentTimeMillis() - lastUpdate)
                    } else {
                        updatePeriodMilliseconds
                    }

                cancelAlarms(context, appWidgetArray)
                scheduleWidgetUpdate(context, scheduleDefaultUpdate)
            }
        } else {
            // Success under 70 s ago: re-book unless an update is in progress.
            val isLocked = prefs.getBoolean("isLockedWall", false)
            printText(context, appWidgetManager, appWidgetArray[0], "too frequent updates")
            if (!isLocked) {
                val scheduleDefaultUpdate =
                    if (updatePeriodMilliseconds - (System.currentTimeMillis() - lastUpdate) > 0) {
                        updatePeriodMilliseconds - (System.currentTimeMillis() - lastUpdate)
                    } else {
                        updatePeriodMilliseconds
                    }

                cancelAlarms(context, appWidgetArray)
                scheduleWidgetUpdate(context, scheduleDefaultUpdate)
            }
        }
    }

    val ACTION_OPEN_INFO_ACTIVITY = "com.example.myapplication.action.OPEN_INFO_ACTIVITY"

    /**
     * Posts the backup first so every broadcast, even one that fails, leaves a fallback update
     * pending. Location broadcasts store their coordinates. Update-type actions start onUpdate
     * only when the 70 s throttle allows; otherwise the next update is booked for the rest of the
     * window. All exceptions are swallowed.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        // no matter what, schedule backup if update not called
        scheduleBackupUpdate(context)

        // Collects all ids of this provider class; with forceUpdate it prepends -1, which onUpdate
        // strips off and reads as a forced update.
        fun initiateUpdate(forceUpdate: Boolean = false) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, javaClass)
            var appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            if (forceUpdate) {
                appWidgetIds = intArrayOf(-1) + appWidgetIds // Add prefix for force update
            }
            onUpdate(context, appWidgetManager, appWidgetIds)
        }

        try {
            // AppWidgetProvider.onReceive dispatches standard widget actions, such as
            // APPWIDGET_UPDATE to onUpdate, before the checks below. The attempt time is read only
            // after that, so an update started there already counts towards the throttle.
            super.onReceive(context, intent)
            lastTriedUpdate = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).getLong("lastTriedUpdateWall", lastUpdate)
            if (intent != null) {
                when (intent.action) {
                    "locationUpdate", "firstlocationUpdate" -> {
                        // Missing extras default to 10f for both coordinates.
                        val latitude = intent.getFloatExtra("latitude", 10f)
                        val longitude = intent.getFloatExtra("longitude", 10f)
                        context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE).edit().apply {
                            putFloat("latitude", latitude)
                            putFloat("longitude", longitude)
                            apply()
                        }
                    }
                }
            }
            // Passes after 70 s since the last attempt, when error is 1, or for forceUpdate after
            // 3 s.
            if ((System.currentTimeMillis() - lastTriedUpdate > minUpdatePeriodMilliseconds) || (error == 1) ||
                        ((intent?.action == "forceUpdate") && (System.currentTimeMillis() - lastTriedUpdate > 3000))) {
                intent?.let { currentIntent = "${it.action}" }
                when (intent?.action) {
                    "locationUpdate", Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON -> {
                        initiateUpdate()
                    }
                    "forceUpdate" -> {
                        initiateUpdate(forceUpdate = true)
                    }
                    "firstlocationUpdate" -> {
                        initiateUpdate(forceUpdate = true)
                    }
                    AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                        initiateUpdate()
                    }
                    "OPEN_ACTIVITY_ACTION" -> {
                        val activityIntent = Intent(context, InfoActivity::class.java)
                        activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(activityIntent)
                    }
                    else -> {
                    }
                }
            } else {
                // Example: an attempt 30000 ms ago books the next update in 870000 ms;
                // scheduleWidgetUpdate may shorten it further.
                scheduleWidgetUpdate(context, updatePeriodMilliseconds - (System.currentTimeMillis() - lastTriedUpdate))
            }

        } catch (_: Exception) {
        }
    }

    /**
     * Screen-on and user-present triggers are counted like idle mode, which doubles the poll
     * delays in setDelay; otherwise the system's device-idle state decides.
     */
    fun isDeviceInDozeMode(context: Context): Boolean {
        if (currentIntent == Intent.ACTION_SCREEN_ON) {
            return true
        }
        if (currentIntent == Intent.ACTION_USER_PRESENT) {
            return true
        }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isDeviceIdleMode
    }

    /**
     * error is set both before and after clear because clear resets it to 0; the value 1 after the
     * call lets the ensured update bypass the throttles and re-render at the new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        error = 1
        clear(context, true, 500, true)
        error = 1
    }

    /**
     * True when the package is exempt from battery optimization; askPermissions uses it together
     * with "isFirstUpdate".
     */
    fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Opens the system list of battery optimization settings; the Intent has no NEW_TASK flag, so
     * the context must be able to start activities.
     */
    fun requestIgnoreBatteryOptimization(context: Context) {
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        context.startActivity(intent)
    }

    /**
     * First widget instance: deletes cached renders and resets the refresh, existence, success and
     * attempt values to zero or false. It then calls clear and sets error to 1 so the first
     * trigger renders immediately.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        try {
            context.deleteFile("image_wall_widget.png")
            context.deleteFile("image_wall.png")
        } catch (_: Exception) {
        }
        startLocationUpdates(context, 7200000L)
        scheduleLocationUpdates(context)
        nextRefresh = 0L
        // Access the SharedPreferences
        val prefs = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putLong("nextRefreshWall", 0L) // Update the value
        editor.apply()
        // Mark the widget as not existing yet
        prefs.edit().putBoolean("existingWall", false).apply()
        prefs.edit().putLong("lastUpdateWall", 0L).apply() // Update the value
        // Reset the last tried update
        prefs.edit().putLong("lastTriedUpdateWall", 0L).apply()
        // Set around clear because clear itself resets error to 0.
        error = 1
        clear(context, false, 0)
        error = 1
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }

    /**
     * Last widget removed: deletes cached renders, cancels the wallpaper and location work, alarms and handler
     * work, and restores oldWallpaper.png when "reqWall" is set. It then resets the stored flags
     * so a newly added widget starts like the first one.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        context.deleteFile("image_wall_widget.png")
        context.deleteFile("image_wall.png")
        nextRefresh = 0
        existing = false
        // canceling worker to prevent repeated wallpaper updates
        try {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("wallpaperUpdateWork")
        } catch (_: Exception) {
        }
        cancelLocationUpdates(context)

        cancelAlarms(context, appWidgetArray)
        // Cancel any 'persistent' widget updates or runnables
        clear(context)

        // Access the SharedPreferences
        val prefs = context.applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
        try {
            // The stored wallpaper is restored only if the app marked it as replaced with
            // "reqWall"; failures are logged and the remaining resets still run.
            val reqWall = prefs.getBoolean("reqWall", false)
            if (reqWall) {
                val oldWallpaper = loadImageFromFile("oldWallpaper.png", context)
                val wallpaperManager = WallpaperManager.getInstance(context)
                wallpaperManager.setBitmap(oldWallpaper)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Resetting "isFirstUpdate" makes askPermissions check battery optimization again for the
        // next widget.
        prefs.edit().putBoolean("isFirstUpdate", true).apply()
        prefs.edit().putLong("lastTriedUpdateWall", 0L).apply()
        prefs.edit().putBoolean("reqWall", false).apply()
        // Reset the widget state
        val editor = prefs.edit()
        editor.putBoolean("existingWall", false)
        editor.putInt("counterWall", 0)
        editor.putLong("nextRefreshWall", 0)
        editor.putBoolean("isLockedWall", false)
        editor.apply()
    }

    /**
     * Debug overlay: replaces the widget image with white text showing time, message, soft-lock
     * flag and wake-lock state. It returns at once unless debug or force is true, and always when
     * ghost is true.
     */
    private fun printText(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, text: String, force: Boolean = false, ghost: Boolean = false) {
        if ((!force && !debug) || ghost) return
        try {
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val sizes = Sizes(options)
            val widgetWidth = sizes.minWidth
            val widgetHeight = sizes.maxHeight

            val applicationContext = context.applicationContext

            // Access the SharedPreferences
            val prefs = applicationContext.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)
            val isLocked = prefs.getBoolean("isLockedWall", false)
            val packageName: String = context.packageName
            val layoutResId = R.layout.app_widget_wallpaper
            val views = RemoteViews(packageName, layoutResId)

            // Create a bitmap to draw the text on
            val bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val paint = Paint()
            paint.isAntiAlias = true

            // Fill the background with a color
            canvas.drawColor(Color.WHITE)

            // Define text properties
            paint.color = Color.BLACK
            paint.textSize = 40f

            // Draw text on canvas
            val time = LocalTime.now()
            val formatter = DateTimeFormatter.ofPattern("HH:mm:ss")
            // Canvas.drawText does not break lines, so the newline in this string does not start a
            // second line.
            canvas.drawText(
                 "${time.format(formatter)}\n$text|$isLocked | ${myLock?.isHeld ?: false}",
                 10f,
                 25f,
                 paint
            )

            views.setImageViewBitmap(R.id.draw, bitmap)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (e: Exception) {
        }
    }

}
