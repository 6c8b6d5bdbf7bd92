package com.daltedex.literaturemodule.book.detail

import android.view.View

/** A chapter row of the detail catalog was tapped (the reader is being opened). */
interface CatalogClickListener {
    fun onCatalogClick(view: View)
}
