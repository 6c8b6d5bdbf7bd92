/*
 * Declares start and attach-to-view calls, and each one throws NullPointerException when called.
 */
package com.gardavio.android.armada.shimmer

import android.view.View

class GleamAnimator {
    fun start() {
        throw NullPointerException()
    }

    fun <V : View> attach(view: V) {
        throw NullPointerException()
    }
}
