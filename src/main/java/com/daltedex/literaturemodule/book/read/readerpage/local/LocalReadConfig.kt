package com.daltedex.literaturemodule.book.read.readerpage.local

/** The reader screen's name for its page-engine configuration: the same class as ReaderConfig. */
typealias LocalReadConfig = ReaderConfig
