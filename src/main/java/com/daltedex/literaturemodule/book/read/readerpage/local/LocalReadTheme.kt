package com.daltedex.literaturemodule.book.read.readerpage.local

/** The reader screen's name for its page-engine theme: the same class as ReaderTheme. */
typealias LocalReadTheme = ReaderTheme
