/*
 * Shows toasts for reading rewards and tracks the continue-reading task that WelfareManager
 * checks. runEnterTask must run first. Its callback may show the entry toast, and it always sets
 * taskAvailable, without which checkTask does nothing. checkTask then asks WelfareManager about
 * the continue-reading task. When that task completes, it reports an analytics event and shows a
 * reward toast with the coins and lengths.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.toast.ToastManager
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.daltedex.literaturemodule.welfare.WelfareManager

class WelfareReadingWrapper(
    private val activity: BaseADReaderActivity,
    wrappers: MutableList<BaseCommercialWrapper>
) : BaseCommercialWrapper(activity, wrappers) {

    fun getActivity(): BaseADReaderActivity {
        return activity
    }

    /**
     * The two flags gate checkTask: work runs only when a task is available and no check is
     * already running.
     */
    private var taskAvailable = false
    private var taskInProgress = false

    fun checkTask() {
        if (!taskAvailable || taskInProgress) return
        taskInProgress = true

        // taskAvailable becomes the manager's return value, so a false result blocks later checks
        // until runEnterTask's callback sets it again. The second callback sets taskInProgress to
        // the negation of its argument, so true ends the in-progress state.
        taskAvailable = WelfareManager.instance.checkContinueReadingTask(
            activity.currentBookId,
            { coins, targetLength, readLength ->
                EventReporter.reportValue(
                    "rewards_continue_read_success", "bookid", activity.currentBookId
                )
                showRewardToast(coins, targetLength, readLength)
            },
            { taskInProgress = it.not() }
        )
    }

    fun runEnterTask(hasShowEnterToast: Boolean) {
        WelfareManager.instance.checkReadingToast(
            activity.currentBookId
        ) { time, coin, needContinue ->
            if (!hasShowEnterToast) showEnterToast(time.orEmpty(), coin, needContinue)
            // This is set even when the entry toast is skipped because one was already shown.
            taskAvailable = true
        }
    }

    private fun showEnterToast(time: String, coin: Int, needContinue: Boolean) {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.toast_welfare_reading_enter, null)
        // needContinue picks between two message templates, and both are formatted with the time
        // and the coin count.
        val text = if (needContinue) {
            String.format(ResUtils.getString2(R.string.joy_welfare_014), time, coin)
        } else {
            String.format(ResUtils.getString2(R.string.joy_welfare_013), time, coin)
        }
        // The colored span runs from the first occurrence of the coin digits to the end of the
        // text. Only that first match is used, so identical digits appearing earlier in the time
        // text would move the start of the span.
        val coinIndex = text.indexOf(coin.toString())
        contentView.findViewById<TextView>(R.id.tvTxt)?.apply {
            val s = SpannableStringBuilder()
            s.append(text)
            s.setSpan(
                ForegroundColorSpan(Color.parseColor("#FFE829")),
                coinIndex,
                s.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            setText(SpannedString(s))
        }
        // The value passed as radius is 15 for English or Spanish with needContinue, and 22 in
        // every other case.
        val dx = if (LanguageManager.instance.isEnglishOrSpanish() && needContinue) 15 else 22
        ToastManager.showToast(
            toast = contentView,
            radius = dx,
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            bottomMargin = 68f
        )
    }

    private fun showRewardToast(coins: Int, targetLength: Int, readLength: Int) {
        val contentView = LayoutInflater.from(activity).inflate(R.layout.toast_welfare_reading_reward, null)
        contentView.findViewById<TextView>(R.id.tvTxt)?.apply {
            val text = String.format(ResUtils.getString2(R.string.joy_welfare_015), coins)
            setText(text)
        }
        // A positive readLength appends the extra amount. For example, target 30 with readLength 5
        // gives the formatted text followed by "(+5)".
        val text2 = if (readLength > 0) {
            String.format(ResUtils.getString2(R.string.joy_welfare_016), targetLength) + "(+$readLength)"
        } else {
            String.format(ResUtils.getString2(R.string.joy_welfare_016), targetLength)
        }
        contentView.findViewById<TextView>(R.id.tvReward)?.apply {
            setText(text2)
        }
        ToastManager.showToast(toast = contentView)
    }
}
