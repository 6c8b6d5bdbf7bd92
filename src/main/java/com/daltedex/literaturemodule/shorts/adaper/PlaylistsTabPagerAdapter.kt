/*
 * Shows groups of episodes as swipeable tabs, one PlaylistsTabFragment per group. The fragments
 * live in the host fragment's child manager and are found again by tag. Only the tab named by
 * playingItem.first gets a focus index.
 */
package com.daltedex.literaturemodule.shorts.adaper

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.daltedex.literaturemodule.data.db.entity.Episodes
import com.daltedex.literaturemodule.shorts.listener.ShortsPageListener

class PlaylistsTabPagerAdapter(
    private val fragment: Fragment,
    private val tabs: List<List<Episodes>>,
    private val playingItem: Pair<Int, Int>,
    private val listener: ShortsPageListener
) : FragmentStateAdapter(fragment) {

    /**
     * Returns null when no fragment has that tag, for example when that page has not been created
     * yet.
     */
    fun getTabFragment(tab: Int): PlaylistsTabFragment? {
        // FragmentStateAdapter tags its fragments with "f" + item id
        return fragment.childFragmentManager.findFragmentByTag("f$tab") as? PlaylistsTabFragment
    }

    override fun createFragment(position: Int): Fragment {
        // For example, with playingItem = (2, 5), tab 2 gets focus index 5 and every other tab
        // gets -1.
        val focusPlaylistIndex = if (position == playingItem.first) {
            playingItem.second
        } else {
            -1
        }
        return PlaylistsTabFragment.newInstance(tabs[position], focusPlaylistIndex, listener)
    }

    override fun getItemCount(): Int = tabs.size
}
