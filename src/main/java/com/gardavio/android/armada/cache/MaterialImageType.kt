/*
 * Gives the decode size limits for each image kind. Ic is capped at the icon_size dimension in
 * both directions; Bn is capped at the display's pixel width and height.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import com.gardavio.android.armada.R

enum class MaterialImageType {

    Ic {
        override fun getMaxWidth(context: Context): Int {
            return context.resources.getDimensionPixelSize(R.dimen.icon_size)
        }

        override fun getMaxHeight(context: Context): Int {
            return context.resources.getDimensionPixelSize(R.dimen.icon_size)
        }
    },

    Bn {
        override fun getMaxWidth(context: Context): Int {
            return context.resources.displayMetrics.widthPixels
        }

        override fun getMaxHeight(context: Context): Int {
            return context.resources.displayMetrics.heightPixels
        }
    };

    /**
     * BitmapLoader passes these values to decodeBitmap as maxWidth and maxHeight.
     */
    internal abstract fun getMaxWidth(context: Context): Int

    internal abstract fun getMaxHeight(context: Context): Int

}
