/*
 * Shows a festival splash with a three-second countdown. The countdown ends in one of three ways:
 * it runs out, the user taps skip, or the user taps the banner. Each way calls onSplashFinish and
 * reports its own click type. initView fills in tip texts from the cached bean, wires up clicks
 * and starts the countdown flow, which is bound to ON_DESTROY. The click handlers cancel that job
 * before finishing, so its completion handler does not also send an "auto" finish. Tapping the
 * banner also stores a URL string in preferences first.
 */
package com.daltedex.literaturemodule.splash.fragment

import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import com.daltedex.extensions.FlowScope
import com.daltedex.library.utils.PrefsManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

class ActFestivalSplashFragment : BaseSplashFragment() {

    /**
     * The skip label starts at this value and counts down to 1.
     */
    private val countdownSeconds = 3
    private var job: Job? = null

    private fun saveAppUrlScheme() {
        val sb = StringBuilder()
        sb.append("usage_sampleapp://")
        sb.append("app.example")
        sb.append("?params=")
        sb.append("literature://")
            .append("entranceActFestival")
        PrefsManager.getInstance().putString("APP_URL_SCHEME", sb.toString())
    }

    override fun getLayoutId(): Int {
            return R.layout.frag_splash_act_thanksgiving
        }

    override fun initView() {
        showStatusBar()
        // Without a cached bean, both tip views keep their layout text.
        ActFestivalDelegate.cachedSplashBean?.let {
            requireView().findViewById<TextView>(R.id.tv_tips1).text = Html.fromHtml(
                ResUtils.formatString(
                    R.string.joy_act_thanksgiving_006,
                    it.maxDiscount
                )
            )
            requireView().findViewById<TextView>(R.id.tv_tips2).text =
                Html.fromHtml(ResUtils.getString2(R.string.joy_act_thanksgiving_007))
        }


        requireView().findViewById<ConstraintLayout>(R.id.actAContainer).setOnClickListener(this)
        requireView().findViewById<ManropeBoldTextView>(R.id.actSkip).setOnClickListener(this)
        // Set before the first emission so the label reads 3 at once.
        requireView().findViewById<ManropeBoldTextView>(R.id.actSkip).text =
            getString(R.string.joy_purchase_act_005, countdownSeconds)

        // 协程，倒计时
        job = flow {
            // Emits 2, 1, 0 with a one-second delay after each, so the flow completes about three
            // seconds after it starts.
            for (second in countdownSeconds - 1L downTo 0L) {
                emit(second)
                delay(1000)
            }
        }.flowOn(Dispatchers.Default)
            .onCompletion { cause ->
                if (cause !is CancellationException) {
                    listener?.onSplashFinish()
                    ActFestivalDelegate.reportEntranceClick(
                        "launch",
                        "auto"
                    )
                }
            }.onEach {
                // The view may already be gone, so the safe call skips the update; adding 1 makes
                // the label read 3, 2, 1.
                view?.findViewById<ManropeBoldTextView>(R.id.actSkip)?.text =
                    getString(R.string.joy_purchase_act_005, it.plus(1))
            }.flowOn(Dispatchers.Main)
            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))
        ActFestivalDelegate.reportEntranceShow("launch")

    }

    override fun onViewClicked(v: View) {
        when (v.id) {
            R.id.actSkip -> {
                // Cancelling first makes onCompletion see a cancellation, so the finish callback
                // is not called a second time.
                job?.cancel()
                job = null
                listener?.onSplashFinish()
                // 上报
                ActFestivalDelegate.reportEntranceClick(
                    "launch",
                    "skip"
                )
            }
            R.id.actAContainer -> {
                job?.cancel()
                job = null
                // Written before onSplashFinish is called.
                saveAppUrlScheme()
                listener?.onSplashFinish()
                ActFestivalDelegate.reportEntranceClick(
                    "launch",
                    "click"
                )
            }
        }
    }

}
