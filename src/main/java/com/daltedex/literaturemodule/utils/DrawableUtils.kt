package com.daltedex.literaturemodule.utils

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/**
 * Plain drawables built in code for the reader settings, labels and seek bars.
 */
object DrawableUtils {

    private fun dp(value: Number): Float = value.toFloat() * Resources.getSystem().displayMetrics.density

    fun createColorDrawable(color: Int): Drawable = ColorDrawable(color)

    /** A rounded rectangle of [color]; [radiusDp] in dp. */
    fun createRoundDrawable(color: Int, radiusDp: Number): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp)
    }

    /** A rounded rectangle of [color]; [radiusPx] already in pixels. */
    fun getRoundDrawable(color: Int, radiusPx: Number): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusPx.toFloat()
    }

    fun roundRect(color: Int, radiusDp: Number): Drawable = createRoundDrawable(color, radiusDp)

    /** A round seek-bar thumb of [color], [sizeDp] wide and high. */
    fun createThumbDrawable(color: Int, sizeDp: Number): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
        val size = dp(sizeDp).toInt()
        setSize(size, size)
    }

    /**
     * A seek-bar track: a light track of [color] at [backgroundAlpha] percent opacity under the
     * progress in full [color].
     */
    fun createProgressDrawable(color: Int, backgroundAlpha: Int): Drawable {
        val radius = dp(2)
        val track = GradientDrawable().apply {
            setColor(color)
            alpha = 255 * backgroundAlpha.coerceIn(0, 100) / 100
            cornerRadius = radius
        }
        val progress = GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
        return LayerDrawable(arrayOf(track, ClipDrawable(progress, Gravity.START, ClipDrawable.HORIZONTAL))).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }
    /** Tints [drawable] (mutated, so its other users keep their color) with the color int [color]; returns it. */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable = drawable.mutate().apply { setTint(color) }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, color: Int): Drawable = tint(drawable, color)

    /** Shows drawable [resId] in [imageView], tinted with the color resource [colorRes]. */
    @JvmStatic
    fun tintImage(context: Context, imageView: ImageView, @DrawableRes resId: Int, @ColorRes colorRes: Int) {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return
        imageView.setImageDrawable(tint(drawable, ContextCompat.getColor(context, colorRes)))
    }

    @JvmStatic
    fun setTintedImage(context: Context, imageView: ImageView, @DrawableRes resId: Int, @ColorRes colorRes: Int) =
        tintImage(context, imageView, resId, colorRes)

    @JvmStatic
    fun tintImageResource(context: Context, imageView: ImageView, @DrawableRes resId: Int, @ColorRes colorRes: Int) =
        tintImage(context, imageView, resId, colorRes)

    /** A filled round rect of [color] with corners of [radiusDp] dp (as [createRoundDrawable]). */
    fun roundRectFilled(color: Int, radiusDp: Number): Drawable = createRoundDrawable(color, radiusDp)
}

/** Extension form of [DrawableUtils.tint]. */
fun Drawable.tint(color: Int): Drawable = DrawableUtils.tint(this, color)
