/*
 * Shows the coin chapter-unlock prompt inside the reader: balance, a coin cost line, a promotion
 * badge and an auto-unlock checkbox. The constructor inflates the layout and wires the action
 * button. bindData must run before the view is shown, since it fills the texts, syncs the checkbox
 * and reports the show event. User actions reach the owner through one callback: code 0 for the
 * button, and code 1 with a Boolean for the checkbox. Child lookups go through getCachedView, and
 * the top mask is the view the base class hides outside bitmap drawing.
 */
package com.daltedex.readerad.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate

import ads.reader.core.config.AdConfig
import ads.reader.core.theme.AdColorTheme
import ads.reader.core.theme.AdTheme
import app.util.json.DrawableUtil

/**
 * 章节金币解锁视图
 */
class ChapterUnlockView(context: Context, viewType:Int, viewTag:String): AdBaseView(context,viewType,viewTag) {

    /**
     * bookId, chapterId, balance and consume stay 0 until bindData runs, and are sent with every
     * tracking event.
     */
    private var bookId:Long=0
    private var chapterId:Int=0
    private var balance:Int=0
    private var consume:Int=0
    /**
     * Invoked with (0, Any()) for the action button and (1, Boolean) for a checkbox change. Null
     * before bindData, so earlier clicks are only tracked.
     */
    private var clickCallback: ((Int, Any) -> Unit)? = null
    /**
     * This field sits above init, so its null initializer runs before init fills the cache. If it
     * were placed below init, it would wipe the cache filled there.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * The top mask is the view that AdBaseView.dispatchDraw toggles.
     */
    override  fun getTransparentViews(): View? {
        return getCachedView(R.id.unlock_top_mask)
    }
    /**
     * Replaced by BookCoinDelegate.isAutoUnlock() in bindData, and reported as "status".
     */
    private var autoUnlock:Boolean=true

    init {
        // Read back by callers through getViewHeight.
        mViewHeight = AdConfig.getRechargeViewHeight()
        // Inflation must come first: every getCachedView call below uses findViewById, and the !!
        // would throw on a missing child.
        View.inflate(context, R.layout.layout_chapter_unlock, this)

        getCachedView(R.id.unlock_action)!!.setOnClickListener {
            trackClick("button")
            clickCallback?.invoke(0, Any())
        }

        (getCachedView(R.id.unlock_auto) as CheckBox).setTypeface(TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf"))
    }

    /**
     * Called last in bindData, so the map holds the freshly bound values plus the current billing
     * flags.
     */
    private fun trackShow() {
        val map = mapOf(
                "bookid" to bookId,
                "chapterid" to chapterId,
                "status" to autoUnlock,
                "balance" to balance,
                "consume" to consume,
                "type" to JLBillingDataHandler.getInstance().getFirstDiscountLevel(),
                "type2" to JLBillingDataHandler.getInstance().cardActiveFlag
        )
        EventReporter.reportPath("reader_purchase_entrance_show",map)
    }

    /**
     * The book and chapter ids and the unlock count come from the host context, each 0 when it is
     * not a BookIdProvider.
     */
    fun bindData(consume:Int,clickCallback: (Int, Any) -> Unit) {
        bookId=readerCall?.bookId?:0
        chapterId=readerCall?.chapterId?:0
        this.clickCallback = clickCallback
        balance = BookCoinDelegate.getBalance()
        val unreadNum = readerCall?.unlockCount ?: 0
        this.consume=consume
        val consumeCoin = consume.toString()

        getCachedView(R.id.unlock_book_coin)!!.let {
            (it as ManropeRegularTextView).text = String.format(ResUtils.getString2(R.string.joy_coin_012), balance)
        }

        // The info line is built from a formatted prefix, then the coin amount, then a suffix.
        getCachedView(R.id.unlock_info)!!.let {
            val builder = SpannableStringBuilder()
            var str = String.format(ResUtils.getString2(R.string.joy_coin_008), unreadNum)
            builder.append(str)
            // Example: a 20-character prefix with consume = 35 gives start = 20 and end = 22, so
            // only "35" gets the 18dp size and the color span.
            var start = builder.length
            var end = start + consumeCoin.length
            builder.append(consumeCoin)
            builder.setSpan(AbsoluteSizeSpan(18, true), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.setSpan(ForegroundColorSpan(Color.parseColor("#FF7900")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(ResUtils.getString2(R.string.joy_coin_009))
            (it as ManropeSemiBoldTextView).text = SpannedString(builder)
        }

        // Refreshed on every bind, because billing state can change between shows.
        updateBadge()
        // The listener is detached first, so setting isChecked from code does not fire
        // autoCheckListener. That would track a switch and invoke callback code 1.
        getCachedView(R.id.unlock_auto)!!.let {
            (it as CheckBox).setOnCheckedChangeListener(null)
        }
        autoUnlock=BookCoinDelegate.isAutoUnlock()
        getCachedView(R.id.unlock_auto)!!.let {
            (it as CheckBox).isChecked = autoUnlock
        }

        // Called directly, because the detached listener will not update the icon.
        updateAutoIcon(autoUnlock)
        // The listener is reattached so that only user toggles report.
        getCachedView(R.id.unlock_auto)!!.let {
            (it as CheckBox).setOnCheckedChangeListener(autoCheckListener)
        }
        trackShow()

    }

    /**
     * With an active card, the no-ad badge shows and the first-discount badge hides. Otherwise the
     * first-discount badge shows only when the stage is in discountStages and the remaining
     * seconds are above 0. "first_discount2" gets the discount-off text, like icon and its
     * background; any other qualifying stage gets the gift text, icon and background.
     */
    fun updateBadge() {
        if (JLBillingDataHandler.getInstance().isCardActive) {
            getCachedView(R.id.badge_no_ad_card)!!.let {
                (it as DDinProSemiBoldTextView).visibility = View.VISIBLE
            }
            getCachedView(R.id.badge_first_discount)!!.let {
                (it as DDinProSemiBoldTextView).visibility = View.GONE
            }
        } else {
            val stage = JLBillingDataHandler.getInstance().getPurchaseStage()

            // 根据当前购买阶段确定角标样式
            if (BookCoinFirstV2Dialog.discountStages.contains(stage) && JLBillingDataHandler.getInstance().getFirstDiscountRemainSeconds() > 0) {
                if (stage == "first_discount2") {
                    getCachedView(R.id.badge_first_discount)?.let {
                        (it as DDinProSemiBoldTextView)
                                .text = ResUtils.formatString(R.string.joy_first_discount_v2_011, JLBillingDataHandler.getInstance().subsDiscountOff)
                    }
                    getCachedView(R.id.badge_first_discount)?.let {
                        (it as AppCompatTextView)
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reader_yellow_like, 0, 0, 0)
                    }
                    getCachedView(R.id.badge_first_discount)?.let {
                           (it as AppCompatTextView)
                           .setBackgroundResource(R.drawable.shape_book_coin_first_discount_badge)
                    }

                } else {
                    getCachedView(R.id.badge_first_discount)?.let {
                        (it as DDinProSemiBoldTextView)
                                .text = ResUtils.getString2(R.string.joy_first_discount_v2_012)
                    }
                    getCachedView(R.id.badge_first_discount)?.let {
                        (it as AppCompatTextView)
                            .setCompoundDrawablesWithIntrinsicBounds(R.drawable.book_coin_gift_first, 0, 0, 0)
                    }
                    getCachedView(R.id.badge_first_discount)?.let {
                        (it as AppCompatTextView)
                            .setBackgroundResource(R.drawable.shape_gift_bonus_badge_bg)
                    }
                }

                getCachedView(R.id.badge_first_discount)?.let {
                    (it as DDinProSemiBoldTextView).visibility = View.VISIBLE
                }
            } else {
                getCachedView(R.id.badge_first_discount)?.let {
                    (it as DDinProSemiBoldTextView).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Keeps the separate icon in step with the checkbox state.
     */
    private fun updateAutoIcon(auto: Boolean){
        val resId = if (auto) R.drawable.book_coin_unlock_checked else R.drawable.book_coin_unlock_unchecked
        getCachedView(R.id.unlock_auto_icon)!!.let {
            (it as AppCompatImageView).setImageResource(resId)
        }
    }

    /**
     * Only AdColorTheme is applied, and other themes leave the view unchanged. backgroundColor is
     * a color resource id resolved via ContextCompat and must be non-null. highlightColor is used
     * as a color int directly.
     */
    override fun applyTheme(theme: AdTheme?) {
        if (theme is AdColorTheme) {
            //背景
            val backgroundColor = ContextCompat.getColor(context, theme.backgroundColor!!)
            getCachedView(R.id.unlock_container)?.setBackgroundColor(backgroundColor)
            // The mask drawable is built from the same background color as the container.
            getCachedView(R.id.unlock_top_mask)?.setBackground(DrawableUtil.createGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, backgroundColor, 0, 0))

            //主色调
            theme.highlightColor?.let {
                getCachedView(R.id.unlock_icon)?.let {
                    (it as ImageView).setColorFilter(theme.highlightColor!!)
                }
                val color = ColorStateList.valueOf(theme.highlightColor!!)
                getCachedView(R.id.unlock_left_line)?.setBackgroundTintList(color)
                getCachedView(R.id.unlock_right_line)?.setBackgroundTintList(color)
                getCachedView(R.id.unlock_auto)?.let {
                    (it as CheckBox).buttonTintList = color
                }
                getCachedView(R.id.unlock_info)?.let {
                    (it as ManropeSemiBoldTextView).setTextColor(theme.highlightColor!!)
                }


                // Keeps the RGB of highlightColor and forces alpha to 153. Example: 0xFF336699
                // gives r=0x33, g=0x66, b=0x99, and so 0x99336699.
                val alphaHibColor = Color.argb(153, theme.highlightColor!!.shr(16).and(0xff), theme.highlightColor!!.shr(8).and(0xff), theme.highlightColor!!.and(0xff))
                getCachedView(R.id.unlock_auto)?.let {
                    (it as CheckBox).setTextColor(alphaHibColor)
                }
                getCachedView(R.id.unlock_book_coin)?.let {
                   (it as ManropeRegularTextView)
                        .setTextColor(alphaHibColor)
                }
            }
        }
    }

    /**
     * The action is "button" for the action view, "switch2" when checked and "switch1" when
     * unchecked.
     */
    fun trackClick(action: String){

        val map = mapOf(
                "bookid" to bookId,
                "chapterid" to chapterId,
                "status" to autoUnlock,
                "balance" to balance,
                "consume" to consume,
                "action" to action,
                "type" to JLBillingDataHandler.getInstance().getFirstDiscountLevel(),
                "type2" to JLBillingDataHandler.getInstance().cardActiveFlag
        )
        EventReporter.reportPath("reader_purchase_entrance_click",map)
    }

    /**
     * Fires only for user toggles, because bindData detaches it while setting the state. The
     * Boolean is passed on with code 1.
     */
    private val autoCheckListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        updateAutoIcon(isChecked)
        if(isChecked){
            trackClick("switch2")
        }else{
            trackClick("switch1")
        }
        clickCallback?.invoke(1, isChecked)
    }

     /**
      * Lazily creates the map, then returns the cached view or looks it up. A null result is not
      * stored, so an absent id calls findViewById on every request.
      */
     fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // This local shadows the field, so the map is reached through this.viewCache.
        var viewCache = viewCache!![id]
        if (viewCache == null) {
            viewCache = findViewById(id)
            if (viewCache != null) {
                this.viewCache!![id] = viewCache
            }
        }
        return viewCache
    }
}
