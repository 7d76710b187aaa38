package com.veldalix.katzenwetter

import android.app.WallpaperManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWallpaperManager

/**
 * Stands in for the device's wallpaper service, whose current wallpaper Robolectric does not
 * hand back as a drawable: getDrawable answers the system wallpaper last set.
 */
@Implements(WallpaperManager::class)
class DeviceWallpaper : ShadowWallpaperManager() {
    @Implementation
    fun getDrawable(): Drawable? = getBitmap(WallpaperManager.FLAG_SYSTEM)?.let { BitmapDrawable(null, it) }
}
