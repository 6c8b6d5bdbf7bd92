/*
 * Shows a blurred copy of each loaded bitmap in an ImageView. showBitmap moves to the main thread,
 * startBlur starts a BlurTask on the shared single-thread executor, and the task hands its result
 * back to showBlurredBitmap. The cancelled flag is set only by release; once it is set, late
 * results are recycled and the target is cancelled with ImageCacheManager instead of shown.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.gardavio.android.armada.core.NativeMaterial
import com.gardavio.android.armada.utility.DeviceUtils

/**
 * Image target that shows a blurred copy of the loaded bitmap.
 */
class AdImageTarget(ad: NativeMaterial, imageView: ImageView, url: String, imageType: MaterialImageType) :
        ImageTarget(ad, imageView, url, imageType) {

    /**
     * Once true, startBlur does nothing and showBlurredBitmap discards whatever arrives.
     */
    private var cancelled = false

    /**
     * The blurred bitmap currently on screen, kept so release can recycle it.
     */
    private var bitmap: Bitmap? = null

    /**
     * Non-null once a blur has started, which tells release that a result may still arrive.
     */
    private var blurTask: BlurTask? = null

    private fun startBlur(bitmap: Bitmap) {
        val view = this.imageViewRef.get()
        if (cancelled || view == null) {
            return
        }

        blurTask = BlurTask(this)
        blurTask?.executeOnExecutor(DeviceUtils.instance.singleThreadExecutor, bitmap)

    }

    override fun showBitmap(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post { startBlur(bitmap) }
    }

    fun showBlurredBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            val view = this.imageViewRef.get()
            if (!this.cancelled && view != null) {
                this.bitmap = bitmap
                view.setImageBitmap(bitmap)
            } else {
                bitmap.recycle()
                ImageCacheManager.getInstance().cancel(this)
            }
        } else if (this.cancelled) {
            ImageCacheManager.getInstance().cancel(this)
        }
    }

    override fun release(): Boolean {
        val view = this.imageViewRef.get()
        if (view != null) {
            view.setImageBitmap(null)
            view.removeOnAttachStateChangeListener(this)
        }

        this.cancelled = true
        if (this.bitmap != null) {
            if (!this.bitmap!!.isRecycled) {
                this.bitmap!!.recycle()
            }
            ImageCacheManager.getInstance().cancel(this)
        } else if (this.blurTask == null) {
            ImageCacheManager.getInstance().cancel(this)
        }

        this.bitmap = null

        return true
    }
}
