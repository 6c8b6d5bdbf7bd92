/*
 * Shows a full-screen guide popup that offers reward card days and opens HeyBeauty from its action
 * button. Launcher.create records the guide as shown through saveGuideShown(true) at construction
 * time, before the dialog displays, and newInstance simply calls it. setupWindow hides the
 * navigation bar, centres the content and dims the background, and a listener re-applies the same
 * flags whenever the system bars change. onViewCreated converts the entity's playRewardCard value
 * into a day count with toCardDays, picks one of two string resources by that count, wires the
 * close and action buttons, and logs the show event.
 */
package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate

class HeyBeautyGuideDialog : BaseDialogFragment() {

    override fun getLayoutId(): Int {
        return R.layout.dialog_hey_beauty_guide
    }

    override fun setupWindow() {
        val window = dialog?.window ?: return
        window.apply {
            decorView.setPadding(0, 0, 0, 0)
            // hide navigation, layout hide navigation, immersive sticky
            decorView.systemUiVisibility = 4610
            // Without this listener, the system bars could stay visible after they change, for
            // example after a swipe.
            decorView.setOnSystemUiVisibilityChangeListener(SystemUiKeepVisibleListener(this))
            setGravity(Gravity.CENTER)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes.dimAmount = 0.8F
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The entity may be null, in which case a null value is passed to toCardDays.
        val json = HeyBeautyDelegate.getHeyBeautyEntity()?.playRewardCard
        val divNum = HeyBeautyDelegate.toCardDays(json)

        val tvReward = requireView().findViewById<DDinProBoldTextView>(R.id.tvReward)
        // A count above 1 uses joy_no_ad_card_030, so 3 days formats with that string; 1 or less,
        // including 0, uses joy_no_ad_card_029.
        tvReward.text = if (divNum > 1) ResUtils.formatString(R.string.joy_no_ad_card_030, divNum)
        else ResUtils.formatString(R.string.joy_no_ad_card_029, divNum)

        requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            EventReporter.reportValue("reward_game_task_pop_click", "action", "close")
            dismissAllowingStateLoss()
        }
        requireView().findViewById<ManropeBoldTextView>(R.id.tvAction).setOnClickListener {
            EventReporter.reportValue("reward_game_task_pop_click", "action", "button")
            // Uses the clicked view's context to launch, then dismisses the popup.
            ActivityLauncher.startHeyBeauty(it.context)
            dismissAllowingStateLoss()
        }

        EventReporter.recordUsage("reward_game_task_pop_show")
    }

    companion object Launcher {
        /** The queue's popup (same as [create]). */
        fun newInstance(): BaseDialogFragment = create()

        fun create(): BaseDialogFragment {
            // The shown flag is saved when the dialog is created, even if it is never shown
            // afterwards.
            HeyBeautyDelegate.saveGuideShown(true)
            return HeyBeautyGuideDialog()
        }
    }

    // Re-applies the navigation-hiding flags whenever the system bars change visibility
    private class SystemUiKeepVisibleListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility = 4610
        }
    }
}
