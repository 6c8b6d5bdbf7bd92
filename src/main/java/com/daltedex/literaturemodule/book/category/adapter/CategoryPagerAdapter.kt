/*
 * Pages a list of CategoryFragment instances that can be replaced wholesale by updateBooks.
 */
package com.daltedex.literaturemodule.book.category.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.daltedex.literaturemodule.book.category.CategoryFragment

class CategoryPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments = mutableListOf<CategoryFragment>()

    private var baseId = 0L

    fun updateBooks(books: List<CategoryFragment>) {
        // Shifting baseId by the old count gives the new pages ids not used before. For example,
        // three old pages with baseId 0 had ids 0 to 2, so the new ids start at 3 and
        // FragmentPagerAdapter builds fresh fragments instead of reusing cached ones by id.
        baseId += fragments.size
        fragments.clear()
        fragments.addAll(books)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItemId(position: Int): Long {
        return baseId + position
    }

    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes the pager drop every page on notifyDataSetChanged and request it
        // again.
        return PagerAdapter.POSITION_NONE
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
