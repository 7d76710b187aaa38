package com.veldalix.katzenwetter

import android.appwidget.AppWidgetManager
import android.content.res.Resources
import android.os.Bundle

/**
 * A widget's size in pixels from the options its launcher gives in dp: the width in portrait
 * (minWidth) and the height in portrait (maxHeight).
 */
class Sizes(options: Bundle) {
    private val density = Resources.getSystem().displayMetrics.density
    val minWidth = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density).toInt()
    val maxHeight = (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT) * density).toInt()
}
