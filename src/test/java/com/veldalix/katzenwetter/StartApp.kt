package com.veldalix.katzenwetter

import android.app.WallpaperManager
import android.content.SharedPreferences
import androidx.work.WorkManager
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Starts the app on its host: Robolectric plays the device and does the device's part (clock,
 * network, background use allowed, process start, a launcher placing one widget of each
 * provider, the WebView engine, passing time), then prints what the app did.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.veldalix.katzenwetter", "unnamed"], shadows = [DeviceWebView::class])
class StartApp {
    @Test
    fun start() {
        Device.boot()
        val renders = mutableListOf<Long>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
            if (key == "lastUpdateWall") renders.add(prefs.getLong(key, 0))
        }
        Device.prefs.registerOnSharedPreferenceChangeListener(listener)
        // A process start creates the manifest's providers; WorkManager starts there
        Device.context.contentResolver.acquireContentProviderClient("com.veldalix.katzenwetter.androidx-startup")
        Device.place(AppWidget::class.java, 1)
        Device.place(AppWidget2::class.java, 2, widthDp = 250)
        Device.place(AppWidgetWallpaper::class.java, 3)
        Device.runUntil(60_000) { (1..3).all { Device.showing(it).startsWith("render") } }

        println("== What the app did")
        for ((id, name) in listOf(1 to "AppWidget", 2 to "AppWidget2", 3 to "AppWidgetWallpaper")) {
            println("widget $id ($name) shows: ${Device.showing(id)}")
        }
        println("files: ${Device.context.fileList().sorted()}")
        println("lastUpdateWall as written: ${renders.map { if (it == 0L) "0" else Instant.ofEpochMilli(it).toString() }}")
        for (key in listOf("lastUpdateWall", "existingWall", "latitude", "longitude")) {
            println("$key = ${Device.prefs.all[key]}")
        }
        println("pages loaded with coordinates: ${DeviceWebView.views.map { it.page }.map { Regex("latitude=[^&]*&longitude=[^&]*").find(it)?.value }.toSet()}")
        val workManager = WorkManager.getInstance(Device.context)
        for (name in listOf("wallpaperUpdateWork", "locationUpdateWorkWallpaper", "locationUpdateWorkWidget")) {
            println("work $name: ${workManager.getWorkInfosForUniqueWork(name).get().map { it.state }}")
        }
        val wallpaper = shadowOf(WallpaperManager.getInstance(Device.context)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        println("wallpaper set: ${wallpaper != null}${wallpaper?.let { " (${it.width}x${it.height})" } ?: ""}")
    }
}
