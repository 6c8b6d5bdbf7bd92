/*
 * Shows a festival reward push view over the reader when the festival activity is valid and the
 * delegate returns a reward item, and holds at most one such view at a time. tryShowPushView
 * checks the held view and the delegate, then showPushView builds the view, stores it and posts
 * its display to the main thread. The view's dismiss action clears the field, which lets a later
 * call show again.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import androidx.lifecycle.lifecycleScope

import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.view.ActFestivalPushView
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActFestivalWrapper(
    private val activity: BaseADReaderActivity,
    wrappers: MutableList<BaseCommercialWrapper>
) : BaseCommercialWrapper(activity, wrappers) {

    private var pushView: ActFestivalPushView? = null

    fun getActivity(): BaseADReaderActivity {
        return activity
    }

    // return if view show success
    fun tryShowPushView(): Boolean {
        // A held view means one is showing or waiting to show, so no second one is built until its
        // dismiss action sets the field back to null.
        if (pushView != null) {
            return false
        }
        if (!ActFestivalDelegate.instance.isActValid) {
            return false
        }

        // Reached only after both guards pass, so advanceBigCoinsChapter is not called while a
        // view is held or the activity is invalid.
        val rewardItem = ActFestivalDelegate.instance.advanceBigCoinsChapter()
        if (rewardItem != null) {
            showPushView(rewardItem)
            return true
        }

        return false
    }

    private fun showPushView(rewardItem: WelfareActFestivalRewardItem) {
        val actFestivalPushView = ActFestivalPushView(activity)
        actFestivalPushView.setDismissAction {
            pushView = null
        }
        // Stored before the coroutine runs, so a repeat call in the meantime returns false at the
        // first guard.
        pushView = actFestivalPushView
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // delay with zero returns without suspending; the deferral comes from launching on
            // Dispatchers.Main, which posts the body to run after the current main-thread work.
            delay(0)

            val bookStrId = getActivity().currentBookId to getActivity().chapterIndex
            // pushView is read again here rather than captured, so a view dismissed before this
            // body runs is not shown.
            pushView?.show(getActivity().findViewById(R.id.reader_root), rewardItem, bookStrId)
        }
    }

}
