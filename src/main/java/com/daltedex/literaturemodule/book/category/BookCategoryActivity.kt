/*
 * Shows book categories by placing one BookCategoryFragment in R.id.frameLayout, built from the
 * tag list, tag source and search flag in the launching Intent, or finishes when no tags arrive.
 */
package com.daltedex.literaturemodule.book.category

import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.qmuiteam.qmui.util.QMUIStatusBarHelper

class BookCategoryActivity : BaseMvpFragmentActivity<ModelBoundPresenter>() {

    companion object {}

    override fun getPresenterClass(): Class<ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_book_category
    }

    override fun initData() {
        super.initData()

        QMUIStatusBarHelper.setStatusBarLightMode(this)
        val tagList = intent.getStringArrayListExtra("extra_tag_list")
        // Null and empty lists are treated alike: skipInit is set and the activity closes before
        // any fragment is created.
        if (tagList == null || tagList.isEmpty()) {
            skipInit = true
            finish()
            return
        }
        // A missing source becomes an empty string and a missing search flag becomes false.
        FragmentUtils.replaceFragment(supportFragmentManager, R.id.frameLayout, BookCategoryFragment.newInstance(tagList, intent.getStringExtra("extra_tag_source") ?: "", intent.getBooleanExtra("extra_tag_search", false)))
    }
}
