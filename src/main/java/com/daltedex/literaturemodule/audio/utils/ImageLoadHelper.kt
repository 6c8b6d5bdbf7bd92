/*
 * Loads images into ImageViews through ImageLoader's builder, applying blur, circle crop or
 * rounded corners. The URL-based methods return early on a null or blank URL. The two snapshot
 * methods draw a parent View into an RGB_565 bitmap, crop it, recycle the full snapshot and pass
 * the crop to the loader with a blur. RoundedImageTarget receives the decoded bitmap and wraps it
 * in a rounded drawable instead of setting it directly.
 */
package com.daltedex.literaturemodule.audio.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import app.util.dimen.DimenUtils
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.literaturemodule.utils.transform.BlurTransformation

object ImageLoadHelper {

    /**
     * The blur runs before CenterCrop, and the result goes to RoundedImageTarget, which treats
     * corner as a dp radius; both of its view arguments are the same target.
     */
    fun loadRoundedBlur(target: ImageView, url: String?, corner: Int) {
        if (url.isNullOrBlank()) return
        ImageLoader.with(target.context)
            .asBitmap()
            .load(url)
            .transform(BlurTransformation(25, 5), CenterCrop())
            .into(RoundedImageTarget(target, target, url, corner))
    }

    fun loadCircle(target: ImageView, url: String?) {
        if (url.isNullOrBlank()) return
        ImageLoader.with(target.context)
            .asBitmap()
            .load(url)
            .circleCrop()
            .into(target)
    }

    fun loadBlur(target: ImageView, url: String?) {
        if (url.isNullOrBlank()) return
        ImageLoader.with(target.context)
            .load(url)
            .transform(BlurTransformation(50, 4))
            .into(target)
    }

    /**
     * Blurs the leftmost 300dp of whatever parent currently draws. It does nothing if target
     * already shows a drawable, parent is not laid out, or parent is narrower than 300dp. For
     * example, if dpToPx(300) gives 900, a 1080px-wide parent yields a 900 by parent.height crop.
     */
    fun loadBlurredParent(parent: View, target: ImageView) {
        if (target.drawable != null) return
        if (parent.width <= 0 || parent.height <= 0) return
        if (DimenUtils.dpToPx(300) > parent.width) return

        val bitmap = Bitmap.createBitmap(parent.width, parent.height, Bitmap.Config.RGB_565)
        parent.draw(Canvas(bitmap))
        val cropped = Bitmap.createBitmap(bitmap, 0, 0, DimenUtils.dpToPx(300), parent.height)
        bitmap.recycle()
        ImageLoader.with(target.context)
            .load(cropped)
            .transform(BlurTransformation(50, 4))
            .into(target)
    }

    /**
     * The region must lie fully inside parent. For example, with parent 1080 wide, x = 100 and
     * width = 1000 gives 1100 > 1080, so the call returns without loading.
     */
    fun loadBlurredRegion(parent: View, target: ImageView, x: Int, y: Int, width: Int, height: Int) {
        if (target.drawable != null) return
        if (parent.width <= 0 || parent.height <= 0 || x < 0 || y < 0) return
        if (x + width > parent.width) return
        if (y + height > parent.height) return

        val bitmap = Bitmap.createBitmap(parent.width, parent.height, Bitmap.Config.RGB_565)
        parent.draw(Canvas(bitmap))
        val cropped = Bitmap.createBitmap(bitmap, x, y, width, height)
        bitmap.recycle()
        ImageLoader.with(target.context)
            .load(cropped)
            .transform(BlurTransformation(50, 4))
            .into(target)
    }

    // Shows the loaded bitmap with rounded corners of the given radius in dp.
    private class RoundedImageTarget(
        private val view: ImageView,
        target: ImageView,
        url: String?,
        private val radius: Int
    ) : BitmapImageViewTarget(target) {

        /**
         * Replaces the default bitmap handling so the image is shown as a RoundedBitmapDrawable
         * with radius converted from dp to px.
         */
        override fun setResource(resource: Bitmap?) {
            val context = view.context
            val drawable = RoundedBitmapDrawableFactory.create(context.resources, resource)
            drawable.cornerRadius = DimenUtils.dpToPx(radius).toFloat()
            view.setImageDrawable(drawable)
        }
    }
}
