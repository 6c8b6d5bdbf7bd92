/*
 * Shows a panel that slides up over the shorts player and offers to spend coins on an episode,
 * either when the viewer taps the action button or automatically. setup must come first: it stores
 * the tracker and state listener and registers the view with BookCoinDelegate, which then delivers
 * balance changes to onProgress. show fills in the price and balance text, while the tap handler
 * and updateUnlock both run bookCoinConsume. bookCoinConsume either opens a pay dialog when coins
 * are short or asks PurchaseRequester to spend them. Before a dialog or a spend, the purchase and
 * unlock flags are saved, so onProgress can tell the listener to reset once either flag turns
 * true.
 */
package com.daltedex.literaturemodule.shorts.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.buildSpannedString
import androidx.fragment.app.FragmentActivity
import app.util.dimen.DimenUtils
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.http.PurchaseRequester
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.listener.CoinActionListener
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.shorts.listener.ShortsStateListener
import com.daltedex.literaturemodule.shorts.utils.ShortsPlayTracker

class ShortsPlayerUnlockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attrs, defStyle), View.OnClickListener, CompoundButton.OnCheckedChangeListener, CoinActionListener {

    private var shortsId: Long = 0
    private var episodeId: Int = 0
    /**
     * Read again from BookCoinDelegate on each show and updateUnlock, then compared with
     * unlockCost to choose between the pay dialog and a spend.
     */
    private var coinBalance: Int = 0
    private var unlockCost: Int = 0

    /**
     * Set while one spend attempt is running, so repeated taps or auto calls cannot start a second
     * request. It is cleared on every path that ends the attempt.
     */
    private var unlocking = false
    /**
     * Snapshots taken just before a pay dialog or spend; null means nothing is pending. onProgress
     * compares them with the current flags and then clears both, so each snapshot triggers at most
     * one reset.
     */
    private var cachedPaidState: Boolean? = null
    private var cachedFreeState: Boolean? = null
    /**
     * Lets showUnlockLogic count each episode only once. Because hide sets it to 0, showing the
     * same episode after a hide counts again.
     */
    private var lastEpisodeId: Int = 0

    private var listener: ShortsStateListener? = null
    private var autoUnlock: Boolean = true
    private var isShortTrailer: Boolean = false
    private var usage: ShortsPlayTracker? = null
    private val slideInAnimation: Animation
    private val slideOutAnimation: Animation
    /**
     * Mirrors the persisted show counter, so the count carries over from one process to the next.
     */
    private var showCount: Int = 0
    private val mPurchaseOrderModel: PurchaseRequester by lazy { PurchaseRequester() }

    init {
        inflate(context, R.layout.shorts_player_unlock_view, this)
        findViewById<View>(R.id.shorts_cover_unlock_empty).setOnClickListener(this)
        findViewById<ImageButton>(R.id.shorts_cover_unlock_close).setOnClickListener(this)
        findViewById<ManropeBoldTextView>(R.id.shorts_cover_unlock_action).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.shorts_cover_unlock_container).setOnClickListener(this)
        findViewById<CheckBox>(R.id.shorts_cover_unlock_auto).setTypeface(TypefaceCache.getTypeface("fonts/Manrope_Regular.ttf"))

        // The container starts 269dp lower and slides up to rest. Slide-out moves it back down by
        // the same offset.
        var slideOffset = DimenUtils.dpToPx(269f).toFloat()
        slideInAnimation = TranslateAnimation(0f, 0f, slideOffset, 0f).also {
            it.duration = 300L
        }
        slideOutAnimation = TranslateAnimation(0f, 0f, 0f, slideOffset).also {
            it.duration = 200L
            it.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Hides the whole view, not just the container, once the slide-out ends. This
                    // makes the animated hide finish in the same state as hide(false).
                    visibility = View.GONE
                }
            })
        }
        showCount = PreferenceStore.getInt("key_episode_unlock_show", 0)
    }

    /**
     * Writes the preference first, so the stored value and the field never diverge after this
     * call.
     */
    private fun setMShowCount(count: Int) {
        PreferenceStore.putInt("key_episode_unlock_show", count)
        showCount = count
    }

    /**
     * Runs only for user toggles, because show detaches this listener while it sets the box from
     * the stored preference.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            usage?.reportChapterUnlock("autounlock")
        } else {
            usage?.reportChapterUnlock("unautounlock")
        }
        autoUnlock = isChecked
        BookCoinDelegate.setShortAutoUnlock(isChecked)
    }

    /**
     * The container also routes clicks here, but it matches no branch, so a tap inside the panel
     * does nothing.
     */
    override fun onClick(view: View?) {
        if (view == findViewById<View>(R.id.shorts_cover_unlock_empty) || view == findViewById<ImageButton>(R.id.shorts_cover_unlock_close)) {
            usage?.reportChapterUnlock("close")
            hide(true)
        } else if (view == findViewById<ManropeBoldTextView>(R.id.shorts_cover_unlock_action)) {
            usage?.reportChapterUnlock("unlock")
            bookCoinConsume()
        }
    }

    /**
     * When the panel opens on a new episode, this adds one to the show counter. From the tenth
     * counted show onward, if BookCoinFirstV2Dialog allows it, the code fetches the discount SKU
     * list. The first-purchase dialog opens only if the billing stage is then first_discount2 or
     * first_discount3. Example: with showCount at 9, opening episode 5 makes it 10 and runs the
     * check, while showing episode 5 again without a hide adds nothing.
     */
    private fun showUnlockLogic() {
        if (lastEpisodeId != episodeId) {
            setMShowCount(showCount + 1)
            if (showCount >= 10 && BookCoinFirstV2Dialog.shouldShowOnLaunch()) {
                val viewModel = BookCoinViewModel()
                viewModel.fetchSkuList(true, "first_discount2") {
                    val stage = JLBillingDataHandler.getInstance().getPurchaseStage()
                    if (stage.contentEquals("first_discount2") || stage.contentEquals("first_discount3")) {
                        val activity = context as? FragmentActivity
                        activity?.run {
                            // The snapshot lets onProgress spot a purchase made in the dialog.
                            cachedPaidState = BookCoinDelegate.isPurchased()
                            BookCoinFirstV2Dialog.showDialog(supportFragmentManager, stage, "player", shortsId, episodeId, unlockCost)
                            onCoinRefresh()
                        }
                    }
                }
            }

            lastEpisodeId = episodeId
        }
    }

    fun show(shorts: Shorts, episode: Episodes) {
        shortsId = shorts.shortsId
        episodeId = episode.episodeId
        // Sets coinBalance, which the tracker call below reports.
        updateBalanceText()
        unlockCost = computeCost(shorts, episode)

        val cost = unlockCost.toString()
        // Trailer title: a prefix, then the price in orange, then a formatted string that contains
        // the original episode price with a strikethrough.
        findViewById<ManropeRegularTextView>(R.id.shorts_cover_unlock_title).text = if (isShortTrailer) {
            val originalCost = BookCoinDelegate.getEpisodeCostOriginal()
            val discount = ResUtils.formatString(R.string.joy_welfare_065, originalCost)
            buildSpannedString {
                append(ResUtils.getString2(R.string.joy_shorts_037))
                val costStart = length
                val costEnd = cost.length + costStart
                append(cost)
                setSpan(ForegroundColorSpan(Color.parseColor("#FF9000")), costStart, costEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                // The TypefaceSpan(Typeface) constructor exists only from API 28, so older devices
                // get colour but not the bold face.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")), costStart, costEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                append(ResUtils.formatString(R.string.joy_shorts_038, discount))
                // the original price sits just before the last three characters of the text
                val discountEnd = length - 3
                // Example: if the text is 40 characters long and the original price text is "50",
                // the strikethrough covers characters 35 to 37.
                val discountStart = discountEnd - discount.length
                setSpan(StrikethroughSpan(), discountStart, discountEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        } else {
            buildSpannedString {
                val title = ResUtils.formatString(R.string.joy_shorts_011, cost)
                append(title)
                // Styles the first place the price appears in the formatted title. If the price is
                // not found, the title stays plain.
                val costIndex = title.indexOf(cost)
                if (costIndex >= 0) {
                    setSpan(ForegroundColorSpan(Color.parseColor("#FF7900")), costIndex, cost.length + costIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")), costIndex, cost.length + costIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        }

        autoUnlock = BookCoinDelegate.isShortAutoUnlock()
        // Removes the listener before setting the box, so this programmatic change is neither
        // reported nor saved again.
        findViewById<CheckBox>(R.id.shorts_cover_unlock_auto).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(R.id.shorts_cover_unlock_auto).isChecked = autoUnlock
        findViewById<CheckBox>(R.id.shorts_cover_unlock_auto).setOnCheckedChangeListener(this)

        usage?.setCoinsAndBalance(unlockCost, coinBalance)
        showUnlockLogic()
        visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.shorts_cover_unlock_container).startAnimation(slideInAnimation)
        // Tells the listener with false that the panel is now covering the player. hide passes
        // true.
        listener?.onVisibilityChanged(false)
        usage?.reportChapterUnlock("show")
    }

    /**
     * Must run before show or updateUnlock, or reports and listener callbacks are silently
     * skipped.
     */
    fun setup(shortTrailer: Boolean, usage: ShortsPlayTracker, listener: ShortsStateListener) {
        this.isShortTrailer = shortTrailer
        this.usage = usage
        this.listener = listener
        BookCoinDelegate.registerListener(this, this)
    }

    /**
     * The listener is told at once in both modes, even though the animated hide turns GONE only
     * when the animation ends.
     */
    fun hide(animate: Boolean = false) {
        lastEpisodeId = 0
        if (animate) {
            findViewById<ConstraintLayout>(R.id.shorts_cover_unlock_container).startAnimation(slideOutAnimation)
        } else {
            visibility = View.GONE
        }
        listener?.onVisibilityChanged(true)
    }

    /**
     * The parameter shadows the field and is true only from updateUnlock. On every path that does
     * not reach a successful spend, auto mode calls listener.onStart.
     */
    private fun bookCoinConsume(autoUnlock: Boolean = false) {
        if (unlocking) {
            if (autoUnlock) {
                listener?.onStart()
            }
            return
        }
        unlocking = true
        val cost = unlockCost
        // Example: a balance of 5 and a cost of 8 opens the pay dialog and spends nothing. Without
        // a FragmentActivity no dialog appears, but the flag is still cleared.
        if (coinBalance < cost) {
            if (context is FragmentActivity) {
                cachedPaidState = BookCoinDelegate.isPurchased()

                val type = if (isShortTrailer) {
                    "short_trailer"
                } else {
                    "video"
                }
                BookCoinPayDialog.show((context as FragmentActivity).supportFragmentManager, type, false, false, shortsId, episodeId, cost)
            }
            unlocking = false
            if (autoUnlock) {
                listener?.onStart()
            }
            return
        }
        // The spend is asynchronous, so unlocking stays true until this callback runs.
        mPurchaseOrderModel.consumeRCoinsOrCoupon(
                "joylit_episode_unlock",
                shortsId.toInt(), episodeId, cost) { result ->
            if (result != null) {
                // If the server gives no balance, the code takes the local balance minus the cost
                // instead, for example 20 - 8 = 12.
                val balance = result.balance ?: (BookCoinDelegate.getBalance() - cost)
                // The snapshot is taken before updateBalance, which lets the onProgress that
                // follows compare it with the new unlock flag.
                cachedFreeState = BookCoinDelegate.isShortUnlocked()
                val consumeType = if (isShortTrailer) {
                    30
                } else {
                    3
                }
                // The number passed depends only on whether this is a trailer.
                BookCoinDelegate.updateBalance(balance, consumeType)
                listener?.onPositionChanged(cost)
            } else {
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_007))
                if (autoUnlock) {
                    listener?.onStart()
                }
            }
            unlocking = false
        }
    }

    fun isShowing(): Boolean {
        return visibility == View.VISIBLE
    }

    fun unregisterListener() {
        BookCoinDelegate.unregisterListener(this)
    }

    /**
     * The balance label is refreshed only while the panel is visible. A reset fires only when a
     * saved flag was false and the current one is true. Example: cachedPaidState false and
     * isPurchased now true gives onReset. A null snapshot never does.
     */
    override fun onProgress(dataIndex: Int, coinBalance: Int) {
        if (visibility == View.VISIBLE) {
            updateBalanceText()
        }
        val paid = cachedPaidState == false && BookCoinDelegate.isPurchased()
        val free = cachedFreeState == false && BookCoinDelegate.isShortUnlocked()
        cachedPaidState = null
        cachedFreeState = null
        if (paid || free) {
            listener?.onReset()
        }
    }

    /**
     * The automatic path: it reads the balance straight from BookCoinDelegate, without updating
     * the label or showing the panel, then tries to spend.
     */
    fun updateUnlock(shorts: Shorts, episode: Episodes) {
        shortsId = shorts.shortsId
        episodeId = episode.episodeId
        coinBalance = BookCoinDelegate.getBalance()
        unlockCost = computeCost(shorts, episode)
        usage?.setCoinsAndBalance(unlockCost, coinBalance)
        bookCoinConsume(true)
        usage?.reportChapterUnlock("auto")
    }

    /**
     * Needs both BookCoinDelegate's episode-unlock flag and enough balance for the price
     * computeCost would use.
     */
    fun canUnlock(shorts: Shorts, episode: Episodes): Boolean {
        return BookCoinDelegate.isEpisodeUnlocked() && BookCoinDelegate.getBalance() >= computeCost(shorts, episode)
    }

    /**
     * The episode's own price is used only in chapter_item mode and only when it is positive.
     * Example: chapter_item with episode cost 0 falls back to the current episode cost.
     */
    private fun computeCost(shorts: Shorts, episodes: Episodes): Int {
        if (shorts.unlockMode == "chapter_item" && episodes.unlockCost > 0) {
            return episodes.unlockCost
        }
        return BookCoinDelegate.getCurrentEpisodeCost()
    }

    /**
     * Keeps coinBalance and the label in step with the delegate, since bookCoinConsume compares
     * against this field.
     */
    private fun updateBalanceText() {
        coinBalance = BookCoinDelegate.getBalance()
        findViewById<ManropeRegularTextView>(R.id.shorts_cover_unlock_balance).text = String.format(ResUtils.getString2(R.string.joy_shorts_015), coinBalance)
    }

    override fun onCoinRefresh() {
    }
}
