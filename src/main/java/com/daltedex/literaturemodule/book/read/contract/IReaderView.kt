package com.daltedex.literaturemodule.book.read.contract

import com.daltedex.library.base.contract.MvpView
import com.daltedex.literaturemodule.book.read.readerpage.bean.RespFonts
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.dalmeria.readerlib.page.PageFactory

/** The reader screen as its presenter drives it: the book, its chapters, fonts and download state. */
interface IReaderView : MvpView {
    /** The engine that pages the chapters on screen. */
    fun getPageFactory(): PageFactory

    /** The book is known (stored or fetched): the screen shows it. */
    fun onBookLoaded(book: Book)

    /** The book could not be had from the store nor from the server. */
    fun onBookLoadFailed(book: Book)

    /** Fresh book facts from the server (chapter count, finished, share link, ...). */
    fun onBookInfoUpdated(book: Book)

    /** The chapter list of the book, in reading order. */
    fun onChaptersLoaded(bookChapterList: List<Chapter>)

    fun initCatalog(book: Book)

    /** Whole-book download: state (0 start, 1 progress, 2 shown, 3 done, -1 failed) and percent text. */
    fun showDownloadProgress(state: Int, percent: String)

    fun showErrorPage(show: Boolean)

    fun onFontsLoaded(fonts: RespFonts)
}
