/*
 * Pager adapter over parallel fragment and title lists that setData replaces together. Titles are
 * looked up by the same position as fragments, so the titles list must be at least as long as the
 * fragments list.
 */
package com.daltedex.literaturemodule.book.store.tabs

import android.os.Bundle
import android.os.Parcelable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TabPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val fragments = mutableListOf<Fragment>()
    private val titles = mutableListOf<String>()

    fun setData(fragments: List<Fragment>, titles: List<String>) {
        this.fragments.clear()
        this.fragments.addAll(fragments)
        this.titles.clear()
        this.titles.addAll(titles)
        // Called only after both lists are replaced, so the pager never reads a count that
        // disagrees with the titles.
        this.notifyDataSetChanged()
    }

    override fun getCount(): Int = fragments.size

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getPageTitle(position: Int): CharSequence? = titles[position]

    override fun saveState(): Parcelable? {
        val bundle = super.saveState() as Bundle?
        // 不要保持各个子fragment的状态
        bundle?.putParcelableArray("states", null)
        return bundle
    }
}
