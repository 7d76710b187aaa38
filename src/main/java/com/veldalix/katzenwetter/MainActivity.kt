package com.veldalix.katzenwetter

import android.app.Activity
import android.os.Bundle

/** The launcher screen, also opened by a tap on a rendered widget: what the app is and how to add it. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
