/*
 * Reads how far a photo's EXIF data says it is turned, and rotates a bitmap by such an angle, so
 * that a picture can be turned upright before it is handed on.
 */
package com.callavel.webapp.ydjh.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.IOException

object BitmapUtil {
    /**
     * The angle, 0, 90, 180 or 270, that the image's EXIF orientation says it is turned by.
     */
    fun getBitmapDegree(path: String): Int = try {
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (e: IOException) {
        // An unreadable file counts as unturned, so callers rotate by 0.
        0
    }

    fun rotateBitmapByDegree(bitmap: Bitmap, degree: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        // This returns a new bitmap: with 90, a 40x20 image comes out 20x40, and the filter flag
        // smooths the turned pixels.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
