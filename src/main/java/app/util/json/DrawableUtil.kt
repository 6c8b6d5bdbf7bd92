package app.util.json

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Drawables built in code for the reader, toasts and badges: filled and outlined rounded
 * rectangles (radii in dp), gradients and tinted copies of resource drawables.
 */
object DrawableUtil {

    private fun dp(value: Number): Float = value.toFloat() * Resources.getSystem().displayMetrics.density

    /** A rectangle filled with [color], its corners rounded by [radiusDp]. */
    @JvmStatic
    fun createRoundRect(color: Int, radiusDp: Number): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = dp(radiusDp)
    }

    @JvmStatic
    fun createRoundRectDrawable(color: Int, radiusDp: Number): Drawable = createRoundRect(color, radiusDp)

    @JvmStatic
    fun getRoundRectDrawable(color: Int, radiusDp: Number): Drawable = createRoundRect(color, radiusDp)

    @JvmStatic
    fun roundedRectDrawable(color: Int, radiusDp: Number): Drawable = createRoundRect(color, radiusDp)

    @JvmStatic
    fun createRoundDrawable(color: Int, radiusDp: Number): Drawable = createRoundRect(color, radiusDp)

    /** Toast background: the same filled rounded rectangle. */
    @JvmStatic
    fun createBackground(color: Int, radiusDp: Number): Drawable = createRoundRect(color, radiusDp)

    /** A transparent rectangle outlined in [color], 1 dp wide, corners rounded by [radiusDp]. */
    @JvmStatic
    fun createStrokeRect(color: Int, radiusDp: Number): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(0)
        setStroke(dp(1).toInt().coerceAtLeast(1), color)
        cornerRadius = dp(radiusDp)
    }

    /** A rectangle filled with [color] whose corners take the eight radii (px) of [radii]. */
    @JvmStatic
    fun createCornerDrawable(color: Int, radii: FloatArray): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadii = radii
    }

    /** A linear gradient through [colors] in the given direction. */
    @JvmStatic
    fun createGradientDrawable(orientation: GradientDrawable.Orientation, vararg colors: Int): Drawable =
            GradientDrawable(orientation, colors)

    @JvmStatic
    fun createGradient(orientation: GradientDrawable.Orientation, vararg colors: Int): Drawable =
            GradientDrawable(orientation, colors)

    /** A mutable copy of [drawable] tinted with [color]; null when there is no drawable. */
    @JvmStatic
    fun tint(drawable: Drawable?, color: Int): Drawable? {
        if (drawable == null) return null
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable?, color: Int): Drawable? = tint(drawable, color)
}
