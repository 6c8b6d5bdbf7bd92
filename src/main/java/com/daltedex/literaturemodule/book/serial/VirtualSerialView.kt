/*
 * A full-screen reader page shown while a chapter is locked: a countdown clock for the lock and an
 * action button for speeding up the unlock. applyTopMargin lays out the page and fills it from
 * VirtualSerialManager's current info. It also attaches the click listeners, so it has to run
 * before the page responds. While attached to a window, the view registers with the manager under
 * the key "VIEW" as a PositionListener. onPageChanged shows the lock countdown and
 * onChapterChanged the speed-up countdown. Tapping the action starts a speed-up and opens a home
 * tab, and after that the action title is frozen.
 */
package com.daltedex.literaturemodule.book.serial

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.welfare.delegate.ContinueReadGiftDelegate
import com.daltedex.readerad.ui.AdBaseView
import kotlinx.android.synthetic.main.view_virtual_serial.view.*
import reader.page.core.theme.ReaderTheme

class VirtualSerialView(context: Context) :
    AdBaseView(context, -1, "VIRTUAL_SERIAL"), View.OnClickListener, PositionListener {

    /**
     * Set once the action is tapped. From then on onChapterChanged ignores updates, and nothing in
     * this view clears it.
     */
    private var actionClicked = false
    /**
     * Last formatted time text, so the title is rebuilt only when the visible text changes. For
     * example, 150 s and 130 s both format as 2 minutes.
     */
    private var lastActionText: String = ""

    init {
        // Uses the full display height as the view height.
        mViewHeight = context.resources.displayMetrics.heightPixels
        inflate(context, R.layout.view_virtual_serial, this)
    }

    fun refreshGift() {
        // Shows the gift widget only while a continue-read act exists, and hides it otherwise. The
        // book and chapter ids fall back to 0 when there is no readerCall.
        val act = ContinueReadGiftDelegate.currentAct
        if (act != null) {
            vCRGift?.bind(act, "virtual", readerCall?.currentBookId() ?: 0, readerCall?.currentChapterId() ?: 0)
            vCRGift?.visibility = View.VISIBLE
        } else {
            vCRGift?.visibility = View.GONE
        }
    }

    override fun onChapterChanged(time: Int) {
        if (actionClicked) return
        var remain = time
        // At 60 seconds or more, shows whole minutes with integer division, so 119 s shows 1.
        // Below 60 it shows seconds.
        var actionText = if (remain >= 60) {
            //超过60秒按分钟显示
            remain /= 60
            ResUtils.formatString(R.string.joy_reader_066, remain)
        } else {
            ResUtils.formatString(R.string.joy_reader_067, remain)
        }
        if (actionText == lastActionText) return

        lastActionText = actionText
        tvActionTitle?.run {
            val builder = SpannableStringBuilder()
            // Wraps the time text in the outer string, then colours the first place where the
            // number's digits appear in the result.
            actionText = ResUtils.formatString(R.string.joy_reader_062, actionText)
            builder.append(actionText)
            val index = actionText.indexOf(remain.toString())
            if (index >= 0) {
                builder.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FFE829")), index,
                    index + remain.toString().length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            text = SpannedString(builder)
        }
    }

    fun applyTopMargin(margin: Int) {
        // The top margin moves the scroll container down, and the same value is used as bottom
        // padding on the content.
        svContainer.layoutParams = (svContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = margin
        }
        clContainer.setPadding(0, 0, 0, margin)

        // Fills the page right away from the manager's info instead of waiting for the first timer
        // tick.
        val info = VirtualSerialManager.instance.getInfo()
        onPageChanged(info.remainTime)
        // In speed-up mode the arrows are hidden and the title shows the speed-up countdown.
        // Otherwise the title is fixed and the subtitle shows speedTime in whole minutes, so 600
        // shows 10.
        if (info.isSpeedUp) {
            vArrowS.visibility = View.GONE
            vArrowE.visibility = View.GONE
            tvActionTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            onChapterChanged(info.speedRemainTime)
            tvActionSubTitle.setText(R.string.joy_reader_063)
            clAction.setBackgroundResource(R.drawable.shape_virtual_serial_action_speed)
        } else {
            vArrowS.visibility = View.VISIBLE
            vArrowE.visibility = View.VISIBLE
            tvActionTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
            tvActionTitle.setText(R.string.joy_reader_060)
            tvActionSubTitle.text = ResUtils.formatString(R.string.joy_reader_061, info.speedTime / 60)
            clAction.setBackgroundResource(R.drawable.shape_virtual_serial_action)
        }
        refreshGift()
        // Listeners are attached only here, so taps do nothing until applyTopMargin has run.
        clAction.setOnClickListener(this)
        clContainer.setOnClickListener(this)
        EventReporter.reportPath("virtual_ongoing_page_show", info.pageUsageMap)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with onDetachedFromWindow under the same "VIEW" key, so only one timer
        // registration exists per key.
        readerCall?.setSerialViewShowing(true)
        VirtualSerialManager.instance.registerTimerCallback("VIEW", this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.clContainer -> {
                readerCall?.handleContentClick()
            }
            R.id.clAction -> {
                EventReporter.reportPath("virtual_ongoing_page_button_click",
                    VirtualSerialManager.instance.getInfo().pageUsageMap)
                // Set before the speed-up starts, so later ticks cannot overwrite the title.
                actionClicked = true
                VirtualSerialManager.instance.startSpeedUp(readerCall?.currentBookId() ?: 0)
                ActivityLauncher.openHomeTabSlide(1)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        readerCall?.setSerialViewShowing(false)
        VirtualSerialManager.instance.unregisterTimerCallback("VIEW")
    }

    override fun onPageChanged(remain: Int) {
        // remain is in seconds, as produced by remainTime.
        tvTimer?.text = DateTimeUtils.formatClock(remain.toLong())
    }

    override fun applyTheme(theme: ReaderTheme?) {
        // Only SerialRange themes restyle the page; any other theme leaves the colours unchanged.
        // theme.start is used as an image resource and theme.end as a colour.
        if (theme is SerialRange) {
            svContainer?.setBackgroundColor(ResUtils.getColor(theme.backgroundColor()!!))
            ivIcon?.setImageResource(theme.start)
            tvTitle?.setTextColor(theme.end)
            tvTimer?.setTextColor(theme.end)
            vLineS?.setBackgroundColor(theme.end)
            vLineE?.setBackgroundColor(theme.end)
        }
    }
}
