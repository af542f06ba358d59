/*
 * Shared helpers for the Robolectric tests. They give the application, clear the active network,
 * launch WebViewActivityK through its created, started and resumed states, find its WebView, and
 * poll until a condition holds.
 */
package com.callavel.webapp.ydjh

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The tests' host: starts the main screen as the manifest does and waits for its background work. */
val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * A null active network makes NetWorkUtil report no connection.
 */
fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

fun launch(intent: Intent = Intent(app, WebViewActivityK::class.java)): WebViewActivityK =
        Robolectric.buildActivity(WebViewActivityK::class.java, intent).setup().get()

val WebViewActivityK.webView: WebView get() = findViewById(R.id.myWebview)

/** Runs the main thread's work until the condition holds, for up to ten seconds. */
fun waitFor(condition: () -> Boolean) {
    // 400 rounds of 25 ms make the ten seconds. Background threads run during each sleep and post
    // their results to the main looper, which the next idle runs.
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    fail("timed out")
}
