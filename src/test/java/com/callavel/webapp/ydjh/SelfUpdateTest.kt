/*
 * Checks the self-update flow. AppDownloadManager asks the portal for a newer version, downloads
 * it to app/update.apk under external files and opens the installer, but only for an archive with
 * this app's package name and signature. Before each test the installed app is given a signature,
 * and archive tells the package manager what the downloaded file parses as, because the file's
 * body is plain text. holdVersion puts a version on the portal under apps/.
 */
package com.callavel.webapp.ydjh

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import com.callavel.webapp.ydjh.update.AppDownloadManager
import com.callavel.webapp.ydjh.utils.FileUtilsK
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.PortalServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SelfUpdateTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var portal: PortalServer
    /**
     * This one signature is given to the installed app and, in the matching cases, to the archive.
     */
    private val signer = Signature("0a0b0c")
    private val apk get() = File(app.getExternalFilesDir(null), "app/update.apk")

    @Before
    fun startPortal() {
        portal = PortalServer.start(folder.root).useAsProxy()
        // The installed package's signatures are set so that the signature comparison has
        // something to match.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(signer)
    }

    @After
    fun stopPortal() {
        portal.stop()
    }

    private fun archive(packageName: String, signature: Signature) = shadowOf(app.packageManager).setPackageArchiveInfo(
            apk.absolutePath, PackageInfo().also { it.packageName = packageName; it.signatures = arrayOf(signature) })

    private fun holdVersion(version: String) =
            folder.newFolder("apps").resolve("${app.packageName}-$version.apk").writeText("apk $version")

    @Test
    fun newerVersionIsDownloadedAndOffersTheInstaller() {
        // This version is newer than the running one, so starting the app downloads it.
        holdVersion("1.0.1")
        archive(app.packageName, signer)
        val activity = launch()
        // The installer starts only after the download ends, so the test waits for it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // On Android 7 and later, the installer gets the FileProvider content URI rather than a
        // file URI.
        assertEquals(FileUtilsK.getUri(app, apk), install.data)
        assertEquals("apk 1.0.1", apk.readText())
        // A toast also appears during the update, but its text is not checked.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun archiveOfAnotherSignerOrPackageIsNotOffered() {
        // The app starts offline so that no update check runs, and installApp is then called
        // directly.
        goOffline()
        val activity = launch()
        apk.parentFile.mkdirs()
        apk.writeText("apk")
        archive(app.packageName, Signature("0d0e0f"))
        // The right package name with another signature opens nothing.
        AppDownloadManager.getInstance()!!.installApp(activity)
        archive("com.other.app", signer)
        // The right signature on another package opens nothing either.
        AppDownloadManager.getInstance()!!.installApp(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    private fun checkUpdate(): String {
        var answer = ""
        // Asks as version 1.0.0. The listener gets either no-update or the download URL.
        AppDownloadManager.getInstance()!!.checkUpdateApp(app, "1.0.0", object : AppDownloadManager.OnCheckUpdateAppListener {
            override fun onNonUpdate() {
                answer = "none"
            }

            override fun onUpdate(downloadAppUrl: String) {
                answer = downloadAppUrl
            }
        })
        // Both callbacks leave a non-empty answer, so the wait ends on either.
        waitFor { answer.isNotEmpty() }
        return answer
    }

    @Test
    fun unknownAppOrUnreachableServerIsNoUpdate() {
        // Without an apps folder, the portal knows no version of this app.
        assertEquals("none", checkUpdate())
        portal.stop()
        assertEquals("none", checkUpdate())
    }

    @Test
    fun upToDateIsNoUpdate() {
        holdVersion("1.0.0")
        // The same version as the one asked about is not an update.
        assertEquals("none", checkUpdate())
    }
}
