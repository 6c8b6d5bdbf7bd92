/*
 * Loads typefaces from assets by path and caches them in a map for the life of the process.
 */
package com.daltedex.library.utils

import android.content.Context
import android.graphics.Typeface
import com.daltedex.library.app.AppCompat

object TypefaceCache {
    private val typefaceCache = mutableMapOf<String, Typeface>()

    @JvmStatic
    fun getTypeface(fontPath: String?): Typeface {
        // A null or empty path returns the default typeface and is never cached.
        if (fontPath.isNullOrEmpty()) {
            return Typeface.DEFAULT
        }

        return if (typefaceCache.containsKey(fontPath)) {
            typefaceCache[fontPath]!!
        } else {
            try {
                val context: Context = AppCompat.getInstance().mainAppContext
                val typeface: Typeface = Typeface.createFromAsset(context.getAssets(), fontPath)
                typefaceCache[fontPath] = typeface
                typeface
            } catch (e: Exception) {
                // A failed path is cached as the default, so the asset load is not retried.
                typefaceCache[fontPath] = Typeface.DEFAULT
                Typeface.DEFAULT
            }
        }
    }
}
