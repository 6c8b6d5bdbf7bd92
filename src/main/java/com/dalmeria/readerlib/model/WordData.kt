/*
 * A word, optional tag and mutable display state; equality checks only word and tag.
 */
package com.dalmeria.readerlib.model

import kotlin.Pair

data class WordData(
	val word: String,
	val tag: String? = null,
) {
	var highlight = true
	var color = -1
	var repeat = -1
	var positions: MutableList<Pair<Int, Int>> = ArrayList()

	var showCount = 0
	var themeStyle = 0
}
