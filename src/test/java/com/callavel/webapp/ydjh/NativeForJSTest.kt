/*
 * Checks the ifcaapp bridge that the page calls: the appcache key-value operations, the status bar
 * height, the badge, the push alias and cache clearing. The bridge answers by loading a
 * javascript: URL into the WebView on the main thread, so answer idles the main looper and then
 * reads the last loaded URL.
 */
package com.callavel.webapp.ydjh

import android.os.Looper
import cn.jpush.android.api.JPushInterface
import com.callavel.webapp.ydjh.WebViewActivityK.NativeForJS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeForJSTest {
    private lateinit var activity: WebViewActivityK
    private lateinit var bridge: NativeForJS

    @Before
    fun start() {
        goOffline()
        activity = launch()
        // The bridge is taken from the WebView under its JavaScript name, as the page reaches it.
        bridge = shadowOf(activity.webView).getJavascriptInterface("ifcaapp") as NativeForJS
    }

    /** What the page receives after the call. */
    private fun answer(call: () -> Unit): String {
        call()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.webView).lastLoadedUrl
    }

    @Test
    fun appcacheStoresAndAnswersThePage() {
        bridge.appcache("setItem", "user", "张\"三")
        bridge.appcache("setItem", "token", "t1")
        // The value goes back as a JSON string, so the quote inside it arrives escaped.
        assertEquals("javascript:appCacheSuccess(\"getItem\",\"user\",\"张\\\"三\")", answer { bridge.appcache("getItem", "user", "") })
        // An absent key answers with an empty string, from SPUtils's default.
        assertEquals("javascript:appCacheSuccess(\"getItem\",\"none\",\"\")", answer { bridge.appcache("getItem", "none", "") })
        assertEquals(setOf("user", "token"), keys())
        bridge.appcache("remove", "user", "")
        assertEquals(setOf("token"), keys())
        // clear ignores both the key and the value.
        bridge.appcache("clear", "", "")
        assertEquals(emptySet<String>(), keys())
    }

    private fun keys(): Set<String> {
        val url = answer { bridge.appcache("keys", "", "") }
        val prefix = "javascript:appCacheSuccess(\"keys\",\"\","
        assertTrue(url.startsWith(prefix))
        // What follows the prefix is the key list as a JSON array, then a closing parenthesis, for
        // example ["token"]).
        val array = org.json.JSONArray(url.removePrefix(prefix).removeSuffix(")"))
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    @Test
    fun statusBarHeightAnswersThePage() {
        // The page receives the platform's status_bar_height dimension in pixels.
        val id = app.resources.getIdentifier("status_bar_height", "dimen", "android")
        val px = app.resources.getDimensionPixelSize(id)
        assertEquals("javascript:getStatusBarHeightSuccess($px)", answer { bridge.getStatusBarHeight() })
    }

    @Test
    fun badgeAliasAndCacheCalls() {
        // The badge goes out as the BadgeUtils broadcast with the page's count.
        bridge.setbadge(7)
        val badge = shadowOf(app).broadcastIntents.last()
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.action)
        assertEquals(7, badge.getIntExtra("badge_count", -1))
        assertEquals(app.packageName, badge.getStringExtra("badge_count_package_name"))
        assertEquals(WebViewActivityK::class.java.name, badge.getStringExtra("badge_count_class_name"))
        bridge.setjpushalias("u100")
        // The JPush class used in tests keeps the alias, so it can be read back here.
        assertEquals("u100", JPushInterface.getAlias())
        bridge.cleanwebviewcache()
        // Clearing the cache is posted to the main thread, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
    }
}
