/*
 * Shows a reading-page welfare entrance and runs its timed toasts. refreshEntranceView is the one
 * place the entrance is chosen. It goes in priority order: continue-read gift reward, then reading
 * challenge, bounty and reading act. Any type ranked above entranceLevel is skipped. A main-looper
 * Handler plays toast chains: each toast shows for 3 s, then the next message follows, and the
 * chain ends with MSG_SHOW_TASK, which clears the level pin. checkWelfareTasks starts at most one
 * background task per call, guarded by taskRunning. While attached, the view is a WelfareManager
 * listener, and its callbacks mostly redraw the entrance.
 */
package com.daltedex.literaturemodule.book.read.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpView
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.toast.ToastManager
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingActEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingBountyEntity
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeEntity
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.dialog.ContinueReadGiftDialog
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener
import kotlinx.android.synthetic.main.layout_read_welfare.view.*
import kotlinx.coroutines.Job
import reader.commercial.unlock.callback.ReaderUnlockCallback as BookIdProvider
import app.util.dimen.DimenUtils

/**
 * 阅读页中的福利入口控件
 */
class ReadWelfareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener, WelfareViewListener {
    /**
     * Loaded once on first use and shared by all five toasts, so each fade-in restarts the same
     * Animation instance.
     */
    private val mAlphaInAnim: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.fade_in)
    }

    private val mAlphaOutAnim: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.fade_out)
    }

    /**
     * Every message id here is sent only through sendDelayedMessage. Returning false lets the
     * Handler's own handleMessage run after this callback; a plain Handler does nothing there.
     */
    private val handler = Handler(Looper.getMainLooper(), {
        when (it.what) {
            MSG_GOT_REWARD -> {
                hideToastsExcept(giftGotToast)
                giftGotToast.startAnimation(mAlphaInAnim)
                // Start of the top-toast chain: GOT_REWARD, then GOT_HIDE after 3 s, then
                // showLeftTime, then NEXT_REWARD, then NEXT_HIDE after 3 s, then SHOW_TASK after
                // 250 ms.
                sendDelayedMessage(MSG_GOT_HIDE, 3_000)
            }
            MSG_GOT_HIDE -> {
                giftGotToast.startAnimation(mAlphaOutAnim)
                giftGotToast.visibility = View.GONE
                // showLeftTime only goes on to MSG_NEXT_REWARD while rewardShowing is set and a
                // current task exists; otherwise it jumps to MSG_SHOW_TASK.
                showLeftTime(MSG_NEXT_REWARD)
            }
            // Same chain as MSG_GOT_REWARD, but on the bottom toasts. checkReadingActTask picks
            // this branch when ReadingActDelegate.isV4() is true.
            MSG_GOT_V4_REAWRD -> {
                hideToastsExcept(giftGotBtmToast)
                giftGotBtmToast.startAnimation(mAlphaInAnim)
                sendDelayedMessage(MSG_GOT_V4_HIDE, 3_000)
            }
            MSG_GOT_V4_HIDE -> {
                giftGotBtmToast.startAnimation(mAlphaOutAnim)
                giftGotBtmToast.visibility = View.GONE
                showLeftTime(MSG_V4_NEXT_REWARD)
            }
            MSG_NEXT_REWARD -> {
                hideToastsExcept(giftNextToast)
                giftNextToast.startAnimation(mAlphaInAnim)
                sendDelayedMessage(MSG_NEXT_HIDE, 3_000)
            }
            MSG_V4_NEXT_REWARD -> {
                hideToastsExcept(giftNextBtmToast)
                giftNextBtmToast.startAnimation(mAlphaInAnim)
                sendDelayedMessage(MSG_V4_NEXT_HIDE, 3_000)
            }
            MSG_NEXT_HIDE -> {
                giftNextToast.startAnimation(mAlphaOutAnim)
                giftNextToast.visibility = View.GONE
                // The next-reward toast is the last step of a reward chain, so the entrance level
                // pin is released 250 ms later.
                sendDelayedMessage(MSG_SHOW_TASK, 250)
            }
            MSG_V4_NEXT_HIDE -> {
                giftNextBtmToast.startAnimation(mAlphaOutAnim)
                giftNextBtmToast.visibility = View.GONE
                sendDelayedMessage(MSG_SHOW_TASK, 250)
            }
            MSG_ENTER_TOAST -> {
                hideToastsExcept(giftEnterToast)
                giftEnterToast.startAnimation(mAlphaInAnim)
                sendDelayedMessage(MSG_ENTER_TOAST_HIDE, 3_000)
            }
            // The enter-toast chain ends here without MSG_SHOW_TASK, so it never changes
            // entranceLevel.
            MSG_ENTER_TOAST_HIDE -> {
                giftEnterToast.startAnimation(mAlphaOutAnim)
                giftEnterToast.visibility = View.GONE
            }
            MSG_SHOW_TASK -> {
                // With DEFAULT_ENTRANCE_LEVEL, refreshEntranceView may pick any type again; the
                // redraw only happens if the level actually changes.
                updateEntranceLevel(DEFAULT_ENTRANCE_LEVEL)
            }
        }
        return@Handler false
    })

    /**
     * The TYPE_* constant last given to setEntranceType, meaning the entrance that is currently
     * laid out.
     */
    private var entranceType = TYPE_NONE
    /**
     * Lowest-priority bound for refreshEntranceView: every TYPE_* below this value is skipped. For
     * example, 3 (TYPE_BOUNTY) hides the gift reward and the challenge while a bounty toast plays.
     * 0 allows every type.
     */
    private var entranceLevel = DEFAULT_ENTRANCE_LEVEL
    /**
     * Set by showBounty in its status-100 state, so the next checkWelfareTasks redraws the badge.
     * The badge alternates text with page parity.
     */
    private var needsRefresh = false
    /**
     * Challenge countdown from ReadingChallengeDelegate.startCountDown; it is cancelled on every
     * redraw and on pause.
     */
    private var refreshJob: Job? = null
    private var animatorSet: AnimatorSet? = null
    /**
     * Set when a challenge unlock asks for a jump; onToggleState consumes it once, opening the
     * challenge screen, and clears it.
     */
    private var pendingUnlockToast = false
    /**
     * True from the start of a task until its callback runs; while true, checkWelfareTasks starts
     * no new task.
     */
    private var taskRunning = false
    /**
     * True while a reward or next-reward chain is active; a click on the entrance clears it and
     * cuts the chain short at showLeftTime.
     */
    private var rewardShowing = false
    /**
     * Only the most recent id is remembered, so removeMessages(pendingMessage) cancels just the
     * step the chain is waiting on.
     */
    private var pendingMessage = MSG_INVALID

    init {
        // Inflates straight into this ConstraintLayout; the synthetic view properties used below
        // exist only after this call.
        View.inflate(context, R.layout.layout_read_welfare, this)
        giftIcon.setOnClickListener(this)
        giftCoin.setOnClickListener(this)
        giftGotToast.setOnClickListener(this)
        giftGotBtmToast.setOnClickListener(this)
        giftNextToast.setOnClickListener(this)
        giftNextBtmToast.setOnClickListener(this)
        giftEnterToast.setOnClickListener(this)
        challengeArea.setOnClickListener(this)

        init()
    }

    fun init() {
    }

    /**
     * Sets only the shared containers. Icon images, badge text and progress values are left for
     * the show* method that follows.
     */
    private fun setEntranceType(type: Int) {
        entranceType = type
        // TYPE_NONE hides all four entrance parts and skips the rules below.
        if (type == TYPE_NONE) {
            giftIcon.visibility = View.GONE
            giftCoin.visibility = View.GONE
            bountyArea.visibility = View.GONE
            challengeArea.visibility = View.GONE
            return
        }
        // The challenge has its own area in place of the gift icon; every other type uses the gift
        // icon.
        if (type == TYPE_CHALLENGE) {
            giftIcon.visibility = View.GONE
            challengeArea.visibility = View.VISIBLE
        } else {
            giftIcon.visibility = View.VISIBLE
            challengeArea.visibility = View.GONE
        }

        // Reward and challenge never show the coin badge. For bounty and act, showBounty or
        // showReadingAct decides.
        if (type == TYPE_REWARD || type == TYPE_CHALLENGE) {
            giftCoin.visibility = View.GONE
        }

        // The gift reward reuses bountyArea only for its reward count, with the progress bar
        // hidden. For bounty, bountyArea visibility is left to showBounty.
        if (type == TYPE_REWARD) {
            bountyArea.visibility = View.VISIBLE
            bountyA_Progress.visibility = View.GONE
        } else if (type == TYPE_BOUNTY) {
            bountyA_Progress.visibility = View.VISIBLE
        } else {
            bountyArea.visibility = View.GONE
        }
    }

    /**
     * A request equal to the shown type releases the pin instead of setting it. For example, with
     * entranceType 3, updateEntranceLevel(3) sets 0. With entranceType 1, it sets 3, and the
     * redraw then skips the gift reward.
     */
    private fun updateEntranceLevel(level: Int) {
        val last = entranceLevel
        var l = level
        if (entranceType == l) {
            l = DEFAULT_ENTRANCE_LEVEL
        }
        entranceLevel = l

        // Redraws only on a real change, so repeated calls with the same outcome cost nothing.
        if (last != entranceLevel) {
            refreshEntranceView()
        }
    }

    /**
     * A delay of 0 still goes through the message queue, so the step runs after the current call
     * returns, never inside it.
     */
    private fun sendDelayedMessage(what: Int, delay: Long = 0) {
        if (delay > 0) {
            handler.sendEmptyMessageDelayed(what, delay)
        } else {
            handler.sendEmptyMessage(what)
        }
        pendingMessage = what
    }

    /**
     * Returns true as soon as a task is handed to finishTask. The task's result arrives later in
     * the callback, which clears taskRunning.
     */
    private fun checkContinueReadTask(): Boolean {
        val task = ContinueReadGiftDelegate.findReadyTask(getBookId())
        if (task != null) {
            taskRunning = true
            ContinueReadGiftDelegate.finishTask(task, context) {
                taskRunning = false
            }
            return true
        }
        return false
    }

    private fun checkVipTask(): Boolean {
        val taskIds = mutableListOf<String>()
        // Entries with a null taskId are dropped; if none remain, no VIP task is started.
        VipDelegate.getPendingExtraTasks()?.forEach {
            it.taskId?.run {
                taskIds.add(this)
            }
        }
        if (taskIds.isEmpty()) {
            return false
        }

        taskRunning = true
        // taskRunning is cleared on both success and failure, so a failed task can be retried on
        // the next checkWelfareTasks.
        VipDelegate.doReadingTask(taskIds) { success, coin ->
            taskRunning = false
            if (success) {
                val bookInfo = getBookInfo()
                val bookId = bookInfo.first ?: 0L
                val chapterIndex = bookInfo.second ?: 0
                EventReporter.reportPath("member_ship_readtask_success_toast",
                        mutableMapOf<String, Any>("coins" to coin, "bookid" to bookId, "chapter" to chapterIndex))
                // Missing interval data falls back to 60. Integer division turns the value into
                // the shown number: 60 gives 1 and 90 also gives 1.
                val interval = VipDelegate.getWelfareTask()?.tasks?.firstOrNull()?.extraBookInterval ?: 60
                showGiftToast(coin, interval / 60)
            }
        }
        return true
    }

    private fun checkReadingActTask(): Boolean {
        val taskIds = mutableListOf<String>()
        ReadingActDelegate.getAvailableTasks()?.forEach {
            it.taskId?.run {
                taskIds.add(this)
            }
        }
        if (taskIds.isEmpty()) {
            return false
        }

        taskRunning = true
        val bookInfo = getBookInfo()
        // Book and chapter are passed as they are, possibly null, unlike the VIP path, which
        // substitutes 0.
        ReadingActDelegate.doReadingAct(taskIds, bookInfo.first, bookInfo.second) { success, amount ->
            taskRunning = false
            if (success) {
                // Pins the entrance to the act (or releases the pin if the act is already shown)
                // before the reward toast chain starts.
                updateEntranceLevel(TYPE_ACT)
                rewardShowing = true
                // Drops any toast step already waiting, so the new chain is not interleaved with
                // an older one.
                handler.removeMessages(pendingMessage)
                setGotReward(amount)
                if (ReadingActDelegate.isV4()) {
                    sendDelayedMessage(MSG_GOT_V4_REAWRD)
                } else {
                    sendDelayedMessage(MSG_GOT_REWARD)
                }
            }
        }
        return true
    }

    /**
     * The gift count goes into bountyA_Reward, which setEntranceType(TYPE_REWARD) leaves visible
     * with its progress bar hidden.
     */
    private fun showGiftReward(giftNum: Int) {
        giftIcon.setImageResource(R.drawable.serial_gift_reader_icon)
        bountyA_Reward.text = "$giftNum"
        val bookInfo = getBookInfo()
        val bookId = bookInfo.first ?: 0L
        val chapterIndex = bookInfo.second ?: 0
        ContinueReadGiftDelegate.reportEntranceShow("read", bookId, chapterIndex)
    }

    private fun showGiftToast(coin: Int, progress: Int) {
        // Built as a free-standing toast layout, so it does not depend on this view's toasts or
        // the handler chain.
        val view = LayoutInflater.from(context).inflate(R.layout.toast_reading_act_reward, null)
        view.findViewById<ImageView>(R.id.ivIcon).setImageResource(R.drawable.vip_read_reward_toast)
        view.findViewById<TextView>(R.id.tvTxt)?.text =
                ResUtils.formatString(R.string.joy_vip_032, progress)
        view.findViewById<TextView>(R.id.tvReward)?.text =
                ResUtils.formatString(R.string.joy_welfare_016, coin)
        ToastManager.showToast(view)
    }

    fun showReadingAct(readingAct: WelfareReadingActEntity) {
        if (ReadingActDelegate.isExpansion()) {
            giftIcon.setImageResource(R.drawable.expansion_reading_act_gift)
        } else {
            giftIcon.setImageResource(R.drawable.reading_act_gift)
        }

        // Status 100 is the only state that shows the coin badge, with the total coins and a coin
        // icon on the left.
        if (readingAct.status == 100) {
            giftCoin.visibility = View.VISIBLE
            giftCoin.setBackgroundResource(R.drawable.shape_reading_act_gift_coin)
            giftCoin.text = "${readingAct.totalCoins}"
            giftCoin.compoundDrawablePadding = 0
            giftCoin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bounty_reader_coin, 0, 0, 0)
        } else {
            giftCoin.visibility = View.GONE
        }
        val bounty = getBookInfo()
        ReadingActDelegate.reportEntranceShow(
                "read", bounty.first, bounty.second)
    }

    private fun setGotReward(amount: Int) {
        // Both the top and the bottom label are filled, because the chain chooses later between
        // the plain and the V4 toast.
        giftGot.text = "+$amount"
        giftBtmGot.text = "+$amount"
    }

    private fun showBounty(bounty: WelfareReadingBountyEntity) {
        // Status 100 shows the preparation badge; any other status shows chapter progress and the
        // reward in bountyArea.
        if (bounty.status == 100) {
            giftCoin.visibility = View.VISIBLE
            bountyArea.visibility = View.GONE
            giftIcon.setImageResource(R.drawable.bounty_reader_icon_prepare)
            giftCoin.setBackgroundResource(R.drawable.shape_bounty_reader_prepare)
            // Even page indexes show a label with an arrow on the right; odd ones show the last
            // mode's coin reward, or 0, with a coin on the left. A missing provider gives page 0,
            // so the label shows.
            if ((getPagePosition() % 2) == 0) {
                giftCoin.text = ResUtils.getString(R.string.joy_bounty_040)
                giftCoin.compoundDrawablePadding = DimenUtils.dpToPx(1)
                giftCoin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bounty_reader_arrow, 0)
            } else {
                val amount = bounty.modeList?.lastOrNull()?.coinReward ?: 0
                giftCoin.text = "$amount"
                giftCoin.compoundDrawablePadding = 0
                giftCoin.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bounty_reader_coin, 0, 0, 0)
            }
            // Forces a redraw on the next checkWelfareTasks, so turning a page switches the badge
            // between its two forms.
            needsRefresh = true
        } else {
            giftCoin.visibility = View.GONE
            bountyArea.visibility = View.VISIBLE
            giftIcon.setImageResource(R.drawable.bounty_reader_icon_ongoing)
            // A missing mode gives max 1, so the bar always has a positive range.
            val max = bounty.modeItem?.chapterNum ?: 1
            bountyA_Progress.max = max
            bountyA_Progress.progress = bounty.unlockedCount
            bountyA_Reward.text = "${bounty.modeReward}"
        }
        // Null values are filtered out before the cast, because EventReporter is given a map of
        // non-null values.
        val map = with(ReadingBountyDelegate) { bounty.buildUsageMap() }
        map["position"] = "read"
        EventReporter.reportPath("bounty_entrance_show", map.filterValues { it != null } as Map<String, Any>)
    }

    /**
     * Called at the end of a "got reward" toast. It shows the remaining time and moves on to the
     * next-reward toast, or ends the chain.
     */
    private fun showLeftTime(nextMessage: Int) {
        if (!rewardShowing) {
            sendDelayedMessage(MSG_SHOW_TASK, 250L)
            return
        }

        val task = ReadingActDelegate.getCurrentTask()
        if (task != null) {
            // V4 tasks count remaining chapter unlocks; other tasks count remaining reading time.
            val leftTime = if (ReadingActDelegate.isV4()) {
                task.getLeftUnlock(ReadingActDelegate.getChapterProgress())
            } else {
                task.getLeftTime(ReadingActDelegate.getReadTime())
            }
            showLeftTimeText(leftTime)
            sendDelayedMessage(nextMessage, 250L)
        } else {
            sendDelayedMessage(MSG_SHOW_TASK, 250L)
        }
    }

    private fun showLeftTimeText(leftTime: String) {
        val content = if (ReadingActDelegate.isV4()) {
            ResUtils.formatString(R.string.joy_welfare_083, leftTime)
        } else {
            ResUtils.formatString(R.string.joy_welfare_059, leftTime)
        }
        // The first occurrence of leftTime in the formatted text gets the highlight colour.
        val index = content.indexOf(leftTime)
        val string = SpannableStringBuilder().run {
            append(content)
            setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")),
                    index, index + leftTime.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // TypefaceSpan takes a Typeface only from API 28 on, so older devices get just the
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        index, index + leftTime.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            SpannedString(this)
        }
        // Both labels get the text because either the top or the bottom next toast may show it.
        giftNext.text = string
        giftBtmNext.text = string
        giftNext.compoundDrawablePadding = 0
        // Clears the arrow that setGiftNextText puts on giftNext, because the left-time text has
        // no link.
        giftNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
    }

    /**
     * Only giftNext is set here, not giftBtmNext, so this text appears only on the top toast.
     */
    private fun setGiftNextText(reward: Int, progress: Int) {
        val rewardTxt = "$reward"
        val progessTxt = "$progress%"
        val rewardStr = ResUtils.formatString(R.string.joy_bounty_041, rewardTxt, progessTxt)
        val string = SpannableStringBuilder().run {
            append(rewardStr)

            // Each highlight covers the first occurrence of its substring, and it is skipped when
            // that substring is missing. For reward 50 and progress 30, the spans cover "50" and
            // "30%".
            val rewardIndex = rewardStr.indexOf(rewardTxt)
            if (rewardIndex >= 0) {
                setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")),
                        rewardIndex, rewardIndex + rewardTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                            rewardIndex, rewardIndex + rewardTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }

            val indexOf = rewardStr.indexOf(progessTxt)
            if (indexOf >= 0) {
                setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")),
                        indexOf, indexOf + progessTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                            indexOf, indexOf + progessTxt.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }

            SpannedString(this)
        }
        giftNext.text = string
        // The arrow with 3 dp padding marks the next-reward toast as tappable; showLeftTimeText
        // removes it again.
        giftNext.compoundDrawablePadding = DimenUtils.dpToPx(3)
        giftNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bounty_reader_toast_arrow, 0)
    }

    fun showBountyEnterToast(reward: Int, amount: Int) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_bounty_reader_enter, null)
        view.findViewById<TextView>(R.id.tvTxt)?.run {
            text = SpannableStringBuilder().run {
                val leadText = ResUtils.getString(R.string.joy_bounty_042)
                append(leadText)
                // The reward part is appended after the lead text, and on API 28 and newer its
                // span covers exactly the appended range, from start to length.
                val rewardText = ResUtils.formatString(R.string.joy_welfare_065, reward)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val typeSpan = TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf"))
                    val start = length
                    append(rewardText)
                    setSpan(typeSpan, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                } else {
                    append(rewardText)
                }
                // The amount part is added only for a positive amount; otherwise the toast text
                // ends after the reward.
                if (amount > 0) {
                    val amountLeadText = ResUtils.getString(R.string.joy_bounty_034)
                    append(amountLeadText)
                    val amountText = ResUtils.formatString(R.string.joy_bounty_035, amount)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val typeSpan = TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf"))
                        val start = length
                        append(amountText)
                        setSpan(typeSpan, start, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    } else {
                        append(amountText)
                    }
                }
                SpannedString(this)
            }
        }
        ToastManager.showToast(
                view, 15, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, bottomMargin = 68f)
    }

    private fun showChallenge(entity: WelfareReadingChallengeEntity) {
        // The first level that is not finished drives the bar and the level text. If every level
        // is finished, both keep their earlier values.
        val unlockInfo = entity.levelList?.firstOrNull { it.isFinished == 0 }
        if (unlockInfo != null) {
            val upgradeInfo = entity.upgradeLevel
            if (upgradeInfo != null) {
                // With an upgrade, the bar is measured against the upgraded chapter count. For
                // example, afterChaps 10 and remainChaps 4 show 6 of 10.
                challengeProgress.max = upgradeInfo.afterChaps
                challengeProgress.progress = upgradeInfo.afterChaps - upgradeInfo.remainChaps
            } else {
                challengeProgress.max = unlockInfo.chapterNum
                challengeProgress.progress = entity.unlockedCount
            }
            challengeText.text = ResUtils.formatString(R.string.joy_welfare_180, unlockInfo.level)
            // Restores full opacity, because the unlock animation in playChallengeUnlock ends with
            // the text faded to 0.
            challengeText.alpha = 1F
        }

        // The countdown only runs when the context is an MvpView; otherwise the timer text is not
        // updated.
        val host = context as? MvpView
        host?.run {
            refreshJob = ReadingChallengeDelegate.startCountDown(
                    host, ReadingChallengeDelegate.getRemainingSeconds(entity), {
                challengeTimer?.run {
                    text = it
                }
            }, {
                // When the countdown finishes, the finished job is dropped and the entrance is
                // picked again.
                refreshJob?.cancel()
                refreshJob = null
                refreshEntranceView()
            })
        }
    }

    fun showEnterToast(content: String, reward: Int) {
        // Replaces whatever toast step is waiting with the enter toast, which runs alone, 250 ms
        // later.
        handler.removeMessages(pendingMessage)
        giftEnter.text = content
        giftEnterReward.text = "+$reward"
        sendDelayedMessage(MSG_ENTER_TOAST, 250L)
    }

    fun showNextReward(reward: Int, progress: Int) {
        // Pins the entrance to the bounty during the next-reward toast (or releases the pin if the
        // bounty is already shown).
        updateEntranceLevel(TYPE_BOUNTY)
        rewardShowing = true
        handler.removeMessages(pendingMessage)
        setGiftNextText(reward, progress)
        sendDelayedMessage(MSG_NEXT_REWARD, 250L)
    }

    /**
     * Keeps at most one of the five toasts visible, so chains that overlap never stack.
     */
    private fun hideToastsExcept(target: View) {
        listOf(
                giftGotToast,
                giftGotBtmToast,
                giftNextToast,
                giftNextBtmToast,
                giftEnterToast).forEach {
            it.visibility = if (it == target) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    fun refresh() {
        refreshEntranceView()
    }

    /** The chapter on screen is locked or not: welfare tasks run only on readable chapters. */
    fun updateUnlockState(locked: Boolean) {
        if (!locked) checkWelfareTasks(false)
    }

    /** A chapter was unlocked: it counts for the continue-reading gift and the entrance shows it. */
    fun notifyChapterUnlocked() {
        ContinueReadGiftDelegate.addUnlockTimes(getBookId())
        refreshEntranceView()
    }

    /** The reader is paused: countdowns and pending animations stop. */
    fun onPause() {
        cancelPending()
    }

    /** The page style changed: the entrance is drawn again in the new colours. */
    fun applyTheme() {
        refreshEntranceView()
    }

    /**
     * Clears needsRefresh and stops the challenge countdown first, so only showChallenge can start
     * a new one.
     */
    private fun refreshEntranceView() {
        needsRefresh = false
        refreshJob?.cancel()
        refreshJob = null
        val giftNum = ContinueReadGiftDelegate.getRewardNum()
        // Priority 1: unclaimed continue-read gifts. For example, level 0 with giftNum 2 shows the
        // reward and returns.
        if (entranceLevel <= TYPE_REWARD && giftNum > 0) {
            setEntranceType(TYPE_REWARD)
            showGiftReward(giftNum)
            return
        }
        val challenge = ReadingChallengeDelegate.getValidEntity()
        // Priority 2: a challenge is shown only when its status is 200.
        if (entranceLevel <= TYPE_CHALLENGE && challenge != null &&
                challenge.status == 200) {
            setEntranceType(TYPE_CHALLENGE)
            showChallenge(challenge)
            return
        }
        val bounty = ReadingBountyDelegate.getActiveEntity()
        // Priority 3: an active bounty that still needs timing.
        if (entranceLevel <= TYPE_BOUNTY && bounty != null && ReadingBountyDelegate.needsTiming(bounty)) {
            setEntranceType(TYPE_BOUNTY)
            showBounty(bounty)
            return
        }
        val readingAct = ReadingActDelegate.getReadingAct()
        // Priority 4: a reading act that is ready; if no type qualifies, the entrance is hidden.
        if (entranceLevel <= TYPE_ACT && readingAct != null &&
                with(ReadingActDelegate) { readingAct.isReady() }) {
            setEntranceType(TYPE_ACT)
            showReadingAct(readingAct)
            return
        }
        setEntranceType(TYPE_NONE)
    }

    fun showReadingActToast(isComplete: Boolean, content: String) {
        val view = LayoutInflater.from(context).inflate(R.layout.toast_reading_act_gift_enter, null)
        // The completed and in-progress wordings each have a V4 variant.
        val str = if (isComplete) {
            if (ReadingActDelegate.isV4()) {
                ResUtils.formatString(R.string.joy_welfare_081, content)
            } else {
                ResUtils.formatString(R.string.joy_welfare_061, content)
            }
        } else {
            if (ReadingActDelegate.isV4()) {
                ResUtils.formatString(R.string.joy_welfare_080, content)
            } else {
                ResUtils.formatString(R.string.joy_welfare_060, content)
            }
        }
        view.findViewById<TextView>(R.id.tvTxt)?.text = SpannableStringBuilder().run {
            append(str)
            val text = ResUtils.getString(R.string.joy_welfare_062)
            // Everything from the first occurrence of the fixed phrase to the end of the text is
            // highlighted; if the phrase is absent, nothing is styled.
            val indexOf = str.indexOf(text)
            if (indexOf >= 0) {
                setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")),
                        indexOf, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                            indexOf, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            SpannedString(this)
        }
        view.findViewById<ImageView>(R.id.ivIcon)?.run {
            if (ReadingActDelegate.isExpansion()) {
                setImageResource(R.drawable.expansion_reading_act_gift_toast)
            } else {
                setImageResource(R.drawable.reading_act_gift_toast)
            }
        }
        // Completed toasts in English or Spanish get a narrower side margin of 15 instead of 22.
        val horizontalMargin = if (LanguageManager.isEnglishOrSpanish() && isComplete) {
            15
        } else {
            22
        }
        ToastManager.showToast(
                view, horizontalMargin, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, bottomMargin = 68f)
    }

    fun playChallengeUnlock() {
        // The callback sets success when an unlock happened; needJump asks for the challenge
        // screen.
        ReadingChallengeDelegate.onReadingProgress(false) { success, needJump ->
            if (success) {
                // The fade-in and the fade-out each take 500 ms.
                val anim1 = ObjectAnimator.ofFloat(challengeText, "alpha", 0F, 1F).apply {
                    duration = 500
                    interpolator = AccelerateInterpolator()
                }
                val anim2 = ObjectAnimator.ofFloat(challengeText, "alpha", 1F, 0F).apply {
                    duration = 500
                    interpolator = AccelerateInterpolator()
                }
                animatorSet = AnimatorSet().apply {
                    // anim2 waits for both the 2000 ms delay and anim1. Both start at 0, so anim2
                    // starts at 2000 ms and the set ends at about 2500 ms.
                    play(anim2).after(2000).after(anim1)
                    addListener(object : Animator.AnimatorListener {
                        private var cancelled = false
                        override fun onAnimationRepeat(animation: Animator?) {

                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            // AnimatorSet also calls onAnimationEnd after a cancel, so this flag
                            // stops a redraw during pause.
                            if (!cancelled) {
                                entranceLevel = DEFAULT_ENTRANCE_LEVEL
                                refreshEntranceView()
                            }
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                            entranceLevel = DEFAULT_ENTRANCE_LEVEL
                            cancelled = true
                        }

                        override fun onAnimationStart(animation: Animator?) {
                            // Pins the entrance to the challenge while "+1" fades in and out.
                            updateEntranceLevel(TYPE_CHALLENGE)
                            challengeText.text = "+1"
                        }

                    })
                    start()
                }

                if (needJump) {
                    // The jump is put off until onToggleState, instead of opening the screen over
                    // the running animation.
                    pendingUnlockToast = true
                }
            } else if (needJump) {
                // Without an unlock, a requested jump opens the challenge screen at once.
                ActivityLauncher.startReadingChallenge(context, true, "reader")
            }
        }
    }

    /**
     * Stops the countdown and the unlock animation. Handler messages are left queued.
     */
    fun cancelPending() {
        refreshJob?.cancel()
        refreshJob = null
        animatorSet?.cancel()
        animatorSet = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.giftIcon, R.id.giftCoin, R.id.giftGotToast, R.id.giftGotBtmToast,
            R.id.giftNextToast, R.id.giftNextBtmToast, R.id.giftEnterToast -> {
                // Any click on the entrance or a toast ends the reward toast chain at its next
                // showLeftTime.
                rewardShowing = false
                // The click goes to the first match: gift dialog, then bounty screen, then
                // reading-act screen. The dialog needs a FragmentActivity context; otherwise
                // nothing happens.
                if (ContinueReadGiftDelegate.getRewardNum() > 0) {
                    (context as? FragmentActivity)?.also { activity ->
                        val bookInfo = getBookInfo()
                        val bookId = bookInfo.first ?: 0L
                        val chapterIndex = bookInfo.second ?: 0
                        ContinueReadGiftDialog.show(activity.supportFragmentManager,
                                "read", bookId, chapterIndex)
                        ContinueReadGiftDelegate.reportEntranceClick(
                                "read", bookId, chapterIndex)
                    }
                } else if (ReadingBountyDelegate.isActive()) {
                    ReadingBountyDelegate.getActiveEntity()?.run {
                        val usage = with(ReadingBountyDelegate) { buildUsageMap() }
                        usage?.run {
                            put("position", "read")
                            put("action", "click")
                            EventReporter.reportPath("bounty_entrance_click", filterValues { it != null } as Map<String, Any>)
                        }
                    }
                    ActivityLauncher.startReadingBounty(context, "READER")
                } else {
                    val bounty = getBookInfo()
                    ReadingActDelegate.reportEntranceClick("read",
                            "click", bounty.first, bounty.second)
                    ActivityLauncher.startReadingActivity(context, "READER")
                }
            }
            R.id.challengeArea -> {
                ActivityLauncher.startReadingChallenge(context, true, "reader")
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The view listens for welfare events only while attached, and onDetachedFromWindow
        // unregisters it.
        WelfareManager.addListener(this, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops the toast step that is waiting, so no chain step runs on a detached view.
        handler.removeMessages(pendingMessage)
        WelfareManager.removeListener(this)
    }

    override fun onReset() {
        refreshEntranceView()
    }

    override fun onToggleState(state: Boolean) {
        val challenge = ReadingChallengeDelegate.getValidEntity()
        if (challenge != null) {
            // A pending jump from playChallengeUnlock opens the challenge screen instead of a
            // redraw.
            if (pendingUnlockToast) {
                ActivityLauncher.startReadingChallenge(context, true, "reader")
            } else {
                refreshEntranceView()
            }
        } else if (ReadingActDelegate.isExpansion()) {
            refreshEntranceView()
        }
        // Cleared on every call, so a requested jump is acted on at most once.
        pendingUnlockToast = false
    }

    override fun onDismissDialog() {
        refreshEntranceView()
    }

    override fun onRefresh() {
        refreshEntranceView()
    }

    fun checkWelfareTasks(forceRefresh: Boolean) {
        // A pending redraw from showBounty runs even when forceRefresh is true.
        if (needsRefresh) {
            refreshEntranceView()
        }
        if (!forceRefresh && !taskRunning) {
            // The || chain stops at the first check that returns true. For example, a ready
            // continue-read task means the VIP and act checks are not made on this call.
            checkContinueReadTask()
                    || checkVipTask()
                    || checkReadingActTask()
        }
    }

    private fun getBookId(): Long {
        // The context gives the book id only when it is a BookIdProvider; otherwise 0.
        return (context as? BookIdProvider)?.getBookId() ?: 0L
    }

    private fun getBookInfo(): Pair<Long?, Int?> {
        val provider = (context as? BookIdProvider)
        // Both values are null when the context is not a BookIdProvider; callers choose their own
        // defaults.
        return Pair(provider?.getBookId(), provider?.getCurrentChapterIndex())
    }

    private fun getPagePosition(): Int {
        return (context as? BookIdProvider)?.getCurrentPageIndex() ?: 0
    }

    companion object {
        /**
         * The TYPE values are also the priority ranks used by refreshEntranceView and the values
         * held in entranceLevel. TYPE_NONE and DEFAULT_ENTRANCE_LEVEL are both 0.
         */
        private const val TYPE_NONE = 0
        private const val TYPE_REWARD = 1
        private const val TYPE_CHALLENGE = 2
        private const val TYPE_BOUNTY = 3
        private const val TYPE_ACT = 4
        private const val DEFAULT_ENTRANCE_LEVEL = 0

        /**
         * No message is ever sent with id 0, so removing pendingMessage before the first send
         * matches nothing.
         */
        private const val MSG_INVALID = 0
        private const val MSG_GOT_REWARD = 1
        private const val MSG_GOT_HIDE = 2
        private const val MSG_NEXT_REWARD = 3
        private const val MSG_NEXT_HIDE = 4
        private const val MSG_ENTER_TOAST = 5
        private const val MSG_ENTER_TOAST_HIDE = 6
        private const val MSG_SHOW_TASK = 7
        /**
         * The V4 chain uses ids 11 to 14, apart from 1 to 7, so both chains can be told apart in
         * the handler.
         */
        private const val MSG_GOT_V4_REAWRD = 11
        private const val MSG_GOT_V4_HIDE = 12
        private const val MSG_V4_NEXT_REWARD = 13
        private const val MSG_V4_NEXT_HIDE = 14
    }
}
