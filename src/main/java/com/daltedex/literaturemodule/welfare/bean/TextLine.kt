/*
 * Holds one positioned line of text, its weight and index.
 */
package com.daltedex.literaturemodule.welfare.bean

class TextLine(val x: Float, val y: Float, val bold : Boolean, val content: String, val index: Int)
