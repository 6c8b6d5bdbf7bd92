/*
 * Describes an image in the content: its size, a bitmap the garbage collector may reclaim under
 * memory pressure, and a weakly held view.
 */
package com.dalmeria.readerlib.model

import android.graphics.Bitmap
import android.view.View

import java.lang.ref.SoftReference
import java.lang.ref.WeakReference

class ImageData(position: DataPosition, var width: Int, var height: Int) : ContentData(position) {
    var bitmap: SoftReference<Bitmap>? = null
    var isDrawed = false
    var view: WeakReference<View>? = null
    var tag = ""
    var needRecycled = true


}
