package com.dalmeria.readerlib.util

/**
 * Where the reader opens. Pagination picks the page whose character range holds
 * openPageByteLength; Int.MAX_VALUE opens the last page and -1 (or any offset no page holds)
 * opens the first one.
 */
object ReadPageManager {

    @JvmStatic
    var openPageByteLength: Int = -1

    /**
     * Id of the chapter on screen: the one the reader was opened at, then each chapter turned to.
     */
    @JvmStatic
    var chapterId: Long = 0L
}
