/*
 * Checks what the main screen does when it starts without a network. It checks that push and OkGo
 * are set up, that the start logo sits over a JavaScript-enabled WebView with the ifcaapp bridge,
 * and that the storage-permission notice, its two answers and the privacy page work. It also
 * checks that pressing back twice exits. Each test launches WebViewActivityK afresh through Host's
 * launch, and the dialog and permission checks read Robolectric's record of the latest dialog and
 * the latest request.
 */
package com.callavel.webapp.ydjh

import android.Manifest
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun offline() {
        // When offline, the main screen loads its bundled page at once, as HomePageTest shows, so
        // no test here waits on a portal answer.
        goOffline()
    }

    @Test
    fun startsPushOkGoAndTheMainScreen() {
        val activity = launch()
        assertTrue(JPushInterface.isInited())
        // The OkGo class used in tests only stores these settings, so these asserts check what the
        // app asked for.
        assertEquals(CacheMode.NO_CACHE, OkGo.getInstance().cacheMode)
        assertEquals(3, OkGo.getInstance().retryCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.imgStartLogo).visibility)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        // assertSame shows that the page's ifcaapp name is bound to the NativeForJS object itself.
        assertSame(WebViewActivityK.NativeForJS, shadowOf(activity.webView).getJavascriptInterface("ifcaapp"))
    }

    @Test
    fun permissionNoticeAgreeAsksForStorage() {
        val activity = launch()
        // The notice shows because the test application holds no granted permissions, so storage
        // permission is missing.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tv_privacy).text.contains("《隐私政策》"))
        dialog.findViewById<View>(R.id.btn_agree).performClick()
        assertFalse(dialog.isShowing)
        // Agreeing requests write storage and nothing else.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun permissionNoticeDisagreeAndPrivacyLink() {
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tv_privacy).performClick()
        // Tapping the privacy text opens PrivacyActivity but leaves the dialog open. The disagree
        // button then closes it and makes no permission request.
        assertEquals(PrivacyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        dialog.findViewById<View>(R.id.btn_unagree).performClick()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun noNoticeWithStoragePermission() {
        // When the permission is already held, the app skips the notice entirely.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        launch()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun privacyScreenLoadsThePageAndCloses() {
        val activity = Robolectric.setupActivity(PrivacyActivity::class.java)
        // The privacy screen loads its fixed agreement page into web_privacy as soon as it is
        // created.
        assertEquals("https://www.vendor.example/agreement/privacy.html",
                shadowOf(activity.findViewById<WebView>(R.id.web_privacy)).lastLoadedUrl)
        activity.findViewById<View>(R.id.tvClose).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        val activity = launch()
        // Moving the clock an hour forward puts the first press well over two seconds after any
        // earlier time, so that press only shows the toast.
        ShadowSystemClock.advanceBy(Duration.ofHours(1))
        // A key-up event alone counts as a back press here.
        val back = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        activity.dispatchKeyEvent(back)
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // One second is within the two-second window, so the second press finishes the activity.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        activity.dispatchKeyEvent(back)
        assertTrue(activity.isFinishing)
    }
}
