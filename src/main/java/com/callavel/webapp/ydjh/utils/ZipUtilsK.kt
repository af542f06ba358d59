/*
 * Unpacks a zip file into a folder, keeping each entry's relative path, as the offline packages
 * are unpacked.
 */
package com.callavel.webapp.ydjh.utils

import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

object ZipUtilsK {
    /**
     * Unpacks every entry of the zip into destDir, folders included.
     */
    @Throws(IOException::class)
    fun unzipFile(zipPath: String, destDir: String): Boolean {
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                val out = File(destDir, entry.name)
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    // A file entry can come before its folder's entry, so each file creates its
                    // parent folders first.
                    out.parentFile.mkdirs()
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        // Any failure throws instead, so the result is never false.
        return true
    }
}
