/*
 * Shows a landing screen with recommended books: it fetches the list, lets the user page through
 * it, and for the selected book shows a blurred cover, its details and its first chapter text.
 * fetchBooks runs at init and again from onPageResumed. NtuBookAssigner attaches a tracking model
 * and a first chapter to each book before the list reaches book_picker. Each page change goes
 * through updateCurrentBook, which sets currentBook, resets chapterAdvance and loads the chapter
 * text. Scrolling near the end sets chapterAdvance, so the read button opens the next chapter
 * instead.
 */
package com.daltedex.literaturemodule.book.store

import android.view.View
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.bumptech.glide.request.RequestOptions
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuModelBuilder
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.data.net.NetHandler
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.FragmentUtils
import com.daltedex.literaturemodule.utils.transform.BlurTransformation
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult
import app.util.dimen.DimenUtils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_nobid_landing.*

class NoBidLandingActivity : BaseMvpFragmentActivity<MvpBinder>(), View.OnClickListener, PageListener {

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    // Taken from the intent's "source" extra, or empty when the extra is absent, and sent with
    // every analytics event.
    private var source: String = ""
    // Null until the picker reports its first page; until then the read button does nothing.
    private var currentBook: Book? = null
    // True while the reader is within 104 dp of the bottom of the content; it is cleared on every
    // book switch.
    private var chapterAdvance = false
    private val mErrorFragment by lazy { ErrorFragment.FACTORY.create(this) }

    // Runs in doOnNext, so it changes the books before they are switched to the main thread. The
    // book at index i takes the model keyed i + 1, so the first book takes key 1. With 3 books the
    // range is (1, 4) and the keys are 1, 2 and 3. A missing key falls back to an empty model.
    private object NtuBookAssigner: Consumer<WelfareBookResult> {

        override fun accept(result: WelfareBookResult) {
            val builder = NtuModelBuilder.newRequest()
            builder.withQuery(result.ntu ?: "")
            builder.addPageRange(1, (result.books?.size ?: 0) + 1)
            val ntuModels = builder.buildModels()

            // Assign ntu models.
            result.books?.forEachIndexed { i, book ->
                book.ntuModel = ntuModels[i + 1] ?: NtuModelBuilder.createEmpty()
                // The first chapter whose bookId matches becomes the book's only chapter; a book
                // with no match keeps its chapters unchanged.
                result.firstChapters?.firstOrNull { it.bookId == book.bookId }?.let {
                    book.chapters = listOf(it)
                }
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_nobid_landing

    override fun initData() {
        fetchBooks()
    }

    override fun initViews() {
        source = intent.getStringExtra("source") ?: ""

        StatusBarUtil.setColor(this, 0, null)
        StatusBarUtil.setDarkMode(this)

        book_picker.setOnPageChangeCallback { _, book ->
            updateCurrentBook(book)
        }

        scroll_view.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            val contentHeight = scroll_view.getChildAt(0).height
            val scrollViewHeight = scroll_view.height
            val hiddenHeight = contentHeight - scrollViewHeight - scrollY
            chapterAdvance = hiddenHeight <= DimenUtils.dpToPx(104)
        })
        iv_close?.setOnClickListener(this)
        btn_read_more?.setOnClickListener(this)

        // Called with no action, so it reports the show event.
        trackAction()
    }

    override fun onViewClick(view: View) {
        // Clicks that DoubleClickChecker flags as a repeat within 600 ms are dropped.
        if (!DoubleClickChecker.isDoubleClick(600L, view)) {
            when (view.id) {
                R.id.iv_close -> {
                    trackAction("close")
                    finish()
                }
                R.id.btn_read_more -> {
                    currentBook?.let {
                        trackAction("read")
                        ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
                        // Falls back to chapter 1 when the book has no chapter. With
                        // chapterAdvance set, a first chapter of 57 opens 58.
                        val chapterId = it.chapters?.firstOrNull()?.chapterId ?: 1L
                        ActivityLauncher.startReader(view.context, BookReadEntrance(it.bookId, if(chapterAdvance) chapterId + 1L else chapterId, ntuModel = it.ntuModel))
                        finish()
                    }
                }
            }
        }
    }

    override fun onPageResumed() {
        fetchBooks()
    }

    override fun shouldApplyStatusBar(): Boolean = false

    override fun setTopSpaceWithCutout(view: View?) {

    }

    private fun addFragment(fragment: Fragment) {
        FragmentUtils.replaceFragment(this.supportFragmentManager, R.id.error_container, fragment)
    }

    // Calls back at once with the cached text when it is not blank, and at once with null when the
    // book has no chapters. Otherwise it downloads only the first chapter and calls back later.
    private fun loadFirstChapter(book: Book, l: (String?) -> Unit) {
        book.firstChapterContent.let {
            if (!it.isNullOrBlank()) {
                l(book.firstChapterContent)
                return
            }
        }

        book.chapters.let {
            if (it.isNullOrEmpty()) {
                l(null)
            } else {
                val chapters = mutableListOf(book.chapters!![0])
                BookRepository.getInstance().downloadChapters(book, chapters, false, FirstChapterLoader(book, l))
            }
        }
    }

    // Reads the first downloaded chapter and stores the text in book.firstChapterContent, so a
    // later call can use the cached text. Any failure calls back with null.
    private class FirstChapterLoader(private val book: Book, private val callback: (String?) -> Unit): BookRepository.ChaptersCallback {
        override fun onChaptersLoaded(chapters: List<Chapter>) {
            // Observable.just evaluates readChapterContent right away on the calling thread,
            // before the IO scheduler applies.
            Observable.just(BookRepository.getInstance().readChapterContent(chapters[0]))
                .map {
                    book.firstChapterContent = it
                    it
                }
                .compose(RxUtils.bindUntilDestroy(this))
                ?.compose(RxUtils.schedulerIO2Main())
                ?.subscribe(object : Observer<String> {
                    override fun onNext(str: String) {
                        callback.invoke(str)
                    }

                    override fun onError(e: Throwable) {
                        callback.invoke(null)
                    }

                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                    }
                })
        }

        override fun error(e: Throwable) {
            callback.invoke(null)
        }
    }

    private fun trackAction(action: String? = null) {
        // With no action this is the show event. With an action it is the click event, and the map
        // also carries the action and the book id (0 when no book is selected).
        val actionSheet = if (action == null) "undertake_landing_page_show" else "undertake_landing_page_click"
        val map = mutableMapOf<String, Any>("source" to source)
        action?.let {
            map["action"] = it
            map["bookid"] = currentBook?.bookId ?: 0L
        }

        EventReporter.reportPath(actionSheet, map)
    }

    private fun updateCurrentBook(book: Book) {
        // No switch event is reported for the first book, since nothing was selected before it.
        if (currentBook != null) {
            trackAction("switch")
        }
        currentBook = book
        // Cleared so the new book opens at its own first chapter until the user scrolls near the
        // end again.
        chapterAdvance = false
        // Load all fields to UI.
        book.bookCoverImage?.let {
            if (!it.isBlank()) {
                // The current blurred image is the placeholder, so the previous cover stays
                // visible while the new one loads.
                ImageLoader.with(this)
                    .load(it)
                    .dontAnimate()
                    .placeholder(book_blur.drawable)
                    .apply(RequestOptions.bitmapTransform(BlurTransformation(50, 5)))
                    .into(book_blur)
            }
        }

        // Fill book fields.
        tv_book_name?.text = book.bookTitle
        tv_book_rate?.text = book.rating
        tv_chapter_title?.text = book.chapters?.firstOrNull()?.title
        tv_tag?.text = book.getAllTags(true).firstOrNull()

        // Book status.
        if (book.bookIsFinished == 1) {
            // Only the value 1 counts as finished; any other value shows the other status string.
            tv_book_status?.text = ResUtils.getString2(R.string.joy_detail_010)
        } else {
            tv_book_status?.text = ResUtils.getString2(R.string.joy_reader_050)
        }
        // Fill first chapter.
        loadFirstChapter(book) {
            // Drops results that arrive after the user has moved to another book, because the
            // download can finish late.
            if (currentBook !== book) return@loadFirstChapter
            // Doubles each line break to space out the paragraphs.
            tv_chapter_content?.text = it?.trim()?.replace("\n", "\n\n")
        }

        // Report show.
        ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
    }

    private fun fetchBooks() {
        showLoading()
        // Removes any error page left by an earlier failed fetch before trying again.
        FragmentUtils.removeFragment(supportFragmentManager, R.id.error_container, mErrorFragment)

        NetHandler.Inst.activateRecommendBook()
            .doOnNext(NtuBookAssigner)
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onSuccess {
                    dismissLoading()
                    // A null book list leaves the picker as it was.
                    it.books?.let {
                        this@NoBidLandingActivity.book_picker?.setData(it)
                    }
                }

                onError {
                    dismissLoading()
                    // Shows the error page in error_container, whose listener can trigger
                    // onPageResumed.
                    this@NoBidLandingActivity.addFragment(mErrorFragment)
                }
            }
    }

    companion object
}
