/*
 * Click listener that ignores clicks, shared as one instance for buttons of fonts already in use.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.view.View

internal class InUseClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}

    companion object {
        private val INSTANCE = InUseClickListener()
        val instance: InUseClickListener
                get() = INSTANCE
    }
}
