/*
 * Shows up to eight books of a ranking in a four-column grid and keeps an exposure recorder for
 * that grid. bindRanking stores the capped list and creates a new recorder each time. The adapter
 * is filled either at once through showNow or on the first setShowData(true). Every
 * setShowData(true) also schedules a recorder update after 200 ms, and that update reads mDatas,
 * so a bind has to come first.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.adapter.StoreRecBookAdapter
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecyclerExposureRecorder
import app.util.dimen.DimenUtils

class BookStoreHotRankItemViewNew : LinearLayout {
    private lateinit var mDatas: List<Book>

    private var dataShown = false
    private var ntuHelper: RecyclerExposureRecorder? = null

    /**
     * Created lazily, on first access in the constructor when the adapter is set on the grid.
     */
    private val mAdapter by lazy {
        StoreRecBookAdapter()
    }

    /**
     * Returns null until a bindRanking call has found the recycler.
     */
    fun getNtuHelper(): ExposureRecorder? {
        return ntuHelper
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        val view = LayoutInflater.from(context).inflate(R.layout.frag_store_item_type4_hot_frag_zh_new, this)
        booksRecycler = view.findViewById(R.id.rv_books)
        booksRecycler?.let {
            val fullWidth = ScreenUtil.getScreenWidth()
            val padding = DimenUtils.dpToPx(16)
            val marginRight = DimenUtils.dpToPx(16)
            val marginLeft = DimenUtils.dpToPx(75)
            // The gaps are spread over six parts, and the outer margins are then pulled in by one
            // part. For example, if dpToPx(16) gives 48 and dpToPx(75) gives 225 on a 1080 px
            // screen, itemPadding is (1080 - 900 - 48 - 48) / 6 = 14, and both margins become 34.
            val itemPadding = (fullWidth - marginLeft * 4 - padding - marginRight) / 6
            val layoutParams = it.layoutParams as LinearLayout.LayoutParams?
            layoutParams?.run {
                this.marginStart = padding - itemPadding
                this.marginEnd = marginRight - itemPadding
            }
            // With nested scrolling off, the grid takes part in scrolling only through its
            // enclosing container.
            it.isNestedScrollingEnabled = false
            it.layoutManager = GridLayoutManager(context, 4, RecyclerView.VERTICAL, false)
            it.adapter = mAdapter

        }
    }

    fun setShowData(isShow: Boolean) {
        if (isShow && !dataShown) {
            dataShown = true
            refreshData()
        }
        // Unlike the fill, this update runs on every show, so the recorder gets the current books
        // each time the view becomes visible.
        if (isShow) {
            postDelayedOnLifecycle(200L) {
                ntuHelper?.updateBooks(mDatas)
            }
        }
    }

    private var booksRecycler: RecyclerView? = null

    private fun updateAdapterData() {
        mAdapter.setNewData(mDatas)
    }

    /**
     * A null books list keeps the previous mDatas. A new recorder then replaces the old one even
     * when the data is unchanged.
     */
    fun bindRanking(bean: Ranking, showNow: Boolean) {
        bean.books?.let {
            mDatas = if (it.size > 8) {
                it.subList(0, 8)
            } else {
                it
            }
        }
        booksRecycler?.let {
            ntuHelper = RecyclerExposureRecorder(it, mDatas)
        }

        if (showNow) {
            dataShown = true
            refreshData()
        }
    }

    private fun refreshData() {
        updateAdapterData()
    }
}
