/*
 * Renders the user's "mine" page: nickname and avatar, coin balance, a first-discount badge, a
 * no-ad card countdown, a VIP entry and a list of setting rows. The data comes from shared
 * managers such as UserInfoManager, BookCoinDelegate, CouponDelegate, JLBillingDataHandler and
 * VipDelegate. initData registers listeners with them and onDestroyView removes those listeners,
 * and each callback redraws only its part of the page. Most balance and billing changes arrive at
 * onProgress, which draws the balance and then calls onCoinRefresh to redraw the badge, the
 * countdown and the VIP entry. The only mutable state shared across these paths is countdownJob, a
 * per-second ticker that is cancelled whenever the page hides, its view is destroyed or the badge
 * is redrawn.
 */
package com.daltedex.literaturemodule.user.mine

import android.os.Bundle
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.util.Pair
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.daltedex.dialer.base.account.Account2
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.dialer.base.baseutil.AppUtils
import com.daltedex.extensions.FlowScope
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.track.PageTracker
import com.daltedex.literaturemodule.aop.model.EventParams
import com.daltedex.literaturemodule.aop.model.appendDefaultTab
import com.daltedex.literaturemodule.coin.BookCoinCouponDialog
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.BookCoinNoAdCardNotiDialog
import com.daltedex.literaturemodule.coin.BookCoinNoAdCardsDialog
import com.daltedex.literaturemodule.coin.BookCoinPayDialog
import com.daltedex.literaturemodule.coin.listener.CoinActionListener
import com.daltedex.literaturemodule.coin.listener.CoinChangeListener
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.isActivityAlive
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import kotlinx.android.synthetic.main.frag_mine.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Implementing the coin listener interfaces lets BookCoinDelegate and CouponDelegate call back
 * into this fragment; both registrations pass the fragment itself.
 */
class MineFragment : BaseMvpFragment<MvpBinder>(),
    MvpContract,
    CoinActionListener,
    CoinChangeListener {

    /**
     * One adapter lives as long as the fragment; updateSettingItems replaces its whole list
     * instead of editing rows.
     */
    private val settingAdapter = SettingAdapter()

    /**
     * Null when no countdown is ticking; updateNoAdCardBadge cancels any old job before it may
     * start a new one, so two tickers never write the label at once.
     */
    private var countdownJob: Job? = null

    // True when the fragment was re-created from saved state; showing it the first time then skips the balance query.
    private var isReInit = false

    /**
     * Any saved state counts as a re-creation, whatever the bundle holds.
     */
    override fun initArguments(savedInstanceState: Bundle?) {
        isReInit = savedInstanceState != null
    }

    // Coins added change neither the coupon row nor the badges; the balance is redrawn in onProgress.
    override fun onCoinAdded(count: Int) {}

    companion object {}

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_mine
    }

    override fun initData() {

        // The nickname and avatar follow account changes; a gender change only rebuilds the
        // setting rows.
        UserInfoManager.addListener(this) {
            setOnInfoChanged {
                    val ctx = context
                    // The callback can arrive after the fragment has left its activity, and
                    // updateUserInfo calls getString and touches views, which both need an
                    // attached fragment.
                    if (ctx != null && isActivityAlive(ctx) && isAdded) {
                        updateUserInfo()
                    }
                }

            setOnGenderSet {
                    updateSettingItems()
                }
        }

        CouponDelegate.addListener(this, this)

        BookCoinDelegate.registerListener(this, this)
        // Draws the cached balance, badges and VIP entry at once instead of waiting for the first
        // callback; onProgress ignores both arguments.
        onProgress(0, 0)

        updateUserInfo()

    }

    override fun initView() {
        // Missing arguments or a missing key both count as false, because a null Boolean is not
        // equal to true.
        val isDefaultTab = arguments?.getBoolean("IS_DEFAULT_TAB") == true
        PageTracker.startPageTrack("mine", EventParams().apply { appendDefaultTab(if (isDefaultTab) 1 else 0) })

        // The top padding equals the status bar height, so content starts below the status bar
        // that is made transparent further down.
        mineContainer.setPadding(0, StatusBarUtil.getStatusBarHeight(requireContext()), 0, 0)
        // These views pass this fragment as their click listener; handleClick tells them apart by
        // view id.
        infoContainer.setOnClickListener(this)
        tv_book_coin.setOnClickListener(this)
        tv_book_coin_action.setOnClickListener(this)
        noAdCardContainer.setOnClickListener(this)

        settingRecycler?.setHasFixedSize(false)
        settingRecycler?.layoutManager = LinearLayoutManager(context)
        settingRecycler?.adapter = settingAdapter
        updateSettingItems()
        val act = activity
        if (act != null) {
            StatusBarUtil.setStatusBarTransparent(act)
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        // The field is read before super runs and is cleared below, so only the first show after a
        // re-creation skips the balance query.
        val isReInit = isReInit
        super.onVisibilityChanged(visible)
        if (visible) {
            EventReporter.reportPath("path_kernel", mapOf("key_kernel" to "show_mine"))

            activity?.let { StatusBarUtil.setStatusBarTransparent(it) }
            // Every show queries the balance except the first one after a restore.
            if (!isReInit) {
                BookCoinDelegate.queryBalance()
            }
            this.isReInit = false
        }
        // Hiding the fragment stops the per-second countdown. Showing it again runs onProgress,
        // which restarts the countdown through onCoinRefresh.
        if (isAdded && visible) {
            // The else branch runs both when the page is hidden and when it is not added, so a
            // detached fragment never keeps a ticker running.
            onProgress(0, 0)
        } else {
            countdownJob?.cancel()
            countdownJob = null
        }
    }


    /**
     * The countdown and the listeners all write into views that no longer exist once the view is
     * destroyed, so they are dropped here.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        countdownJob?.cancel()
        countdownJob = null

        UserInfoManager.removeListener(this)

        CouponDelegate.removeListener(this)

        BookCoinDelegate.unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()
        PageTracker.endPageTrack("mine")
    }

    /**
     * The placeholder shows while the image loads; AvatarTarget then rounds the bitmap instead of
     * setting it as it is.
     */
    private fun loadAvatar(url: String?) {
        val avatarView = mineAvatar
        ImageLoader.with(avatarView.context).asBitmap().load(url)
            .placeholder(R.drawable.ic_mine_avatar_default)
            .apply(RequestOptions().centerCrop())
            .into(AvatarTarget(avatarView, avatarView))
    }

    /**
     * Logged-out users see the default avatar, a login tip and an arrow, matching handleClick,
     * where infoContainer opens login only when logged out.
     */
    private fun updateUserInfo() {
        mineNickname.text = UserInfoManager.getNickName()
        if (!Account2.isLoggedIn()) {
            mineAvatar.setImageResource(R.drawable.ic_mine_avatar_default)
            mineTips.text = getString(R.string.joy_mine_013)
            mineArrow.visibility = View.VISIBLE
        } else {
            val headImg = UserInfoManager.getHeadImg()
            // A blank head image URL falls back to the default avatar without starting a load.
            if (headImg.isBlank()) {
                mineAvatar.setImageResource(R.drawable.ic_mine_avatar_default)
            } else {
                loadAvatar(headImg)
            }
            mineTips.text = getString(R.string.joy_mine_002)
            mineArrow.visibility = View.GONE
        }
    }

    /**
     * Redraws the no-ad card label from JLBillingDataHandler and may start a countdown; it is
     * reached from onCoinRefresh and again from the countdown's own completion.
     */
    private fun updateNoAdCardBadge() {
        countdownJob?.cancel()
        countdownJob = null
        
        // A non-positive expiry means there is no card, so the whole container is hidden and no
        // ticker starts.
        if (JLBillingDataHandler.instance.getNoAdCardsRemainExpireAt() <= 0L) {
            noAdCardContainer?.setVisibility(View.GONE)
        } else {
            noAdCardContainer?.setVisibility(View.VISIBLE)
            
            val remainSeconds = JLBillingDataHandler.instance.getNoAdCardsRemainSeconds()
            if (remainSeconds > 0L) {
                // Whole days, rounded down: 200000 s gives 2 and the plural text, 90000 s gives 1
                // and the singular text, and 50000 s gives 0 and the live countdown.
                val daysLeft = (remainSeconds / (24 * 60 * 60)).toInt()
                when {
                    daysLeft > 1 -> {
                        tv_no_ad_countdown?.text = ResUtils.formatString(R.string.joy_no_ad_card_013, daysLeft)
                    }
                    daysLeft == 1 -> {
                        tv_no_ad_countdown?.text = ResUtils.formatString(R.string.joy_no_ad_card_012, daysLeft)
                    }
                    else -> {
                        // Less than a day left: tick down once per second and refresh when it runs out
                        countdownJob = flow {
                            // Counts down inclusively, so 3 seconds emits 3, 2, 1 and 0, with a 1
                            // s delay after each, about 4 s in all.
                            for (i in remainSeconds downTo 0L) {
                                emit(i)
                                delay(1000L)
                            }
                        }
                            .flowOn(Dispatchers.Default)
                            .onCompletion {
                                // A cancellation from hiding, destroying or redrawing must not
                                // trigger a refresh; otherwise those calls would restart the
                                // ticker they just stopped. A normal end re-queries the balance
                                // and redraws from the new state.
                                if (it !is CancellationException) {
                                    BookCoinDelegate.queryBalance()
                                    updateNoAdCardBadge()
                                }
                            }
                            .onEach {
                                val formattedTime = DateTimeUtils.formatClock(it.coerceAtLeast(0L))
                                tv_no_ad_countdown?.text =
                                    ResUtils.formatString(
                                        R.string.joy_no_ad_card_014,
                                        formattedTime
                                    )
                            }
                            .flowOn(Dispatchers.Main)
                            .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))
                    }
                }
            } else {
                // The card exists but its remaining seconds are zero or negative, so the singular
                // text is shown with 0.
                tv_no_ad_countdown?.text = ResUtils.formatString(R.string.joy_no_ad_card_012, 0)
            }
        }
    }

    /**
     * Rebuilds every row. Each id is fixed per row, while the list order differs: feedback (5)
     * comes before about (2) and settings (3). The coupon row is added only while
     * CouponDelegate.hasPurchaseCoupon() is true.
     */
    private fun updateSettingItems() {
        val readHistory = SettingItemBean(0, R.drawable.ic_setting_mine_history,
                getString(R.string.joy_mine_003), Runnable {
                // The row actions start activities with the application context rather than the
                // fragment's activity.
                ActivityLauncher.startReadingRecord(AppUtils.getAppContext())
                EventReporter.reportValue("path_user", "key_user", "click_read_record")
            })

        val userInterest = SettingItemBean(1, R.drawable.ic_setting_mine_like,
                getString(R.string.joy_mine_004), Runnable {
                ActivityLauncher.startReadingInterest(AppUtils.getAppContext(), 3)
                EventReporter.reportValue("path_user", "key_user", "click_user_interest")
            })

        val about = SettingItemBean(2, R.drawable.ic_setting_mine_about,
                getString(R.string.joy_mine_005), Runnable {
                ActivityLauncher.startAbout(AppUtils.getAppContext())
                EventReporter.reportValue("path_user", "key_user", "click_about")
            })

        val setting = SettingItemBean(3, R.drawable.ic_setting_mine_setting,
                getString(R.string.joy_mine_006), Runnable {
                ActivityLauncher.startSettingsNew(AppUtils.getAppContext())
                EventReporter.reportValue("path_user", "key_settings_mine", "click")
            })

        val coupon = SettingItemBean(4, R.drawable.ic_setting_coupon,
            getString(R.string.joy_mine_048), Runnable {
                // The coupon dialog opens only while an activity is present; otherwise the tap
                // only reports the event.
                activity?.supportFragmentManager?.let { BookCoinCouponDialog.show(it, 1) }
                EventReporter.reportValue("path_user", "key_user", "click_coupon")
            })

        val feedback = SettingItemBean(5, R.drawable.ic_setting_feedback,
            getString(R.string.joy_mine_050), Runnable {
                ActivityLauncher.startFeedbackNew(AppUtils.getAppContext())
            })

        val settingItems = mutableListOf<SettingItemBean>()
        settingItems.add(readHistory)
        settingItems.add(userInterest)
        if (CouponDelegate.hasPurchaseCoupon()) {
            settingItems.add(coupon)
        }
        settingItems.add(feedback)
        settingItems.add(about)
        settingItems.add(setting)
        settingAdapter.setItems(settingItems)
    }

    /**
     * Both arguments are ignored: the balance is always read back from BookCoinDelegate.
     */
    override fun onProgress(needPay: Int, remain: Int) {
        val balance = BookCoinDelegate.getBalance()
        tv_book_coin?.text = "$balance"
        // onCoinRefresh sets vipContainer's visibility, so it must run before the VIP impression
        // check below.
        onCoinRefresh()
        // Impressions are reported only while the page is visible, so the onProgress(0, 0) call
        // from initData reports nothing unless the page is already showing.
        if (isFragmentVisible()) {
            EventReporter.reportPath("me_purchase_entrance_show", mapOf(
                "balance" to balance,
                "type" to JLBillingDataHandler.instance.getFirstDiscountLevel(),
                "type2" to JLBillingDataHandler.instance.cardActiveFlag
            ))

            if (vipContainer?.visibility == View.VISIBLE) {
                val params = VipDelegate.buildStatsParams().toMutableMap()
                params["action"] = "show"
                EventReporter.reportPath("member_ship_me_entrance", params)
            }
        }
    }

    /**
     * Spending coins rebuilds the rows so that the coupon row follows the current coupon state.
     */
    override fun onCoinSpent(value: Int) {
        updateSettingItems()
    }

    /**
     * The badge shows only when the purchase stage is one of BookCoinFirstV2Dialog.discountStages
     * and discount time remains. The "first_discount2" stage shows the subscription discount with
     * a like icon, and every other listed stage shows a gift icon and fixed text.
     */
    override fun onCoinRefresh() {
        val level = JLBillingDataHandler.instance.getPurchaseStage()
        if (BookCoinFirstV2Dialog.discountStages.contains(level) &&
            JLBillingDataHandler.instance.getFirstDiscountRemainSeconds() > 0L) {
            if (level == "first_discount2") {
                badge_first_discount?.text = ResUtils.formatString(
                    R.string.joy_first_discount_v2_011,
                    JLBillingDataHandler.instance.subsDiscountOff
                )
                badge_first_discount?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reader_yellow_like, 0, 0, 0)
                badge_first_discount?.setBackgroundResource(R.drawable.shape_book_coin_first_discount_badge)
            } else {
                badge_first_discount?.text = ResUtils.getString2(R.string.joy_first_discount_v2_012)
                badge_first_discount?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.book_coin_gift_first, 0, 0, 0)
                badge_first_discount?.setBackgroundResource(R.drawable.shape_gift_bonus_badge_bg)
            }
            badge_first_discount?.visibility = View.VISIBLE
        } else {
            badge_first_discount?.visibility = View.GONE
        }

        // The no-ad countdown and the VIP entry are redrawn on every coin refresh, so any running
        // ticker restarts from the freshly read remaining time.
        updateNoAdCardBadge()
        updateVipEntrance()
    }

    /**
     * An active VIP sees a day count: more than 1 day uses the plural text, exactly 1 uses the
     * singular text, and 0 or less uses a fixed text. An inactive VIP sees an action label
     * instead.
     */
    private fun updateVipEntrance() {
        if (VipDelegate.shouldShowVipEntry()) {
            vipContainer?.visibility = View.VISIBLE
            if (VipDelegate.isVipActive) {
                tv_vip_action?.visibility = View.GONE
                iv_vip_arrow?.visibility = View.VISIBLE
                tv_vip_countdown?.visibility = View.VISIBLE
                val remainingDays = VipDelegate.remainingDays
                when {
                    remainingDays > 1 -> {
                        tv_vip_countdown?.text = getString(R.string.joy_vip_005, remainingDays)
                    }
                    remainingDays == 1 -> {
                        tv_vip_countdown?.text = getString(R.string.joy_vip_006, remainingDays)
                    }
                    else -> {
                        tv_vip_countdown?.text = getString(R.string.joy_vip_019)
                    }
                }
            } else {
                tv_vip_action?.visibility = View.VISIBLE
                iv_vip_arrow?.visibility = View.GONE
                tv_vip_countdown?.visibility = View.GONE
            }
            // The click listener is attached only when the entry is shown, and it is attached
            // again on each redraw.
            vipContainer?.setOnClickListener(this)
        } else {
            vipContainer?.visibility = View.GONE
        }
    }

    override fun handleClick(view: View) {
        // A repeat tap on the same view that DoubleClickChecker judges within 1000 ms is dropped
        // before any event is reported or any screen is opened.
        if (DoubleClickChecker.isDoubleClick(1000L, view)) {
            return
        }
        when (view.id) {
            R.id.infoContainer -> {
                // A logged-in user's tap on the info area does nothing.
                if (!Account2.isLoggedIn()) {
                    activity?.let {
                        EventReporter.reportValue("path_user", "key_user", "click_user_login")
                        ActivityLauncher.startLogin(it, "me")
                    }
                }
            }
            R.id.tv_book_coin -> {
                activity?.let {
                    EventReporter.reportPath("me_purchase_entrance_click", mapOf(
                        "balance" to BookCoinDelegate.getBalance(),
                        "action" to "coin",
                        "type" to JLBillingDataHandler.instance.getFirstDiscountLevel(),
                        "type2" to JLBillingDataHandler.instance.cardActiveFlag
                    ))
                    // The shared element is bookCoinContainer, even though the click came from
                    // tv_book_coin; the detail screen must use the same transition name for the
                    // animation to match.
                    val activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        it,
                        Pair<View, String>(bookCoinContainer, "shareBookCoinContainer")
                    )
                    ActivityLauncher.startBookCoinDetail(it, activityOptions)
                }
            }
            R.id.tv_book_coin_action -> {
                activity?.supportFragmentManager?.let {
                    EventReporter.reportPath("me_purchase_entrance_click", mapOf(
                        "balance" to BookCoinDelegate.getBalance(),
                        "action" to "button",
                        "type" to JLBillingDataHandler.instance.getFirstDiscountLevel(),
                        "type2" to JLBillingDataHandler.instance.cardActiveFlag
                    ))
                    BookCoinPayDialog.show(it)
                }
            }
            R.id.noAdCardContainer -> {
                activity?.supportFragmentManager?.let {
                    // An active card opens the card details, and anything else opens the notice
                    // dialog.
                    if (JLBillingDataHandler.instance.isCardActive) {
                        BookCoinNoAdCardsDialog.show(it, "mine", "mine")
                    } else {
                        BookCoinNoAdCardNotiDialog.show(it)
                    }
                }
            }
            R.id.vipContainer -> {
                activity?.let {
                    val params = VipDelegate.buildStatsParams().toMutableMap()
                    params["action"] = "click"
                    EventReporter.reportPath("member_ship_me_entrance", params)
                    ActivityLauncher.startVipPurchase(it, "me")
                }
            }
        }
    }

    /**
     * The same image view is passed both as the drawing target and to the base class; setResource
     * is overridden, so the plain bitmap is never shown.
     */
    class AvatarTarget(private val view: AppCompatImageView, imageView: ImageView?) : BitmapImageViewTarget(imageView) {
        override fun setResource(resource: Bitmap?) {
            val context = view.context
            val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.resources, resource)
            // The 25 dp corner radius is converted to pixels for the current screen density before
            // it is applied.
            circularBitmapDrawable.cornerRadius = DensityUtils.dpToPx(25f).toFloat()
            view.setImageDrawable(circularBitmapDrawable)
        }
    }
}
