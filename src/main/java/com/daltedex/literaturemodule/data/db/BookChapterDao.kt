/*
 * Wraps two ObjectBox boxes from one shared store, one for books and one for chapters. Each query
 * is built fresh on every call, with its conditions applied in an apply block, and returns a list,
 * a single object or a set of ids. Chapters belong to a book only through a matching bookId, so
 * removing books leaves their chapters in place until the chapter deletes are called as well.
 */
package com.daltedex.literaturemodule.data.db

import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Book_
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.data.db.entity.Chapter_

import io.objectbox.BoxStore

class BookChapterDao(box: BoxStore) {
    private val bookBox = box.boxFor(Book::class.java)
    private val chapterBox = box.boxFor(Chapter::class.java)

    fun findBookById(bookId: Long): Book? =
        bookBox.query().apply { equal(Book_.bookId, bookId) }.build().findFirst()

    fun getShelfBooks(): List<Book> = bookBox.query()
        .apply {
            equal(Book_.shelfed, true)
            orderDesc(Book_.lastTime)
        }
        .build()
        .find()

    /**
     * Returns shelved books that support audio and have been listened to, with the most recently
     * listened first.
     */
    fun getShelfAudioBooks(): List<Book> = bookBox.query()
        .apply {
            equal(Book_.shelfed, true)
            equal(Book_.supportAudio, 1)
            greater(Book_.lastListenTime, 0)
            orderDesc(Book_.lastListenTime)
        }
        .build()
        .find()

    fun getAudioBooks(): List<Book> = bookBox.query()
        .apply {
            equal(Book_.supportAudio, 1)
            greater(Book_.lastListenTime, 0)
            orderDesc(Book_.lastListenTime)
        }
        .build()
        .find()

    /**
     * Matches books with a read time above zero, ordered by last activity time.
     */
    fun getNeverReadBooks(): List<Book> = bookBox.query()
        .apply {
            greater(Book_.lastReadTime, 0)
            orderDesc(Book_.lastTime)
        }
        .build()
        .find()

    fun getBooksToUpload(): List<Book> = bookBox.query()
        .apply {
            equal(Book_.recordUpload, true)
            orderDesc(Book_.lastTime)
        }
        .build()
        .find()

    /**
     * Both thresholds must be exceeded. The result starts at offset 0, holds at most limit books
     * and puts the newest read first.
     */
    fun getBooksReadSince(lastReadTime: Long, readChapterId: Long, limit: Long): List<Book> =
        bookBox.query()
            .apply {
                greater(Book_.lastReadTime, lastReadTime)
                greater(Book_.readChapterId, readChapterId)
                orderDesc(Book_.lastReadTime)
            }
            .build()
            .find(0, limit)

    /**
     * Returns ObjectBox object ids, not bookId values: up to 50 of the most recently active read
     * books plus every shelved book, with any overlap counted once.
     */
    fun getRecentBookIds(): Set<Long> {
        val recent = bookBox.query().apply {
            greater(Book_.lastReadTime, 0)
            orderDesc(Book_.lastTime)
        }
            .build()
            .findIds(0, 50)
            .toSet()
        val shelf = bookBox.query()
            .apply {
                equal(Book_.shelfed, true)
                orderDesc(Book_.lastTime)
            }
            .build()
            .findIds()
            .toSet()
        return recent + shelf
    }

    fun saveBooks(books: List<Book>) = bookBox.put(books)

    fun getAllBooks(): List<Book> = bookBox.all

    /**
     * Only books that already hold a listen time are loaded, so the write is skipped when none has
     * one.
     */
    fun resetListenTimes() {
        val list = getAudioBooks().apply {
            forEach { it.lastListenTime = 0 }
        }
        if (list.isNotEmpty())
            bookBox.put(list)
    }

    fun saveBook(book: Book) {
        bookBox.put(book)
    }

    /**
     * Removes by ObjectBox object id, one call per id, and leaves the chapters in place.
     */
    fun deleteBooksByIds(ids: List<Long>) = ids.forEach { bookBox.remove(it) }

    fun clearAll() {
        bookBox.removeAll()
        chapterBox.removeAll()
    }

    fun findChapter(bookId: Long, chapterId: Long): Chapter? {
        return chapterBox.query().apply {
            equal(Chapter_.bookId, bookId)
            equal(Chapter_.chapterId, chapterId)
        }.build().findFirst()
    }

    fun getChaptersAfter(bookId: Long, chapterId: Long): List<Chapter> {
        return chapterBox.query().apply {
            equal(Chapter_.bookId, bookId)
            greaterOrEqual(Chapter_.chapterId, chapterId)
            order(Chapter_.chapterId)
        }.build().find()
    }

    fun getChaptersByBookId(bookId: Long): List<Chapter> {
        return chapterBox.query().apply {
            equal(Chapter_.bookId, bookId)
            order(Chapter_.chapterId)
        }.build().find()
    }

    fun deleteChaptersByBookId(bookId: Long) {
        chapterBox.query().apply {
            equal(Chapter_.bookId, bookId)
        }.build().remove()
    }

    fun deleteChaptersByBookIds(bookIds: List<Long>) {
        bookIds.forEach {
            deleteChaptersByBookId(it)
        }
    }

    fun saveChapters(chapters: List<Chapter>) {
        chapterBox.put(chapters)
    }

    /**
     * The list must not be empty, because the book is taken from its first chapter. The stored
     * chapters of that book are dropped when they outnumber the incoming ones (for example 10
     * stored against 8 new) or when the first stored and first incoming chapterUniqueId differ.
     * Otherwise they stay, and the new list is put over them.
     */
    fun replaceChapters(chapters: List<Chapter>) {
        val first = chapterBox.query().apply {
            equal(Chapter_.bookId, chapters.first().bookId)
            order(Chapter_.chapterId)
        }.build()
            .find()
        if (first.isNotEmpty()) {
            if (first.size > chapters.size) {
                chapterBox.remove(first)
            } else {
                if (first.first().chapterUniqueId != chapters.first().chapterUniqueId)
                    chapterBox.remove(first)
            }
        }
        chapterBox.put(chapters)
    }

    /**
     * Takes up to limit books other than bookId that have been read past chapter 1, ordered by
     * last activity. It keeps the bookId of each one whose readChapterId equals bookChapterNumber,
     * such as chapter 120 of 120.
     */
    fun getFinishedBookIds(bookId: Long, limit: Long): Set<Long> = bookBox.query()
        .apply {
            greater(Book_.lastReadTime, 0)
            greater(Book_.readChapterId, 1)
            notEqual(Book_.bookId, bookId)
            orderDesc(Book_.lastTime)
        }
        .build()
        .find(0, limit)
        .fold(mutableSetOf()) { acc, book ->
            if (book.readChapterId.toInt() == book.bookChapterNumber) {
                acc.add(book.bookId)
            }
            acc
        }

    /**
     * Does nothing when no book has this bookId.
     */
    fun resetBookListenTime(bookId: Long) {
        val book = findBookById(bookId)
        book?.lastListenTime = 0
        book?.let {
            bookBox.put(it)
        }
    }
}
