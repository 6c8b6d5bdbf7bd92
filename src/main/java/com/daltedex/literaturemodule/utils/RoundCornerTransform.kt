/*
 * Rounds corners through Glide's TransformationUtils and ignores the requested output size. The
 * class ID plus the radius form both the disk cache key and equality, so two instances with equal
 * radii share cached results.
 */
package com.daltedex.literaturemodule.utils

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Glide transformation that rounds a picture's corners by [radius] pixels.
 */
class RoundCornerTransform(private val radius: Int) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, radius)

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray())
        // The radius is written as 4 big-endian bytes, so radius 8 and radius 16 give different
        // keys.
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array())
    }

    override fun equals(other: Any?): Boolean = other is RoundCornerTransform && other.radius == radius

    /**
     * Consistent with equals: equal radii give equal hashes.
     */
    override fun hashCode(): Int = ID.hashCode() * 31 + radius

    private companion object {
        const val ID = "com.daltedex.literaturemodule.utils.RoundCornerTransform"
    }
}
