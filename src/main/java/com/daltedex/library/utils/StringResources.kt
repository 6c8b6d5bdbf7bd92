/*
 * Resolves strings, colours, drawables and dimensions against the application context that
 * AppCompat.getInstance().mainAppContext returns, fetched anew on each call rather than stored.
 * The single instance is created with the class, and the companion's same-named functions forward
 * to it, so Kotlin callers can write StringResources.getString(id) while Java callers reach the
 * instance through getInstance(). The two context-taking overloads bypass the application context
 * and use the caller's resources, which follow that context's configuration.
 */
package com.daltedex.library.utils

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.daltedex.library.app.AppCompat

/** The application's resources for code without a Context. */
class StringResources private constructor() {

    fun getString(@StringRes id: Int): String = context().getString(id)

    /**
     * Fills the string's format specifiers, e.g. a resource "%1$d pages" with args 3 gives "3
     * pages".
     */
    fun getString(@StringRes id: Int, vararg args: Any): String = context().getString(id, *args)

    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(context(), id)

    fun getColorStateList(@ColorRes id: Int): ColorStateList? = ContextCompat.getColorStateList(context(), id)

    fun getDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context(), id)

    fun getDimensionPixelSize(@DimenRes id: Int): Int = context().resources.getDimensionPixelSize(id)

    fun getPixelSize(@DimenRes id: Int): Int = getDimensionPixelSize(id)

    /**
     * Read on every call, so the application context must be set before any lookup.
     */
    private fun context() = AppCompat.getInstance().mainAppContext

    companion object {
        @JvmStatic
        val instance = StringResources()

        fun getString(@StringRes id: Int): String = instance.getString(id)
        fun getString(@StringRes id: Int, vararg args: Any): String = instance.getString(id, *args)
        fun getColor(@ColorRes id: Int): Int = instance.getColor(id)
        fun getColorStateList(@ColorRes id: Int): ColorStateList? = instance.getColorStateList(id)
        fun getDrawable(@DrawableRes id: Int): Drawable? = instance.getDrawable(id)
        fun getDimensionPixelSize(@DimenRes id: Int): Int = instance.getDimensionPixelSize(id)
        fun getPixelSize(@DimenRes id: Int): Int = instance.getPixelSize(id)

        /** The same sizes read from [context]'s resources. */
        fun getDimensionPixelSize(context: android.content.Context, @DimenRes id: Int): Int =
            context.resources.getDimensionPixelSize(id)

        fun getPixelSize(context: android.content.Context, @DimenRes id: Int): Int = getDimensionPixelSize(context, id)
    }
}
