/*
 * Swallows any failure from saving a chapter cost without acting.
 */
package com.daltedex.literaturemodule.audio

object SaveChapterCostError : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
    }
}
