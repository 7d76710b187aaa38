package com.veldalix.katzenwetter

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import unnamed.WidgetUpdateWorker

/**
 * Waits for a network while offline: once one is available, WidgetUpdateWorker runs once with
 * the given type and listening stops. The callback is kept for the whole process, because every
 * worker run makes its own listener and must be able to stop an earlier one's.
 */
class NetworkAvailabilityListener(private val context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    fun startListening(type: String?) {
        stopListening()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val workRequest = OneTimeWorkRequestBuilder<WidgetUpdateWorker>()
                    .setInputData(workDataOf("type" to type))
                    .build()
                WorkManager.getInstance(context).enqueue(workRequest)
                stopListening()
            }
        }
        callback = networkCallback
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    fun stopListening() {
        callback?.let { connectivityManager.unregisterNetworkCallback(it) }
        callback = null
    }

    companion object {
        @Volatile
        private var callback: ConnectivityManager.NetworkCallback? = null
    }
}
