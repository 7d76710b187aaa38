package com.veldalix.katzenwetter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button

/**
 * Opened from the config image: explains why the widget needs location and unrestricted
 * background work, asks for both, and lets the widgets leave the config image for a render.
 */
class InfoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)

        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (locationPermissions.any { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }) {
            requestPermissions(locationPermissions, 1)
        }
        findViewById<Button>(R.id.battery)!!.setOnClickListener {
            AppWidget().requestIgnoreBatteryOptimization(this)
        }

        // askPermissions lets updates through from now on
        getSharedPreferences("widget_prefs", MODE_PRIVATE).edit().putBoolean("isFirstUpdate", false).apply()
        for (provider in widgetProviders) {
            sendBroadcast(Intent(this, provider).setAction("forceUpdate"))
        }
    }
}
