/*
 * Backs a classic ViewPager with prebuilt BookStoreHotRankItemViewNew pages, one per ranking.
 * setRankings stores the list, rebuilds all views and then notifies, so the page count matches
 * itemViews when pages are requested. Only the first ranking is bound with the true flag.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreHotRankItemViewNew

class HotRankPagerAdapter(context: Context, showRanking: Boolean) : PagerAdapter() {
    private var rankings: List<Ranking>? = null
    /**
     * Index matches the ranking's position, and the list is exposed so callers can reach the bound
     * page views.
     */
    val itemViews: MutableList<BookStoreHotRankItemViewNew> = mutableListOf()
    private var context: Context? = context


    private fun buildItemViews(list: List<Ranking>) {
        // Cleared on every rebuild so that the old pages are not kept alongside the new ones.
        itemViews.clear()
        val ctx = context ?: return
        for (i in list.indices) {
            val itemView = BookStoreHotRankItemViewNew(ctx)
            val book = list[i]
            if (i == 0) {
                itemView.bindRanking(book, true)
            } else {
                itemView.bindRanking(book, false)
            }
            itemViews.add(itemView)
        }
    }


    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        // Zero pages until setRankings has been called.
        return rankings?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same prebuilt view is both attached and returned as the page key, which
        // isViewFromObject relies on.
        container.addView(itemViews.get(position))
        return itemViews.get(position)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity match, since the page object is the view itself.
        return view == `object`
    }

    fun setRankings(bookList: List<Ranking>) {
        rankings = bookList
        buildItemViews(bookList)
        notifyDataSetChanged()
    }

    init {
        LayoutInflater.from(context)
    }

}
