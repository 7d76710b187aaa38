/*
 * Answers, on each call and without keeping state, whether the active network claims internet
 * capability.
 */
package com.veldalix.katzenwetter

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class NetworkStatus {
    /** True when the active network reports internet capability. */
    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        // Null capabilities, as with no active network, make the safe call yield null and the
        // result false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
