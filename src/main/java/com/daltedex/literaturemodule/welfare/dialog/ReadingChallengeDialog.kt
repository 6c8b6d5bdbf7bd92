/*
 * A bottom-sheet dialog that lets the user pick one of up to three reading-challenge modes and
 * join it. onViewCreated takes a valid entity from ReadingChallengeDelegate and dismisses at once
 * if there is none. Otherwise it fills each mode card from modeList positions 0 to 2, stores each
 * card's server mode in modeIdMap, and places one guide bubble on the first flagged mode. Card
 * taps go through onClick to selectMode, which tracks the highlighted card and its index. The
 * action button calls joinChallenge only after a selection, and the joining flag makes onClick
 * ignore every tap while a request is pending.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.FugazOneRegularTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareReadingChallengeMode
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate
import com.daltedex.literaturemodule.welfare.view.ReadingChallengeModeView

/**
 * Acts as its own click listener, so every clickable view set up in onViewCreated is handled by
 * the single when block in onClick.
 */
class ReadingChallengeDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {

        /**
         * source and onAction are assigned before show(), so onViewCreated and trackEvent already
         * see them. For the "reader" and "unlock" sources, the shown flag is written to
         * AppStateCache right after show(). This happens even if onViewCreated later dismisses
         * because no entity is valid.
         */
        fun show(fm: FragmentManager, source: String, onAction: () -> Unit) {
            ReadingChallengeDialog().let { dialog ->
                dialog.source = source
                dialog.onAction = onAction
                dialog.show(fm, "ReadingChallenge")
                if (source == "reader" || source == "unlock") {
                    AppStateCache.setReadingChallengePopupShow(true)
                }
            }
        }

    }

    /**
     * Sent as "source" with every analytics event. The values "reader" and "unlock" also make
     * joinChallenge open the challenge screen with isReader set to true.
     */
    private var source = "reward"
    /**
     * Runs only after a successful join, just before the dialog dismisses itself.
     */
    private var onAction: (() -> Unit)? = null

    /**
     * The server mode of the card that received the guide bubble. It stays null until bindGuide
     * places one, which limits the dialog to one bubble. trackEvent reports it as is_guide, or 0
     * when no bubble was placed.
     */
    private var guideMode: Int? = null
    /**
     * Maps a card index (0, 1 or 2) to its server mode. An entry exists only for indices present
     * in modeList, yet all three cards get click listeners, so a card with no entry can be
     * selected but never joined.
     */
    private val modeIdMap = mutableMapOf<Int, Int>()

    /**
     * Holds a card index, not a server mode. It is null until the first selection, and the action
     * button shows a toast instead of joining while it is null.
     */
    private var selectedMode: Int? = null
    private var selectedModeView: ReadingChallengeModeView? = null
    /**
     * Set to true by onClick just before joinChallenge. It is cleared on failure or when the mode
     * has no mapping, and stays true on success because the dialog dismisses.
     */
    private var joining = false


    private fun joinChallenge() {
        // Requires a selected index whose server mode was stored in modeIdMap by onViewCreated.
        // A selected index without a stored entry is ignored and joining is cleared.
        val apiMode = modeIdMap[selectedMode!!] ?: run {
            joining = false
            return
        }
        // The "start" click is reported before the request, so it is counted whether or not the
        // join succeeds.
        trackEvent("start", apiMode)

        // On success, the matching-animation event and the challenge screen launch happen only if
        // the context is still a FragmentActivity. onAction and dismissal run in either case. The
        // launched screen always receives source "popup".
        ReadingChallengeDelegate.joinChallenge(apiMode) { isSuccess ->
            if (isSuccess) {
                val ac = context as? FragmentActivity
                if (ac != null) {
                    EventReporter.reportPath(
                        "24hours_challenge_matching_animation_show", mutableMapOf(
                            "source" to source,
                            "mode" to apiMode
                        )
                    )

                    ActivityLauncher.startReadingChallenge(
                        ac,
                        isReader = source == "reader" || source == "unlock",
                        source = "popup"
                    )
                }

                onAction?.invoke()
                dismissAllowingStateLoss()
            } else {
                // Clearing the flag lets onClick accept taps again, so the user can retry after
                // the toast.
                joining = false
                ToastUtils.showStyledToast(context, ResUtils.getString2(R.string.joy_coin_007))
            }
        }
    }


    //**************************   Implements Functions   ***********************************************
    //**************************   Life Circle   ********************************************************

    override fun getLayoutId() = R.layout.dialog_reading_challenge

    /**
     * Makes a full-width, wrap-height sheet anchored to the bottom, with a transparent background
     * and a 0.6 dim behind it. Navigation is hidden in sticky immersive mode. The listener puts
     * those flags back whenever the system changes them.
     */
    override fun setupWindow() {
        dialog?.window?.let { dialogWindow ->
            dialogWindow.decorView.setPadding(0, 0, 0, 0)

            dialogWindow.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            dialogWindow.decorView.setOnSystemUiVisibilityChangeListener(
                WindowUiVisibilityListener(
                    dialogWindow
                )
            )

            dialogWindow.setGravity(Gravity.BOTTOM)

            dialogWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogWindow.attributes.dimAmount = 0.6f

            dialogWindow.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialogWindow.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    override fun onClick(v: View?) {
        if (joining) {
            return
        }

        // Taps that DoubleClickChecker flags for this view within its 600 window are dropped
        // before any action runs.
        if (DoubleClickChecker.isDoubleClick(600, v)) {
            return
        }

        when (v?.id) {
            R.id.ivClose -> {
                trackEvent("close", null)
                dismissAllowingStateLoss()
            }

            // The rules dialog opens, and the "rule" event is sent, only when the context is a
            // FragmentActivity. Otherwise the tap does nothing.
            R.id.tvRules -> {
                val ac = context as? FragmentActivity
                if (ac != null) {
                    trackEvent("rule", null)
                    ReadingChallengeDelegate.showTipsDialog(ac)
                }
            }

            R.id.tvAction -> {
                // With no card selected, a toast is shown and joining stays false.
                if (selectedMode == null) {
                    ToastUtils.showStyledToast(
                        context,
                        ResUtils.getString2(R.string.joy_welfare_170)
                    )
                } else {
                    joining = true
                    joinChallenge()
                }
            }

            // The fixed indices 0, 1 and 2 match the modeList positions that onViewCreated used to
            // fill modeIdMap.
            R.id.modeA -> {
                selectMode(0)
            }

            R.id.modeB -> {
                selectMode(1)
            }

            R.id.modeC -> {
                selectMode(2)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A window feature must be requested before the dialog's content is set, so this runs
        // before super inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returning here skips the click listeners and the show event, so a dialog dismissed for
        // lack of data reports nothing.
        val entity = ReadingChallengeDelegate.getValidEntity()
        if (entity == null) {
            dismissAllowingStateLoss()
            return
        }
        requireView().findViewById<ConstraintLayout>(R.id.clContainer).apply {
            background = ReadingChallengeDelegate.createBackground(true)
        }

        requireView().findViewById<ManropeRegularTextView>(R.id.tvSubTitle).apply {
            val prepareStr = ResUtils.getString2(R.string.joy_welfare_199)
            val parentStr = ResUtils.getString2(R.string.joy_welfare_198)

            val spannable = SpannableStringBuilder()
            spannable.append(parentStr)

            // Only the joy_welfare_199 substring inside joy_welfare_198 is made bold. If it is not
            // found, the text stays plain. TypefaceSpan(Typeface) needs API 28, so older devices
            // get no bold.
            val start = parentStr.indexOf(prepareStr)
            if (start >= 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    spannable.setSpan(
                        TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        start,
                        start + prepareStr.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            this.text = SpannedString(spannable)
        }

        // Each card is bound only when modeList has an item at that position. A missing card keeps
        // its layout defaults.
        entity.modeList?.getOrNull(0)?.let { mode ->
            modeIdMap[0] = mode.mode

            // The accent colour for this card's completion percentage, passed to bindModeTexts.
            val color = Color.parseColor("#6EAEFF")

            val tvChapter = requireView().findViewById<FugazOneRegularTextView>(R.id.modeA_chpts)
            val tvReward = requireView().findViewById<FugazOneRegularTextView>(R.id.modeA_reward)
            val tvWon = requireView().findViewById<ManropeRegularTextView>(R.id.modeA_won)

            bindModeTexts(
                mode,
                color,
                tvChapter,
                tvReward,
                tvWon
            )

            val viewMin = requireView().findViewById<ConstraintLayout>(R.id.modeA)
            // bindGuide runs for cards 0, 1 and 2 in that order and stops once guideMode is set,
            // so the first flagged mode gets the bubble.
            bindGuide(0, viewMin, mode)
        }

        entity.modeList?.getOrNull(1)?.let { mode ->
            modeIdMap[1] = mode.mode

            val color = Color.parseColor("#FFA100")

            val tvChapter = requireView().findViewById<FugazOneRegularTextView>(R.id.modeB_chpts)
            val tvReward = requireView().findViewById<FugazOneRegularTextView>(R.id.modeB_reward)
            val tvWon = requireView().findViewById<ManropeRegularTextView>(R.id.modeB_won)

            bindModeTexts(
                mode,
                color,
                tvChapter,
                tvReward,
                tvWon
            )

            val viewMin = requireView().findViewById<ConstraintLayout>(R.id.modeB)
            bindGuide(1, viewMin, mode)
        }

        entity.modeList?.getOrNull(2)?.let { mode ->
            modeIdMap[2] = mode.mode

            val color = Color.parseColor("#FF6800")

            val tvChapter = requireView().findViewById<FugazOneRegularTextView>(R.id.modeC_chpts)
            val tvReward = requireView().findViewById<FugazOneRegularTextView>(R.id.modeC_reward)
            val tvWon = requireView().findViewById<ManropeRegularTextView>(R.id.modeC_won)

            bindModeTexts(
                mode,
                color,
                tvChapter,
                tvReward,
                tvWon
            )

            val viewMin = requireView().findViewById<ConstraintLayout>(R.id.modeC)
            bindGuide(2, viewMin, mode)
        }


        requireView().findViewById<ConstraintLayout>(R.id.modeA).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.modeB).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.modeC).setOnClickListener(this)
        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        requireView().findViewById<ManropeRegularTextView>(R.id.tvRules).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener(this)

        // The show event runs after all binding, so is_guide already reflects any bubble placed
        // above.
        trackEvent(null, null)
    }

    /**
     * Re-tapping the selected card does nothing. Any index other than 1 or 2 falls through to card
     * A.
     */
    private fun selectMode(index: Int) {
        if (selectedMode != null) {
            if (selectedMode == index) {
                return
            }
        }

        //select mode
        selectedModeView?.setModeSelected(0)

        selectedModeView = when (index) {
            1 -> requireView().findViewById<ReadingChallengeModeView>(R.id.modeB_background)
                .apply {
                    setModeSelected(Color.parseColor("#FE8933"))
                }

            2 -> requireView().findViewById<ReadingChallengeModeView>(R.id.modeC_background)
                .apply {
                    setModeSelected(Color.parseColor("#FF0D00"))
                }

            else -> requireView().findViewById<ReadingChallengeModeView>(R.id.modeA_background)
                .apply {
                    setModeSelected(Color.parseColor("#3A91FF"))
                }
        }

        //enable start button on first selection
        if (selectedMode == null) {
            // The action button's background changes only on the first selection. Later switches
            // leave it as it is.
            requireView().findViewById<ManropeBoldTextView>(R.id.tvAction)
                .setBackgroundResource(
                    R.drawable.shape_reading_challenge_dlg_action
                )
        }

        // Assigned last because the null check above must see the previous value.
        selectedMode = index
    }

    /**
     * Places the guide arrow and text bubble on the given card, at most once per dialog.
     */
    private fun bindGuide(index: Int, view: View, mode: WelfareReadingChallengeMode) {
        if (guideMode != null) {
            return
        }

        // The bubble needs both the mode's guide flag and EzUtil.isChallengeV2.
        if (!mode.isGuide || !EzUtil.isChallengeV2) {
            return
        }


        // Constraining both the start and end of the arrow to the card centres it over that card.
        requireView().findViewById<AppCompatImageView>(R.id.ivGuide).apply {
            val lp = this.layoutParams as ConstraintLayout.LayoutParams
            lp.startToStart = view.id
            lp.endToEnd = view.id
            layoutParams = lp

            visibility = View.VISIBLE
        }

        requireView().findViewById<ManropeRegularTextView>(R.id.tvGuide).apply {
            val spannable = SpannableStringBuilder()

            // For example, a successRate of 80 gives "80%", which is coloured and made bold
            // wherever it appears in the formatted string. If it does not appear, the text stays
            // plain.
            val mark = "${mode.successRate}%"
            val parentStr = ResUtils.formatString(R.string.joy_welfare_212, mark)
            spannable.append(parentStr)

            val start = parentStr.indexOf(mark)
            if (start >= 0) {
                spannable.setSpan(
                    ForegroundColorSpan(Color.parseColor("#FF6800")),
                    start,
                    start + mark.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    spannable.setSpan(
                        TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                        start,
                        start + mark.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
            this.text = SpannedString(spannable)

            //update layout params
            val lp = this.layoutParams as ConstraintLayout.LayoutParams
            // For card 0, only the start edge is tied to the card. For card 2, only the end edge
            // is tied. For card 1, both edges are tied. This lines the bubble up with the outer
            // edge of an end card and centres it over the middle card.
            lp.startToStart = if (index == 2) ConstraintLayout.LayoutParams.UNSET else view.id
            lp.endToEnd = if (index == 0) ConstraintLayout.LayoutParams.UNSET else view.id
            layoutParams = lp

            visibility = View.VISIBLE
        }

        // Setting this makes every later bindGuide call return immediately.
        guideMode = mode.mode
    }


    /**
     * Fills the chapter count, a reward prefixed with "+" (50 becomes "+50"), and the completion
     * line.
     */
    private fun bindModeTexts(
        mode: WelfareReadingChallengeMode,
        color: Int,
        tvChapter: TextView,
        tvReward: TextView,
        tvWon: TextView
    ) {
        tvChapter.text = mode.chapterNum.toString()
        tvReward.text = "+${mode.reward}"

        // Colours the first percent.length characters of the formatted text. A finishedRate of 65
        // gives "65%", so characters 0 to 2 take the card's colour.
        tvWon.text = SpannableStringBuilder().apply {
            val percent = "${mode.finishedRate}%"

            val parentStr = ResUtils.formatString(R.string.joy_welfare_173, percent)
            append(parentStr)

            setSpan(
                ForegroundColorSpan(color),
                0,
                percent.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }.let {
            SpannedString(it)
        }
    }

    /**
     * A null action produces the pop-show event. Otherwise the click event is sent with the
     * action. "mode" is added only when one is given.
     */
    private fun trackEvent(action: String?, mode: Int?) {

        val map = mutableMapOf<String, Any>(
            "source" to source
        )

        val event = if (action == null) {
            "24hours_challenge_guide_pop_show"
        } else {
            map["action"] = action
            "24hours_challenge_guide_pop_click"
        }

        if (mode != null) {
            map["mode"] = mode
        }

        map["is_guide"] = guideMode ?: 0

        EventReporter.reportPath(
            event, map
        )
    }


    /**
     * Ignores the reported visibility and always reapplies the same three flags that setupWindow
     * sets, so the navigation bar hides again whenever it reappears.
     */
    class WindowUiVisibilityListener(private val window: Window) :
        View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }
}
