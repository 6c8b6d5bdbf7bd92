/*
 * Blurs bitmaps in the background for AdImageTarget. blur shrinks the source so its larger side is
 * near 100 pixels, then runs a stack blur in two passes. A horizontal pass fills the rs, gs and bs
 * channel arrays, a vertical pass reads them back into the pixel array, and the pixel array is
 * written into the scaled bitmap that is returned.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.AsyncTask
import kotlin.math.max

/**
 * Blurs off the main thread and passes the result, or null, to the target's showBlurredBitmap from
 * onPostExecute on the main thread.
 */
class BlurTask(private val imageTarget: AdImageTarget) : AsyncTask<Bitmap, Any?, Bitmap?>() {

    override fun doInBackground(vararg params: Bitmap): Bitmap? {

        // A recycled bitmap cannot be read, so the task yields null and showBlurredBitmap decides
        // whether to cancel.
        val bitmap = params[0]
        if (bitmap.isRecycled) {
            return null
        }

        // Radius 25 is in source pixels; blur divides it by the scale factor.
        return blur(bitmap, 25)

    }

    override fun onPostExecute(bitmap: Bitmap?) {
        imageTarget.showBlurredBitmap(bitmap)
    }

    companion object {

        private const val SAMPLE_SIZE = 100

        /**
         * Scales the bitmap down to about [SAMPLE_SIZE] pixels and applies a stack blur to it.
         */
        fun blur(originalBm: Bitmap, radius: Int): Bitmap? {

                if (radius < 1) {
                    return null
                }
                val height = originalBm.height
                val width = originalBm.width
                val minSize = SAMPLE_SIZE
                if (height <= 0 || width <= 0) {
                    return null
                }
                // Integer scale factor: 800x1000 gives max(1000/100, 800/100) = 10, so the working
                // bitmap is 80x100. Images under 100 pixels on both sides get 0, which is raised
                // to 1 and leaves them unscaled.
                var sample = max(height / minSize, width / minSize)
                if (sample <= 0) {
                    sample = 1
                }
                var bitmap: Bitmap?
                try {
                    bitmap = Bitmap.createScaledBitmap(originalBm, width / sample, height / sample, false)
                } catch(t: Exception) {
                    t.printStackTrace()
                    return null
                }

                if (bitmap == null) {
                    return null
                }
                // setPixels at the end needs a mutable bitmap, so an immutable scaled result is
                // copied as a mutable RGB_565 bitmap.
                if (!bitmap.isMutable) {
                    try {
                        bitmap = bitmap.copy(Bitmap.Config.RGB_565, true)
                    } catch (t: Exception) {
                        t.printStackTrace()
                        return null
                    }
                    if (bitmap == null) {
                        return null
                    }
                }
                // The radius is scaled by the same factor but never drops below 1, so 25 with
                // factor 10 becomes 2.
                val r = radius / sample
                var radius = r
                if (radius < 1) {
                    radius = 1
                }

                val w = bitmap!!.width
                val h = bitmap!!.height

                val wh = w * h
                val pixels = IntArray(wh)
                bitmap!!.getPixels(pixels, 0, w, 0, 0, w, h)

                val wm = w - 1
                val hm = h - 1
                // div is the window width. Weights rise linearly from 1 at each edge to radius+1
                // in the middle and sum to (radius+1)^2, which is 9 for radius 2.
                val div = radius + radius + 1


                val rs = IntArray(wh)
                val gs = IntArray(wh)
                val bs = IntArray(wh)


                val multTable = IntArray(max(w, h))

                // divsum is radius+1, so dv maps any weighted channel sum to sum/(radius+1)^2,
                // which is its weighted average. The table size 256*(radius+1)^2 stays above the
                // largest possible sum, 255*(radius+1)^2.
                val divsum = div + 1 shr 1
                val dv = IntArray(256 * divsum * divsum)
                var rsum: Int
                var gsum: Int
                var bsum: Int
                var p: Int
                var rout: Int
                var gout: Int
                var bout: Int
                var rin: Int
                var gin: Int
                var bin: Int

                for (i in 0 until 256 * divsum * divsum) {
                    dv[i] = i / (divsum * divsum)
                }
                // Ring buffer holding the RGB of the div pixels in the current window;
                // stackpointer marks its center.
                val stack = Array(div) { IntArray(3) }
                var stackpointer: Int
                var stackstart: Int
                var sir: IntArray
                var rbs: Int
                val r1 = radius + 1
                var y: Int
                var x: Int
                var yi = 0
                var yw = yi
                var yp: Int


                y = 0
                while (y < h) {
                    bsum = 0
                    gsum = 0
                    rsum = 0
                    bout = 0
                    gout = 0
                    rout = 0
                    bin = 0
                    gin = 0
                    rin = 0

                    // Primes the window for each row and repeats the first pixel for positions
                    // left of the image. rsum gets the weighted sum, rout the left half plus the
                    // center, and rin the right half.
                    for (i in -radius..radius) {
                        val j = Math.min(wm, Math.max(i, 0))
                        p = pixels[yi + j]
                        sir = stack[i + radius]
                        sir[0] = (p and 16711680) shr 16
                        sir[1] = (p and 65280) shr 8
                        sir[2] = p and 255
                        rbs = r1 - Math.abs(i)
                        rsum += sir[0] * rbs
                        gsum += sir[1] * rbs
                        bsum += sir[2] * rbs
                        if (i > 0) {
                            rin += sir[0]
                            gin += sir[1]
                            bin += sir[2]
                        } else {
                            rout += sir[0]
                            gout += sir[1]
                            bout += sir[2]
                        }
                    }
                    stackpointer = radius

                    x = 0
                    while (x < w) {

                        // Ends this row's pass if a sum would index past dv.
                        if (rsum >= dv.size || gsum >= dv.size || bsum >= dv.size) {
                            break
                        }
                        rs[yi] = dv[rsum]
                        gs[yi] = dv[gsum]
                        bs[yi] = dv[bsum]
                        rsum -= rout
                        gsum -= gout
                        bsum -= bout

                        // stackstart is the oldest slot, radius positions before the center; its
                        // pixel leaves the window and the incoming pixel takes its place.
                        stackstart = stackpointer - radius + div
                        sir = stack[stackstart % div]

                        rout -= sir[0]
                        gout -= sir[1]
                        bout -= sir[2]

                        if (y == 0) {
                            // Caches the clamped column of the incoming pixel, x+radius+1 capped
                            // at the last column. It is computed on row 0 and reused for every
                            // later row.
                            multTable[x] = Math.min(x + radius + 1, wm)
                        }
                        p = pixels[yw + multTable[x]]


                        sir[0] = (p and 16711680) shr 16
                        sir[1] = (p and 65280) shr 8
                        sir[2] = p and 255


                        rin += sir[0]
                        gin += sir[1]
                        bin += sir[2]

                        // Adding rin after subtracting rout shifts the triangle one step, so
                        // right-side pixels gain weight and left-side ones lose it.
                        rsum += rin
                        gsum += gin
                        bsum += bin

                        // The center moves right, and the new center pixel moves from the incoming
                        // half to the outgoing half.
                        stackpointer = (stackpointer + 1) % div
                        sir = stack[stackpointer % div]

                        rout += sir[0]
                        gout += sir[1]
                        bout += sir[2]

                        rin -= sir[0]
                        gin -= sir[1]
                        bin -= sir[2]

                        yi++
                        x++
                    }
                    yw += w
                    y++
                }

                x = 0
                while (x < w) {
                    rsum = 0
                    bsum = 0
                    gsum = 0
                    rin = 0
                    gin = 0
                    bin = 0
                    rout = 0
                    gout = 0
                    bout = 0
                    // Primes the column window from the horizontal results. yp starts radius rows
                    // above the top, and max(0, yp) repeats the top row.
                    yp = -radius * w
                    var i = -radius
                    while (i <= radius) {
                        yi = Math.max(0, yp) + x
                        sir = stack[i + radius]

                        sir[0] = rs[yi]
                        sir[1] = gs[yi]
                        sir[2] = bs[yi]

                        rbs = r1 - Math.abs(i)

                        rsum += rs[yi] * rbs
                        gsum += gs[yi] * rbs
                        bsum += bs[yi] * rbs

                        if (i > 0) {
                            rin += sir[0]
                            gin += sir[1]
                            bin += sir[2]
                        } else {
                            rout += sir[0]
                            gout += sir[1]
                            bout += sir[2]
                        }

                        // yp stops advancing once i reaches hm, so when the radius exceeds the
                        // height the remaining samples stay on the last row.
                        if (i < hm) {
                            yp += w
                        }
                        i++
                    }
                    yi = x
                    stackpointer = radius
                    y = 0
                    while (y < h) {
                        // Keeps the original alpha byte and replaces RGB with the averaged
                        // channels.
                        pixels[yi] = -0x1000000 and pixels[yi] or (dv[rsum] shl 16) or (dv[gsum] shl 8) or dv[bsum]

                        rsum -= rout
                        gsum -= gout
                        bsum -= bout

                        stackstart = stackpointer - radius + div
                        sir = stack[stackstart % div]

                        rout -= sir[0]
                        gout -= sir[1]
                        bout -= sir[2]

                        if (x == 0) {
                            // Same caching as the horizontal pass, but it stores the row offset of
                            // y+radius+1 capped at the last row and is filled while handling
                            // column 0.
                            multTable[y] = Math.min(y + r1, hm) * w
                        }
                        p = x + multTable[y]

                        sir[0] = rs[p]
                        sir[1] = gs[p]
                        sir[2] = bs[p]

                        rin += sir[0]
                        gin += sir[1]
                        bin += sir[2]

                        rsum += rin
                        gsum += gin
                        bsum += bin

                        stackpointer = (stackpointer + 1) % div
                        sir = stack[stackpointer]

                        rout += sir[0]
                        gout += sir[1]
                        bout += sir[2]

                        rin -= sir[0]
                        gin -= sir[1]
                        bin -= sir[2]

                        yi += w
                        y++
                    }
                    x++
                }

            // Writes the blurred pixels into the working bitmap, which is what callers receive.
            bitmap!!.setPixels(pixels, 0, w, 0, 0, w, h)
            return bitmap
        }
    }
}
