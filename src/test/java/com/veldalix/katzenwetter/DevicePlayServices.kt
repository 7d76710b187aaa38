package com.veldalix.katzenwetter

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for Google Play services, which no machine here has: the fused location client
 * answers lastLocation with the device's location set here.
 */
@Implements(LocationServices::class)
class DevicePlayServices {
    companion object {
        var location: Location? = null

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
                if (method.name == "getLastLocation") Tasks.forResult(location) else throw UnsupportedOperationException(method.name)
            } as FusedLocationProviderClient
    }
}
