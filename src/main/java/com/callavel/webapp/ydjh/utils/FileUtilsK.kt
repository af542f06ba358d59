/*
 * Turns files into shareable URIs and back into paths, and names the external folder that offline
 * packages go into. getUri is what an installer or a page receives, getFilePathByUri recovers a
 * path from a picked URI, and getDownloadDirName is where downloads and unzipping happen.
 */
package com.callavel.webapp.ydjh.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import com.callavel.webapp.ydjh.base.BaseApplicationK
import java.io.File

object FileUtilsK {
    /** The app's FileProvider, as the manifest declares it. */
    const val AUTHORITY = "com.callavel.webapp.ydjh.provider"

    /**
     * A content URI of the app's FileProvider on Android 7 and later, a file URI before.
     */
    fun getUri(context: Context, file: File): Uri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(context, AUTHORITY, file)
            else Uri.fromFile(file)

    /**
     * The folder that offline packages are downloaded and unzipped into, ending in "/".
     */
    fun getDownloadDirName(): String = BaseApplicationK.context.getExternalFilesDir("download").path + "/"

    /**
     * The file path behind a file: URI, or a content: URI's MediaStore data column; null when
     * there is none.
     */
    fun getFilePathByUri(context: Context, uri: Uri): String? = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> try {
            // Only the DATA column is asked for, and the first row's value is taken. An empty
            // cursor gives null, and use closes the cursor either way.
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            // A provider that refuses the query or lacks the column gives null rather than
            // throwing.
            null
        }
        else -> null
    }
}
