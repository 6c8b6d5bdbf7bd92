package com.daltedex.imageloader.transform

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/** Centre-crops the image to the target size and rounds its corners by [radius] pixels. */
class ImageTransformOptions(context: Context, private val radius: Int) : BitmapTransformation() {

    // Rounded corners as top-left, top-right, bottom-left, bottom-right; all four unless set.
    private var corners = booleanArrayOf(true, true, true, true)

    /** Rounds only the named corners (for a cover that sits flush against another view). */
    fun setCorners(topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean) {
        corners = booleanArrayOf(topLeft, topRight, bottomLeft, bottomRight)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        if (corners.all { it }) return TransformationUtils.roundedCorners(pool, cropped, radius)
        fun r(on: Boolean) = if (on) radius.toFloat() else 0f
        return TransformationUtils.roundedCorners(pool, cropped, r(corners[0]), r(corners[1]), r(corners[3]), r(corners[2]))
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array())
        messageDigest.update(ByteArray(4) { if (corners[it]) 1 else 0 })
    }

    override fun equals(other: Any?): Boolean = other is ImageTransformOptions && other.radius == radius && other.corners.contentEquals(corners)

    override fun hashCode(): Int = ID.hashCode() * 31 + radius

    private companion object {
        const val ID = "com.daltedex.imageloader.transform.ImageTransformOptions"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
