/*
 * Decodes an image file in two passes. The first reads only the image bounds; the second decodes
 * an RGB_565 bitmap subsampled so that it fits the given maximum size.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

internal class FileBitmapLoader(context: Context) : BitmapLoader(context) {

    override fun decodeBitmap(filepath: String, maxWidth: Int, maxHeight: Int): Bitmap? {
        val source = File(filepath)

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight. For an
        // unreadable file those stay non-positive, and computeScale then returns 1.
        BitmapFactory.decodeFile(source.absolutePath, options)

        val height = options.outHeight
        val width = options.outWidth
        val scale = computeScale(maxWidth, maxHeight, width, height)

        // The sample size is the inverse of the scale, rounded up: a scale of 0.3 gives ceil(3.33)
        // = 4, while a scale of 1 gives 1, a full-size decode.
        options.inSampleSize = Math.ceil((1 / scale).toDouble()).toInt()
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return BitmapFactory.decodeFile(source.absolutePath, options)
    }

    /**
     * Returns a shrink factor in (0, 1]; the result is capped at 1, so it never enlarges.
     */
    private fun computeScale(reqWidth: Int, reqHeight: Int, srcWidth: Int, srcHeight: Int): Float {
        if (srcWidth > 0 && srcHeight > 0) {
            var scale = if (reqWidth <= 0 || reqHeight <= 0) {
                when {
                    reqWidth > 0 -> reqWidth.toFloat() / srcWidth.toFloat()
                    reqHeight > 0 -> reqHeight.toFloat() / srcHeight.toFloat()
                    else -> 1.0f
                }
            } else {
                val widthS: Float = reqWidth.toFloat() / srcWidth.toFloat()
                val heightS: Float = reqHeight.toFloat() / srcHeight.toFloat()

                // When both limits are smaller than the source, the larger ratio wins, so the
                // result still covers both limits. For example, a 1000x500 source with 200x200
                // limits gives 0.2 and 0.4, so 0.4. If either ratio is at least 1, there is no
                // scaling.
                if (widthS < 1.0f && heightS < 1.0f) {
                    if (widthS > heightS) widthS else heightS
                } else {
                    1.0f
                }
            }
            return if (scale > 1f) 1f else scale
        }

        return 1f
    }
}
