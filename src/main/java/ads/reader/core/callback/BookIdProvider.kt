package ads.reader.core.callback

/**
 * The reader as the ad views in its pages see it (their context): the book, the chapter on
 * screen and how many chapters an unlock covers.
 */
interface BookIdProvider : novel.reader.book.data.BookIdProvider {
    val chapterId: Int
    val unlockCount: Int

    /** The book on screen (as the serial page asks for it). */
    fun currentBookId(): Long

    /** The chapter on screen. */
    fun currentChapterId(): Int

    /** The virtual-serial page is (not) on screen. */
    fun setSerialViewShowing(showing: Boolean)

    /** A tap on the virtual-serial page outside its button. */
    fun handleContentClick()
}
