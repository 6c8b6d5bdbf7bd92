/*
 * Hosts an ActFestivalFragment in fl_container and passes it the launching intent's "source" extra
 * as a fragment argument. It also sets a translucent, light-mode status bar, leaves cutout spacing
 * empty and closes on back.
 */
package com.daltedex.literaturemodule.welfare.festival

import android.os.Bundle
import android.view.View
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R

class ActFestivalActivity : BaseMvpFragmentActivity<MvpBinder>() {
    override fun getLayoutResId(): Int = R.layout.act_purchase_act


    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java
    override fun initData() {
        StatusBarUtil.setTranslucent(this, 0, null)
        StatusBarUtil.setLightMode(this)

        // A missing extra becomes an empty string, so the fragment always gets a non-null
        // "source".
        val source = intent.getStringExtra("source") ?: ""
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, ActFestivalFragment().apply {
                arguments = Bundle().apply {
                    putString("source", source)
                }
            })
            .commit()
    }

    override fun shouldApplyStatusBar() = false

    override fun setTopSpaceWithCutout(view: View?) {

    }

    /**
     * Calls finish() without super, so back closes the activity rather than popping any fragment
     * back stack.
     */
    override fun onBackPressed() {
        finish()
    }
}
