/*
 * Maps an image URL to a local file path, trying cacheRecord first and otherwise downloading in
 * the background. resolvePath returns a path only when the cached entry still points at an
 * existing file. Otherwise it starts at most one download per URL and returns null. When a
 * download finishes, its path is stored in cacheRecord and handed to bitmapLoader.onUrlResolved,
 * which serves the targets registered through waitForUrl.
 */
package com.gardavio.android.armada.cache

import android.os.AsyncTask
import android.text.TextUtils
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal abstract class ImagePathResolver(private val cacheRecord: KeyValueCache,
                                          private val bitmapLoader: BitmapLoader) {

    private inner class PathResolveTask(private val url: String, private val type: MaterialImageType)
        : AsyncTask<Any?, Any?, String?>() {

        /**
         * Runs on a worker thread. A null or empty path is not cached, so the next resolvePath
         * call tries again.
         */
        override fun doInBackground(vararg params: Any?): String? {
            val filePath = download(url)
            if (filePath != null && !TextUtils.isEmpty(filePath)) {
                cacheRecord.put(url, filePath)
            }
            return filePath
        }

        override fun onPostExecute(filePath: String?) {
            filePath?.let {
                if (!TextUtils.isEmpty(it)) {
                    bitmapLoader.onUrlResolved(url, filePath, type)
                }
            }
            // Cleared whether or not the download produced a path, so a failed URL can be retried.
            pendingUrls.remove(url)
        }
    }

    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    private val pendingUrls = ArrayList<String>()

    /**
     * Subclasses return the downloaded file's path; null or empty counts as failure.
     */
    abstract fun download(url: String): String?

    fun resolvePath(url: String, imageType: MaterialImageType): String? {
        var filePath: String? = cacheRecord.get(url)
        val isValid: Boolean
        if (!TextUtils.isEmpty(filePath)) {
            isValid = isValidFile(filePath!!)

            // A cached path whose file no longer exists is dropped, and the URL is downloaded
            // again below.
            if (!isValid) {
                cacheRecord.remove(url)
            }
        } else {
            isValid = false
        }

        if (isValid) {
            return filePath
        } else if (!pendingUrls.contains(url)) {
            pendingUrls.add(url)
            PathResolveTask(url, imageType).executeOnExecutor(executor)
        }
        return null
    }

    internal fun isValidFile(filePath: String): Boolean {
        val file = File(filePath)
        return file.exists() && file.isFile
    }

}
