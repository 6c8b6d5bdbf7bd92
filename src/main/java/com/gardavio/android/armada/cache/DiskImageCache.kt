package com.gardavio.android.armada.cache

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.gardavio.android.armada.utility.DeviceUtils
import com.gardavio.android.armada.utility.TimeUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

internal class DiskImageCache(private val context: Context, cacheRecord: KeyValueCache, bitmapLoader: BitmapLoader) : ImagePathResolver(cacheRecord, bitmapLoader) {

    /**
     * Recomputed on every read. A plain file named .ad_image_cache is deleted so the folder can be
     * created in its place, and the result of mkdir is not checked.
     */
    private val cacheDirectory: File?
        get() {
            var cacheDir: File? = null

            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                cacheDir = context.externalCacheDir

            }

            if (cacheDir == null) {
                cacheDir = context.cacheDir
            }

            val dir = File(cacheDir, ".ad_image_cache")

            if (dir.exists()) {
                if (dir.isFile) {
                    dir.delete()
                }
                dir.mkdir()
            } else {
                dir.mkdir()
            }

            return dir
        }

    override fun download(url: String): String? {
        var `is`: InputStream? = null
        if (url.startsWith("file://")) {
            val dest = url.substring(7, url.length)
            return if (File(dest).exists()) {
                dest
            } else {
                null
            }
        } else {
            var conn: HttpURLConnection? = null
            var fos: FileOutputStream? = null
            var result = false
            val localeFile: File
            try {
                val myFileUrl = URL(url)
                conn = myFileUrl.openConnection() as HttpURLConnection
                conn!!.connectTimeout = 30000
                conn!!.requestMethod = "GET"

                // The file name is the current time in milliseconds, then an underscore and
                // DeviceUtils.md5Hex of the URL path bytes. The time prefix gives each download
                // its own file, and a URL with an empty path gets the time alone.
                val path = myFileUrl.path
                var name: String? = ""
                if (!TextUtils.isEmpty(path)) {
                    name = DeviceUtils.instance.md5Hex(path.toByteArray())
                }
                if (!TextUtils.isEmpty(name)) {
                    name = TimeUtils.getTimeMillis().toString() + "_" + name
                } else {
                    name = TimeUtils.getTimeMillis().toString()
                }

                // Any failure while opening the connection or naming the file returns null before
                // any file is written.
                localeFile = File(cacheDirectory, name)
            } catch (e: Exception) {
                e.printStackTrace()
                if (conn != null) {
                    conn!!.disconnect()
                }
                return null
            }

            try {
                if (localeFile.exists()) {
                    localeFile.delete()
                }
                val code = conn!!.responseCode
                // Only a 200 response is saved; any other code leaves result false.
                if (code == HttpURLConnection.HTTP_OK) {
                    `is` = conn!!.inputStream
                    val buf = ByteArray(1024)
                    var size = 0
                    fos = FileOutputStream(localeFile)


                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                    size = `is`!!.read(buf, 0, 1024)
                    while (size > 0) {
                        fos.write(buf, 0, size)
                        size = `is`!!.read(buf, 0, 1024)
                    }

                    conn!!.disconnect()
                    `is`!!.close()
                    fos.close()
                    result = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // These closes cover the paths where an exception skipped the closes above; closing an
            // already closed stream has no effect.
            if (`is` != null) {
                try {
                    `is`!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            // A failed or non-200 download deletes any partial file, so no truncated image path is
            // returned.
            if (!result) {
                localeFile.delete()
            }
            conn!!.disconnect()

            return if (result) localeFile.absolutePath else null

        }
    }

}
