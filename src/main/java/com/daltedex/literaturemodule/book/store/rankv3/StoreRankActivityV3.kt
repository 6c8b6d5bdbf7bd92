/*
 * Hosts the rank classification screen. On initData it makes the status bar transparent, reads the
 * gender position, label id, label type, rank title and entrance from the launch intent, and
 * places a RankClassificationContainerFragment built from them in its container. It uses
 * ModelBoundPresenter as its presenter class and turns setTopSpaceWithCutout into a no-op.
 */
package com.daltedex.literaturemodule.book.store.rankv3

import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.FragmentUtils

class StoreRankActivityV3 : BaseMvpFragmentActivity<MvpBinder>(), MvpContract {

    private var genderPosition = 0
    /**
     * Defaults to 0 when the intent lacks "key_label_id".
     */
    private var labelId : Int = 0
    private var entrance = 0
    /**
     * Defaults to -1 when the intent lacks "key_label_type".
     */
    private var labelType = -1
    /**
     * Left empty when the intent has no "key_rank_title".
     */
    private var rankTitle = "" // 本地默认选中的rank


    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutResId(): Int = R.layout.act_rank_classification_v3

    override fun setTopSpaceWithCutout(scrollView: View?) = Unit

    override fun initData() {
        // Makes the status bar transparent.
        StatusBarUtil.setStatusBarColor(this, Color.TRANSPARENT)
        // A missing extra gives -1, and only a null intent gives 0.
        genderPosition = intent?.getIntExtra("gender_to_position", -1) ?: 0
        intent?.let {
            labelId = it.getIntExtra("key_label_id", 0)
            labelType = it.getIntExtra("key_label_type", -1)
            rankTitle = it.getStringExtra("key_rank_title")?: ""
            entrance = it.getIntExtra("key_entrance", 0)
            it.getStringExtra("key_from")
            it.getStringExtra("key_extra")
        }
        // The container fragment receives every value read above, in the order gender, title,
        // label id, label type, entrance.
        showFragment(RankClassificationContainerFragment.newInstance(genderPosition, rankTitle, labelId, labelType, entrance))
    }


    private fun showFragment(fragment: Fragment) {
        // Replaces whatever fragment currently occupies the container in the activity's own
        // fragment manager.
        FragmentUtils.replaceFragment(
            supportFragmentManager,
            R.id.layout_container_framelayout,
            fragment
        )
    }

}
