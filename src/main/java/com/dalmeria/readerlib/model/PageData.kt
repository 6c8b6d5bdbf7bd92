/*
 * Mutable holder for one page: chapter and position, word and byte counts, content and title
 * lines, image and full-screen flags, available height and linkable words.
 */
package com.dalmeria.readerlib.model

class PageData {
    var chapterId = -1

    var position = -1

    var title: String = ""

    var wordLength: Int = 0

    var byteLength: Int = 0

    var byteLengthFromStart: Int = 0

    var lines: List<ContentData>? = null

    var titleLines: List<LineData>? = null

    var fullScreen: Boolean = false

    var hasImage: Boolean = false

    var availableHeight: Int = 0

    var linkableWord: List<LinkableData>? = null


}
