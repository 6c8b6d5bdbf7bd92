/*
 * A title bar over scrolling content that fades its background in as a NestedScrollView scrolls
 * and switches between two looks. While active (ratio below 0.8), the title is hidden and the
 * icons and status bar follow lightMode. Past that point, the title shows and the icons and status
 * bar follow hideDarkMode. initTitleBar must run once layout params exist: it sets the height, the
 * transition distance and the initial active state that updateTitleAlpha relies on. Every switch
 * is reported to titleBarCallback with the new active flag.
 */
package com.daltedex.library.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.daltedex.library.R
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.textview.ManropeMediumTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView

/**
 * 简满混合标题栏
 */
class SmartTitleBar @JvmOverloads constructor(context: Context, set: AttributeSet? = null) : ConstraintLayout(context, set), NestedScrollView.OnScrollChangeListener {

    /**
     * When true, the active state uses StatusBarUtil.setLightMode, ic_novel_back and endIconDark.
     * When false, it uses setDarkMode, the white back icon and endIconLight.
     */
    private var lightMode = false // 亮色模式

    /* view attribute */
    private val backgroundColor = Color.WHITE
    /**
     * Does the same for the inactive state. True gives ic_novel_back and endIconDark with a light
     * status bar; false gives the white back icon, endIconLight and a dark status bar.
     */
    private var hideDarkMode = true
    private var showStatus = true
    private var titleText : String? = null
    private var titleTextSize = DensityUtils.dp2px(16f).toFloat()
    private var titleTextColor = Color.parseColor("#1A1A1A")

    /**
     * Drawable resource ids. They stay 0 until setEndIcon stores both.
     */
    private var endIconLight : Int = 0
    private var endIconDark : Int = 0

    private val defaultBarHeight = DensityUtils.dp2px(48f)
    /**
     * Set by initTitleBar to the full height, including the status bar padding.
     */
    var barHeight = 0
        private set
    /**
     * Half of barHeight: the scroll offset at which the background becomes fully opaque.
     */
    private var transitionDistance = 0f

    /**
     * Starts true. updateTitleAlpha calls setTitleBar only when this flips, so repeated scroll
     * events do not reload images or status bar modes.
     */
    private var titleBarActive = true

    private var titleBarCallback: ((dark: Boolean) -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_smart_title_bar, this)
        readAttributes(set)
    }

    private fun readAttributes(set: AttributeSet?) {
        // Values are only stored here; initTitleBar and setTitleBar apply them later.
        context.obtainStyledAttributes(set, R.styleable.SmartTitleBar).apply {
            lightMode = getBoolean(R.styleable.SmartTitleBar_stbLightMode, lightMode)
            hideDarkMode = getBoolean(R.styleable.SmartTitleBar_stbHideDarkMode, hideDarkMode)
            showStatus = getBoolean(R.styleable.SmartTitleBar_stbShowStatus, showStatus)
            titleText = getString(R.styleable.SmartTitleBar_stbTitleText)
            titleTextSize = getDimension(R.styleable.SmartTitleBar_stbTitleTextSize, titleTextSize)
            titleTextColor = getColor(R.styleable.SmartTitleBar_stbTitleTextColor, titleTextColor)

            recycle()
        }
    }

    private fun setTitleBar(active: Boolean) {
        if (active) {
            (context as? Activity)?.apply {
                if (lightMode) StatusBarUtil.setLightMode(this) else StatusBarUtil.setDarkMode(this)
            }
            if(lightMode){
                findViewById<AppCompatImageView>(R.id.stbBack).setImageResource(R.drawable.ic_novel_back)
                findViewById<AppCompatImageView>(R.id.stbEndIcon).setImageResource(endIconDark)
            }else{
                findViewById<AppCompatImageView>(R.id.stbBack).setImageResource(R.drawable.ic_novel_back_white)
                findViewById<AppCompatImageView>(R.id.stbEndIcon).setImageResource(endIconLight)
            }
            findViewById<ManropeSemiBoldTextView>(R.id.stbTitle).visibility = View.GONE
        } else {
            (context as? Activity)?.apply {
                // Light mode is always set first. When hideDarkMode is false, the branch below
                // overrides it with dark mode.
                StatusBarUtil.setLightMode(this)
            }
            if (hideDarkMode) {
                findViewById<AppCompatImageView>(R.id.stbBack).setImageResource(R.drawable.ic_novel_back)
                findViewById<AppCompatImageView>(R.id.stbEndIcon).setImageResource(endIconDark)

            }else{
                findViewById<AppCompatImageView>(R.id.stbBack).setImageResource(R.drawable.ic_novel_back_white)
                findViewById<AppCompatImageView>(R.id.stbEndIcon).setImageResource(endIconLight)
                (context as? Activity)?.apply {
                    StatusBarUtil.setDarkMode(this)
                }
            }

            findViewById<ManropeSemiBoldTextView>(R.id.stbTitle).visibility = View.VISIBLE
        }
        titleBarActive = active
    }

    fun updateTitleAlpha(scrollY: Int) {
        // Example: barHeight 120 gives transitionDistance 60. scrollY 30 gives ratio 0.5 and alpha
        // 127. scrollY 48 gives ratio 0.8, which fails the below-0.8 test and switches to
        // inactive.
        val ratio = (scrollY / transitionDistance).coerceAtLeast(0f).coerceAtMost(1f)
        // mutate keeps the alpha change from reaching other users of the same drawable state.
        background.mutate().alpha = (255f * ratio).toInt()
        if (ratio < 0.8f) {
            if (!titleBarActive) {
                setTitleBar(true)
                titleBarCallback?.invoke(true)
            }
        } else if (titleBarActive) {
            setTitleBar(false)
            titleBarCallback?.invoke(false)
        }
    }

    override fun onScrollChange(
        v: NestedScrollView,
        scrollX: Int,
        scrollY: Int,
        oldScrollX: Int,
        oldScrollY: Int
    ) {
        updateTitleAlpha(scrollY)
    }

    fun setEndIcon(lightIcon: Int, darkIcon: Int, clickAction: View.OnClickListener) {
        // Both ids must be positive. Otherwise the icon is hidden and the stored ids and click
        // listener are left as they were.
        if (lightIcon > 0 && darkIcon > 0) {
            findViewById<ImageView>(R.id.stbEndIcon).visibility = View.VISIBLE
            endIconLight = lightIcon
            endIconDark = darkIcon
            findViewById<ImageView>(R.id.stbEndIcon).setOnClickListener(clickAction)
            // Reapplies the current state so the new icons appear at once.
            setTitleBar(titleBarActive)
        } else {
            findViewById<ImageView>(R.id.stbEndIcon).visibility = View.GONE
        }
    }

    fun setEndTextWithIcon(text : String, icon: Int?, clickAction: View.OnClickListener) {
        findViewById<ManropeMediumTextView>(R.id.stbEndText).visibility = View.VISIBLE
        findViewById<ManropeMediumTextView>(R.id.stbEndText).text = text
        icon?.let {
            val drawable = ContextCompat.getDrawable(context, it)
            val padding = DensityUtils.dp2px(1f)
            val width = DensityUtils.dp2px(12f)
            // Bounds run from 1dp to 12dp, giving an 11dp square inset by 1dp.
            drawable?.setBounds(padding, padding, width, width)
            findViewById<ManropeMediumTextView>(R.id.stbEndText).setCompoundDrawables(drawable, null, null, null)
        }
        // post waits for layout so the end text has its measured width. The title gets that width
        // plus 22dp as margin on both sides, which keeps it centred and clear of the text.
        findViewById<ManropeMediumTextView>(R.id.stbEndText).post {
            val width = findViewById<ManropeMediumTextView>(R.id.stbEndText).width
            val margin = width + DensityUtils.dp2px(22f)
            findViewById<ManropeSemiBoldTextView>(R.id.stbTitle).apply {
                val lp = layoutParams as LayoutParams
                lp.marginStart = margin
                lp.marginEnd = margin
                layoutParams = lp
            }
        }
        findViewById<ManropeMediumTextView>(R.id.stbEndText).setOnClickListener(clickAction)
    }

    fun setScrollChange(scroll: NestedScrollView) {
        scroll.setOnScrollChangeListener(this)
    }

    fun setTitleBarCallback(callback: (dark: Boolean) -> Unit) {
        // Called at once with the current state so the caller is in sync before any scroll.
        callback.invoke(titleBarActive)
        titleBarCallback = callback
    }

    fun setTitleText(sequence: CharSequence?) {
        findViewById<ManropeSemiBoldTextView>(R.id.stbTitle).text = sequence
    }

    fun initTitleBar(onBackAction: OnClickListener) {
        /* 初始化状态栏高度 */
        val statusHeight = (if (showStatus) StatusBarUtil.getStatusBarHeight(context) else 0).coerceAtLeast(0)
        if (statusHeight > 0) {
            setPadding(0, statusHeight, 0, 0)
        }

        /* 初始化标题栏背景色 */
        if (background == null) {
            // Applies only when no background came from XML. A background must exist because its
            // alpha is set next.
            setBackgroundColor(backgroundColor)
        }

        /* 初始化标题栏高度 */
        val height = (if (layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) defaultBarHeight else if (layoutParams.height > 0) layoutParams.height else getHeight()) + statusHeight
        layoutParams = layoutParams.also { it.height = height }
        barHeight = height
        transitionDistance = height / 2f

        /* 初始化标题透明度 */
        background.mutate().alpha = 0

        /* 初始化标题*/
        setTitleBar(true)
        // Uses pixel units because readAttributes stored a pixel dimension.
        findViewById<ManropeSemiBoldTextView>(R.id.stbTitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize)
        findViewById<ManropeSemiBoldTextView>(R.id.stbTitle).setTextColor(titleTextColor)
        setTitleText(titleText)
        /* 初始化后续点击事件 */
        findViewById<AppCompatImageView>(R.id.stbBack).setOnClickListener(onBackAction)
    }

    /**
     * Only hides the view. The click listener set by initTitleBar stays in place.
     */
    fun hideBackIcon() {
        findViewById<AppCompatImageView>(R.id.stbBack).visibility = View.GONE
    }
}
