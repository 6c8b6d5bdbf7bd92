/*
 * Supplies ViewPager2 pages for a list of channels, one StoreTabFragmentV2 per channel. updateData
 * replaces the channel list and gives every channel a fresh item id. After notifyDataSetChanged,
 * containsItem then reports all earlier pages as gone, so FragmentStateAdapter rebuilds them. Only
 * the page whose channel id equals selectedChannelId receives the book-city list, header flag and
 * kind; other pages get just id, title and position. getFragmentAt reaches a live page through the
 * tag built from its current item id.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.daltedex.literaturemodule.book.store.v2.StoreTabFragmentV2
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.book.store.v2.data.Channel

class ChannelPagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {

    private var bookCities: List<BookCityEntity>? = null
    private var showHeader: Boolean = false
    private var kind: String? = null
    private var channels: MutableList<Channel> = mutableListOf()
    /**
     * Stays -1 until updateData runs, and is compared against channel ids in createFragment.
     */
    private var selectedChannelId: Int = -1
    /**
     * Parallel to channels: index i holds the item id of channel i, so both lists must be refilled
     * together.
     */
    private val itemIds: MutableList<Long> = mutableListOf()
    /**
     * Only ever increases, so ids never repeat across updates: a first update of 3 channels gives
     * 0, 1, 2, and a second update of 2 channels gives 3, 4.
     */
    private var nextItemId: Long = 0L

    private fun getItem(position: Int): Channel? {
        // A position past the end yields null, and createFragment then falls back to an id -1
        // page.
        return if (itemCount != 0 && position < itemCount) {
            channels[position]
        } else {
            null
        }
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    override fun getItemId(position: Int): Long {
        return itemIds[position]
    }

    override fun containsItem(itemId: Long): Boolean {
        return itemIds.contains(itemId)
    }

    override fun createFragment(position: Int): Fragment {
        val channel = getItem(position)
        channel?.let {
            return when (channel.id) {
                selectedChannelId -> {
                    StoreTabFragmentV2.newInstance(channel.id, bookCities, showHeader, kind, channel.title ?: "", position)
                }
                else -> {
                    StoreTabFragmentV2.newInstance(channel.id, null, false, null, channel.title ?: "", position)
                }
            }
        }
        // Fallback page created with only id -1 when the position has no channel.
        return StoreTabFragmentV2.newInstance(-1)
    }

    fun updateData(
        channels: List<Channel>,
        bookCities: List<BookCityEntity>?,
        showHeader: Boolean,
        selectedChannelId: Int,
        kind: String?,
        callback :((List<String>)->Unit)? =null
    ) {
        this.channels.clear()
        this.channels.addAll(channels)
        this.itemIds.clear()
        // Exactly one new id per channel, which keeps itemIds the same length as channels for
        // getItemId.
        channels.forEach { _ -> this.itemIds.add(nextItemId++) }
        this.bookCities = bookCities
        this.showHeader = showHeader
        this.kind = kind
        this.selectedChannelId = selectedChannelId
        this.notifyDataSetChanged()
    }

    fun getFragmentAt(position: Int): StoreTabFragmentV2?{
        // FragmentStateAdapter tags each fragment "f" plus its item id. Each update gives the pages
        // new item ids, so the tag comes from the page's current id. It returns null if that page was never created.
        val itemId = itemIds.getOrNull(position) ?: return null
        return fragment.childFragmentManager.findFragmentByTag("f${itemId}") as? StoreTabFragmentV2
    }
}
