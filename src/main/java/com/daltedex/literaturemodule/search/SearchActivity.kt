/*
 * Hosts a single search tab fragment in the activity's content container and leaves the status bar
 * and top cutout spacing untouched. The presenter is the shared ModelBoundPresenter, so this
 * activity keeps no search logic of its own.
 */
package com.daltedex.literaturemodule.search

import android.os.Bundle
import android.view.View
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.FragmentUtils

class SearchActivity : BaseMvpFragmentActivity<MvpBinder>() {
    companion object {}

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_search
    }

    override fun initData() {
        // The single-page mode is passed twice, once as a bundle flag and once through the setter.
        // The bundle also asks the fragment to show a cancel control.
        val listFragment = SearchTabFragment()
        listFragment.arguments = Bundle().apply {
            putBoolean("KEY_SINGLE_PAGE", true)
            putBoolean("KEY_SHOW_CANCEL", true)
        }
        listFragment.setSinglePage(true)
        FragmentUtils.addFragment(
            supportFragmentManager, R.id.contentFragment, listFragment
        )
    }

    /**
     * Returning false, with the empty cutout override below, keeps the base activity from
     * adjusting the status bar or adding top padding.
     */
    override fun shouldApplyStatusBar(): Boolean {
        return false
    }

    override fun setTopSpaceWithCutout(rootView: View?) {
    }
}
