/*
 * Shows a rebuy coupon push in two scenes: when reading, and on screen lock after reading has
 * happened. Each scene has its own shown flag in AppStateCache, which is checked after
 * refreshDayIfNew. If CouponDelegate returns a coupon, the view is shown and that flag is set.
 * readFlag, set by onRead, gates the lock path, and pushView holds at most one view until its
 * dismiss action clears it.
 */
package com.daltedex.literaturemodule.commercial.core.wrapper

import androidx.lifecycle.lifecycleScope

import com.daltedex.library.utils.AppStateCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.coin.view.ReBuyCouponPushView
import com.daltedex.literaturemodule.commercial.core.BaseADReaderActivity
import com.daltedex.literaturemodule.welfare.bean.WelfareCouponEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ReBuyCouponWrapper(
    private val activity: BaseADReaderActivity,
    wrappers: MutableList<BaseCommercialWrapper>
) : BaseCommercialWrapper(activity, wrappers) {

    private var pushView: ReBuyCouponPushView? = null
    private var readFlag = false

    fun getActivity(): BaseADReaderActivity {
        return activity
    }

    fun onRead() {
        // Set before the guards, so even a call that shows nothing enables the lock path.
        readFlag = true

        if (pushView != null) {
            return
        }

        // Runs before the flag is read, so the check uses the refreshed state.
        AppStateCache.refreshDayIfNew()
        if (AppStateCache.isReBuyCouponPushShow()) {
            return
        }

        val coupon = CouponDelegate.getReBuyCoupon()
        if (coupon != null) {
            showPushView(coupon, "read")
            // The flag is set only when a coupon existed, so with no coupon later calls try again.
            AppStateCache.setReBuyCouponPushShow(true)
        }
    }

    // only shown after the reader has been read
    fun onScreenLock() {
        // Until onRead has run once on this instance, lock events never show the push.
        if (!readFlag) {
            return
        }

        if (pushView != null) {
            return
        }

        AppStateCache.refreshDayIfNew()
        if (AppStateCache.isReBuyCouponUnlockPushShow()) {
            return
        }

        val coupon = CouponDelegate.getReBuyCoupon()
        if (coupon != null) {
            showPushView(coupon, "lock")
            AppStateCache.setReBuyCouponUnlockPushShow(true)
        }
    }

    private fun showPushView(rewardItem: WelfareCouponEntity, scene: String) {
        val rebuyCouponPushView = ReBuyCouponPushView(activity)
        rebuyCouponPushView.setDismissAction(dismissAction)
        pushView = rebuyCouponPushView
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // delay with zero returns at once; the body already runs later because launching on
            // Dispatchers.Main posts it, and the safe call skips showing if the view was cleared
            // first.
            delay(0)

            val bookStrId = getActivity().currentBookId to getActivity().chapterIndex
            pushView?.show(
                getActivity().findViewById(R.id.reader_root),
                rewardItem,
                scene,
                bookStrId
            )
        }
    }

    override fun destroy() {
        // Runs only if register was called, since it is reached through the ON_DESTROY observer.
        pushView?.detachAndReset()
    }

    /**
     * Shared by every view this wrapper creates; clearing the field lets the next onRead or
     * onScreenLock show a new one.
     */
    private val dismissAction: () -> Unit = {
        pushView = null
    }
}
