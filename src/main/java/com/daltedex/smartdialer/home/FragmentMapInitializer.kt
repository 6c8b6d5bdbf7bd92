/*
 * Creates a new, empty Int-to-Fragment HashMap with an initial capacity of four on each call.
 */
package com.daltedex.smartdialer.home

import androidx.fragment.app.Fragment

internal object FragmentMapInitializer : () -> HashMap<Int, Fragment> {
    override fun invoke(): HashMap<Int, Fragment> {
        return HashMap(4)
    }

}
