package com.daltedex.literaturemodule.book.store.v2.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.daltedex.literaturemodule.book.store.v2.StoreSecondaryFragment
import java.lang.ref.SoftReference

/**
 * One page per gender tab of the secondary store screen. Pages come from the activity's cache
 * (keyed by gender); a page whose reference was cleared is built again without preloaded data.
 */
class StoreSecondaryPagerAdapter(
        fm: FragmentManager,
        private val fragmentCache: HashMap<Int, SoftReference<StoreSecondaryFragment>>,
        private val kind: String
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val genders = ArrayList<Int>()

    fun setGenders(list: List<Int>) {
        genders.clear()
        genders.addAll(list)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = genders.size

    override fun getItem(position: Int): Fragment {
        val gender = genders[position]
        return fragmentCache[gender]?.get() ?: StoreSecondaryFragment.newInstance(gender, kind, null, null, 0).also {
            fragmentCache[gender] = SoftReference(it)
        }
    }
}
