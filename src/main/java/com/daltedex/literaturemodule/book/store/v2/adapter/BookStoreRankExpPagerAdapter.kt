package com.daltedex.literaturemodule.book.store.v2.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.daltedex.literaturemodule.book.store.v2.data.Ranking
import com.daltedex.literaturemodule.book.store.v2.view.rankexp.BookStoreRankExpRvView
import com.daltedex.literaturemodule.data.db.entity.Book

/**
 * One BookStoreRankExpRvView page per ranking. Pages are staged when bound; the page at the
 * saved index shows its data at once, the others when they are selected.
 */
class BookStoreRankExpPagerAdapter(private val context: Context) : PagerAdapter() {

    private val pageViews = ArrayList<BookStoreRankExpRvView>()

    fun getPageViews(): List<BookStoreRankExpRvView> = pageViews

    fun bindRankings(rankings: List<Ranking>, callback: (List<Book>) -> Unit, savedIndex: Int) {
        pageViews.clear()
        rankings.forEachIndexed { index, ranking ->
            val page = BookStoreRankExpRvView(context)
            page.setData(ranking, index == savedIndex, callback)
            pageViews.add(page)
        }
        notifyDataSetChanged()
    }

    override fun getCount(): Int = pageViews.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pageViews[position]
        (page.parent as? ViewGroup)?.removeView(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`
}
