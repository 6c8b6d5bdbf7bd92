/*
 * Persists each chapter list it receives through the BookRepository singleton, acting as an RxJava
 * consumer.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Chapter
import io.reactivex.functions.Consumer

internal object ChapterSaver: Consumer<MutableList<Chapter>> {
    override fun accept(t: MutableList<Chapter>) {
        BookRepository.getInstance().saveChapters(t)
    }
}
