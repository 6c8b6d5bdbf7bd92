package com.daltedex.literaturemodule.book.serial

import ads.reader.core.theme.AdColorTheme

/**
 * Theme of the virtual-serial page: the page background colour resource, the icon drawable
 * ([start]) and the colour of the title, timer and lines ([end]).
 */
class SerialRange(backgroundColor: Int) : AdColorTheme(backgroundColor) {
    /** Icon drawable resource. */
    var start: Int = 0

    /** Text and line colour value. */
    var end: Int = 0

    fun bgColorRes(): Int? = backgroundColor()

    fun iconRes(): Int = start

    fun color(): Int = end
}
