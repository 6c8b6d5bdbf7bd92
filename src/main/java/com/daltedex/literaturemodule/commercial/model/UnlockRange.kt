/*
 * Inclusive chapter range b..e; contains tests membership and count gives its length.
 */
package com.daltedex.literaturemodule.commercial.model

import java.io.Serializable

data class UnlockRange(val b: Int, val e: Int) : Serializable {
    operator fun contains(i: Int): Boolean = this.b <= i && this.e >= i
    fun count(): Int = e - b + 1
    override fun toString(): String {
        return "$b..$e"
    }
}
