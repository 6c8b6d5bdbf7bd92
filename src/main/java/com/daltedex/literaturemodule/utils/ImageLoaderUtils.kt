/*
 * Loads a URL into an ImageView through the shared ImageLoader, passing bg_head_pic for both
 * drawable arguments. The overload that takes a Context does the same as the one without it.
 */
package com.daltedex.literaturemodule.utils

import android.content.Context
import android.widget.ImageView
import com.daltedex.imageloader.ImageLoader
import com.daltedex.literaturemodule.R

object ImageLoaderUtils {
    fun loadImage(context: Context, url: String, imageView: ImageView?) {
        // A null view throws IllegalArgumentException before any load starts.
        if (imageView == null) {
            throw IllegalArgumentException("imageView cannot null !!! ")
        }
        ImageLoader.getInstance().load(
            url,
            imageView,
            R.drawable.bg_head_pic,
            R.drawable.bg_head_pic
        )
    }
    fun loadImage(url: String, imageView: ImageView?) {
        if (imageView == null) {
            throw IllegalArgumentException("imageView cannot null !!! ")
        }
        ImageLoader.getInstance().load(
            url,
            imageView,
            R.drawable.bg_head_pic,
            R.drawable.bg_head_pic
        )
    }
}
