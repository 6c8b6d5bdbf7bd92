/*
 * Holds the location bit masks that say where a queued dialog may appear, with the bit test, the
 * low-priority rule and the fragment-tag check used before showing.
 */
package com.daltedex.literaturemodule.dialog

import androidx.fragment.app.FragmentManager

object DialogFlags {
    // special homeTab: matches any tab
    val anyFlag = -1

    // location
    val homeTabFlag = combineFlags(1, 8)
    val resumeFlag = combineFlags(1, 2, 4)
    val homeLocationFlag = combineFlags(resumeFlag, 8)
    val coldStartFlag = combineFlags(64, 128)

    init {
        combineFlags(resumeFlag, 32)
    }

    /**
     * ORs each value into the first, so combineFlags(1, 2, 4) is 7 and homeLocationFlag is 7 or 8,
     * which is 15.
     */
    fun combineFlags(flag: Int, vararg others: Int): Int {
        var com = flag
        others.forEach {
            com = com or it
        }
        return com
    }

    fun hasFlag(flag: Int, expect: Int): Boolean {
        // Any shared bit counts, so hasFlag(15, 8) is true and hasFlag(7, 8) is false.
        return (flag and expect) != 0
    }

    fun isLowPriority(location: Int): Boolean {
        // Locations 1, 2 and 4 are low priority; 8 and higher are not.
        return location <= 4
    }

    // True when none of the conflicting dialogs is currently added
    fun isQueueAvailable(fm: FragmentManager): Boolean {
        return fm.findFragmentByTag("TAG_DIALOG_QUEUE") == null &&
            fm.findFragmentByTag("TAG_WELFARE_TAB") == null &&
            fm.findFragmentByTag("TAG_BOOK_COIN_PAY") == null
    }
}
