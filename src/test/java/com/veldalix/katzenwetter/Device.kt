package com.veldalix.katzenwetter

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.widget.ImageView
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The device's part, for StartApp and the tests: clock, network, settings, launcher, time. */
object Device {
    val context: Application get() = RuntimeEnvironment.getApplication()
    val widgets: AppWidgetManager get() = AppWidgetManager.getInstance(context)
    val prefs get() = context.getSharedPreferences("widget_prefs", Context.MODE_PRIVATE)

    /** A real date on the clock, a network, background use allowed or not, pages that load. */
    fun boot(online: Boolean = true, backgroundAllowed: Boolean = true) {
        SystemClock.setCurrentTimeMillis(1_797_000_000_000L)
        setOnline(online)
        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, backgroundAllowed)
        DeviceWebView.doneLoading = true
        DeviceWebView.views.clear()
        deliverAsDevice()
    }

    /**
     * A device hands a broadcast for a widget provider to a new instance of the provider that it
     * names, and to no other. Robolectric keeps one instance for every broadcast and also hands
     * an explicit broadcast to each receiver whose filter matches: this puts the device's way in.
     */
    private fun deliverAsDevice() {
        val actions = listOf(AppWidgetManager.ACTION_APPWIDGET_UPDATE, AppWidgetManager.ACTION_APPWIDGET_ENABLED,
            AppWidgetManager.ACTION_APPWIDGET_DISABLED, AppWidgetManager.ACTION_APPWIDGET_DELETED,
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, "forceUpdate", "locationUpdate", "firstlocationUpdate")
        for (wrapper in shadowOf(context).registeredReceivers.filter { it.broadcastReceiver is BaseWidget }) {
            val provider = wrapper.broadcastReceiver.javaClass
            context.unregisterReceiver(wrapper.broadcastReceiver)
            val filter = IntentFilter().apply { actions.forEach(::addAction) }
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.component?.className == provider.name) {
                        provider.getDeclaredConstructor().newInstance().onReceive(context, intent)
                    }
                }
            }, filter, Context.RECEIVER_NOT_EXPORTED)
        }
    }

    fun setOnline(online: Boolean) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, capabilities)
    }

    /** Places a widget as a launcher does: binds it, sets its size, enables a new provider, asks for an update. */
    fun place(provider: Class<*>, id: Int, widthDp: Int = 110, heightDp: Int = 110) {
        val component = ComponentName(context, provider)
        val first = widgets.getAppWidgetIds(component).isEmpty()
        shadowOf(widgets).bindAppWidgetId(id, component)
        widgets.updateAppWidgetOptions(id, size(widthDp, heightDp))
        if (first) context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
    }

    /** A resize by the user: the launcher's new options, handed to the provider. */
    fun resize(provider: Class<*>, id: Int, widthDp: Int, heightDp: Int) {
        widgets.updateAppWidgetOptions(id, size(widthDp, heightDp))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(context, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(widthDp, heightDp)))
    }

    /** The user removes the provider's last widget. */
    fun removeLast(provider: Class<*>, id: Int) {
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, provider))
    }

    fun tap(id: Int) {
        shadowOf(widgets).getViewFor(id).findViewById<ImageView>(R.id.draw)!!.performClick()
    }

    fun size(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
    }

    /** Lets device time pass in steps, with room for the app's threads, until done() or maxMs. */
    fun runUntil(maxMs: Long = 60_000, stepMs: Long = 100, done: () -> Boolean = { false }): Boolean {
        var passed = 0L
        while (!done() && passed < maxMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(5)
            passed += stepMs
        }
        return done()
    }

    fun shown(id: Int): Bitmap? =
        (shadowOf(widgets).getViewFor(id)?.findViewById<ImageView>(R.id.draw)?.drawable as BitmapDrawable?)?.bitmap

    /** What a widget shows: a placeholder, told by its colour in the middle, or a render. */
    fun showing(id: Int): String {
        val bitmap = shown(id) ?: return "nothing"
        return when (bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)) {
            Color.rgb(25, 118, 210) -> "config"
            Color.rgb(120, 120, 120) -> "loading"
            Color.rgb(211, 47, 47) -> "noconnection"
            Color.rgb(245, 166, 35) -> "loadwidget"
            else -> "render ${bitmap.width}x${bitmap.height}"
        }
    }
}
