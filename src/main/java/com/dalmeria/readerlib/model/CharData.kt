/*
 * Holds one character with its width and index. The word link and the two corner points are set
 * after construction and stay outside equality.
 */
package com.dalmeria.readerlib.model

import android.graphics.Point

data class CharData(
    val char: Char = ' ',
    val width: Float = 0f,
    val index: Int = 0
){
    var wordData: WordData? = null
    /**
     * The corner points stay null until some later step assigns them.
     */
    var topLeftPosition: Point? = null
    var bottomRightPosition: Point? = null

    // Also lists the positional fields, which equals/hashCode leave out
    override fun toString(): String {
        return "CharData(char=$char, width=$width, index=$index, wordData=$wordData, topLeftPosition=$topLeftPosition, bottomRightPosition=$bottomRightPosition)"
    }
}
