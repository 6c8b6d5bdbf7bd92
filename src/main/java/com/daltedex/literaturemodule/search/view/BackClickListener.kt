/*
 * Handles the search bar's back button by recording a "back" path click, hiding the keyboard and
 * closing the activity; the context must be a SearchContainerActivity or the cast throws.
 */
package com.daltedex.literaturemodule.search.view

import android.content.Context
import android.view.View
import com.daltedex.literaturemodule.search.SearchContainerActivity

internal class BackClickListener(private val context: Context) : View.OnClickListener {
    override fun onClick(v: View?) {
        (context as SearchContainerActivity).let {
            it.trackPathClick("back")
            it.hideKeyboard()
            it.finish()
        }
    }
}
