/*
 * Process-wide entry point for ad image loading. load resolves a URL to a cached file path and
 * hands it to the FileBitmapLoader, or registers the target to wait for that URL when no path is
 * found. cancel detaches a target from the loader. Both run as tasks on one shared single-thread
 * executor, so loads and cancels are handled one at a time in the order they were submitted.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.Executors

/**
 * Provide LRU cache image for ad image loading
 */
internal class ImageCacheManager private constructor(context: Context) {

    private val bitmapLoader: BitmapLoader = FileBitmapLoader(context)
    private val fileCache: ImagePathResolver = DiskImageCache(context, CacheRecordStore(context), bitmapLoader)

    /**
     * Load image and show on assignment view
     *
     * @param url       image url
     * @param imageView image target
     */
    fun load(url: String, imageView: ImageTarget) {
        // Path resolution goes through the record store and the downloader, so it runs on the
        // executor rather than on the calling thread.
        RunnableTask(Runnable { loadInBackground(url, imageView) }).executeOnExecutor(executor)
    }

    private fun loadInBackground(url: String, imageView: ImageTarget) {
        val path = fileCache.resolvePath(url, imageView.imageType)
        if (!TextUtils.isEmpty(path)) {
            // isEmpty is also true for null, so the path is non-null here.
            bitmapLoader.load(path!!, imageView, imageView.imageType)
        } else {
            // image isn't download yet
            bitmapLoader.waitForUrl(url, imageView)
        }
    }

    /**
     * Remove the image target from the bitmap loader
     *
     * @param imageView image target
     */
    fun cancel(imageView: ImageTarget) {
        RunnableTask(Runnable { cancelInBackground(imageView) }).executeOnExecutor(executor)
    }

    private fun cancelInBackground(imageView: ImageTarget) {
        bitmapLoader.removeView(imageView)
    }

    /**
     * Wraps a Runnable as an AsyncTask so it can be started with executeOnExecutor on the shared
     * executor.
     */
    private inner class RunnableTask(private val runnable: Runnable) : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg objects: Any): Any? {
            runnable.run()
            return null
        }
    }

    companion object {
        private var instance: ImageCacheManager? = null
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Created on first use; ArmadaManager.appContext must be set before then, or the !!
         * throws.
         */
        fun getInstance(): ImageCacheManager {
            if (instance == null) {
                instance = ImageCacheManager(ArmadaManager.appContext!!)
            }
            return instance!!
        }
    }
}
