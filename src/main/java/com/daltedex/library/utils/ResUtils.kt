/*
 * Looks up strings, colors, drawables and dimensions by resource id. Most methods use the context
 * held by AppCompat.getInstance(), and the !! there throws a NullPointerException if that context
 * is null. The FromContext variants instead take the application context of the caller's context.
 * The getString, getString2, formatString and resId2String overloads all end in the same
 * Context.getString call.
 */
package com.daltedex.library.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

import com.daltedex.library.app.AppCompat

object ResUtils {
    fun getString2(@StringRes resId: Int): String = AppCompat.getInstance().context!!.getString(resId)

    fun getString2(@StringRes resId: Int, vararg obj: Any): String = formatString(resId, *obj)

    fun getString(@StringRes resId: Int): String = getString2(resId)

    fun getString(@StringRes resId: Int, vararg obj: Any): String = formatString(resId, *obj)

    fun formatString(@StringRes resId: Int, vararg obj: Any): String = AppCompat.getInstance().context!!.getString(resId, *obj)

    fun getColor(@ColorRes colorId: Int): Int = ContextCompat.getColor(AppCompat.getInstance().context!!, colorId)

    fun getColorStateList(@ColorRes id: Int): ColorStateList? = ContextCompat.getColorStateList(AppCompat.getInstance().context!!, id)

    fun getDrawable(@DrawableRes drawableId: Int): Drawable? = ContextCompat.getDrawable(AppCompat.getInstance().context!!, drawableId)

    /**
     * Returns the raw pixel value as a float. With density 1.5, a 7dp dimension gives 10.5 here
     * but 11 from getDimensionPixelSize.
     */
    fun getDimension(@DimenRes id: Int): Float {
        return AppCompat.getInstance().context!!.resources.getDimension(id)
    }

    /**
     * Unlike getDimension, the value is converted to whole pixels.
     */
    fun getDimensionPixelSize(@DimenRes id: Int): Int {
        return AppCompat.getInstance().context!!.resources.getDimensionPixelSize(id)
    }

    /**
     * Passing an activity still resolves through its application context, not the activity itself.
     */
    fun getColorFromContext(context: Context, @ColorRes colorId: Int): Int = ContextCompat.getColor(context.applicationContext, colorId)

    fun getDrawableFromContext(context: Context, @DrawableRes drawableId: Int): Drawable? = ContextCompat.getDrawable(context.applicationContext, drawableId)

    fun getDimensionPixelSizeFromContext(context: Context, @DimenRes id: Int): Int = context.applicationContext.resources.getDimensionPixelSize(id)

    fun resId2String(@StringRes resId: Int): String = getString(resId)
}
