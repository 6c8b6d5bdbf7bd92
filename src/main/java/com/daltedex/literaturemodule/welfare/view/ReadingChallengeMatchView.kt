/*
 * Runs a full-screen matching overlay in two phases. show() draws the parent view into an RGB_565
 * bitmap, passes it to ImageLoader with a blur transformation into the background image, then
 * fills the center avatar and the outer avatars from the delegate. startSequence() stores the
 * flight target and callback and schedules three ripple animations and an avatar fade-in on a 34
 * ms frame clock. The fade-in's end listener starts the move of the twelve outer avatars onto the
 * center avatar, whose end starts the curved flight of the center avatar to the target while the
 * whole overlay fades out. The target must still be set when the flight begins, because
 * startPathFlight reads it with a non-null assertion.
 */
package com.daltedex.literaturemodule.welfare.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout

import app.util.dimen.DimenUtils

import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.transform.BlurTransformation
import com.daltedex.literaturemodule.welfare.delegate.ReadingChallengeDelegate

import kotlinx.android.synthetic.main.view_reading_challenge_match.view.*

/**
 * 读书挑战赛匹配加载动画 View。
 */
class ReadingChallengeMatchView constructor(
    context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    // Length of one frame in milliseconds. Every delay and duration below is a frame count times
    // this, so 10 frames is 340 ms.
    private val frameDuration = 34L
    // Set by startSequence, read with a non-null assertion in startPathFlight, and cleared when
    // the flight ends.
    private var targetView: View? = null
    // Stored by startSequence, invoked once when the flight ends, then cleared so it cannot fire a
    // second time.
    private var onAction: (() -> Unit)? = null
    // Each flag allows exactly one replay. The first end clears it and restarts the set, and the
    // second end finds it false and stops. The flags are never set back to true, so a second
    // startSequence on the same instance plays each ripple only once.
    private var ripple1Looping = true
    private var ripple2Looping = true
    private var ripple3Looping = true

    // 目标透明度（12 个头像）
    private val alphaTargets = listOf(1.0f, 0.4f, 0.6f, 1.0f, 1.0f, 0.2f, 1.0f, 1.0f, 0.4f, 1.0f, 0.4f, 1.0f)
    // 头像淡入延迟帧
    private val avatarDelays = listOf(0, 0, 5, 10, 15, 20, 25, 25, 27, 33, 35, 37)

    // Resolved on first use, after init has inflated the layout. Index i is paired with
    // alphaTargets[i] and avatarDelays[i]. The center avatar mAvatar0 is not in this list and is
    // handled on its own.
    private val avatars by lazy {
        listOf(
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar1),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar2),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar3),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar4),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar5),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar6),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar7),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar8),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar9),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar10),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar11),
            findViewById<ReadingChallengeAvatarView>(R.id.mAvatar12)
        )
    }

    init {
        // Uses attachToRoot true, so the layout's children become children of this view, which
        // findViewById and the synthetic mRipple references depend on.
        LayoutInflater.from(context).inflate(R.layout.view_reading_challenge_match, this, true)
    }

    /**
     * 显示匹配动画
     * @param parent 用于高斯模糊截屏的父布局
     */
    fun show(parent: View) {
        // 背景模糊
        blurBackground(parent)
        // 设置头像
        loadAvatars()
    }

    /**
     * 启动完整动效序列
     * @param target 飞行目标
     * @param onAction 飞行动画结束后的回调
     */
    fun startSequence(target: View, onAction: () -> Unit) {
        // Both fields are only consumed when the chain reaches the flight, which is well after the
        // timers below have fired.
        this.targetView = target
        this.onAction = onAction

        // 脉冲 1: 帧 10 开始
        postDelayed({
            startRipple1()
        }, 10 * frameDuration)

        // 脉冲 2: 帧 16 开始
        postDelayed({
            startRipple2()
        }, 16 * frameDuration)

        // 脉冲 3: 帧 32 开始
        postDelayed({
            startRipple3()
        }, 32 * frameDuration)

        // 头像 + 飞行: 帧 33 开始
        postDelayed({
            // Frame 33 is 1122 ms. From here on each stage is started by the previous stage's end
            // listener rather than by a timer.
            fadeInAvatars()
        }, 33 * frameDuration)
    }

    private fun loadAvatars() {
        // The center avatar is set inside the callback, so when it appears depends on when the
        // delegate delivers the bitmap.
        ReadingChallengeDelegate.instance.loadUserAvatar { bitmap ->
            val mainAvatar = findViewById<ReadingChallengeAvatarView>(R.id.mAvatar0)
            mainAvatar.setAvatar(bitmap)
        }
        // Bitmaps are assigned by position, so the returned list must hold at most twelve entries
        // to match the twelve outer avatars.
        val bitmaps = ReadingChallengeDelegate.instance.getAvatarBitmaps(12)
        bitmaps.forEachIndexed { index, bitmap ->
            avatars[index].setAvatar(bitmap)
        }
    }

    private fun blurBackground(contentView: View) {
        // A parent that has not been laid out yet has zero size, which createBitmap does not
        // accept, so the blur is skipped and the blur image keeps its layout content.
        if (contentView.width <= 0 || contentView.height <= 0) return

        // 截取父布局
        val bitmap = Bitmap.createBitmap(
            contentView.width, contentView.height, Bitmap.Config.RGB_565
        )
        val canvas = Canvas(bitmap)
        // Renders the parent's current content into the bitmap; this is the frame that gets
        // blurred.
        contentView.draw(canvas)

        // 高斯模糊: radius=50, downSampling=4
        ImageLoader.with(context)
            .load(bitmap)
            .transform(BlurTransformation(50, 4))
            .into(findViewById<AppCompatImageView>(R.id.cMatchBlur))
    }

    // Starts at frame 10. Its set lasts 32 frames, because the scale ends at 6 + 26 and the
    // fade-out ends at 24 + 8, which is 1088 ms. It replays once, 5 frames after it ends.
    private fun startRipple1() {
        // alpha: 0 → 0.1, 帧 0-6, linear
        val alphaIn = ObjectAnimator.ofFloat(mRipple1, "alpha", 0f, 0.1f).apply {
            duration = 6 * frameDuration
            interpolator = LinearInterpolator()
        }
        // scale: 1 → 2.7, 帧 6-32, linear
        val scaleX = ObjectAnimator.ofFloat(mRipple1, "scaleX", 1f, 2.7f).apply {
            duration = 26 * frameDuration
            startDelay = 6 * frameDuration
            interpolator = LinearInterpolator()
        }
        val scaleY = ObjectAnimator.ofFloat(mRipple1, "scaleY", 1f, 2.7f).apply {
            duration = 26 * frameDuration
            startDelay = 6 * frameDuration
            interpolator = LinearInterpolator()
        }
        // alpha: 0.1 → 0, 帧 24-32, linear
        val alphaOut = ObjectAnimator.ofFloat(mRipple1, "alpha", 0.1f, 0f).apply {
            duration = 8 * frameDuration
            startDelay = 24 * frameDuration
            interpolator = LinearInterpolator()
        }

        AnimatorSet().apply {
            playTogether(alphaIn, scaleX, scaleY, alphaOut)
            addListener(object : Animator.AnimatorListener {
                // The scale animators wait 6 frames before applying values. Without this reset,
                // the replay would show the ripple at its previous 2.7 scale during that delay.
                override fun onAnimationStart(a: Animator) {
                    mRipple1.alpha = 0f
                    mRipple1.scaleX = 1f
                    mRipple1.scaleY = 1f
                    mRipple1.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(a: Animator) {
                    mRipple1.visibility = View.GONE
                    if (ripple1Looping) {
                        ripple1Looping = false
                        // this@apply is the AnimatorSet, so the same set restarts with the same
                        // listener and reaches this branch again on its second end.
                        postDelayed({ this@apply.start() }, 5 * frameDuration)
                    }
                }

                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    // Runs 16 frames: the scale takes frames 0 to 12 and the fade takes frames 8 to 16. It replays
    // once, 20 frames after it ends.
    private fun startRipple2() {
        // scale: 1 → 1.48, 帧 0-12, linear
        val scaleX = ObjectAnimator.ofFloat(mRipple2, "scaleX", 1f, 1.48f).apply {
            duration = 12 * frameDuration
            interpolator = LinearInterpolator()
        }
        val scaleY = ObjectAnimator.ofFloat(mRipple2, "scaleY", 1f, 1.48f).apply {
            duration = 12 * frameDuration
            interpolator = LinearInterpolator()
        }
        // alpha: 0.2 → 0, 帧 8-16, linear
        val alpha = ObjectAnimator.ofFloat(mRipple2, "alpha", 0.2f, 0f).apply {
            duration = 8 * frameDuration
            startDelay = 8 * frameDuration
            interpolator = LinearInterpolator()
        }

        AnimatorSet().apply {
            playTogether(scaleX, scaleY, alpha)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {
                    // Starts directly at 0.2 with no fade-in. The alpha animator is delayed 8
                    // frames, so this value holds until then.
                    mRipple2.alpha = 0.2f
                    mRipple2.scaleX = 1f
                    mRipple2.scaleY = 1f
                    mRipple2.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(a: Animator) {
                    mRipple2.visibility = View.GONE
                    if (ripple2Looping) {
                        ripple2Looping = false
                        postDelayed({ this@apply.start() }, 20 * frameDuration)
                    }
                }

                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    // Runs 32 frames: the scale takes frames 4 to 32 and the fade-out takes frames 24 to 32. It
    // replays once, 4 frames after it ends.
    private fun startRipple3() {
        // alpha: 0 → 0.05, 帧 0-8, linear
        val alphaIn = ObjectAnimator.ofFloat(mRipple3, "alpha", 0f, 0.05f).apply {
            duration = 8 * frameDuration
            interpolator = LinearInterpolator()
        }
        // scale: 1 → 1.6, 帧 4-32, linear
        val scaleX = ObjectAnimator.ofFloat(mRipple3, "scaleX", 1f, 1.6f).apply {
            duration = 28 * frameDuration
            startDelay = 4 * frameDuration
            interpolator = LinearInterpolator()
        }
        val scaleY = ObjectAnimator.ofFloat(mRipple3, "scaleY", 1f, 1.6f).apply {
            duration = 28 * frameDuration
            startDelay = 4 * frameDuration
            interpolator = LinearInterpolator()
        }
        // alpha: 0.05 → 0, 帧 24-32, linear
        val alphaOut = ObjectAnimator.ofFloat(mRipple3, "alpha", 0.05f, 0f).apply {
            duration = 8 * frameDuration
            startDelay = 24 * frameDuration
            interpolator = LinearInterpolator()
        }

        AnimatorSet().apply {
            playTogether(alphaIn, scaleX, scaleY, alphaOut)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {
                    mRipple3.alpha = 0f
                    mRipple3.scaleX = 1f
                    mRipple3.scaleY = 1f
                    mRipple3.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(a: Animator) {
                    mRipple3.visibility = View.GONE
                    if (ripple3Looping) {
                        ripple3Looping = false
                        postDelayed({ this@apply.start() }, 4 * frameDuration)
                    }
                }

                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    private fun fadeInAvatars() {
        // Each avatar fades from 0 to its own target opacity over 20 frames. The set ends when the
        // last animator ends: index 11 has a 37-frame delay plus 20 frames, so the set ends after
        // 57 frames, which is 1938 ms.
        val animators = avatars.mapIndexed { index, avatar ->
            ObjectAnimator.ofFloat(avatar, "alpha", 0f, alphaTargets[index]).apply {
                duration = 20 * frameDuration
                // For example, index 9 waits 33 frames, which is 1122 ms.
                startDelay = avatarDelays[index] * frameDuration
                interpolator = LinearInterpolator()
            }
        }

        AnimatorSet().apply {
            playTogether(animators)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    // 头像淡入完成后，向中心头像汇聚
                    moveAvatarsToCenter()
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    /**
     * 所有头像位移到中心头像位置
     * 完成后改用 path 动画飞向目标
     */
    private fun moveAvatarsToCenter() {
        // 中心头像（mAvatar0）的位置作为所有头像的汇聚点
        val centerAnchor = findViewById<ReadingChallengeAvatarView>(R.id.mAvatar0)
        // Both centers are in screen coordinates, so their difference can be used directly as a
        // translation in pixels.
        val targetLocation = getCenterLocation(centerAnchor)

        val allAnimators = mutableListOf<Animator>()
        avatars.forEach { avatar ->
            val avatarLocation = getCenterLocation(avatar)
            // For example, an avatar centered at (100, 400) with the anchor at (540, 900) gets dx
            // = 440 and dy = 500.
            val dx = targetLocation[0] - avatarLocation[0].toFloat()
            val dy = targetLocation[1] - avatarLocation[1].toFloat()
            allAnimators.add(ObjectAnimator.ofFloat(avatar, "translationX", 0f, dx))
            allAnimators.add(ObjectAnimator.ofFloat(avatar, "translationY", 0f, dy))
        }

        AnimatorSet().apply {
            playTogether(allAnimators)
            // A duration set on the set overrides the duration of every child, so all 24
            // animators, two per avatar, run 18 frames.
            duration = 18 * frameDuration // 0.61s
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    // 隐藏外围头像，只保留中心头像做飞行
                    avatars.forEach { it.visibility = View.GONE }
                    startPathFlight()
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
            start()
        }
    }

    /**
     * 中心头像 Bezier 曲线飞向目标
     * 贝塞尔控制点: P0(0,0), P1(dx/3, -80dp), P2(dx, dy)
     * scale: 1 → 0
     */
    private fun startPathFlight() {
        val mainAvatar = findViewById<ReadingChallengeAvatarView>(R.id.mAvatar0)

        // 中心头像初始位置
        val centerLocation = getCenterLocation(mainAvatar)
        // 目标位置
        val target = targetView!!
        // mAvatar0 has not been translated before this point, so its measured center is its
        // laid-out position. That position becomes the path origin.
        val targetLocation = getCenterLocation(target)

        val dx = (targetLocation[0] - centerLocation[0]).toFloat()
        val dy = (targetLocation[1] - centerLocation[1]).toFloat()
        // A negative y points up. The control point sits 80 dp above the start, a third of the way
        // across, so the avatar arcs upward before it descends onto the target. For example, dx =
        // 300 gives a control x of 100.
        val controlY = -DimenUtils.dpToPx(80f).toFloat()

        // Bezier path
        val path = Path().apply {
            moveTo(0f, 0f)
            quadTo(dx / 3f, controlY, dx, dy)
        }

        // The path is not forced closed, so the measured length covers only the curve. Sampling by
        // distance moves the avatar at constant speed along the arc.
        val pathMeasure = PathMeasure(path, false)
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 21 * frameDuration // 0.714s
            interpolator = LinearInterpolator()
            addUpdateListener { anim ->
                val fraction = anim.animatedFraction

                val pos = FloatArray(2)
                // For example, a fraction of 0.5 places the avatar halfway along the arc length.
                pathMeasure.getPosTan(pathMeasure.length * fraction, pos, null)

                // scale: 1 → 0
                val scale = 1f - fraction
                mainAvatar?.scaleX = scale
                mainAvatar?.scaleY = scale

                // Path coordinates are relative to the untranslated start, so the sampled point
                // can be used directly as the translation.
                mainAvatar?.translationX = pos[0]
                mainAvatar?.translationY = pos[1]
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    // The target is released before the callback runs, and the callback is cleared
                    // after it runs.
                    targetView = null
                    onAction?.invoke()
                    onAction = null
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
        }

        // 整个 View 淡出: alpha 1 → 0, 帧 7 开始
        val alphaFade = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
            duration = 28 * frameDuration
            startDelay = 7 * frameDuration
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(a: Animator) {}
                override fun onAnimationEnd(a: Animator) {
                    // This is the overlay's own visibility, because ObjectAnimator has no such
                    // property.
                    visibility = View.GONE
                }
                override fun onAnimationCancel(a: Animator) {}
                override fun onAnimationRepeat(a: Animator) {}
            })
        }

        valueAnimator.start()
        alphaFade.start()
    }

    /**
     * 获取 View 中心点在屏幕上的位置
     */
    private fun getCenterLocation(view: View): IntArray {
        // getLocationOnScreen gives the top-left corner, and adding half the size gives the
        // center. Integer division truncates, so a width of 75 adds 37.
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return intArrayOf(
            location[0] + view.width / 2,
            location[1] + view.height / 2
        )
    }
}
