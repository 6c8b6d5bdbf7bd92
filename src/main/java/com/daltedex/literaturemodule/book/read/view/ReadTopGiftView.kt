/*
 * A reader-screen header widget that shows a reading-activity gift icon with a coin count, and
 * plays short in-view panels for an earned reward, the time to the next gift, or a v2 gift.
 * Attaching registers it with WelfareManager, whose callbacks refresh the icon. showPendingToast
 * either starts a batch task check, whose success callback begins the "got" sequence, or pops a
 * stored welfare gift into the v2 sequence. A main-looper Handler runs each sequence as chained
 * message states, and currentToastState records the last one scheduled so it can be cancelled.
 * Tapping the icon, coin or any panel opens the welfare page.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.utils.TypefaceCache as FontUtil
import com.daltedex.library.utils.PrefUtil
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StringResources
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.toast.ReaderToastHelper
import com.daltedex.literaturemodule.book.read.util.ReadTimeManager
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.listener.ReadingActListener
import reader.core.book.api.BookInfoProvider
import java.util.HashMap

class ReadTopGiftView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener, ReadingActListener {

    /**
     * Guards against overlapping batch checks: set before batchCheckTaskComplete and reset in its
     * callback. While it is true, startTaskCheck returns true, so showPendingToast does nothing.
     */
    private var isTaskChecking = false

    /**
     * Set when a batch check reports completion. State 2 reads it to decide whether to chain on to
     * the next-gift panel, so a tap during the "got" panel clears it and ends the sequence there.
     */
    private var isGiftPending = false

    /**
     * The what value of the most recently scheduled handler message, used with removeMessages. It
     * starts at 0, which no handler case handles.
     */
    private var currentToastState = 0

    init {
        // Inflating with this as root makes the layout's views children of this view, so the
        // findViewById lookups below resolve against it.
        View.inflate(context, R.layout.layout_read_top_gift, this)
        // All five tappable areas share onClick, which handles them identically.
        getCachedView<AppCompatImageView>(R.id.giftIcon).setOnClickListener(this)
        getCachedView<DDinProSemiBoldTextView>(R.id.giftCoin).setOnClickListener(this)
        getCachedView<LinearLayout>(R.id.giftGotToast).setOnClickListener(this)
        getCachedView<LinearLayout>(R.id.giftNextToast).setOnClickListener(this)
        getCachedView<LinearLayout>(R.id.giftV2Toast).setOnClickListener(this)
    }

    /**
     * Loaded on first use inside the handler, and the same instance is reused for every panel's
     * fade-in.
     */
    private val mAlphaInAnim: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.fade_in)
    }

    private val mAlphaOutAnim: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.fade_out)
    }

    private val handler = ToastHandler()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with removeReadingListener in onDetachedFromWindow.
        WelfareManager.addReadingListener(this, this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the queued step so no panel is shown or hidden after the view leaves the window.
        handler.removeMessages(currentToastState)
        WelfareManager.removeReadingListener(this)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.giftIcon, R.id.giftCoin, R.id.giftGotToast, R.id.giftNextToast, R.id.giftV2Toast -> {
                // Clearing this stops a running "got" sequence from moving on to the next-gift
                // panel.
                isGiftPending = false
                val bookInfo = getBookInfo()
                // Book and chapter ids may both be null when the context is not a
                // BookInfoProvider.
                ReadingActDelegate.enterAppReadClick("read", "click", bookInfo.first, bookInfo.second)
                BookNavigator.goWelfarePage(context, "READER")
            }
        }
    }

    private fun setRewardTextValue(reward: Int) {
        // For example, a reward of 30 becomes "+30".
        val target = "+$reward"
        getCachedView<ManropeBoldTextView>(R.id.giftGot).text = target
    }

    private fun refreshGiftIcon() {
        // When the activity is not displayed, both the icon and the coin count are hidden and
        // nothing is reported.
        if (!ReadingActDelegate.isReadingActDisplay()) {
            getCachedView<AppCompatImageView>(R.id.giftIcon).visibility = View.GONE
            getCachedView<DDinProSemiBoldTextView>(R.id.giftCoin).visibility = View.GONE
            return
        }
        getCachedView<AppCompatImageView>(R.id.giftIcon).visibility = View.VISIBLE
        // Icon precedence is expansion, then v2, then the default artwork.
        if (ReadingActDelegate.isExpansionReadingActDisplay()) {
            getCachedView<AppCompatImageView>(R.id.giftIcon).setImageResource(R.drawable.expansion_reading_act_gift)
        } else if (ReadingActDelegate.isReadingActV2Display()) {
            getCachedView<AppCompatImageView>(R.id.giftIcon).setImageResource(R.drawable.reading_act_v2_gift)
        } else {
            getCachedView<AppCompatImageView>(R.id.giftIcon).setImageResource(R.drawable.reading_act_gift)
        }
        val giftInfo = ReadingActDelegate.getGiftInfo()
        // The coin count shows only when status is 100; for example, status 100 with totalCoins
        // 250 displays "250".
        if (giftInfo != null && giftInfo.status == 100) {
            getCachedView<DDinProSemiBoldTextView>(R.id.giftCoin).text = giftInfo.totalCoins.toString()
            getCachedView<DDinProSemiBoldTextView>(R.id.giftCoin).visibility = View.VISIBLE
        } else {
            getCachedView<DDinProSemiBoldTextView>(R.id.giftCoin).visibility = View.GONE
        }
        val bookInfo = getBookInfo()
        ReadingActDelegate.enterAppReadStrategy("read", bookInfo.first, bookInfo.second)
    }

    private fun bindNextText(time: String) {
        // The time is formatted into the message, and the span then covers its first occurrence.
        // For example, "05:00" inside the message is coloured from its start index for 5
        // characters.
        val tips = String.format(StringResources.getString(R.string.joy_welfare_059), time)
        val index = tips.indexOf(time)
        val textView = getCachedView<ManropeRegularTextView>(R.id.giftNext)
        val spBuilder = SpannableStringBuilder()
        spBuilder.append(tips)
        spBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")), index, index + time.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // The TypefaceSpan constructor that takes a Typeface needs API 28, so older devices get
        // the colour highlight only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spBuilder.setSpan(TypefaceSpan(FontUtil.getTypeface("fonts/Manrope_Bold.ttf")), index, index + time.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Stores an immutable copy of the built text.
        textView.text = SpannedString(spBuilder)
    }

    private fun bindV2Gift(type: String?, reward: Int) {
        // Only the exact type "this" selects the first text and preference. Any other value,
        // including null, takes the other branch.
        if (type == "this") {
            getCachedView<ManropeBoldTextView>(R.id.giftV2).setText(R.string.joy_welfare_089)
            PrefUtil.setV2GiftThisShown(true)
        } else {
            getCachedView<ManropeBoldTextView>(R.id.giftV2).setText(R.string.joy_welfare_090)
            PrefUtil.setV2GiftOtherShown(true)
        }
        getCachedView<ManropeBoldTextView>(R.id.giftV2Reward).text = "+$reward"
    }


    /**
     * Shows a separate floating toast through ReaderToastHelper. It does not use the handler or
     * the in-view panels.
     */
    fun showToast(time: String, hasNext: Boolean) {
        val toastView = LayoutInflater.from(context).inflate(R.layout.toast_reading_act_gift_enter, null)
        val enterTips = if (hasNext) {
            String.format(StringResources.getString(R.string.joy_welfare_061), time)
        } else {
            String.format(StringResources.getString(R.string.joy_welfare_060), time)
        }
        // The highlight runs from the start of the joy_welfare_062 text to the end of the message.
        val index = enterTips.indexOf(StringResources.getString(R.string.joy_welfare_062))
        toastView.findViewById<TextView>(R.id.tvTxt)?.let { view ->
            val spBuilder = SpannableStringBuilder()
            spBuilder.append(enterTips)
            spBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#FFE829")), index, spBuilder.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spBuilder.setSpan(TypefaceSpan(FontUtil.getTypeface("fonts/Manrope_Bold.ttf")), index, spBuilder.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            view.text = SpannedString(spBuilder)
        }
        toastView.findViewById<ImageView>(R.id.ivIcon)?.let { view ->
            if (ReadingActDelegate.isExpansionReadingActDisplay()) {
                view.setImageResource(R.drawable.expansion_reading_act_gift_toast)
            } else if (ReadingActDelegate.isReadingActV2Display()) {
                view.setImageResource(R.drawable.reading_act_v2_gift_toast)
            } else {
                view.setImageResource(R.drawable.reading_act_gift_toast)
            }
        }
        // The horizontal offset is 15 on small screens when the longer hasNext message is used,
        // and 22 otherwise.
        val xOffset = if (ScreenUtil.isSmallScreen() && hasNext) {
            15
        } else {
            22
        }
        ReaderToastHelper.show(toastView, xOffset, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, yOffset = 68f)

    }

    /**
     * A delay of zero or less sends immediately. Either way the state is recorded as the one to
     * cancel later.
     */
    private fun scheduleToast(state: Int, delayed: Long) {
        if (delayed > 0) {
            handler.sendEmptyMessageDelayed(state, delayed)
        } else {
            handler.sendEmptyMessage(state)
        }
        currentToastState = state
    }

    fun refresh() {
        refreshGiftIcon()
    }

    fun showPendingToast(isFromClick: Boolean) {
        // Calls not triggered by a click run the task check first. If a check was started, or one
        // is already running, this call stops there.
        if (!isFromClick) {
            val isChecking = startTaskCheck()
            if (isChecking) {
                return
            }
        }
        // getAndClearWelfareGift consumes the stored gift, so each gift is shown once. The running
        // step is cancelled before the v2 sequence starts at state 5.
        ReadingActDelegate.getAndClearWelfareGift()?.let { pair ->
            handler.removeMessages(currentToastState)
            bindV2Gift(pair.first, pair.second)
            scheduleToast(5, 0)
        }
    }

    override fun onWelfareUpdated(isSuccess: Boolean) {
        // Welfare updates refresh the icon only while the expansion activity is displayed.
        if (ReadingActDelegate.isExpansionReadingActDisplay()) {
            refreshGiftIcon()
        }
    }

    override fun onReadingActChanged() {
        refreshGiftIcon()
    }

    private fun getBookInfo(): Pair<Long?, Int?> {
        // The hosting context supplies the ids. Any other context yields two nulls.
        return if (context is BookInfoProvider) {
            val reader = context as BookInfoProvider
            Pair(reader.getBookId(), reader.getChapterId())
        } else {
            Pair(null, null)
        }
    }

    private fun startTaskCheck(): Boolean {
        val taskList = mutableListOf<String>()
        // Tasks without a taskId are skipped.
        ReadingActDelegate.getTaskList()?.forEach {
            it.taskId?.let { taskId ->
                taskList.add(taskId)
            }
        }
        // With no tasks, false lets showPendingToast fall through to the stored-gift path.
        if (taskList.isEmpty()) {
            return false
        }
        if (isTaskChecking) {
            return true
        }
        isTaskChecking = true
        val bookInfo = getBookInfo()
        // The callback clears the in-flight flag. On completion it marks the gift pending, cancels
        // the current step, writes the reward text and starts state 1 immediately.
        ReadingActDelegate.batchCheckTaskComplete(taskList, bookInfo.first, bookInfo.second) {
                isComplete, reward ->
            isTaskChecking = false
            if (isComplete) {
                isGiftPending = true
                handler.removeMessages(currentToastState)
                setRewardTextValue(reward)
                scheduleToast(1, 0)
            }
        }
        // True means a check was started, whatever its outcome, so the caller returns without
        // showing a stored gift.
        return true
    }

    /**
     * Bound to the main looper, so every panel change runs on the UI thread.
     */
    private inner class ToastHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                // The sequence runs 1, then 2 after 3000 ms, then 3 after 250 ms if a gift is
                // pending and next-gift detail exists, then 4 after 3000 ms.
                1 -> { // ready to show gift got
                    getCachedView<LinearLayout>(R.id.giftNextToast).visibility = View.GONE
                    getCachedView<LinearLayout>(R.id.giftV2Toast).visibility = View.GONE
                    getCachedView<LinearLayout>(R.id.giftGotToast).visibility = View.VISIBLE
                    getCachedView<LinearLayout>(R.id.giftGotToast).startAnimation(mAlphaInAnim)
                    scheduleToast(2, 3000)
                }
                2 -> { // gift toast dismiss
                    // The fade-out is started and the view is set to GONE straight away.
                    getCachedView<LinearLayout>(R.id.giftGotToast).startAnimation(mAlphaOutAnim)
                    getCachedView<LinearLayout>(R.id.giftGotToast).visibility = View.GONE
                    // A click since the reward arrived ends the sequence after the "got" panel.
                    if (!isGiftPending) {
                        return
                    }
                    val giftInfo = ReadingActDelegate.getNextGiftDetail()
                    giftInfo?.let {
                        // The remaining time is measured against ReadTimeManager.time(). Without
                        // next-gift detail, the sequence ends here.
                        val leftTime = it.getLeftTime(ReadTimeManager.time())
                        bindNextText(leftTime)
                        scheduleToast(3, 250)
                    }
                }
                3 -> { // ready to show gift next
                    getCachedView<LinearLayout>(R.id.giftGotToast).visibility = View.GONE
                    getCachedView<LinearLayout>(R.id.giftV2Toast).visibility = View.GONE
                    getCachedView<LinearLayout>(R.id.giftNextToast).visibility = View.VISIBLE
                    getCachedView<LinearLayout>(R.id.giftNextToast).startAnimation(mAlphaInAnim)
                    scheduleToast(4, 3000)
                }
                4 -> { // gift next toast dismiss
                    getCachedView<LinearLayout>(R.id.giftNextToast).startAnimation(mAlphaOutAnim)
                    getCachedView<LinearLayout>(R.id.giftNextToast).visibility = View.GONE
                }
                // The v2 sequence shows its panel and hides it through state 6 after 5000 ms.
                5 -> { // ready to show v2 gift
                    getCachedView<LinearLayout>(R.id.giftGotToast).visibility = View.GONE
                    getCachedView<LinearLayout>(R.id.giftNextToast).visibility = View.GONE
                    getCachedView<LinearLayout>(R.id.giftV2Toast).visibility = View.VISIBLE
                    getCachedView<LinearLayout>(R.id.giftV2Toast).startAnimation(mAlphaInAnim)
                    scheduleToast(6, 5000)
                }
                6 -> { // v2 gift toast dismiss
                    getCachedView<LinearLayout>(R.id.giftV2Toast).startAnimation(mAlphaOutAnim)
                    getCachedView<LinearLayout>(R.id.giftV2Toast).visibility = View.GONE
                }
            }
        }
    }

    /**
     * A map from view id to view, created on first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null
    fun findCachedView(id: Int): View? {
        val cache = this.viewCache ?: HashMap<Int, View?>().also {
            this.viewCache = it
        }
        // Found views are cached by id. A stored null is treated as a miss by the elvis operator,
        // so that id is looked up again on the next call.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    // Typed lookup through the view cache
    private inline fun <reified T : View> getCachedView(id: Int): T = findCachedView(id) as T

}
