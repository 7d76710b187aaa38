package com.veldalix.katzenwetter

/** The weather widget that also renders the page at screen size and sets it as the wallpaper. */
class AppWidgetWallpaper : AppWidget() {
    override fun wallHTML(lat: Number, lon: Number): String = weatherPage(lat, lon)
}
