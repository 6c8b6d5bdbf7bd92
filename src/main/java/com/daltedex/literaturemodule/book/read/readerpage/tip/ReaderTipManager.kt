package com.daltedex.literaturemodule.book.read.readerpage.tip

import com.daltedex.literaturemodule.book.read.readerpage.toast.ToastManager

/** Tips over the reader page: placed below the top inset, dismissed when the page is touched. */
object ReaderTipManager {
    fun setTopOffset(offset: Int) = ToastManager.setTopOffset(offset)

    fun dismiss() = ToastManager.dismissIfExpired()
}
