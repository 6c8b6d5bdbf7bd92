/*
 * Shows a looping carousel of book covers. A tap on a cover scrolls it to the centre, and each
 * page change passes its index and book to a single callback. setupBanner runs once from the
 * constructor and sets the height and listeners. setData then fills the list that both the page
 * listener and scrollToIndex read.
 */
package com.daltedex.literaturemodule.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.stx.xhb.androidx.XBanner
import kotlinx.android.synthetic.main.view_horizontal_book_picker.*

class HorizontalBookPickView : ConstraintLayout {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_horizontal_book_picker, this)
        setupBanner()
    }

    // Holds the current books in order; it is cleared and refilled on each setData.
    private val bookItems = ArrayList<BookItem>()
    private var onPageChangeCallback: ((index: Int, book: Book) -> Unit)? = null

    // Each cover is a third of the screen width, with height at a 173.5:130 ratio. On a 1080-pixel
    // screen that is 360 by 480, because 360 × 173.5 / 130 = 480.46, truncated.
    fun setData(books: List<Book>) {
        bookItems.clear()
        books.forEach {
            bookItems.add(BookItem(it))
        }
        book_banner?.setBannerData(R.layout.nobid_landing_item, bookItems)
        val width = ScreenUtil.getScreenWidth(context) / 3
        book_banner?.a(CoverSizeBinder(width, (width * 173.5 / 130).toInt()))
    }

    fun setOnPageChangeCallback(callback: (index: Int, book: Book) -> Unit) {
        onPageChangeCallback = callback
    }

    // The pager position can exceed the list size, so it is reduced modulo the size. For example,
    // with 5 books and position 12, the real index is 2, and tapping index 4 moves to 14. From the
    // last item, only index 0 moves forward; any other index moves back one. From the first item,
    // only the last index moves back one; any other index moves forward one.
    private fun scrollToIndex(index: Int) {
        val currentItem = book_banner?.viewPager?.currentItem ?: return
        val size = bookItems.size
        val realIndex = if (size == 0) currentItem else currentItem % size
        if (realIndex == index) {
            return
        }
        // the banner loops, so step across the wrap-around edge instead of scrolling back
        val distance = when {
            realIndex == bookItems.size - 1 -> {
                if (index == 0) 1 else -1
            }
            realIndex == 0 -> {
                if (index == bookItems.size - 1) -1 else 1
            }
            else -> index - realIndex
        }
        book_banner?.viewPager?.setCurrentItem(currentItem + distance, true)
    }

    private fun setupBanner() {
        val screenWidth = ScreenUtil.getScreenWidth(context)
        val width = screenWidth / 3
        val height = (width * 173.5 / 130).toInt()
        // The height is set in a posted runnable because layoutParams exists only once a parent
        // has added the view; it is still null-checked.
        post {
            layoutParams?.height = height
        }
        book_banner?.c(true)
        book_banner?.b(false)
        book_banner?.a(object : XBanner.c_2 {
            override fun a(banner: XBanner?, model: Any?, view: View?, position: Int) {
                // Returns early when DoubleClickChecker reports a second tap on the same view
                // within 600 ms.
                if (DoubleClickChecker.isDoubleClick(600L, view)) {
                    return
                }
                scrollToIndex(position)
            }
        })
        book_banner?.a(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // A position outside the list is ignored, so the callback only ever receives a
                // book that is in the list.
                val bookItem = bookItems.getOrNull(position) ?: return
                onPageChangeCallback?.invoke(position, bookItem.book)
            }
        })
        book_banner?.a(width, height)
        book_banner?.a(CoverSizeBinder(width, height))
    }

    private class CoverSizeBinder(
        private val width: Int,
        private val height: Int
    ) : XBanner.d_2 {

        /**
         * Models that are not BookItem are skipped. For a book, the cover view is sized and then
         * given the cover image. The non-null assertion on view throws if the banner passes null.
         */
        override fun a(banner: XBanner?, model: Any?, view: View?, position: Int) {
            if (model is BookItem) {
                val bookCover = view!!.findViewById<BookCoverView>(R.id.book_cover)
                val lp = bookCover?.layoutParams
                lp?.width = width
                lp?.height = height
                bookCover?.loadHalfCornerCover(model.book.bookCoverImage)
            }
        }
    }

}
