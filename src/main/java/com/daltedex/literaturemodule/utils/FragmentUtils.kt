/*
 * Wraps FragmentManager transactions that remove, replace or add a fragment. Each is committed
 * with commitAllowingStateLoss, so committing after state is saved does not throw, but the change
 * may not survive a restore. Every method catches any Throwable, so failures are silent to the
 * caller.
 */
package com.daltedex.literaturemodule.utils

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.daltedex.literaturemodule.R

object FragmentUtils {

    fun removeFragment(manager: FragmentManager, @IdRes containerViewId: Int, fragment: Fragment) {
        try {
            val transaction = manager.beginTransaction()
            // Removes the fragment only if the manager currently holds it. Otherwise an empty
            // transaction is committed.
            for (f in manager.fragments) {
                if (f == null) continue
                if (f == fragment) {
                    transaction.remove(fragment)
                }
            }
            transaction.commitAllowingStateLoss()
        } catch (ignore: Throwable) {
        }
    }

    fun replaceFragment(
        manager: FragmentManager,
        @IdRes containerViewId: Int,
        fragment: Fragment,
        tag: String = "",
        isNeedAnim: Boolean = true
    ) {
        try {
            val transaction = manager.beginTransaction()
            // Removes every fragment the manager holds, not just those in containerViewId, before
            // the replace. This leaves the new fragment as the only one in this manager.
            for (f in manager.fragments) {
                if (f == null) continue
                transaction.remove(f)
            }
            if(isNeedAnim){
                // The four arguments are the enter, exit, pop enter and pop exit animations.
                transaction.setCustomAnimations(
                    R.anim.fade_in,
                    R.anim.fade_out,
                    R.anim.fade_in,
                    R.anim.fade_out
                )
            }
            transaction.replace(containerViewId, fragment, tag)
            transaction.commitAllowingStateLoss()
        } catch (ignore: Throwable) {
        }
    }

    fun addFragment(manager: FragmentManager, @IdRes containerViewId: Int, fragment: Fragment) {
        try {
            // A fragment that is already added is skipped, so the same instance is never added
            // twice. It is added with no tag.
            if (!fragment.isAdded) {
                val transaction = manager.beginTransaction()
                transaction.add(containerViewId, fragment)
                transaction.commitAllowingStateLoss()
            }
        } catch (ignore: Throwable) {
        }
    }


    /** Callers written against a singleton accessor reach the object through this. */
    val instance: FragmentUtils
        get() = this

    /** Shows [fragment] alone in the container (same as [replaceFragment]). */
    fun showFragment(manager: FragmentManager, @IdRes containerViewId: Int, fragment: Fragment) =
        replaceFragment(manager, containerViewId, fragment)
}
