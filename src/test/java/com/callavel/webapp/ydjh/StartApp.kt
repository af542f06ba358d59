/*
 * Makes no assertions: it is a manual run whose printout shows the application class, the launched
 * activity, the loaded page, the texts of any open dialog and the last toast.
 */
package com.callavel.webapp.ydjh

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.PortalServer
import java.io.File

/**
 * Starts the app under Robolectric as Android does: the application and the launcher activity
 * come from the manifest. Requests go to the stand-in portal serving -Dportal.dir. After a few
 * seconds it prints what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // portal.dir falls back to the sample folder kept with the test sources.
        val portal = PortalServer.start(File(System.getProperty("portal.dir", "stubs/portal-sample"))).useAsProxy()
        val context = RuntimeEnvironment.getApplication()
        // The launch intent names the launcher activity, so the manifest decides which class
        // starts, not a class fixed here.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()
        val webView = activity.findViewById<WebView>(R.id.myWebview)
        // Five seconds in nanoseconds. nanoTime does not jump when the wall clock is changed.
        val end = System.nanoTime() + 5_000_000_000L
        while (System.nanoTime() < end) {
            // Unlike waitFor there is no condition, so posted work runs for the full five seconds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("application: " + context.javaClass.name)
        println("screen: " + activity.javaClass.name)
        println("WebView loaded: " + shadowOf(webView).lastLoadedUrl)
        // Only a dialog that is still showing is printed, with the notice's three texts read by
        // their ids.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("dialog: " + dialog.findViewById<TextView>(R.id.tv_privacy).text + " [" +
                    dialog.findViewById<TextView>(R.id.btn_agree).text + "] [" +
                    dialog.findViewById<TextView>(R.id.btn_unagree).text + "]")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        portal.stop()
    }
}
