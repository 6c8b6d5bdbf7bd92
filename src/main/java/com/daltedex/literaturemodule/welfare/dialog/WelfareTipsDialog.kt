/*
 * Shows a dimmed sheet anchored to the bottom of the screen, holding a title and a vertical list
 * of tips. Each tip is a text view with a small dot beside it, and all of them are added at
 * runtime to clTipContainer. The companion show() stores the title, tips, dot drawable and HTML
 * flag in fields and returns the new instance, but opens nothing while a fragment tagged
 * "WelfareTips" exists. setupWindow hides the navigation bar in sticky immersive mode, and
 * UiVisibilityListener reapplies the same flags whenever the system changes them. onViewCreated
 * calls renderTips, which places each tip under the previous one using the view id that addTipView
 * returns.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import app.util.dimen.DimenUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import kotlinx.android.synthetic.main.dialog_welfare_tips.*

class WelfareTipsDialog : BaseDialogFragment() {

    private var title = ""
    // A null value means show() never set it, and renderTips then dismisses. An empty list is not
    // null, so the dialog opens with an empty container.
    private var tips: List<CharSequence>? = null
    private var pointDrawableRes: Int = 0
    private var useHtml: Boolean = true

    override fun getLayoutId() = R.layout.dialog_welfare_tips

    override fun setupWindow() {
        dialog?.window?.let { dialogWindow ->
            dialogWindow.decorView.setPadding(0, 0, 0, 0)
            // Sticky immersive mode hides the navigation bar and lets a swipe bring it back only
            // briefly. The layout is sized as if the bar were hidden.
            dialogWindow.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            // Restores the hidden state each time the system shows the bars again.
            dialogWindow.decorView.setOnSystemUiVisibilityChangeListener(UiVisibilityListener(dialogWindow))
            dialogWindow.setGravity(Gravity.BOTTOM)
            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.attributes.dimAmount = 0.6f
            // Full width with the height of the content, sliding in and out from the bottom.
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialogWindow.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = true
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.apply {
            // A window feature must be requested before content is added, so this runs before
            // super inflates the layout.
            this.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        renderTips()
        ivClose.setOnClickListener {
            dismissAllowingStateLoss()
        }
    }

    private fun renderTips() {
        tvTitle.setText(title)
        // -1 is passed only to the first tip, which anchors to the parent and ignores it.
        var childViewId = -1
        tips?.forEachIndexed { index, s ->
            val isFirstTip = index == 0
            val isLastTip = index == tips?.lastIndex
            childViewId = addTipView(s, childViewId, isFirstTip, isLastTip)
        } ?: run {
            dismissAllowingStateLoss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    private class UiVisibilityListener internal constructor(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }


    companion object {
        fun show(
                fm: FragmentManager,
                title: String,
                tips: List<CharSequence>,
                pointDrawableRes: Int = R.drawable.shape_welfare_tip_point,
                useHtml: Boolean = true
        ): BaseDialogFragment? {
            // Blocks a second copy while one is shown, and tells the caller so by returning null.
            if (fm.findFragmentByTag("WelfareTips") != null) {
                return null
            }
            return WelfareTipsDialog().run {
                this.setTitle(title)
                this.setTips(tips)
                this.setPointDrawableRes(pointDrawableRes)
                this.setUseHtml(useHtml)
                show(fm, "WelfareTips")
                this
            }
        }

    }

    private fun setTitle(title: String) {
        this.title = title
    }

    private fun setUseHtml(useHtml: Boolean) {
        this.useHtml = useHtml
    }


    private fun setTips(tips: List<CharSequence>) {
        this.tips = tips
    }

    private fun setPointDrawableRes(pointDrawableRes: Int) {
        this.pointDrawableRes = pointDrawableRes
    }

    private fun addTipView(tip: CharSequence, startToStart: Int, isFirstTip: Boolean, isLastTip: Boolean): Int {
        // A width of 0 means match constraints, so the text stretches between its start and end
        // anchors.
        val tvTips = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).also {
            if (isFirstTip) {
                // The 34dp start margin leaves a gutter on the left for the dot.
                it.marginStart = DimenUtils.dp2px(34)
                it.marginEnd = DimenUtils.dp2px(16)
                it.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                it.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            } else {
                it.topMargin = DimenUtils.dp2px(20)
                // Later tips copy the previous tip's start and end anchors and sit 20dp below it,
                // so all tips share one column.
                it.startToStart = startToStart
                it.endToEnd = startToStart
                it.topToBottom = startToStart
            }
            // Only the last tip is tied to the parent's bottom. A single tip is both first and
            // last, so it is pinned at top and bottom.
            if (isLastTip) {
                it.bottomMargin = DimenUtils.dp2px(44)
                it.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
        }.let {
            ManropeRegularTextView(requireContext()).apply {
                id = View.generateViewId()
                setTextColor(Color.parseColor("#313131"))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                setLineHeight(DimenUtils.dp2px(20))
                layoutParams = it
                if (useHtml) {
                    // The tip is turned into a String first, so only HTML markup in its text
                    // styles it and any spans it already had are dropped.
                    text = Html.fromHtml(tip.toString())
                } else {
                    text = tip
                }
                clTipContainer.addView(this)
            }
        }

        // The dot's end is 10dp before the text's start. For the first tip, whose text starts at
        // 34dp, the 8dp dot spans 16dp to 24dp, and it sits 7dp below the text's top.
        val pointSize = DimenUtils.dp2px(8)
        ConstraintLayout.LayoutParams(pointSize, pointSize).apply {
            topMargin = DimenUtils.dp2px(7)
            this.marginEnd = DimenUtils.dp2px(10)
            this.topToTop = tvTips.id
            this.endToStart = tvTips.id
        }.let {
            View(requireContext()).apply {
                setBackgroundResource(pointDrawableRes)
                layoutParams = it
                clTipContainer.addView(this)
            }
        }
        // The returned id becomes the anchor for the next tip.
        return tvTips.id
    }


}
