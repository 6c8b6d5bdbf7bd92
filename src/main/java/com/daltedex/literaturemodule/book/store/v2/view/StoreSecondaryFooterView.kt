/*
 * A store footer whose "more" text starts a tab switch. A tap first writes the requested tab and
 * the page label into companion fields shared by all instances. It then reports a see-more event
 * for either the new-book or the finish-book page and broadcasts ACTION_CHOOSE_TAB with a "slide"
 * extra of 2. Last, it runs the optional callback. Because the companion fields are written before
 * the broadcast, code that reacts to it can read them.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.broadcast.BroadcastCenter
import com.daltedex.literaturemodule.R

class StoreSecondaryFooterView @JvmOverloads constructor(context: Context, attr: AttributeSet? = null) :
        ConstraintLayout(context, attr) {

    private var moreCallback: (() -> Unit)? = null
    private var gender: Int = 0
    private var label: String? = null

    init {
        inflate(context, R.layout.holder_store_secondary_footer, this)
        findViewById<TextView>(R.id.tv_more).setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("slide", 2)
            // A gender of 0 maps to BOY; any other value maps to GIRL.
            if (gender == 0) {
                pendingTab = ChangeToTab.BOY
            } else {
                pendingTab = ChangeToTab.GIRL
            }
            pageTag = label
            // Only the exact label "new_book" reports under the new-book path; null or any other
            // label reports under the finish-book path.
            if (pageTag == "new_book") {
                EventReporter.reportValue(
                    "path_new_book_page",
                    "key_see_more_click",
                    "show_$gender"
                )
            } else {
                EventReporter.reportValue(
                    "path_finish_book_page",
                    "key_see_more_click",
                    "show_$gender"
                )
            }
            // The broadcast center is a shared instance, so the action and extras are set
            // immediately before send.
            val broadcast = BroadcastCenter.getInstance()
            broadcast.setAction("ACTION_CHOOSE_TAB")
            broadcast.putExtras(bundle)
            broadcast.send()
            // The callback runs only after the broadcast has been sent.
            moreCallback?.invoke()
        }
    }

    /**
     * Each tab carries its gender code; NONE (-1) is the value held before any tap.
     */
    enum class ChangeToTab(val gender: Int) {
        NONE(-1),
        BOY(0),
        GIRL(1)
    }

    companion object {

        /**
         * These fields are static and shared by every footer, so the most recent tap overwrites
         * them.
         */
        var pendingTab: ChangeToTab = ChangeToTab.NONE
        var pageTag: String? = null
    }
}
