/*
 * Checks how the main screen serves the page's file uploads and page events. A file request from
 * the page opens webUploadPopupWindow over a window dimmed to 0.7 alpha. Picking a file, taking a
 * photo or cancelling then hands the page's callback either a URI array or null, and brings the
 * window back to full brightness. A taken photo is read through its EXIF turn and saved upright as
 * a PNG. The remaining tests call the WebViewClient and WebChromeClient directly for tel: links,
 * SSL errors, and the progress bar with the start logo.
 */
package com.callavel.webapp.ydjh

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.net.http.SslError
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.callavel.webapp.ydjh.utils.FileUtilsK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadAndPageEventsTest {
    private lateinit var activity: WebViewActivityK
    /**
     * The page's callback writes here. Starting from a non-null empty array lets a null answer be
     * told apart from no answer.
     */
    private var received: Array<Uri>? = arrayOf()

    @Before
    fun start() {
        goOffline()
        activity = launch()
    }

    private val alpha get() = activity.window.attributes.alpha

    /** The page asks for a file of the given type; the popup opens over a dimmed window. */
    private fun chooseFile(vararg types: String) {
        received = arrayOf()
        // No page runs, so the request is built by hand, and only the accept types vary between
        // tests.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*types)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // Calls the chrome client as the WebView would, with a callback that records what the page
        // receives.
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, ValueCallback { received = it }, params)
        assertTrue(activity.webUploadPopupWindow!!.isShowing)
        assertEquals(0.7f, alpha)
    }

    /**
     * choice is a view id inside the popup, such as popup_select_photo.
     */
    private fun choose(choice: Int) = activity.webUploadPopupWindow!!.contentView.findViewById<View>(choice).performClick()

    @Test
    fun pickedFileGoesBackToThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chooseFile("image/jpeg")
        choose(R.id.popup_select_photo)
        // The picker is wrapped in a chooser, so the actual request is the chooser's EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // An image/jpeg accept type still asks for any image.
        assertEquals("image/*", pick.type)
        val picked = File(app.cacheDir, "picked.jpg").apply { writeText("jpg") }
        // The result comes back as a file URI, but the page is handed the app's FileProvider URI
        // for the same file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(FileUtilsK.getUri(app, picked), received!!.single())
        assertFalse(activity.webUploadPopupWindow!!.isShowing)
        assertEquals(1f, alpha)
    }

    @Test
    fun fileOfAnyTypeIsPickedWhenThePageNamesNone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Both no types and a single empty type mean any file.
        for (types in listOf(arrayOf(), arrayOf(""))) {
            chooseFile(*types)
            choose(R.id.popup_select_photo)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals("*/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            // Each round is cancelled, so the next chooseFile starts from a closed popup.
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        }
    }

    @Test
    fun photoIsTakenTurnedUprightAndGoesBackToThePage() {
        // The photo file goes to external storage, which must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        chooseFile("image/*")
        choose(R.id.popup_take_photo)
        // Without the camera permission, the first tap only requests it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        choose(R.id.popup_take_photo)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera is told to write to the activity's takePhotoUri.
        assertEquals(activity.takePhotoUri, camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        val photo = activity.takePhotoFile!!
        // A 40 by 20 JPEG is written where the camera would have saved its picture.
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF marks the picture as turned 90 degrees, so BitmapUtil reads 90 and the saved copy
        // comes out 20 wide and 40 tall.
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        Thread.sleep(1100) // the saved PNG is named by the second
        // The camera returns no data, so the app reads the file it named beforehand.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        val uri = received!!.single()
        // The page gets the new PNG rather than the original photo.
        assertNotEquals(activity.takePhotoUri, uri)
        // The PNG is saved in the photo's folder, so its name is enough to find it.
        val saved = File(photo.parentFile, uri.lastPathSegment!!)
        val bitmap = BitmapFactory.decodeFile(saved.path)
        // Taller than wide shows the turn was applied: 40 by 20 became 20 by 40.
        assertTrue(saved.name.endsWith(".png") && bitmap.height > bitmap.width)
    }

    @Test
    fun cancelledResultOrCancelChoiceGivesThePageNull() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chooseFile("image/*")
        choose(R.id.popup_select_photo)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled pick hands the page null.
        assertNull(received)
        chooseFile("image/*")
        choose(R.id.popup_cancle)
        assertNull(received)
        // The cancel choice also restores full brightness.
        assertEquals(1f, alpha)
    }

    @Test
    fun popupDimsAndRestoresTheWindow() {
        // offLigth and onLigth set the window's alpha to 0.7 and back to 1.
        activity.webUploadPopupWindow!!.offLigth(activity)
        assertEquals(0.7f, alpha)
        activity.webUploadPopupWindow!!.onLigth(activity)
        assertEquals(1f, alpha)
    }

    @Test
    fun telLinkCallsAskingForThePermissionFirst() {
        val client = shadowOf(activity.webView).webViewClient
        // The app handles a tel: link itself and returns true. Without the permission, it requests
        // CALL_PHONE instead of calling.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"))
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The permission request is also recorded as a started activity. Taking it off here leaves
        // only the call for the next check.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:10086"))
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:10086", call.dataString)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://portal.example/"))
        // A URL that begins with http is left to the WebView even when tel: appears later in it.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "http://portal.example/?next=tel:10086"))
        // Neither http URL started anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun sslErrorCancelsTheLoad() {
        var cancelled = false
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled = true
            }
        }
        // A null error is enough, because the client cancels whatever the error is.
        shadowOf(activity.webView).webViewClient.onReceivedSslError(activity.webView, handler, null as SslError?)
        assertTrue(cancelled)
    }

    @Test
    fun progressFollowsLoadingAndHidesWithTheLogoWhenThePageEnds() {
        val progress = activity.findViewById<android.widget.ProgressBar>(R.id.progressBar)
        // onPageStarted shows the bar, and onProgressChanged sets its value.
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, "http://portal.example/", null)
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 60)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(60, progress.progress)
        // The end of the page hides both the bar and the start logo.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "http://portal.example/")
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.imgStartLogo).visibility)
    }
}
