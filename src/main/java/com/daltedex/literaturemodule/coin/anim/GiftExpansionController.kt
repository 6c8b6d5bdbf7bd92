/*
 * Runs a one-shot gift-box reveal over a bound layout. bindViews looks up the views, show starts
 * the sequence, and each stage's animator end listener starts the next, until the stored callback
 * runs. The order is initScale, then a countdown on a main-thread Handler that also triggers
 * shakes, then onClick, from a tap or from the countdown reaching zero. After that come hide,
 * initPop, changeLight, revealOthers, infinityMove, showGifts, slideIn and flyToTarget. The role
 * fields clickView, lightView, clickBackView, backLightView, upImageView and upLightView are
 * assigned only in onClick and read by the later stages, so bindViews and onClick must run before
 * those stages. Every delay and duration is a multiple of BASE_TIME, 34 ms.
 */
package com.daltedex.literaturemodule.coin.anim

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Path
import android.graphics.PathMeasure
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import app.util.dimen.DimenUtils
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R

/**
 * Acts as the click listener for all three boxes. The listeners are attached only once the boxes
 * finish popping in, and they are removed on the first selection, so a single choice drives the
 * rest of the sequence.
 */
class GiftExpansionController : View.OnClickListener {

    // 醒目遮罩
    private var maskView: View? = null
    // 蒙层
    private var containerView: View? = null
    // 参考点
    private var guidePointView: View? = null

    // 标题
    private var giftTitle: View? = null

    // 提示
    private var giftTip: View? = null

    // 倒计时
    private var giftCountDownView: TextView? = null

    // 恭喜你获得
    private var giftCongrats: View? = null

    // 奖励
    private var giftTag: View? = null

    // 点击礼盒
    private var giftAView: ImageView? = null
    /**
     * Light behind box A. startRotation rotates it without end, and initScale scales it together
     * with its box.
     */
    private var giftLightAView: View? = null

    // 点击礼盒
    private var giftBView: ImageView? = null
    private var giftLightBView: View? = null

    // 点击礼盒
    private var giftCView: ImageView? = null
    private var giftLightCView: View? = null

    // 目的地内容
    private var clContainerView: View? = null

    // 目的地位置
    private var targetPointView: View? = null

    // 其余礼盒之一及其光
    private var upImageView: ImageView? = null
    /**
     * Light of upImageView. changeLight hides it when the unchosen boxes swap images.
     */
    private var upLightView: View? = null

    // 点击的
    private var clickView: ImageView? = null
    // 点击礼盒的光
    private var lightView: View? = null

    // 其余礼盒之一及其光
    private var clickBackView: ImageView? = null
    /**
     * Light of clickBackView, hidden along with upLightView in changeLight. Of the three lights,
     * only lightView, the chosen box's light, stays until flyToTarget.
     */
    private var backLightView: View? = null


    // 结束回调
    private var callback: (() -> Unit)? = null

    // 摇摆动画
    private var shakeAnim: ValueAnimator? = null
    // 旋转动画
    private var rotationAnim: ValueAnimator? = null

    /**
     * Time unit in milliseconds. Each duration and delay is a multiple of it, e.g. 12 * 34 = 408
     * ms for the pop-in animations.
     */
    private val BASE_TIME = 34L

    // 自动展开或点击展开
    override fun onClick(v: View?) {
        // Maps the chosen box to the three roles by identity. Choosing A leaves B and C; choosing
        // C leaves A and B. Any other value, including B and the null passed by countDown, chooses
        // B and leaves A and C as the others.
        if (v === giftAView) {
            clickView = giftAView
            lightView = giftLightAView
            clickBackView = giftBView
            backLightView = giftLightBView
            upImageView = giftCView
            upLightView = giftLightCView
        } else if (v === giftCView) {
            clickView = giftCView
            lightView = giftLightCView
            clickBackView = giftAView
            backLightView = giftLightAView
            upImageView = giftBView
            upLightView = giftLightBView
        } else {
            clickView = giftBView
            lightView = giftLightBView
            clickBackView = giftAView
            backLightView = giftLightAView
            upImageView = giftCView
            upLightView = giftLightCView
        }
        // The reported action is auto only for the null that countDown passes; a real tap passes
        // the tapped view.
        EventReporter.reportPath("expansion_start_pop_click", mapOf("action" to if (v == null) "auto" else "click"))
        // Detaching all three listeners keeps a second tap from restarting the sequence with
        // different roles.
        giftAView?.setOnClickListener(null)
        giftBView?.setOnClickListener(null)
        giftCView?.setOnClickListener(null)
        hide()
    }

    /**
     * 开始旋转
     */
    private fun startRotation() {
        // One turn of the lights takes 102 * 34 = 3468 ms and repeats until flyToTarget cancels
        // the animator held in rotationAnim.
        val rotationAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            this.duration = 102 * BASE_TIME
            this.repeatCount = ValueAnimator.INFINITE
            this.interpolator = LinearInterpolator()
        }
        rotationAnimator.addUpdateListener {
            val angle = it.animatedValue as Float
            giftLightAView?.rotation = angle
            giftLightBView?.rotation = angle
            giftLightCView?.rotation = angle
        }
        rotationAnim = rotationAnimator
        rotationAnimator.start()
    }

    /**
     * 开始摇摆
     */
    private fun startShake() {
        // Keyframes 0, -45, 0, -45, 0 over 612 ms give two swings of the boxes, about 153 ms per
        // segment with the linear interpolator. The animator is kept in shakeAnim so hide can stop
        // it.
        val anim = ValueAnimator.ofFloat(
            0f,
            -45f,
            0f,
            -45f,
            0f
        ).apply {

            this.duration = 18 * BASE_TIME  //动画时间
            this.interpolator = LinearInterpolator()
        }

        anim.addUpdateListener {
            // 赋值动画
            val angle = it.animatedValue as Float
            giftAView?.rotation = angle
            giftBView?.rotation = angle
            giftCView?.rotation = angle
        }

        anim.addListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            // Cancelling mid-swing would leave the boxes tilted, so rotation is set back to 0. A
            // normal end already lands on the 0 keyframe.
            override fun onAnimationCancel(animation: Animator?) {
                giftAView?.rotation = 0f
                giftBView?.rotation = 0f
                giftCView?.rotation = 0f
            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        this.shakeAnim = anim
        anim.start()
    }

    // 显示文本
    private fun showCountText() {
        // Shows the tip and the countdown text formatted with the current remainText, which is 3
        // before any tick.
        giftTip?.visibility = View.VISIBLE
        giftCountDownView?.visibility = View.VISIBLE
        giftCountDownView?.text = ResUtils.formatString(R.string.joy_expansion_002, remainText)
    }


    // 初始化
    private fun initScale() {
        // The title pops 0 → 1.4 → 0.9 → 1.0 over 408 ms. giftTitle must be bound, because it is
        // dereferenced with !! here.
        val scaleX =
            ObjectAnimator.ofFloat(
                giftTitle!!,
                "scaleX",
                0f,
                1.4f,
                0.9f,
                1.0f
            )
        val scaleY =
            ObjectAnimator.ofFloat(
                giftTitle!!,
                "scaleY",
                0f,
                1.4f,
                0.9f,
                1.0f
            )

        val animSet2 = AnimatorSet()
        animSet2.playTogether(scaleX, scaleY)
        animSet2.duration = 12 * BASE_TIME
        animSet2.interpolator = LinearInterpolator()
        animSet2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            override fun onAnimationEnd(p0: Animator?) {

            }

            override fun onAnimationCancel(p0: Animator?) {}

            // The title becomes visible only as its pop starts, so it appears growing from scale
            // 0.
            override fun onAnimationStart(p0: Animator?) {
                giftTitle?.visibility = View.VISIBLE
            }

        })
        animSet2.start()

        // 延迟出现礼盒 0-> 1.3 -> 0.9 -> 1.0
        val valueAnimator = ValueAnimator.ofFloat(0f, 1.3f, 0.9f, 1.0f)
        // The boxes start 340 ms in, while the 408 ms title pop is still running, and take 476 ms.
        valueAnimator.startDelay = 10 * BASE_TIME
        valueAnimator.duration = 14 * BASE_TIME  //动画时间
        valueAnimator.interpolator = LinearInterpolator()
        // Each box and its light get the same scale, so the light stays aligned behind its box.
        valueAnimator.addUpdateListener {
            // 赋值动画
            val value = it.animatedValue as Float
            giftAView?.apply {
                this.scaleX = value
                this.scaleY = value
            }

            giftLightAView?.apply {
                this.scaleX = value
                this.scaleY = value
            }
            giftBView?.apply {
                this.scaleX = value
                this.scaleY = value
            }

            giftLightBView?.apply {
                this.scaleX = value
                this.scaleY = value
            }
            giftCView?.apply {
                this.scaleX = value
                this.scaleY = value
            }

            giftLightCView?.apply {
                this.scaleX = value
                this.scaleY = value
            }
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // Taps are accepted only once the boxes have reached full size.
            override fun onAnimationEnd(animation: Animator?) {
                giftAView?.setOnClickListener(this@GiftExpansionController)
                giftBView?.setOnClickListener(this@GiftExpansionController)
                giftCView?.setOnClickListener(this@GiftExpansionController)

                // Starts the countdown with the first tick after 1020 ms and a shake after 408 ms.
                // countDown posts both again for each tick that leaves remainText above 0.
                timerHandler.sendEmptyMessageDelayed(timerMessageTag, 30 * BASE_TIME)
                timerHandler.sendEmptyMessageDelayed(timerShakeTag, 12 * BASE_TIME)
            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            // The countdown text, the box visibility and the endless light rotation all begin as
            // the boxes start growing.
            override fun onAnimationStart(animation: Animator?) {
                // 显示文本
                showCountText()

                giftAView?.visibility = View.VISIBLE
                giftLightAView?.visibility = View.VISIBLE
                giftBView?.visibility = View.VISIBLE
                giftLightBView?.visibility = View.VISIBLE
                giftCView?.visibility = View.VISIBLE
                giftLightCView?.visibility = View.VISIBLE
                // 光球旋转
                startRotation()
            }
        })
        valueAnimator.start()

    }

    // 隐藏礼盒
    private fun hide() {
        // Clearing pending messages stops countDown from calling onClick(null) again or starting
        // new shakes once a box is chosen.
        timerHandler.removeMessages(timerMessageTag)
        timerHandler.removeMessages(timerShakeTag)
        // Cancelling runs the shake's cancel listener, which sets all three boxes upright before
        // the chosen one grows.
        shakeAnim?.cancel()
        shakeAnim = null

        giftTip?.visibility = View.GONE
        giftCountDownView?.visibility = View.GONE
        // The chosen box grows 1 → 1.3 in 102 ms, then is hidden and passed on to initPop.
        // clickView must already be set by onClick.
        val scaleX =
            ObjectAnimator.ofFloat(
                clickView!!,
                "scaleX",
                1f,
                1.3f
            )
        val scaleY =
            ObjectAnimator.ofFloat(
                clickView!!,
                "scaleY",
                1f,
                1.3f
            )

        val animSet2 = AnimatorSet()
        animSet2.playTogether(scaleX, scaleY)
        animSet2.duration = 3 * BASE_TIME
        animSet2.interpolator = LinearInterpolator()
        animSet2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            override fun onAnimationEnd(p0: Animator?) {
                // 隐藏点击
                clickView?.visibility = View.INVISIBLE
                // 弹出
                initPop()
            }

            override fun onAnimationCancel(p0: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        animSet2.start()
    }


    // 弹出
    private fun initPop() {

        // The chosen box, now showing the opened image, pops back from 0 through 1.5 and 0.8 to 1
        // over 408 ms, then changeLight runs.
        val scaleX =
            ObjectAnimator.ofFloat(
                clickView!!,
                "scaleX",
                0f,
                1.5f,
                0.8f,
                1f
            )
        val scaleY =
            ObjectAnimator.ofFloat(
                clickView!!,
                "scaleY",
                0f,
                1.5f,
                0.8f,
                1f
            )

        val animSet2 = AnimatorSet()
        animSet2.playTogether(scaleX, scaleY)
        animSet2.duration = 12 * BASE_TIME
        animSet2.interpolator = LinearInterpolator()
        animSet2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {

            }

            override fun onAnimationEnd(p0: Animator?) {
                // 其余两个放大
                changeLight()
            }

            override fun onAnimationCancel(p0: Animator?) {

            }

            override fun onAnimationStart(p0: Animator?) {

                // 换图后弹出 0-> 1.5 -> 0.8 -> 1.0
                clickView?.setImageResource(R.drawable.expansion_a_up10)
                clickView?.visibility = View.VISIBLE
            }

        })
        animSet2.start()

    }

    // 灯球效果
    private fun changeLight() {
        // The other two boxes grow 1 → 1.25 in 102 ms. At the end their lights go GONE and the
        // boxes go INVISIBLE, so revealOthers can swap their images unseen.
        val scale =
            ValueAnimator.ofFloat(1f, 1.25f)
        scale.duration = 3 * BASE_TIME
        scale.interpolator = LinearInterpolator()
        scale.addUpdateListener {
            val value = it.animatedValue as Float
            val scaleX = value
            val scaleY = value
            // 其余两个都放大
            clickBackView?.scaleX = scaleX
            clickBackView?.scaleY = scaleY

            upImageView?.scaleX = scaleX
            upImageView?.scaleY = scaleY
        }
        scale.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                //消失
                backLightView?.visibility = View.GONE
                upLightView?.visibility = View.GONE

                clickBackView?.visibility = View.INVISIBLE
                upImageView?.visibility = View.INVISIBLE

                // 其余两个换图弹出
                revealOthers()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        scale.start()

    }

    // 其余两个换图后弹出 0 -> 1.2 -> 1.0
    private fun revealOthers() {
        // The other two boxes reappear with new images and pop 0 → 1.2 → 1 over 272 ms, then
        // infinityMove starts.
        val scale =
            ValueAnimator.ofFloat(0f, 1.2f, 1f)
        scale.duration = 8 * BASE_TIME
        scale.interpolator = LinearInterpolator()
        scale.addUpdateListener {
            val value = it.animatedValue as Float
            clickBackView?.scaleX = value
            clickBackView?.scaleY = value

            upImageView?.scaleX = value
            upImageView?.scaleY = value
        }
        scale.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // 东西偏移到参考点
                infinityMove()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
                clickBackView?.setImageResource(R.drawable.expansion_a_up2)
                upImageView?.setImageResource(R.drawable.expansion_a_up5)
                clickBackView?.visibility = View.VISIBLE
                upImageView?.visibility = View.VISIBLE
            }

        })
        scale.start()
    }

    /**
     * Moves the chosen box and its light in a straight line to the centre of guidePointView, after
     * 374 ms and over 476 ms. The offset is computed once from on-screen centres and applied as
     * translation starting at 0, so the views begin where they stand.
     */
    private fun infinityMove() {
        // 现在的中心
        val fromArr = getCenterOnScreen(clickView!!)
        val toArr = getCenterOnScreen(guidePointView!!)

        // 计算目的地距离
        val offsetX = (toArr[0] - fromArr[0]).toFloat()
        // Example: a box centre of (540, 1200) and a guide point of (540, 700) give the offset (0,
        // -500), a straight move of 500 px upward.
        val offsetY = (toArr[1] - fromArr[1]).toFloat()

        // 直线路径
        val myPath = Path().apply {
            moveTo(0f, 0f)
            lineTo(offsetX, offsetY)
        }

        // On a straight line, the position at length × progress is simply progress × offset, e.g.
        // (0, -250) at progress 0.5 in the example above.
        val pathMeasure = PathMeasure(myPath, false)
        val translateAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = 11 * BASE_TIME
            duration = 14 * BASE_TIME
            interpolator = LinearInterpolator()
        }
        translateAnim.addUpdateListener {
            // 赋值动画
            val progress = it.animatedFraction
            val value = pathMeasure.length * progress
            val p = FloatArray(2)
            pathMeasure.getPosTan(value, p, null)
            // 移动
            clickView?.translationX = p[0]
            clickView?.translationY = p[1]
            lightView?.translationX = p[0]
            lightView?.translationY = p[1]

            // The box grows 1 → 1.077 and its light 1 → 1.263 over the move; at progress 0.5 these
            // are 1.0385 and 1.1315.
            val clickScale = progress * 0.077f + 1f
            val backScale = progress * 0.263f + 1f

            clickView?.scaleX = clickScale
            clickView?.scaleY = clickScale
            // 缩放光效
            lightView?.scaleX = backScale
            lightView?.scaleY = backScale
        }
        translateAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            override fun onAnimationEnd(p0: Animator?) {}

            override fun onAnimationCancel(p0: Animator?) {
            }

            // The title disappears and showGifts begins when the move starts, not when it ends, so
            // the reward texts play alongside the move.
            override fun onAnimationStart(animation: Animator?) {
                // 标题消失
                giftTitle?.visibility = View.GONE
                //喜从天降
                showGifts()
            }
        })
        translateAnim.start()

    }

    /**
     * Each tick lowers remainText and redraws the text. Starting from 3, the text shows 2 and then
     * 1. The third tick, about 3060 ms after ticking begins, reaches 0 and selects automatically
     * through onClick(null).
     */
    private fun countDown() {
        remainText--
        // 倒计时
        if (remainText > 0) {
            // 更新倒计时
            giftCountDownView?.text = ResUtils.formatString(R.string.joy_expansion_002, remainText)
            // Posts the next tick in 1020 ms and a shake in 408 ms. Each 612 ms shake therefore
            // ends right at the next tick (408 + 612 = 1020).
            timerHandler.sendEmptyMessageDelayed(timerMessageTag, 30 * BASE_TIME)
            timerHandler.sendEmptyMessageDelayed(timerShakeTag, 12 * BASE_TIME)
        } else {
            onClick(null)
        }
    }


    /**
     * Message codes for timerHandler. hide removes pending messages by these same values.
     */
    private val timerShakeTag = 2
    private val timerMessageTag = 1
    /**
     * Uses the main looper, so countDown and startShake run on the UI thread, where the views and
     * animators are changed.
     */
    private val timerHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                timerMessageTag -> {
                    countDown()
                }
                timerShakeTag -> {
                    // 摇摆
                    startShake()
                }
            }
        }
    }

    // 展开剩余
    private var remainText = 3

    // 绑定视图
    fun bindViews(view: View?) {
        // A null root leaves every field null, and show then calls its callback at once.
        if (null == view) {
            return
        }
        maskView = view.findViewById(R.id.aMask)
        containerView = view.findViewById(R.id.aContainer)
        // The guide, title, text and box views are looked up inside containerView, so they stay
        // null when it is missing.
        guidePointView = containerView?.findViewById(R.id.aGuidePoint)

        giftTitle = containerView?.findViewById(R.id.aGiftTitle)

        giftTip = containerView?.findViewById(R.id.aGiftTip)
        giftCountDownView = containerView?.findViewById(R.id.aGiftCountDown)

        giftCongrats = containerView?.findViewById(R.id.aGiftCongrats)
        giftTag = containerView?.findViewById(R.id.aGiftTag)

        // 礼盒
        giftAView = containerView?.findViewById(R.id.aGiftA)
        giftLightAView = containerView?.findViewById(R.id.aGiftLightA)

        giftBView = containerView?.findViewById(R.id.aGiftB)
        giftLightBView = containerView?.findViewById(R.id.aGiftLightB)

        giftCView = containerView?.findViewById(R.id.aGiftC)
        giftLightCView = containerView?.findViewById(R.id.aGiftLightC)

        // clContainerView is looked up from the root. targetPointView, the end point of the
        // flight, is looked up inside clContainerView.
        clContainerView = view.findViewById(R.id.clContainer)
        targetPointView = clContainerView?.findViewById(R.id.upCoin)

    }

    // 获取中心点
    private fun getCenterOnScreen(viewV: View): IntArray {
        // Returns the centre in screen pixels. A location of (100, 200) with width 81 and height
        // 50 gives (140, 225), with the halves rounded down by integer division.
        val location = IntArray(2)
        viewV.getLocationOnScreen(location)
        val centerPoint = IntArray(2)
        // 中心定位
        centerPoint[0] = location[0] + viewV.width / 2
        centerPoint[1] = location[1] + viewV.height / 2
        return centerPoint
    }

    // 展示视图
    fun show(callback: () -> Unit) {
        // Without any one of these five anchor views the sequence cannot run, so the callback
        // fires immediately and nothing is shown.
        if (null == maskView
            || null == containerView
            || null == guidePointView
            || null == clContainerView
            || null == targetPointView
        ) {
            callback()
            return
        }
        // The stored callback runs only at the normal end of flyToTarget.
        this.callback = callback
        maskView?.visibility = View.VISIBLE
        containerView?.visibility = View.VISIBLE
        // The container gets no click handler. The destination content below is kept INVISIBLE
        // rather than GONE, so it keeps its laid-out height and target position for slideIn and
        // flyToTarget.
        containerView?.setOnClickListener(null)
        // 先隐藏目的地内容
        clContainerView?.visibility = View.INVISIBLE

        EventReporter.recordUsage("expansion_start_pop_show")
        // 动画 缩放
        initScale()
    }

    // 显示礼盒
    private fun showGifts() {

        // Fades the other two boxes from alpha 1 to 0 between 136 ms and 374 ms, then sets them
        // GONE.
        val value2 = ValueAnimator.ofFloat(1f, 0f)
        value2.startDelay = 4 * BASE_TIME
        value2.duration = 7 * BASE_TIME  //动画时间
        value2.interpolator = LinearInterpolator()
        value2.addUpdateListener {
            // 赋值动画
            val value = it.animatedValue as Float
            clickBackView?.alpha = value
            upImageView?.alpha = value
        }
        value2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                clickBackView?.visibility = View.GONE
                upImageView?.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {

            }
        })


        val scaleX =
            ObjectAnimator.ofFloat(
                giftCongrats!!,
                "scaleX",
                0f,
                1.4f,
                0.9f,
                1.0f
            )
        val scaleY =
            ObjectAnimator.ofFloat(
                giftCongrats!!,
                "scaleY",
                0f,
                1.4f,
                0.9f,
                1.0f
            )

        val animSet2 = AnimatorSet()
        animSet2.playTogether(scaleX, scaleY)
        // The congratulation text pops 340 ms after start and the reward tag 544 ms after start.
        animSet2.startDelay = 10 * BASE_TIME
        animSet2.duration = 12 * BASE_TIME
        animSet2.interpolator = LinearInterpolator()
        animSet2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            override fun onAnimationEnd(p0: Animator?) {
            }

            override fun onAnimationCancel(p0: Animator?) {}

            // The scale is reset to 0 before the view is shown, so it grows from nothing instead
            // of appearing at an earlier scale.
            override fun onAnimationStart(p0: Animator?) {
                giftCongrats?.scaleX = 0f
                giftCongrats?.scaleY = 0f
                giftCongrats?.visibility = View.VISIBLE
            }

        })

        val scaleX2 =
            ObjectAnimator.ofFloat(
                giftTag!!,
                "scaleX",
                0f,
                1.4f,
                0.9f,
                1.0f
            )
        val scaleY2 =
            ObjectAnimator.ofFloat(
                giftTag!!,
                "scaleY",
                0f,
                1.4f,
                0.9f,
                1.0f
            )

        val animSet3 = AnimatorSet()
        animSet3.playTogether(scaleX2, scaleY2)
        animSet3.startDelay = 16 * BASE_TIME
        animSet3.duration = 12 * BASE_TIME
        animSet3.interpolator = LinearInterpolator()
        animSet3.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            // Only the tag animation continues the chain, since it ends last, at 544 + 408 = 952
            // ms; the congratulation text ends at 748 ms and the fade at 374 ms.
            override fun onAnimationEnd(p0: Animator?) {
                slideIn()
            }

            override fun onAnimationCancel(p0: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {
                // 重置到0
                giftTag?.scaleX = 0f
                giftTag?.scaleY = 0f

                giftTag?.visibility = View.VISIBLE
            }

        })

        // All three start together, each with its own delay, counted from the moment showGifts is
        // called.
        value2.start()
        animSet2.start()
        animSet3.start()
    }

    /**
     * Waits 1088 ms so the reward texts stay on screen. Then, over 204 ms, it fades the mask and
     * slides the destination content up into place by its own height.
     */
    private fun slideIn() {
        // 目的地内容的高度
        val containerHeight = clContainerView?.height ?: 0

        val translateAnim = ValueAnimator.ofFloat(1f, 0f).apply {
            startDelay = 32 * BASE_TIME
            duration = 6 * BASE_TIME
            interpolator = LinearInterpolator()
        }
        translateAnim.addUpdateListener {
            // 赋值动画
            val value = it.animatedValue as Float
            maskView?.alpha = value
            // Example: with a height of 600 px, value 0.5 puts the content 300 px below its final
            // place; at 0 it rests in its laid-out position.
            clContainerView?.translationY = containerHeight * value

        }

        translateAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // The mask goes GONE after reaching alpha 0 so it stops covering the screen, then the
            // chosen box flies.
            override fun onAnimationEnd(animation: Animator?) {
                // mask
                maskView?.visibility = View.GONE
                flyToTarget()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            // The texts are removed and the content shown as the slide starts. Its height was read
            // earlier, while it was INVISIBLE but still laid out.
            override fun onAnimationStart(animation: Animator?) {
                giftCongrats?.visibility = View.GONE
                giftTag?.visibility = View.GONE
                // 显示
                clContainerView?.visibility = View.VISIBLE
            }

        })
        translateAnim.start()

    }

    /**
     * Flies the chosen box from the guide point to targetPointView along a curve, shrinking it to
     * nothing, after 102 ms and over 408 ms.
     */
    private fun flyToTarget() {
        // 边飞边消失
        val fromArr = getCenterOnScreen(guidePointView!!)
        val toArr = getCenterOnScreen(targetPointView!!)

        // 计算目的地距离
        val offsetX = (toArr[0] - fromArr[0]).toFloat()
        val offsetY = (toArr[1] - fromArr[1]).toFloat()

        // 目的地坐标
        val myPath = Path().apply {
            moveTo(0f, 0f)
            // 控制点坐标系
            val textHeight = DimenUtils.dpToPx(300f).toFloat()
            // The control point sits halfway across and 300 dp above the start, so the path bows
            // upward before descending to the target. For example, an offset of (-200, -900) gives
            // a control point of (-100, -300 dp).
            quadTo(offsetX / 2, -textHeight, offsetX, offsetY)
        }

        val pathMeasure = PathMeasure(myPath, false)
        val translateAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = 3 * BASE_TIME
            duration = 12 * BASE_TIME
            interpolator = LinearInterpolator()
        }

        // 动画初始坐标
        val initX = clickView?.translationX ?: 0f
        // infinityMove left the box translated to the guide point. The curve is relative to that
        // point, so the saved translation is added to each path position.
        val initY = clickView?.translationY ?: 0f

        translateAnim.addUpdateListener {
            // 赋值动画
            val progress = it.animatedFraction
            val value = pathMeasure.length * progress
            val p = FloatArray(2)
            pathMeasure.getPosTan(value, p, null)
            // 计算坐标 = 起始点坐标 + 动态坐标
            clickView?.let { view ->
                view.translationX = p[0] + initX
                view.translationY = p[1] + initY
                // 缩小 1.072 -> 0
                val scale = 1.072f - progress * 1.072f
                // The scale falls linearly from 1.072 to 0: it is 0.804 at progress 0.25 and 0 at
                // the end.
                view.scaleX = scale
                view.scaleY = scale
            }
        }
        translateAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {}

            // The container is hidden and the callback invoked from the normal end only.
            override fun onAnimationEnd(p0: Animator?) {
                containerView?.visibility = View.GONE
                callback?.invoke()
            }

            override fun onAnimationCancel(p0: Animator?) {
            }

            // The light and its endless rotation are stopped as the flight starts, since the light
            // does not follow the box along the curve.
            override fun onAnimationStart(animation: Animator?) {
                lightView?.visibility = View.GONE
                rotationAnim?.cancel()
                rotationAnim = null
            }
        })
        translateAnim.start()
    }

}
