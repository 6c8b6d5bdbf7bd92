package com.daltedex.literaturemodule.welfare.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.delegate.ReadingBountyDelegate

import kotlinx.android.synthetic.main.dialog_reading_bounty.*

class ReadingBountyDialog : BaseDialogFragment() {
    companion object {
        /** The queue's popup (same as [create]). */
        fun newInstance(): BaseDialogFragment = create()


        /**
         * The popup-shown flag is set when the instance is built, before any show call, so it
         * stays set even if the caller never shows this dialog.
         */
        fun newInstance(): BaseDialogFragment = create()

        fun create(): BaseDialogFragment {
            val dialog = ReadingBountyDialog()
            AppStateCache.setReadingBountyPopupShow(true)
            return dialog
        }

    }

    private var eventParams = mutableMapOf<String, Any>()

    // These keys are written into the shared map, so every later click event also carries position
    // and status.
    private fun trackEntranceShow() {
        eventParams["position"] = "pop"
        eventParams["status"] = 0
        EventReporter.reportPath("bounty_entrance_show", eventParams.toMutableMap())
    }

    private fun trackActionClick(action: String) {
        // Works on a copy so the action key never stays in eventParams for the next event.
        eventParams.toMutableMap().let {
            it["action"] = action
            EventReporter.reportPath("bounty_entrance_click", it)
        }
    }

    override fun getLayoutId() = R.layout.dialog_reading_bounty

    override fun setupWindow() {
        dialog?.window?.let {
            applyWindowStyle(it)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes
            params.dimAmount = 0.75f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this has to run before
        // super.onCreateView inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the last entry of modeList is shown; no active entity or an empty list closes the
        // dialog at once.
        val mode = ReadingBountyDelegate.getActiveEntity()?.modeList?.lastOrNull()
        if (mode == null) {
            dismissAllowingStateLoss()
            return
        }
        // A zero or negative coupon hides both coupon views instead of showing "0%".
        if (mode.couponReward > 0) {
            couponReward.text = "${mode.couponReward}%"
        } else {
            couponLight.visibility = View.GONE
            couponContainer.visibility = View.GONE
        }
        coinReward.text = "${mode.coinReward}"

        ivClose.setOnClickListener {
            trackActionClick("close")
            dismissAllowingStateLoss()
        }

        tvAction.setOnClickListener {
            trackActionClick("click")
            ActivityLauncher.startReadingBounty(it.context, "POPUP")
            dismissAllowingStateLoss()
        }

        // Reported only after a mode was found, so a dismissed empty popup logs no show event.
        trackEntranceShow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
