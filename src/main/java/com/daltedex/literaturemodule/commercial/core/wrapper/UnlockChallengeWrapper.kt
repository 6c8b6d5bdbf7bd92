/*
 * Shows an unlock-challenge prompt inside the reader and shows a reward dialog when the challenge
 * is claimed. checkUnlockChallenge asks UnlockChallengeDelegate whether to count an unlock.
 * Depending on the answer, it either claims the reward at once through doUnlockChallenge or builds
 * a push view whose click opens the ongoing-challenge dialog. The single pushView reference is
 * cleared in three cases: when the view dismisses itself, when the visible page changes, or when
 * destroy runs.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import android.widget.RelativeLayout
import androidx.lifecycle.lifecycleScope
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.view.ReaderUnlockChallengePushView
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import com.daltedex.literaturemodule.welfare.dialog.UnlockChallengeOngoingDialog
import com.daltedex.literaturemodule.welfare.dialog.UnlockChallengeRewardDialog
import com.dalmeria.readerlib.model.PageData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UnlockChallengeWrapper(
    private val activity: BaseADReaderActivity,
    wrappers: MutableList<BaseCommercialWrapper>
) : BaseCommercialWrapper(activity, wrappers) {

    fun getActivity(): BaseADReaderActivity {
        return activity
    }

    private var pushView: ReaderUnlockChallengePushView? = null

    /**
     * Handed to each push view so that when it dismisses itself the wrapper drops its reference,
     * and later page changes or destroy calls find nothing to dismiss.
     */
    private val dismissAction = { pushView = null }

    private fun showOngoingDialog() {
        UnlockChallengeOngoingDialog.show(
            activity.supportFragmentManager,
            "unlock",
            activity.currentBookId.toInt(),
            activity.chapterIndex
        )
    }

    private fun showPushView() {
        pushView = ReaderUnlockChallengePushView(activity).apply {
            setDismissAction(this@UnlockChallengeWrapper.dismissAction)
            setClickAction {
                showOngoingDialog()
            }
        }
        // The show call runs in a launched coroutine, and pushView is read again there, so a view
        // cleared before the coroutine runs is never attached to reader_root.
        activity.lifecycleScope.launch(Dispatchers.Main) {
            delay(0)
            pushView?.show(
                activity.findViewById<RelativeLayout>(R.id.reader_root),
                activity.currentBookId.toInt(),
                activity.chapterIndex
            )
        }
    }

    /** Returns true only when the push view is shown. */
    fun checkUnlockChallenge(): Boolean {
        // A null answer means no challenge applies and returns false. True claims the reward with
        // no push view and still returns false. False shows the push view and returns true.
        val result = UnlockChallengeDelegate.instance.tryIncrementUnlock(false) ?: return false
        return if (result) {
            claimReward("unlock")
            false
        } else {
            showPushView()
            true
        }
    }

    /**
     * The reward dialog appears only when doUnlockChallenge reports success. A failed claim shows
     * nothing, and the fragment manager is fetched before the callback.
     */
    fun claimReward(source: String) {
        val fm = activity.supportFragmentManager
        UnlockChallengeDelegate.instance.doUnlockChallenge { success, unlockTimes, reachedMax, maxTimes ->
            if (success) {
                UnlockChallengeRewardDialog.show(
                    fm, source, activity.currentBookId.toInt(), activity.chapterIndex, unlockTimes, reachedMax, maxTimes
                )
            }
        }
    }

    private var lastPageKey = ""

    fun onPageChanged(page: PageData) {
        // Chapter id and position form the key, for example chapter 12 at position 3 gives "12_3".
        // Repeated calls for the same page keep the current push view.
        val pageKey = "${page.chapterId}_${page.position}"
        if (lastPageKey != pageKey) {
            pushView?.dismissImmediately()
            pushView = null
            lastPageKey = pageKey
        }
    }

    override fun destroy() {
        // On destroy, onDismissed is called rather than dismissImmediately.
        pushView?.onDismissed()
        pushView = null
    }
}
