/*
 * Receives the Unit success of saving a chapter cost and ignores it.
 */
package com.daltedex.literaturemodule.audio

object SaveChapterCostSuccess : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
    }
}
