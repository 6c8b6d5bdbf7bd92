/*
 * Puts the given bitmap into the held ImageView when invoked as a function.
 */
package com.daltedex.literaturemodule.utils.nightmode

import android.graphics.Bitmap
import android.widget.ImageView

class BindSrcLambda(val imageView: ImageView) : Function1<Bitmap, Unit>{
    override fun invoke(p1: Bitmap) {
        imageView.setImageBitmap(p1)
    }

}
