package ads.reader.core.callback

/**
 * The reader as the ad views in its pages see it (their context): the book, the chapter on
 * screen and how many chapters an unlock covers.
 */
interface BookIdProvider : novel.reader.book.data.BookIdProvider {
    val chapterId: Int
    val unlockCount: Int
}
