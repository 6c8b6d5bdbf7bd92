package com.daltedex.literaturemodule.book.read.finish.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.view.record.JLRecordLinearLayoutView
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.store.flow.model2.FlowModule
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.view.BookCoverView
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

/**
 * Card for the first book of a flow module. Clicking it opens the reader, and the button label
 * shows whether the book was read before.
 */
class SameAuthorRecView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : JLRecordLinearLayoutView(context, attrs) {

    private var book: Book? = null
    private var trackParams: MutableMap<String, Any> = mutableMapOf()

    init {
        inflate(context, R.layout.view_item_same_author_rec, this)
        initView()
        initClickListener()
    }

    private fun initView() {
    }

    private fun initClickListener() {
        findViewById<ConstraintLayout>(R.id.cl_container)?.setOnClickListener {
            // Clicks within 600 ms of the previous one are ignored, so the reader is not launched
            // twice.
            if (!DoubleClickChecker.isDoubleClick(600L)) {
                book?.let {
                    // The route is set on the book's ntuModel first, so both the click record and
                    // the reader entrance carry the reader route.
                    it.ntuModel.route = NtuRoute.READER.value
                    ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
                    ActivityLauncher.startReader(
                        context,
                        BookReadEntrance(it.bookId, ntuModel = it.ntuModel)
                    )
                    EventReporter.reportPath("Ongoing_author_recommend_click", trackParams)
                }
            }
        }
    }

    /**
     * The label comes from ReadTimeChecker and is applied on the main thread. An error leaves the
     * current label unchanged.
     */
    private fun updateReadButton() {
        book?.let {
            Observable.just(it.bookId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .map(ReadTimeChecker)
                .compose(LifecycleTransformers.bindUntilDestroy(this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Boolean> {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onNext(t: Boolean) {
                        if (t) {
                            findViewById<ManropeSemiBoldTextView>(R.id.tv_read)?.text = ResUtils.getString(R.string.joy_store_003)
                        } else {
                            findViewById<ManropeSemiBoldTextView>(R.id.tv_read)?.text = ResUtils.getString(R.string.joy_ongoing_017)
                        }
                    }

                    override fun onError(e: Throwable) {}

                    override fun onComplete() {}
                })
        }
    }

    /**
     * Any book id refreshes this card's button. The argument is not used.
     */
    override fun refreshReadState(bookId: String?) {
        updateReadButton()
    }

    override fun onViewAttached() {
        mVisible = true
    }

    /**
     * Resets the book's record flag, the same as clearRecord does.
     */
    override fun onViewDetached() {
        mVisible = false
        book?.let {
            it.record = false
        }
    }

    fun bindData(item: FlowModule, trackParams: MutableMap<String, Any>?) {
        findViewById<ManropeBoldTextView>(R.id.tv_title)?.text = item.moduleTitle
        // Prefers the module's own books and falls back to bookRecItem. With neither, book becomes
        // null and only the title is bound.
        book = item.books?.firstOrNull() ?: item.bookRecItem?.books?.firstOrNull()
        bindBook(book)
        // A non-null map is adopted by reference, so the keys below are written into the caller's
        // map. A null map keeps the previous params.
        if (trackParams != null) {
            this.trackParams = trackParams
        }
        // Without a book, the id is reported as 0 and the show event still fires.
        this.trackParams["recommend_bookid"] = book?.bookId ?: 0L
        this.trackParams["reading"] = if (book?.isFinishedReading == true) 1 else 0
        EventReporter.reportPath("Ongoing_author_recommend_show", this.trackParams)
        book?.let {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    private fun bindBook(book: Book?) {
        if (null == book) return
        updateReadButton()
        findViewById<BookCoverView>(R.id.iv_book_item_new)?.loadHalfCornerCover(book.getBookCoverImage()
        )
        findViewById<ManropeSemiBoldTextView>(R.id.tv_book_name_new)?.text = book.getBookTitle()
        // Reset to 3 on every bind, because an earlier bind may have cut it to 2.
        findViewById<ManropeRegularTextView>(R.id.tv_book_desc)?.maxLines = 3
        if (!LanguageManager.isEnglishOrSpanish()) {
            // A title wrapping onto several lines leaves room for fewer description lines
            findViewById<ManropeSemiBoldTextView>(R.id.tv_book_name_new)?.post {
                // lineCount is only valid after layout, which is why this runs in post. English
                // and Spanish always keep three lines.
                if ((findViewById<ManropeSemiBoldTextView>(R.id.tv_book_name_new)?.lineCount ?: 0) > 1) {
                    findViewById<ManropeRegularTextView>(R.id.tv_book_desc)?.maxLines = 2
                }
            }
        }
        findViewById<ManropeRegularTextView>(R.id.tv_book_desc)?.text = book.getBookDesc()
        findViewById<DDinProSemiBoldTextView>(R.id.tv_reading)?.visibility = if (book.isFinishedReading) View.VISIBLE else View.GONE
        val tags = book.getAllTags()
        // Only the first tag is shown.
        if (tags.isNotEmpty()) {
            findViewById<ManropeRegularTextView>(R.id.tv_tag)?.visibility = View.VISIBLE
            findViewById<ManropeRegularTextView>(R.id.tv_tag)?.text = tags[0]
        } else {
            findViewById<ManropeRegularTextView>(R.id.tv_tag)?.visibility = View.GONE
        }
    }

    override fun onRecordEnd(callSourceTag: String?) {
    }

    override fun clearRecord(callSourceTag: String?) {
        book?.let {
            it.record = false
        }
    }

    companion object {
        // Tells whether the book has ever been opened in the reader
        private object ReadTimeChecker : Function<Long, Boolean> {
            override fun apply(bookId: Long): Boolean {
                // A book missing from the repository, or with lastReadTime 0, counts as never
                // opened.
                return (BookRepository.getInstance().getBookById(bookId)?.lastReadTime ?: 0L) > 0L
            }
        }
    }
}
