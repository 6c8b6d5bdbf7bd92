/*
 * Shows an ongoing-reading push over the reader whose click skips to the next chapter, and drops
 * it when the reader moves to another page. showReaderPush returns true whenever a view is held or
 * newly created, and false only when none is held and show is false. onPageChanged keys pages by
 * chapter id and position, dismissing the view when the key changes. destroy removes the view.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import androidx.lifecycle.lifecycleScope

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.view.ReadOngoingPushView
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.dalmeria.readerlib.model.PageData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReaderPushWrapper(
    private val activity: BaseADReaderActivity,
    wrappers: MutableList<BaseCommercialWrapper>
) : BaseCommercialWrapper(activity, wrappers) {

    private var pushView: ReadOngoingPushView? = null
    private var pageKey = ""

    fun getActivity(): BaseADReaderActivity {
        return activity
    }

    fun showReaderPush(show: Boolean): Boolean {
        // A held view makes this return true even when show is false, so callers see true while
        // the push exists.
        if (pushView != null) {
            return true
        }

        if (!show) {
            return false
        }

        val readerPushView = ReadOngoingPushView(activity)
        readerPushView.setDismissAction(dismissAction)
        readerPushView.setClickAction {
            // Clicking moves the reader to the next chapter, which changes the page key and so
            // dismisses this push through onPageChanged.
            activity.readFactory.skipNextChapter()
        }
        pushView = readerPushView
        activity.lifecycleScope.launch(Dispatchers.Main) {
            delay(0)

            val bookStrId = getActivity().currentBookId to getActivity().chapterIndex
            pushView?.show(
                getActivity().findViewById(R.id.reader_root),
                bookStrId
            )
        }

        // Returns true at once, although the view appears only when the posted coroutine runs.
        return true
    }

    // dismiss the push once the reader moves to another page
    fun onPageChanged(page: PageData) {
        // For example, chapterId 12 at position 3 gives "12_3", and moving to position 4 gives
        // "12_4", which differs and dismisses the view. pageKey starts empty, so the first page
        // seen always counts as a change.
        val curPageKey = "${page.chapterId}_${page.position}"
        if (pageKey != curPageKey) {
            pushView?.dismiss()
            pushView = null

            pageKey = curPageKey
        }
    }

    override fun destroy() {
        // The field is also cleared, so a show coroutine that runs late finds null and shows
        // nothing.
        pushView?.removeSelf()
        pushView = null
    }

    private val dismissAction: () -> Unit = {
        pushView = null
    }
}
