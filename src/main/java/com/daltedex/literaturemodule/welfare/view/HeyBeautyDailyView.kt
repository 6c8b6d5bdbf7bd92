/*
 * Fills a daily task panel of seven rows from a WelfareHeyBeautyEntity and then reports a show
 * event. bind sums coins and card time for the header and hands each of the first seven dailyBean
 * entries to bindTaskRow for the row at the same position. It also wires the tip and action views
 * to the caller's listener and, until the tip has been placed, waits for the subtitle's layout
 * pass so onSubTitleLaidOut can move the tip icon beside the text. Child views are fetched through
 * findCachedView, which keeps each found view in a map built on first use.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyDailyBean
import com.daltedex.literaturemodule.welfare.bean.WelfareHeyBeautyEntity
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate

class HeyBeautyDailyView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {
    init {
        // Inflating with this view as root attaches the layout's children directly, so every
        // findCachedView lookup below depends on this running first.
        LayoutInflater.from(context).inflate(R.layout.view_hey_beauty_daily, this)
    }

    /**
     * Set only by onSubTitleLaidOut and never cleared, so the tip is moved at most once per view
     * instance even if bind runs again with a different subtitle.
     */
    private var tipPositioned = false
    /**
     * Created on the first findCachedView call and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun bind(info: WelfareHeyBeautyEntity, listener: OnClickListener) {
        // Every entry adds to the total, not just the first seven shown. For example, coins 10, 20
        // and 30 give "+60", and a null dailyTask or dailyBean gives "+0".
        var dailyTotal = 0
        val dailyTask = info.dailyTask
        dailyTask?.dailyBean?.forEach {
            dailyTotal += it.coins
        }
        val dailyReward = findCachedView(R.id.dailyReward) as DDinProSemiBoldTextView
        dailyReward.text = "+$dailyTotal"

        // The value returned by toCardDays picks the string: R.string.joy_no_ad_card_030 when it
        // is above 1, and R.string.joy_no_ad_card_029 for 1, 0 or less.
        val cardTotalDays = HeyBeautyDelegate.toCardDays(dailyTask?.totalCardDur)
        val dailyRewardCard = findCachedView(R.id.dailyRewardCard) as DDinProSemiBoldTextView
        dailyRewardCard.setText(if (cardTotalDays > 1)
            ResUtils.formatString(R.string.joy_no_ad_card_030, cardTotalDays)
        else
            ResUtils.formatString(R.string.joy_no_ad_card_029, cardTotalDays))

        // This is the same cached view as dailyRewardCard. Its text is set above either way, but
        // it is hidden when the card time comes to 0 days.
        val dailyRewardCardVisibility = findCachedView(R.id.dailyRewardCard) as DDinProSemiBoldTextView
        dailyRewardCardVisibility.visibility = if (cardTotalDays > 0) View.VISIBLE else View.GONE

        // Rows are matched to list positions 0 to 6. A missing index leaves that row exactly as
        // the layout or an earlier bind left it.
        dailyTask?.dailyBean?.getOrNull(0)?.let {
            bindTaskRow(it, false,
                findCachedView(R.id.dailyTask1) as ConstraintLayout,
                findCachedView(R.id.dailyTask1_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask1_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask1_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask1_done) as FrameLayout)
        }

        dailyTask?.dailyBean?.getOrNull(1)?.let {
            bindTaskRow(it, false,
                findCachedView(R.id.dailyTask2) as ConstraintLayout,
                findCachedView(R.id.dailyTask2_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask2_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask2_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask2_done) as FrameLayout)
        }

        dailyTask?.dailyBean?.getOrNull(2)?.let {
            bindTaskRow(it, false,
                findCachedView(R.id.dailyTask3) as ConstraintLayout,
                findCachedView(R.id.dailyTask3_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask3_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask3_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask3_done) as FrameLayout)
        }

        dailyTask?.dailyBean?.getOrNull(3)?.let {
            bindTaskRow(it, false,
                findCachedView(R.id.dailyTask4) as ConstraintLayout,
                findCachedView(R.id.dailyTask4_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask4_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask4_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask4_done) as FrameLayout)
        }

        dailyTask?.dailyBean?.getOrNull(4)?.let {
            bindTaskRow(it, false,
                findCachedView(R.id.dailyTask5) as ConstraintLayout,
                findCachedView(R.id.dailyTask5_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask5_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask5_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask5_done) as FrameLayout)
        }

        dailyTask?.dailyBean?.getOrNull(5)?.let {
            bindTaskRow(it, false,
                findCachedView(R.id.dailyTask6) as ConstraintLayout,
                findCachedView(R.id.dailyTask6_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask6_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask6_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask6_done) as FrameLayout)
        }

        // The seventh row is the only one passed big = true, which selects the larger background
        // drawables in bindTaskRow.
        dailyTask?.dailyBean?.getOrNull(6)?.let {
            bindTaskRow(it, true,
                findCachedView(R.id.dailyTask7) as ConstraintLayout,
                findCachedView(R.id.dailyTask7_reward) as ManropeBoldTextView,
                findCachedView(R.id.dailyTask7_card) as DDinProSemiBoldTextView,
                findCachedView(R.id.dailyTask7_date) as ManropeRegularTextView,
                findCachedView(R.id.dailyTask7_done) as FrameLayout)
        }

        // Deferring to the global layout callback means the subtitle has a text layout when the
        // tip is measured against it. If bind runs again before that layout, another listener is
        // added, but the tipPositioned guard makes later calls do nothing.
        if (!tipPositioned) {
            val dailySubTitle = findCachedView(R.id.dailySubTitle) as ManropeRegularTextView
            dailySubTitle.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself after its first call, so positioning is tried
                    // once per added listener.
                    this@HeyBeautyDailyView.onSubTitleLaidOut()
                    val subTitle = findCachedView(R.id.dailySubTitle) as ManropeRegularTextView?
                    subTitle?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            })
        }

        // The tip and the action share one listener, so the caller has to tell them apart by the
        // clicked view.
        val dailyTip = findCachedView(R.id.dailyTip) as AppCompatImageView
        dailyTip.setOnClickListener(listener)

        val dailyAction = findCachedView(R.id.dailyAction) as ManropeBoldTextView
        dailyAction.setOnClickListener(listener)

        // Each event value comes from the lines below: status is the delegate's count, and kind,
        // style and reward are each 1 or 0. For example, two card days give style 1.
        val dailyCompleted = HeyBeautyDelegate.countRewardedDailyTasks()
        val dailyIsInstalled: Int = if (HeyBeautyDelegate.isPuzzleGameInstalled()) 1 else 0
        val dailyRewardCardCount = if (cardTotalDays > 0) 1 else 0
        // A missing today entity or null cards counts as 0, so reward is 0.
        val dailyHasVideo = if ((info.getTodayDailyEntity()?.cards ?: 0L) > 0L) 1 else 0
        EventReporter.reportPath(
            "rewards_game_hb_task4_show", mapOf(
                "status" to dailyCompleted,
                "kind" to dailyIsInstalled,
                "style" to dailyRewardCardCount,
                "reward" to dailyHasVideo
            )
        )
    }

    /**
     * Fills one row. When big is true, the larger pair of backgrounds is used.
     */
    private fun bindTaskRow(bean: WelfareHeyBeautyDailyBean, big: Boolean, row: View, reward: TextView, card: TextView, date: TextView, done: View) {
        reward.text = "+${bean.coins}"
        val cardDays = HeyBeautyDelegate.toCardDays(bean.cards)
        card.setText(if (cardDays > 1)
            ResUtils.formatString(R.string.joy_no_ad_card_030, cardDays)
        else
            ResUtils.formatString(R.string.joy_no_ad_card_029, cardDays))

        // The card label is shown only while there is card time and the reward has not been taken.
        // Once hasReward is true, the done overlay replaces it.
        card.visibility = if (cardDays > 0 && !bean.hasReward) View.VISIBLE else View.GONE
        date.text = bean.dateName
        done.visibility = if (bean.hasReward) View.VISIBLE else View.GONE
        // isHighlight and big together choose one of four drawables, for example highlight with
        // big gives shape_hey_beauty_daily_big_highlight.
        row.setBackgroundResource(if (bean.isHighlight) {
            if (big) R.drawable.shape_hey_beauty_daily_big_highlight else R.drawable.shape_hey_beauty_daily_highlight
        } else {
            if (big) R.drawable.shape_hey_beauty_daily_big else R.drawable.shape_hey_beauty_daily
        })
    }

    // Places the tip icon right after the last character of the subtitle text.
    private fun onSubTitleLaidOut() {
        // This guards against listeners added by repeated bind calls before the first layout.
        if (tipPositioned) return

        val subTitle = findCachedView(R.id.dailySubTitle) as ManropeRegularTextView? ?: return
        val tip = findCachedView(R.id.dailyTip) as AppCompatImageView? ?: return
        // An offset equal to the text length is the position just after the last character.
        val endOffset = subTitle.length()
        val subTitleLayout = subTitle.layout
        val textLineBound = Rect()
        subTitleLayout.getLineBounds(subTitleLayout.getLineForOffset(endOffset), textLineBound)
        // This is the horizontal position of that offset within its own line, so for wrapped text
        // it is measured on the last line.
        val textWidth = subTitleLayout.getSecondaryHorizontal(endOffset)
        val tipLayoutParams = tip.layoutParams as ViewGroup.MarginLayoutParams
        // The value is truncated, and then DimenUtils.dpToPx(1) is added. For example, an end
        // position of 120.6 with dpToPx(1) returning 3 gives a start margin of 123.
        tipLayoutParams.marginStart = textWidth.toInt() + DimenUtils.dpToPx(1)
        tip.layoutParams = tipLayoutParams
        tip.visibility = View.VISIBLE
        tipPositioned = true
    }

    /**
     * Kotlin's getOrPut treats a stored null as absent, so an id not found in the tree is searched
     * again on every call. Callers cast the result with non-null casts, so a missing view or one
     * of another type throws.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        return viewCache!!.getOrPut(id) { findViewById(id) }
    }
}
