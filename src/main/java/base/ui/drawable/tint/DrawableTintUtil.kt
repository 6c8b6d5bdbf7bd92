package base.ui.drawable.tint

import android.graphics.drawable.Drawable
import app.util.json.DrawableUtil

/** Tinted copies of drawables (the same work as DrawableUtil.tint). */
object DrawableTintUtil {
    @JvmStatic
    fun tint(drawable: Drawable?, color: Int): Drawable? = DrawableUtil.tint(drawable, color)
}
