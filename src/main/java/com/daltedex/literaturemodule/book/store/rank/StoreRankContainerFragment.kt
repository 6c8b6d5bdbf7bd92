/*
 * Shows one gender's rankings as a RadioGroup of rank buttons next to a child container, which
 * holds either a StoreRankFragment list or an ErrorFragment. fetchData asks the presenter for that
 * gender's ranks. onRankResult rebuilds the buttons and swaps in a list opened on the matching
 * rank, while onRankError swaps in an ErrorFragment whose retry calls fetchData again. checkedId
 * holds the selected button's id, which equals that rank's index in the result's books list, and
 * it is forwarded to the shown list whenever the user picks another button.
 */
package com.daltedex.literaturemodule.book.store.rank

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.statistics.event.EventTracker
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.contract.RankContainerPresenter
import com.daltedex.literaturemodule.book.store.contract.RankContainerView
import com.daltedex.literaturemodule.book.store.presenter.StoreRankPresenter
import com.daltedex.literaturemodule.book.store.v2.data.NewRankResultBean
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageRetryListener
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.layout_container_framelayout.*

class StoreRankContainerFragment : BaseMvpFragment<RankContainerPresenter>(), RankContainerView, PageRetryListener, RadioGroup.OnCheckedChangeListener {

    companion object {
        private const val GENDER = "gender"

        private const val RANK = "rank"

        /**
         * initView reads both arguments back, and a null title is replaced there by the
         * popularity_list string.
         */
        fun newInstance(gender: Int, title: String?): StoreRankContainerFragment {
            val args = Bundle()
            args.putInt(GENDER, gender)
            args.putString(RANK, title)
            val fragment = StoreRankContainerFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var gender = 0
    private var checkedId = 0
    private var rankTitle: String? = null
    private val rankButtons = mutableListOf<RadioButton>()

    override fun registerPresenter(): Class<out RankContainerPresenter> = StoreRankPresenter::class.java

    override fun getLayoutId(): Int = R.layout.layout_container_framelayout

    override fun initView() {
        findViewById<RadioGroup>(R.id.rg_rank).setOnCheckedChangeListener(this)
        val arguments = arguments
        // The !! requires the fragment to be built through newInstance, which always sets
        // arguments.
        gender = arguments!!.getInt(GENDER, 0)
        rankTitle = arguments.getString(RANK) ?: getString(R.string.popularity_list)
    }

    override fun fetchData() {
        // With no presenter nothing happens, not even the loading indicator; otherwise the
        // presenter answers through onRankResult or onRankError, and both of them dismiss loading.
        presenter?.let {
            showLoading()
            it.fetchRankStore(gender)
        }
    }

    fun refreshRankList() {
        // Only a StoreRankFragment in the container is refreshed, so while the error page is shown
        // this does nothing.
        var current = childFragmentManager.findFragmentById(R.id.layout_container_framelayout)
        if (current is StoreRankFragment) {
            current.refreshList()
        }
    }

    //region http
    override fun onRankResult(result: NewRankResultBean) {
        // Clearing first resets checkedId to 0, so bindRankButtons can set it to the matching
        // title's index before the new list fragment is created with that index.
        clearRankButtons()
        bindRankButtons(result.books)
        showFragment(StoreRankFragment.newInstance(result, gender, checkedId))
        dismissLoading()
    }

    override fun onRankError() {
        showFragment(ErrorFragment.newInstance(this))
        dismissLoading()
    }
    //endregion

    override fun onCheckedChanged(group: RadioGroup?, id: Int) {
        // Button ids are list indexes, so the id serves directly as an index into the result's
        // books; while the error page is shown, the index is only stored.
        checkedId = id
        var current = childFragmentManager.findFragmentById(R.id.layout_container_framelayout)
        if (current is StoreRankFragment) {
            current.onRankSelected(checkedId)
        }
    }

    override fun onResume() {
        super.onResume()
        EventTracker.record("path_store", "key_store", "show_store_rank")
    }

    override fun onRetry() = fetchData()

    //region rank button
    private fun clearRankButtons() {
        val childCount = rg_rank?.childCount ?: 0
        if (childCount > 0) {
            rg_rank?.removeAllViews()
        }
        rankButtons.clear()
        checkedId = 0
    }

    private fun bindRankButtons(bookInfos: List<NewRankResultBean.BookInfo>?) {
        bookInfos?.let {
            bookInfos.forEachIndexed { index, bookInfo ->
                val button = createRankButton(index, bookInfo.ntuTitle)
                rankButtons.add(button)
                rg_rank?.addView(button, index)
                // Example: titles [A, B, C] with rankTitle B give checkedId 1; with duplicate
                // titles the last match wins, and with no match checkedId stays 0.
                if (rankTitle == bookInfo.ntuTitle) {
                    checkedId = index
                }
            }
        }
        // getOrNull leaves every button unchecked when the list is null or empty; checking a
        // button inside the group also triggers onCheckedChanged with the same index.
        rankButtons.getOrNull(checkedId)?.isChecked = true
    }

    private fun createRankButton(index: Int, title: String?): RadioButton {
        val layParams: RadioGroup.LayoutParams = RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, StringResources.getDimensionPixelSize(R.dimen.px_130))
        layParams.gravity = Gravity.CENTER
        val context = ContextThemeWrapper(context, R.style.RankRadioButton)
        val radioButton = RadioButton(context)
        radioButton.layoutParams = layParams
        radioButton.buttonDrawable = ColorDrawable(Color.TRANSPARENT)
        radioButton.gravity = Gravity.CENTER
        radioButton.isChecked = false
        radioButton.setTextColor(StringResources.getColorStateList(R.color.selector_rank_text_check))
        radioButton.background = StringResources.getDrawable(R.drawable.selector_bg_rank_check)
        radioButton.text = title
        // The id is the list index that onCheckedChanged and StoreRankFragment.onRankSelected rely
        // on.
        radioButton.id = index
        return radioButton
    }
    //endregion

    private fun showFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(childFragmentManager, R.id.layout_container_framelayout, fragment)
    }

}
