/*
 * Groups text lines with an index, line spacing and height.
 */
package com.daltedex.literaturemodule.welfare.bean

class TextBlock(val lines: List<TextLine>, val index: Int, val spacing: Float, val height: Int)
