/*
 * Shows a purchase-activity splash from the cached activity bean, counts down three seconds on the
 * skip label, then reports the end through listener.onSplashFinish. initView picks one of two
 * layouts: the V3 container when minPrice is non-empty, otherwise the plain container. The
 * countdown flow reports the end only when it finishes without cancellation. A skip or activity
 * click cancels that job first and then reports the end itself, so finish is reported once.
 */
package com.daltedex.literaturemodule.splash.fragment

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.view.textview.DDinProBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActRes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class PurchaseActSplashFragment : BaseSplashFragment() {

    /**
     * Holds the running countdown so click handlers can cancel it; it is set to null after
     * cancelling.
     */
    private var countDownJob: Job? = null
    private val countDownSeconds = 3

    override fun getLayoutId(): Int {
        return R.layout.frag_splash_purchase_act
    }

    override fun initView() {
        showStatusBar()

        val actBean = PurchaseActDelegate.getCachedSplash()
        if (actBean != null) {
            if (actBean.minPrice.isNotEmpty()) {
                requireView().findViewById<ConstraintLayout>(R.id.actContainerV3).visibility = View.VISIBLE
                // Any weekDay other than "Saturday" gets the Sunday resources, including
                // unexpected values.
                val res = when (actBean.weekDay) {
                    "Saturday" -> {
                        PurchaseActRes.PurchaseActSaturday
                    }
                    else -> {
                        PurchaseActRes.PurchaseActSunday
                    }
                }
                requireView().findViewById<AppCompatImageView>(R.id.actSplashV3).setImageResource(res.splashScreenBgV3)
                requireView().findViewById<AppCompatImageView>(R.id.actTitleV3).setBackgroundResource(res.actTitleBg)
                requireView().findViewById<DDinProBoldTextView>(R.id.actBonusValue).text = "${actBean.maxDiscount}"

                // The first part of the returned pair goes to the unit view and the second to the
                // value view.
                val prices = PurchaseActDelegate.splitPrice(actBean.minPrice)
                requireView().findViewById<DDinProBoldTextView>(R.id.actPriceUnit).text = prices.first
                requireView().findViewById<DDinProBoldTextView>(R.id.actPriceValue).text = prices.second
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.actContainer).visibility = View.VISIBLE
                requireView().findViewById<AppCompatImageView>(R.id.actSplash).setImageResource(actBean.splash)
                requireView().findViewById<ManropeSemiBoldTextView>(R.id.actContentB).text = getString(R.string.joy_purchase_act_004, actBean.maxDiscount)
            }
        }

        // Both views use this fragment as their click listener, and the clicks are handled in
        // onViewClicked.
        requireView().findViewById<ConstraintLayout>(R.id.actAContainer).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.actSkip).setOnClickListener(this)
        // Shows the full count before the flow's first emission arrives.
        requireView().findViewById<ManropeBoldTextView>(R.id.actSkip).text = getString(R.string.joy_purchase_act_005, countDownSeconds)

        // Emits the remaining seconds, waiting one second after each value
        countDownJob = flow {
            // With countDownSeconds 3 this emits 2, 1, 0 and waits one second after each, so
            // completion comes about three seconds after launch.
            for (second in (countDownSeconds - 1L) downTo 0L) {
                emit(second)
                delay(1000L)
            }
        }
            .flowOn(Dispatchers.Default)
            .onCompletion { cause ->
                if (cause !is CancellationException) {
                    // Reached after normal completion or on a non-cancellation failure. Cancelling
                    // through a click, or at ON_DESTROY through the scope, ends with a
                    // CancellationException, so no tracking or finish happens here.
                    PurchaseActDelegate.trackEntranceClick("launch", "auto")
                    listener?.onSplashFinish()
                }
            }
            .onEach {
                // Adds one to the emitted value, so the label reads 3, 2, 1. getView may be null
                // if the view is gone when a value arrives.
                getView()?.findViewById<ManropeBoldTextView>(R.id.actSkip)?.text = getString(R.string.joy_purchase_act_005, 1L + it)
            }
            .flowOn(Dispatchers.Main)
            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))

        PurchaseActDelegate.trackEntranceShow("launch")
    }

    override fun onViewClicked(v: View) {
        when (v.id) {
            R.id.actSkip -> {
                // Cancelling first makes onCompletion skip its own finish call.
                countDownJob?.cancel()
                countDownJob = null
                PurchaseActDelegate.trackEntranceClick("launch", "skip")
                listener?.onSplashFinish()
            }
            R.id.actAContainer -> {
                countDownJob?.cancel()
                countDownJob = null
                PurchaseActDelegate.trackEntranceClick("launch", "click")
                // Saves the scheme before finish is reported, so the preference is already written
                // when the listener runs.
                saveAppUrlScheme()
                listener?.onSplashFinish()
            }
        }
    }

    private fun saveAppUrlScheme() {
        // Built only from fixed literals, so the stored value is the same on every click.
        val urlScheme = "${"usage_hireader"}://app.example?${"params"}=${"literature://entrancePurchaseAct"}"
        PrefsManager.getInstance().putString("APP_URL_SCHEME", urlScheme)
    }
}
