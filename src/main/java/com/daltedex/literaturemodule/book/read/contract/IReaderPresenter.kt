package com.daltedex.literaturemodule.book.read.contract

import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.bean.ReadRecord
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter

/** What the reader screen asks of its presenter: the book, its chapters, progress and downloads. */
interface IReaderPresenter : MvpLifecycle {
    /** Opens the book of [entrance]: from the store, else from the server; then its chapters. */
    fun loadBook(entrance: BookReadEntrance)

    fun getBook(): Book?

    fun getChapterList(): List<Chapter>

    fun getChapterCount(): Int

    /** Position of [chapterId] in the chapter list; 0 when it is not there. */
    fun getChapterPos(chapterId: Long): Int

    /** Chapter id at [index]; 0 outside the list. */
    fun getChapterIdAt(index: Int): Long

    /** Fetches the chapter list again ([force]: from the server even when stored chapters exist). */
    fun reloadChapters(bookId: Long, force: Boolean)

    /** Asks the server for fresh facts of the book. */
    fun fetchBookInfo(bookId: Long)

    /** Asks the server whether the book has more chapters than the list holds. */
    fun fetchChapterUpdate(bookId: Long)

    /** Keeps the reading position (chapter index, byte offset and length of the page) on the book. */
    fun updateReadPosition(bookId: Long, chapterIndex: Int, byteOffset: Int, byteLength: Int)

    /** Stores a reading record; [leaving]: the reader is being left. */
    fun saveRecord(record: ReadRecord, leaving: Boolean = false)

    fun addShelf()

    /** Downloads the whole book for reading offline. */
    fun startDownload()

    fun loadFonts()

    fun hideMenu()

    fun hideLoading()

    /** Marks a recommended book as read past its first chapter: it is kept on the shelf when the reader ends. */
    fun setOnlyFlag(only: Boolean)
}
