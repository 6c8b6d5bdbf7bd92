/*
 * Shows a list of coin expansion card offers, either as a full-screen popup or as a bottom sheet,
 * and runs a billing purchase for the card the user taps. onViewCreated sets up the views and
 * starts a fetch through the view model. The observer stores the returned cards, creates the
 * purchase model and fills the adapter. A tap goes through selectSku and startPurchase to
 * launchPurchase. The purchase model's success callback calls onPurchaseSuccess, which claims the
 * coins, updates the balance and dismisses the dialog. isFirstResume and isResultShown make the
 * highlight animation run once, only after both the data and the full-screen intro animation are
 * done.
 */
package com.daltedex.literaturemodule.coin

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.jlpurchase.billing.BillingResponseCode
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.jlpurchase.billing.JLPurchaseModel
import com.daltedex.jlpurchase.callback.SubscriptionTracker
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.NetworkUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.adapter.ExpansionCardAdapter
import com.daltedex.literaturemodule.coin.anim.GiftExpansionController
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.view.MediumBoldTextView
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import ads.reader.core.callback.BookIdProvider

/**
 * Handles its own close, tip and retry clicks through onClick; list taps go through the adapter's
 * item listener instead.
 */
class ExpansionCardDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Set only by the two factories: true from newInstance, false from show. It picks the window
     * size, which close control is shown, whether the intro animation runs and whether a reward
     * dialog follows a purchase.
     */
    private var isFullScreen = false

    private var skuAdapter: ExpansionCardAdapter? = null
    private var purchaseModel: JLPurchaseModel? = null
    /**
     * The card last tapped. The success callback uses it to resolve the purchased card and its
     * reward counts.
     */
    private var selectedSku: JLPurchaseSkuBookCoins? = null

    /**
     * Passed to the purchase model, its source info and every subscription log call.
     */
    private var entrance = "expansion"
    private var source = ""

    /**
     * In newInstance this holds the caller's source argument. It is forwarded unchanged to
     * ExpansionRewardDialog.
     */
    private var popupStyle = "POPUP"

    private val expansionHelper: GiftExpansionController by lazy { GiftExpansionController() }

    /**
     * While true, showResultIfReady does nothing. It is cleared at once in bottom-sheet mode, and
     * only when the intro animation ends in full-screen mode.
     */
    private var isFirstResume = true

    companion object {
        /**
         * The argument named source goes into popupStyle, while the source field is fixed to
         * "pop". The reading-act popup flag is set when the instance is built, so the caller is
         * expected to show it.
         */
        fun newInstance(source: String): BaseDialogFragment {
            return ExpansionCardDialog().apply {
                this.source = "pop"
                this.popupStyle = source
                this.isFullScreen = true
            }.also {
                AppStateCache.setReadingActPopupShow(true)
            }
        }

        /**
         * Does nothing if a fragment with this tag is already attached, so repeated calls never
         * stack two sheets.
         */
        fun show(fm: FragmentManager) {
            val tag = "ExpansionCard"
            if (fm.findFragmentByTag(tag) != null) return
            ExpansionCardDialog().apply {
                this.source = "Reading"
                this.isFullScreen = false
            }.show(fm, tag)
        }
    }

    /**
     * Scoped to this fragment, so retries call the same instance and results reach the single
     * observer registered in onViewCreated.
     */
    private val viewModel: BookCoinViewModel by lazy {
        ViewModelProvider(this).get(BookCoinViewModel::class.java)
    }

    /**
     * Puts the overlay into its spinner state. The observer in onViewCreated either hides the
     * overlay or switches it to the retry state.
     */
    private fun showLoadingAndFetch() {
        requireView().findViewById<ConstraintLayout>(R.id.clWait).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE
        requireView().findViewById<MediumBoldTextView>(R.id.tvRetry).visibility = View.GONE
        viewModel.fetchExpansionCardInfo()
    }

    override fun getLayoutId() = R.layout.dialog_expansion_card

    /**
     * Returns early if the dialog has no window. The immersive flags hide the navigation bar, and
     * the listener puts them back each time the system changes them.
     */
    override fun setupWindow() {
        val window = dialog?.window ?: return
        window.decorView.setPadding(0, 0, 0, 0)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.decorView.setOnSystemUiVisibilityChangeListener(SystemUiKeepImmersiveListener(window))
        window.setGravity(Gravity.BOTTOM)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.attributes.dimAmount = 0.5f
        // Full screen fills the window; otherwise the sheet wraps its content at the bottom and
        // slides in and out.
        if (isFullScreen) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } else {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.setWindowAnimations(R.style.anim_slide_bottom_in_out)
        }
    }

    private fun showTipsDialog() {
        val activity = context as? FragmentActivity ?: return
        WelfareTipsDialog.show(
            activity.supportFragmentManager,
            String.format(ResUtils.getString2(R.string.joy_welfare_012), ResUtils.getString2(R.string.joy_expansion_005)),
            mutableListOf(ResUtils.getString2(R.string.joy_expansion_008), ResUtils.getString2(R.string.joy_expansion_009))
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A window feature must be requested before content is added, so this runs before
        // super.onCreateView inflates the layout.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        // Removes a pending highlight, so it cannot run after the view is gone.
        view?.findViewById<RecyclerView>(R.id.skuRecycler)?.removeCallbacks(showResultRunnable)
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping purchaseModel means a later requestPurchaseModel call would build a fresh one
        // with new callbacks.
        skuAdapter?.clearHighlightAnimation()
        purchaseModel = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (context as? BookIdProvider)?.let { bookIdProvider ->
            activityBookId = bookIdProvider.bookId
            activityChapterId = bookIdProvider.chapterId
        }
        // Null or empty cards leave the overlay visible in the retry state, so a tap on clWait
        // fetches again. Otherwise the overlay is hidden, the purchase model is created with a SKU
        // refresh, and the highlight is attempted.
        viewModel.getErrorLiveData().observe(this, Observer {
            if (it == null || it.cards.isNullOrEmpty()) {
                requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE
                requireView().findViewById<MediumBoldTextView>(R.id.tvRetry).visibility = View.VISIBLE
                return@Observer
            }
            skuList = it.cards
            requireView().findViewById<ConstraintLayout>(R.id.clWait).visibility = View.GONE
            requestPurchaseModel(true)
            skuAdapter?.setNewData(skuList)
            showResultIfReady()
        })

        requireView().findViewById<RecyclerView>(R.id.skuRecycler).layoutManager = LinearLayoutManager(
            context, RecyclerView.VERTICAL, false
        )
        // With no item animator, setNewData redraws rows without change animations.
        requireView().findViewById<RecyclerView>(R.id.skuRecycler).itemAnimator = null
        skuAdapter = ExpansionCardAdapter(ArrayList()).also {
            it.setOnItemClickListener { adapter, itemView, position ->
                if (DoubleClickChecker.isDoubleClick(1000, itemView)) return@setOnItemClickListener
                selectSku(position)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.skuRecycler).adapter = skuAdapter

        // Full screen replaces the close icon with an underlined give-up text. Both controls close
        // the dialog through onClick.
        if (isFullScreen) {
            requireView().findViewById<AppCompatImageView>(R.id.ivClose).visibility = View.GONE
            requireView().findViewById<ManropeRegularTextView>(R.id.tvGiveUp).paintFlags =
                requireView().findViewById<ManropeRegularTextView>(R.id.tvGiveUp).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            requireView().findViewById<ManropeRegularTextView>(R.id.tvGiveUp).visibility = View.VISIBLE
            requireView().findViewById<ManropeRegularTextView>(R.id.tvGiveUp).setOnClickListener(this)
        } else {
            requireView().findViewById<ManropeRegularTextView>(R.id.tvGiveUp).visibility = View.GONE
            requireView().findViewById<AppCompatImageView>(R.id.ivClose).visibility = View.VISIBLE
            requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener(this)
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivTip).setOnClickListener(this)
        // The overlay is clickable in both states, but onClick acts only when the retry text is
        // visible.
        requireView().findViewById<ConstraintLayout>(R.id.clWait).setOnClickListener(this)

        showLoadingAndFetch()
        // Whichever finishes last, the data or the intro animation, triggers the highlight. For
        // example, if the cards arrive first, showResultIfReady returns on isFirstResume and the
        // animation's completion call runs it instead.
        if (isFullScreen) {
            expansionHelper.bindViews(view)
            expansionHelper.show {
                isFirstResume = false
                showResultIfReady()
            }
        } else {
            isFirstResume = false
        }
    }

    private fun selectSku(index: Int) {
        // Does nothing while skuList is null or the index is out of range.
        val sku = skuList?.getOrNull(index) ?: return
        selectedSku = sku
        SubscriptionTracker.setCouponStatus(null)
        trackClick("sku")
        startPurchase(sku)
    }

    private fun trackClick(action: String) {
        EventReporter.reportPath("expansion_start_result_click", mapOf("source" to source, "action" to action))
    }

    private fun startPurchase(sku: JLPurchaseSkuBookCoins) {
        // Passing false makes sure a purchase model exists but skips the SKU refresh.
        requestPurchaseModel(false)
        // A card without a skuId is looked up under an empty string.
        val skuDetails = JLBillingDataHandler.getInstance().getSkuDetails(sku.skuId ?: "")
        val offerToken = JLBillingDataHandler.getInstance().getSubscriptionOfferToken(skuDetails)
        if (NetworkUtils.checkNetworkAvailable()) {
            val serviceNotOk = purchaseModel?.isServiceUnavailable() == true
            // Missing SKU details or an unavailable billing service is logged under a distinct
            // reason and shown as a toast.
            if (skuDetails == null || serviceNotOk) {
                SubscriptionTracker.logSubscriptionPage(
                    if (serviceNotOk) "gp_purchase_service_not_ok" else "gp_purchase_click_gp_sku_empty",
                    entrance, sku.skuId, offerToken = offerToken, bookId = activityBookId.toInt(),
                    chapterId = activityChapterId, discountStatus = sku.discountStatus,
                    bonusAmount = sku.bonusAmount ?: 0
                )
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
            }
            // With SKU details present, the click is logged and the purchase is launched with the
            // card's discount status and bonus amount.
            skuDetails?.let {
                SubscriptionTracker.logSubscriptionPage(
                    "gp_purchase_click", entrance, sku.skuId, offerToken = offerToken,
                    bookId = activityBookId.toInt(), chapterId = activityChapterId,
                    discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0
                )
                purchaseModel?.launchPurchase(
                    activity, it, it.productType, offerToken, null, activityBookId.toInt(),
                    activityChapterId, discountType = sku.discountStatus, price = sku.bonusAmount,
                    purchaseType = 0
                )
            }
        } else {
            SubscriptionTracker.logSubscriptionPage(
                "gp_purchase_click_net_error", entrance, sku.skuId, offerToken = offerToken,
                bookId = activityBookId.toInt(), chapterId = activityChapterId,
                discountStatus = sku.discountStatus, bonusAmount = sku.bonusAmount ?: 0
            )
            ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_007))
        }
    }

    private fun onPurchaseSuccess(skuId: String?, orderID: String?, token: String?, sku: JLPurchaseSkuBookCoins?) {
        // A null skuId ends here without claiming any coins.
        skuId ?: return
        // Reward counts come from the resolved card, or else from the last tapped one, and default
        // to 0 if neither exists.
        val target = sku ?: selectedSku
        val rewardCount = target?.totalRewardCount ?: 0
        val expansionCount = target?.expansionCount ?: 0
        purchaseModel?.requestSkuBookCoins(
            activityBookId.toInt(), skuId, activityChapterId, token, orderID, entrance, sku, null
        ) { result, _, _, _, _, balance, _ ->
            if (result) {
                showRewardDialog(rewardCount, expansionCount)
                // A successful claim resets the expansion popup counter to 0 and clears cached
                // SKUs. A refresh event is then posted for other purchase screens before the
                // dialog closes.
                AppStateCache.setExpansionPopupShowTimes(0)
                // If the server returns no balance, the current local balance is written back
                // unchanged.
                val finalBalance = balance ?: BookCoinDelegate.getBalance()
                BookCoinDelegate.updateBalance(finalBalance, 5)
                JLBillingDataHandler.getInstance().clearCachedSkus()
                RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "")
                dismissAllowingStateLoss()
            } else {
                ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
            }
        }
    }

    /**
     * Ensures the show event and highlight run at most once for each dialog instance.
     */
    private var isResultShown = false

    /**
     * Posted from showResultIfReady and removed again in onDestroyView, so the highlight does not run
     * on a destroyed dialog.
     */
    private val showResultRunnable = Runnable {
        skuAdapter?.playHighlightAnimation()
    }

    private fun showRewardDialog(rewardCount: Int, expansionCount: Int) {
        // In bottom-sheet mode no reward dialog is shown; the sheet simply dismisses.
        if (isFullScreen) {
            val activity = context as? FragmentActivity ?: return
            ExpansionRewardDialog.show(activity.supportFragmentManager, popupStyle, rewardCount, expansionCount)
        }
    }

    private fun showResultIfReady() {
        if (isFirstResume) return
        if (isResultShown) return
        // Set before posting, so if the view is already gone the highlight is skipped and not
        // retried.
        isResultShown = true

        EventReporter.reportValue("expansion_start_result_show", "source", source)

        // The 250 ms delay lets the adapter lay out the new rows before they are highlighted.
        view?.findViewById<RecyclerView>(R.id.skuRecycler)?.postDelayed(showResultRunnable, 250)
    }

    /**
     * Null until the first fetch that returns cards; taps before then are ignored by selectSku.
     */
    private var skuList: List<JLPurchaseSkuBookCoins>? = null

    /**
     * Creates the purchase model only once. A true argument, passed only by the fetch observer,
     * also resets billing listening if the service is unavailable and refreshes billing state when
     * any "subs" SKU is cached.
     */
    private fun requestPurchaseModel(isNeedRequestSku: Boolean) {
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel(
                entrance,
                object : JLPurchaseModel.PurchaseCallback {
                    override fun onServiceUnavailable() {
                        ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_018))
                    }

                    override fun onPurchaseSuccess(skuId: String?, orderID: String?, token: String?) {
                        // The card is resolved by id: if it matches the selected card, that card
                        // is used, with its reward counts; otherwise it is looked up in the
                        // billing handler's cache.
                        this@ExpansionCardDialog.onPurchaseSuccess(
                            skuId, orderID, token,
                            if (TextUtils.equals(skuId, selectedSku?.skuId)) selectedSku
                            else JLBillingDataHandler.getInstance().findSkuById(skuId ?: "")
                        )
                    }

                    override fun onPurchaseFailed(skuId: String?, errorCode: BillingResponseCode) {
                        ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_017))
                    }

                    override fun onPurchaseCancelled(orderID: String?) {
                        ToastUtils.showToast(ResUtils.getString2(R.string.joy_coin_019))
                    }
                }
            )
            purchaseModel?.setSourceInfo(entrance, activityBookId.toInt(), activityChapterId)
        }
        if (isNeedRequestSku) {
            if (purchaseModel?.isServiceUnavailable() == true) {
                purchaseModel?.stopBillingListening()
            }
            if (JLBillingDataHandler.getInstance().hasSkuOfType("subs")) {
                purchaseModel?.refreshBillingState()
            }
        }
        // Runs on every call, so extra tracking params are set again before each purchase.
        SubscriptionTracker
            .setExtraParams(mapOf("type3" to 0, "event" to (PurchaseActDelegate.getEntity()?.weekDay ?: "0")))
    }

    /**
     * Stored as a Long but passed as an Int to every purchase and log call.
     */
    private var activityBookId = 0L
    private var activityChapterId = 0

    override fun onClick(view: View?) {
        // Clicks on the same view less than 1000 ms apart are dropped. Each branch matches the
        // clicked view against views looked up again by id.
        if (DoubleClickChecker.isDoubleClick(1000, view)) return
        when (view) {
            requireView().findViewById<AppCompatImageView>(R.id.ivClose),
            requireView().findViewById<ManropeRegularTextView>(R.id.tvGiveUp) -> {
                trackClick("close")
                dismissAllowingStateLoss()
            }

            requireView().findViewById<AppCompatImageView>(R.id.ivTip) -> {
                trackClick("question")
                showTipsDialog()
            }

            requireView().findViewById<ConstraintLayout>(R.id.clWait) -> {
                if (requireView().findViewById<MediumBoldTextView>(R.id.tvRetry).visibility == View.VISIBLE) {
                    showLoadingAndFetch()
                }
            }
        }
    }

    /**
     * Puts back the same three flags on any visibility change, whatever value the system reports.
     */
    private class SystemUiKeepImmersiveListener(private val window: Window) : View.OnSystemUiVisibilityChangeListener {
        override fun onSystemUiVisibilityChange(visibility: Int) {
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }
}
