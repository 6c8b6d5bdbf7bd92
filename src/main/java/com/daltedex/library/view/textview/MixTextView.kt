/*
 * Text view that can fill its text with a linear gradient and outline it with a stroke, both set
 * through XML attributes. The constructor reads colors, direction and stroke settings once.
 * onLayout builds a gradient shader sized to the view and installs it on the paint. When a stroke
 * is set, onDraw draws twice: first an outline in the stroke color without the shader, then the
 * fill with the saved color and shader on top.
 */
package com.daltedex.library.view.textview

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

import com.daltedex.library.R

/**
 * @description: 可修改文字渲染色、描边色
 */
@Suppress("JoinDeclarationAndAssignment")
open class MixTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) :
    AppCompatTextView(context, attrs, defStyleAttr) {
    // 文字渐变 开始、中间、结束颜色
    private var startColor: Int
    private var centerColor: Int
    private var endColor: Int

    //渐变方向
    private var direction: Int

    //描边
    private var strokeColor : Int;     //描边色
    private var strokeWidth : Float //描边宽度

    // 未设置颜色时的取值
    private val defaultColor: Int = 0

    // 纵向渐变的方向值
    private val verticalDirection: Int = 0

    /**
     * Zero serves as the "not set" value, so a color of 0 (fully transparent) counts as absent for
     * gradient and stroke.
     */
    init {
        //文字渲染色
        startColor = defaultColor
        centerColor = defaultColor
        endColor = defaultColor
        direction = verticalDirection

        //描边
        //描边色
        strokeColor = defaultColor
        //描边宽度
        strokeWidth = defaultColor.toFloat()

        val a: TypedArray =
            context.obtainStyledAttributes(attrs, R.styleable.MixTextView, defStyleAttr, 0)
        startColor = a.getColor(R.styleable.MixTextView_mixStartColor, defaultColor)
        centerColor = a.getColor(R.styleable.MixTextView_mixCenterColor, defaultColor)
        endColor = a.getColor(R.styleable.MixTextView_mixEndColor, defaultColor)

        // Zero gives a top-to-bottom gradient; any other value makes it left-to-right.
        direction = a.getInt(R.styleable.MixTextView_mixDirection, verticalDirection)

        strokeColor = a.getColor(R.styleable.MixTextView_mixStrokeColor, defaultColor)
        // Read as a dimension in pixels; the default of 0 disables the outline pass in onDraw.
        strokeWidth = a.getDimension(R.styleable.MixTextView_mixStrokeWidth, defaultColor.toFloat())
        a.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        // The outline needs both a non-zero color and a positive width; otherwise the text is
        // drawn once as usual.
        if (this.strokeColor == defaultColor || this.strokeWidth <= 0) {
            super.onDraw(canvas)
            return;
        }

        // The current color and shader are saved here because the outline pass below overwrites
        // both.
        val curTextColor : Int = currentTextColor
        val originShader: Shader? = paint.shader

        //逻辑：绘制部分
        paint.style = Paint.Style.STROKE; //描边
        paint.strokeWidth = strokeWidth; //描边宽度
        // The shader is cleared so the outline uses the plain stroke color, not the gradient.
        paint.shader = null;
        setTextColor(strokeColor)
        super.onDraw(canvas)

        // The second pass puts fill, shader and color back, drawing the normal text over the
        // outline.
        paint.style = Paint.Style.FILL; //文字渲染
        paint.strokeWidth = defaultColor.toFloat();
        paint.shader = originShader;
        setTextColor(curTextColor)
        super.onDraw(canvas)
    }

    @SuppressLint("DrawAllocation")
    override fun onLayout(
        changed: Boolean, left: Int, top: Int, right: Int, bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        // Gradient end points depend on width or height, so the shader is only rebuilt when the
        // bounds change.
        if (!changed) {
            return
        }
        // Start and end colors are required; the center color is optional.
        if (this.startColor == defaultColor || this.endColor == defaultColor) {
            return
        }
        val points: Array<Float>
        // For a 200 by 40 px view, vertical gives (0,0)-(0,40) and horizontal gives (0,0)-(200,0).
        if (this.direction == verticalDirection) {
            points = arrayOf(0f, 0f, 0f, height.toFloat())
        } else {
            points = arrayOf(0f, 0f, width.toFloat(), 0f)
        }
        val colors: IntArray
        colors = if (centerColor == defaultColor) {
            intArrayOf(startColor, endColor)
        } else {
            intArrayOf(startColor, centerColor, endColor)
        }
        // Null positions spread the colors evenly; CLAMP repeats the edge colors beyond the line.
        paint.shader = LinearGradient(
            points[0],
            points[1],
            points[2],
            points[3],
            colors,
            null,
            Shader.TileMode.CLAMP
        )
    }
}
