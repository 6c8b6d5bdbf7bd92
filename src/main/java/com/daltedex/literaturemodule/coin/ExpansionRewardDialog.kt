/*
 * Dialog that shows the coins from an expansion and the expansion count, with the count
 * highlighted inside the content text. When its view is created, it reports the show. If
 * ReadingActDelegate is already in progress, it claims the available reading tasks straight away.
 * If not, it registers with WelfareManager, and onToggleState claims the tasks later; onDestroy
 * removes that registration. A successful claim stores minutes and coins in rewardInfo. Closing
 * the dialog or pressing the action button shows that reward as a toast before dismissing. The
 * action button also opens the reading screen with source.
 */
package com.daltedex.literaturemodule.coin

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.ReadingActActivity
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.delegate.ReadingActDelegate
import com.daltedex.literaturemodule.welfare.listener.WelfareViewListener

class ExpansionRewardDialog :BaseDialogFragment(), WelfareViewListener {
    private var rewardCoin: Int= 0
    private var expansionCount: Int = 0
    /**
     * Minutes and coins from the last successful claim; it stays null until a claim callback
     * succeeds, and in that case no toast is shown.
     */
    private var rewardInfo: Pair<Int,Int>? = null
    private var source = "POPUP"

    companion object {
        /**
         * Fields are assigned before show commits the dialog under the tag "ExpansionReward".
         */
        fun show(fm: FragmentManager,source:String, rewardCoin: Int,expansionCount:Int) {
            ExpansionRewardDialog().apply {
                this.source=source
                this.rewardCoin=rewardCoin
                this.expansionCount=expansionCount
                show(fm, "ExpansionReward")
            }
        }
    }

    private fun checkAndClaimTasks() {
        // Collects the non-null ids of every available task. If there are none, no request is sent
        // and rewardInfo keeps its value.
        val taskList= arrayListOf<String>()
        val availableTasks = ReadingActDelegate.getAvailableTasks()
        availableTasks?.forEach {
            it.taskId?.let { taskId -> taskList.add(taskId) }
        }
        if (taskList.isEmpty()){
            return
        }

        // Uses only the first available task's interval, with integer division by 60, so 150
        // becomes 2 and 59 becomes 0.
        var bookInterval = availableTasks?.firstOrNull()?.extraBookInterval?:0
        val minutes = bookInterval / 60
        ReadingActDelegate.doReadingAct(taskList) { success, coin ->
            if (success) {
                // A failed claim leaves rewardInfo as it was.
                rewardInfo = minutes.to(coin)
            }
        }
    }

    private fun showRewardToast(){
        rewardInfo?.let { info ->
            val readActToast = ResUtils.formatString( R.string.joy_welfare_015, info.first)
            context?.let { ReadingActActivity.showRewardToast(it,readActToast, info.second,"pop") }
        }
    }

    private fun reportAction(action: String) {
        EventReporter.reportValue("expansion_success_click","action",action)
    }

    override fun setupWindow() {
        dialog?.window?.run {
            setDimAmount(0.5f)
            applyWindowStyle(this)
            // A transparent window background lets only the layout's own drawing show over the 0.5
            // dim.
            dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun getLayoutId(): Int =R.layout.dialog_expansion_reward

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before the content view is set, so this runs before
        // super inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Called on every destroy, including when no listener was added because the activity was
        // already in progress.
        WelfareManager.instance.removeListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val spannableStringBuilder: SpannableStringBuilder
        val expansionCountStr = "$expansionCount"
        val expansionStr = String.format(ResUtils.getString2( R.string.joy_expansion_013),expansionCount)
        // The orange and bold spans cover the count's digits from where they first appear in the
        // formatted text.
        val startIndex = expansionStr.indexOf(expansionCountStr)
        requireView().findViewById<DDinProSemiBoldTextView>(R.id.tvCoin).text="+$rewardCoin"
        requireView().findViewById<ManropeRegularTextView>(R.id.tvContent).apply {
            spannableStringBuilder=SpannableStringBuilder()
            spannableStringBuilder.append(expansionStr)
            spannableStringBuilder.setSpan(ForegroundColorSpan(Color.parseColor("#FF7900")),startIndex,startIndex + expansionCountStr.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            // TypefaceSpan(Typeface) exists only from API 28, so on older devices the count is
            // colored but not bold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spannableStringBuilder.setSpan(  //加粗
                    TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),startIndex,startIndex + expansionCountStr.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
            text= SpannedString(spannableStringBuilder)
        }


        // Both buttons show the toast before dismissing, so a reward that has already been claimed
        // is announced either way; dismissAllowingStateLoss allows dismissal after the state has
        // been saved.
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            showRewardToast()
            reportAction("close")
            ReadingActDelegate.reportEntranceClick("expansion","close")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener {
            showRewardToast()
            context?.let {  ActivityLauncher.startReadingActivity(it, source)}
            reportAction("button")
            ReadingActDelegate.reportEntranceClick("expansion","click")
            dismissAllowingStateLoss()
        }
        ReadingActDelegate.reportEntranceShow("expansion")

        // Claims now if an activity is in progress; otherwise it waits for WelfareManager to call
        // onToggleState.
        if (ReadingActDelegate.isInProgress()) {
            checkAndClaimTasks()
        } else {
            WelfareManager.instance.addListener(this, this)
        }
        EventReporter.recordUsage("expansion_success_show")
    }

    /**
     * isBegin is not checked, so any toggle triggers another claim attempt.
     */
    override fun onToggleState(isBegin: Boolean) {
        checkAndClaimTasks()
    }
}
