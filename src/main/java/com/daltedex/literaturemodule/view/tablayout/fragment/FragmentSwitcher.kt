/*
 * Adds every fragment in the list to one container, hidden, as soon as the switcher is built, then
 * shows the first. showFragment then reveals one position and hides all others, each change in its
 * own committed transaction.
 */
package com.daltedex.literaturemodule.view.tablayout.fragment

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class FragmentSwitcher(
    private val mFragmentManager: FragmentManager,
    @IdRes private val containerId: Int,
    private val mFragments: ArrayList<Fragment>
) {
    init {
        addFragments()
    }

    private fun addFragments() {
        mFragments.forEach {
            mFragmentManager.beginTransaction().add(containerId, it).hide(it).commit()
        }
        showFragment(0)
    }

    /**
     * A position outside the list matches no index, so every fragment ends up hidden.
     */
    fun showFragment(position: Int) {
        for (i in 0 until mFragments.size) {
            val transaction = mFragmentManager.beginTransaction()
            val fragment = mFragments[i]
            if (i == position) {
                transaction.show(fragment)
            } else {
                transaction.hide(fragment)
            }
            transaction.commit()
        }
    }
}
