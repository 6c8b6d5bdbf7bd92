/*
 * Opens the reward dialog with the given progress, unlock state and coin reward, but only when
 * canOpen is true; otherwise the click does nothing.
 */
package com.daltedex.literaturemodule.welfare.view

import androidx.fragment.app.FragmentManager
import com.daltedex.literaturemodule.welfare.dialog.UnlockChallengeRewardDialog

internal class UnlockChallengeClickHandler(private val fm: FragmentManager) : (Boolean, Int, Boolean, Int) -> Unit {

    override fun invoke(canOpen: Boolean, progress: Int, isUnlocked: Boolean, rewardBookCoin: Int) {
        if (canOpen) {
            UnlockChallengeRewardDialog.show(fm, "reward", 0, 0, progress, isUnlocked, rewardBookCoin)
        }
    }
}
