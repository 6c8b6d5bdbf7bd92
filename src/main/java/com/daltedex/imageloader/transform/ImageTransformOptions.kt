/*
 * Glide bitmap transformation that centre-crops to the requested size, then rounds all four
 * corners with Glide's helper or only the chosen ones by filling a rounded-rect path. The radius
 * and the corner flags together make up the disk-cache key, equals and hashCode, which Glide uses
 * to tell variants apart, so setCorners belongs before the transformation is used.
 */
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

    /** Which corners are rounded (top-left, top-right, bottom-left, bottom-right); all by default. */
    private var corners = booleanArrayOf(true, true, true, true)

    fun setCorners(topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean, bottomRight: Boolean) {
        corners = booleanArrayOf(topLeft, topRight, bottomLeft, bottomRight)
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val cropped = TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight)
        if (corners.all { it }) return TransformationUtils.roundedCorners(pool, cropped, radius)
        val r = radius.toFloat()
        // addRoundRect takes x/y radius pairs clockwise from top-left, so bottom-right
        // (corners[3]) comes before bottom-left (corners[2]); radius 8 with only top-left set
        // gives 8,8,0,0,0,0,0,0.
        val radii = floatArrayOf(
            if (corners[0]) r else 0f, if (corners[0]) r else 0f,
            if (corners[1]) r else 0f, if (corners[1]) r else 0f,
            if (corners[3]) r else 0f, if (corners[3]) r else 0f,
            if (corners[2]) r else 0f, if (corners[2]) r else 0f
        )
        val result = pool.get(cropped.width, cropped.height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(result)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        // The shader paints the cropped pixels only where the path is filled, so the unrounded
        // areas outside the curves are not drawn.
        paint.shader = android.graphics.BitmapShader(cropped, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP)
        val path = android.graphics.Path()
        path.addRoundRect(android.graphics.RectF(0f, 0f, cropped.width.toFloat(), cropped.height.toFloat()), radii, android.graphics.Path.Direction.CW)
        canvas.drawPath(path, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        // The radius goes in as four big-endian bytes and the corners as a 1/0 string, so radius 8
        // with only the top corners adds 0,0,0,8 and "1100".
        messageDigest.update(ByteBuffer.allocate(4).putInt(radius).array())
        messageDigest.update(corners.joinToString("") { if (it) "1" else "0" }.toByteArray(Charsets.UTF_8))
    }

    override fun equals(other: Any?): Boolean =
        other is ImageTransformOptions && other.radius == radius && other.corners.contentEquals(corners)

    override fun hashCode(): Int = (ID.hashCode() * 31 + radius) * 31 + corners.contentHashCode()

    private companion object {
        const val ID = "com.daltedex.imageloader.transform.ImageTransformOptions"
        val ID_BYTES = ID.toByteArray(Charsets.UTF_8)
    }
}
