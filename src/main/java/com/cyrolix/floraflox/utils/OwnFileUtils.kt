/*
 * Creates timestamp-named temporary files in an app-specific external directory and writes bitmaps
 * to files as JPEG. createTempFile depends on getAlbumDir to choose its directory. saveBitmap
 * accepts any file, such as one returned by createTempFile. Errors are printed and reported as a
 * null or false result instead of being thrown.
 */
package com.cyrolix.floraflox.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object OwnFileUtils {
    /**
     * Create temp file in app directory
     *
     * @return temp file
     */
    fun createTempFile(context: Context, suffix: String): File? {
        var tempFile: File? = null
        // The yyyyMMdd_HHmmss pattern gives a 15-character prefix, which meets createTempFile's
        // three-character minimum. createTempFile adds a random part, so two calls in the same
        // second still get different files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        try {
            // A null directory from getAlbumDir makes createTempFile fall back to the system
            // default temp directory.
            tempFile = File.createTempFile(timeStamp, suffix, getAlbumDir(context))
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return tempFile
    }

    /**
     * Get Directory where images will be saved
     */
    private fun getAlbumDir(context: Context): File? {
        var storageDir: File? = null
        // If external storage is not mounted, storageDir stays null.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            storageDir = File(context.getExternalFilesDir(null), context.packageName)
            // mkdirs also returns false when the directory already exists, so existence is checked
            // before failing.
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()) {
                    return null
                }
            }
        }
        return storageDir
    }

    fun saveBitmap(bitmap: Bitmap, file: File): Boolean {
        var saved = false
        try {
            val fileOutputStream = FileOutputStream(file)
            // use closes the stream even if compress throws. The result is compress's own success
            // flag.
            saved = fileOutputStream.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            // After this call the caller's bitmap is no longer usable. It is reached only when the
            // stream opened and compress did not throw.
            bitmap.recycle()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return saved
    }
}
