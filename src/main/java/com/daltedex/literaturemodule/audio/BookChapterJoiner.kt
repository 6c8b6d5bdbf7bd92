/*
 * Attaches a chapter list to a book as an RxJava BiFunction step.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import io.reactivex.functions.BiFunction

internal object BookChapterJoiner : BiFunction<Book, List<Chapter>, Book> {

    override fun apply(t1: Book, t2: List<Chapter>): Book {
        // Mutates and returns the incoming book itself, not a new instance.
        return t1.apply {
            chapters = t2
        }
    }
}
