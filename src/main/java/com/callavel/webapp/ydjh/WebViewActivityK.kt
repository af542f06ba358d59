/*
 * Hosts the app's single WebView screen. On start it asks for storage access, then loads either a
 * URL passed in the launching intent or a home URL fetched from a server menu, falling back to a
 * bundled offline page or a downloaded zip package, and checks for an app update. The clients set
 * in initWeb drive the progress bar and splash logo, turn tel: links into phone calls, and open a
 * bottom popup when a page asks for a file. The popup's choices lead to getFileForCamera or
 * getFileForManager, whose results come back through onActivityResult to the callback the page is
 * waiting on. NativeForJS is a singleton bridge that page scripts call as ifcaapp, and it answers
 * by running script on the shared webView.
 */
package com.callavel.webapp.ydjh

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.annotation.RequiresPermission
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import cn.jpush.android.api.JPushInterface

import com.callavel.webapp.ydjh.base.BaseApplicationK
import com.callavel.webapp.ydjh.base.BaseDialog
import com.callavel.webapp.ydjh.update.AppDownloadManager
import com.callavel.webapp.ydjh.utils.BadgeUtils
import com.callavel.webapp.ydjh.utils.BitmapUtil
import com.callavel.webapp.ydjh.utils.FileUtilsK
import com.callavel.webapp.ydjh.utils.NetWorkUtil
import com.callavel.webapp.ydjh.utils.SPUtils
import com.callavel.webapp.ydjh.utils.ZipUtilsK
import com.lzy.okgo.OkGo
import com.lzy.okgo.db.DownloadManager
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * State is split between the two upload callbacks, the pending photo file and URI, and the popup.
 * onActivityResult must clear whichever callback it answers before it dismisses the popup.
 */
class WebViewActivityK : AppCompatActivity() {
    /**
     * Single-URI callback from the older openFileChooser hook. It is answered once in
     * onActivityResult, or with null when the popup is dismissed.
     */
    var uploadMsgUri: ValueCallback<Uri>? = null
    /**
     * Multi-URI callback from onShowFileChooser on Lollipop and later. The page's file input waits
     * until it receives a value, so every path ends by calling onReceiveValue, with null when
     * nothing was chosen.
     */
    var uploadMsg: ValueCallback<Array<Uri>>? = null

    /**
     * First MIME type the page asked for; getFileForManager turns it into the picker's type
     * filter.
     */
    private var acceptType: String? = null
    private var tempFileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * Bottom popup offering the camera or the file picker. It is created in onCreate before
     * initWeb, so the chrome client can always show it.
     */
    var webUploadPopupWindow: WebUploadPopupWindowK? = null
    /**
     * Page loaded in the WebView, taken from the WEB_URL extra or from the server menu in
     * requestUrl.
     */
    internal var indexUrl: String = ""
    /**
     * Request codes that onActivityResult uses to tell a picker result from a camera result; the
     * two must differ.
     */
    val FILECHOOSER_RESULTCODE = 1
    val RequestTakePhoto: Int = 0x11

    /**
     * Order matters here. The popup and its listeners exist before initWeb installs the clients
     * that show it, and the ifcaapp bridge and NativeForJS.webView are set before any page loads,
     * so a page's first script can already call back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.TransparentActivity)
        setContentView(R.layout.activity_main)
        webUploadPopupWindow = WebUploadPopupWindowK(this)
        // Runs on every dismiss, including the one at the end of onActivityResult. Any callback
        // still set gets null so the page stops waiting, and the window dimmed to 0.7 when the
        // popup opened returns to full opacity.
        webUploadPopupWindow!!.setOnDismissListener {
            uploadMsgUri?.onReceiveValue(null)
            uploadMsg?.onReceiveValue(null)
            val params = window.attributes
            params.alpha = 1f
            window.attributes = params
        }
        // Camera choice; the permission checks happen inside getFileForCamera.
        webUploadPopupWindow!!.onTakePhotoListenter = object : WebUploadPopupWindowK.OnTakePhotoListenter {
            override fun toTake() {
                getFileForCamera()
            }
        }
        webUploadPopupWindow!!.onSelectedPhotoListenter = object : WebUploadPopupWindowK.OnSelectedPhotoListenter {
            override fun toSelect() {
                getFileForManager()
            }
        }

        // Storage access is asked for only on Android 6.0 and later, and only when not yet
        // granted. A dialog explaining it, with a privacy-policy link, comes first, and the system
        // prompt appears only after the user agrees.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (ContextCompat.checkSelfPermission(this@WebViewActivityK, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                val permissionDialog = Dialog(this@WebViewActivityK, R.style.ShowloadDialogStyle)
                this.permissionDialog = permissionDialog

                val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val permissionView = inflater.inflate(R.layout.dialog_permission, null)

                // 设置隐私政策
                val textView = permissionView.findViewById<TextView>(R.id.tv_privacy)
                // Html.fromHtml renders the font tag so the policy title shows in blue; tapping
                // anywhere on the text opens PrivacyActivity.
                textView.text = Html.fromHtml("继续使用代表您已经阅读并同意上述内容及<font color='#0971E0'>《隐私政策》</font>")
                textView.setOnClickListener {
                    val intentPrivacy = Intent(this@WebViewActivityK, PrivacyActivity::class.java)
                    this@WebViewActivityK.startActivity(intentPrivacy)
                }
                // 同意
                val btnAgree = permissionView.findViewById<Button>(R.id.btn_agree)
                btnAgree.setOnClickListener {
                    permissionDialog.dismiss()
                    // Every permission request in this class uses this same request code.
                    requestPermissions(permissions, 0x1101)
                }
                // 不同意
                val btnUnAgree = permissionView.findViewById<Button>(R.id.btn_unagree)
                btnUnAgree.setOnClickListener {
                    // Declining only closes the dialog; the page still loads, and file picking
                    // will ask again.
                    permissionDialog.dismiss()
                }
                permissionDialog.setContentView(permissionView)
                permissionDialog.show()
            }
        }

        // The splash logo stays over the WebView until onPageFinished hides it.
        val imgStartLogo = this.findViewById<ImageView>(R.id.imgStartLogo)
        imgStartLogo.visibility = View.VISIBLE

        initWeb()
        checkUpdate()
        // Page scripts reach the bridge as window.ifcaapp; only methods marked
        // @JavascriptInterface can be called.
        this.findViewById<WebView>(R.id.myWebview).addJavascriptInterface(NativeForJS, "ifcaapp")
        // NativeForJS is a singleton, so this points it at the newest activity's WebView.
        NativeForJS.webView = this.findViewById<WebView>(R.id.myWebview);
        // A WEB_URL extra skips the server lookup entirely; otherwise requestUrl picks the page.
        if (intent.getStringExtra(WEB_URL) != null) {
            indexUrl = intent.getStringExtra(WEB_URL)
            findViewById<WebView>(R.id.myWebview).loadUrl(indexUrl)
        } else {
            requestUrl()
        }
    }

    companion object {
        /**
         * Intent extra key carrying a URL to open directly.
         */
        val WEB_URL = "WebUrl"
    }

    /**
     * If camera access is missing, this asks for it and returns without opening the camera, so the
     * user has to choose again after granting. The photo goes to a PNG in the app's external Image
     * folder, named by the pattern yyyyMMddHHmmss.png. The File and content URI are kept in fields
     * because ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes to that URI and returns no data, so
     * onActivityResult needs them.
     */
    @RequiresPermission(value = android.Manifest.permission.CAMERA)
    fun getFileForCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this@WebViewActivityK, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            requestPermissions(permissions, 0x1101)
            return
        }
        // With no mounted external storage nothing happens, and the popup stays open.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            val path = this.getExternalFilesDir("Image").path
            var saveDir = File(path)
            if (!saveDir.exists()) {
                saveDir.mkdir()
            }
            val timestamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
            val imgName = timestamp + ".png"
            val file = File(saveDir, imgName)
            takePhotoFile = file
            val openCameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePhotoUri = FileUtilsK.getUri(this@WebViewActivityK, file)
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, takePhotoUri)
            startActivityForResult(openCameraIntent, RequestTakePhoto)
        }
    }

    fun getFileForManager() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this@WebViewActivityK, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Without storage access it asks for it and returns, leaving the popup open.
            requestPermissions(permissions, 0x1101)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            i.type = if (TextUtils.isEmpty(acceptType)) "*/*" else acceptType
            if (acceptType?.contains("image") == true) {
                i.type = "image/*"
            }
            this@WebViewActivityK.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
        } else {
            val i = Intent(Intent.ACTION_GET_CONTENT)
            i.addCategory(Intent.CATEGORY_OPENABLE)
            if (!TextUtils.isEmpty(acceptType)) {
                i.type = acceptType
            } else {
                i.type = "*/*"
            }
            this@WebViewActivityK.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
        }
    }

    /**
     * Returns null when the package lookup fails; checkUpdate passes that value on unchanged.
     */
    fun getVersionName(context: Context): String? {
        var vn: String? = null
            try {
                vn = "${context.packageManager.getPackageInfo(context.packageName, 0).versionName}"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return vn
    }

       /**
        * Skipped entirely when there is no connection. AppDownloadManager decides whether the
        * running version is out of date; when it reports a download URL, the APK is fetched and
        * installation starts as soon as the download finishes.
        */
       fun checkUpdate() {
        if(!NetWorkUtil.isInternetAvailable(this)) {
            return
        }
        val versionName = getVersionName(this)
        AppDownloadManager.getInstance()!!.checkUpdateApp(this, versionName, object : AppDownloadManager.OnCheckUpdateAppListener {
            override fun onUpdate(url: String) {
                AppDownloadManager.getInstance()!!.downloadApk(this@WebViewActivityK, url, object : DownloadListener(url) {
                    override fun onStart(progress: Progress?) {

                    }

                    override fun onProgress(progress: Progress?) {
                    }

                    override fun onError(progress: Progress?) {
                    }

                    override fun onFinish(t: File?, progress: Progress?) {
                        AppDownloadManager.getInstance()!!.installApp(this@WebViewActivityK)
                        // Drops the finished task from OkDownload so it is no longer held under
                        // that URL.
                        OkDownload.getInstance().removeTask(url)
                    }

                    override fun onRemove(progress: Progress?) {

                    }

                })
            }

            override fun onNonUpdate() {

            }
        })
    }


    /**
     * Picks the home page from a server menu on a background thread, since OkHttp's execute
     * blocks. A 200 statusCode with a non-empty onlineUrl in the first data item sets indexUrl; an
     * empty onlineUrl starts the offline package download instead. Any other statusCode shows
     * statusDesc in a toast. A failed response, a JSON error or any exception shows the offline
     * page.
     */
    fun requestUrl() {

        // Without a connection the request is never tried.
        if(!NetWorkUtil.isInternetAvailable(this)) {
            loadOfflinePage()
            return
        }
        object : Thread() {
            override fun run() {
                val request = Request.Builder().url("http://portal.example/b/app/gethomeMenu?SystemCode=S-YZS").build()
                val client = OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
                try {
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        try {
                            val resultJson = JSONObject(response.body()!!.string())
                            if (resultJson.getInt("statusCode") ==  200) {
                                // data is a string that itself holds a JSON array, so it is parsed
                                // a second time. An empty array makes getJSONObject(0) throw
                                // JSONException, which leads to the offline page.
                                val json = JSONArray(resultJson.getString("data"))
                                val item = json.getJSONObject(0)
                                if(!TextUtils.isEmpty(item.getString("onlineUrl"))) {
                                    indexUrl = item.getString("onlineUrl")
                                } else {
                                    downLoadOfflinePackage(item.getString("AppID"), true,item.getString("offlineUrl"))
                                }
                                // WebView calls must run on the main thread, so the load is posted
                                // back to it.
                                this@WebViewActivityK.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        findViewById<WebView>(R.id.myWebview).loadUrl(indexUrl)
                                    }
                                })
                            }
                            else {
                                this@WebViewActivityK.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        Toast.makeText(this@WebViewActivityK, resultJson.getString("statusDesc"), Toast.LENGTH_LONG).show()
                                    }
                                })
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            loadOfflinePage()
                        }
                    } else {
                        Log.e("result---:", response.body()!!.string())
                        loadOfflinePage()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    loadOfflinePage()
                }
            }
        }.start()
    }

    /** The bundled page that tells the user the network is unavailable; shown when the home menu can't be had. */
    private fun loadOfflinePage() = runOnUiThread {
        // Wrapped in runOnUiThread because requestUrl calls this from its worker thread.
        findViewById<WebView>(R.id.myWebview).loadUrl("file:///android_asset/offline_live/index.html")
    }

    /**
     * Downloads the zip for appid into FileUtilsK's download folder as appid plus .zip, unzips it
     * in place and, when isUpdate is set, loads the page found at the download folder plus
     * offlineUrl. Both paths are built by plain string joining, so getDownloadDirName must end
     * with a separator: for appid A1 the zip is that folder followed by A1.zip.
     */
    fun downLoadOfflinePackage(appid: String?, isUpdate: Boolean, offlineUrl: String?) {
        val url= "http://portal.example/b/app/downloadPackage?AppId="+appid+"&PackageVersion="
        val downloadPath = FileUtilsK.getDownloadDirName()
        var file = File(downloadPath + appid + ".zip")
        // save() records the task in OkDownload's database and register attaches the listener;
        // nothing downloads until start() at the end.
        val task = OkDownload.request(url, OkGo.get<File>(url))
                .fileName(file.name)
                .folder(file.parent)
                .save()
                .register(object : DownloadListener(url) {

                    override fun onStart(progress: Progress?) {
                    }


                    override fun onProgress(progress: Progress?) {
                    }

                    // On error the partial zip, the queued task and its saved record are all
                    // removed, so a later call for the same app starts from scratch instead of
                    // resuming.
                    override fun onError(progress: Progress?) {
                        file.delete()
                        OkDownload.getInstance().removeTask(url)
                        DownloadManager.getInstance().delete(url);
                    }


                    override fun onFinish(t: File?, progress: Progress?) {
                        // An IOException from unzipFile is caught and leaves isSuccess false, in
                        // which case the zip is kept and nothing is loaded.
                        if(t!!.name.contains(".zip")) {
                            var isSuccess = false
                            try {
                                isSuccess = ZipUtilsK.unzipFile(t.path, t.parent)
                            } catch (ex: IOException)
                            {
                                ex.printStackTrace()
                            }

                            if(isSuccess) {
                                file.delete()
                                // Only the page load depends on isUpdate; the package is unpacked
                                // either way.
                                if(isUpdate && findViewById<WebView>(R.id.myWebview) != null) {
                                    val path = FileUtilsK.getDownloadDirName() + offlineUrl
                                    findViewById<WebView>(R.id.myWebview).loadUrl("file:///" + path)
                                }
                            }
                        }
                        // The task and its record are removed whether or not unzipping worked.
                        OkDownload.getInstance().removeTask(url)
                        DownloadManager.getInstance().delete(url);
                    }

                    override fun onRemove(progress: Progress?) {

                    }


                })

        task!!.start()

    }

    /**
     * Installs the page client, the chrome client and the WebView settings; onCreate calls it
     * once, before the first loadUrl.
     */
    fun initWeb() {
        findViewById<WebView>(R.id.myWebview).webViewClient = object : WebViewClient() {

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {

                // Cancelling refuses any page whose certificate fails, and the load stops there.
                handler.cancel()
            }

            // Returning true keeps the WebView from loading the URL itself. Only tel: links are
            // taken over; everything else returns false and loads normally. Because the URL starts
            // with tel:, indexOf gives 0 and the whole URL becomes the call URI. ACTION_CALL dials
            // at once rather than opening the dialer, and if CALL_PHONE is missing the link is
            // dropped after the permission is requested.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url!!.startsWith("tel:")) {
                    var tel_index = url.indexOf("tel:")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val permissions = arrayOf(Manifest.permission.CALL_PHONE)
                        if (ContextCompat.checkSelfPermission(this@WebViewActivityK, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(permissions, 0x1101)
                            return true
                        } else {
                            val intent = Intent(Intent.ACTION_CALL)
                            val data = Uri.parse(url.substring(tel_index))
                            intent.data = data
                            this@WebViewActivityK.startActivity(intent)
                            return true
                        }
                    } else {
                        val intent = Intent(Intent.ACTION_CALL)
                        val data = Uri.parse(url.substring(tel_index))
                        intent.data = data
                        this@WebViewActivityK.startActivity(intent)
                        return true
                    }
                }
                return false
            }

            // The progress bar shows from page start; onProgressChanged fills it and
            // onPageFinished hides it.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.GONE
                val imgStartLogo = findViewById<ImageView>(R.id.imgStartLogo)
                // The splash logo is hidden after the first finished page, whichever page that is,
                // including the offline page.
                imgStartLogo.visibility = View.GONE
                super.onPageFinished(view, url)
            }


            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        findViewById<WebView>(R.id.myWebview).webChromeClient = object : WebChromeClient() {

            // newProgress runs from 0 to 100, matching the bar's default maximum.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.setProgress(newProgress)
                super.onProgressChanged(view, newProgress)
            }

            // Older WebView hook for file inputs. A previous unanswered callback is answered with
            // null first, since the page is waiting on it. If the popup is already showing, this
            // call only dismisses it; otherwise the window is dimmed to 0.7 alpha and the popup
            // opens at the bottom.
            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String?) {
                if (uploadMsgUri != null) {
                    uploadMsgUri?.onReceiveValue(null)
                }
                uploadMsgUri = uploadMsg
                this@WebViewActivityK.acceptType = acceptType
                if (webUploadPopupWindow != null && webUploadPopupWindow!!.isShowing) {
                    webUploadPopupWindow!!.dismiss()
                } else {
                    val params = this@WebViewActivityK.window.attributes
                    params.alpha = 0.7f
                    this@WebViewActivityK.window.attributes = params

                    webUploadPopupWindow!!.showAtLocation(this@WebViewActivityK.findViewById<WebView>(R.id.myWebview), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
                }
            }

            // Hook for Lollipop and later; returning true tells the WebView that this activity
            // will answer filePathCallback. Only the first accept type is kept, and an empty list
            // leaves the previous acceptType in place. The popup toggles the same way as in
            // openFileChooser.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(uploadMsg != null) this@WebViewActivityK.uploadMsg = null
                    // Callback used to send a selected file back to the WebView.
                    this@WebViewActivityK.uploadMsg = filePathCallback
                    if (fileChooserParams.acceptTypes != null && fileChooserParams.acceptTypes.size > 0) {
                        this@WebViewActivityK.acceptType = fileChooserParams.acceptTypes[0];
                    }
                    tempFileChooserParams = fileChooserParams
                    if (webUploadPopupWindow != null && webUploadPopupWindow!!.isShowing) {
                        webUploadPopupWindow!!.dismiss()
                    } else {
                        val params = this@WebViewActivityK.window.attributes
                        params.alpha = 0.7f
                        this@WebViewActivityK.window.attributes = params

                        webUploadPopupWindow!!.showAtLocation(webView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
                    }
                }
                return true
            }
        }

        //对WebView的一些常规属性进行设置
        val settings = findViewById<WebView>(R.id.myWebview).settings
        settings.javaScriptCanOpenWindowsAutomatically = true //支持通过JS打开新窗口
        settings.useWideViewPort = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        settings.setDisplayZoomControls(false) //设置显示缩放按钮
        // JavaScript is needed for the page to reach the ifcaapp bridge.
        settings.javaScriptEnabled = true //支持js
        // File access lets the WebView open the bundled offline page and unpacked packages through
        // file URLs.
        settings.allowFileAccess = true //设置可以访问文件
        settings.builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.domStorageEnabled = true //设置内置存储
        settings.setAppCacheEnabled(true)
        // LOAD_NO_CACHE loads every resource from the network, never from the cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.loadWithOverviewMode = true
        settings.allowFileAccess = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
    }

    /**
     * Time of the last back press that showed the exit hint; 0 means there has been none yet.
     */
    var exitTime: Long = 0
    /**
     * Releasing the back key exits only if it comes within 2000 ms of the previous hint. At 10000
     * ms with exitTime 0 the gap exceeds 2000, so the hint shows and exitTime becomes 10000; a
     * press at 11500 gives 1500 and finishes, while one at 12500 shows the hint again. Back never
     * navigates the WebView's history, and key-down events are passed on unchanged.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(this@WebViewActivityK, "再按一次退出应用", Toast.LENGTH_SHORT).show()
                exitTime = System.currentTimeMillis()
            } else {
                finish()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Set by getFileForCamera and read in onActivityResult: the URI is what the camera wrote to,
     * and the File is its path.
     */
    var takePhotoFile: File? = null
    var takePhotoUri: Uri? = null

    /**
     * Answers the pending upload callback. A cancelled result, or one from another request, gives
     * both callbacks null. On success the URI comes from the camera fields or the picker's data; a
     * missing URI, or a path FileUtilsK cannot resolve, answers null. Photos are first downscaled
     * by handleFile, and picked files are passed as a URI to their resolved path. The popup is
     * dismissed last, and its listener answers any callback still set, so each branch clears the
     * one it answered first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val isTakePhoto: Boolean = requestCode == RequestTakePhoto
        if ((requestCode == FILECHOOSER_RESULTCODE || isTakePhoto) && resultCode == Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (uploadMsg == null) {
                    return
                }
                var filePathUri = if (isTakePhoto) { takePhotoUri } else { intent?.data }
                if (filePathUri == null) {
                    uploadMsg!!.onReceiveValue(null)
                    uploadMsg = null
                    return
                }
                var path = if (isTakePhoto) {takePhotoFile!!.path} else{FileUtilsK.getFilePathByUri(this@WebViewActivityK, filePathUri)}
                if (TextUtils.isEmpty(path)) {
                    uploadMsg!!.onReceiveValue(null)
                    uploadMsg = null
                    return
                }
                val returnUri = if (isTakePhoto) {FileUtilsK.getUri(this@WebViewActivityK, handleFile(File(path), this@WebViewActivityK))} else{FileUtilsK.getUri(this@WebViewActivityK, File(path))}
                uploadMsg!!.onReceiveValue(arrayOf(returnUri))
                uploadMsg = null
            } else {
                if (uploadMsgUri == null) {
                    return
                }
                var filePathUri = if (isTakePhoto) { takePhotoUri } else { intent?.data }
                if (filePathUri == null) {
                    uploadMsgUri!!.onReceiveValue(null)
                    uploadMsgUri = null
                    return
                }
                // On older releases the camera result is also resolved through getFilePathByUri
                // rather than takePhotoFile.
                var path = FileUtilsK.getFilePathByUri(this@WebViewActivityK, filePathUri);
                if (TextUtils.isEmpty(path)) {
                    uploadMsgUri!!.onReceiveValue(null)
                    uploadMsgUri = null
                    return
                }
                val returnUri = if (isTakePhoto) {FileUtilsK.getUri(this@WebViewActivityK, handleFile(File(path), this@WebViewActivityK))} else{FileUtilsK.getUri(this@WebViewActivityK, File(path))}
                uploadMsgUri!!.onReceiveValue(returnUri)
                uploadMsgUri = null
            }
        } else {
            uploadMsgUri?.onReceiveValue(null)
            uploadMsgUri = null
            uploadMsg?.onReceiveValue(null)
            uploadMsg = null
        }
        webUploadPopupWindow!!.dismiss()
    }

    /**
     * Downscales a photo and writes it as a new timestamped PNG beside the original, which is left
     * in place; the new file is returned. The first decode reads only the size. Each side is
     * divided by 90 dp in pixels, and the larger quotient becomes inSampleSize. A 4000x3000 photo
     * at density 3 gives 4000/270 = 14 and 3000/270 = 11, so 14; the decoder rounds that down to a
     * power of two, 8, yielding 500x375.
     */
    fun handleFile(file: File, context: Context): File {
        //解析outBounds但不现实数值
        val dm = context.getResources().getDisplayMetrics()
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts)
        //压缩图片
        //计算缩放比
        val sampleSizeWidth = (opts.outWidth / (dm.density * 90)).toInt()
        val sampleSizeHeight = (opts.outHeight / (dm.density * 90)).toInt()

        //取最大的进行压缩
        var max = sampleSizeWidth
        if (sampleSizeWidth < sampleSizeHeight) {
            max = sampleSizeHeight
        }

        // A quotient of 0 or 1, as for a picture smaller than 180 dp, decodes at full size.
        opts.inSampleSize = max

        //重新读取图片
        opts.inJustDecodeBounds = false
        val bm: Bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts)

        //压缩好比例大小后再进行质量压缩
        val timestamp = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
        val imgName = timestamp + ".png"
        val f = File(file.getParentFile(), imgName)

        // A non-zero degree from BitmapUtil rotates the bitmap by its absolute value, so the saved
        // copy carries that rotation.
        var degree = BitmapUtil.getBitmapDegree(file.path)
        var nbm: Bitmap = bm
        if (degree != 0) {
            nbm = BitmapUtil.rotateBitmapByDegree(bm, Math.abs(degree))
        }

        try {
            // use closes the stream even if compress throws; a FileNotFoundException is only
            // logged.
            FileOutputStream(f).use { fos ->
                if (nbm.compress(Bitmap.CompressFormat.PNG, 50, fos)) {
                    println("保存图片成功")
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return f
    }

    /**
     * Dismissing a dialog that is still open before the activity goes avoids leaking its window.
     */
    override fun onDestroy() {
        // 关闭权限申请弹窗
        if(permissionDialog?.isShowing == true) {
            permissionDialog!!.dismiss()
        }
        super.onDestroy()
    }

    /**
     * Set only when the storage dialog is shown in onCreate; onDestroy closes it.
     */
    var permissionDialog: Dialog? = null
    var baseDialog: BaseDialog? = null

    /**
     * Bridge methods run on a WebView background thread, not the main thread, so every reply is
     * posted to webView before loadUrl runs script there. webView must be set by onCreate before
     * any call, and this object outlives any one activity.
     */
    object NativeForJS {

        var webView: WebView? = null
        @JavascriptInterface
        fun setjpushalias(alias: String) {
            // Ties push messages to the alias the page sends, using the application context so
            // that no activity is held.
            JPushInterface.setAlias(BaseApplicationK.context, 1, alias)
            Log.e("setsetjpushalias:", alias)
        }

        @JavascriptInterface
        @Throws(Throwable::class)
        fun setbadge(number: Int) {
            // Passes the count straight to BadgeUtils with the application context.
            BadgeUtils().setBadgeCount(number, BaseApplicationK.context)
            Log.e("setbadge;",number.toString())
        }

        @JavascriptInterface
        fun appcache(action: String, key: String, value: String) {
            Log.e("action:", action)
            Log.e("value:",value)
            when (action) {
                "setItem" -> {
                    SPUtils.putApply(BaseApplicationK.context,key,value);
                }

                "getItem" -> {
                    var str = SPUtils.getString(BaseApplicationK.context,key)

                    Log.e("回调：",str)
                    webView!!.post(Runnable {
                        // key and value are quoted as JS string literals
                        webView!!.loadUrl("javascript:appCacheSuccess(\"getItem\","+JSONObject.quote(key)+","+JSONObject.quote(str.toString())+")")
                    })
                }

                "clear" -> {
                    SPUtils.clear(BaseApplicationK.context)
                }

                "keys" -> {
                    var allKeys = SPUtils.getAllKeys(BaseApplicationK.context)

                    val jsonArray = JSONArray()

                    for (key in allKeys) {
                        jsonArray.put( key)
                    }

                    var result = jsonArray.toString()


                    Log.e("---:", result)
                    webView!!.post(Runnable {
                        webView!!.loadUrl("javascript:appCacheSuccess(\"keys\",\"\","+result+")")
                    })
                }

                "remove" -> {
                    SPUtils.remove(BaseApplicationK.context,key)
                }
            }
        }

        /**
         * Reports the status bar height in pixels, read from the system dimen status_bar_height,
         * or 0 when that resource is not found. A height of 72 px makes the page run
         * getStatusBarHeightSuccess(72).
         */
        @JavascriptInterface
        fun getStatusBarHeight() {
            var statusBarHeight = 0
            var resourceId = BaseApplicationK.context
                    .resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = BaseApplicationK.context.resources.getDimensionPixelSize(resourceId)
            }

            webView!!.post(Runnable {
                webView!!.loadUrl("javascript:getStatusBarHeightSuccess("+statusBarHeight+")")
            })
        }

        /**
         * clearCache(true) drops the WebView's cached files on disk as well as in memory; it is
         * posted so it runs on the WebView's thread.
         */
        @JavascriptInterface
        fun cleanwebviewcache() {
            webView!!.post(Runnable {
                webView!!.clearCache(true)
            })
        }
    }
}
