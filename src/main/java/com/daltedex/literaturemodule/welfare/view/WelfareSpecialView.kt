/*
 * Fills a white panel of reward task cards. Each bind step reads one delegate or manager, shows or
 * hides its card container, sets text and button styling, and points the action button at this
 * view. bind runs those steps and then updateSpaces, which sets every spacer from the visibility
 * the steps left behind, so it has to come last. Coupon and challenge countdowns run as coroutine
 * Jobs started only when the context is an MvpView; resume and pause start and cancel them through
 * the active flag. onClick and reportExposure send analytics events and open screens or dialogs,
 * reading status fields filled during binding and the game count filled by reportExposure.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import com.daltedex.jlpurchase.model.WelfareUnlockChallengeEntity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketDialog
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketUseDialog
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareFragment
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.adapter.WelfareAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.delegate.UnlockChallengeDelegate
import com.daltedex.literaturemodule.welfare.dialog.ContinueReadGiftDialog
import com.daltedex.literaturemodule.welfare.dialog.ReadingChallengeDialog
import com.daltedex.literaturemodule.welfare.dialog.UnlockChallengeDialog
import com.daltedex.literaturemodule.welfare.dialog.UnlockChallengeOngoingDialog
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import kotlinx.coroutines.Job

/**
 * Acts as its own click listener: action buttons are given this view, and onClick tells them apart
 * by view id, so a new button needs both a setOnClickListener(this) in its bind step and a branch
 * in onClick.
 */
class WelfareSpecialView(context: Context, attributeSet: AttributeSet) :
    ConstraintLayout(context, attributeSet), View.OnClickListener {

    init {
        // Inflating with this view as the root puts the layout's children directly inside it,
        // which is why the rest of the class can find every card container with findViewById on
        // this.
        LayoutInflater.from(context).inflate(R.layout.view_welfare_special, this)
        setBackgroundColor(Color.WHITE)
    }

    /**
     * Countdown for the coupon card; startCouponTimer cancels any running job before storing the
     * new one, and pause cancels and clears it.
     */
    private var couponJob: Job? = null
    /**
     * Countdown for whichever challenge the card shows; restartChallengeTimer picks the reading or
     * the unlock challenge, so at most one of the two timers is held here.
     */
    private var challengeJob: Job? = null
    /**
     * Set by bindHeyBeauty to 1, 2 or 3 by the state of that sub-card and sent as status in its
     * click and show events; it stays 0 until a heyBeauty entity has been bound.
     */
    private var heyBeautyStatus: Int = 0
    /**
     * Same as heyBeautyStatus but for the merge game sub-card, written in the mergeGame branch of
     * bindHeyBeauty.
     */
    private var mergeGameStatus: Int = 0
    /**
     * Count of game sub-cards visible at the last reportExposure, 1 or 2; onClick sends this
     * value, so a game click before any reportExposure reports 0.
     */
    private var welfareGameNum: Int = 0
    /**
     * Written by setUnlockChallenge as 0 to 3 and sent as type in the unlock challenge click and
     * show events; binding the reading challenge leaves it unchanged.
     */
    private var unlockChallengeStatus: Int = 0
    // 活跃状态
    private var active: Boolean = true
    // first：奖励卡天数，second：安装状态，third：游玩奖励天数是否达标
    private var heyBeautyInfo: Triple<Int, Int, Int> = Triple(0, 0, 0)

    /**
     * Each step decides its own card's visibility independently. bindCoupon and bindChallenge also
     * try to start their timers, which only happens while active is true and their containers are
     * visible.
     */
    fun bind(callback: WelfareAdapter.WelfareAdapterCallback) {
        bindSubsRead()
        bindContinueRead()
        bindUnlockTicket()
        bindCoupon()
        bindActFestival()
        bindPurchaseAct()
        bindChallenge()
        bindBounty()
        bindReading()
        bindGame()
        bindHeyBeauty()
        // Runs after all bind steps because it reads the container visibility they just set;
        // calling it earlier would leave spacers matching the previous binding.
        updateSpaces()
    }

    /**
     * active is set before the timers because both start functions return at once while it is
     * false; each also returns when its own container is hidden, so a hidden card starts nothing.
     */
    fun resume() {
        active = true
        startCouponTimer()
        restartChallengeTimer()
    }

    /**
     * Clearing active stops startCouponTimer and restartChallengeTimer from starting a new
     * countdown while paused, even when bind or a dialog callback runs in the meantime.
     */
    fun pause() {
        active = false
        couponJob?.cancel()
        couponJob = null
        challengeJob?.cancel()
        challengeJob = null
    }

    /**
     * Shows the first task of the VipDelegate welfare task; a null entity, a null task list and an
     * empty list all hide the card.
     */
    private fun bindSubsRead() {
        val entity = VipDelegate.getWelfareTask()
        val task = entity?.tasks?.firstOrNull()
        if (task == null) {
            findViewById<ConstraintLayout>(R.id.subsReadContainer)?.visibility = GONE
        } else {
            findViewById<ConstraintLayout>(R.id.subsReadContainer)?.visibility = VISIBLE
            findViewById<ManropeSemiBoldTextView>(R.id.subsReadTitle)?.text = task.taskTitle
            findViewById<ManropeBoldTextView>(R.id.subsReadReward)?.text = "+${task.rewardNum}"
            findViewById<ManropeRegularTextView>(R.id.subsReadSubTitle)?.text = task.taskSubTitle
            // An acquired task gets the grey style and loses its listener, so tapping it does
            // nothing; otherwise the button reports a click and opens home tab 1 through onClick.
            if (task.isAcquired) {
                findViewById<ManropeSemiBoldTextView>(R.id.subsReadAction).apply {
                    setText(R.string.joy_welfare_020)
                    setTextColor(Color.parseColor("#A1A1A1"))
                    setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
                    setOnClickListener(null)
                }
            } else {
                findViewById<ManropeSemiBoldTextView>(R.id.subsReadAction).apply {
                    setText(R.string.joy_welfare_019)
                    setTextColor(Color.WHITE)
                    setBackgroundResource(R.drawable.shape_welfare_special_go)
                    setOnClickListener(this@WelfareSpecialView)
                }
            }
        }
    }

    /**
     * Card for ContinueReadGiftDelegate.currentAct; a null act hides it and leaves its texts as
     * they were.
     */
    private fun bindContinueRead() {
        val data = ContinueReadGiftDelegate.currentAct
        if (data == null) {
            findViewById<ConstraintLayout>(R.id.continueReadContainer).visibility = GONE
        } else {
            findViewById<ConstraintLayout>(R.id.continueReadContainer).visibility = VISIBLE
            findViewById<ManropeSemiBoldTextView>(R.id.continueReadTitle).text = data.title
            findViewById<ManropeRegularTextView>(R.id.continueReadSubTitle).text = data.subTitle
            findViewById<ManropeBoldTextView>(R.id.continueReadReward).text =
                "+${data.totalRewardNum}"
            // More than one valid day shows a counted text, e.g. validDay 3 formats
            // joy_welfare_249 with 3; validDay 1, 0 or negative all fall to the fixed
            // joy_welfare_250 text.
            val leftDays = data.validDay
            findViewById<ManropeRegularTextView>(R.id.continueReadTimer).text =
                if (leftDays > 1) ResUtils.formatString(R.string.joy_welfare_249, leftDays) else ResUtils.getString(R.string.joy_welfare_250)
            findViewById<ManropeSemiBoldTextView>(R.id.continueReadAction).setOnClickListener(this)
        }
    }

    /**
     * Re-buy coupon card. The reward and subtitle both show maxDiscount, e.g. 30 shows 30% and
     * fills joy_welfare_050 with 30.
     */
    private fun bindCoupon() {
        val coupon = CouponDelegate.getReBuyCoupon()
        if (coupon == null) {
            findViewById<ConstraintLayout>(R.id.couponContainer).visibility = GONE
        } else {
            findViewById<ConstraintLayout>(R.id.couponContainer).visibility = VISIBLE
            findViewById<ManropeBoldTextView>(R.id.couponReward).text =
                "${coupon.maxDiscount}%"
            findViewById<ManropeRegularTextView>(R.id.couponSubTitle).text =
                String.format(ResUtils.getString(R.string.joy_welfare_050), coupon.maxDiscount)
            // Status 100 gets the solid style with white text and joy_welfare_051; any other
            // status gets the outlined orange style with joy_welfare_052. The listener is set on
            // both paths.
            if (coupon.status == 100) {
                findViewById<ManropeSemiBoldTextView>(R.id.couponAction).apply {
                    setText(R.string.joy_welfare_051)
                    setTextColor(Color.WHITE)
                    setBackgroundResource(R.drawable.shape_welfare_special_go)
                }
            } else {
                findViewById<ManropeSemiBoldTextView>(R.id.couponAction).apply {
                    setText(R.string.joy_welfare_052)
                    setTextColor(Color.parseColor("#FF4E1C"))
                    setBackgroundResource(R.drawable.shape_welfare_reading_continue)
                }
            }
            findViewById<ManropeSemiBoldTextView>(R.id.couponAction).setOnClickListener(this)
            // Called only after the container was made visible, since startCouponTimer returns
            // early when the coupon container is hidden.
            startCouponTimer()
        }
    }

    /**
     * The card shows when the welfare ticket entity exists and either canGet is true or the user
     * still holds tickets; when both hold, the claim styling wins.
     */
    private fun bindUnlockTicket() {
        val welfareEntity = UnlockTicketDelegate.getWelfareTicketEntity()
        // Example: entity present, canGet false and getTotalTicketNum 2 shows the card in its use
        // style; entity present, canGet false and 0 tickets hides it.
        if (welfareEntity != null && (welfareEntity.canGet() || UnlockTicketDelegate.getTotalTicketNum() > 0)) {
            findViewById<ConstraintLayout>(R.id.unlockTicketContainer)?.visibility = VISIBLE
            findViewById<ManropeBoldTextView>(R.id.unlockTicketCount)?.text =
                "+${welfareEntity.ticketNum}"
            findViewById<ManropeBoldTextView>(R.id.unlockTicketReward)?.text =
                "+${welfareEntity.coinRewardTotal}"
            findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketTitle)?.text =
                welfareEntity.title
            findViewById<ManropeRegularTextView>(R.id.unlockTicketSubTitle)?.text =
                welfareEntity.subTitle
            // Claimable: the expiry tip is hidden and the button shows joy_welfare_051 on the
            // solid get background.
            if (welfareEntity.canGet()) {
                findViewById<ManropeRegularTextView>(R.id.unlockTicketTip)?.visibility = GONE
                findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.setBackgroundResource(
                        R.drawable.shape_welfare_special_action_get
                    )
                findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.setTextColor(
                        Color.parseColor("#FFFFFF")
                    )
                findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.text =
                    ResUtils.getString(R.string.joy_welfare_051)
            } else {
                // Held tickets: the tip shows the day count from getLatestExpireDays when it is
                // above 0, e.g. 5 fills joy_unlock_ticket_018 with 5; 0 or less hides the tip.
                val days = UnlockTicketDelegate.getLatestExpireDays()
                if (days > 0) {
                    findViewById<ManropeRegularTextView>(R.id.unlockTicketTip)?.visibility =
                        VISIBLE
                    findViewById<ManropeRegularTextView>(R.id.unlockTicketTip)?.text =
                        ResUtils.formatString(R.string.joy_unlock_ticket_018, days)
                } else {
                    findViewById<ManropeRegularTextView>(R.id.unlockTicketTip)?.visibility = GONE
                }
                findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.setBackgroundResource(
                        R.drawable.shape_welfare_reading_continue
                    )
                findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.setTextColor(
                    Color.parseColor("#FF4E1C")
                )
                findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.text =
                    ResUtils.getString(R.string.joy_welfare_052)
            }
        } else {
            findViewById<ConstraintLayout>(R.id.unlockTicketContainer)?.visibility = GONE
        }
        // Both listeners are set on every path, including when the card is hidden; onClick
        // re-reads the ticket entity instead of using the values bound here.
        findViewById<ManropeSemiBoldTextView>(R.id.unlockTicketAction)?.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.unlockTicketRules)?.setOnClickListener(this)
    }

    /**
     * Festival card from getThanksGiving; a null or invalid activity hides it and returns before
     * any text is set.
     */
    private fun bindActFestival() {
        val activity = ActFestivalDelegate.getThanksGiving()
        if (activity == null || !activity.isValid()) {
            findViewById<ConstraintLayout>(R.id.actFestivalContainer).visibility = GONE
            return
        }
        findViewById<ConstraintLayout>(R.id.actFestivalContainer).visibility = VISIBLE
        // The coupon text is hidden whenever the card shows; only the discount percent is
        // displayed, e.g. maxPercent 20 shows +20%.
        findViewById<ManropeBoldTextView>(R.id.actFestivalCoupon).visibility = GONE
        findViewById<ManropeBoldTextView>(R.id.actFestivalDiscount).text =
            "+${activity.maxPercent}%"
        // A positive big-coin count gets the orange subtitle filled with that count, e.g. 3 fills
        // joy_act_thanksgiving_009 with 3; zero or less gets the grey fixed subtitle.
        val big = ActFestivalDelegate.getBigCoinsNum()
        if (big > 0) {
            findViewById<ManropeRegularTextView>(R.id.actFestivalSubTitle).apply {
                text = ResUtils.formatString(R.string.joy_act_thanksgiving_009, big)
                setTextColor(Color.parseColor("#FF4E1C"))
            }
        } else {
            findViewById<ManropeRegularTextView>(R.id.actFestivalSubTitle).apply {
                text = ResUtils.getString(R.string.joy_act_thanksgiving_008)
                setTextColor(Color.parseColor("#919191"))
            }
        }
        findViewById<ManropeSemiBoldTextView>(R.id.actFestivalAction).setOnClickListener(this)
    }

    /**
     * Shown only when the entity exists and enableWelfare is true; otherwise hidden, whatever the
     * rest of the entity holds.
     */
    private fun bindPurchaseAct() {
        val entity = PurchaseActDelegate.getEntity()
        if (entity == null || !entity.enableWelfare) {
            findViewById<ConstraintLayout>(R.id.purchaseActContainer).visibility = GONE
        } else {
            findViewById<ConstraintLayout>(R.id.purchaseActContainer).visibility = VISIBLE
            // The icon comes from the separate getActRes resources, not from the entity itself.
            val res = PurchaseActDelegate.getActRes()
            findViewById<AppCompatImageView>(R.id.purchaseActIcon).setImageResource(res.welfareTaskIcon)
            findViewById<ManropeBoldTextView>(R.id.purchaseActDiscount).text =
                "+${entity.maxPercent}%"
            findViewById<ManropeSemiBoldTextView>(R.id.purchaseActTitle).text = entity.title
            findViewById<ManropeRegularTextView>(R.id.purchaseActSubTitle).text = entity.subTitle
            findViewById<ManropeSemiBoldTextView>(R.id.purchaseActAction).setOnClickListener(this)
        }
    }

    /**
     * One container serves both challenge kinds. When both are valid the reading challenge is
     * drawn, and the unlock challenge is drawn only when there is no reading challenge.
     */
    private fun bindChallenge() {
        val readingChallenge = ReadingChallengeDelegate.getValidEntity()
        val unlockChallenge = UnlockChallengeDelegate.getValidEntity()
        if (readingChallenge == null && unlockChallenge == null) {
            findViewById<ConstraintLayout>(R.id.challengeContainer).visibility = GONE
            return
        }
        // The container is made visible before restartChallengeTimer runs below, which returns
        // early while it is hidden.
        findViewById<ConstraintLayout>(R.id.challengeContainer).visibility = VISIBLE
        when {
            readingChallenge != null -> {
                setReadingChallenge(readingChallenge)
            }
            unlockChallenge != null -> {
                setUnlockChallenge(unlockChallenge)
            }
            else -> {}
        }
        findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setOnClickListener(this)
        // restartChallengeTimer queries both delegates again in the same priority order, so the
        // timer always matches the challenge drawn above.
        restartChallengeTimer()
    }

    /**
     * Labels come from fixed strings; only the reward and status depend on the entity.
     */
    private fun setReadingChallenge(data: WelfareReadingChallengeEntity) {
        findViewById<ManropeSemiBoldTextView>(R.id.challengeTitle).setText(R.string.joy_welfare_152)
        findViewById<ManropeRegularTextView>(R.id.challengeSubTitle).setText(R.string.joy_welfare_153)
        // Reward is the last mode's reward, 0 when the list is null or empty; e.g. modes rewarding
        // 100, 300 and 500 show +500.
        val reward = data.modeList?.lastOrNull()?.reward ?: 0
        findViewById<ManropeBoldTextView>(R.id.challengeReward).text = "+$reward"
        // Status 300 gets the outlined style, every other status the solid one; the label switch
        // below is separate and gives 200, 300 and other statuses their own text.
        if (data.status == 300) {
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction)
                .setTextColor(Color.parseColor("#66FF4E1C"))
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setBackgroundResource(
                R.drawable.shape_welfare_reading_continue
            )
        } else {
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setTextColor(Color.WHITE)
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setBackgroundResource(
                R.drawable.shape_welfare_special_go
            )
        }
        // Statuses 200 and 300 show the timer line; any other status hides it, so no countdown
        // text appears for them.
        when (data.status) {
            200 -> {
                findViewById<ManropeRegularTextView>(R.id.challengeTimer).visibility = VISIBLE
                findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_155)
            }
            300 -> {
                findViewById<ManropeRegularTextView>(R.id.challengeTimer).visibility = VISIBLE
                findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_156)
            }
            else -> {
                findViewById<ManropeRegularTextView>(R.id.challengeTimer).visibility = GONE
                findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_154)
            }
        }
    }

    /**
     * The subtitle is filled with unlockedTarget, e.g. 10 fills joy_welfare_236 with 10.
     */
    private fun setUnlockChallenge(data: WelfareUnlockChallengeEntity) {
        findViewById<ManropeSemiBoldTextView>(R.id.challengeTitle).setText(R.string.joy_welfare_235)
        findViewById<ManropeRegularTextView>(R.id.challengeSubTitle).text =
            ResUtils.formatString(R.string.joy_welfare_236, data.unlockedTarget)
        // In status 200 the purchased reward shows when isPurchased is 1, otherwise the base
        // reward; in every other status the purchased reward. E.g. base 50 and purchased 200 show
        // +50 in status 200 with isPurchased 0, and +200 in status 300.
        val reward = if (data.status == 200) {
            if (data.isPurchased == 1) {
                data.purchasedReward
            } else {
                data.baseReward
            }
        } else {
            data.purchasedReward
        }
        findViewById<ManropeBoldTextView>(R.id.challengeReward).text = "+$reward"
        // Styling follows the reading challenge: outlined for status 300, solid for the rest.
        if (data.status == 300) {
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction)
                .setTextColor(Color.parseColor("#66FF4E1C"))
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setBackgroundResource(
                R.drawable.shape_welfare_reading_continue
            )
        } else {
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setTextColor(Color.WHITE)
            findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setBackgroundResource(
                R.drawable.shape_welfare_special_go
            )
        }
        // Also records unlockChallengeStatus: 2 for status 200 waiting to claim, 1 for status 200
        // otherwise, 3 for status 300, 0 for anything else, each with its own label.
        when (data.status) {
            200 -> {
                findViewById<ManropeRegularTextView>(R.id.challengeTimer).visibility = VISIBLE
                if (data.isWaitClaim) {
                    unlockChallengeStatus = 2
                    findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_239)
                } else {
                    unlockChallengeStatus = 1
                    findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_238)
                }
            }
            300 -> {
                unlockChallengeStatus = 3
                findViewById<ManropeRegularTextView>(R.id.challengeTimer).visibility = VISIBLE
                findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_156)
            }
            else -> {
                unlockChallengeStatus = 0
                findViewById<ManropeRegularTextView>(R.id.challengeTimer).visibility = GONE
                findViewById<ManropeSemiBoldTextView>(R.id.challengeAction).setText(R.string.joy_welfare_237)
            }
        }
    }

    /**
     * Bounty card from getActiveEntity; a null entity hides it and returns.
     */
    private fun bindBounty() {
        val entity = ReadingBountyDelegate.getActiveEntity()
        if (entity == null) {
            findViewById<ConstraintLayout>(R.id.bountyContainer).visibility = GONE
            return
        }
        findViewById<ConstraintLayout>(R.id.bountyContainer).visibility = VISIBLE
        // Status 100 sets finished, which takes the last mode's rewards; other statuses take
        // getCurrentMode instead.
        val finished = entity.status == 100
        val highest = if (finished) {
            entity.modeList?.lastOrNull()
        } else {
            entity.getCurrentMode()
        }
        // A missing mode, from an empty list or no current mode, yields 0 for both coin and coupon
        // rewards.
        val reward = highest?.coinReward ?: 0
        val coupon = highest?.couponReward ?: 0
        findViewById<ManropeBoldTextView>(R.id.bountyReward).text = "+$reward"
        findViewById<ManropeBoldTextView>(R.id.bountyCoupon).text = "$coupon%"
        findViewById<ManropeBoldTextView>(R.id.bountyCoupon).visibility = GONE // 不展示折扣
        // Finished shows fixed subtitle, action and timer texts; otherwise the timer text is built
        // by ReadingBountyDelegate.formatCountDownDays from the entity.
        if (finished) {
            findViewById<ManropeRegularTextView>(R.id.bountySubTitle).text =
                ResUtils.getString(R.string.joy_bounty_002)
            findViewById<ManropeSemiBoldTextView>(R.id.bountyAction).text =
                ResUtils.getString(R.string.joy_bounty_003)
            findViewById<ManropeRegularTextView>(R.id.bountyTimer).text =
                ResUtils.getString(R.string.joy_welfare_057)
        } else {
            findViewById<ManropeRegularTextView>(R.id.bountySubTitle).text =
                ResUtils.getString(R.string.joy_bounty_004)
            findViewById<ManropeSemiBoldTextView>(R.id.bountyAction).text =
                ResUtils.getString(R.string.joy_welfare_051)
            findViewById<ManropeRegularTextView>(R.id.bountyTimer).text =
                ReadingBountyDelegate.formatCountDownDays(entity)
        }
        findViewById<ManropeSemiBoldTextView>(R.id.bountyAction).setOnClickListener(this)
    }

    /**
     * Reading activity card; a null act hides it and returns before the icon or texts are set.
     */
    private fun bindReading() {
        val act = ReadingActDelegate.getReadingAct()
        if (act == null) {
            findViewById<ConstraintLayout>(R.id.readingContainer).visibility = GONE
            return
        }
        findViewById<ConstraintLayout>(R.id.readingContainer).visibility = VISIBLE
        // 活动图标
        if (ReadingActDelegate.isExpansion()){
            findViewById<AppCompatImageView>(R.id.readingIcon).setImageResource(R.drawable.expansion_reading_act_icon)
        } else {
            findViewById<AppCompatImageView>(R.id.readingIcon).setImageResource(R.drawable.reading_act_icon)
        }
        findViewById<ManropeBoldTextView>(R.id.readingReward).text = "+${act.totalCoins}"
        // Both timestamps are formatted with DateTimeUtils.formatShortDate and later joined with a
        // hyphen into a range.
        val startText = DateTimeUtils.formatShortDate(act.startTimestamp)
        val endText = DateTimeUtils.formatShortDate(act.endTimestamp)
        // Status 101 shows the dayCoins subtitle and always the full range; other statuses use a
        // fixed subtitle and replace the range with joy_welfare_057 when both ends format to the
        // same text.
        if (act.status == 101) {
            findViewById<ManropeRegularTextView>(R.id.readingSubTitle).text =
                String.format(ResUtils.getString(R.string.joy_welfare_056), act.dayCoins)
            findViewById<ManropeRegularTextView>(R.id.readingTimer).text =
                "$startText-$endText"
        } else {
            findViewById<ManropeRegularTextView>(R.id.readingSubTitle).setText(R.string.joy_welfare_055)
            findViewById<ManropeRegularTextView>(R.id.readingTimer).text =
                if (startText == endText) ResUtils.getString(R.string.joy_welfare_057) else "$startText-$endText"
        }
        findViewById<ManropeSemiBoldTextView>(R.id.readingAction).setOnClickListener(this)
    }

    /**
     * Games video task card from WelfareManager; a null task hides it.
     */
    private fun bindGame() {
        val videoTask = WelfareManager.getGamesVideoTask()
        if (videoTask == null) {
            findViewById<ConstraintLayout>(R.id.gameContainer).visibility = GONE
        } else {
            findViewById<ConstraintLayout>(R.id.gameContainer).visibility = VISIBLE
            // A null or empty task list hides the container again and returns, so none of the
            // texts below are set.
            val task = videoTask.tasks?.firstOrNull() ?: run {
                findViewById<ConstraintLayout>(R.id.gameContainer).visibility = GONE
                return
            }
            // A limit above 1 shows progress, e.g. finishedNum 2 and limitNum 5 fill
            // joy_welfare_022 with 2 and 5; a limit of 1 or less uses the plain joy_welfare_021
            // title.
            findViewById<ManropeSemiBoldTextView>(R.id.gameTitle).text =
                if (task.limitNum > 1) String.format(ResUtils.getString(R.string.joy_welfare_022),
                    task.finishedNum, task.limitNum) else ResUtils.getString(R.string.joy_welfare_021)
            findViewById<ManropeBoldTextView>(R.id.gameReward).text = "+${task.rewardNum}"
            // Acquired: the ad tag is hidden, the button turns grey and its listener is removed.
            // Otherwise the ad tag shows and the button opens the game screen through onClick.
            if (task.isAcquired) {
                findViewById<ImageView>(R.id.gameAdTag).visibility = GONE
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setText(R.string.joy_welfare_020)
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setTextColor(Color.parseColor(
                    "#A1A1A1"))
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setOnClickListener(null)
            } else {
                findViewById<ImageView>(R.id.gameAdTag).visibility = VISIBLE
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setText(R.string.joy_welfare_019)
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setTextColor(Color.WHITE)
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setBackgroundResource(R.drawable.shape_welfare_special_go)
                findViewById<ManropeSemiBoldTextView>(R.id.gameAction).setOnClickListener(this)
            }
        }
    }

    /**
     * One container holds the heyBeauty and merge game sub-cards; it hides only when both entities
     * are null, and each sub-card hides when its own entity is null.
     */
    private fun bindHeyBeauty() {
        val heyBeauty = HeyBeautyDelegate.getHeyBeautyEntity()
        val mergeGame = HeyBeautyDelegate.getMergeGameEntity()

        if (heyBeauty == null && mergeGame == null) {
            findViewById<ConstraintLayout>(R.id.dalteDexGameContainer).visibility = GONE
            return
        }

        findViewById<ConstraintLayout>(R.id.dalteDexGameContainer).visibility = VISIBLE

        // 更新标题奖励（如果有 dailyTask，则是 "1000+"）
        findViewById<ManropeBoldTextView>(R.id.dalteDexGameReward).apply {
            // A heyBeauty daily task shows the fixed 1000+ text; otherwise both totals add, with a
            // missing entity counting 0, e.g. 300 and 200 show +500.
            if (heyBeauty != null && heyBeauty.hasDailyTask()) {
                text = "1000+"
            } else {
                val heyBeautyReward = heyBeauty?.totalCoins ?: 0
                val mergeGameReward = mergeGame?.totalCoins ?: 0
                val totalReward = heyBeautyReward + mergeGameReward
                text = "+$totalReward"
            }
        }

        // 时长任务、卡片奖励信息
        var cardCount = 0
        // Card days come from playRewardCard and the daily task's totalCardDur, each converted by
        // HeyBeautyDelegate.toCardDays; without a heyBeauty entity the count stays 0.
        heyBeauty?.let {
            cardCount += HeyBeautyDelegate.toCardDays(it.playRewardCard)
            cardCount += HeyBeautyDelegate.toCardDays(it.dailyTask?.totalCardDur)
        }
        // Plural text above 1, singular for exactly 1, hidden at 0 or less; e.g. 2 and 1 days make
        // 3 and use joy_no_ad_card_030.
        if (cardCount > 0) {
            findViewById<ManropeBoldTextView>(R.id.dalteDexGameRewardCard).apply {
                text = if (cardCount > 1) {
                    ResUtils.formatString(R.string.joy_no_ad_card_030, cardCount)
                } else {
                    ResUtils.formatString(R.string.joy_no_ad_card_029, cardCount)
                }
                visibility = VISIBLE
            }
        } else {
            findViewById<ManropeBoldTextView>(R.id.dalteDexGameRewardCard).visibility = GONE
        }

        // HeyBeauty 子视图
        findViewById<ConstraintLayout>(R.id.dalteDexHBContainer).visibility =
            if (heyBeauty == null) GONE else VISIBLE

        // Three states, checked in order: unreceived rewards first (status 2, orange subtitle),
        // then today's task done (status 3, grey button), else still open (status 1).
        heyBeauty?.let {
            if (it.unReceivedReward > 0) {
                findViewById<ManropeRegularTextView>(R.id.dalteDexHBSubTitle).apply {
                    text = ResUtils.formatString(R.string.joy_welfare_108, it.unReceivedReward)
                    setTextColor(Color.parseColor("#FF4E1C"))
                }
                findViewById<ManropeSemiBoldTextView>(R.id.dalteDexHBAction).apply {
                    setText(R.string.joy_welfare_051)
                    setTextColor(Color.WHITE)
                    setBackgroundResource(R.drawable.shape_welfare_special_action_get)
                }
                heyBeautyStatus = 2
            } else {
                findViewById<ManropeRegularTextView>(R.id.dalteDexHBSubTitle)
                    .setTextColor(Color.parseColor("#919191"))
                if (it.todayTaskDone()) {
                    findViewById<ManropeRegularTextView>(R.id.dalteDexHBSubTitle).setText(R.string.joy_welfare_137)
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexHBAction).apply {
                        setText(R.string.joy_welfare_020)
                        setTextColor(Color.parseColor("#A1A1A1"))
                        setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
                    }
                    heyBeautyStatus = 3
                } else {
                    // todayCanGotCoins returns a pair: first picks between joy_welfare_135 and
                    // joy_welfare_136, second is the number filled in.
                    val reward = it.todayCanGotCoins()
                    findViewById<ManropeRegularTextView>(R.id.dalteDexHBSubTitle).text =
                        ResUtils.formatString(
                            if (reward.first) R.string.joy_welfare_135 else R.string.joy_welfare_136,
                            reward.second
                        )
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexHBAction).setText(R.string.joy_welfare_109)
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexHBAction).setTextColor(Color.WHITE)
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexHBAction).setBackgroundResource(R.drawable.shape_welfare_special_go)
                    heyBeautyStatus = 1
                }
            }
            // The listener is set in all three states, so even the grey done state still opens the
            // heyBeauty screen through onClick.
            findViewById<ManropeSemiBoldTextView>(R.id.dalteDexHBAction)
                .setOnClickListener(this@WelfareSpecialView)
            // Stores the card-day total from above, 1 when installStatus is 300 else 0, and 1 when
            // playRewardDays is at least 1 else 0; it is refreshed only when a heyBeauty entity
            // exists.
            heyBeautyInfo = Triple(cardCount, if (it.installStatus == 300) 1 else 0, if (it.playRewardDays >= 1) 1 else 0)
        }

        // MergeGame 子视图
        findViewById<ConstraintLayout>(R.id.dalteDexMGContainer).visibility =
            if (mergeGame == null) GONE else VISIBLE

        // Same three-state logic as the heyBeauty sub-card, recorded in mergeGameStatus; there is
        // no card-day or install info for this sub-card.
        mergeGame?.let {
            if (it.unReceivedReward > 0) {
                findViewById<ManropeRegularTextView>(R.id.dalteDexMGSubTitle).apply {
                    text = ResUtils.formatString(R.string.joy_welfare_108, it.unReceivedReward)
                    setTextColor(Color.parseColor("#FF4E1C"))
                }
                findViewById<ManropeSemiBoldTextView>(R.id.dalteDexMGAction).apply {
                    setText(R.string.joy_welfare_051)
                    setTextColor(Color.WHITE)
                    setBackgroundResource(R.drawable.shape_welfare_special_action_get)
                }
                mergeGameStatus = 2
            } else {
                findViewById<ManropeRegularTextView>(R.id.dalteDexMGSubTitle).setTextColor(Color.parseColor("#919191"))
                if (it.todayTaskDone()) {
                    findViewById<ManropeRegularTextView>(R.id.dalteDexMGSubTitle).setText(R.string.joy_welfare_137)
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexMGAction).apply {
                        setText(R.string.joy_welfare_020)
                        setTextColor(Color.parseColor("#A1A1A1"))
                        setBackgroundResource(R.drawable.shape_welfare_special_tomorrow)
                    }
                    mergeGameStatus = 3
                } else {
                    val reward = it.todayCanGotCoins()
                    findViewById<ManropeRegularTextView>(R.id.dalteDexMGSubTitle).text =
                        ResUtils.formatString(
                            if (reward.first) R.string.joy_welfare_135 else R.string.joy_welfare_136,
                            reward.second
                        )
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexMGAction).setText(R.string.joy_welfare_109)
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexMGAction).setTextColor(Color.WHITE)
                    findViewById<ManropeSemiBoldTextView>(R.id.dalteDexMGAction).setBackgroundResource(R.drawable.shape_welfare_special_go)
                    mergeGameStatus = 1
                }
            }
            findViewById<ManropeSemiBoldTextView>(R.id.dalteDexMGAction).setOnClickListener(this@WelfareSpecialView)
        }
    }

    /**
     * Each spacer follows its card and shows only when that card and at least one later card are
     * visible, so no spacer trails the last one. The checks assume the order subscription read,
     * continue read, unlock ticket, coupon, festival, purchase, challenge, bounty, reading, game.
     */
    private fun updateSpaces() {
        val existSubsRead = findViewById<ConstraintLayout>(R.id.subsReadContainer).isVisible
        val existContinueRead = findViewById<ConstraintLayout>(R.id.continueReadContainer).isVisible
        val existUnlockTicket = findViewById<ConstraintLayout>(R.id.unlockTicketContainer).isVisible
        val existCoupon = findViewById<ConstraintLayout>(R.id.couponContainer).isVisible
        val existActFestival = findViewById<ConstraintLayout>(R.id.actFestivalContainer).isVisible
        val existPurchaseAct = findViewById<ConstraintLayout>(R.id.purchaseActContainer).isVisible
        val existChallenge = findViewById<ConstraintLayout>(R.id.challengeContainer).isVisible
        val existBounty = findViewById<ConstraintLayout>(R.id.bountyContainer).isVisible
        val existReading = findViewById<ConstraintLayout>(R.id.readingContainer).isVisible
        // The game slot counts as present if either the video game card or the shared game
        // container is visible.
        val existGame =
            findViewById<ConstraintLayout>(R.id.gameContainer).isVisible || findViewById<ConstraintLayout>(R.id.dalteDexGameContainer).isVisible
        // subsReadSpace needs a visible card among continue read, unlock ticket and coupon;
        // spacing toward the later group is left to couponSpace.
        if (!existSubsRead || (!existContinueRead && !existUnlockTicket && !existCoupon)) {
            findViewById<View>(R.id.subsReadSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.subsReadSpace).visibility = VISIBLE
        }
        if (!existContinueRead || (!existUnlockTicket && !existCoupon)) {
            findViewById<View>(R.id.continueReadSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.continueReadSpace).visibility = VISIBLE
        }
        // unlockTicketSpace only looks at the coupon card, the last one in its group.
        if (!existUnlockTicket || !existCoupon) {
            findViewById<View>(R.id.unlockTicketSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.unlockTicketSpace).visibility = VISIBLE
        }
        // couponSpace separates the two groups rather than following the coupon card alone: it
        // shows when any of the first four and any of the last six cards are visible, e.g.
        // subscription read and bounty alone still show it.
        if ((!existSubsRead && !existContinueRead && !existUnlockTicket && !existCoupon) || (!existActFestival && !existPurchaseAct && !existChallenge && !existBounty && !existReading && !existGame)) {
            findViewById<View>(R.id.couponSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.couponSpace).visibility = VISIBLE
        }
        // From here each spacer needs its own card and any later card, e.g. festival with only
        // reading visible after it shows actFestivalSpace.
        if (!existActFestival || (!existPurchaseAct && !existChallenge && !existBounty && !existReading && !existGame)) {
            findViewById<View>(R.id.actFestivalSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.actFestivalSpace).visibility = VISIBLE
        }
        if (!existPurchaseAct || (!existChallenge && !existBounty && !existReading && !existGame)) {
            findViewById<View>(R.id.purchaseActSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.purchaseActSpace).visibility = VISIBLE
        }
        if (!existChallenge || (!existBounty && !existReading && !existGame)) {
            findViewById<View>(R.id.challengeSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.challengeSpace).visibility = VISIBLE
        }
        if (!existBounty || (!existReading && !existGame)) {
            findViewById<View>(R.id.bountySpace).visibility = GONE
        } else {
            findViewById<View>(R.id.bountySpace).visibility = VISIBLE
        }
        // readingSpace only needs the game slot, the last position.
        if (!existReading || !existGame) {
            findViewById<View>(R.id.readingSpace).visibility = GONE
        } else {
            findViewById<View>(R.id.readingSpace).visibility = VISIBLE
        }
    }

    /**
     * Restarts the coupon countdown from the current coupon's remaining seconds; the tick callback
     * writes the timer text and the finish callback hides the card and recomputes spacers.
     */
    private fun startCouponTimer() {
        if (!active) {
            return
        }
        // Checked before cancelling, so a call while the card is hidden leaves any existing job
        // running.
        if (!findViewById<ConstraintLayout>(R.id.couponContainer).isVisible) {
            return
        }
        couponJob?.cancel()
        couponJob = null
        // The coupon is read again here; if it is gone since binding, the card and its spacer are
        // hidden and checkCouponState runs, without updateSpaces.
        val coupon = CouponDelegate.getReBuyCoupon()
        if (coupon != null) {
            // Without an MvpView context no job starts and the timer text keeps its last value.
            val mvpView = context as? MvpView
            if (mvpView != null) {
                val leftSec = CouponDelegate.getReBuyCouponLeftSec(coupon)
                couponJob = CouponDelegate.startCouponTimer(mvpView, leftSec, { text ->
                    findViewById<ManropeRegularTextView>(R.id.couponTimer)?.text = text
                }, {
                    // On finish the job reference is cleared first, so a later startCouponTimer
                    // does not cancel a finished job.
                    couponJob?.cancel()
                    couponJob = null
                    findViewById<ConstraintLayout>(R.id.couponContainer)?.visibility = GONE
                    findViewById<View>(R.id.couponSpace)?.visibility = GONE
                    // The coupon container was just hidden, so updateSpaces recomputes the spacers
                    // around the gap.
                    updateSpaces()
                })
            }
        } else {
            findViewById<ConstraintLayout>(R.id.couponContainer)?.visibility = GONE
            findViewById<View>(R.id.couponSpace)?.visibility = GONE
            CouponDelegate.checkCouponState()
        }
    }

    /**
     * Same guards as startCouponTimer, then the reading challenge is picked before the unlock
     * challenge, matching bindChallenge.
     */
    private fun restartChallengeTimer() {
        if (!active) {
            return
        }
        if (!findViewById<ConstraintLayout>(R.id.challengeContainer).isVisible) {
            return
        }
        challengeJob?.cancel()
        challengeJob = null
        val readingChallenge = ReadingChallengeDelegate.getValidEntity()
        val unlockChallenge = UnlockChallengeDelegate.getValidEntity()
        if (readingChallenge != null) {
            startReadingChallengeTimer(readingChallenge)
        } else if (unlockChallenge != null) {
            startUnlockChallengeTimer(unlockChallenge)
        } else {
            // Neither challenge is valid any more, so the card and its spacer are hidden;
            // updateSpaces is not run here.
            findViewById<ConstraintLayout>(R.id.challengeContainer).visibility = GONE
            findViewById<View>(R.id.challengeSpace).visibility = GONE
        }
    }

    /**
     * Starts only when needsTiming allows it, and only with an MvpView context.
     */
    private fun startReadingChallengeTimer(entity: WelfareReadingChallengeEntity) {
        val needTiming = ReadingChallengeDelegate.needsTiming(entity)
        if (!needTiming) {
            return
        }
        val mvpView = context as? MvpView
        if (mvpView != null) {
            val remainSecond = ReadingChallengeDelegate.getRemainingSeconds(entity)
            // The tick writes challengeTimer; the finish callback only drops the job, leaving the
            // card and its texts unchanged until the next bind.
            challengeJob = ReadingChallengeDelegate.startCountDown(mvpView, remainSecond, {
                findViewById<ManropeRegularTextView>(R.id.challengeTimer)?.text = it
            }, {
                challengeJob?.cancel()
                challengeJob = null
            })
        }
    }

    /**
     * Same flow as the reading challenge timer, using UnlockChallengeDelegate.isNeedTiming and
     * startActTimer.
     */
    private fun startUnlockChallengeTimer(entity: WelfareUnlockChallengeEntity) {
        val needTiming = UnlockChallengeDelegate.isNeedTiming(entity)
        if (!needTiming) {
            return
        }
        val mvpView = context as? MvpView
        if (mvpView != null) {
            val remainSecond = UnlockChallengeDelegate.getRemainingSeconds(entity)
            challengeJob = UnlockChallengeDelegate.startActTimer(mvpView, remainSecond, {
                findViewById<ManropeRegularTextView>(R.id.challengeTimer)?.text = it
            }, {
                challengeJob?.cancel()
                challengeJob = null
            })
        }
    }

    /**
     * Taps on the same view within 600 ms are dropped by DoubleClickChecker before the id switch.
     * Branches that need data read it again from the delegates instead of using what was bound.
     */
    override fun onClick(v: View?) {
        if (DoubleClickChecker.isDoubleClick(600L, v)) {
            return
        }
        when (v?.id) {
            R.id.unlockTicketAction -> {
                val ticketEntity = UnlockTicketDelegate.getWelfareTicketEntity()
                // Claim path: on success the ticket dialog opens, only when the context is a
                // FragmentActivity, and the card is bound again; on failure a toast shows
                // joy_coin_007.
                if (ticketEntity != null && ticketEntity.canGet()) {
                    UnlockTicketDelegate.trackEntranceClick("reward", "get")
                    UnlockTicketDelegate.doUnlockTicket {
                        if (it) {
                            (context as? FragmentActivity)?.let { activity ->
                                UnlockTicketDialog.show(activity.supportFragmentManager, "reward")
                            }
                            // Re-binding the card alone does not run updateSpaces, so the spacers
                            // keep their previous state.
                            bindUnlockTicket()
                        } else {
                            ToastUtils.showStyledToast(context, ResUtils.getString(R.string.joy_coin_007))
                        }
                    }
                } else {
                    // Reached whenever the ticket entity is missing or not claimable. The button
                    // then leads to using tickets: a dialog when EzUtil.isUnlockTicketExp is
                    // set, otherwise home tab 1.
                    UnlockTicketDelegate.trackEntranceClick("reward", "use")
                    if (EzUtil.isUnlockTicketExp){
                        (context as? FragmentActivity)?.let {
                            UnlockTicketUseDialog.show(it.supportFragmentManager, "reward")
                        }
                    }else{
                        ActivityLauncher.openHomeTabSlide(1)
                    }
                }
            }
            // Rules icon: the delegate gets the context only when it is a FragmentActivity,
            // otherwise null.
            R.id.unlockTicketRules -> {
                UnlockTicketDelegate.trackEntranceShowOrClick(context as? FragmentActivity, "reward")
            }
            R.id.continueReadAction -> {
                (context as? FragmentActivity)?.let {
                    // The dialog gets 0L and 0 as extra arguments; the click is reported even when
                    // the context is not a FragmentActivity and no dialog opens.
                    ContinueReadGiftDialog.show(it.supportFragmentManager, "reward", 0L, 0)
                }
                ContinueReadGiftDelegate.reportEntranceClick("reward")
            }
            R.id.couponAction -> {
                val coupon = CouponDelegate.getReBuyCoupon()
                // A missing coupon reports 0 for both status and number; the click handling itself
                // is left to clickReBuyCoupon.
                EventReporter.reportPath("rewards_coupon_click", mapOf<String, Any>("status" to (coupon?.status ?: 0), "number" to (coupon?.maxDiscount ?: 0)))
                CouponDelegate.clickReBuyCoupon(context)
            }
            R.id.actFestivalAction -> {
                ActFestivalDelegate.reportEntranceClick("reward", "click")
                ActivityLauncher.startActFestival(context, "reward")
            }
            R.id.purchaseActAction -> {
                PurchaseActDelegate.trackEntranceClick("reward", "click")
                ActivityLauncher.startPurchaseAct(context, "reward")
            }
            R.id.challengeAction -> {
                // Reading challenge first through getChallengeStatus, then the unlock challenge
                // through getValidEntity; with neither the tap does nothing.
                val readingChallenge = ReadingChallengeDelegate.getChallengeStatus()
                if (readingChallenge != null) {
                    clickReadingChallengeReward(readingChallenge)
                } else {
                    val unlockChallenge = UnlockChallengeDelegate.getValidEntity()
                    if (unlockChallenge != null) {
                        clickUnlockChallenge(unlockChallenge)
                    }
                }
            }
            R.id.bountyAction -> {
                // If the bounty entity has gone, onClick returns without reporting; otherwise
                // position and action are added to the usage map before the event.
                val entity = ReadingBountyDelegate.getActiveEntity() ?: return
                val map = ReadingBountyDelegate.buildUsageMap(entity)
                map["position"] = "reward"
                map["action"] = "click"
                EventReporter.reportPath("bounty_entrance_click", map)
                ActivityLauncher.startReadingBounty(context, "WELFARE")
            }
            R.id.readingAction -> {
                ReadingActDelegate.reportEntranceClick("reward", "click")
                ActivityLauncher.startReadingActivity(context, "WELFARE")
            }
            R.id.gameAction -> {
                // type 1 marks the video game card in rewards_game_task_click, while the two game
                // sub-cards send 2 or 3.
                EventReporter.reportPath("rewards_game_task_click", mapOf<String, Any>("source" to WelfareFragment.sourceName(), "type" to 1))
                ActivityLauncher.startWelfareGame(context)
            }
            R.id.dalteDexHBAction -> {
                // type is 3 when HeyBeautyDelegate.hasDailyTasks is true, else 2; status and the
                // task fields come from the last bindHeyBeauty, num from the last reportExposure.
                EventReporter.reportPath(
                    "rewards_game_task_click",
                    mapOf<String, Any>("source" to WelfareFragment.sourceName(),
                        "type" to if (HeyBeautyDelegate.hasDailyTasks()) 3 else 2,
                        "status" to heyBeautyStatus,
                        "reward" to heyBeautyInfo.first,
                        "task2" to heyBeautyInfo.second,
                        "task3" to heyBeautyInfo.third,
                        "app" to "hb",
                        "num" to welfareGameNum))
                ActivityLauncher.startHeyBeauty(context)
            }
            R.id.dalteDexMGAction -> {
                // The merge game sub-card always sends type 2 and has no reward or task fields.
                EventReporter.reportPath("rewards_game_task_click", mapOf<String, Any>("source" to WelfareFragment.sourceName(), "type" to 2, "status" to mergeGameStatus, "app" to "merge", "num" to welfareGameNum))
                ActivityLauncher.startMergeGame(context)
            }
            R.id.subsReadAction -> {
                val welfareTask = VipDelegate.getWelfareTask()
                val task = welfareTask?.tasks?.firstOrNull()
                // style is 1 for an acquired task and 0 otherwise, including when the task is
                // missing now; coins falls back to 0.
                EventReporter.reportPath("member_ship_readtask_reward", mapOf<String, Any>("action" to "click", "style" to if (task?.isAcquired == true) 1 else 0, "coins" to (task?.rewardNum ?: 0)))
                ActivityLauncher.openHomeTabSlide(1)
            }
        }
    }

    /**
     * Status 1 opens the reading challenge screen, 2 shows a toast with time formatted by
     * formatClock, and any other value opens the challenge dialog, whose callback binds the card
     * again.
     */
    private fun clickReadingChallengeReward(statusInfo: Pair<Int, Long>) {
        val (status, time) = statusInfo
        EventReporter.reportPath("24hours_challenge_reward_task_click", mapOf("type" to status, "time" to time))
        when (status) {
            1 -> {
                ActivityLauncher.startReadingChallenge(context, false, "reward")
            }
            2 -> {
                val timeText = DateTimeUtils.formatClock(time)
                ToastUtils.showStyledToast(context, ResUtils.formatString(R.string.joy_welfare_157, timeText))
            }
            else -> {
                (context as? FragmentActivity)?.let { activity ->
                    ReadingChallengeDialog.show(activity.supportFragmentManager, "reward") {
                        // bindChallenge also restarts the challenge timer when active, so the card
                        // shows the new state and countdown after the dialog.
                        bindChallenge()
                    }
                }
            }
        }
    }

    /**
     * Needs a FragmentActivity context; without one it returns before reporting anything.
     */
    private fun clickUnlockChallenge(entity: WelfareUnlockChallengeEntity) {
        val activity = context as? FragmentActivity
        val manager = activity?.supportFragmentManager
        if (manager == null) {
            return
        }
        // type is the unlockChallengeStatus recorded when the card was bound, not worked out from
        // the entity here.
        EventReporter.reportPath(
            "unlock_challenge_reward_task_click",
            mapOf<String, Any>(
                "type" to unlockChallengeStatus,
                "time" to UnlockChallengeDelegate.getRemainingSeconds(entity),
            )
        )
        // Status 300 toasts the remaining time; 200 either claims when waiting to claim or shows
        // the ongoing dialog; other statuses open the challenge dialog.
        when (entity.status) {
            300 -> {
                val timeText = DateTimeUtils.formatClock(UnlockChallengeDelegate.getRemainingSeconds(entity))
                ToastUtils.showStyledToast(context, ResUtils.formatString(R.string.joy_welfare_240, timeText))
            }
            200 -> {
                if (entity.isWaitClaim) {
                    // Only a successful claim opens the result dialog, whose callback binds the
                    // card again; a failed claim changes nothing on screen.
                    UnlockChallengeDelegate.doUnlockChallenge { success, _, _, _ ->
                        if (success) {
                            UnlockChallengeDialog.show(manager, "reward", 0, 0) {
                                bindChallenge()
                            }
                        }
                    }
                } else {
                    UnlockChallengeOngoingDialog.show(manager, "reward", 0, 0)
                }
            }
            else -> {
                UnlockChallengeDialog.show(manager, "reward", 0, 0) {
                    bindChallenge()
                }
            }
        }
    }

    /**
     * Sends one show event per visible card; it also sets welfareGameNum, so game clicks report
     * the count from the last call.
     */
    fun reportExposure() {
        if (findViewById<ConstraintLayout>(R.id.subsReadContainer)?.isVisible == true) {
            val entity = VipDelegate.getWelfareTask()
            val task = entity?.tasks?.firstOrNull()
            EventReporter.reportPath("member_ship_readtask_reward", mapOf<String, Any>("action" to "show", "style" to if (task?.isAcquired == true) 1 else 0, "coins" to (task?.rewardNum ?: 0)))
        }
        if (findViewById<ConstraintLayout>(R.id.continueReadContainer)?.isVisible == true) {
            ContinueReadGiftDelegate.reportEntranceShow("reward")
        }
        if (findViewById<ConstraintLayout>(R.id.unlockTicketContainer)?.isVisible == true) {
            UnlockTicketDelegate.trackEntranceShow("reward")
        }
        // The coupon event uses the coupon as read now, with 0 for status and number when it is
        // gone.
        if (findViewById<ConstraintLayout>(R.id.couponContainer).isVisible) {
            val coupon = CouponDelegate.getReBuyCoupon()
            EventReporter.reportPath(
                "rewards_coupon_show",
                mapOf<String, Any>("status" to (coupon?.status ?: 0), "number" to (coupon?.maxDiscount ?: 0))
            )
        }
        if (findViewById<ConstraintLayout>(R.id.actFestivalContainer).isVisible) {
            ActFestivalDelegate.reportEntranceShow("reward")
        }
        if (findViewById<ConstraintLayout>(R.id.purchaseActContainer).isVisible) {
            PurchaseActDelegate.trackEntranceShow("reward")
        }
        if (findViewById<ConstraintLayout>(R.id.challengeContainer).isVisible) {
            // Both challenge events can fire in one call, since the reading and unlock checks here
            // run one after the other rather than picking one as binding does.
            val readingChallenge = ReadingChallengeDelegate.getChallengeStatus()
            if (readingChallenge != null) {
                val (status, time) = readingChallenge
                EventReporter.reportPath("24hours_challenge_reward_task_show", mapOf("type" to status, "time" to time))
            }
            val unlockChallenge = UnlockChallengeDelegate.getValidEntity()
            if (unlockChallenge != null) {
                // type is the unlockChallengeStatus from the last setUnlockChallenge call.
                EventReporter.reportPath(
                    "unlock_challenge_reward_task_show",
                    mapOf<String, Any>(
                        "type" to unlockChallengeStatus,
                        "time" to UnlockChallengeDelegate.getRemainingSeconds(unlockChallenge),
                    )
                )
            }
        }
        // The bounty event is sent only when the entity is still active and buildUsageMap returns
        // a map, which then gets position added.
        if (findViewById<ConstraintLayout>(R.id.bountyContainer).isVisible) {
            val entity = ReadingBountyDelegate.getActiveEntity()
            if (entity != null) {
                val map = ReadingBountyDelegate.buildUsageMap(entity)
                if (map != null) {
                    map["position"] = "reward"
                    EventReporter.reportPath("bounty_entrance_show", map)
                }
            }
        }
        if (findViewById<ConstraintLayout>(R.id.readingContainer).isVisible) {
            ReadingActDelegate.reportEntranceShow("reward")
        }
        if (findViewById<ConstraintLayout>(R.id.gameContainer).isVisible) {
            EventReporter.reportPath("rewards_game_task_show", mapOf<String, Any>("source" to WelfareFragment.sourceName(), "type" to 1))
        }
        // A sub-card counts as shown only when the shared game container is visible too.
        val hbShow = findViewById<ConstraintLayout>(R.id.dalteDexGameContainer).isVisible &&
                findViewById<ConstraintLayout>(R.id.dalteDexHBContainer).isVisible
        val mgShow = findViewById<ConstraintLayout>(R.id.dalteDexGameContainer).isVisible &&
                findViewById<ConstraintLayout>(R.id.dalteDexMGContainer).isVisible
        // 2 only when both sub-cards show; one or none gives 1, e.g. a lone merge game sub-card
        // reports num 1.
        welfareGameNum = if (hbShow && mgShow) 2 else 1
        // Same fields as the heyBeauty click event, taken from the last bindHeyBeauty and the
        // count just computed.
        if (hbShow) {
            EventReporter.reportPath(
                "rewards_game_task_show",
                mapOf<String, Any>("source" to WelfareFragment.sourceName(),
                    "type" to if (HeyBeautyDelegate.hasDailyTasks()) 3 else 2,
                    "status" to heyBeautyStatus,
                    "reward" to heyBeautyInfo.first,
                    "task2" to heyBeautyInfo.second,
                    "task3" to heyBeautyInfo.third,
                    "app" to "hb",
                    "num" to welfareGameNum
                ))
        }
        // Merge game show event, with type 2 and mergeGameStatus from the last binding.
        if (mgShow) {
            EventReporter.reportPath(
                "rewards_game_task_show",
                mapOf<String, Any>("source" to WelfareFragment.sourceName(), "type" to 2, "status" to mergeGameStatus, "app" to "merge", "num" to welfareGameNum)
            )
        }
    }
}
