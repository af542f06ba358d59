/*
 * Tells whether the device has a connected active network, which the tests clear to go offline.
 */
package com.callavel.webapp.ydjh.utils

import android.content.Context
import android.net.ConnectivityManager

object NetWorkUtil {
    /**
     * True when the active network is connected.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network at all also gives false.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
