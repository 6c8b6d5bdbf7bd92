package com.daltedex.literaturemodule.book.read.readerpage.bean

/** The server's font list (BookService.fetchFontData). */
class RespFonts {
    var fonts: List<Font>? = null
}
