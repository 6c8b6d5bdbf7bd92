/*
 * Shows the module's toasts: plain and styled text messages, reward summaries built from inflated
 * layouts, and two layout-based notices. Most builders create a Toast on the calling thread, store
 * it in toastCache under its message (or under the shared "Smart" key for custom views), and post
 * a small Runnable that calls show() through the main handler. Before building, a builder cancels
 * any still-reachable toast under the same key, so repeating a message replaces the old toast
 * rather than queuing behind it. The reward helpers feed showCustomToast, except
 * showHeyBeautyRewardToast, which shows its toast directly and skips the cache.
 */
package com.daltedex.literaturemodule.utils

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.daltedex.library.app.AppCompat
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.HandlerUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTask
import com.daltedex.literaturemodule.welfare.bean.ContinueReadTaskReward
import com.daltedex.literaturemodule.welfare.delegate.HeyBeautyDelegate
import com.dorvitec.business.wwkk
import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil
import java.lang.ref.SoftReference
import java.util.HashMap

object ToastUtils {

    /**
     * Resolves the string against the app context from AppCompat and shows it in the styled look,
     * anchored at the bottom with the 154 dp offset that showStyledToast applies to any gravity
     * other than CENTER.
     */
    fun showStringToast(stringResId: Int) {
        val ctx = AppCompat.getInstance().mainAppContext
        val str = ctx.getString(stringResId)
        showStyledToast(ctx, str, Gravity.BOTTOM)
    }

    /**
     * Only posts to the main handler; OngoingUpdateToastTask builds and shows the toast on the
     * main thread.
     */
    fun showLongToast(ctx: Context, msg: String) {
        HandlerUtils.getMainHandler().post(OngoingUpdateToastTask(ctx, msg))
    }

    /**
     * Same pattern as showLongToast, with the no-ad-card layout, a short duration and a 70 dp
     * bottom offset.
     */
    fun showNoAdCardToast(ctx: Context, msg: String) {
        HandlerUtils.getMainHandler().post(NoAdCardToastTask(ctx, msg))
    }

    /**
     * Shows centered 14 dp white text on the toast_search_bg background for a short duration.
     */
    fun showTextToast(context: Context, msg: CharSequence) {
        // The SoftReference may already have been cleared by the collector; in that case nothing
        // is cancelled and the old toast runs to its end.
        toastCache[msg]?.get()?.also {
            it.cancel()
        }
        val textView = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setText(msg)
            val paddingH = DensityUtils.dp2px(24f)
            val paddingV = DensityUtils.dp2px(10f)
            setPadding(paddingH, paddingV, paddingH, paddingV)
            setBackgroundResource(R.drawable.toast_search_bg)
        }
        val toast = Toast(context).apply {
            setGravity(Gravity.CENTER, 0, 0)
            view = textView
            duration = Toast.LENGTH_SHORT
        }
        // The lookup above passes msg itself to HashMap.get, which finds this entry when msg
        // equals its String form, as a String message does.
        val ref = SoftReference(toast)
        toastCache[msg.toString()] = ref
        // Only show() is deferred to the main handler; the Toast and its view were created on the
        // calling thread.
        HandlerUtils.getMainHandler().post(ShowToastTask(toast))
    }


    /**
     * The default gravity makes show and showToast center their toasts; a null context returns
     * before anything is cached or shown.
     */
    fun showStyledToast(context: Context?, msg: CharSequence, gravity: Int = Gravity.CENTER) {
        if (context == null)
            return

        toastCache[msg]?.get()?.also {
            it.cancel()
        }
        val textView = ManropeRegularTextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
            setTextColor(Color.WHITE)
            this.gravity = Gravity.CENTER
            includeFontPadding = false
            setText(msg)
            // Text wraps at 276 dp, so long messages grow downward instead of across.
            maxWidth = DimenUtils.dpToPx(276)
            // setLineHeight exists only from API 28; older devices keep the font's default
            // spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lineHeight = DimenUtils.dpToPx(18)
            }
            val padding = DensityUtils.dp2px(12f)
            setPadding(padding, padding, padding, padding)
            // Night mode, read from ReaderSettings, picks one of two fixed background colours;
            // both use corner radius 12.
            background =
                if (ReaderSettings.instance.isNightMode) {
                    DrawableUtil.createRoundRect(Color.parseColor("#CC535A63"), 12)
                } else {
                    DrawableUtil.createRoundRect(Color.parseColor("#E61A1A1A"), 12)
                }
        }

        val toast = Toast(context).apply {
            // Only an exact CENTER gets no offset. Any other gravity is lifted 154 dp from that
            // edge, so BOTTOM from showStringToast gives a y offset of dpToPx(154).
            if (gravity == Gravity.CENTER) {
                setGravity(gravity, 0, 0)
            } else {
                setGravity(gravity, 0, DimenUtils.dpToPx(154))
            }
            view = textView
            duration = Toast.LENGTH_SHORT
        }

        // Stored under the text so the next toast with the same message cancels this one.
        val ref = SoftReference(toast)
        toastCache[msg.toString()] = ref
        HandlerUtils.getMainHandler().post(ShowStyledToastTask(toast))
    }

    /**
     * Shows any caller-built view as a centered short toast. Every call shares the single "Smart"
     * cache key, so a new custom toast cancels the previous one whatever its content. The rounded
     * background drawn here, with radius corner, replaces any background the view had.
     */
    fun showCustomToast(context: Context, toast: View, corner: Int) {
        toastCache["Smart"]?.get()?.also {
            it.cancel()
        }

        toast.background = if (ReaderSettings.instance.isNightMode) {
            DrawableUtil.createRoundRect(android.graphics.Color.parseColor("#CC535A63"), corner)
        } else {
            DrawableUtil.createRoundRect(android.graphics.Color.parseColor("#CC000000"), corner)
        }


        val newToast = Toast(context).apply {
            setGravity(Gravity.CENTER, 0, 0)
            view = toast
            duration = Toast.LENGTH_SHORT
        }

        val ref = SoftReference(newToast)
        toastCache["Smart"] = ref
        HandlerUtils.getMainHandler().post(ShowSmartToastTask(newToast))
    }

    /**
     * Inflates the shared reward layout, sets the icon and label, and fills tvReward with
     * joy_welfare_016 formatted with rewardNum. The null-safe calls tolerate a layout that lacks
     * one of these views.
     */
    fun showWelfareRewardToast(
        context: Context, rewardNum: Int,
        srcRes: Int = R.drawable.ic_welfare_reading_done,
        txtRes: Int = R.string.joy_welfare_031
    ) {
        val toastView = LayoutInflater.from(context).inflate(R.layout.toast_welfare_reading_reward, null)
        val ivIcon = toastView.findViewById<ImageView>(R.id.ivIcon)
        ivIcon?.setImageResource(srcRes)
        val tvTxt = toastView.findViewById<TextView>(R.id.tvTxt)
        tvTxt?.setText(ResUtils.getString2(txtRes))
        val tvReward = toastView.findViewById<TextView>(R.id.tvReward)
        tvReward?.setText(String.format(ResUtils.getString2(R.string.joy_welfare_016), rewardNum))

        showCustomToast(context, toastView, 15)
    }

    /**
     * A positive extraReward hides the single reward line and shows a two-part row with the base
     * and the bonus. For example, originReward 50 with extraReward 20 shows "+50" and joy_coin_081
     * formatted with 20. With the default extra of 0, only tvReward shows, formatted from
     * joy_welfare_016.
     */
    fun showCoinRewardToast(
        context: Context, originReward: Int, extraReward: Int = 0,
        srcRes: Int = R.drawable.book_big_coins,
        txtRes: Int = R.string.joy_coin_055
    ) {
        val toastView = LayoutInflater.from(context).inflate(R.layout.toast_welfare_reading_reward, null)
        val ivIcon = toastView.findViewById<ImageView>(R.id.ivIcon)
        ivIcon?.setImageResource(srcRes)
        val tvTxt = toastView.findViewById<TextView>(R.id.tvTxt)
        tvTxt?.setText(ResUtils.getString2(txtRes))
        val tvReward = toastView.findViewById<TextView>(R.id.tvReward)
        val llReward = toastView.findViewById<LinearLayout>(R.id.llReward)
        val tvOriginReward = toastView.findViewById<TextView>(R.id.tvOriginReward)
        val tvExtraReward = toastView.findViewById<TextView>(R.id.tvExtraReward)
        if (extraReward > 0) {
            tvReward?.visibility = View.GONE
            llReward?.visibility = View.VISIBLE
            tvOriginReward?.text = "+" + originReward
            tvExtraReward?.text = ResUtils.formatString(R.string.joy_coin_081, extraReward)
        } else {
            tvReward?.visibility = View.VISIBLE
            llReward?.visibility = View.GONE
            tvReward?.text = String.format(ResUtils.getString2(R.string.joy_welfare_016), originReward)
        }

        showCustomToast(context, toastView, 15)
    }

    /**
     * Shows coin and no-ad-card rewards side by side, hiding each side whose value is zero. Unlike
     * the other reward toasts, this one is shown at once on the calling thread with a long
     * duration and is not stored in toastCache, so a repeat does not cancel it.
     */
    fun showHeyBeautyRewardToast(context: Context?, text: String, coinReward: Int, cardReward: Long) {
        if (context == null)
            return
        val toastView = LayoutInflater.from(context).inflate(R.layout.toast_hey_beauty_reward, null)
        toastView.findViewById<TextView>(R.id.tvTxt)?.text = text
        val tvCoinReward = toastView.findViewById<TextView>(R.id.tvCoinReward)
        val centerDivider = toastView.findViewById<View>(R.id.centerDivider)
        val tvCardReward = toastView.findViewById<TextView>(R.id.tvCardReward)
        if (coinReward > 0) {
            tvCoinReward?.text = "+" + coinReward
        } else {
            toastView.findViewById<ImageView>(R.id.ivCoin)?.visibility = View.GONE
            toastView.findViewById<TextView>(R.id.tvCoin)?.visibility = View.GONE
            tvCoinReward?.visibility = View.GONE
            centerDivider?.visibility = View.GONE
        }
        // HeyBeautyDelegate's toCardDays turns cardReward into a day count, and that count decides
        // whether the card side appears.
        val days = with(HeyBeautyDelegate) { cardReward.toCardDays() }
        if (days > 0) {
            // More than one day uses joy_no_ad_card_030, and exactly one day uses
            // joy_no_ad_card_029. For example, 3 days formats 030 with 3.
            tvCardReward.text = if (days > 1) {
                ResUtils.formatString(R.string.joy_no_ad_card_030, days)
            } else {
                ResUtils.formatString(R.string.joy_no_ad_card_029, days)
            }
        } else {
            // The divider is hidden here as well as in the coin branch, so it shows only when both
            // rewards are present.
            toastView.findViewById<ImageView>(R.id.ivCard)?.visibility = View.GONE
            toastView.findViewById<TextView>(R.id.tvCard)?.visibility = View.GONE
            tvCardReward?.visibility = View.GONE
            centerDivider?.visibility = View.GONE
        }

        Toast(context).apply {
            setGravity(Gravity.CENTER, 0, 0)
            view = toastView
            duration = Toast.LENGTH_LONG
            show()
        }
    }

    /**
     * Picks the layout by reward.totalFinishedReward. Above zero, toast_continue_reading_reward
     * shows the per-task reward and the completion bonus; otherwise the shared reward layout shows
     * rewardNum alone. In both cases the label depends on task.type: "reading" formats the minutes
     * from getReadMins, and any other type formats chapterLimit. The view goes through
     * showCustomToast, so it shares the "Smart" slot.
     */
    fun showContinueReadRewardToast(context: Context?, task: ContinueReadTask, reward: ContinueReadTaskReward){
        if (context == null) return
        val toastView : View
        if (reward.totalFinishedReward > 0) {
            toastView =
                LayoutInflater.from(context).inflate(R.layout.toast_continue_reading_reward, null).apply{
                    findViewById<TextView>(R.id.tv_reward_text)?.text = if(task.type == "reading") ResUtils.formatString(R.string.joy_welfare_255, task.getReadMins()) else ResUtils.formatString(R.string.joy_welfare_254, task.chapterLimit)
                    findViewById<TextView>(R.id.tv_reward)?.text = "+" + reward.rewardNum
                    findViewById<TextView>(R.id.tv_extra_reward)?.text =
                        "+" + reward.totalFinishedReward
                }

        }else {
            toastView =
                LayoutInflater.from(context).inflate(R.layout.toast_welfare_reading_reward, null)
            toastView.findViewById<ImageView>(R.id.ivIcon)?.setImageResource(R.drawable.book_big_coins)
            toastView.findViewById<TextView>(R.id.tvTxt)?.text =
                if (task.type == "reading") ResUtils.formatString(R.string.joy_welfare_252, task.getReadMins()) else ResUtils.formatString(R.string.joy_welfare_251, task.chapterLimit)
            toastView.findViewById<TextView>(R.id.tvReward)?.text =
                ResUtils.formatString(R.string.joy_welfare_016, reward.rewardNum)
        }

        showCustomToast(context, toastView, 15)
    }

    /**
     * Runnable posted by showLongToast. makeText creates a long toast whose default view is
     * replaced by toast_ongoing_update, with the message in tv_msg, placed 55 dp above the bottom.
     * Any exception is printed and swallowed, so the failure does not escape into the main
     * handler.
     */
    private class OngoingUpdateToastTask(
        private val context: Context,
        private val msg: String,
    ) : Runnable {
        override fun run() {
            try {
                val toast = Toast.makeText(
                    context,
                    msg,
                    Toast.LENGTH_LONG
                )
                toast?.setGravity(Gravity.BOTTOM, 0, DensityUtils.dp2px(55f))
                // The inflater comes from the Context returned by wwkk.app(), not from the context
                // passed in.
                val toastView = wwkk.app().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ).let {
                    (it as LayoutInflater).inflate(R.layout.toast_ongoing_update, null)
                }

                val tv = toastView.findViewById<TextView>(R.id.tv_msg)
                tv.text = msg

                toast?.setView(toastView)
                toast?.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runnable behind showNoAdCardToast. It mirrors OngoingUpdateToastTask, using the
     * toast_no_ad_card layout, a short duration and a 70 dp bottom offset.
     */
    private class NoAdCardToastTask(
        private val context: Context,
        private val msg: String,
    ) : Runnable {
        override fun run() {
            try {
                val toast = Toast.makeText(
                    context,
                    msg,
                    Toast.LENGTH_SHORT
                )
                toast?.setGravity(Gravity.BOTTOM, 0, DensityUtils.dp2px(70f))
                val toastView = wwkk.app().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
                ).let {
                    (it as LayoutInflater).inflate(R.layout.toast_no_ad_card, null)
                }

                val tv = toastView.findViewById<TextView>(R.id.tv_msg)
                tv.text = msg

                toast?.setView(toastView)
                toast?.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Runnable posted by showTextToast; it calls show() on the main looper.
     */
    private class ShowToastTask(private val toast: Toast) : Runnable {
        override fun run() {
            toast.show()
        }
    }

    /**
     * Posted by showCustomToast; it makes the same single show() call.
     */
    private class ShowSmartToastTask(private val toast: Toast) : Runnable {
        override fun run() {
            toast.show()
        }
    }

    /**
     * Posted by showStyledToast; it makes the same single show() call.
     */
    private class ShowStyledToastTask(private val toast: Toast) : Runnable {
        override fun run() {
            toast.show()
        }
    }

    // Last toast per message key, so showing it again cancels the previous one
    private val toastCache = HashMap<String, SoftReference<Toast>>()

    /** A plain message in the app's toast style. */
    fun show(context: Context?, msg: CharSequence) = showStyledToast(context, msg)

    /**
     * Behaves the same as show: a centered styled toast, skipped when context is null.
     */
    fun showToast(context: Context?, msg: CharSequence) = showStyledToast(context, msg)

    /** The coin reward toast for [amount] coins. */
    fun showCoinsToast(context: Context, amount: Int) = showCoinRewardToast(context, amount)

    /** The half-reward toast: [text] with the coins and no-ad card time it gave. */
    fun showHalfRewardToast(context: Context?, text: String, coinReward: Int, cardReward: Long) =
        showHeyBeautyRewardToast(context, text, coinReward, cardReward)
}
