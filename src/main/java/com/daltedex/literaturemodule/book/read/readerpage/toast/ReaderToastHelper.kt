package com.daltedex.literaturemodule.book.read.readerpage.toast

import android.view.View

/** Shows a reader toast through ToastManager with side margins (dp) and an offset from the gravity edge (dp). */
object ReaderToastHelper {
    fun show(toast: View, xOffset: Int, gravity: Int, yOffset: Float = 0f) {
        ToastManager.showToast(
            toast,
            gravity = gravity,
            leftMargin = xOffset.toFloat(),
            rightMargin = xOffset.toFloat(),
            topMargin = yOffset,
            bottomMargin = yOffset
        )
    }
}
