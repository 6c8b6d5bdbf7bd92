/*
 * Opens a category list filtered by a tag, a gender and an entry point read from the launching
 * intent, then puts it into the frame layout. It also makes the status bar transparent with dark
 * icons.
 */
package com.daltedex.literaturemodule.search

import android.view.View
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.CategoryContainerFragment
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.utils.FragmentUtils

class SearchCategoryActivity : BaseMvpFragmentActivity<ModelBoundPresenter>() {
    companion object

    /**
     * Holds the selected tag id, where -1 means no tag. It is overwritten from the intent in
     * initData.
     */
    private var selectedTag: Int? = -1

    override fun getPresenterClass(): Class<out ModelBoundPresenter> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_search_category
    }

    override fun initData() {
        super.initData()
        // Sets a transparent status bar with light-background (dark) icons before the fragment is
        // attached.
        StatusBarUtil.setStatusBarColor(this, 0, null)
        StatusBarUtil.setLightStatusBar(this)

        // A missing extra falls back to -1, for both the tag and the gender.
        selectedTag = intent.getIntExtra("extra_tag_select", -1)
        val gender = intent.getIntExtra("extra_tag_gender", -1)
        intent.getStringExtra("extra_tag_name")
        val entrance = intent.getParcelableExtra<CategoryEntrance>("extra_entrance")

        // A null entrance is passed through unchanged when the intent has no parcelable under that
        // key.
        var listFragment = CategoryContainerFragment.create(selectedTag, gender, entrance)
        // Uses replace rather than add, so any fragment already in the frame is swapped out.
        FragmentUtils.replaceFragment(
            supportFragmentManager, R.id.frameLayout, listFragment
        )
    }

    override fun setTopSpaceWithCutout(rootView: View?) {

    }

}
