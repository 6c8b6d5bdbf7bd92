/*
 * Holds one ObjectBox store and hands out the book and shorts DAOs that share it. The store is
 * built lazily on first access, using the device context. Creation is synchronized, so concurrent
 * first calls still build only one store. After both DAOs exist, the book repository is told to
 * scan for encoded files.
 */
package com.daltedex.literaturemodule.data.db

import com.daltedex.library.core2.DeviceInfoHolder
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.LiteratureObjectBoxModel

import io.objectbox.BoxStore

import kotlin.LazyThreadSafetyMode

class DBHandler private constructor() {
    private val store: BoxStore
    val bookChapterDao: BookChapterDao
    val shortsDao: ShortsDao

    /**
     * Java callers see this as chapterDao(), and it returns the same object as the property.
     */
    @JvmName("chapterDao")
    fun getBookChapterDao(): BookChapterDao = bookChapterDao

    @JvmName("shortDao")
    fun getShortsDao(): ShortsDao = shortsDao

    init {
        val builder = LiteratureObjectBoxModel.createModel()
        builder.androidContext(DeviceInfoHolder.getInstance().context)
        store = builder.build()
        bookChapterDao = BookChapterDao(store)
        shortsDao = ShortsDao(store)

        BookRepository.getInstance().scanEncodedFile()
        BookRepository.getInstance().isEncodedClassPresent()
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DBHandler() }

        /** Java-style accessor for [instance]. */
        @JvmName("obtainInstance")
        fun getInstance(): DBHandler = instance
    }
}
