/*
 * Hosts PurchaseActFragment in fl_container and passes it the KEY_SOURCE string from the starting
 * intent.
 */
package com.daltedex.literaturemodule.welfare

import android.os.Bundle
import android.view.View

import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R

class PurchaseActActivity : BaseMvpFragmentActivity<MvpBinder>() {

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun getLayoutResId(): Int = R.layout.act_purchase_act

    override fun initData() {
        StatusBarUtil.setStatusBarColor(this, 0, null)
        StatusBarUtil.applyStatusBarStyle(this)

        // A missing extra becomes an empty string, so the fragment always gets a non-null value,
        // stored under the key "SOURCE" and not KEY_SOURCE.
        var rewardSource = intent.getStringExtra(KEY_SOURCE) ?: ""
        val fragment = PurchaseActFragment().apply {
            arguments = Bundle().apply {
                putString("SOURCE", rewardSource)
            }
        }

        // replace, not add, keeps a single fragment in the container if initData runs again.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, fragment)
            .commit()
    }

    override fun shouldApplyStatusBar(): Boolean = false

    override fun setTopSpaceWithCutout(v: View?) {}

    companion object {
        /**
         * Intent extra key that initData reads.
         */
        const val KEY_SOURCE = "KEY_SOURCE"
    }
}
