/*
 * Shows a looping Lottie animation or a text tip in a FrameLayout, with only one of the two
 * visible at a time. At construction it inflates the layout and reads the animation JSON from
 * assets off the main thread, then hands it to the animation view on the main thread. b() shows
 * and plays the animation. a(layout, success) either stops it or swaps it for a failure message,
 * and getView() brings back the animation-visible state. Most other overrides of g are left empty.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.R
import com.scwang.smartrefresh.layout.internal.g
import com.scwang.smartrefresh.layout.internal.i
import com.scwang.smartrefresh.layout.internal.j
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import io.reactivex.Observable
import java.io.BufferedReader
import java.io.InputStreamReader

class NovelRefreshHeader(context: Context, attrs: AttributeSet?) :
        FrameLayout(context, attrs), g {

    init {
        // Inflation has to come before initLottie, because its success handler looks up
        // lottie_view among the inflated children.
        LayoutInflater.from(context).inflate(R.layout.layout_refresh_header, this)
        initLottie()
    }

    private fun initLottie() {
        // Read the Lottie animation json from assets off the main thread
        Observable.just("").map {
            val sb = StringBuilder()
            // The reader is closed by use, which also closes this asset stream, whether reading
            // finishes or throws.
            val ins = context.assets.open("lottie_refresh_header/data.json")
            BufferedReader(InputStreamReader(ins, "UTF-8")).use { reader ->
                var line = reader.readLine()
                // readLine strips line endings, so the lines are joined without them, which the
                // JSON does not need.
                while (line != null) {
                    sb.append(line)
                    line = reader.readLine()
                }
            }
            return@map sb.toString()
        }.compose(LifecycleTransformers.ioMainTransformer())
                .subscribeNet {
                    doOnSuccess {
                        // The nullable lookup means a missing animation view makes the loaded JSON
                        // a no-op instead of a crash.
                        findViewById<LottieAnimationView?>(R.id.lottie_view)?.let { lottieView ->
                            lottieView.setAnimationFromJson(it, "NovelHeader")
                            // repeat forever
                            lottieView.repeatCount = -1
                        }
                    }
                    doOnFailed {

                    }
                }

    }

    /**
     * Plays the animation from wherever it last stopped each time it is called, hiding any failure
     * tip shown earlier.
     */
    private fun showLottie() {
        val tvTips = findViewById<TextView>(R.id.tv_tips)
        tvTips.visibility = GONE
        findViewById<LottieAnimationView>(R.id.lottie_view).visibility = VISIBLE
        findViewById<LottieAnimationView>(R.id.lottie_view).playAnimation()
    }

    /**
     * Hides and cancels the animation before showing the tip, so the two never appear together.
     */
    private fun showRefreshFailed() {
        findViewById<LottieAnimationView>(R.id.lottie_view).visibility = GONE
        findViewById<LottieAnimationView>(R.id.lottie_view).cancelAnimation()
        val tvTips = findViewById<TextView>(R.id.tv_tips)
        tvTips.visibility = VISIBLE
        tvTips.text = ResUtils.getString2(R.string.a_00174)
    }

    override fun a(layout: j, success: Boolean): Int {
        // On success the animation is only cancelled and stays visible, while on failure the tip
        // replaces it until showLottie or getView resets the views.
        if (!success) showRefreshFailed() else findViewById<LottieAnimationView>(R.id.lottie_view).cancelAnimation()
        return 0
    }

    override fun a(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {

    }

    override fun a(layout: j, offset: Int, height: Int) {

    }

    override fun a(kernel: i, height: Int, maxDragHeight: Int) {

    }

    override fun a(percentX: Float, offsetX: Int, offsetMax: Int) {

    }

    override fun a() = false

    override fun a(refreshLayout: j, oldState: RefreshState, newState: RefreshState) {

    }

    override fun b(refreshLayout: j, height: Int, maxDragHeight: Int) {
        showLottie()
    }

    override fun getSpinnerStyle() = SpinnerStyle.FixedBehind

    /**
     * Besides returning itself, this resets the views to the animation-visible state, clearing a
     * failure tip left from earlier.
     */
    override fun getView(): View {
        val tvTips = findViewById<TextView>(R.id.tv_tips)
        tvTips.visibility = GONE
        findViewById<LottieAnimationView>(R.id.lottie_view).visibility = VISIBLE
        return this
    }

    override fun setPrimaryColors(vararg colors: Int) {

    }
}
