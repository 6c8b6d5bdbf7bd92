package com.daltedex.smartdialer.home

import com.daltedex.literaturemodule.coin.bean.PurchaseConfig
import io.reactivex.disposables.CompositeDisposable

// Reach into HomeActivity's state for the callbacks of this package (InitDataSuccessCallback,
// InitPurchaseSkuListener), which run outside the activity class.

internal fun currentTabOf(activity: HomeActivity): Int = activity.currentTab

/** Tab the dialog queue compares against: the callbacks re-check the tab that is shown now. */
internal fun lifecycleHelperOf(activity: HomeActivity): Int = activity.currentTab

internal fun disposablesOf(activity: HomeActivity): CompositeDisposable = activity.disposables

internal fun refreshStoreFragmentOf(activity: HomeActivity) = activity.refreshStoreFragment()

internal fun applyPurchaseConfigOf(activity: HomeActivity, config: PurchaseConfig) =
    activity.applyPurchaseConfig(config)
