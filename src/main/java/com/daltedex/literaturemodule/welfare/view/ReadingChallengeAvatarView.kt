/*
 * Draws a bitmap as a circle with a white ring, and uses normal ImageView drawing when no bitmap
 * is set. The ring width comes from the rcaStrokeWidth attribute and defaults to 1.9dp.
 * onSizeChanged fixes the circle's center and radius. The shader is then built either there or in
 * setAvatar, whichever call finds both a size and a bitmap.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.util.dimen.DimenUtils
import com.daltedex.literaturemodule.R
import kotlin.math.min

class ReadingChallengeAvatarView : AppCompatImageView {

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private var strokeWidth = DimenUtils.dpToPx(1.9f).toFloat()

    private val avatarPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
    }
    private var avatar: Bitmap? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttrs(attrs)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {
        readAttrs(attrs)
    }

    // Scales the bitmap to the circle's diameter and uses it as the fill shader.
    private fun updateShader() {
        avatar?.let{
            // A bitmap with zero width or height is skipped, and the paint keeps its previous
            // shader.
            if (it.width <= 0 || it.height <= 0) {
                return
            }
            val matrix = Matrix()
            // Each axis is scaled separately to the diameter, so a non-square bitmap is stretched
            // rather than cropped. The translate moves it onto the circle's bounding square.
            matrix.setScale(2 * radius / it.width, 2 * radius / it.height)
            matrix.postTranslate(centerX - radius, centerY - radius)
            BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).let {  shader ->
                shader.setLocalMatrix(matrix)
                avatarPaint.shader = shader
            }
        }
    }

    private fun readAttrs(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ReadingChallengeAvatarView)
        strokeWidth = a.getDimension(R.styleable.ReadingChallengeAvatarView_rcaStrokeWidth, strokeWidth)
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        if (avatar != null) {
            canvas.drawCircle(centerX, centerY, radius, avatarPaint)
            canvas.drawCircle(centerX, centerY, radius, borderPaint)
        } else {
            super.onDraw(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2f
        centerY = h / 2f
        // Half the stroke is subtracted so the ring, which is centered on the radius, stays inside
        // the view. For example, a 40x40 px view with a 2 px stroke gets radius 19, and its ring
        // spans 18 to 20 px from the center.
        radius = min(centerX, centerY) - strokeWidth / 2
        borderPaint.strokeWidth = strokeWidth
        if (centerX > 0 && centerY > 0) {
            updateShader()
        }
    }

    fun setAvatar(bitmap: Bitmap?) {
        avatar = bitmap
        // Before the first layout there is no radius to scale to, so the shader waits for
        // onSizeChanged to build it.
        if (centerX > 0 && centerY > 0) {
            updateShader()
            invalidate()
        }
    }
}
