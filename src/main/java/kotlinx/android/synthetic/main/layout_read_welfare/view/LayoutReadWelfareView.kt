// Accessors for the views of layout layout_read_welfare, found by id, as the removed Kotlin Android
// Extensions plugin made them (it no longer exists, so the build has them written out).
@file:Suppress("UNCHECKED_CAST", "unused")

package kotlinx.android.synthetic.main.layout_read_welfare.view

import android.view.View
import com.daltedex.literaturemodule.R
/**
 * ProgressBar clamps setProgress to its max, so a reward count larger than max simply shows a full
 * bar.
 */
val View.bountyA_Progress: android.widget.ProgressBar get() = findViewById(R.id.bountyA_Progress)
val View.bountyA_Reward: android.widget.TextView get() = findViewById(R.id.bountyA_Reward)
/**
 * bountyArea and challengeArea are plain View handles, suited to showing or hiding a whole section
 * at once.
 */
val View.bountyArea: android.view.View get() = findViewById(R.id.bountyArea)
val View.challengeArea: android.view.View get() = findViewById(R.id.challengeArea)
val View.challengeProgress: android.widget.ProgressBar get() = findViewById(R.id.challengeProgress)
val View.challengeTimer: android.widget.TextView get() = findViewById(R.id.challengeTimer)
val View.challengeText: android.widget.TextView get() = findViewById(R.id.challengeText)
val View.giftBtmGot: android.widget.TextView get() = findViewById(R.id.giftBtmGot)
val View.giftBtmNext: android.widget.TextView get() = findViewById(R.id.giftBtmNext)
val View.giftCoin: android.widget.TextView get() = findViewById(R.id.giftCoin)
val View.giftEnter: android.widget.TextView get() = findViewById(R.id.giftEnter)
val View.giftEnterReward: android.widget.TextView get() = findViewById(R.id.giftEnterReward)
/**
 * The toast-like getters return plain View, so only visibility, layout and animation calls apply
 * without a cast.
 */
val View.giftEnterToast: android.view.View get() = findViewById(R.id.giftEnterToast)
val View.giftGot: android.widget.TextView get() = findViewById(R.id.giftGot)
val View.giftGotBtmToast: android.view.View get() = findViewById(R.id.giftGotBtmToast)
val View.giftGotToast: android.view.View get() = findViewById(R.id.giftGotToast)
val View.giftIcon: android.widget.ImageView get() = findViewById(R.id.giftIcon)
val View.giftNext: android.widget.TextView get() = findViewById(R.id.giftNext)
val View.giftNextBtmToast: android.view.View get() = findViewById(R.id.giftNextBtmToast)
/**
 * Every getter here reads from the receiver downward, so it must be the inflated
 * layout_read_welfare view or an ancestor of it.
 */
val View.giftNextToast: android.view.View get() = findViewById(R.id.giftNextToast)
