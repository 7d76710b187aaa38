/*
 * Drives each background job of the widget app on a Robolectric device and checks what it leaves
 * behind. Before every test, WorkManager gets a synchronous executor and Device.boot sets the
 * clock, network, battery exemption and page loading. Tests then act as launcher or user through
 * Device and let time pass with runUntil. They read results from the widget's centre-pixel state,
 * preferences, app files, sent broadcasts and loaded pages, while the shadows in @Config stand in
 * for the page engine, the fused location client and the wallpaper service.
 */
package com.veldalix.katzenwetter

import android.Manifest
import android.app.AlarmManager
import android.app.WallpaperManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import unnamed.LocationUpdateWorker
import unnamed.WidgetUpdateWorker

/** One test a job, each started where the host starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.veldalix.katzenwetter", "unnamed", "com.google.android.gms.location"],
    shadows = [DeviceWebView::class, DevicePlayServices::class, DeviceWallpaper::class]
)
class WidgetJobsTest {
    private val context get() = Device.context
    /**
     * Every broadcast sent in this test, oldest first, until clearBroadcastIntents empties it; a
     * getter, so each use sees the current list.
     */
    private val broadcasts get() = shadowOf(context).broadcastIntents

    @Before
    fun boot() {
        // With SynchronousExecutor, work the app enqueues runs on the thread that enqueues it
        // rather than on a pool.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Device.boot()
    }

    /**
     * Waits up to the 60 seconds of device time that runUntil allows by default; false if no
     * render appeared by then.
     */
    private fun rendered(id: Int = 1) = Device.runUntil { Device.showing(id).startsWith("render") }

    /**
     * Each call takes the next unread started activity out of the shadow's queue, so two calls
     * return two different starts.
     */
    private fun opened(): Intent = shadowOf(context).nextStartedActivity

    @Test
    fun placedWidgetRendersAtItsSizeWithTheStoredLocation() {
        // 52.5 and 13.25 are exact as floats, so they print unchanged into the page's query string
        // checked below.
        Device.prefs.edit().putFloat("latitude", 52.5f).putFloat("longitude", 13.25f).apply()
        Device.place(AppWidget::class.java, 1, widthDp = 180, heightDp = 120)
        assertTrue(Device.runUntil { Device.prefs.getLong("lastUpdateWall", 0) > 0 })
        assertTrue(rendered())
        // The pixel size equals the dp size only at a display density of 1, the factor Sizes
        // multiplies by.
        assertEquals("render 180x120", Device.showing(1))
        assertTrue("image_wall_widget.png" in context.fileList())
        assertTrue(Device.prefs.getBoolean("existingWall", false))
        // The trailing & shows the longitude ends there, so 13.25 is not the prefix of a longer
        // number.
        assertTrue("latitude=52.5&longitude=13.25&" in DeviceWebView.views.first().page)
        // the render stands, and the next update is booked 15 minutes after it
        Device.runUntil(10_000)
        assertEquals(1, DeviceWebView.views.size)
        // nextRefreshWall minus lastUpdateWall is in milliseconds; divided by 1000 it must be 900
        // seconds, give or take one.
        assertEquals(900.0, (Device.prefs.getLong("nextRefreshWall", 0) - Device.prefs.getLong("lastUpdateWall", 0)) / 1000.0, 1.0)
    }

    @Test
    fun wallpaperWidgetSetsTheWallpaperAndItsRemovalGivesTheOldOneBack() {
        val wallpaperManager = WallpaperManager.getInstance(context)
        val wallpaper = { shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM)!! }
        // An 8x8 green wallpaper plays the user's own; a width above 8 later can only come from
        // the app's render.
        wallpaperManager.setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) })
        Device.place(AppWidgetWallpaper::class.java, 3)
        assertTrue(Device.runUntil { wallpaper().width > 8 } && rendered(3))
        assertTrue(Device.prefs.getBoolean("reqWall", false))
        // (4, 4) lies inside the 8x8 image, so a green pixel there shows the copy in
        // oldWallpaper.png is the previous wallpaper.
        assertEquals(Color.GREEN, context.openFileInput("oldWallpaper.png").use(BitmapFactory::decodeStream).getPixel(4, 4))

        Device.removeLast(AppWidgetWallpaper::class.java, 3)
        Device.runUntil(200)
        assertEquals(Color.GREEN, wallpaper().getPixel(4, 4))
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("locationUpdateWorkWallpaper").get().all { it.state.isFinished })
        assertFalse(context.fileList().any { it.startsWith("image_wall") })
        // The defaults oppose the expected values, so each key must be present and set: reqWall
        // and existingWall false here, isFirstUpdate true below.
        assertFalse(Device.prefs.getBoolean("reqWall", true) || Device.prefs.getBoolean("existingWall", true))
        assertTrue(Device.prefs.getBoolean("isFirstUpdate", false))
    }

    @Test
    fun offlineWidgetShowsNoConnectionWhoseTapForcesAnUpdateAndARenderStays() {
        Device.setOnline(false)
        Device.place(AppWidget::class.java, 1)
        assertTrue(Device.runUntil { Device.showing(1) == "noconnection" })
        Device.setOnline(true)
        Device.tap(1)
        assertEquals(ComponentName(context, AppWidget::class.java), broadcasts.last().component)
        assertEquals("forceUpdate", broadcasts.last().action)
        assertTrue(rendered())

        Device.setOnline(false)
        // A forced update while offline must keep the earlier render, not a placeholder, checked
        // after 30 seconds of device time.
        context.sendBroadcast(Intent(context, AppWidget::class.java).setAction("forceUpdate"))
        Device.runUntil(30_000)
        assertTrue(Device.showing(1).startsWith("render"))
    }

    @Test
    fun firstUpdateShowsConfigWhoseInfoActivityAsksAndLetsTheWidgetRender() {
        // Boots again over the @Before boot, now without the battery exemption; the widget then
        // shows the blue config image.
        Device.boot(backgroundAllowed = false)
        Device.place(AppWidget::class.java, 1)
        assertTrue(Device.runUntil { Device.showing(1) == "config" })
        Device.tap(1)
        val intent = opened()
        assertEquals(InfoActivity::class.java.name, intent.component?.className)

        val activity = Robolectric.buildActivity(InfoActivity::class.java, intent).setup().get()
        // InfoActivity asks for location in onCreate, so setup() alone records the request.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.findViewById<Button>(R.id.battery)!!.performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened().action)
        // InfoActivity cleared isFirstUpdate and sent forceUpdate to every provider, which lets
        // widget 1 leave config and render.
        assertFalse(Device.prefs.getBoolean("isFirstUpdate", true))
        assertTrue(rendered())
    }

    @Test
    fun tapOnARenderedWidgetOpensMainActivity() {
        Device.place(AppWidget::class.java, 1)
        assertTrue(rendered())
        Device.tap(1)
        val intent = opened()
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(activity.getString(R.string.main_text), activity.findViewById<TextView>(R.id.text)!!.text.toString())
    }

    @Test
    fun alarmIsHandedToTheProviderThatOwnsItsWidgets() {
        // Widget 1 is only bound, with no broadcast to its provider; it gives AlarmReceiver a
        // provider whose ids must not match.
        shadowOf(Device.widgets).bindAppWidgetId(1, ComponentName(context, AppWidget::class.java))
        Device.place(AppWidgetWallpaper::class.java, 3)
        Device.runUntil(200)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.last()
        shadowOf(context).clearBroadcastIntents()
        // The alarm carries ids [3]; AppWidget owns [1] and AppWidget2 owns none, so only
        // AppWidgetWallpaper gets the update, as broadcasts[1] after the alarm's own
        // broadcasts[0].
        alarm.operation!!.send()
        Device.runUntil(100)
        assertEquals(AlarmReceiver::class.java.name, broadcasts[0].component?.className)
        assertEquals(ComponentName(context, AppWidgetWallpaper::class.java), broadcasts[1].component)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, broadcasts[1].action)
        assertArrayEquals(intArrayOf(3), broadcasts[1].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }

    @Test
    fun widgetUpdateWorkerUpdatesOnlineAndOfflineWaitsForANetwork() {
        shadowOf(Device.widgets).bindAppWidgetId(3, ComponentName(context, AppWidgetWallpaper::class.java))
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        val updates = { broadcasts.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE } }
        // Each call builds a fresh worker for type wallpaper and starts it directly, outside
        // WorkManager.
        val run = { TestListenableWorkerBuilder<WidgetUpdateWorker>(context).setInputData(workDataOf("type" to "wallpaper")).build().startWork() }

        run()
        assertTrue(Device.runUntil(2000) { updates().isNotEmpty() })
        assertEquals(ComponentName(context, AppWidgetWallpaper::class.java), updates()[0].component)
        assertArrayEquals(intArrayOf(3), updates()[0].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))

        shadowOf(context).clearBroadcastIntents()
        Device.setOnline(false)
        run()
        // Two offline runs leave one registered callback, because each NetworkAvailabilityListener
        // first unregisters the one held in the shared companion field.
        run()
        assertTrue(Device.runUntil(2000) { connectivity.networkCallbacks.size == 1 })
        assertTrue(updates().isEmpty())
        Device.setOnline(true)
        // Plays the network coming back by calling the callback by hand; it enqueues a
        // WidgetUpdateWorker and unregisters itself, hence the empty list below.
        connectivity.networkCallbacks.first().onAvailable(context.getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!)
        assertTrue(Device.runUntil(2000) { updates().isNotEmpty() })
        assertEquals(ComponentName(context, AppWidgetWallpaper::class.java), updates()[0].component)
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }

    @Test
    fun locationWorkerStoresAndBroadcastsTheLocationAndFailsWithoutPermission() {
        DevicePlayServices.location = Location("fused").apply { latitude = 48.25; longitude = 11.5 }
        // Each run clears the broadcast list first, so sent() sees only what was sent since that
        // run began.
        val run = { type: String ->
            shadowOf(context).clearBroadcastIntents()
            val result = TestListenableWorkerBuilder<LocationUpdateWorker>(context).setInputData(workDataOf("type" to type)).build().startWork()
            Device.runUntil { result.isDone }
            result.get()
        }
        // a copy: the app's own location work may send meanwhile
        val sent = { action: String -> broadcasts.toList().filter { it.action == action }.map { it.component!!.className } }

        // before any permission and any widget, no location work can succeed
        assertEquals(ListenableWorker.Result.failure(), run("wallpaper"))
        assertTrue(sent("locationUpdate").isEmpty())

        // placing the widget books the location work; its first run sends firstlocationUpdate and brings an update at once
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Device.place(AppWidget::class.java, 1)
        // Waits until both AppWidget and AppWidget2 got firstlocationUpdate, though only AppWidget
        // has a placed widget.
        assertTrue(Device.runUntil { sent("firstlocationUpdate").containsAll(listOf(AppWidget::class.java.name, AppWidget2::class.java.name)) })
        // 48.25 is exact as a float, so the extra compares equal; the stored longitude below is
        // 11.5f the same way.
        assertEquals(48.25f, broadcasts.toList().first { it.action == "firstlocationUpdate" }.getFloatExtra("latitude", 0f))
        assertEquals(11.5f, Device.prefs.getFloat("longitude", 0f))
        // The stored coordinates then reach a newly loaded page within one second of device time.
        assertTrue(Device.runUntil(1000) { DeviceWebView.views.any { "latitude=48.25&longitude=11.5&" in it.page } })

        // once the wallpaper schedule's first run is spent, runs send locationUpdate; any type but "widget" reaches the wallpaper widget
        run("wallpaper")
        assertEquals(ListenableWorker.Result.success(), run("wallpaper"))
        // As a set, repeats and order do not matter; AppWidget must be absent.
        assertEquals(setOf(AppWidgetWallpaper::class.java.name, AppWidget2::class.java.name), sent("locationUpdate").toSet())
    }

    @Test
    fun resizedWidgetRendersAgainAtItsNewSize() {
        Device.place(AppWidget::class.java, 1)
        assertTrue(rendered())
        Device.resize(AppWidget::class.java, 1, 200, 150)
        // The options-changed broadcast alone brings the new render, at 200x150 given a density of
        // 1.
        assertTrue(Device.runUntil { Device.showing(1) == "render 200x150" })
    }
}
