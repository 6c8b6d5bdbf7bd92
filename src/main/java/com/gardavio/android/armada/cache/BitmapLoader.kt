/*
 * Decodes bitmaps and hands each result to every target waiting on the same file. A target either
 * asks for a known path through load, or registers against a URL with waitForUrl and is moved to
 * that file's wait set once onUrlResolved supplies the path. Decoded bitmaps are cached by path,
 * and pendingFiles keeps at most one decode per path in flight. removeView detaches a target and
 * drops and recycles the cached bitmap of any path left with no waiters.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal abstract class BitmapLoader(private val context: Context) {

    /**
     * Up to five decodes run at once; further tasks queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(5)
    /**
     * Holds paths with a decode in flight; load and onUrlResolved check it so a path is decoded
     * once even with many waiters.
     */
    private val pendingFiles = ArrayList<String>()
    private val urlWaiters = ConcurrentHashMap<String, CopyOnWriteArraySet<ImageTarget>>()
    private val fileWaiters = ConcurrentHashMap<String, CopyOnWriteArraySet<ImageTarget>>()
    private val bitmapCache = ConcurrentHashMap<String, Bitmap>()

    private inner class BitmapLoadTask(private val filePath: String,
                                       private val imageType: MaterialImageType)
        : AsyncTask<Any?, Any?, Bitmap>() {

        override fun doInBackground(vararg params: Any?): Bitmap? {
            return decodeBitmap(filePath, imageType.getMaxWidth(context),
                    imageType.getMaxHeight(context))
        }

        // Runs on the main thread. A null bitmap is neither cached nor shown, but the path still
        // leaves pendingFiles, so a later load can retry the decode.
        override fun onPostExecute(bitmap: Bitmap?) {
            bitmap?.let {
                bitmapCache[filePath] = it
                fileWaiters[filePath]?.forEach { iv: ImageTarget ->
                    iv.showBitmap(it)
                }
            }
            pendingFiles.remove(filePath)
        }
    }

    abstract fun decodeBitmap(filepath: String, maxWidth: Int, maxHeight: Int): Bitmap?

    fun load(filePath: String, imageView: ImageTarget, type: MaterialImageType) {
        // The target is registered even on a cache hit, so the path keeps a waiter and its cached
        // bitmap is not recycled until removeView drops this target.
        val waitList = fileWaiters[filePath] ?: CopyOnWriteArraySet()
        waitList.add(imageView)
        fileWaiters[filePath] = waitList

        bitmapCache[filePath]?.let {
            imageView.showBitmap(it)
        } ?: run {
            if (!pendingFiles.contains(filePath)) {
                pendingFiles.add(filePath)
                BitmapLoadTask(filePath, type).executeOnExecutor(executor)
            }
        }
    }

    /**
     * Parks the target until onUrlResolved gets this URL's file path; adding the same target twice
     * keeps one entry, because the set ignores duplicates.
     */
    fun waitForUrl(url: String, imageView: ImageTarget) {
        if (urlWaiters.containsKey(url)) {
            urlWaiters[url]?.add(imageView)
        } else {
            val waitList = CopyOnWriteArraySet<ImageTarget>()
            waitList.add(imageView)
            urlWaiters[url] = waitList
        }
    }

    /**
     * Moves the url's waiters onto the file path, alongside any waiters already there, and starts
     * a decode unless one is already in flight. If nobody waits for the url, nothing changes.
     */
    fun onUrlResolved(url: String, filePath: String, type: MaterialImageType) {
        urlWaiters.remove(url)?.let {
            val waitList = fileWaiters[filePath] ?: CopyOnWriteArraySet()
            waitList.addAll(it)
            fileWaiters[filePath] = waitList
            if (!pendingFiles.contains(filePath)) {
                pendingFiles.add(filePath)
                BitmapLoadTask(filePath, type).executeOnExecutor(executor)
            }
        }
    }

    /**
     * Takes the target out of every file and URL wait set; a target still showing a bitmap whose
     * path is emptied here must not draw it again, because that bitmap is recycled.
     */
    fun removeView(imageView: ImageTarget) {
        val keysToErase = ArrayList<String>()
        for ((key, value) in fileWaiters) {
            value?.let {
                if (value.contains(imageView)) {
                    value.remove(imageView)
                }
                if (value.isEmpty()) keysToErase.add(key)
            }
        }
        keysToErase.forEach {
            fileWaiters.remove(it)
            bitmapCache.remove(it)?.recycle()
        }
        // The list is reused for the URL pass; URL wait sets hold no bitmaps, so emptied URLs are
        // only removed.
        keysToErase.clear()
        for ((key, value) in urlWaiters) {
            value?.let {
                if (value.contains(imageView)) {
                    value.remove(imageView)
                }
                if (value.isEmpty()) keysToErase.add(key)
            }
        }
        keysToErase.forEach {
            urlWaiters.remove(it)
        }
    }
}
