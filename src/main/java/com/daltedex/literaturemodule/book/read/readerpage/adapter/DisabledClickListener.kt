/*
 * Click listener that does nothing, shared as one instance so a button can be made inert without a
 * lambda.
 */
package com.daltedex.literaturemodule.book.read.readerpage.adapter

import android.view.View

internal class DisabledClickListener : View.OnClickListener {
    override fun onClick(v: View?) {}

    companion object {
        private val INSTANCE = DisabledClickListener()
        val instance: DisabledClickListener
                get() = INSTANCE
    }
}
