package com.daltedex.imageloader.module

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * Image loading for the screens, over Glide: [with] gives the request manager tied to the
 * caller's lifecycle; [getInstance].load(url, view, w, h) loads one URL into a view.
 */
class ImageLoader private constructor() {

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    /** Loads [url] into [view], resized to width x height when both are positive. */
    fun load(url: String?, view: ImageView, width: Int, height: Int) {
        val request = with(view).load(url)
        if (width > 0 && height > 0) request.override(width, height).into(view) else request.into(view)
    }

    companion object {
        private val INSTANCE = ImageLoader()

        @JvmStatic
        fun getInstance(): ImageLoader = INSTANCE

        @JvmStatic
        fun with(context: Context): RequestManager = when (context) {
            is FragmentActivity -> Glide.with(context)
            is Activity -> Glide.with(context)
            else -> Glide.with(context)
        }

        @JvmStatic
        fun with(fragment: Fragment): RequestManager = Glide.with(fragment)

        @JvmStatic
        fun with(view: View): RequestManager = Glide.with(view)

        @JvmStatic
        fun requestFor(context: Context): RequestManager = with(context)
    }
}
