/*
 * Checks how the main screen chooses its first page. A WEB_URL extra comes first. Otherwise it
 * loads the first menu item's onlineUrl from the portal, or the bundled offline_live page when
 * offline or when the menu is empty, malformed or unreachable. An empty onlineUrl leads to a
 * downloaded and unzipped offline package. PortalServer serves the temporary folder, so tests
 * write menu/ and packages/ files and then wait on the main looper for the page to load.
 */
package com.callavel.webapp.ydjh

import android.content.Intent
import com.callavel.webapp.ydjh.utils.FileUtilsK
import com.lzy.okgo.db.DownloadManager
import com.lzy.okserver.OkDownload
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class HomePageTest {
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var portal: PortalServer

    @Before
    fun startPortal() {
        // The portal is started before each test and stopped after it, so every test serves a
        // fresh temporary folder.
        portal = PortalServer.start(folder.root).useAsProxy()
    }

    @After
    fun stopPortal() {
        portal.stop()
    }

    /**
     * item is the JSON between the brackets, so menu("") serves an empty array. newFolder fails if
     * the folder already exists, so a test calls this once and rewrites the file directly
     * afterwards.
     */
    private fun menu(item: String) = folder.newFolder("menu").resolve("S-YZS.json").writeText("[$item]")

    @Test
    fun webUrlExtraLoadsThatPage() {
        goOffline()
        // The extra wins even offline, with no wait for the menu.
        val activity = launch(Intent(app, WebViewActivityK::class.java).putExtra(WebViewActivityK.WEB_URL, "http://portal.example/page"))
        assertEquals("http://portal.example/page", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun onlineLoadsTheFirstMenuItemsOnlineUrl() {
        // Only the first item's onlineUrl is loaded, and the second item is ignored.
        menu("""{"AppID":"a","onlineUrl":"http://portal.example/home","offlineUrl":""},{"AppID":"b","onlineUrl":"http://portal.example/b","offlineUrl":""}""")
        val activity = launch()
        waitFor { shadowOf(activity.webView).lastLoadedUrl == "http://portal.example/home" }
    }

    @Test
    fun otherStatusCodeToastsItsDescription() {
        launch()
        // With no menu file, the portal answers with another status code, and the app shows that
        // answer's description as a toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "未找到系统 S-YZS 的菜单" }
    }

    @Test
    fun emptyOrMalformedMenuOrUnreachablePortalLoadsTheBundledPage() {
        menu("")
        // An empty array falls back to the bundled page.
        waitFor { shadowOf(launch().webView).lastLoadedUrl == "file:///android_asset/offline_live/index.html" }
        // A lone brace is malformed JSON and gives the same fallback.
        folder.root.resolve("menu/S-YZS.json").writeText("{")
        waitFor { shadowOf(launch().webView).lastLoadedUrl == "file:///android_asset/offline_live/index.html" }
        // With the portal stopped, the request fails and the bundled page loads again.
        portal.stop()
        waitFor { shadowOf(launch().webView).lastLoadedUrl == "file:///android_asset/offline_live/index.html" }
    }

    @Test
    fun offlineLoadsTheBundledPage() {
        goOffline()
        // Offline, the page is chosen during launch, so no wait is needed.
        assertEquals("file:///android_asset/offline_live/index.html", shadowOf(launch().webView).lastLoadedUrl)
    }

    @Test
    fun emptyOnlineUrlDownloadsUnzipsAndLoadsTheOfflinePackage() {
        // An empty onlineUrl makes the app download the package for this AppID and load its
        // offlineUrl from the download folder.
        menu("""{"AppID":"pkg","onlineUrl":"","offlineUrl":"pkg/index.html"}""")
        // These files must reach the download folder through the downloaded zip.
        folder.newFolder("packages", "pkg", "css").resolve("site.css").writeText("body{}")
        folder.root.resolve("packages/pkg/index.html").writeText("<h1>pkg</h1>")
        val activity = launch()
        val dir = FileUtilsK.getDownloadDirName()
        waitFor { shadowOf(activity.webView).lastLoadedUrl == "file:///" + dir + "pkg/index.html" }
        assertEquals("<h1>pkg</h1>", File(dir, "pkg/index.html").readText())
        assertEquals("body{}", File(dir, "pkg/css/site.css").readText())
        // The zip is deleted once it has been unzipped.
        assertFalse(File(dir, "pkg.zip").exists())
    }

    @Test
    fun failedPackageDownloadDeletesTheFileAndForgetsTheTask() {
        goOffline()
        val activity = launch()
        val zip = File(FileUtilsK.getDownloadDirName(), "missing.zip")
        zip.writeText("stale")
        // This is the package address for AppId missing with an empty version, which the task is
        // keyed by. Offline, its download fails.
        val url = "http://portal.example/b/app/downloadPackage?AppId=missing&PackageVersion="
        // Called directly, because an offline start never begins a download.
        activity.downLoadOfflinePackage("missing", true, "missing/index.html")
        // The task is written to the download database as soon as it starts.
        assertTrue(DownloadManager.getInstance().get(url) != null)
        // On failure, the task is dropped from OkDownload.
        waitFor { OkDownload.getInstance().getTask(url) == null }
        // The stale file written beforehand is deleted along with the failed download.
        assertFalse(zip.exists())
        assertNull(DownloadManager.getInstance().get(url))
        // The screen keeps the bundled page it started with.
        assertEquals("file:///android_asset/offline_live/index.html", shadowOf(activity.webView).lastLoadedUrl)
    }
}
