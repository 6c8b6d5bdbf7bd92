/*
 * Draws an on/off switch as a pill-shaped track painted directly on this FrameLayout, with an
 * ImageView child as the round thumb that moves by changing its left margin. Attributes are read
 * once at construction, then the thumb is sized and placed, and each click calls toggle, which
 * flips the state and animates the thumb to the other end. The track colour and thumb drawable are
 * refreshed by updateColors after a non-animated change, or when the animation ends or is
 * cancelled. The listener is called from the animation's end. Thumb placement needs laid-out
 * bounds, so it waits for a global layout pass while the view has no width.
 */
package com.daltedex.literaturemodule.book.read.view.swith

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import com.daltedex.literaturemodule.R
import com.daltedex.library.utils.DimenUtil.Companion.dpToPx

class MaterialSwitch @JvmOverloads constructor(
    context: Context,
    set: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, set, defStyleAttr) {


    /**
     * Holds the target state; it is set before any animation starts, so during an animation it
     * already holds the new value.
     */
    private var checked = false
    /**
     * The running thumb animation, kept so a new toggle or detaching from the window can cancel
     * it.
     */
    private var animator: Animator? = null

    // listeners
    private var onCheckChangeListener: CompoundButton.OnCheckedChangeListener? = null

    private val defaultWidth = dpToPx(55f)
    private val defaultHeight = dpToPx(25f)
    private val defaultCheckedColor = -0xff0100
    private val defaultUncheckedColor = -0x777778

    /**
     * Starts equal to the default track height so the thumb fills the track's height; a
     * switchIconSize attribute overrides it.
     */
    private var iconSize = defaultHeight
    private var checkedColor = defaultCheckedColor
    private var uncheckedColor = defaultUncheckedColor
    /**
     * The colour onDraw paints; only updateColors changes it, so the track keeps its old colour
     * while the thumb slides.
     */
    private var currentColor = defaultUncheckedColor
    private var iconColor = -0x1
    private var iconOutsideColor = Color.parseColor("#EAEAEA")
    private var strokeWidth = dpToPx(1f)

    /**
     * Gap between the thumb and either end of the track, subtracted or added in every thumb
     * position calculation.
     */
    private var paddingSize = dpToPx(2f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /**
     * Stays empty until updateBounds runs with a positive size; onDraw and animateThumb check
     * isEmpty to skip work before that.
     */
    private val bounds = RectF()
    /**
     * The ImageView is created on first access, which in init comes after readAttributes, so it is
     * built with the attribute icon size.
     */
    private val switchIconLazy = lazy {
        val res = ImageView(context)
        res.layoutParams = LayoutParams(iconSize, iconSize).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        res
    }


    private val switchIcon by switchIconLazy

    /**
     * 初始化
     */
    init {
        // ViewGroups skip onDraw by default; without this the track would never be painted.
        setWillNotDraw(false)
        readAttributes(set)

        addView(switchIcon)

        refreshLayout()
        // Applies the initial state without animation, so the listener is not called for the
        // attribute value.
        setCheck(checked, false)
        setOnClickListener {
            toggle()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    /**
     * Draw
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paint.color = currentColor

        if (!bounds.isEmpty) {
            // Half the height gives fully round ends, e.g. a 50px tall track is drawn with a 25px
            // corner radius.
            val radius = bounds.height() / 2
            canvas?.drawRoundRect(bounds, radius, radius, paint)
        }
    }

    /**
     *  测量参数
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Super measures the thumb child first; setMeasuredDimension below then replaces this
        // view's own size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // With wrap_content the size is capped at the default, e.g. an AT_MOST limit of 300px and
        // a default of 110px gives 110px.
        val widthResult = when (widthMode) {
            MeasureSpec.AT_MOST -> widthSize.coerceAtMost(defaultWidth)
            MeasureSpec.EXACTLY -> widthSize
            MeasureSpec.UNSPECIFIED -> defaultWidth
            else -> defaultWidth
        }

        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightResult = when (heightMode) {
            MeasureSpec.AT_MOST -> heightSize.coerceAtMost(defaultHeight)
            MeasureSpec.EXACTLY -> heightSize
            MeasureSpec.UNSPECIFIED -> defaultHeight
            else -> defaultHeight
        }

        setMeasuredDimension(widthResult, heightResult)
    }

    /**
     *  尺寸变化
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are ignored, leaving bounds empty so drawing and animation keep skipping.
        if (w > 0 && h > 0) {
            updateBounds(w, h)
        }
    }


    /**
     * Only the animated path notifies the listener; the value is stored even when it equals the
     * current one.
     */
    fun setCheck(checked: Boolean, animate: Boolean = false) {
        this.checked = checked

        if (animate) {
            animateThumb()
        } else {
            updateColors()
            positionIcon()
        }
    }

    /**
     * 设置颜色
     */
    fun setColor(uncheckedColor: Int, checkedColor: Int) {
        this.uncheckedColor = uncheckedColor
        this.checkedColor = checkedColor
        updateColors()
    }


    /**
     *  设置图片的大小
     */
    fun setIconSize(size: Int) {
        this.iconSize = size
        // Passes no margin, so the thumb keeps its current left margin and is not repositioned for
        // the new size.
        setIconLayout(size)
    }


    /**
     *  设置切换事件
     */
    fun setOnCheckChangeListener(onCheckChangedListener: CompoundButton.OnCheckedChangeListener) {
        onCheckChangeListener = onCheckChangedListener
    }

    private fun animateThumb() {
        // With no size yet, only the colours change; positionIcon places the thumb later through
        // onSizeChanged, and the listener is not called.
        if (bounds.isEmpty) {
            updateColors()
            return
        }

        // Checked already holds the new state, so start is the old side. E.g. width 110, thumb 50,
        // padding 4: turning on slides from 4 to 56.
        val start = if (checked)
            bounds.left + paddingSize
        else
            bounds.right - switchIcon.width - paddingSize

        val end = if (checked)
            bounds.right - switchIcon.width - paddingSize
        else
            bounds.left + paddingSize

        // Stops a still-running animation so two animators do not fight over the same margin.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(start, end).apply {
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                applyLeftMargin(switchIcon, it.animatedValue as Float)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                    // Jumps the thumb to the final position so a cancelled slide does not leave it
                    // halfway.
                    applyLeftMargin(switchIcon, end)
                    updateColors()
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    updateColors()
                    notifyCheckChanged()
                }
            })
        }
        animator?.start()
    }

    private fun refreshLayout() {
        setIconLayout(iconSize)
        positionIcon()
    }

    // 通知切换状态
    private fun notifyCheckChanged() {
        // Passes null because this view is not a CompoundButton; listeners get only the boolean
        // state.
        onCheckChangeListener?.onCheckedChanged(null, checked)
    }

    private fun toggle() {
        setCheck(!checked, true)
    }

    // 更新颜色
    private fun updateColors() {
        currentColor = if (checked) checkedColor else uncheckedColor
        // Builds a new drawable on each call, so a changed iconSize is reflected in its corner
        // radius.
        switchIcon.setImageDrawable(createBackground(iconColor))
        postInvalidate()
    }

    private fun updateBounds(width: Int, height: Int) {
        bounds.left = 0f
        // Bounds use the view's own coordinates from 0,0, matching the space in which the thumb
        // margin is measured.
        bounds.right = width + bounds.left
        bounds.top = 0f
        bounds.bottom = height + bounds.top

        // Resizes and repositions the thumb against the new bounds.
        refreshLayout()
    }

    // 阅读所有属性
    private fun readAttributes(set: AttributeSet?) {
        if (set == null) {
            return
        }
        var array: TypedArray? = null
        try {
            // The finally block recycles the array even if reading throws; values read before a
            // failure are kept.
            array = context.obtainStyledAttributes(set, R.styleable.MaterialSwitch)

            iconSize = array.getDimensionPixelSize(R.styleable.MaterialSwitch_switchIconSize, iconSize)
            checkedColor = array.getColor(R.styleable.MaterialSwitch_switchCheckedColor, defaultCheckedColor)
            uncheckedColor = array.getColor(R.styleable.MaterialSwitch_switchColor, defaultUncheckedColor)
            // When this attribute is absent, the padding falls back to strokeWidth (1dp) instead
            // of the 2dp initial value.
            paddingSize = array.getDimensionPixelSize(R.styleable.MaterialSwitch_switchPaddingSize, strokeWidth)

            // Only stored here; init applies it afterwards through setCheck.
            checked = array.getBoolean(R.styleable.MaterialSwitch_isSwitchChecked, checked)
            iconColor = array.getColor(R.styleable.MaterialSwitch_switchIcon, iconColor)
            iconOutsideColor = array.getColor(R.styleable.MaterialSwitch_iconOutSideColor, iconOutsideColor)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            array?.recycle()
        }
    }

    private fun positionIcon() {
        // Width is zero before the first layout, so placement waits for the next global layout
        // pass.
        if (width <= 0) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed first so this runs only once rather than on every later layout.
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // Bounds may still be empty at this point, so they are rebuilt from the now
                    // known size.
                    updateBounds(width, height)

                    applyLeftMargin(
                        switchIcon, if (checked)
                            bounds.right - switchIcon.width - paddingSize
                        else
                            bounds.left + paddingSize
                    )
                }
            })
        } else {
            applyLeftMargin(
                switchIcon, if (checked)
                    bounds.right - switchIcon.width - paddingSize
                else
                    bounds.left + paddingSize
            )
        }
    }

    private fun applyLeftMargin(view: View, left: Float) {
        (view.layoutParams as MarginLayoutParams).apply {
            leftMargin = left.toInt()
        }.let {
            // Assigning the params back requests a new layout, which is what actually moves the
            // thumb; changing the margin field alone would not.
            view.layoutParams = it
        }
    }

    /**
     *  填充你的颜色及圆角
     */
    private fun createBackground(color: Int): Drawable = GradientDrawable().apply {
        // A radius equal to the full side is more than half of it, so a square thumb is drawn as a
        // circle.
        cornerRadius = iconSize.toFloat()
        setColor(color)
        setStroke(strokeWidth, iconOutsideColor)
    }

    /**
     * 设置切换图标的大小
     */
    private fun setIconLayout(width: Int, leftMargin: Int = (switchIcon.layoutParams as MarginLayoutParams).leftMargin) {
        (switchIcon.layoutParams as MarginLayoutParams).apply {
            // Width and height both take the given size, keeping the thumb square; the margin
            // defaults to the current one.
            this.width = width
            this.height = width
            this.leftMargin = leftMargin
        }.let {
            switchIcon.layoutParams = it
        }
    }
}
