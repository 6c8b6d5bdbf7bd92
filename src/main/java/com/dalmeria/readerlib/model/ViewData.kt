/*
 * Base for positioned, sized items that hold a view strongly, with a softly held bitmap, a drawn
 * flag and a tag.
 */
package com.dalmeria.readerlib.model

import android.graphics.Bitmap
import android.view.View

import java.lang.ref.SoftReference

open class ViewData(position: DataPosition, var width: Int, var height: Int) : ContentData(position) {
    var bitmap: SoftReference<Bitmap>? = null
    var isDrawed = false
    var view: View? = null
    var tag = ""
}
