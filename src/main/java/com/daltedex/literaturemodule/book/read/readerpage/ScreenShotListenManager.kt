package com.daltedex.literaturemodule.book.read.readerpage

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store for new images while the reader listens; an image whose path or name
 * says "screenshot" is reported to the listener as a screenshot taken.
 */
class ScreenShotListenManager private constructor(private val context: Context) {

    interface OnScreenShotListener {
        fun onShot(path: String?)
    }

    private var listener: OnScreenShotListener? = null
    private var observer: ContentObserver? = null
    private var startTime = 0L
    private var lastPath: String? = null

    fun setListener(listener: OnScreenShotListener?) {
        this.listener = listener
    }

    fun startListen() {
        if (observer != null) return
        startTime = System.currentTimeMillis()
        val obs = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                handleChange(uri ?: MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            }
        }
        observer = obs
        try {
            context.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obs)
        } catch (e: SecurityException) {
            observer = null
        }
    }

    fun stopListen() {
        observer?.let { context.contentResolver.unregisterContentObserver(it) }
        observer = null
        lastPath = null
    }

    private fun handleChange(uri: Uri) {
        val path = try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED),
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")?.use { cursor ->
                if (!cursor.moveToFirst()) return
                // DATE_ADDED is in seconds: images older than the start of listening are not new shots
                if (cursor.getLong(1) * 1000L < startTime - 1000L) return
                cursor.getString(0)
            }
        } catch (e: Exception) {
            null
        } ?: return
        if (isScreenShot(path) && path != lastPath) {
            lastPath = path
            listener?.onShot(path)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(context: Context): ScreenShotListenManager = ScreenShotListenManager(context.applicationContext)

        /** Whether an image [path] (or file name) is a screenshot's. */
        @JvmStatic
        fun isScreenShot(path: String?): Boolean {
            val lower = path?.lowercase() ?: return false
            return lower.contains("screenshot") || lower.contains("screen_shot") || lower.contains("screen-shot")
                    || lower.contains("screencapture") || lower.contains("screen_capture")
        }
    }
}
