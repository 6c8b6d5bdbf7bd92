/*
 * Shows a cover over the shorts player, either a locked-episode unlock panel or a finished-series
 * panel, and hides the player while it is visible. bind must come first to supply the placeholder
 * and content views, the reporter and the listener. After that, showUnlockCover, showFinishedCover
 * and hideCover move the state field between 0 hidden, 1 locked and 2 finished. Unlocking runs
 * through attemptUnlock, which either opens a coin pay dialog when the balance is short or spends
 * coins through PurchaseOrderModel and reports the result to the listener. Balance changes from
 * CoinDelegate arrive in onCoinBalanceChanged, which compares snapshots taken before a dialog or
 * purchase to decide whether to tell the listener an unlock is now possible.
 */
package com.daltedex.literaturemodule.shorts.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.http.PurchaseOrderModel
import com.daltedex.library.utils.PrefUtil
import com.daltedex.library.utils.ResUtils as ResourceUtils
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.delegate.CoinDelegate
import com.daltedex.literaturemodule.coin.listener.CoinChangeListener
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.shorts.listener.CoverListener
import com.daltedex.literaturemodule.shorts.utils.UsageReporter
import com.daltedex.literaturemodule.utils.RoundCornerTransform
import com.daltedex.literaturemodule.utils.blur.BlurTransformation
import app.util.dimen.DimenUtils

/**
 * Acts as its own click, checkbox and coin-balance listener, so each callback below shares the
 * same fields.
 */
class ShortsPlayerCoverView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attr, defStyleAttr), View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    CoinChangeListener {

    private var placeholderView: View? = null
    private var contentView: View? = null
    private var usageReporter: UsageReporter? = null
    private var listener: CoverListener? = null
    /**
     * Both load-state fields use 0 for idle or failed, 1 for loading and 2 for loaded; only a
     * failure sets one back to 0.
     */
    private var blurLoadState = 0
    private var imageLoadState = 0

    // 0: hidden, 1: locked, 2: finished
    private var state = 0

    /**
     * Copied from the current shorts and episode, or read from CoinDelegate, when a cover is shown
     * or an auto unlock is prepared. Both the unlock request and the pay dialogs use these values.
     */
    private var shortsId = 0L
    private var episodeId = 0
    private var coinBalance = 0
    private var unlockCost = 0

    /**
     * Mirrors the auto-unlock checkbox and the value saved in CoinDelegate.
     */
    private var autoUnlock = true

    /**
     * Persisted count of distinct episodes that reached the unlock cover, used for the
     * first-purchase dialog threshold.
     */
    private var showCount = 0
    /**
     * Set while a coin purchase is in flight so a second tap or auto unlock cannot start another
     * one.
     */
    private var unlocking = false
    /**
     * Snapshots taken before a pay dialog or balance update; null means nothing is pending, and
     * onCoinBalanceChanged clears both after reading them.
     */
    private var pendingAutoUnlock: Boolean? = null
    private var pendingCoinState: Boolean? = null
    /**
     * Keeps the show counter from counting the same episode twice; hideCover resets it to 0.
     */
    private var lastShownEpisodeId = 0

    private val purchaseOrderModel by lazy { PurchaseOrderModel() }

    /**
     * The checkbox listener is not attached here; showUnlockCover attaches it after setting the
     * checked state.
     */
    init {
        View.inflate(context, R.layout.shorts_player_cover_view, this)
        findViewById<FrameLayout>(R.id.shorts_cover_finish_action).setOnClickListener(this)
        findViewById<TextView>(R.id.shorts_cover_unlock_action).setOnClickListener(this)

        showCount = PrefUtil.getInt("key_episode_unlock_show", 0)
    }

    /**
     * Caches the balance that attemptUnlock later compares against unlockCost, and shows it in the
     * balance label.
     */
    private fun refreshBalance() {
        coinBalance = CoinDelegate.getCoinBalance()
        val balanceView = findViewById<TextView>(R.id.shorts_cover_unlock_balance)
        balanceView.text = String.format(ResourceUtils.getString(R.string.joy_shorts_015), coinBalance)
    }

    /**
     * 每个新的episode计一次展示，累计达到10次后尝试展示首充弹窗
     */
    private fun maybeShowUnlockDialog() {
        // 新的episode才尝试展示弹窗
        if (lastShownEpisodeId != episodeId) {
            // Writes the new count through to preferences at once, so it survives restarts. For
            // example, a stored 9 becomes 10 on a new episode and meets the threshold.
            setMShowCount(showCount + 1)
            if (showCount >= 10 && BookCoinFirstV2Dialog.canShow()) {
                // The first-pay info loads asynchronously, so the dialog appears from the
                // callback, after this method has returned.
                BookCoinViewModel().loadFirstPayInfo(true, "first_discount2") {
                    val firstPayType = JLBillingDataHandler.getInstance().getFirstPayType()
                    if (firstPayType.contentEquals("first_discount2") || firstPayType.contentEquals("first_discount3")) {
                        val activity = context as? FragmentActivity
                        if (activity != null) {
                            // Saves whether auto unlock was ready before the dialog, so a later
                            // purchase that makes it ready can be detected as a change from false
                            // to true.
                            pendingAutoUnlock = CoinDelegate.isAutoUnlockReady()
                            BookCoinFirstV2Dialog.show(
                                activity.supportFragmentManager,
                                firstPayType, "player", shortsId, episodeId, unlockCost
                            )
                            onCoinStateRefresh()
                        }
                    }
                }
            }
            // Set whether or not the dialog appeared, so reopening the same episode does not raise
            // the count again.
            lastShownEpisodeId = episodeId
        }
    }

    private fun setMShowCount(value: Int) {
        PrefUtil.putInt("key_episode_unlock_show", value)
        showCount = value
    }

    /**
     * Records how the cover was left, by state, and returns true while either cover is showing. It
     * does not hide the cover itself.
     */
    fun dismissFromPlaylist(): Boolean {
        if (state == 1) {
            usageReporter?.recordUnlockCover("playlist")
        } else if (state == 2) {
            usageReporter?.recordFinishCover("playlist")
        }
        return state != 0
    }

    fun registerBalanceListener() {
        CoinDelegate.addListener(this)
    }

    /**
     * Also reached from the checkbox only when a user toggles it, because showUnlockCover detaches
     * this listener while it sets the value.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            usageReporter?.recordUnlockCover("autounlock")
        } else {
            usageReporter?.recordUnlockCover("unautounlock")
        }
        autoUnlock = isChecked
        CoinDelegate.setAutoUnlock(isChecked)
    }

    /**
     * Matches the clicked view by identity against the two action views wired in init.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<View>(R.id.shorts_cover_finish_action)) {
            usageReporter?.recordFinishCover("icon")
            BookNavigator.navigate(4)
        } else if (v == findViewById<View>(R.id.shorts_cover_unlock_action)) {
            usageReporter?.recordUnlockCover("unlock")
            attemptUnlock(false)
        }
    }

    override fun onCoinStateRefresh() {}

    fun isFinishedState() = state == 2

    /**
     * Reports the back press for the current cover and returns true whenever a cover is showing.
     */
    fun handleBackPress(): Boolean {
        if (state == 1) {
            usageReporter?.recordUnlockCover("back")
        } else if (state == 2) {
            usageReporter?.recordFinishCover("back")
        }
        return state != 0
    }

    /**
     * Returning false from both callbacks lets Glide still put the result or placeholder into the
     * ImageView; the callbacks only track the load state.
     */
    private fun loadCoverImage(cover: String) {
        ImageLoader.with(context).load(cover).placeholder(R.drawable.bg_head_pic)
            .transform(RoundCornerTransform(DimenUtils.dp2px(8)))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Going back to 0 lets the next loadCover call try this image again.
                    imageLoadState = 0
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    imageLoadState = 2
                    return false
                }
            }).into(findViewById<ImageView>(R.id.shorts_cover_image))
    }

    /**
     * Fills the unlock panel, hides the finish widgets, sets state 1 and hides the player through
     * the listener.
     */
    fun showUnlockCover(shorts: Shorts, episode: Episodes) {
        loadCover(shorts.shortsCover)
        val titleView = findViewById<TextView>(R.id.shorts_cover_title)
        titleView.text = "${shorts.shortsTitle} · ${episode.episodeTitle}"
        findViewById<TextView>(R.id.shorts_cover_finish).visibility = View.GONE
        findViewById<FrameLayout>(R.id.shorts_cover_finish_action).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.shorts_cover_unlock_container).visibility = View.VISIBLE

        // The ids and cost must be set before maybeShowUnlockDialog and the reporter call, because
        // both read them.
        shortsId = shorts.shortsId
        episodeId = episode.episodeId
        refreshBalance()
        unlockCost = CoinDelegate.getUnlockCost()
        val costText = unlockCost.toString()
        val unlockTitle = findViewById<TextView>(R.id.shorts_cover_unlock_title)
        val builder = SpannableStringBuilder()
        builder.append(ResourceUtils.getString(R.string.joy_shorts_011))
        // The cost span covers only the number. With a six-character prefix and a cost of 30,
        // costStart is 6 and costEnd is 8, and that range becomes 19dp and orange.
        val costStart = builder.length
        val costEnd = costText.length + costStart
        builder.append(costText)
        builder.setSpan(
            AbsoluteSizeSpan(19, true),
            costStart, costEnd,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF7900")),
            costStart, costEnd,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.append(ResourceUtils.getString(R.string.joy_shorts_012))
        unlockTitle.text = SpannedString(builder)

        autoUnlock = CoinDelegate.isAutoUnlock()
        // The listener is removed before isChecked changes, so setting the box from code neither
        // records a toggle nor writes back to CoinDelegate.
        findViewById<CheckBox>(R.id.shorts_cover_unlock_auto).setOnCheckedChangeListener(null)
        val autoUnlockCheckbox = findViewById<CheckBox>(R.id.shorts_cover_unlock_auto)
        autoUnlockCheckbox.isChecked = autoUnlock
        findViewById<CheckBox>(R.id.shorts_cover_unlock_auto).setOnCheckedChangeListener(this)

        usageReporter?.setUnlockInfo(unlockCost, coinBalance)
        maybeShowUnlockDialog()

        placeholderView?.visibility = View.GONE
        contentView?.visibility = View.VISIBLE
        visibility = View.VISIBLE
        state = 1
        listener?.setPlayerVisible(false)

        usageReporter?.recordUnlockCover("show")
    }

    /**
     * Must be called before any show or hide method; until then the views, reporter and listener
     * are null and their calls are skipped.
     */
    fun bind(placeholder: View, content: View, reporter: UsageReporter, coverListener: CoverListener) {
        this.placeholderView = placeholder
        this.contentView = content
        this.usageReporter = reporter
        listener = coverListener
        CoinDelegate.bindListener(this, this)
    }

    fun loadShortsCover(shorts: Shorts) {
        loadCover(shorts.shortsCover)
    }

    /**
     * Blank covers are ignored. The state flags stop a second load while one is running or after
     * one has succeeded, and memory or other errors thrown while starting a load are swallowed.
     */
    private fun loadCover(cover: String?) {
        if (cover.isNullOrBlank()) {
            return
        }
        try {
            if (blurLoadState == 0) {
                blurLoadState = 1
                loadBlurImage(cover)
            }

            if (imageLoadState == 0) {
                imageLoadState = 1
                loadCoverImage(cover)
            }

        } catch (error: OutOfMemoryError) {
        } catch (e: Exception) {
        }
    }

    /**
     * The balance label is refreshed only while the unlock cover is showing.
     */
    override fun onCoinBalanceChanged(newBalance: Int, changeCoinNum: Int) {
        if (state == 1) {
            refreshBalance()
        }

        // 记录的状态由false变为true时，通知监听者
        val keepProgressForAutoUnlock =
            pendingAutoUnlock == false && CoinDelegate.isAutoUnlockReady()
        val keepProgressForCoinState = pendingCoinState == false && CoinDelegate.isCoinSufficient()

        // Either snapshot changing from false to true is enough. For example, pendingAutoUnlock
        // was false when the pay dialog opened, coins were bought, auto unlock is now ready, and
        // so onUnlockReady fires.
        val shouldMoveToNext = if (keepProgressForCoinState) true else keepProgressForAutoUnlock
        // Cleared on every balance change, so a snapshot only applies to the first change after it
        // was taken.
        pendingAutoUnlock = null
        pendingCoinState = null

        if (shouldMoveToNext) {
            listener?.onUnlockReady()
        }
    }

    /**
     * immediate is true only for prepareAutoUnlock; only in that mode are failures reported
     * through onUnlockFailed, while a manual tap fails without a callback.
     */
    private fun attemptUnlock(immediate: Boolean) {
        if (unlocking) {
            if (immediate) listener?.onUnlockFailed()
            return
        }
        unlocking = true

        val cost = unlockCost
        // For example, a balance of 20 against a cost of 30 opens the pay dialog instead of
        // spending coins, and the guard is released at once.
        if (coinBalance < cost) {
            if (context is FragmentActivity) {
                // 保存原本的自动解锁逻辑状态
                pendingAutoUnlock = CoinDelegate.isAutoUnlockReady()
                BookCoinPayDialog.show(
                    (context as FragmentActivity).supportFragmentManager,
                    "video", false, false, shortsId, episodeId, cost
                )
            }
            unlocking = false
            if (immediate) listener?.onUnlockFailed()
            return
        }

        purchaseOrderModel.consumeCoins(
            "joylit_episode_unlock", shortsId.toInt(), episodeId, cost
        ) { result ->
            if (result != null) {
                // When the response has no balance, the new one is derived locally; a balance of
                // 100 and a cost of 30 gives 70.
                val newBalance = result.balance ?: (CoinDelegate.getCoinBalance() - cost)
                // 记录余额更新前的状态，余额变化时据此判断是否通知监听者
                pendingCoinState = CoinDelegate.isCoinSufficient()
                CoinDelegate.updateCoinBalance(newBalance, 3)
                listener?.onEpisodeUnlocked(cost)
            } else {
                ToastUtils.show(ResourceUtils.getString(R.string.joy_coin_007))
                if (immediate) listener?.onUnlockFailed()
            }
            // Released in both branches and only once the purchase callback runs.
            unlocking = false
        }
    }

    /**
     * Fills the finished panel and picks its text from finishedStatus, where 1 uses one string and
     * any other value uses the other. It then sets state 2 and hides the player.
     */
    fun showFinishedCover(shorts: Shorts) {
        loadCover(shorts.shortsCover)
        val titleView = findViewById<TextView>(R.id.shorts_cover_title)
        shorts.loadTitle(titleView)

        usageReporter?.setShorts(shorts)

        val finishTextView = findViewById<TextView>(R.id.shorts_cover_finish)
        finishTextView.visibility = View.VISIBLE
        if (shorts.finishedStatus == 1) {
            findViewById<TextView>(R.id.shorts_cover_finish).setText(R.string.joy_shorts_008)
        } else {
            findViewById<TextView>(R.id.shorts_cover_finish).setText(R.string.joy_shorts_009)
        }
        findViewById<FrameLayout>(R.id.shorts_cover_finish_action).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.shorts_cover_unlock_container).visibility = View.GONE

        placeholderView?.visibility = View.GONE
        contentView?.visibility = View.VISIBLE
        visibility = View.VISIBLE
        state = 2
        listener?.setPlayerVisible(false)

        usageReporter?.recordFinishCover("show")
    }

    /**
     * Reads CoinDelegate directly rather than the cached fields, so it is accurate even before any
     * cover has been shown.
     */
    fun canAffordUnlock() =
        CoinDelegate.isCoinUnlockEnabled() && CoinDelegate.getCoinBalance() >= CoinDelegate.getUnlockCost()

    /**
     * Starts an unlock without showing the cover. The "auto" record is written right after the
     * purchase request starts, before its result comes back.
     */
    fun prepareAutoUnlock(shorts: Shorts, episode: Episodes) {
        shortsId = shorts.shortsId
        episodeId = episode.episodeId
        coinBalance = CoinDelegate.getCoinBalance()
        unlockCost = CoinDelegate.getUnlockCost()

        usageReporter?.setUnlockInfo(unlockCost, coinBalance)
        attemptUnlock(true)
        usageReporter?.recordUnlockCover("auto")
    }

    /**
     * Resetting lastShownEpisodeId means the next unlock cover counts again toward the
     * first-purchase threshold, even for the same episode.
     */
    fun hideCover() {
        lastShownEpisodeId = 0
        placeholderView?.visibility = View.VISIBLE
        contentView?.visibility = View.GONE
        visibility = View.GONE
        state = 0
        listener?.setPlayerVisible(true)
    }

    /**
     * Loads the same cover URL blurred into the background ImageView, tracked by its own state
     * flag, separate from the rounded foreground image.
     */
    private fun loadBlurImage(cover: String) {
        ImageLoader.with(context).load(cover).placeholder(R.drawable.bg_head_pic)
            .apply(RequestOptions.bitmapTransform(BlurTransformation(50, 4)))
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // A failure resets the flag so a later loadCover retries the blurred image.
                    blurLoadState = 0
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    blurLoadState = 2
                    return false
                }
            }).into(findViewById<ImageView>(R.id.shorts_cover_blur))
    }
}
