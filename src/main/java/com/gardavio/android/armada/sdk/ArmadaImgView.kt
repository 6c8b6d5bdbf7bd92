/*
 * An ImageView that draws a white rounded panel with a pulsing row of colored dots until the first
 * bitmap arrives, then shows bitmaps whose corners are cut to a radius. The corner radius and
 * which corners are rounded come from XML attributes or setCorners. They take effect only when
 * setImageBitmap builds the masked copy, so they must be set before the bitmap. setImageBitmap
 * also ends the loading animation, picks the scale type and notifies the registered
 * ImageLoadListener.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.ImageLoadListener
import com.gardavio.android.armada.api.RoundedImageHolder
import kotlin.math.sin

class ArmadaImgView : ImageView, RoundedImageHolder {
    companion object {
        /**
         * Length of one full sine cycle of the dot animation; because onDraw takes the absolute
         * value, each dot grows and shrinks twice per 2000 ms.
         */
        private const val animationDurationMs = 2000L
        /**
         * The number of colors also fixes the dot spacing in onDraw.
         */
        private val dotColors = intArrayOf(Color.parseColor("#DC5D65"), Color.parseColor("#F07E64"), Color.parseColor("#F5B16F"), Color.parseColor("#ACBC84"))
    }
    private var cornerRadius: Float = 0f
    private var cornerOnLeftTop: Boolean = true
    private var cornerOnRightTop: Boolean = true
    private var cornerOnLeftBottom: Boolean = true
    private var cornerOnRightBottom: Boolean = true
    private var imageBitmapChangeListener: ImageLoadListener? = null
    /**
     * Applied on every setImageBitmap; a portrait bitmap overwrites it with CENTER_INSIDE, and
     * that choice stays for later bitmaps until setFinalScaleType is called again.
     */
    private var finalScaleType = ScaleType.FIT_XY
    var imageBitmap: Bitmap? = null
        private set
    /**
     * Cleared by the first setImageBitmap call and never set back to true, so the loading
     * animation runs at most once per view.
     */
    private var showLoadingAnimation = true
    /**
     * Zero means no animated frame has been drawn yet; the first animated frame stores its time
     * here.
     */
    private var animationStartTime = 0L
    /**
     * Paint and rect are reused on every frame instead of being allocated inside onDraw.
     */
    private val paint: Paint = Paint()
    private val contentRect: RectF = RectF()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        readAttributes(context, attrs)
    }

    private fun readAttributes(
        context: Context,
        attrs: AttributeSet) {

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgView)

        // Unset attributes fall back to radius 0 and all four corners rounded, the same values the
        // one-argument constructor leaves in the fields.
        cornerRadius = styledAttributes.getDimension(R.styleable.ArmadaImgView_fluytCornerRadius, 0f)
        cornerOnLeftTop = styledAttributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftTop, true)
        cornerOnRightTop = styledAttributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightTop, true)
        cornerOnLeftBottom = styledAttributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftBottom, true)
        cornerOnRightBottom = styledAttributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightBottom, true)

        // The TypedArray must not be used after recycle, so every read comes first.
        styledAttributes.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // Errors from the base drawing are swallowed so the loading overlay below is still drawn.
        try {
            super.onDraw(canvas)
        }catch (e:Exception){}

        // The overlay is drawn on top of whatever the base class drew and covers the whole
        // measured area in white.
        if (showLoadingAnimation && visibility == VISIBLE) {
            val width = measuredWidth.toFloat()
            val height = measuredHeight.toFloat()

            paint.color = Color.WHITE

            contentRect.set(0f, 0f, width, height)
            canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, paint)

            // Splitting the width into 3·dots+3 slices puts dot centers at 3r, 6r, 9r and 12r of a
            // 15r width; for width 300, r is 20 and the centers fall at 60, 120, 180 and 240.
            val radius = width / (dotColors.size * 3 + 3)

            if (animationStartTime == 0L) {
                animationStartTime = System.currentTimeMillis()
            }

            // Elapsed time in cycles: after 500 ms this is 0.25, so dot 0's sine argument is π/2
            // and it is drawn at full radius r.
            val percentage = (System.currentTimeMillis() - animationStartTime).toFloat() / animationDurationMs

            for (i in dotColors.indices) {
                paint.color = dotColors[i]
                // Each dot is phase-shifted by π/4 from the previous one, and abs keeps the radius
                // non-negative, so the dots pulse as a wave; at the start dot 0 has radius 0 and
                // dot 2 has radius r.
                canvas.drawCircle(
                        radius * 3 * (i + 1f),
                        height / 2,
                        Math.abs(radius * sin(2 * percentage * Math.PI + i * Math.PI / 4)).toFloat(),
                        paint)
            }

            // Requesting another draw from inside onDraw keeps the animation running frame after
            // frame until setImageBitmap clears showLoadingAnimation.
            invalidate()
        }
    }

    override fun setCorners(radius: Float) {
        // Only stored; the current bitmap is not re-masked, so the new radius applies to the next
        // setImageBitmap and to the loading overlay.
        cornerRadius = radius
    }

    fun setFinalScaleType(scaleType: ScaleType) {
        finalScaleType = scaleType
    }

    override fun setCorners(
        radius: Float,
        cornerOnLeftTop: Boolean,
        cornerOnRightTop: Boolean,
        cornerOnLeftBottom: Boolean,
        cornerOnRightBottom: Boolean
    ) {
        // Like the one-argument form, this changes only later bitmaps, not the one already shown.
        cornerRadius = radius
        this.cornerOnLeftTop = cornerOnLeftTop
        this.cornerOnRightTop = cornerOnRightTop
        this.cornerOnLeftBottom = cornerOnLeftBottom
        this.cornerOnRightBottom = cornerOnRightBottom
    }

    override fun setImageBitmapChangeListener(callback: ImageLoadListener) {
        imageBitmapChangeListener = callback
    }

    override fun setImageBitmap(bm: Bitmap?) {
        var target = bm
        // The animation stops even when the bitmap is rejected on the next line.
        showLoadingAnimation = false
        // A recycled bitmap returns here without changing the displayed image or notifying the
        // listener.
        if (target != null && target.isRecycled) return
        if (target != null
                && target.height > 0 && target.width > 0 && cornerRadius > 0) {
            val w = target.width
            val h = target.height

            val mask = Paint()
            mask.isAntiAlias = true

            try {
                // The mask is drawn on a new ARGB_4444 bitmap of the same size, which has the
                // alpha channel the rounded cutout needs.
                val output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444)

                if (output != null) {
                    val canvas = Canvas(output)

                    // The default paint color is opaque black, so this marks the rounded shape as
                    // the area to keep.
                    canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), cornerRadius, cornerRadius, mask)
                    // Filling a radius-sized square at a corner makes that corner opaque again, so
                    // it stays square; for radius 16 and width 200, the top-right square covers x
                    // 184 to 200 and y 0 to 16.
                    if (!cornerOnLeftTop) {
                        canvas.drawRect(Rect(0, 0, cornerRadius.toInt(), cornerRadius.toInt()), mask)
                    }
                    if (!cornerOnRightTop) {
                        canvas.drawRect(Rect((w - cornerRadius).toInt(), 0, w, cornerRadius.toInt()), mask)
                    }
                    if (!cornerOnLeftBottom) {
                        canvas.drawRect(Rect(0, (h - cornerRadius).toInt(), cornerRadius.toInt(), h), mask)
                    }
                    if (!cornerOnRightBottom) {
                        canvas.drawRect(Rect((w - cornerRadius).toInt(), (h - cornerRadius).toInt(), w, h), mask)
                    }

                    // SRC_IN keeps the source only where the destination is already opaque, so the
                    // image shows inside the mask and the cut corners stay transparent.
                    mask.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                    canvas.drawBitmap(target, 0f, 0f, mask)
                    target = output
                }
            } catch (e: OutOfMemoryError) {
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }

        if (target != null && target.height > 0 && target.width > 0) {
            // A 100x200 bitmap switches to CENTER_INSIDE, while a 200x100 one keeps the current
            // scale type.
            if (target.height > target.width) {
                finalScaleType = ScaleType.CENTER_INSIDE
            }
        }

        // A null bitmap skips masking and the scale check but still reaches here, which clears the
        // image and notifies the listener.
        super.setScaleType(finalScaleType)
        super.setImageBitmap(target)
        imageBitmap = target
        imageBitmapChangeListener?.onImageLoaded()
    }

    override fun getView(): ImageView {
        return this
    }
}
