package com.daltedex.literaturemodule.book.category.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.daltedex.literaturemodule.book.category.CategoryFragment

class CategoryPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments = mutableListOf<CategoryFragment>()

    /**
     * Replaces all pages at once; the given list is copied, so later changes to it need another
     * call.
     */
    fun updateBooks(books: List<CategoryFragment>) {
        fragments.clear()
        fragments.addAll(books)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * Returns the held instance, so each position always maps to the fragment passed in.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }
}
