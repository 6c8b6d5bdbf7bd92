/*
 * Shows rank category groups as a sectioned list and opens a search or store category screen when
 * a label is tapped. initData reads the gender argument and asks the presenter to load.
 * showRankResult flattens the groups into title rows and chunked label rows for the adapter, then
 * passes the rank names to the callback given to newInstance. A load failure, or a result with no
 * groups, reveals a container holding an error page, and onPageResumed repeats the load. Label
 * taps arrive through ItemChildClickListener.
 */
package com.daltedex.literaturemodule.book.store.rankv3

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.bean.H5BookStoreCategory
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.rankv2.bean.NewRankResultV2
import com.daltedex.literaturemodule.book.store.rankv3.adapter.RankClassificationAdapter
import com.daltedex.literaturemodule.book.store.rankv3.bean.RankClassificationLabelBean
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankPresenter
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankView
import com.daltedex.literaturemodule.book.store.rankv3.presenter.StoreRankPresenterV3
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.search.bean.CategoryEntrance
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.utils.ScreenUtils

class RankClassificationFragment : BaseMvpFragment<RankPresenter>(), RankView, PageListener {

    /**
     * Taken from "key_gender" and reused for every load, for the search launch and for the channel
     * mapping in openLabel.
     */
    private var gender = 0
    /**
     * Set only by newInstance and held in memory rather than in the arguments, so an instance
     * created any other way has null here and skips the callback.
     */
    private var resultCallback: ((List<String>) -> Unit)? = null

    private val adapter: RankClassificationAdapter by lazy {
        RankClassificationAdapter()
    }

    override fun getPresenterClass(): Class<out RankPresenter> =
        StoreRankPresenterV3::class.java

    override fun initData() {
        arguments?.let {
            gender = it.getInt("key_gender", 0)
        }
        // Only gender varies. The other three load arguments are always 0, "" and 0, here and in
        // onPageResumed.
        presenter?.loadRank(gender, 0, "", 0)
    }

    override fun initView() {
        val rv = view?.findViewById<RecyclerView>(R.id.rv_rank_classification) ?: return

        // The listener needs the adapter to look up the row data by position, and this fragment to
        // call openLabel.
        adapter.setOnItemChildClickListener(ItemChildClickListener(adapter, this))

        rv.adapter = adapter
        rv.layoutManager = LinearLayoutManager(rv.context)
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                // A title row (type code 0) gets 20dp above it, or 15dp when it is the first row,
                // plus 8dp below. Label rows get no extra offset.
                val itemPosition = parent.getChildLayoutPosition(view)
                val itemData = adapter.getItem(itemPosition)
                // title rows get extra spacing
                if (itemData != null && itemData.itemTypeCode == 0) {
                    outRect.top = if (itemPosition == 0) ScreenUtils.dpToPx(15f) else ScreenUtils.dpToPx(20f)
                    outRect.bottom = ScreenUtils.dpToPx(8f)
                }
            }
        })

    }

    override fun showLoadError() {
        // The container stays visible until a successful showRankResult sets it to GONE again.
        requireView().findViewById<FrameLayout>(R.id.layout_container_framelayout).visibility = View.VISIBLE
        showChildFragment(ErrorFragment.FACTORY.create(this))
    }

    override fun onPageResumed() {
        // Repeats the initial load with the same gender and fixed arguments.
        presenter?.loadRank(gender, 0, "", 0)
    }

    /**
     * 点击标签
     */
    internal fun openLabel(label: RankClassificationLabelBean?) {
        label?.let {
            // The tap is reported with tagid 0 when the label id is null. Reporting happens before
            // the context check, so it is still reported when the fragment has no context.
            EventReporter.reportPath(
                "path_new_rankandsort_list_tagclick", mutableMapOf(
                    "tagid" to (it.id ?: 0)
                )
            )
            val act = this.context ?: return
            // Type 0 opens a search category screen. Any other type builds an H5BookStoreCategory
            // instead.
            if (label.type == 0) {
                ActivityLauncher.startSearchCategory(
                    act,
                    label.id,
                    label.name,
                    gender,
                    CategoryEntrance(0, -1)
                )
            } else {
                val h5BookStoreCategory = H5BookStoreCategory()
                h5BookStoreCategory.tagId = label.id ?: 0
                // Gender 0 maps to 102, gender 1 to 103, and any other value to 104.
                h5BookStoreCategory.channelId = when (gender) {
                    0 -> 102
                    1 -> 103
                    else -> 104
                }
                h5BookStoreCategory.finishedId = -1
                h5BookStoreCategory.sortTitleId = 0
                ActivityLauncher.startStoreCategory(act, h5BookStoreCategory)
            }
        }
    }


    /**
     * 分类网络请求成功返回
     */
    override fun showRankResult(result: NewRankResultV2) {
        // A null or empty group list is handled like a failed load, so the adapter keeps its
        // previous rows.
        if (result.groups.isNullOrEmpty()) {
            showLoadError()
            return
        }
        requireView().findViewById<FrameLayout>(R.id.layout_container_framelayout).visibility = View.GONE
        // 数据处理
        val list = mutableListOf<MultiItemData>()

        result.groups?.let {
            it.forEachIndexed { index, classification ->
                list.add(MultiItemData(classification.title, 0))
                // Labels in the first two groups are split into pairs (row type 1) and those in
                // later groups into triples (type 2). For example, 5 labels in group 0 give a
                // title row, then rows of 2, 2 and 1 labels. A short last chunk still becomes a
                // row.
                if (index < 2) {
                    classification.labels?.chunked(2)?.forEach {
                        list.add(MultiItemData(it, 1))
                    }
                } else {
                    classification.labels?.chunked(3)?.forEach {
                        list.add(MultiItemData(it, 2))
                    }
                }
            }
        }
        adapter.setNewData(list)
        // A null ranks list is passed on as an empty list.
        resultCallback?.invoke(result.ranks ?: emptyList())
    }

    private fun showChildFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(
            childFragmentManager,
            R.id.layout_container_framelayout,
            fragment
        )
    }

    override fun getLayoutId(): Int = R.layout.frag_rank_classification

    companion object {
        fun newInstance(gender: Int, rankTitle: String, l: ((List<String>) -> Unit)?): RankClassificationFragment {
            val instance = RankClassificationFragment()
            instance.resultCallback = l
            val args = Bundle()
            args.putInt("key_gender", gender)
            // The title is stored under "key_rankselect", but this fragment never reads it back.
            args.putString("key_rankselect", rankTitle)
            instance.arguments = args
            return instance
        }
    }
}
