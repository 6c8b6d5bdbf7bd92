/*
 * Backs a classic ViewPager with prebuilt BookStoreHotNewBookItemViewNew pages, one per ranking.
 * setRankings stores the list, rebuilds every view and only then notifies. As a result, getCount
 * and itemViews agree before the pager requests pages. The first ranking is bound with the true
 * flag and the rest with false, and each view also receives showRanking and the ranking's own
 * title.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreHotNewBookItemViewNew

class HotNewBookPagerAdapter(context: Context, private val showRanking: Boolean) : PagerAdapter() {
    private var rankings: List<Ranking>? = null
    /**
     * Public list whose index matches the ranking's position, so callers can reach the bound view
     * of a page.
     */
    val itemViews: MutableList<BookStoreHotNewBookItemViewNew> = mutableListOf()
    private var context: Context? = context
    private fun buildItemViews(list: List<Ranking>) {
        // Cleared first so that views from the previous ranking list are dropped rather than
        // appended to.
        itemViews.clear()
        val ctx = context ?: return
        for (i in list.indices) {
            val itemView = BookStoreHotNewBookItemViewNew(ctx)
            val ranking = list[i]
            // Example: for three rankings, index 0 gets true and indexes 1 and 2 get false.
            if (i == 0) {
                itemView.bindRanking(ranking, true, showRanking,ranking.title)
            } else {
                itemView.bindRanking(ranking, false,showRanking,ranking.title)
            }
            itemViews.add(itemView)
        }
    }

    /**
     * Pages are views kept in itemViews, so these calls only attach and detach them. Attaching
     * indexes the list by position; detaching removes the page's own view.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        // Before the first setRankings this is zero pages.
        return rankings?.size ?: 0
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(itemViews.get(position))
        return itemViews.get(position)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object is its view, so identity decides the match.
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
