/*
 * Updates the app in three steps that callers run in order. checkUpdateApp asks a version server
 * whether a newer build exists, downloadApk fetches it as update.apk, and installApp hands that
 * file to the system installer after checking that its package and signing certificates match.
 * getVersionName supplies the version string for the check.
 */
package com.callavel.webapp.ydjh.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import com.callavel.webapp.ydjh.utils.FileUtilsK
import com.lzy.okgo.OkGo
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import com.lzy.okserver.download.DownloadTask
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 *
 * APP版本更新
 */
class AppDownloadManager {

    /**
     * These are called from the background thread started by checkUpdateApp, so implementations
     * that touch views must post to the main thread.
     */
    interface OnCheckUpdateAppListener {
        fun onNonUpdate()                              //当前已是最新版本
        fun onUpdate(downloadAppUrl: String)           //最新版本
    }

    fun checkUpdateApp(context: Context, currentVersion: String?, listener: OnCheckUpdateAppListener) {
        object : Thread() {
            override fun run() {
                try {
                    // The current version gets a v prefix, so 1.2.0 is sent as v1.2.0, together
                    // with the package name and the platform.
                    val urlStr = "http://app.vendor.example/b/pgyer/compareAppVersion?AppVersion=v$currentVersion&BundleID=${context.packageName}&Type=Android"
                    val request = Request.Builder()
                            .url(urlStr)
                            .build()
                    // execute blocks until the server answers or the 30 second limit passes, which
                    // is why the check runs on its own thread.
                    val response = OkHttpClient.Builder()
                            .connectTimeout(30, TimeUnit.SECONDS) // 设置连接超时时间
                            .readTimeout(30, TimeUnit.SECONDS)
                            .build()
                            .newCall(request)
                            .execute()
                    if (response.isSuccessful) {
                        response.body()!!.let {
                            val str = it.string()
                            val json = JSONObject(str)
                            // An update needs both a successful HTTP status and statusCode 200
                            // inside the JSON body; anything else reports no update.
                            if (json.getInt("statusCode") == 200) {
                                val dataJson = JSONObject(json.getString("data"))
                                if (dataJson.getBoolean("result")) {
                                    val url = dataJson.getString("Url")
                                    // Only a Url containing http counts as a download link, so an
                                    // empty value or other text reports no update, while a value
                                    // starting with https passes.
                                    if (!url.contains("http")){
                                        listener.onNonUpdate()
                                    }else{
                                        listener.onUpdate(url)
                                    }
                                } else {
                                    listener.onNonUpdate()
                                }
                            } else {
                                listener.onNonUpdate()
                            }
                        }
                    } else {
                        response.close()
                        listener.onNonUpdate()
                    }
                } catch (e: Exception) {
                    // An unreachable server or an answer that is not JSON counts as no update.
                    e.printStackTrace()
                    listener.onNonUpdate()
                }
            }
        }.start()
    }


    fun downloadApk(context: Context, downloadUrl: String, listener: DownloadListener) {
        // The task is keyed by the download URL and writes update.apk into the app folder of
        // external app storage, which is the path installApp reads.
        val task: DownloadTask = OkDownload.request(downloadUrl, OkGo.get(downloadUrl))
                .fileName("update.apk")
        task.folder(context.getExternalFilesDir("/app/").absolutePath)
                .save()
                .register(listener)
                .start()
    }

    fun getVersionName(context: Context): String? {
        var versionNumber: String? = null
        try {
            // Prefixing an empty string turns a missing versionName into the text null, so the
            // result is null only when the package lookup fails.
            versionNumber = "" + context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return versionNumber
    }


    fun installApp(context: Context) {

        val intent = Intent(Intent.ACTION_VIEW)
        val file = File(context.getExternalFilesDir(null).absolutePath+"/app/update.apk")
        // A missing file or a failed signer check returns silently, without telling the caller.
        if (!file.exists()) return
        if (!hasSameSigner(context, file)) return
        val dataUri = Uri.fromFile(file)
        if (dataUri != null) {
            // From Android 7.0, handing a file URI to another app throws, so the installer gets a
            // FileProvider content URI with a read grant; FileUtilsK.AUTHORITY must match a
            // provider declared for this folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addCategory(Intent.CATEGORY_DEFAULT)
                val contentUri = FileProvider.getUriForFile(context, FileUtilsK.AUTHORITY, file)
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
                context.startActivity(intent)
            } else {
                intent.setDataAndType(dataUri, "application/vnd.android.package-archive")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }
    }

    private fun hasSameSigner(context: Context, file: File): Boolean {
        val pm = context.packageManager
        val archive = pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != context.packageName) return false
        val installed = try {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        val archiveSigs = archive.signatures ?: return false
        val installedSigs = installed.signatures ?: return false
        // Signatures are compared as sets, so their order does not matter, and an archive with no
        // signatures is rejected.
        return archiveSigs.isNotEmpty() && archiveSigs.toSet() == installedSigs.toSet()
    }


    companion object {

        private var instance: AppDownloadManager? = null

        fun setInstance(instance: AppDownloadManager?) {
            this.instance = instance
        }

        /**
         * Creates the instance on the first call; setInstance can replace or clear it, and after
         * clearing, the next call creates a new one.
         */
        fun getInstance(): AppDownloadManager? {
            if (this.instance == null) {
                this.instance = AppDownloadManager()
            }
            return this.instance
        }
    }

}
