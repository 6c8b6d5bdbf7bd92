package com.daltedex.imageloader.module

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.RequestManager

/** The Glide entry point under the name Glide's generated API would have had in this app. */
object GlideApp {
    @JvmStatic
    fun with(context: Context): RequestManager = ImageLoader.with(context)

    @JvmStatic
    fun with(fragment: Fragment): RequestManager = ImageLoader.with(fragment)

    @JvmStatic
    fun with(view: View): RequestManager = ImageLoader.with(view)
}
