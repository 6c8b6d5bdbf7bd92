/*
 * Shows WelfareFragment as a standalone page: onBundleReady reads KEY_AUTO_SIGNED from the intent,
 * and initData passes it on, together with KEY_SINGLE_PAGE set to true, as the fragment's
 * arguments.
 */
package com.daltedex.literaturemodule.welfare

import android.os.Bundle
import android.view.View

import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.FragmentUtils

class WelfareActivity : BaseMvpFragmentActivity<MvpBinder>() {

    /**
     * Stays false when the extra is missing; initData passes on the intent value only if
     * onBundleReady has already run.
     */
    private var autoSigned: Boolean = false

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun onBundleReady(bundle: Bundle?) {
        autoSigned = intent.getBooleanExtra(KEY_AUTO_SIGNED, false)
    }

    override fun getLayoutResId(): Int = R.layout.activity_welfare

    override fun initData() {
        val fragment = WelfareFragment().apply {
            arguments = Bundle().apply {
                putBoolean(KEY_SINGLE_PAGE, true)
                putBoolean(KEY_AUTO_SIGNED, autoSigned)
            }
        }
        // The fragment is added directly rather than through a pager that would set this hint, so
        // it is marked visible here.
        @Suppress("DEPRECATION")
        fragment.userVisibleHint = true
        FragmentUtils.addFragment(supportFragmentManager, R.id.contentFragment, fragment)
    }

    override fun shouldApplyStatusBar(): Boolean = false

    override fun setTopSpaceWithCutout(v: View?) {}

    companion object {
        const val KEY_AUTO_SIGNED = "KEY_AUTO_SIGNED"
        /**
         * Argument key that initData always sets to true for this activity.
         */
        const val KEY_SINGLE_PAGE = "KEY_SINGLE_PAGE"
    }
}
