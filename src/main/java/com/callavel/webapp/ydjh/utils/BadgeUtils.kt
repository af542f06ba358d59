/*
 * Sends a badge-count broadcast that names this package and the main WebView activity, so
 * launchers that listen for the action can badge that icon.
 */
package com.callavel.webapp.ydjh.utils

import android.content.Context
import android.content.Intent
import com.callavel.webapp.ydjh.WebViewActivityK

class BadgeUtils {
    /**
     * Asks the launcher to show count on the app's icon.
     */
    fun setBadgeCount(count: Int, context: Context) {
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", context.packageName)
        // The class named here must be the launcher activity, as NativeForJSTest checks along with
        // the other two extras.
        intent.putExtra("badge_count_class_name", WebViewActivityK::class.java.name)
        context.sendBroadcast(intent)
    }
}
