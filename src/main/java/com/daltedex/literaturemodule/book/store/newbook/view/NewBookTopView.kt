/*
 * Hosts a pager of book list fragments, one per ranking, plus an "all" button that opens the rank
 * screen. When the view sits in a StoreNewBookActivity, it builds the pager adapter from that
 * activity's fragment manager and fetches the activity-scoped NewBookViewModel. In any other
 * context both stay null, and the later null-safe calls skip them. bindData fills the view model
 * with the books by index and gives the adapter one fragment per index.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.daltedex.library.stat.EventTracker
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.StoreNewBookActivity
import com.daltedex.literaturemodule.book.store.newbook.adapter.TopPagerAdapter
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity
import com.daltedex.literaturemodule.book.store.newbook.view.topview.NewBookListFragment
import com.daltedex.literaturemodule.book.store.newbook.viewmodel.NewBookViewModel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import kotlinx.android.synthetic.main.new_top_view_layout.*
import java.util.LinkedHashMap

class NewBookTopView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet) :
    LinearLayout(context, attributeSet) {

    var mGender = 0

    var dataMap: MutableMap<Int, List<Book>>? = null

    var mViewModel: NewBookViewModel? = null

    var mAdapter: TopPagerAdapter? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.new_top_view_layout, this)
        val activity = context as? StoreNewBookActivity
        activity?.let {
            mAdapter = TopPagerAdapter(it.supportFragmentManager)
        }

        all.setOnClickListener {
            val map = LinkedHashMap<String, Any>()
            map["rank_type"] = "other"
            BookNavigator.openRank(it.context, mGender, "新书榜")
            map["rank_click"] = 1
            // Gender 0 maps to channel 102; every other gender value maps to 103.
            if (mGender == 0) {
                map["channel"] = 102
            } else {
                map["channel"] = 103
            }

            EventTracker.recordAll("path_book_city", map)
        }

        activity?.let {
            mViewModel = ViewModelProvider(
                it,
                ViewModelProvider.NewInstanceFactory()
            ).get(NewBookViewModel::class.java)
        }


        viewpager?.adapter = mAdapter

    }

    fun bindData(item: NewBookEntity) {
        mGender = item.gender
        val fragments = arrayListOf<NewBookListFragment>()
        // The LinkedHashMap keeps the ranking order. Three topData entries become keys 0, 1 and 2,
        // with one fragment created for each index. A null topData leaves both the map and the
        // fragment list empty.
        dataMap = LinkedHashMap()
        item.topData?.withIndex()?.forEach {
            dataMap?.put(it.index, it.value.books)
            fragments += NewBookListFragment.newInstance(it.index)
        }
        // The map is published to the view model before the fragments reach the adapter.
        mViewModel?.bookMapLiveData()?.value = dataMap
        mAdapter?.setFragments(fragments)
    }
}
